/*
 * Started service that keeps the app's process active in the background. It holds a partial wake
 * lock from creation to destruction and, on Android O and later, runs in the foreground under a
 * low-importance notification. The static isAlive flag tells other code whether an instance
 * currently exists. Beyond this it does no work and cannot be bound.
 */
package tw.com.pelvivo.printer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

public class AdjustmentCommandReceiveService extends Service {

    // 宣告啟動通道之訊息"AdjustmentCommandReceiveService". Its low importance stays apart from the
    // high-importance "AdjustmentDeviceCommandReceiveService" channel of the full-screen notifications.
    public static final String CHANNEL_ID_STRING = "AdjustmentCommandReceiveService";
    private static final String LOG_TAG = "AdjustmentCommandReceiveService";
    /**
     * Set at the end of onCreate and cleared in onDestroy; every caller in this process sees the
     * same value.
     */
    public static boolean isAlive = false;

    private PowerManager.WakeLock wakeLock;
    private android.app.Notification notification;

    @Override
    public void onCreate() {
        super.onCreate();

        // 設置App為不閉鎖狀態
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is allowed to turn off.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Printer:ServiceWakeLock");
        // Acquired without a timeout, so it stays held until onDestroy releases it.
        wakeLock.acquire(); // 運行中不關㸃

        createNotification(); // 建立通知(非activity)

        isAlive = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Reuses the notification built in onCreate under the same id 1, so no second
            // notification is posted. Below O notification is null and this step is skipped.
            startForeground(1, notification);
        }

        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not used, so a null intent on restart has no effect.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        wakeLock.release(); // 釋放相對鎖
        isAlive = false;

        //關閉前台模式
        stopForeground(true);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only when started.
        return null;
    }

    private void createNotification() {
        //獲取系統標準通知服務
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        // Removes every notification this app has posted, including any left over from an earlier
        // run, before the foreground one is shown.
        notificationManager.cancelAll();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not change its importance, so
            // creating it again on each start does no harm.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_STRING, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);


            // Entering the foreground here, in onCreate, already meets the startForegroundService
            // requirement before onStartCommand runs.
            startForeground(1, notification = new Notification.Builder(this, CHANNEL_ID_STRING)
                    .setSmallIcon(R.drawable.ic_launcher_foreground)
                    .setTicker("範例列印程式")
                    .setContentTitle("範例列印程式")
                    .setContentText("列印程式執行中")
                    .build());
        }
    }
}
