/*
 * Drives the app's services and its notification worker through Robolectric the way the system
 * would start them, checking foreground notifications, the full-screen notification with id 1001,
 * channel importance, a delayed activity launch, wake locks, static isAlive flags and start and
 * stop requests sent from AdjustmentActivity. Service tests create and start a service via a
 * helper, then either read its shadow state or destroy it and check the flags are cleared. Tests
 * that need the main screen start it on a free WebSocket port and discard the service intent it
 * starts first, so later lookups see only the service under test.
 */
package tw.com.pelvivo.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import tw.com.pelvivo.domain.services.WebSocketService;

/** Jobs 8, 9 and 11-14: the services and the worker as the system runs them. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    /**
     * This reset runs before each test, so no receiver registered by an earlier test's service or
     * activity is delivered to.
     */
    @Before
    public void forgetReceiversOfEarlierTests() {
        // the broadcast manager is a static of the app's, which outlives each test's application
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * The service is created and then started with flags 0 and start id 1; a second start in the
     * same test has to use a higher id, as the stop test does with 2.
     */
    private static <T extends android.app.Service> ServiceController<T> start(Class<T> service, Intent intent) {
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Fixtures.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The main screen started, with the AdjustmentCommandReceiveService it starts taken off. */
    private static ActivityController<AdjustmentActivity> startMainScreen() throws Exception {
        // A free port is needed because the screen brings up the WebSocket server on setup.
        WebSocketService.port = Fixtures.freePort();
        ActivityController<AdjustmentActivity> screen = Robolectric.buildActivity(AdjustmentActivity.class).setup();
        // Popping the service intent the screen started means the next getNextStartedService call
        // returns the service the test triggers.
        shadowOf(screen.get()).getNextStartedService();
        return screen;
    }

    private static void assertOpensAdjustmentActivity(PendingIntent pendingIntent) {
        // The pending intent's saved intent is checked to target AdjustmentActivity.
        assertEquals(AdjustmentActivity.class.getName(), shadowOf(pendingIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void autoStartServicePostsAFullScreenNotificationAndGoesForeground() {
        AutoStartService service = start(AutoStartService.class, new Intent(Fixtures.context(), AutoStartService.class)).get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("請點擊啟動", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(NotificationCompat.PRIORITY_HIGH, notification.priority);
        assertOpensAdjustmentActivity(notification.fullScreenIntent);
        // Id 1001 is the same id the worker test looks up.
        assertNotNull(shadowOf(notifications()).getNotification(1001));
    }

    @Test
    public void autoStartServiceStopActionLeavesTheForegroundAndStops() {
        Intent stop = new Intent(Fixtures.context(), AutoStartService.class).setAction(AutoStartService.ACTION_STOP_FOREGROUND);
        // A stop intent sent to a fresh service never puts it in the foreground.
        assertNull(shadowOf(start(AutoStartService.class, stop).get()).getLastForegroundNotification());

        ServiceController<AutoStartService> running = start(AutoStartService.class, new Intent(Fixtures.context(), AutoStartService.class));
        // The stop action reaches a running service as its second start, with id 2.
        running.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(running.get()).isForegroundStopped());
        assertTrue(shadowOf(running.get()).isStoppedBySelf());
    }

    @Test
    public void theFullScreenChannelStaysHighBesideTheAdjustmentService() {
        // The adjustment service starts first, so the check shows the channel stays high after
        // AutoStartService also starts.
        start(AdjustmentCommandReceiveService.class, new Intent(Fixtures.context(), AdjustmentCommandReceiveService.class));
        start(AutoStartService.class, new Intent(Fixtures.context(), AutoStartService.class));

        assertEquals(NotificationManager.IMPORTANCE_HIGH,
                notifications().getNotificationChannel("AdjustmentDeviceCommandReceiveService").getImportance());
    }

    @Test
    public void backgroundStartServiceOpensTheMainScreenHalfASecondLater() {
        BackgroundStartService service = start(BackgroundStartService.class, new Intent(Fixtures.context(), BackgroundStartService.class)).get();

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Nothing is launched until the main looper is advanced by half a second.
        assertNull(shadowOf(Fixtures.context()).getNextStartedActivity());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(AdjustmentActivity.class.getName(), shadowOf(Fixtures.context()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notificationWorkerPostsTheFullScreenNotification() {
        // A direct executor runs any work inline on the test thread, and the parameters are built
        // by hand with run attempt 1.
        Executor executor = Runnable::run;
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, executor, new WorkManagerTaskExecutor(executor),
                WorkerFactory.getDefaultWorkerFactory(), null, null);

        ListenableWorker.Result result = new NotificationWorker(Fixtures.context(), parameters).doWork();

        assertEquals(ListenableWorker.Result.success(), result);
        // The worker posts under id 1001, the same id as AutoStartService.
        assertOpensAdjustmentActivity(shadowOf(notifications()).getNotification(1001).fullScreenIntent);
    }

    @Test
    public void adjustmentServiceIsForegroundWithAWakeLockWhileAlive() {
        ServiceController<AdjustmentCommandReceiveService> controller = start(AdjustmentCommandReceiveService.class,
                new Intent(Fixtures.context(), AdjustmentCommandReceiveService.class));

        // isAlive is a static flag, set while the service lives and cleared on destroy.
        assertTrue(AdjustmentCommandReceiveService.isAlive);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        // The most recent wake lock is taken as the service's own; it is held while the service
        // lives and released on destroy.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.destroy();
        assertFalse(AdjustmentCommandReceiveService.isAlive);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void toggleStartsCommandReceiveServiceWhichServesUntilStopped() throws Exception {
        // The port must be free before the toggle starts the service, which serves on it.
        CommandReceiveService.port = Fixtures.freePort();
        ActivityController<AdjustmentActivity> screen = startMainScreen();
        AdjustmentActivity activity = screen.get();

        // The toggle flips the service: the first call asks to start it and the second asks to
        // stop it.
        activity.onWebSocketServiceToggle(null);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(CommandReceiveService.class.getName(), started.getComponent().getClassName());
        // The recorded intent is only a request, so the test starts the service itself with it.
        ServiceController<CommandReceiveService> service = start(CommandReceiveService.class, started);
        assertTrue(CommandReceiveService.isAlive);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // Opening and closing a POS client on the port checks that the service is serving there.
        new Fixtures.Pos(CommandReceiveService.port).closeBlocking();

        activity.onWebSocketServiceToggle(null);
        assertEquals(CommandReceiveService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        // The stop request is only recorded, so the controller is destroyed to run the service's
        // teardown.
        service.destroy();
        assertFalse(CommandReceiveService.isAlive);
        screen.pause().stop().destroy();
    }

    @Test
    public void mainServiceStartIsToastedAndItsStopIsNotified() throws Exception {
        MainService.port = Fixtures.freePort();
        ActivityController<AdjustmentActivity> screen = startMainScreen();
        AdjustmentActivity activity = screen.get();

        activity.onStartClick(null);
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(MainService.class.getName(), started.getComponent().getClassName());
        ServiceController<MainService> service = start(MainService.class, started);
        // Idling the main looper lets the posted toast show before its text is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Service starting", ShadowToast.getTextOfLatestToast());
        assertTrue(MainService.isAlive);

        activity.onStopClick(null);
        assertEquals(MainService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(MainService.isAlive);
        // The stop notice is posted with id 0, and its content intent opens MainActivity.
        Notification stopped = shadowOf(notifications()).getNotification(0);
        assertEquals("Service Stopped", stopped.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(stopped.contentIntent).getSavedIntent().getComponent().getClassName());
        screen.pause().stop().destroy();
    }
}
