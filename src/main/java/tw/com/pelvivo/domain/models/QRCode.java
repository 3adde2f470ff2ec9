/*
 * Appends printer command bytes for a QR code to a byte list. write calls its five steps in a
 * fixed order: mode, size, error-correction level, stored symbol data, then the closing print
 * command. Every step only appends, so the list must already hold whatever comes before the code,
 * and the steps must not be reordered.
 */
package tw.com.pelvivo.domain.models;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class QRCode {

    public static final byte[] QRCODE_MODE = {0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00};
    public static final byte[] QRCODE_DEFAULT_SIZE = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43};
    public static final byte[] QRCODE_ERROR_CORRECTION_LEVEL = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x30};
    public static final byte[] QRCODE_FN_HEAD = {0x1D, 0x28, 0x6B};
    public static final byte[] QRFN = {0x31, 0x50, 0x30};
    public static final byte[] QRCODE_END = {0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30};

    public static void write(ArrayList<Byte> buff, int size, String content) throws UnsupportedEncodingException {
        setMode(buff);
        setSize(buff, size);
        setErrorCorrectionLevel(buff);
        storeSymbolData(buff, content);
        printSymbolStorage(buff);
    }

    public static void setMode(ArrayList<Byte> buff) {
        int count = QRCODE_MODE.length;

        for (int i = 0; i < count; ++i) {
            buff.add(QRCODE_MODE[i]);
        }
    }

    public static void setSize(ArrayList<Byte> buff, int size) {
        int count = QRCODE_DEFAULT_SIZE.length;

        for (int i = 0; i < count; ++i) {
            buff.add(QRCODE_DEFAULT_SIZE[i]);
        }

        // size is appended as one byte, so values above 255 wrap, e.g. 260 becomes 4.
        buff.add((byte) size);
    }

    public static void setErrorCorrectionLevel(ArrayList<Byte> buff) {
        int count = QRCODE_ERROR_CORRECTION_LEVEL.length;

        for (int i = 0; i < count; ++i) {
            buff.add(QRCODE_ERROR_CORRECTION_LEVEL[i]);
        }
    }

    public static void storeSymbolData(ArrayList<Byte> buff, String content) throws UnsupportedEncodingException {
        int count = QRCODE_FN_HEAD.length;

        for (int i = 0; i < count; ++i) {
            buff.add(QRCODE_FN_HEAD[i]);
        }

        // Full-width ampersand and hash are turned into their ASCII forms before encoding, so the
        // code carries "&" and "#".
        content = content.replace("＆", "&");
        content = content.replace("＃", "#");

        byte[] data = content.getBytes("UTF-8");


        // The length field counts the UTF-8 data plus the three QRFN bytes and is sent low byte
        // first: 300 data bytes give 303, so the low byte is 47 and the high byte is 1.
        int qrXNH = (data.length+3) / 256;
        int qrXNL = (data.length+3) % 256;


        buff.add((byte) qrXNL);
        buff.add((byte) qrXNH);

        count = QRFN.length;
        for (int i = 0; i < count; ++i) {
            buff.add(QRFN[i]);
        }

        count = data.length;
        for (int i = 0; i < count; ++i) {
            buff.add(data[i]);
        }
    }

    public static void printSymbolStorage(ArrayList<Byte> buff) {
        int count = QRCODE_END.length;

        for (int i = 0; i < count; ++i) {
            buff.add(QRCODE_END[i]);
        }
    }
}
