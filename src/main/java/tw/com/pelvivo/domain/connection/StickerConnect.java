/*
 * Base class for sticker printers. On top of the DeviceConnection address it keeps the sticker
 * settings, a type number and the device code as printer name. Subclasses must print a bitmap at a
 * position and report status.
 */
package tw.com.pelvivo.domain.connection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import tw.com.pelvivo.domain.models.DeviceConfig;
import tw.com.pelvivo.domain.models.DeviceConnection;
import tw.com.pelvivo.domain.models.StickerConfig;

public abstract class StickerConnect extends DeviceConnection {
    protected StickerConfig config;
    protected int iType = 0;
    protected String sPrinterName = "";

    /**
     * 1/2.54 ≈ 0.3937, so 10 cm × INCH_PER_CM ≈ 3.94 in; likewise INCH_PER_MM is 1/25.4 ≈ 0.03937.
     */
    public static final double INCH_PER_CM = 1 / 2.54;
    public static final double CM_PER_INCH = 2.54;
    public static final double INCH_PER_MM = 1 / 25.4;

    public StickerConnect() {
        super();
    }

    public StickerConnect(DeviceConfig config, int iType) {
        super(config.ip, config.port);
        this.config = config.sticker;
        this.iType = iType;
        this.sPrinterName = config.code;
    }

    public abstract boolean putImage(
        int x,
        int y,
        Bitmap bitmap
    );

    public abstract String checkStatus();

    /**
     * Malformed base64 makes Base64.decode throw IllegalArgumentException, and bytes that are not
     * an image make decodeByteArray return null.
     */
    public Bitmap base64ToBitmap(String base64_string) {
        byte[] decodedBytes = Base64.decode(base64_string, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }
}
