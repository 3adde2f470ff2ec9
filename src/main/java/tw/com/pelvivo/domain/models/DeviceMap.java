/*
 * Maps integer codes 0 to 4 to a DeviceType and to a Chinese label. Both maps use the same keys,
 * which follow DeviceType's declaration order, so code n matches ordinal n.
 */
package tw.com.pelvivo.domain.models;

import java.util.HashMap;

public class DeviceMap {
    public static HashMap<Integer, DeviceType> deviceType =new HashMap<Integer, DeviceType>() {
        {
            put(0, DeviceType.EMPTY);
            put(1, DeviceType.EI_PRINTER);
            put(2, DeviceType.PRINTER);
            put(3, DeviceType.STICKER);
            put(4, DeviceType.CREDIT_CARD);
        }
    };

    public static HashMap<Integer, String> deviceDesc =new HashMap<Integer, String>() {
        {
            put(0, "請選擇裝置類型");
            put(1, "電子式發票機");
            put(2, "出單機");
            put(3, "貼紙機");
            put(4, "信用卡機");
        }
    };
}
