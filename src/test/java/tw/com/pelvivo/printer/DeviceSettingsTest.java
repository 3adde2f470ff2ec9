/*
 * Exercises DeviceActivity's pager of config pages against two saved configs: EIreceipt on page 0
 * and a sticker on page 1. The helpers open the screen on a page, reach views only through the
 * page on screen, and set spinners and text. stored() reads what was persisted through a fresh
 * AppPreferences. Save and Delete must finish the screen and start it again, which assertReopened
 * checks. The last test brings up AdjustmentActivity and checks that Apply rebuilds the
 * WebSocketService devices from the saved list.
 */
package tw.com.pelvivo.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import tw.com.pelvivo.domain.models.AppPreferences;
import tw.com.pelvivo.domain.models.DeviceConfig;
import tw.com.pelvivo.domain.models.DeviceConnectionType;
import tw.com.pelvivo.domain.models.DeviceType;
import tw.com.pelvivo.domain.models.StickerConfig;
import tw.com.pelvivo.domain.services.WebSocketService;
import tw.com.pelvivo.domain.utility.DeviceConfigUtility;

/** Jobs 3-5: the device settings pages edit, save, delete and add configs; Apply rebuilds. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    /**
     * Set by open, which each test calls before using the helpers.
     */
    private DeviceActivity activity;

    @Before
    public void saveTwoConfigs() {
        DeviceConfig sticker = new DeviceConfig("sticker", "貼紙機", DeviceType.STICKER, "Prowill_PL3200", "10.0.0.9", 9100);
        sticker.sticker = new StickerConfig();
        Fixtures.saveDevices(new DeviceConfig("EIreceipt", "電子式發票機", DeviceType.EI_PRINTER, "HPRT_805", "", 9100), sticker);
        // The instance is rebuilt after saving so the screen reads these two configs and not a
        // list left by another test.
        AppPreferences.instance = new AppPreferences(Fixtures.context(), null);
    }

    private void open(Intent intent) {
        activity = Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private void openOn(int page) {
        open(new Intent(Fixtures.context(), DeviceActivity.class));
        ((ViewPager2) activity.findViewById(R.id.vpDevice)).setCurrentItem(page, false);
        ShadowLooper.idleMainLooper();
    }

    /** The views of the page on screen (ViewPager2 keeps the others detached). */
    private <T extends android.view.View> T view(int id) {
        ViewPager2 pager = activity.findViewById(R.id.vpDevice);
        // ViewPager2's only child is its RecyclerView, and the holder at the current position is
        // the page on screen.
        androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) pager.getChildAt(0);
        return list.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView.findViewById(id);
    }

    private void select(int spinner, int position) {
        ((Spinner) view(spinner)).setSelection(position);
        // The spinner's selection callback runs through the main looper, so it is idled before any
        // dependent view is read.
        ShadowLooper.idleMainLooper();
    }

    private void type(int field, String text) {
        ((TextView) view(field)).setText(text);
    }

    private ArrayList<DeviceConfig> stored() {
        // Reading through a new AppPreferences shows only what Save actually persisted, not the
        // activity's in-memory list.
        return new AppPreferences(Fixtures.context(), null).getDevices();
    }

    private void assertReopened() {
        assertTrue(activity.isFinishing());
        assertEquals(DeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editedFieldsAreSavedAndThePageReopens() {
        openOn(0);
        select(R.id.etDeviceType, 2);        // 出單機
        select(R.id.etDeviceMachine, 3);     // EPSON T70
        select(R.id.etDeviceName, 2);        // 出單機2
        type(R.id.etDeviceIp, "127.0.0.1");
        type(R.id.etDevicePort, "99999999999");
        // The oversized port is overwritten before Save, so the saved 9101 shows that only the
        // final text counts.
        type(R.id.etDevicePort, "9101");
        view(R.id.btSave).performClick();

        DeviceConfig saved = stored().get(0);
        assertEquals(DeviceType.PRINTER, saved.type);
        assertEquals("EPSON_T70", saved.machine);
        // Choosing name position 2 sets the code as well, giving print2.
        assertEquals("print2", saved.code);
        assertEquals("出單機2", saved.name);
        assertEquals("127.0.0.1", saved.ip);
        assertEquals(9101, saved.port);
        // The config had no sticker settings, and saving it as a printer leaves them null.
        assertNull(saved.sticker);
        assertReopened();
    }

    @Test
    public void aStickerKeepsItsStickerSettings() {
        openOn(1);
        // The sticker page disables the cash box and shows the sticker height fields.
        assertFalse(view(R.id.cbCash).isEnabled());
        assertEquals(android.view.View.VISIBLE, view(R.id.StickerHeightLayout).getVisibility());
        type(R.id.etStickerHeight, "60");
        type(R.id.etStickerDark, "12");
        view(R.id.btSave).performClick();

        StickerConfig saved = stored().get(1).sticker;
        // Height and dark are kept as the strings typed, not as numbers.
        assertEquals("60", saved.height);
        assertEquals("12", saved.dark);
    }

    @Test
    public void cashIsOfferedOnlyForPrinters() {
        AppPreferences.instance.getDevices().get(0).setCash(true);
        // The cash flag is persisted before opening so the page starts checked.
        AppPreferences.instance.save();
        openOn(0);
        CheckBox cash = view(R.id.cbCash);
        assertTrue(cash.isEnabled());
        assertTrue(cash.isChecked() == stored().get(0).isCash);

        select(R.id.etDeviceType, 3);        // 貼紙機
        // Changing the type to sticker disables cash on the spot, and the save then stores isCash
        // as false.
        assertFalse(((CheckBox) view(R.id.cbCash)).isEnabled());
        assertEquals(android.view.View.VISIBLE, view(R.id.StickerModeLayout).getVisibility());
        view(R.id.btSave).performClick();
        assertFalse(stored().get(0).isCash);
    }

    @Test
    public void aStickerMachineReadAtRunTimeSetsItsConnection() {
        DeviceConfig sticker = stored().get(1);
        // The name is built at run time, so it is a distinct String object and the mapping cannot
        // match it by identity with a literal.
        sticker.machine = new StringBuilder("Brivenor_").append("DT2").toString();

        DeviceConfigUtility.setConnectionType(sticker);

        assertEquals(DeviceConnectionType.Brivenor_DT2, sticker.connectionType);
    }

    @Test
    public void deleteRemovesThePagesEntry() {
        openOn(0);
        view(R.id.btDelete).performClick();

        assertEquals(1, stored().size());
        // Deleting page 0 leaves only the sticker, which moves to index 0.
        assertEquals("sticker", stored().get(0).code);
        assertReopened();
    }

    @Test
    public void addOpensOnTheNewLastPage() {
        // The extra alone does not create a page, so a config is appended first, as the add menu
        // does. That gives three pages with the new one at index 2.
        AppPreferences.instance.add();
        open(new Intent(Fixtures.context(), DeviceActivity.class).putExtra("IsAddDeviceConfig", true));

        ViewPager2 pager = activity.findViewById(R.id.vpDevice);
        assertEquals(3, pager.getAdapter().getItemCount());
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void aCreditCardConfigCanBeSavedAndReopened() {
        openOn(0);
        select(R.id.etDeviceType, 4);        // 信用卡機
        view(R.id.btSave).performClick();
        // Choosing type position 4 saves the config under the code creditcard.
        assertEquals("creditcard", stored().get(0).code);

        openOn(0);
        // Reopening must map the saved credit card config back to its name in the spinner.
        assertEquals("信用卡機", ((Spinner) view(R.id.etDeviceName)).getSelectedItem());
    }

    @Test
    public void applyConfigurationRebuildsTheDevicesFromTheSavedList() throws Exception {
        WebSocketService.port = Fixtures.freePort();
        ActivityController<AdjustmentActivity> screen = Robolectric.buildActivity(AdjustmentActivity.class).setup();
        // print1 is only in the saved list after this check, so no device exists for it until
        // Apply runs.
        assertNull(WebSocketService.getDevice("print1"));
        AppPreferences.instance.getDevices().add(new DeviceConfig("print1", "出單機1", DeviceType.PRINTER, "HPRT_805", "127.0.0.1", 9100));
        AppPreferences.instance.save();

        // Called directly with a null view, as a button click would call it, to rebuild the
        // devices from the saved list.
        screen.get().onApplyConfiguration(null);

        assertNotNull(WebSocketService.getDevice("print1"));
        assertEquals("配置已套用", ShadowToast.getTextOfLatestToast());
        screen.pause().stop().destroy();
    }
}
