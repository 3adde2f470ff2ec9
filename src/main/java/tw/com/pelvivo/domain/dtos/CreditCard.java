/*
 * Option list for choosing a card terminal, with value and text as parallel lists matched by
 * index; entry 0 pairs an empty value with the prompt label.
 */
package tw.com.pelvivo.domain.dtos;

import java.util.ArrayList;

public class CreditCard extends NameValueCollection<String> {
  public CreditCard() {
    super();

    value = new ArrayList<String>() {
      {
        this.add("");
        this.add("TSB_A920_Android_Terminal");
        this.add("NCCC_Ethernet_UDP");
      }
    };

    text = new ArrayList<String>() {
      {
        this.add("請選擇刷卡機");
        this.add("台新銀行 A920 Android Terminal");
        this.add("聯合刷卡機");
      }
    };
  }
}
