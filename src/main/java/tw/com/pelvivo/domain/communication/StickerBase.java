/*
 * Abstract base for sticker communication classes. It holds a type code, the sticker parameters
 * and the printer name copied from a device configuration, plus unit-conversion constants;
 * subclasses supply checkStatus.
 */
package tw.com.pelvivo.domain.communication;

import communication.CommunicationBase;

import device.DeviceConfig;
import device.StickerParameter;

public abstract class StickerBase extends CommunicationBase {
  protected int iType = 0;
  protected StickerParameter config;

  protected String sPrinterName = "";

  public static final String LOG_TAG = "StickerBase";
  public static final double CM_PER_INCH = 2.54; // 1 inch = 2.54 cm
  public static final double INCH_PER_CM = 1 / 2.54;
  public static final double INCH_PER_MM = 1 / 25.4;

  public StickerBase() {}

  /**
   * Reads config.sticker and config.code, so a null config throws here; the no-argument
   * constructor leaves config null and the name empty.
   */
  public StickerBase(DeviceConfig config, int iType) {
    this.iType = iType;
    this.config = config.sticker;
    this.sPrinterName = config.code;
  }

  public abstract String checkStatus();
}
