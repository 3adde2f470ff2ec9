/*
 * Printer strategy that routes each message by its third part. Base64 image parts are cached or
 * printed, and init commands are encoded with CommandESC. LAN printers queue the message, and
 * other printers send it converted at once. handle() later drains a queued message and sends it
 * either as one QR-code command or part by part.
 */
package tw.com.pelvivo.domain.strategies.command;

import java.io.ByteArrayOutputStream;
import java.util.Objects;

import tw.com.pelvivo.domain.models.CommandConvert;
import tw.com.pelvivo.domain.models.CommandESC;
import tw.com.pelvivo.domain.models.QRCode;

public class Printer extends DeviceStrategyOperator {
  protected static final String LOG_TAG = "PrinterDeviceOperator";

  @Override
  public void handle() {
    String[] commands = this.device.getQueues();
    if (QRCode.isQRCodeCommand(commands[2])) {
      this.handleEI(commands);
      return;
    }
    for (int i = 2; i < commands.length; i++) {
      String str = CommandConvert.cmEncode(commands[i]);
      this.device.sender.send(str);
    }
  }

  @Override
  public void handle(int type, String[] command) {
    return;
  }

  @Override
  public void handleEI(String[] queues) {
    this.consolePrint("handleEI 執行列印命令" + queues[0]);
    this.device.sender.send(CommandESC.encode(queues[2], this.device.config.machine));
  }

  @Override
  public void handleNormal(String[] commands) {
    this.consolePrint("handleNormal 執行列印命令" + commands[0]);
    String str = CommandConvert.cmEncodeNormal(commands[2]);
    this.device.sender.send(str);
  }

  @Override
  public String receive(String[] receives) {
    // The cash request is checked before the length test, so a two-part message with "cash" still
    // works.
    if (receives[1].equals("cash")) {
      this.cash();
      this.consolePrint("cash");
      return "Cash Finish";
    }
    // Without receives[2] there is nothing to print.
    if (receives.length < 3) {
      return "Print Finish";
    }
    long lStart = System.currentTimeMillis();
    // The complete-image test runs first, so only messages failing it are merely cached as
    // fragments.
    if (receives.length >= 3 && CommandESC.isPrintBase64Img(receives[2])) {
      this.printImage(receives);
    } else if (CommandESC.isBase64ImgFragment(receives[2])
        || CommandESC.isStartBase64Img(receives[2])) {
      CommandESC.cachedBase64Img(receives[2]);
    } else if (receives[2].indexOf("&init#") != -1) {
      this.handleEI(receives);
    } else if (this.device.config.isLanPort()) {
      this.device.addQueues(receives);
    } else {
      this.handleNormal(receives);
    }
    long lEnd = System.currentTimeMillis();
    this.consolePrint("Print EI:" + (lEnd - lStart));
    return "Print Finish";
  }

  protected void printImage(String[] receives) {
    // The last part is cached before the cache is read, so the assembled image includes it;
    // requireNonNull throws when no stream is produced.
    CommandESC.cachedBase64Img(receives[2]);
    ByteArrayOutputStream out =
        CommandESC.getImgOutputStream(
            CommandESC.getCacheBase64Img(), this.device.config.imgCutPreWrap);
    this.device.sender.send(Objects.requireNonNull(out).toByteArray());
  }
}
