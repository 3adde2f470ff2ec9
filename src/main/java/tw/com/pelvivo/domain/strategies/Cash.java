/*
 * Operator whose receive ignores the command, sends the cash command encoded for the configured
 * machine and reports completion; the EI and normal handlers do nothing.
 */
package tw.com.pelvivo.domain.strategies;

import tw.com.pelvivo.domain.models.CommandESC;

public class Cash extends DeviceOperator {
    @Override
    public void handle() {
        device.connection.send(CommandESC.encode("&cash#", device.config.machine));
    }

    @Override
    public String receive(String[] cmd) {
        handle();
        return "Cash Finish";
    }

    @Override
    public void handleEI(String[] cmd) {
    }

    @Override
    public void handleNormal(String[] cmd) {
    }
}
