/*
 * Shows the contents of one log file. The file name comes from the intent extra "arg" and is read
 * with Logger.load into the tvContent view. The action bar gets an up button.
 */
package tw.com.pelvivo.printer;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import tw.com.pelvivo.infrastructure.utility.Logger;

public class LogActivity extends AppCompatActivity {
    private static String LOG_TAG = "LogActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
        init();
    }

    private void init() {
        setBackAction();
        findViews();
    }

    private void setBackAction() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void findViews() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // When there are no extras or no "arg" value, nothing is loaded and the text view
            // keeps its layout content.
            String filename = bundle.getString("arg", null);
            if (filename != null) {
                StringBuilder sb = Logger.load(filename);
                TextView tv = findViewById(R.id.tvContent);
                tv.setText(sb);
            }
        }
    }
}
