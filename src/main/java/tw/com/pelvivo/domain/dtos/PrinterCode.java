/*
 * Printer device codes paired by index with labels: four numbered codes at indexes 1–4 and ten LAN
 * codes A to J at indexes 5–14. Unlike Printer, index 0 stores the prompt text itself as the
 * value, so getValueKey returns 0 both for that prompt and for an unknown code.
 */
package tw.com.pelvivo.domain.dtos;

import java.util.ArrayList;

public class PrinterCode extends NameValueCollection<String> {
    public PrinterCode() {
        value = new ArrayList() {{
            add("請選擇出單機代碼");
            add("print1");
            add("print2");
            add("print3");
            add("print4");

            add("lanprintA");
            add("lanprintB");
            add("lanprintC");
            add("lanprintD");
            add("lanprintE");
            add("lanprintF");
            add("lanprintG");
            add("lanprintH");
            add("lanprintI");
            add("lanprintJ");
        }};


        text = new ArrayList() {{
            add("請選擇出單機代碼");
            add("出單機1");
            add("出單機2");
            add("出單機3");
            add("出單機4");

            add("Lan 出單機 A");
            add("Lan 出單機 B");
            add("Lan 出單機 C");
            add("Lan 出單機 D");
            add("Lan 出單機 E");
            add("Lan 出單機 F");
            add("Lan 出單機 G");
            add("Lan 出單機 H");
            add("Lan 出單機 I");
            add("Lan 出單機 J");
        }};
    }
}
