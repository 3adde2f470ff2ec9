package tw.com.pelvivo.printer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        ActivityController<AdjustmentActivity> c = Robolectric.buildActivity(AdjustmentActivity.class).setup();
        AdjustmentActivity a = c.get();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tvLoad).getVisibility());
        System.out.println("next service: " + shadowOf(a).getNextStartedService());
        c.destroy();
    }
}
