/*
 * Two-entry option list whose values and labels line up by index; the first entry, an empty value,
 * is the unselected prompt.
 */
package tw.com.pelvivo.domain.dtos;

import java.util.ArrayList;

public class CreditCardCode extends NameValueCollection<String> {
  public CreditCardCode() {
    super();

    value = new ArrayList<String>() {
      {
        this.add("");
        this.add("creditcard");
      }
    };

    text = new ArrayList<String>() {
      {
        this.add("請選擇信用卡機代碼");
        this.add("信用卡機");
      }
    };
  }
}
