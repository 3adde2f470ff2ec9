/*
 * Sticker printer model codes paired by index with labels. Index 0 is an empty code with a prompt,
 * and "Brivenor_DT2" sits at index 1.
 */
package tw.com.pelvivo.domain.dtos;

import java.util.ArrayList;

public class Sticker extends NameValueCollection<String> {
    public Sticker() {
        value = new ArrayList() {{
            add("");
            add("Brivenor_DT2");
            add("Prowill_PL3200");
        }};

        text = new ArrayList() {{
            add("請選擇貼紙機");
            add("Brivenor DT2");
            add("Prowill PL3200");
        }};
    }
}
