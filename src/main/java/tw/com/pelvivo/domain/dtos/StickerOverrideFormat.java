package tw.com.pelvivo.domain.dtos;

import java.util.ArrayList;

/**
 * Disable/enable option list where value "0" is disabled and "1" is enabled, the reverse order of
 * StickerInvertOptions.
 */
public class StickerOverrideFormat extends NameValueCollection<String> {
  public StickerOverrideFormat() {
    super();

    value = new ArrayList<String>() {
      {
        this.add("0");
        this.add("1");
      }
    };

    text = new ArrayList<String>() {
      {
        this.add("停用");
        this.add("啟用");
      }
    };
  }
}
