/*
 * Runs a background Android service that keeps the CPU awake, hosts a websocket server on a static
 * port, and keeps a static registry of device threads keyed by config code. onCreate acquires a
 * wake lock, clears old notifications, sets isAlive and starts the server. onDestroy reverses
 * this: it posts a "Service Stopped" notification, stops the server, releases the lock and clears
 * isAlive. The static device map and getters let other code reach devices without holding a
 * service reference.
 */
package tw.com.pelvivo.printer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

import tw.com.pelvivo.domain.models.AppPreferences;
import tw.com.pelvivo.domain.models.AppWebSocketServer;
import tw.com.pelvivo.domain.models.Device;
import tw.com.pelvivo.domain.models.DeviceConfig;
import tw.com.pelvivo.domain.models.DeviceFactory;
import tw.com.pelvivo.domain.services.WebSocketService;

public class MainService extends Service {
    /**
     * Set true in onCreate and false in onDestroy, so other code can check whether a service
     * instance is running.
     */
    public static boolean isAlive = false;
    private static final String LOG_TAG = "MainService";

    /**
     * Read only when startServer creates a new server, so a change takes effect only after the
     * current server has been stopped.
     */
    public static int port = 9100;

    NotificationManager notificationManager;
    public static final String ACTION_SERVICE_START = "tw.com.pelvivo.printer.service.start";
    private static final int NOTIFICATION_ID = 0;
    private PowerManager.WakeLock wakeLock;

    public AppWebSocketServer server;
    /**
     * Static, so it outlives any one service instance; buildDevice empties and refills it as a
     * whole.
     */
    private static HashMap<String, Device> devices = new HashMap<>();

    public static Device getDevice(String code) {
        // Gives null when no device is registered under the code.
        return devices.getOrDefault(code, null);
    }

    private static Device cash;
    public static Device getCashDevice() {
        return cash;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off; it is acquired with
        // no timeout, so it stays held until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Printer:ServiceWakeLock");
        wakeLock.acquire();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        isAlive = true;
        startServer();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        super.onDestroy();
        // Each start request sends ACTION_SERVICE_START as a broadcast that stays inside this
        // app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SERVICE_START));
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void showNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);
        Notification notification = new Notification.Builder(this)
                .setTicker("Service Stopped")
                .setContentTitle("Service Stopped")
                .setContentText("Service stopped!!")
                .setSmallIcon(android.R.drawable.ic_menu_info_details)
                .setAutoCancel(true).setContentIntent(contentIntent).build();

        // The fixed NOTIFICATION_ID means each new stop notice replaces the previous one.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }
    @Override
    public void onDestroy() {
        showNotification();
        stopServer();
        wakeLock.release();
        isAlive = false;
        super.onDestroy();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    public void startServer() {
        // An existing server object is reused; stopServer nulls the field so that a restart builds
        // a new one.
        if (server == null)
            server = new AppWebSocketServer(MainService.port);
        server.start();
        WebSocketService.buildDevice();
    }

    public void stopServer() {
        try {
            if (server != null) {
                server.stop();
                // Cleared only when stop returns without throwing.
                server = null;
            }
        } catch (InterruptedException ex) {
            Log.d(LOG_TAG, "stopServer" +  ex.getStackTrace());
        } catch (Exception ex) {
            Log.d(LOG_TAG, "stopServer" + ex.getStackTrace());
        }
    }

    // Stops all running device threads and recreates them from the saved configuration
    public static void buildDevice() {
        // Interrupt only signals each running thread; nothing waits for it to finish before the
        // map is cleared.
        devices.forEach((key, runningDevice) -> {
            if (!runningDevice.isInterrupted())
                runningDevice.interrupt();
        });
        devices.clear();
        for (DeviceConfig config: AppPreferences.instance.getDevices()) {
            Device device =  DeviceFactory.createDeviceQueue(config);
            device.start();
            // A later config with the same code replaces the earlier map entry.
            devices.put(config.code, device);
        }
    }
}
