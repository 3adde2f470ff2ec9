/*
 * Strategy for the cash device: every received message runs cash() through handle() and returns
 * "Cash Finish"; the command-specific handlers do nothing.
 */
package tw.com.pelvivo.domain.strategies.command;

public class Cash extends DeviceStrategyOperator {
  @Override
  public void handle() {
    this.cash();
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
    this.handle();
    return "Cash Finish";
  }

  protected static final String LOG_TAG = "CashDeviceOperator";
}
