/*
 * Lists the connection kinds that DeviceFactory.createConnection switches on.
 */
package tw.com.pelvivo.domain.models;

public enum DeviceConnectionType  {
    LanPort, CommPort, Brivenor_DT2;
}
