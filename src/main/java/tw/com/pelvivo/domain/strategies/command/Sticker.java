/*
 * Sticker strategy that queues every received message. handle() later sends the Base64 data from
 * the third part of the queued message, then pauses for the configured interval.
 */
package tw.com.pelvivo.domain.strategies.command;

public class Sticker extends DeviceStrategyOperator {
  protected static final String LOG_TAG = "StickerDeviceOperator";

  @Override
  public void handle() {
    String[] commands = this.device.getQueues();
    if (commands.length >= 3) {
      // 取 "base64," 之後的影像資料
      String[] base64ImgSplit = commands[2].split("base64,");
      // A part without "base64," splits into one piece, so nothing is sent and no pause happens.
      if (base64ImgSplit.length >= 2) {
        this.device.sender.send(base64ImgSplit[1]);
        try {
          // 每張貼紙之間等待設定的間隔
          Thread.sleep(this.device.config.sticker.interval);
        } catch (InterruptedException e) {}
      }
    }
  }

  @Override
  public void handle(int type, String[] command) {
    return;
  }

  @Override
  public void handleEI(String[] command) {
    return;
  }

  @Override
  public void handleNormal(String[] command) {
    return;
  }

  @Override
  public String receive(String[] receives) {
    this.device.addQueues(receives);
    return "Print Finish";
  }
}
