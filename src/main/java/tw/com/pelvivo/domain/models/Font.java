package tw.com.pelvivo.domain.models;

/**
 * ESC/POS character size and line spacing commands for the #h1:* and #line-height2:* tokens.
 * CH applies to Chinese (FS !), EN to ASCII text (ESC !).
 */
public class Font {
    public static final String def = "\u001B!\u0000\u001C!\u0000";   // #h1:default  normal size
    public static final String h1CH = "\u001C!\u000C";                 // #h1:ch       FS ! double
    public static final String h1EN = "\u001B!\u0030";                 // #h1:en       ESC ! double
    public static final String lineHightCH = "\u001B3\u0060";          // #line-height2:ch  ESC 3 96
    public static final String lineHightEN = "\u001B3\u0040";          // #line-height2:en  ESC 3 64
}
