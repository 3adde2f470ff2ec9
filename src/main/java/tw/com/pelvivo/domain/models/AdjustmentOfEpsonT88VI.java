/*
 * Groups integer print-layout adjustments as public static final constants; only the first three
 * carry comments on what they adjust.
 */
package tw.com.pelvivo.domain.models;

public class AdjustmentOfEpsonT88VI {
    // 第一行與最後一行的列印距離調整
    public static final int x_postion = 20;
    // 全部列印距離調整
    public static final int y_postion = 100;
    // 1 字長度調整
    public static final int lenSpacing = 17;
    public static final int len1Char = 32;
    public static final int len17Char = 58;
    public static final int lenBarcode = 8;
    public static final int lenQRCode = 195;
}
