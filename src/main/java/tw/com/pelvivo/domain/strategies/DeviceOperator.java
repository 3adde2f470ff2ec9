/*
 * Base for device operators: setDevice stores the target Device and returns this for chaining, and
 * cash sends the cash command, encoded for the device's machine, over its connection.
 */
package tw.com.pelvivo.domain.strategies;

import tw.com.pelvivo.domain.models.CommandESC;
import tw.com.pelvivo.domain.models.Device;

public abstract class DeviceOperator implements DeviceOperatorInterface {
    protected Device device;

    public Device getDevice() {
        return device;
    }

    public DeviceOperator setDevice(Device device) {
        this.device = device;
        return this;
    }

    public abstract String receive(String[] cmd);

    public void cash() {
        device.connection.send(CommandESC.encode("&cash#", device.config.machine));
    }
}
