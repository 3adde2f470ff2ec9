/*
 * Card-terminal strategy that sends a transaction over UDP and publishes the reply framed as byte
 * 2, the response, byte 3 and byte 0. On each failure path it closes the connection and publishes
 * the same framing around a space-filled error block.
 */
package tw.com.pelvivo.domain.strategies.command;

import exception.AppException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import strategies.CreditCardUdpDataSender;

public class NCCCEthernetUDP extends CreditCard {
  @Override
  public String receive(String[] receives) {
    this.handleNormal(receives);
    return null;
  }

  @Override
  public void handleNormal(String[] receives) {
    try {
      CreditCardUdpDataSender udpSender = (CreditCardUdpDataSender) this.device.sender;
      // receives[3] holds the payload; a shorter array or a sender of another type throws and ends
      // in the generic "9999" result.
      byte[] packet = udpSender.buildPacket(receives[3]);
      boolean success = udpSender.send(packet);
      if (!success) {
        throw new AppException("發送交易請求失敗。", "0005");
      }
      byte[] response = udpSender.receiveResponse();
      this.device.connection.close();
      this.device.publish(this.getResult(response));
    } catch (AppException e) {
      this.device.connection.close();
      this.device.publish(this.getResult(this.getExceptionResult(e.code)));
    } catch (Exception e) {
      this.device.connection.close();
      this.device.publish(this.getResult(this.getExceptionResult("9999")));
    }
  }

  private byte[] getResult(byte[] response) {
    int responseLen = response.length;
    // Adds three bytes, e.g. a 400-byte response becomes 403 bytes: 2, the response, 3, 0.
    byte[] resp = new byte[responseLen + 3];
    resp[0] = 2;
    System.arraycopy(response, 0, resp, 1, responseLen);
    resp[responseLen + 1] = 3;
    resp[responseLen + 2] = 0;
    return resp;
  }

  private byte[] getExceptionResult(String code) {
    int respLen = 400;
    byte[] bData = new byte[respLen];
    Arrays.fill(bData, (byte) 32);
    // The code overwrites spaces (byte 32) starting at offset 76, e.g. "0005" fills bytes 76 to 79
    // of the 400.
    int pos = 76;
    byte[] errCode = code.getBytes(StandardCharsets.US_ASCII);
    for (int i = 0; i < errCode.length; i++) {
      bData[pos + i] = errCode[i];
    }
    return bData;
  }
}
