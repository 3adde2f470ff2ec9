/*
 * Operations each device operator implements: EI and normal command handlers, handle, and cash.
 */
package tw.com.pelvivo.domain.strategies;

public interface DeviceOperatorInterface {
    public void handleEI(String[] cmd);
    public void handleNormal(String[] cmd);
    public void handle();
    public void cash();
}
