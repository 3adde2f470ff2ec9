/*
 * Base strategy for card terminals. receive passes the whole message to handleNormal and returns
 * null, so results reach callers only through what subclasses publish.
 */
package tw.com.pelvivo.domain.strategies.command;

public class CreditCard extends DeviceStrategyOperator {
  protected static final String LOG_TAG = "CreditCardDeviceOperator";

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
    this.handleNormal(receives);
    return null;
  }
}
