package tw.com.pelvivo.domain.models;

/**
 * Raw printer byte sequences. Multi-byte parameters are written low byte first.
 */
public class EIMC{
    public static final byte[] HT =new byte[]{0x09};// 水平定位
    public static final byte[] LF = new byte[]{0x0A};// 換行
    public static final byte[] FF = new byte[]{0x0C};// 換頁
    public static final byte[] CR = new byte[]{0x0D};// 回到行首

    public static final byte[] CAN = new byte[]{0x18};// 清除當前所有指令
    //中文字庫編碼
    public static final byte[] CHD6800BIG5 =new byte[]{0x1B, 0x74, 0x2C};


    public static final byte[] REALTIMESTATUSTRANSMISSION = new byte[]{0x10,0x04};// 即時命令 傳送狀態
    public static final byte[] REALTIMEREQUESTTOPRINTER =new byte[]{0x10,0x05};// 即時命令 請求列印

    public static final byte[] Init =new  byte[]{0x1B, 0x40}; // Initialize printer

    //對齊方式
    public static final byte[] ALIGNLEFT = new  byte[]{0x1B, 0x61, 0x00};
    public static final byte[] ALIGNCENTER =new  byte[]{0x1B, 0x61, 0x01};
    public static final byte[] ALIGNRIGHT =new byte[]{0x1B, 0x61, 0x02};

    public static final byte[] ESCV =new byte[]{0x1B, 0x56};//垂直定位
    public static final byte[] PAGEMODEPRINT = new byte[]{0x0C};// 頁模式 列印
    // 切紙命令
    public static final byte[] CUTPAPER =new  byte[]{0x1D, 0x56, 66, 0}; // 1D 56 m n
    public static final byte[] PAGEMODE = new byte[]{0x1B, 0x4C};// 1B 4C ; 頁模式

    public static final byte[] SETUNITS = new byte[]{0x1D,0x50,0x00,(byte)0xCB};// 設定基本計算單位
    /**
     * 1B 57 xL xH yL yH dxL dxH dyL dyH: 頁模式下的列印區域設定指令
     */
    public static final byte[] INVOICESIZE_HPRT_805 = new byte[]{0x1B, 0x57, 0x00, 0x00, 0x00, 0x00, (byte)0xA0,0x01, 0x45,0x02};// 1B 57 x y w l （x = 左；y = 上；w = 寬；l = 長）
    public static final byte[] INVOICESIZE_HPRT_809 = new byte[]{0x1B, 0x57, 0x00, 0x00, 0x00, 0x00, (byte) 0xA0,0x01, 0x30,0x02};
    public static final byte[] INVOICESIZE_EPSON = new byte[] {0x1b, 0x57, 0, 0, 0, 0, (byte)0xa0, 1, 0x4a, 2};// 1B 57 x y w l （x = 左；y = 上；w = 寬；l = 長）
    public static final byte[] INVOICESIZE_EPSON_T88VI = new byte[] {0x1b, 0x57, 0, 0, 0, 0, (byte)0xa0, 1, 80, 2};// 1B 57 x y w l （x = 左；y = 上；w = 寬；l = 長）
    public static final byte[] INVOICESIZE_PARTNER_RP_700 = new byte[]{0x1B, 0x57, 0x00, 0x00, 0x00, 0x00, (byte)0xA0,0x01, 0x45,0x02};

    /**
     * The caller appends two length bytes, low first. For example, 592 → 0x50, 0x02.
     */
    public static final byte[] CUSTOM_PAGE_HEIGHT_PREFIX = new byte[]{0x1B, 0x57, 0x00, 0x00, 0x00, 0x00, (byte)0xA0,0x01};// 1B 57 x y w （長度由呼叫端補上）

    //印圖片的RESET設定
    public static final byte [] defineLogo_hprt=new byte[]{0x1D,0x28,0x4C,0x06,0x00,0x30,0x45,0x30,0x31,0x01,0x01};//HPRT LOGO set
    public static final byte [] printLogo_hprt=new byte[]{0x1D,0x28,0x4C,0x06,0x00,0x30,0x45,0x30,0x31,0x01,0x01};//HPRT LOGO set

    public static final byte [] defineLogo_epson=new byte[]{0x1D,0x28,0x4C,0x06,0x00,0x30,0x45,0x20,0x20,0x01,0x01};//EPSON LOGO set
    public static final byte [] printLogo_epson=new byte[]{0x1D,0x28,0x4C,0x06,0x00,0x30,0x45,0x20,0x20,0x01,0x01};

    public static final byte [] printLogo_EPSON_T88VI=new byte[]{0x1D,0x28,0x4C,0x06,0x00,0x30,0x45,0x20,0x20,0x01,0x01};

    public static final byte [] printLogo_PROWILL_8252X=new byte[]{0x1C,0x70,0x01,0x30};//PROWILL Logo  1C 70 m 30

    public static final byte [] printLogo_PARTNER_RP_700=new byte[]{0x1D, 0x28, 0x7A, 0x02, 0x00, 0x30, 0x45};


    /**
     * Length 200 + 0×256 = 200, with the same width as the invoice sizes.
     */
    public static final byte[] TITLESIZE = new byte[]{0x1B, 0x57, 0x00, 0x00, 0x00, 0x00, (byte) 0xa0, 0x01, (byte) 200, 0x00};


    public static final byte[] DIRECTION = new byte[]{0x1B, 0x54, 0x00};// 1B 54 n （0：正常；1：右旋轉90°；2：右旋轉180°；3：右旋轉270°）
    public static final byte[] CHARSIZE = new byte[]{0x1D, 0x21}; // 文字放大功能
    public static final byte[] POSX = new byte[]{0x1B, 0x24}; // 設定左邊距離
    public static final byte[] POSY = new byte[]{0x1D, 0x24}; // 設定垂直位置

    public static final byte[] SMOOTH = new byte[]{0x1D, 0x62, 0x01}; // Smooth On

    public static final byte[] EMPHSIZE = new byte[] {0x1B, 0x21, 0x38};
    public static final byte[] NORMALSIZE = new byte[] {0x1D,0x68,0x00};// 條碼高度

    //定義BARCODE: GS H n (HRI 位置), GS h n (高度), GS w n (寬度), GS k m n (條碼類型與長度)
    public static final byte[] BARCODE = new byte[]{0x1D,0x48,0x00,0x1D,0x68,0x28,0x1D,0x77,0x01,
           0x1D,0x6B,0x45,0x13};
    public static final byte[] BARCODEEND = new byte[]{0x00};// BARCODE 字串結尾




    //二维码: GS ( k pL pH cn fn n
    public static final byte [] QRCODE = new byte[]{ 0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00, 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x04, 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x30, 0x1D, 0x28, 0x6B};
    public static final byte[] QRFN = new byte[]{0x31,0x50,0x30};
    /**
     * Ends after cn fn, so the caller appends the size byte.
     */
    public static final byte [] QRCODETSIZE = new byte[]{ 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43};
    public static final byte [] QRCODEEND = new byte[]{ 0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30};

    public static final byte[] CASHDRAW = new byte[]{0x1B, 0x70, 0x00, 0x25, 0x25};

    public static final byte [] ASB=new byte[]{0x1D,0x61,0x0F};

    //STANDARDMODEPRINT
    public static final byte [] STANDARDMODEPRINT = new byte[]{0x1B, 0x53}; // 1B 53

}
