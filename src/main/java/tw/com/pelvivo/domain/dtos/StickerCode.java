/*
 * Sticker printer device codes paired by index with labels, with the prompt text itself as the
 * value at index 0. "sticker" is at index 1, and "sticker1" to "sticker4" are at indexes 2–5.
 */
package tw.com.pelvivo.domain.dtos;

import java.util.ArrayList;

public class StickerCode extends NameValueCollection<String> {
    public StickerCode() {
        value = new ArrayList() {{
            add("請選擇貼紙機代碼");
            add("sticker");
            add("sticker1");
            add("sticker2");
            add("sticker3");
            add("sticker4");
        }};

        text = new ArrayList() {{
            add("請選擇貼紙機代碼");
            add("貼紙機");
            add("貼紙機1");
            add("貼紙機2");
            add("貼紙機3");
            add("貼紙機4");
        }};
    }
}
