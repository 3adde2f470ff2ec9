/*
 * Drives the start screens under Robolectric and checks the app's start-up behaviour. The tests
 * check that a first start loads the default invoice printer and serves WebSocket clients, and
 * that MainActivity starts its own command service and the battery settings. They check that the
 * service manager can be started twice and that its stop clears the cash device. They also check
 * that every menu leads to its screen, that exit stops the server, and that the fields of R agree
 * with the built resources. WebSocketService.port is static, so each test sets a free port before
 * anything starts the server.
 */
package tw.com.pelvivo.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;

import tw.com.pelvivo.domain.models.AppPreferences;
import tw.com.pelvivo.domain.models.Device;
import tw.com.pelvivo.domain.models.DeviceConfig;
import tw.com.pelvivo.domain.models.DeviceType;
import tw.com.pelvivo.domain.services.WebSocketService;
import tw.com.pelvivo.domain.services.WebSocketServiceManager;
import tw.com.pelvivo.infrastructure.utility.Logger;

/** Jobs 1, 7 and 10: the main screens start the app, their menus lead on, exit stops it. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Nothing is saved beforehand, so the first device config comes from the app's own default
     * list.
     */
    @Test
    public void firstStartLoadsTheDefaultPrinterAndServes() throws Exception {
        WebSocketService.port = Fixtures.freePort();
        ActivityController<AdjustmentActivity> screen = Robolectric.buildActivity(AdjustmentActivity.class).setup();
        AdjustmentActivity activity = screen.get();
        // Runs the work that setup posted to the main looper, so the views and devices are ready
        // before the checks.
        ShadowLooper.idleMainLooper();

        MaterialToolbar toolbar = activity.findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_bar_add_config));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tvLoad).getVisibility());
        DeviceConfig first = AppPreferences.instance.getDevices().get(0);
        assertEquals(DeviceType.EI_PRINTER, first.type);
        assertEquals("HPRT_805", first.machine);
        Device device = WebSocketService.getDevice("EIreceipt");
        assertTrue(device.isAlive());
        // assertSame requires the cash device to be the very instance registered under EIreceipt,
        // not an equal copy.
        assertSame(device, WebSocketService.getCashDevice());
        assertEquals(AdjustmentCommandReceiveService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Connecting a POS client and closing it shows that the WebSocket server accepts clients
        // on the chosen port.
        new Fixtures.Pos(WebSocketService.port).closeBlocking();
        Logger.error("start", new Exception("logged"));
        // One logged error must produce exactly one file in the directory that LogsActivity lists.
        assertEquals(1, Logger.getDirFiles().size());

        shadowOf(activity).clickMenuItem(R.id.action_bar_exit);
        assertTrue(activity.isFinishing());
        screen.pause().stop().destroy();
        // After destroy a plain TCP connect must be refused. If the connect succeeds, the test
        // reaches fail.
        try (Socket socket = new Socket("127.0.0.1", WebSocketService.port)) {
            fail("the server still listens after exit");
        } catch (IOException expected) {
        }
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        WebSocketService.port = Fixtures.freePort();
        ActivityController<AdjustmentActivity> screen = Robolectric.buildActivity(AdjustmentActivity.class).setup();
        try {
            assertMenuLeadsOn(screen.get());
        } finally {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void mainActivityStartsCommandReceiveServiceWithTheSameMenu() throws Exception {
        // A saved PRINTER config replaces the default list, so MainActivity brings up print1.
        Fixtures.saveDevices(new DeviceConfig("print1", "出單機1", DeviceType.PRINTER, "HPRT_805", "127.0.0.1", 9100));
        // the battery optimisation settings list, as a device offers it, and no other activity
        ComponentName settings = new ComponentName("com.android.settings", "BatteryOptimizations");
        shadowOf(Fixtures.context().getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter list = new IntentFilter(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        list.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Fixtures.context().getPackageManager()).addIntentFilterForActivity(settings, list);
        // With checkActivities on, Robolectric rejects any start it cannot resolve. The settings
        // component and its filter make the battery optimisation intent resolvable, and nothing
        // else is registered.
        shadowOf(Fixtures.context()).checkActivities(true);
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();

        assertEquals(CommandReceiveService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(WebSocketService.getDevice("print1").isAlive());
        // getNextStartedActivity removes the intent it returns, so assertMenuLeadsOn then sees
        // only the starts that the menu makes.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertMenuLeadsOn(activity);
        screen.pause().stop().destroy();
    }

    @Test
    public void theServiceManagerStartsAgainAndItsStopForgetsTheCashDevice() throws Exception {
        Fixtures.saveDevices(new DeviceConfig("print1", "出單機1", DeviceType.PRINTER, "HPRT_805", "127.0.0.1", 9100).setCash(true));
        // A new AppPreferences instance makes the manager read the list that was just saved, not
        // one kept from an earlier test.
        AppPreferences.instance = new AppPreferences(Fixtures.context(), null);
        WebSocketService.port = Fixtures.freePort();
        WebSocketServiceManager manager = WebSocketServiceManager.instance();
        manager.start(Fixtures.context());
        // start returns before the server has bound, so the test waits for the port to accept.
        Fixtures.awaitListening(WebSocketService.port);

        // A second start must still leave a working server, and the POS client below proves that
        // it does.
        manager.start(Fixtures.context());
        new Fixtures.Pos(WebSocketService.port).closeBlocking();
        assertNotNull(WebSocketService.getCashDevice());
        manager.stop();
        // stop must clear the cash device that the running services had set.
        assertNull(WebSocketService.getCashDevice());
    }

    /**
     * Clicks add, watch, logs and exit in that order, checking what each one starts. The config
     * count is taken before add because the add item appends a config itself before it opens
     * DeviceActivity.
     */
    private void assertMenuLeadsOn(Activity activity) {
        int configs = AppPreferences.instance.getDevices().size();
        shadowOf(activity).clickMenuItem(R.id.action_bar_add_config);
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("IsAddDeviceConfig", false));
        assertEquals(configs + 1, AppPreferences.instance.getDevices().size());

        shadowOf(activity).clickMenuItem(R.id.action_bar_watch_config);
        Intent watch = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), watch.getComponent().getClassName());
        // Watch opens the same screen without the extra, so DeviceActivity shows the existing
        // configs.
        assertFalse(watch.hasExtra("IsAddDeviceConfig"));

        shadowOf(activity).clickMenuItem(R.id.action_bar_logs);
        assertEquals(LogsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_bar_exit);
        assertTrue(activity.isFinishing());
    }

    /**
     * Compares each field of each R inner class with the id that the built resources give the same
     * name and type.
     */
    @Test
    public void theHandWrittenRMatchesTheBuiltResources() throws Exception {
        android.content.res.Resources resources = Fixtures.context().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Style resource names contain dots that Java fields cannot hold, so the Theme_
                // and Zdn_ prefixes are mapped back to Theme. and Zdn. before the lookup.
                String name = type.getSimpleName().equals("style") ? field.getName().replace("Theme_", "Theme.").replace("Zdn_", "Zdn.") : field.getName();
                int built = resources.getIdentifier(name, type.getSimpleName(), "tw.com.pelvivo.printer");
                // getIdentifier returns 0 for a name the resources lack, so such fields are
                // skipped rather than failed.
                if (built != 0) {
                    assertEquals(type.getSimpleName() + "/" + name, field.getInt(null), built);
                    checked++;
                }
            }
        }
        // The count stops the test from passing without checking anything, for example if every
        // lookup returned 0.
        assertTrue(checked > 80);
    }
}
