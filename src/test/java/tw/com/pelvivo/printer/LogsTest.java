/*
 * Checks that an error written through Logger appears as one daily log file on the logs screen,
 * and that clicking it opens LogActivity with that file's name, whose text view then shows the
 * logged line.
 */
package tw.com.pelvivo.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.pelvivo.infrastructure.utility.Logger;

/** Job 6: the logs screen lists Logger's daily files and opens one. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    @Test
    public void aLoggedErrorIsListedAndShown() {
        // The context is set before the error is logged, and the list is then expected to hold
        // exactly one file.
        Logger.setContext(Fixtures.context());
        Logger.error("print", new Exception("paper jam"));

        LogsActivity logs = Robolectric.buildActivity(LogsActivity.class).setup().get();
        ListView list = logs.findViewById(R.id.lvLog);
        assertEquals(1, list.getCount());
        String file = list.getItemAtPosition(0).toString();
        // The file name must be eight digits followed by .log, one file per day.
        assertTrue(file.matches("\\d{8}\\.log"));
        // The click needs a row view, so one is built from the adapter for position 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

        Intent open = shadowOf(logs).getNextStartedActivity();
        assertEquals(LogActivity.class.getName(), open.getComponent().getClassName());
        // LogsActivity passes the clicked name under the "arg" extra, and the same intent is then
        // used to build LogActivity.
        assertEquals(file, open.getStringExtra("arg"));
        LogActivity log = Robolectric.buildActivity(LogActivity.class, open).setup().get();
        assertTrue(((TextView) log.findViewById(R.id.tvContent)).getText().toString().contains("ERROR [print] paper jam"));
    }
}
