/*
 * Android service that holds a partial wake lock, capped at one hour, from creation until
 * destruction, and on each start either stops itself or goes foreground with a high-priority
 * full-screen notification that opens AdjustmentActivity. onStartCommand chooses the path from the
 * incoming intent, and buildFullScreenNotification both posts the notification and returns it for
 * startForeground under the same ID. The other private builders and startAdjustmentActivity offer
 * alternate notifications and a delayed activity launch on the same channel ID.
 */
package tw.com.pelvivo.printer;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import tw.com.pelvivo.infrastructure.utility.Logger;

public class AutoStartService extends Service {
    private static final String LOG_TAG = "AutoStartServiceLog";
    /**
     * Used by both the direct notify and startForeground, so the posted notification and the
     * foreground notification are the same entry.
     */
    private static final int FULL_SCREEN_NOTIFICATION_ID = 1001; // 全屏 Activity啟動通知ID
    private static final int FOREGROUND_SERVICE_ID = 999; // Foreground Service固定通知ID
    /**
     * Acquired in onCreate and released in onDestroy only if still held; the one-hour timeout
     * frees it earlier if the service lives longer.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Public so callers can build an intent with this action to take the service out of the
     * foreground and stop it.
     */
    public static final String ACTION_STOP_FOREGROUND = "tw.com.pelvivo.printer.ACTION_STOP_FOREGROUND";

    /**
     * The lock is acquired once per service creation and never renewed, so a service alive past
     * one hour runs without it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // 取得PowerManager實例
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // 創建WakeLock，並設置其類型為PARTIAL_WAKE_LOCK（保持CPU運行，忽略螢幕關閉請求）
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Printer:ServiceWakeLock");
        //		 計算1小時的毫秒數並設置WakeLock持續1小時後自動釋放
        final long ONE_HOUR = 60 * 60 * 1000L; // 60分鐘 * 60秒 * 1000毫秒
//		 獲取WakeLock並設置其持續1小時後自動釋放
        wakeLock.acquire(ONE_HOUR);
    }

    /**
     * Cancels every notification of the app first, then creates or updates the channel and builds
     * the notification; on API levels below 26 it returns null, so a caller must handle that.
     */
    private Notification buildNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        String channel_id = "AdjustmentDeviceCommandReceiveService";
        String channel_name = getString(R.string.app_name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(mChannel);

            return new Notification.Builder(this, channel_id)
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setTicker("範例列印程式")
                    .setContentTitle("範例列印程式")
                    .setContentText("列印程式執行中")
                    .setAutoCancel(true)
                    .build();
        }
        return null;
    }

    /**
     * Matches by fully qualified class name against the running-service list and returns false
     * when nothing matches, including on an empty list.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(LOG_TAG, "onStartCommand called, intent=" + intent);
        Log.d(LOG_TAG,"onStartCommand ACTION_STOP_FOREGROUND stopForeground called Action: " + (intent == null ? "null" : intent.getAction()) + " startId: " + startId);
        // True for a non-null intent carrying ACTION_STOP_FOREGROUND, or whose string form differs
        // from the plain component-only intent; any added action, flags or extras change
        // Intent.toString, so they count as a stop request, while a null intent or the bare
        // explicit intent goes foreground.
        boolean isStopForeground = (intent != null && (ACTION_STOP_FOREGROUND.equals(intent.getAction()) || (!intent.toString().equals("Intent { cmp=tw.com.pelvivo.printer/.AutoStartService }"))));
        Log.d(LOG_TAG, "isStopForeground = " + (isStopForeground ? "true" : "false" ) );
        if (isStopForeground) {
            stopForeground(true);
            Log.d(LOG_TAG, "ACTION_STOP_FOREGROUND stopForeground called");
            // Leaves the foreground and stops the service, whose onDestroy releases the wake lock.
            stopSelf();
            Log.d(LOG_TAG, "ACTION_STOP_FOREGROUND stopForeground return");
            return START_NOT_STICKY;
        }

        // The full-screen notification is built, and the channel created, before startForeground
        // needs it.
        Notification initialNotification = buildFullScreenNotification();
        // From API 29 the dataSync type is passed, and it must be a type the manifest declares for
        // this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d(LOG_TAG, "Build.VERSION_CODES.Q startForeground start");
            startForeground(
                    FULL_SCREEN_NOTIFICATION_ID,
                    initialNotification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            Log.d(LOG_TAG, "Build.VERSION_CODES.Q startForeground end");
        } else {
            Log.d(LOG_TAG, "start");
            startForeground(FULL_SCREEN_NOTIFICATION_ID, initialNotification);
            Log.d(LOG_TAG, "startForeground end");
        }

        Log.d(LOG_TAG, "startForeground() called");
        // With START_NOT_STICKY the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Setting the field to null after release makes a later destroy skip the release.
     */
    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy() called");
        // 釋放WakeLock資源
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Creates the channel if needed, builds a call-category notification whose full-screen and
     * content intents both open AdjustmentActivity, posts it under FULL_SCREEN_NOTIFICATION_ID,
     * and returns it for startForeground.
     */
    private Notification buildFullScreenNotification() {

        Intent fullScreenActivityIntent = new Intent(this, AdjustmentActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK replaces any
        // existing task of that activity.
        fullScreenActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // PendingIntent在API 31以上需要特別添加flag設置，否則會出錯
        int pendingIntentFlag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? (PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_UPDATE_CURRENT;

        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and
        // refresh its intent instead of creating new ones.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                this,
                0,
                fullScreenActivityIntent,
                pendingIntentFlag
        );

        String channelName = getString(R.string.app_name);

        createNotificationChannelIfNeeded(channelName);
        // 調整通知的優先級和可見性
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "AdjustmentDeviceCommandReceiveService")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setTicker(channelName)
                .setContentTitle(channelName)
                .setContentText("請點擊啟動")
                .setPriority(NotificationCompat.PRIORITY_HIGH) // 高優先級
                .setCategory(Notification.CATEGORY_CALL) // 類別設置為呼叫
                .setAutoCancel(true) // 用戶打開通知後自動取消
                .setFullScreenIntent(fullScreenPendingIntent, true); // 設置全屏意圖

        // 同時設為內容意圖，讓用戶可點擊通知手動啟動
        notificationBuilder.setContentIntent(fullScreenPendingIntent);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        Notification notification = notificationBuilder.build();

        // A SecurityException is logged and swallowed, so the notification is still returned and
        // startForeground still runs.
        try {
            notificationManager.notify(FULL_SCREEN_NOTIFICATION_ID, notification);
        } catch (SecurityException se) {
            Logger.error(LOG_TAG + "Failed to send notification due to SecurityException", se);
        }

        return notification;
    }

    /**
     * Ongoing, default-priority notification on the same channel ID; it does not create the
     * channel, so on API 26+ the channel must already exist.
     */
    private Notification buildSimpleNotification() {
        String channelName = getString(R.string.app_name);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "AdjustmentDeviceCommandReceiveService")
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setTicker("範例列印程式")
                .setContentTitle(channelName)
                .setContentText("列印服務啟動中")
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(true);

        return builder.build();
    }

    /**
     * Creates the channel only when it is missing, so the name and importance of an existing
     * channel are left unchanged here.
     */
    private void createNotificationChannelIfNeeded(String channelName) {
        // 建立通知通道（若尚未存在）
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "AdjustmentDeviceCommandReceiveService";
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * On API 26+ shows a toast with the API level and whether it is at least R (API 30), then
     * launches AdjustmentActivity 500 ms later on the main thread; below API 26 it does nothing.
     */
    private void startAdjustmentActivity(Intent why) {
        // 启动全屏 Activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android 8 (API 26)
            String thisVersion = Integer.toString(Build.VERSION.SDK_INT);
            String toastMessage = "Android " + thisVersion + "，版本大於11 = " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? "True" : "False") + "。App Version " + "0.10.0";
            Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, AdjustmentActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 延迟执行；API 31 以上通过 PendingIntent 启动 Activity
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                // From API 31 the launch goes through an immutable PendingIntent; a cancelled
                // PendingIntent is only logged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException ce) {
                        Logger.error(LOG_TAG + " Close", ce);
                    }
                } else {
                    startActivity(intent);
                }
            }, 500);
        }
    }
}
