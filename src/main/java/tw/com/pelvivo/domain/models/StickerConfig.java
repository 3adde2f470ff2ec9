/*
 * Serializable sticker settings kept as strings; width and height start null, the rest have
 * defaults.
 */
package tw.com.pelvivo.domain.models;

import java.io.Serializable;

public class StickerConfig implements Serializable {
    public String width;
    public String height;

    public String dark = "10";
    public String speed = "3";
    public String mode = "0";
    public String gap = "3";
    public String top = "3";
}
