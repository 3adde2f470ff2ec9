/*
 * Builds command strings for a label printer language. Each method formats one command line ending
 * in CRLF, except bitmapPart, which ends with a comma so the caller can append raw bitmap bytes. A
 * shared instance is created eagerly and returned by create.
 */
package tw.com.pelvivo.domain.models;

import java.util.Locale;

public class TSPLCommand {
  public static TSPLCommand instance = new TSPLCommand();
  public String CRLF = "\r\n";

  public static TSPLCommand create() {
    if (instance == null) {
      instance = new TSPLCommand();
    }
    return instance;
  }

  public String size(String w, String h) {
    return String.format("SIZE %s mm,%s mm", w, h) + CRLF;
  }

  public String gap(String dist, String offset) {
    return String.format("GAP %s mm,%s mm", dist, offset) + CRLF;
  }

  public String bLine(String dist, String offset) {
    return String.format("BLINE %s mm,%s mm", dist, offset) + CRLF;
  }

  public String direction(int dir) {
    return String.format("DIRECTION %s" + CRLF, dir);
  }

  public String direction(int dir, int mir) {
    // A mirror value of 0 falls back to the one-argument form, e.g. direction(1, 0) gives
    // "DIRECTION 1" and direction(1, 1) gives "DIRECTION 1,1", each followed by CRLF.
    if (mir == 0) {
      return direction(dir);
    } else {
      return String.format("DIRECTION %s,%s" + CRLF, dir, mir);
    }
  }

  public String density(String density) {
    return String.format("DENSITY %s" + CRLF, density);
  }

  public String speed(String speed) {
    return String.format("SPEED %s" + CRLF, speed);
  }

  public String printLabel(int set) {
    return "PRINT " + set + CRLF;
  }

  public String printLabel(int set, int copy) {
    return "PRINT " + set + ", " + copy + CRLF;
  }

  public String bitmapPart(int x, int y, int widthBytes, int height, int mode) {
    // Locale.ROOT keeps the numbers in ASCII digits whatever the device locale is.
    return String.format(Locale.ROOT, "BITMAP %d,%d,%d,%d,%d,", x, y, widthBytes, height, mode);
  }

  public String cls() {
    return "CLS" + CRLF;
  }

  public String end() {
    return "END" + CRLF;
  }

  private String formatDimension(double dimension) {
    // Whole numbers drop the decimal part, e.g. 40.0 gives "40" while 40.5 stays "40.5".
    if ((dimension == (int) dimension)) {
      return String.valueOf((int) dimension);
    } else {
      return String.valueOf(dimension);
    }
  }
}
