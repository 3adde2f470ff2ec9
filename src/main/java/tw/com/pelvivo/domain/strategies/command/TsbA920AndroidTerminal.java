/*
 * Card-terminal strategy that sends receives[3] as a packet, passes the connection input to the
 * device receiver and publishes the result. Any failure closes the connection and publishes a JSON
 * error with code "9999".
 */
package tw.com.pelvivo.domain.strategies.command;

import exception.AppException;

import org.json.JSONException;
import org.json.JSONObject;

public class TsbA920AndroidTerminal extends CreditCard {
  @Override
  public String receive(String[] receives) {
    this.handleNormal(receives);
    return null;
  }

  @Override
  public void handleNormal(String[] receives) {
    try {
      byte[] packet = this.device.sender.buildPacket(receives[3]);
      boolean success = this.device.sender.send(packet);
      if (!success) {
        throw new AppException("發送交易請求失敗。");
      }
      this.device.receiver.handle(this.device.connection.getInput());
      this.device.connection.close();
      this.device.publish();
    } catch (JSONException e) {
      this.device.connection.close();
      this.device.publish(this.getExceptionResult("交易請求轉換 JSON 失敗。"));
    } catch (Exception e) {
      this.device.connection.close();
      this.device.publish(this.getExceptionResult(e.getMessage()));
    }
  }

  private String getExceptionResult(String message) {
    String format = "{\"success\":false,\"message\":%s,\"code\":\"9999\",\"data\":null}";
    // JSONObject.quote escapes the message into a JSON string, and String.valueOf turns a null
    // message into the quoted text "null".
    return String.format(format, JSONObject.quote(String.valueOf(message)));
  }
}
