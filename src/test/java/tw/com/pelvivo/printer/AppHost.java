package tw.com.pelvivo.printer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import tw.com.pelvivo.domain.services.WebSocketService;
import tw.com.pelvivo.infrastructure.network.IpAddress;

/**
 * The README's start command, not a test (surefire runs it only when named with -Dtest=AppHost):
 * Robolectric plays the Android host. It launches AdjustmentActivity as the launcher does, creates
 * and starts the services that the screen starts, and turns the main looper until it is stopped
 * (Ctrl-C) or -Dapp.seconds have passed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    @SuppressWarnings("unchecked")
    public void serve() throws Exception {
        ActivityController<AdjustmentActivity> screen = Robolectric.buildActivity(AdjustmentActivity.class).setup();
        for (Intent intent; (intent = shadowOf(screen.get()).getNextStartedService()) != null; ) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
        System.out.println("Printer bridge is up: ws://" + IpAddress.getLocalIpAddress() + ":" + WebSocketService.port);

        long seconds = Long.getLong("app.seconds", 0);
        long end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        screen.pause().stop().destroy();
    }
}
