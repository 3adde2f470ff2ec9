/*
 * Builds DeviceConfig objects from the label choices shown in selection lists, and maps stored
 * values back to those labels. create makes the config. setMode and setCommParameter each write
 * onto that same object and return it, so the calls can be chained. setMode and getParserChoice
 * translate between parser labels and internal parser names in both directions.
 */
package tw.com.pelvivo.domain.models;

import device.CommParameter;
import device.DeviceConfig;
import device.DeviceConnectionType;
import device.DeviceType;

public class DeviceConfigFactory {
  public static String[] connections = {DeviceConnectionType.Comm.toString()};
  public static String[] baudRates = {
    "110", "300", "1200", "2400", "4800", "9600", "19200", "38400", "57600", "115200"
  };
  public static String[] dataBits = {
    Integer.toString(8),
    Integer.toString(7),
    Integer.toString(6),
    Integer.toString(5)
  };
  public static String[] stopBits = {Integer.toString(1), Integer.toString(2), Integer.toString(3)};
  public static String[] parities = {"無", "奇數", "偶數", "標記檢查", "空檢查"};
  public static String[] parsers = {"預設", "單行", "位元比較", "Modbus RTU"};
  public static String[] developmentModes = {"否", "是"};

  public static DeviceConfig create(String code, String name, String type) {
    // Trims code and name; DeviceType.valueOf throws IllegalArgumentException unless type exactly
    // matches a constant name.
    DeviceConfig config = new DeviceConfig(code.trim(), name.trim(), DeviceType.valueOf(type));
    return config;
  }

  public static DeviceConfig setMode(
      DeviceConfig config, String choice, String parser, String isDevelopmentMode) {
    config.connectionType = DeviceConnectionType.valueOf(choice);
    // Any unmatched label, including the default parsers[0], stores a null parser, which
    // getParserChoice maps back to parsers[0].
    switch (parser) {
      case "單行":
        config.parser = "PerLine";
        break;
      case "位元比較":
        config.parser = "CompareByte";
        break;
      case "Modbus RTU":
        config.parser = "ModbusRTU";
        break;
      default:
        config.parser = null;
        break;
    }
    // Only the exact label developmentModes[1] enables development mode; any other string gives
    // false.
    config.isDevelopmentMode = isDevelopmentMode.equals("是");
    return config;
  }

  public static DeviceConfig setCommParameter(
      DeviceConfig config,
      String portName,
      String baudRate,
      String dataBit,
      String stopBit,
      String choiceParity) {
    int nParity = 0;
    // Labels map to 0 through 4 in the order of the parities array, e.g. the even label gives 2;
    // an unknown label gives 0.
    switch (choiceParity) {
      case "奇數":
        nParity = 1;
        break;
      case "偶數":
        nParity = 2;
        break;
      case "標記檢查":
        nParity = 3;
        break;
      case "空檢查":
        nParity = 4;
        break;
      default:
        nParity = 0;
        break;
    }

    // Integer.parseInt throws NumberFormatException when the baud rate, data bit or stop bit
    // string is not numeric.
    config.comm =
        new CommParameter(
            portName,
            Integer.parseInt(baudRate),
            Integer.parseInt(dataBit),
            Integer.parseInt(stopBit),
            nParity);
    return config;
  }

  public static String getParserChoice(String type) {
    String choice = parsers[0];
    if (type != null) {
      switch (type) {
        case "PerLine":
          choice = parsers[1];
          break;
        case "CompareByte":
          choice = parsers[2];
          break;
        case "ModbusRTU":
          choice = parsers[3];
          break;
      }
    }
    return choice;
  }

  public static String getIsDevelopmentModeChoice(boolean isDevelopmentMode) {
    return isDevelopmentMode ? developmentModes[1] : developmentModes[0];
  }
}
