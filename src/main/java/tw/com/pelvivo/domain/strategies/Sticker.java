/*
 * Sticker operator that queues every received command on the device and reports success at once;
 * handle later sends only the text after "base64," in a queued command's third entry, skipping
 * commands lacking either part.
 */
package tw.com.pelvivo.domain.strategies;

public class Sticker extends DeviceOperator {
    private final static String LOG_TAG = "StickerDeviceOperator";

    public void handle() {
        String[] cmd = device.getQueues();
        if (cmd.length >= 3) {
            String[] strArray = cmd[2].split("base64,");
            if (strArray.length >= 2) {
                device.connection.send(strArray[1]);
            }
        }
    }

    @Override
    public String receive(String[] cmd) {
        device.addQueues(cmd);
        return "Print Finish";
    }

    @Override
    public void handleEI(String[] cmd) {
    }

    @Override
    public void handleNormal(String[] cmd) {
    }
}
