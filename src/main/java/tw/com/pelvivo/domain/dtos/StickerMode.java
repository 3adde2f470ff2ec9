/*
 * Only the labels are set, three of them at indexes 0–2; value is left unset.
 */
package tw.com.pelvivo.domain.dtos;

import java.util.ArrayList;

public class StickerMode extends NameValueCollection<String> {
    public StickerMode() {
        text = new ArrayList() {{
            add("標籤紙");
            add("連續紙");
            add("黑線紙");
        }};
    }
}
