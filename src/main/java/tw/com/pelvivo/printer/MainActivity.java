/*
 * Main screen of the app. onCreate shows the Android and app versions, then runs init. init sets
 * the Logger context, binds views, creates AppPreferences.instance and starts
 * CommandReceiveService. It then builds the WebSocketService device and registers a local
 * receiver. On Android 11 and later it also opens the battery optimization settings. The menu
 * opens device configuration, adds a device, opens LogsActivity or exits. The apply button
 * rebuilds the device only while the service is alive.
 */
package tw.com.pelvivo.printer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.MaterialToolbar;

import tw.com.pelvivo.domain.models.AppPreferences;
import tw.com.pelvivo.domain.services.WebSocketService;
import tw.com.pelvivo.infrastructure.utility.Logger;

public class MainActivity extends AppCompatActivity {
    /**
     * App version string shown in the startup toast.
     */
    public static final String VERSION = "0.6.0.0";

    public static Logger logger;
    public static AppPreferences appPreferences;
    public static WebSocketService service;

    private Button btApplyConfiguration;
    private Button btWebSocketServiceToggle;
    private TextView tvLoad;

    private MaterialToolbar toolbar;

    private ServiceReceiver serviceReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        String version = Integer.toString(Build.VERSION.SDK_INT);
        showToast("Android " + version + "，版本大於11 = " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? "True" : "False") + "。App Version " + VERSION);

        init();
    }

    private void init() {
        // Set before the other init steps, so Logger has a context when they run.
        Logger.setContext(this);

        findViews();
        // Runs before the service start and buildDevice, so AppPreferences.instance exists by the
        // time they run.
        loadPreferences();
        StartCommandReceiveService();
        initViewComponent();
        registerMyReceiver();

        // Called on every onCreate, so on Android 11 and later the settings screen opens each time
        // this activity is created.
        registerAutoStartEnabled();
    }

    private void findViews() {
        bindToolbar();

        btApplyConfiguration = findViewById(R.id.btApplyConfiguration);
        tvLoad = findViewById(R.id.tvLoad);
    }

    private void bindToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    private void addDeviceConfig() {
        // The new entry is added before DeviceActivity opens. The extra IsAddDeviceConfig=true
        // marks the visit as an add.
        AppPreferences.instance.add();
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsAddDeviceConfig", true);
        toDeviceActivity(bundle);
    }

    private void loadPreferences() {
        // Replaces any previous instance each time the activity is created; the second argument is
        // null.
        AppPreferences.instance = new AppPreferences(this, null);
    }

    private void StartCommandReceiveService() {
        Context context = getApplicationContext();
        // From Android 8 a background start must go through startForegroundService. The service
        // must then call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(context, CommandReceiveService.class));
        } else {
            startService(new Intent(context, CommandReceiveService.class));
        }
        // Called right after the start request, without waiting for the service to be running.
        WebSocketService.buildDevice();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes a View parameter, so it can serve as an android:onClick handler declared in a layout.
     */
    public void onConfigure(View view) {
        toDeviceActivity(null);
    }

    private void toDeviceActivity(Bundle bundle) {
        toActivity(DeviceActivity.class, bundle);
    }

    private void toActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    private void initViewComponent() {
        tvLoad.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.top_app_bar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_bar_add_config:
                addDeviceConfig();
                break;
            case R.id.action_bar_watch_config:
                toDeviceActivity(null);
                break;
            case R.id.action_bar_exit:
                finish();
                break;
            case R.id.action_bar_logs:
                toActivity(LogsActivity.class, null);
                break;
            default:
                break;
        }
        // Each handled item still falls through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The toast appears even when the service is not alive and no device was rebuilt.
     */
    public void onApplyConfiguration(View view) {
        bindWebSocketServiceDevice();
        showToast("配置已套用");
    }

    public void onWebSocketServiceToggle(View view) {
        // isAlive is a static flag read from CommandReceiveService. It decides whether this click
        // stops the service or starts it along with buildDevice.
        if (CommandReceiveService.isAlive) {
            stopService(new Intent(this, CommandReceiveService.class));
        } else {
            StartCommandReceiveService();
        }
    }

    public void setWebSocketServiceDisplayStatus() {
        btWebSocketServiceToggle.setText(CommandReceiveService.isAlive ? R.string.endState : R.string.startState);
        btWebSocketServiceToggle.setVisibility(View.VISIBLE);
    }

    public void bindWebSocketServiceDevice() {
        if (CommandReceiveService.isAlive) {
            WebSocketService.buildDevice();
        }
    }

    private void updateWebSocketService() {
        setWebSocketServiceDisplayStatus();
        bindWebSocketServiceDevice();
    }

    private void resetLayout(boolean isActive) {
    }

    private void startWebSocketService() {
        startService(new Intent(this, MainService.class));
    }

    private void registerMyReceiver() {
        // LocalBroadcastManager delivers only broadcasts sent inside this app's process with this
        // exact action string.
        IntentFilter intentFilter = new IntentFilter("tw.com.pelvivo.printer.service.start");
        serviceReceiver = new ServiceReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, intentFilter);
    }

    public void onStartClick(View v) {
        // 實例化Intent
        Intent intent = new Intent(this, MainService.class);
        // 開啟Service
        startService(intent);
        resetLayout(true);
    }

    public void onStopClick(View v) {
        Intent intent = new Intent(this, MainService.class);
        stopService(intent);
        resetLayout(false);
    }

    private void registerAutoStartEnabled() {
        String version = Integer.toString(Build.VERSION.SDK_INT);
        showToast(version + "，版本大於11 = " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? "True" : "False"));

        // Only on Android 11 (API 30) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent intent = new Intent();
            // The settings list takes no package data.
            intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            startActivity(intent);
        }
    }
}
