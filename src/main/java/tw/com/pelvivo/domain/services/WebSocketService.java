/*
 * Runs a WebSocket server on a background thread and keeps one static registry of device worker
 * threads keyed by device code. startService starts the thread, whose run creates the server on
 * the shared port and starts it, then rebuilds every device from the saved preferences. getDevice
 * and getCashDevice read that registry, which buildDevice and clearDevice empty by interrupting
 * each device thread before clearing it.
 */
package tw.com.pelvivo.domain.services;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import tw.com.pelvivo.domain.models.AppPreferences;
import tw.com.pelvivo.domain.models.AppWebSocketServer;
import tw.com.pelvivo.domain.models.Device;
import tw.com.pelvivo.domain.models.DeviceConfig;
import tw.com.pelvivo.domain.models.DeviceFactory;

public class WebSocketService extends Thread {

    private final static String LOG_TAG = "WebSocketService";
    private Context activity;
    public static int port = 9100;
    public AppWebSocketServer server;
    /**
     * Static, so every instance and the static getters share one registry; if a code appears twice
     * in the preferences, put keeps only the last device.
     */
    private static HashMap<String, Device> devices = new HashMap<String, Device>();
    private static Device cash;

    public static Device getDevice(String deviceCode) {
        return devices.getOrDefault(deviceCode, null);
    }

    public static Device getCashDevice() {
        return cash;
    }

    public WebSocketService(Context activity) {
        this.activity = activity;
    }

    public void startService() {
        // start runs only while the thread is not alive; buildDevice runs on every call.
        if (!this.isAlive()) this.start();
        buildDevice();
    }

    public void stopService() {
        if (!this.isInterrupted()) this.interrupt();
    }

    public void startServer() {
        if (this.server == null)
            this.server = new AppWebSocketServer(WebSocketService.port);
        // The server starts only while this thread is alive, which holds when run calls this
        // method.
        if (this.isAlive()) this.server.start();
    }

    public void stopServer() {
        try {
            if (this.server != null) {
                server.stop();
                server = null;
            }
        } catch (InterruptedException e) {
            Log.d(LOG_TAG, "stopServer" + e.getStackTrace());
        } catch (Exception e) {
            Log.d(LOG_TAG, "stopServer" + e.getStackTrace());
        }
    }

    @Override
    public void run() {
        this.startServer();
    }

    public void clearDevice() {
        devices.forEach((k, v) -> {
            if (!v.isInterrupted()) v.interrupt();
        });
        devices.clear();
        cash = null;
        Log.d(LOG_TAG, "clearDevice");
    }

    public static void buildDevice() {
        // clear prev device
        devices.forEach((k, v) -> {
            if (!v.isInterrupted()) v.interrupt();
        });
        devices.clear();
        cash = null;
        // add new device
        for (DeviceConfig config : AppPreferences.instance.getDevices()) {
            Device device = DeviceFactory.createDeviceQueue(config);
            if (config.isCash) cash = device;
            device.start();
            devices.put(config.code, device);
        }
    }

}
