package tw.com.pelvivo.domain.dtos;

import java.util.ArrayList;

/**
 * Option list for mirroring: value "0" pairs with the normal label and "1" with the mirrored
 * label, matched by index between value and text.
 */
public class StickerMirrorMode extends NameValueCollection<String> {
  public StickerMirrorMode() {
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
            this.add("鏡像");
          }
        };
  }
}
