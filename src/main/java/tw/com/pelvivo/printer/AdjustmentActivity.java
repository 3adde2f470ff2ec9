/*
 * Main screen of the app: on creation it wires up logging, the shared preferences, the background
 * services and the toolbar menu, then sends the user to the configuration and log screens. init
 * fixes the order: logger context, views, a fresh AppPreferences.instance, the WebSocketService,
 * the AdjustmentCommandReceiveService, view state and finally the broadcast receiver. The static
 * service field is shared with the button handlers and with onDestroy, which shuts it down. The
 * toggle button starts or stops CommandReceiveService by reading that service's static isAlive
 * flag.
 */
package tw.com.pelvivo.printer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.MaterialToolbar;

import tw.com.pelvivo.domain.models.AppPreferences;
import tw.com.pelvivo.domain.services.WebSocketService;
import tw.com.pelvivo.infrastructure.network.IpAddress;
import tw.com.pelvivo.infrastructure.utility.Logger;

public class AdjustmentActivity extends AppCompatActivity {
    public final static String VERSION = "0.6.0.0";

    private Button btApplyConfiguration;
    private Button btWebSocketServiceToggle;
    private TextView tvLoad;
    private MaterialToolbar toolbar;

    private ServiceReceiver serviceReceiver;

    public static AppPreferences appPreferences;
    public static Logger logger;
    /**
     * Static, so these references outlive this activity instance. service is set by
     * startWebSocketService and read by bindWebSocketServiceDevice and onDestroy.
     */
    public  static  WebSocketService service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
    }

    private void init() {
        // Must run before anything that logs, since Logger writes through this context.
        Logger.setContext(this);

        findViews();
        // This replaces the shared AppPreferences.instance, which addDeviceConfig, DeviceActivity
        // and WebSocketService.buildDevice all read.
        loadPreferences();
        // Creates the static WebSocketService and starts it; onApplyConfiguration and onDestroy
        // depend on this field being set.
        startWebSocketService();
        StartAdjustmentCommandReceiveService();
        initViewComponent();
        registerMyReceiver();
    }

    private void findViews() {
        bindToolbar();

        btApplyConfiguration = findViewById(R.id.btApplyConfiguration);
        tvLoad = findViewById(R.id.tvLoad);
    }

    private void bindToolbar(){
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }



    private void addDeviceConfig() {
        // The config is added before DeviceActivity opens, and the IsAddDeviceConfig flag makes
        // that activity scroll to its last page.
        AppPreferences.instance.add();
        Bundle bundle = new Bundle();
        bundle.putBoolean("IsAddDeviceConfig", true);
        toDeviceActivity(bundle);
    }

    private void loadPreferences() {
        AppPreferences.instance = new AppPreferences(AdjustmentActivity.this, null);
    }

    private void StartCommandReceiveService() {
        Context context = getApplicationContext();
        // On O and later the service is started as a foreground service; below O a plain
        // background start is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(context, CommandReceiveService.class));
        } else {
            startService(new Intent(context, CommandReceiveService.class));
        }
        // Device threads are rebuilt through the static WebSocketService.buildDevice right after
        // the start request, without waiting for the service to be created.
        WebSocketService.buildDevice();
    }

    /**
     * Same O split as StartCommandReceiveService, but without rebuilding devices.
     */
    private void StartAdjustmentCommandReceiveService() {
        Context context = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(context, AdjustmentCommandReceiveService.class));
        } else {
            startService(new Intent(context, AdjustmentCommandReceiveService.class));
        }
    }

    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void onConfigure(View view) {
        toDeviceActivity(null);
    }

    private void toDeviceActivity(Bundle bundle) {
        toActivity(DeviceActivity.class, bundle);
    }

    private void toActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        // Extras are attached only when a bundle is given, so toDeviceActivity(null) opens
        // DeviceActivity with no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        startActivity(intent);
    }


    private void initViewComponent() {

        tvLoad.setVisibility(View.INVISIBLE);
    }

    // Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.top_app_bar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_bar_add_config:
                addDeviceConfig();
                break;

            case R.id.action_bar_watch_config:
                toDeviceActivity(null);
                break;

            case R.id.action_bar_logs:
                toActivity(LogsActivity.class, null);
                break;

            case R.id.action_bar_exit:
                this.finish();
                break;

            default:
                break;
        }

        // Every item, handled or not, still returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    // 手動離開App時結束Service與Server
    @Override
    public void onDestroy() {
        super.onDestroy();
        // service is null if startWebSocketService never ran. The server is stopped before the
        // service, and its devices are cleared last.
        if(service !=null)
        {
            service.stopServer();
            service.stopService();

            service.clearDevice();
        }
    }

    public void onApplyConfiguration(View view) {
        bindWebSocketServiceDevice();
        showToast("配置已套用");
    }

    public void onWebSocketServiceToggle(View view) {
        // isAlive is a static flag that CommandReceiveService sets in onCreate and clears in
        // onDestroy, so it tells whether an instance of that service exists in this process.
        if(CommandReceiveService.isAlive )
        {
            stopService(new Intent(this, CommandReceiveService.class));
        }
        else
        {
            StartCommandReceiveService();
        }
    }

    public void setWebSocketServiceDisplayStatus() {
    }

    public void bindWebSocketServiceDevice() {
        // Rebuilds devices from the current AppPreferences.instance through the static service
        // field.
        service.buildDevice();
    }

    private void updateWebSocketService() {
        setWebSocketServiceDisplayStatus();
        bindWebSocketServiceDevice();
    }

    private void resetLayout(boolean status) {
    }

    private void startWebSocketService() {
        // Logs the device's local IP address to logcat under the tag IpAddress.
        Log.d("IpAddress", IpAddress.getLocalIpAddress());
        service = new WebSocketService(this);
        service.startService();
    }

    private void registerMyReceiver() {

        // Listens for this action only, and through LocalBroadcastManager only for broadcasts sent
        // inside this app's process.
        IntentFilter filter = new IntentFilter(
                "tw.com.pelvivo.printer.service.start");
        serviceReceiver = new ServiceReceiver();
        LocalBroadcastManager.getInstance(AdjustmentActivity.this)
                .registerReceiver(serviceReceiver, filter);
    }

    public void onStartClick(View v) {


        // This local Intent named service hides the static WebSocketService field inside this
        // method.
        Intent service = new Intent(AdjustmentActivity.this, MainService.class);
        startService(service);

        resetLayout(true);
    }

    public void onStopClick(View v) {

        Intent service = new Intent(AdjustmentActivity.this, MainService.class);
        stopService(service);

        resetLayout(false);
    }
}
