/*
 * A two-entry code list: an empty placeholder code with its prompt at index 0, then "EIreceipt".
 */
package tw.com.pelvivo.domain.dtos;

import java.util.ArrayList;

public class EIReceiptCode extends NameValueCollection {
    public EIReceiptCode() {
        value = new ArrayList() {{
            add("");
            add("EIreceipt");
        }};

        text = new ArrayList() {{
            add("請選擇裝置代碼");
            add("電子式發票機");
        }};
    }
}
