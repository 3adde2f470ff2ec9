/*
 * Abstract sender for sticker printers. Subclasses place a bitmap at a position and send raw bytes
 * or a command string, using the parameters stored through setParameter.
 */
package tw.com.pelvivo.domain.communication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import communication.DataSender;

import device.StickerParameter;

import java.util.ArrayList;

public abstract class StickerDataSender extends DataSender {
  protected StickerParameter parameter;

  public abstract boolean putImage(int x, int y, Bitmap bitmap);

  @Override
  public abstract boolean send(ArrayList<Byte> arrayList);

  @Override
  public abstract boolean send(byte[] bytes);

  @Override
  public abstract boolean send(String command);

  public void setParameter(StickerParameter parameter) {
    this.parameter = parameter;
  }

  //base64轉bitmap
  public Bitmap base64ToBitmap(String base64String) {
    // Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
    // returns null when the bytes are not a decodable image.
    byte[] imageBytes = Base64.decode(base64String, Base64.DEFAULT);
    return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
  }
}
