/*
 * Maps device types to the name and value lists shown in settings spinners and converts between a
 * list position and the stored value. Printer and EI printer share one machine list, sticker has
 * its own, and code lists exist for printer, sticker, EI printer and credit card; other types have
 * no list. When a type has no list, the item getters return an empty array, the index getters 0
 * and the value and text getters an empty string, so callers get no null from them.
 */
package tw.com.pelvivo.domain.utility;

import tw.com.pelvivo.domain.dtos.CreditCardCode;
import tw.com.pelvivo.domain.dtos.DeviceTypeCollection;
import tw.com.pelvivo.domain.dtos.EIReceiptCode;
import tw.com.pelvivo.domain.dtos.NameValueCollection;
import tw.com.pelvivo.domain.dtos.Printer;
import tw.com.pelvivo.domain.dtos.PrinterCode;
import tw.com.pelvivo.domain.dtos.Sticker;
import tw.com.pelvivo.domain.dtos.StickerCode;
import tw.com.pelvivo.domain.dtos.StickerMode;
import tw.com.pelvivo.domain.models.DeviceConfig;
import tw.com.pelvivo.domain.models.DeviceConnectionType;
import tw.com.pelvivo.domain.models.DeviceType;

public class DeviceConfigUtility {
    /**
     * Each list is created once as a static instance shared by all callers; the getters read
     * position i of the text list and position i of the value list as the same entry.
     */
    public static tw.com.pelvivo.domain.dtos.Printer printer = new tw.com.pelvivo.domain.dtos.Printer();
    public static PrinterCode printerCode = new PrinterCode();
    public static Sticker sticker = new Sticker();
    public static StickerCode stickerCode = new StickerCode();
    public static tw.com.pelvivo.domain.dtos.StickerMode stickerMode = new StickerMode();
    public static tw.com.pelvivo.domain.dtos.DeviceTypeCollection deviceTypes = new DeviceTypeCollection();
    public static EIReceiptCode eiReceiptCode = new EIReceiptCode();
    public static CreditCardCode creditCardCode = new CreditCardCode();

    /**
     * Returns null for any type other than PRINTER, EI_PRINTER or STICKER, which the helpers below
     * treat as having no list.
     */
    public static NameValueCollection getMachineMap(DeviceType deviceType) {
        NameValueCollection result = null;
        switch (deviceType) {
            case PRINTER:
            case EI_PRINTER:
                result = printer;
                break;
            case STICKER:
                result = sticker;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Unlike getMachineMap, EI_PRINTER gets a list of its own here and CREDIT_CARD is covered too;
     * other types get null.
     */
    public static NameValueCollection getCodeMap(DeviceType deviceType) {
        NameValueCollection result = null;
        switch (deviceType) {
            case PRINTER:
                result = printerCode;
                break;
            case STICKER:
                result = stickerCode;
                break;
            case EI_PRINTER:
                result = eiReceiptCode;
                break;
            case CREDIT_CARD:
                result = creditCardCode;
                break;
            default:
                break;
        }
        return result;
    }

    public static Object[] getMachineSpinnerItems(DeviceType deviceType) {
        Object[] result = new Object[]{};
        NameValueCollection map = getMachineMap(deviceType);
        if (map != null) {
            result = map.text.toArray();
        }

        return result;
    }

    /**
     * Index 0 is the default when the type has no list; otherwise getValueKey gives the position
     * of the stored machine value.
     */
    public static int getMachineSpinnerIndex(DeviceConfig deviceConfig) {
        int result = 0;
        NameValueCollection map = getMachineMap(deviceConfig.type);
        if (map != null) {
            result = map.getValueKey(deviceConfig.machine);
        }

        return result;
    }

    /**
     * The index goes straight into the value list, so it must come from the matching spinner and
     * lie within that list's range.
     */
    public static String getMachineValue(DeviceType deviceType, int index) {
        String result = "";
        NameValueCollection<String> map = getMachineMap(deviceType);
        if (map != null) {
            result = map.value.get(index);
        }

        return result;
    }


    /**
     * Always selects the first device type, whatever the saved configuration.
     */
    public static int getDeviceTypeSpinnerIndex() {
        return 0;
    }

    public static Object[] getDeviceTypeSpinnerItems() {
        Object[] result = new Object[]{};
        NameValueCollection<DeviceType> map = deviceTypes;
        if (map != null) {
            result = map.text.toArray();
        }

        return result;
    }

    /**
     * EMPTY is only a fallback: deviceTypes is created when the class loads, so the lookup branch
     * runs unless the field is set to null.
     */
    public static DeviceType getDeviceTypeValue(int index) {
        DeviceType result = DeviceType.EMPTY;
        NameValueCollection<DeviceType> map = deviceTypes;
        if (map != null) {
            result = map.value.get(index);
        }

        return result;
    }

    public static Object[] getCodeSpinnerItems(DeviceType deviceType) {
        Object[] result = new Object[]{};
        NameValueCollection map = getCodeMap(deviceType);
        if (map != null) {
            result = map.text.toArray();
        }

        return result;
    }

    /**
     * Same lookup as getMachineSpinnerIndex, but matches the device's code against the code list
     * for its type.
     */
    public static int getCodeSpinnerIndex(DeviceConfig deviceConfig) {
        int result = 0;
        NameValueCollection map = getCodeMap(deviceConfig.type);
        if (map != null) {
            result = map.getValueKey(deviceConfig.code);
        }

        return result;
    }

    public static String getCodeValue(DeviceType deviceType, int index) {
        String result = "";
        NameValueCollection<String> map = getCodeMap(deviceType);
        if (map != null) {
            result = map.value.get(index);
        }

        return result;
    }

    /**
     * Returns the display text rather than the stored value at that position.
     */
    public static String getCodeText(DeviceType deviceType, int index) {
        String result = "";
        NameValueCollection<String> map = getCodeMap(deviceType);
        if (map != null) {
            result = map.text.get(index);
        }

        return result;
    }

    /**
     * Only sticker configs change: the machine string is compared with the toString of each
     * DeviceConnectionType, and the match becomes the connection type. If none matches, the
     * existing connection type is kept.
     */
    public static void setConnectionType(DeviceConfig deviceConfig) {
        switch (deviceConfig.type) {
            case STICKER:
                for (DeviceConnectionType connectionType : DeviceConnectionType.values()) {
                    if (connectionType.toString().equals(deviceConfig.machine)) {
                        deviceConfig.connectionType = connectionType;
                    }
                }
                break;
            default:
                break;
        }
    }
}
