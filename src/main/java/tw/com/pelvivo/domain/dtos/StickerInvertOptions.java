/*
 * Enable/disable option list in which the first entry, enabled, carries value "1" and the second,
 * disabled, carries "0".
 */
package tw.com.pelvivo.domain.dtos;

import java.util.ArrayList;

public class StickerInvertOptions extends NameValueCollection<String>{
  public StickerInvertOptions() {
    super();

    value = new ArrayList<String>() {
      {
        this.add("1");
        this.add("0");
      }
    };

    text = new ArrayList<String>() {
      {
        this.add("啟用");
        this.add("停用");
      }
    };
  }
}
