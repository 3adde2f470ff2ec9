/*
 * Scale strategy that only acknowledges: receive calls an empty handle() and returns "Scale
 * Finish", and the command handlers do nothing.
 */
package tw.com.pelvivo.domain.strategies.command;

public class Scale extends DeviceStrategyOperator {
  protected static final String LOG_TAG = "ScaleDeviceOperator";

  @Override
  public void handle() {}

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
    this.handle();
    return "Scale Finish";
  }
}
