/*
 * Screen that shows the shared device configurations as pages the user swipes horizontally, one
 * DeviceConfigFragment per config. The list is taken from AppPreferences.instance when the
 * activity is created. The inner adapter builds each page on demand from its position in that
 * list. When started with the IsAddDeviceConfig extra set, it scrolls to the last page once the
 * pager is ready.
 */
package tw.com.pelvivo.printer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import tw.com.pelvivo.domain.models.AppPreferences;
import tw.com.pelvivo.domain.models.DeviceConfig;

public class DeviceActivity extends AppCompatActivity {

    private ViewPager2 vpDevice;
    private ArrayList<DeviceConfig> configs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration);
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
        configs = AppPreferences.instance.getDevices();

        // Passing the activity's lifecycle ties the page fragments to this activity.
        DeviceConfigAdapter adapter = new DeviceConfigAdapter(getSupportFragmentManager(), getLifecycle(), this.configs);

        this.vpDevice = findViewById(R.id.vpDevice);
        this.vpDevice.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        this.vpDevice.setAdapter(adapter);


        Bundle bundle = getIntent().getExtras();
        // No extras means a plain open, as from the configure button or the menu, so the pager
        // stays on the first page.
        if (bundle == null) {
            return;
        }

        // A newly added config is the last page, so jump to it
        if (bundle.getBoolean("IsAddDeviceConfig", false)) {
            // Posting delays the jump until the pager has been laid out with its adapter. With
            // three configs, getItemCount returns 3 and the pager scrolls smoothly to page 2.
            this.vpDevice.post(new Runnable() {
                @Override
                public void run() {
                    vpDevice.setCurrentItem(adapter.getItemCount() - 1, true);
                }
            });
        }
    }

    public class DeviceConfigAdapter extends FragmentStateAdapter {
        /**
         * The adapter holds the same list object as the activity, so the list's size decides the
         * page count.
         */
        private ArrayList<DeviceConfig> configs;

        public DeviceConfigAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, ArrayList<DeviceConfig> configs) {
            super(fragmentManager, lifecycle);
            this.configs = configs;
        }

        @Override
        public Fragment createFragment(int position) {
            DeviceConfig config = configs.get(position);

            DeviceConfigFragment fragment = new DeviceConfigFragment();
            Bundle bundle = new Bundle();
            // Each fragment receives the config and its list index as arguments; putSerializable
            // needs DeviceConfig to be Serializable.
            bundle.putSerializable("config", config);
            bundle.putInt("configIndex", position);
            fragment.setArguments(bundle);

            return fragment;
        }

        @Override
        public int getItemCount() {
            return this.configs.size();
        }
    }
}
