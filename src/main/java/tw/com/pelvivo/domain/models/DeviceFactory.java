/*
 * Builds a Device from a DeviceConfig, choosing its connection from connectionType and its
 * operator from type.
 */
package tw.com.pelvivo.domain.models;

import tw.com.pelvivo.domain.connection.DT2;
import tw.com.pelvivo.domain.connection.LanPort;
import tw.com.pelvivo.domain.strategies.DeviceOperator;
import tw.com.pelvivo.domain.strategies.Printer;
import tw.com.pelvivo.domain.strategies.Sticker;

/**
 * 类描述 ： DeviceFactory
 * 1.DeviceConnectionType => DeviceConnection
 * 2.DeviceType => DeviceOperator
 */
public class DeviceFactory {
    public static Device createDeviceQueue(DeviceConfig config){
        return new Device(config, createConnection(config),createOperator(config.type));
    }

    public static DeviceConnection createConnection(DeviceConfig config){
        DeviceConnection connection =null;
        // LanPort uses ip and port. CommPort gets no connection, and a Device with a null
        // connection exits its run at once. A null connectionType throws NullPointerException at
        // this switch.
        switch (config.connectionType) {
            case LanPort:
                connection =new LanPort(config.ip, config.port);
                break;
            case CommPort:
                connection =null;
                break;
            case Brivenor_DT2:
                connection =new DT2(config, 1);
                break;
        }
        return connection;
    }
    public static DeviceOperator createOperator(DeviceType propertyType){
        DeviceOperator deviceOperator =null;
        // EI_PRINTER and PRINTER share Printer. CREDIT_CARD, and EMPTY, which has no case, both
        // give null, so the Device gets no operator.
        switch (propertyType) {
            case EI_PRINTER:
            case PRINTER:
                deviceOperator =new Printer();
                break;
            case STICKER:
                deviceOperator =new Sticker();
                break;
            case CREDIT_CARD:
                deviceOperator =null;
                break;
        }
        return deviceOperator;
    }
}
