/*
 * Shows the log files in a list and opens the one that is tapped. Logger.getDirFiles supplies the
 * names as StringBuffers, and each row shows one through its toString in the tvName view. The tap
 * handler reads the same list, so a position always maps back to the row that was tapped.
 */
package tw.com.pelvivo.printer;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import tw.com.pelvivo.infrastructure.utility.Logger;

/**
 * Lists the log files that Logger writes; a tap opens LogActivity with the file name as "arg".
 */
public class LogsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ArrayList<StringBuffer> files = Logger.getDirFiles();
        ListView lvLog = findViewById(R.id.lvLog);
        // The adapter and the click handler share the one files list, so they cannot drift apart.
        lvLog.setAdapter(new ArrayAdapter<>(this, R.layout.log_item_view, R.id.tvName, files));
        lvLog.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, LogActivity.class);
            // The StringBuffer is passed as a String so the intent carries plain text under the
            // key arg.
            intent.putExtra("arg", files.get(position).toString());
            startActivity(intent);
        });
    }
}
