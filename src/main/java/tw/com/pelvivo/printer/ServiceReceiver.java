/*
 * Shows a short "Service starting" toast for every broadcast it receives, without reading the
 * intent's action or extras.
 */
package tw.com.pelvivo.printer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class ServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "Service starting", Toast.LENGTH_SHORT).show();
    }
}
