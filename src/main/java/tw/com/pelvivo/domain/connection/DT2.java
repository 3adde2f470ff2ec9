/*
 * Drives a sticker printer through the Brivenor library, using the address, type and sticker
 * settings kept by StickerConnect. The two-argument constructor opens the port, pushes the stored
 * settings and closes the port again. send(String) repeats an open–print–close cycle for each
 * base64 image, and connection() and close() keep the inherited isConnect flag in step with the
 * library port.
 */
package tw.com.pelvivo.domain.connection;

import android.graphics.Bitmap;
import android.util.Log;

import com.brivenor.Brivenor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import tw.com.pelvivo.domain.models.DeviceConfig;
import tw.com.pelvivo.infrastructure.utility.Logger;

/**
 * Sticker printer driven through the Brivenor library. Each send opens the port, prints one image and
 * closes the port again.
 */
public class DT2 extends StickerConnect {
    private static final String LOG_TAG = "DT2";
    private static int DEBUG_LEVEL = 3;

    public DT2() {
        Brivenor.debug(DEBUG_LEVEL);
    }

    public DT2(DeviceConfig deviceConfig, int iType) {
        super(deviceConfig, iType);
        Brivenor.debug(DEBUG_LEVEL);

        // setup() runs whatever connection() returned, and close() then leaves the port closed, so
        // the first send opens it afresh.
        connection();
        setup();
        close();
    }

    /**
     * use printerconfig setup
     */
    public boolean setup() {
        // Forwards the six StickerConfig fields in the same order as the custom overload; config
        // is set only by the two-argument constructor.
        return Brivenor.setup(
            config.height,
            config.dark,
            config.speed,
            config.mode,
            config.gap,
            config.top
        );
    }

    /**
     * custom setup
     */
    public boolean setup(String height, String dark, String speed, String mode, String gap, String top) {
        return Brivenor.setup(height, dark, speed, mode, gap, top);
    }

    @Override
    public boolean putImage(
        int x,
        int y,
        Bitmap bitmap
    ) {
        // The results of both raw commands are ignored, so the return value reflects only
        // Brivenor.putImage.
        Brivenor.sendCommand("^L");
        boolean printed = Brivenor.putImage(x, y, bitmap);
        Brivenor.sendCommand("E");

        return printed;
    }

    public boolean putImage(
        int x,
        int y,
        Bitmap bitmap,
        Brivenor.ImageDithering dithering
    ) {
        return Brivenor.putImage(x, y, bitmap, dithering);
    }

    /**
     * Maps codes from Brivenor.CheckStatus to descriptions, built once as a static table; codes 01
     * and 02 share one text.
     */
    private static HashMap<String, String> status = new HashMap() {{
        put("00", "待機狀態");
        put("01", "耗材用盡或紙張偵測錯誤");
        put("02", "耗材用盡或紙張偵測錯誤");
        put("03", "碳帶用盡");
        put("04", "印表頭開啟");
        put("05", "背紙回收器已滿");
        put("06", "檔案系統已滿");
        put("07", "找不到檔案");
        put("08", "檔名重複");
        put("09", "指令語法錯誤");
        put("10", "裁刀卡住或未安裝裁刀");
        put("11", "無延伸記憶體");
        put("20", "暫停");
        put("21", "設定模式");
        put("22", "鍵盤模式");
        put("50", "印表機列印中");
        put("60", "資料處理中");
    }};

    @Override
    public String checkStatus() {
        String key = Brivenor.CheckStatus();
        // Any code not in the table gives the fallback text rather than null, and so does a null
        // code, since HashMap allows a null key.
        return status.getOrDefault(key, "未知");
    }

    @Override
    public boolean send(byte[] command) {
        return false;
    }

    @Override
    public boolean send(ArrayList<Byte> bytes) {
        return false;
    }

    @Override
    public boolean connection() {
        if (isConnect) return true;

        try {
            // Opens with iType rather than the inherited port number. An exception leaves
            // isConnect false, because the true case has already returned above.
            isConnect = Brivenor.openport(ip, iType);
        } catch (Exception error) {
            Logger.error("DT2 Connection", error);
        }

        return isConnect;
    }

    @Override
    public void close() {
        try {
            Brivenor.close();
            // Cleared only when the library close succeeds; after an IOException the flag keeps
            // its previous value.
            isConnect = false;
            Log.d(LOG_TAG, "closed");
        } catch (IOException error) {
            Log.d(LOG_TAG, "closed error" + error.getStackTrace());
            Logger.error("DT2 Close", error);
        }
    }

    @Override
    public boolean send(String command) {
        if (!connection()) return false;

        boolean sent = true;
        try {
            // The command is a base64 image, printed at the origin. sent is false when putImage
            // fails, the image cannot be decoded or the wait is interrupted.
            sent = putImage(0, 0, base64ToBitmap(command));
            Thread.sleep(100);
        } catch (InterruptedException | RuntimeException error) {
            Log.d(LOG_TAG, error.getMessage());
            sent = false;
        }

        // Closed after every attempt, failed or not, so the next send reopens the port through
        // connection().
        close();
        return sent;
    }
}
