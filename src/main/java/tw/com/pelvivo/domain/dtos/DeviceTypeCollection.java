/*
 * Pairs each DeviceType with a display label at the same index. Index 0 holds EMPTY with a prompt
 * label, which is what lookups fall back to when nothing matches.
 */
package tw.com.pelvivo.domain.dtos;

import java.util.ArrayList;

import tw.com.pelvivo.domain.models.DeviceType;

public class DeviceTypeCollection extends NameValueCollection<DeviceType> {
    public DeviceTypeCollection() {
        value = new ArrayList() {{
            add(DeviceType.EMPTY);
            add(DeviceType.EI_PRINTER);
            add(DeviceType.PRINTER);
            add(DeviceType.STICKER);
            add(DeviceType.CREDIT_CARD);
        }};

        text = new ArrayList() {{
            add("請選擇裝置類型");
            add("電子式發票機");
            add("出單機");
            add("貼紙機");
            add("信用卡機");
        }};
    }
}
