/*
 * Printer model codes paired by index with display labels. Index 0 is an empty code with a prompt,
 * so getValueKey("HPRT_808") gives 2.
 */
package tw.com.pelvivo.domain.dtos;

import java.util.ArrayList;

public class Printer extends NameValueCollection<String> {
    public Printer() {
        value = new ArrayList() {{
            add("");
            add("HPRT_805");
            add("HPRT_808");
            add("EPSON_T70");
        }};

        text = new ArrayList() {{
            add("請選擇列印裝置");
            add("HPRT 805");
            add("HPRT 808");
            add("EPSON T70");
        }};
    }
}
