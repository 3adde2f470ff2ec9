/*
 * Drives a printer device: receive picks an action from the command array, where entry 1 may be
 * "cash" and entry 2 carries the print content. Base64 image content is cached, and printed when
 * CommandESC recognises it as a print request; content containing &init# is sent ESC-encoded;
 * other content is queued for LAN devices or converted and sent at once. handle takes a queued
 * command and sends each entry from index 2 onward.
 */
package tw.com.pelvivo.domain.strategies;

import android.util.Log;

import java.io.ByteArrayOutputStream;

import tw.com.pelvivo.domain.models.CommandConvert;
import tw.com.pelvivo.domain.models.CommandESC;

public class Printer extends DeviceOperator {
    private final static String LOG_TAG = "PrinterDeviceOperator";

    public void handle() {
        String[] cmd = device.getQueues();

        String cm;
        // Entries 0 and 1 are not content, so sending starts at 2; the 200 ms pause spaces out the
        // sends.
        for (int i = 2; i < cmd.length; ++i) {
            cm = CommandConvert.cmEncode(cmd[i]);
            device.connection.send(cm);
            try {
                Thread.sleep(200L);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public String receive(String[] cmd) {
        if (cmd.length >= 2 && "cash".equals(cmd[1])) {
            cash();
            Log.d(LOG_TAG, "cash");
            return "Cash Finish";
        }
        // A command with fewer than three entries that is not cash has nothing to print, so it
        // returns without touching the device.
        if (cmd.length < 3) {
            Log.d(LOG_TAG, "receive: no print content");
            return "Print Finish";
        }
        long lStart = System.currentTimeMillis();
        // The full-image check runs before the fragment and start checks, so a chunk that
        // CommandESC reports as a print request is printed and not only cached.
        if (cmd.length >= 3 && CommandESC.isPrintBase64Img(cmd[2])) {
            printImage(cmd);
        } else if (CommandESC.isBase64ImgFragment(cmd[2])
                || CommandESC.isStartBase64Img(cmd[2])) {
            CommandESC.cachedBase64Img(cmd[2]);
        } else if (cmd[2].indexOf("&init#") != -1) {
            handleEI(cmd);
        } else {
            if (this.device.config.isLanPort()) {
                this.device.addQueues(cmd);
            } else {
                handleNormal(cmd);
            }
        }
        long lEnd = System.currentTimeMillis();
        Log.d(LOG_TAG, "Print EI:" + (lEnd - lStart));
        return "Print Finish";
    }

    /**
     * Adds this piece to the cache first, then renders the whole cached Base64 image with the
     * device's cut setting and sends the bytes in one write.
     */
    protected void printImage(String[] cmd) {
        CommandESC.cachedBase64Img(cmd[2]);
        ByteArrayOutputStream out = CommandESC.getImgOutputStream(
                CommandESC.getCacheBase64Img(),
                device.config.imgCutPreWrap
        );
        device.connection.send(out.toByteArray());
        try {
            Thread.sleep(50L);
        } catch (Exception ignored) {
        }
    }

    public void handleEI(String[] cmd) {
        Log.d(LOG_TAG, "handleEI 執行列印命令" + cmd[0]);
        device.connection.send(CommandESC.encode(cmd[2], device.config.machine));
    }

    public void handleNormal(String[] cmd) {
        Log.d(LOG_TAG, "handleNormal 執行列印命令" + cmd[0]);
        String cm = CommandConvert.cmEncodeNormal(cmd[2]);
        device.connection.send(cm);
        try {
            Thread.sleep(200L);
        } catch (Exception ignored) {
        }
    }
}
