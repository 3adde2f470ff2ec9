package tw.com.pelvivo.domain.models;

/**
 * Declaration order is mirrored by DeviceMap keys. Stored configs serialize enums by name, so a
 * rename breaks loading them.
 */
public enum DeviceType {
    EMPTY, //空的
    EI_PRINTER, //電子式發票機
    PRINTER, //出單機
    STICKER, //貼紙機
    CREDIT_CARD //信用卡機

}
