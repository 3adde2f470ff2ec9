/*
 * Option list for sticker print direction: value "0" pairs with the normal label and "1" with the
 * 180-degree rotation label, matched by index.
 */
package tw.com.pelvivo.domain.dtos;

import java.util.ArrayList;

public class StickerDirectionMode extends NameValueCollection<String> {
  public StickerDirectionMode() {
    super();

    value =
        new ArrayList<String>() {
          {
            this.add("0");
            this.add("1");
          }
        };

    text =
        new ArrayList<String>() {
          {
            this.add("正常");
            this.add("180度旋轉");
          }
        };
  }
}
