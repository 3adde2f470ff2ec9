/*
 * Foreground service that hosts an AppWebSocketServer on a fixed port and keeps a static registry
 * of Device threads keyed by config code. Creation acquires a partial wake lock, posts the
 * notification on Android O and later, sets isAlive and starts the server. Destruction stops the
 * server, releases the lock and clears isAlive. buildDevice is static, so the registry can be
 * rebuilt from AppPreferences.instance without a service instance, and getDevice lets other code
 * look a device up by code. The server field belongs to the instance: startServer creates it and
 * stopServer drops it.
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
import android.util.Log;

import java.util.HashMap;

import tw.com.pelvivo.domain.models.AppPreferences;
import tw.com.pelvivo.domain.models.AppWebSocketServer;
import tw.com.pelvivo.domain.models.Device;
import tw.com.pelvivo.domain.models.DeviceConfig;
import tw.com.pelvivo.domain.models.DeviceFactory;
import tw.com.pelvivo.infrastructure.utility.Logger;

public class CommandReceiveService extends Service {

    // 宣告啟動通道之訊息"DeviceCommandReceiveService"

    public static final String CHANNEL_ID_STRING = "DeviceCommandReceiveService";
    /**
     * Read only when startServer creates a new server, so a changed value takes effect only after
     * stopServer has dropped the old one.
     */
    public static int port = 9100;
    public static boolean isAlive = false;
    private static final String LOG_TAG = "DeviceCommandReceiveService";
    /**
     * Static, so the registry survives service restarts and every caller in the process shares it.
     */
    private static HashMap<String, Device> devices = new HashMap<>();
    private static Device cash;
    public AppWebSocketServer server;
    private PowerManager.WakeLock wakeLock;
    private Notification notification;


    public static Device getDevice(String code) {
        // Returns null for an unknown code, the same as get.
        return devices.getOrDefault(code, null);
    }

    public static Device getCashDevice() {
        return cash;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // 設置App為不閉鎖狀態
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Printer:ServiceWakeLock");
        wakeLock.acquire(); // 運行中不關㸃

        createNotification();

        isAlive = true;

        // Starting here means the server already runs on the first start; onStartCommand then
        // calls startServer again on the same server object.
        startServer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // From O, this must follow startForegroundService within a few seconds. Below O no
        // notification is built, and the service stays a background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, notification);
        }

        startServer();

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The server is stopped before the wake lock is released.
        stopServer();
        wakeLock.release(); // 釋放相對鎖
        isAlive = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotification() {
        //獲取系統標準通知服務
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_STRING, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(mChannel);

            startForeground(1, notification = new Notification.Builder(this, CHANNEL_ID_STRING)
                    .build());
        }

    }

    public void startServer() {
        // Created on the current port and reused by later calls until stopServer clears it.
        if (server == null) {
            server = new AppWebSocketServer(port);
        }

        // Failures go to the daily log file and to logcat and are not thrown to the caller.
        try {
            server.start();
        } catch (IllegalStateException ex) {
            Logger.error("startServer", ex);
            Log.d(LOG_TAG, "startServer" + ex.getStackTrace());
        } catch (Exception ex) {
            Logger.error("startServer", ex);
            Log.d(LOG_TAG, "startServer" + ex.getStackTrace());
        }
    }

    public void stopServer() {
        try {
            if (server != null) {
                server.stop();
                // Cleared only after stop returns normally; if stop throws, the old server stays
                // referenced and the next startServer reuses it.
                server = null;
            }
        } catch (InterruptedException ex) {
            Logger.error("stopServer", ex);
            Log.d(LOG_TAG, "stopServer" + ex.getStackTrace());
        } catch (Exception ex) {
            Logger.error("stopServer", ex);
            Log.d(LOG_TAG, "stopServer" + ex.getStackTrace());
        }
    }

    private void loadPreferences() {
        AppPreferences.instance = new AppPreferences(getApplicationContext(), null);
    }

    // Stops the running device threads and starts one per configured device
    public static void buildDevice() {
        // Interrupting only signals each thread; this does not wait for any of them to finish.
        devices.forEach((key, device) -> {
            if (!device.isInterrupted()) {
                device.interrupt();
            }
        });
        devices.clear();

        // Needs AppPreferences.instance to be set first, as AdjustmentActivity does in
        // loadPreferences.
        for (DeviceConfig config : AppPreferences.instance.getDevices()) {
            Device device = DeviceFactory.createDeviceQueue(config);
            device.start();

            // A second config with the same code replaces the first in the map, and the first
            // device's thread keeps running with no entry left to interrupt it through.
            devices.put(config.code, device);
        }
    }
}
