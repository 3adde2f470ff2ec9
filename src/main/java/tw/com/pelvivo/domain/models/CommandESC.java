/*
 * Turns a text template made of tags written as &name# or &name:value# into printer command bytes,
 * and prints base64-encoded images through the escpos library. The encode methods scan the
 * template with a stack and cut out each tag in turn. They hand each tag alone to replaceCode,
 * which appends the matching EIMC byte constants and any computed arguments to one growing byte
 * list, so the output order follows the tag order. The overload that takes a printer type first
 * rewrites &pos_...# layout placeholders into concrete &posx/&posy tags. The static qrcodeSize is
 * shared state: a &qrcodesize tag sets it for later &qrcode tags, and each encode call resets it
 * to 3. Image data can arrive in pieces, which cachedBase64Img collects in the static base64Imgs
 * list and getCacheBase64Img joins and empties.
 */
package tw.com.pelvivo.domain.models;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.image.Bitonal;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;
import com.github.anastaciocintra.output.TcpIpOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tw.com.pelvivo.domain.utility.Decimal;

/**
 * Every member except perDotWidth is static, so the QR size and the image cache are shared by all
 * callers in the process.
 */
public class CommandESC {

    /**
     * Module size passed to QRCode.write for &qrcode tags. handleQRCodeSize sets it, and
     * initQRCodeSize resets it to 3 at the start of each encode call, so a size tag only affects
     * QR codes that come after it in the same template.
     */
    private static int qrcodeSize = 3;

    /**
     * Pieces of one base64 image in arrival order. cachedBase64Img appends to it, and a start tag
     * clears it first; getCacheBase64Img joins the pieces and clears it. Being static, it is one
     * buffer for every caller.
     */
    public static ArrayList<String> base64Imgs = new ArrayList<String>();
    private static void initQRCodeSize() { qrcodeSize = 3; }

    /**
     * Returns the text with each &charsize:N# tag replaced by the CHARSIZE prefix, read as
     * ISO-8859-1 chars, plus one char whose code is N itself; for example, &charsize:17# ends in
     * char 17. Unlike replaceCode, it does not map the digits of N.
     */
    public static String charSizeEncode(String pstr)
    {
        String result = pstr;
        Pattern p = Pattern.compile("&charsize:([0-9]+)#");
        Matcher m = p.matcher(pstr);

        while(m.find())
        {
            // The whole match serves as the regex for replaceFirst. Tag text holds only letters,
            // digits, '&', ':' and '#', none of them regex metacharacters, so it matches itself
            // literally, and earlier copies are already replaced.
            String s = m.group().substring(0, m.group().length());
            String sc = m.group(1);

            String oStr = new String(EIMC.CHARSIZE, StandardCharsets.ISO_8859_1) + String.format("%c", Integer.parseInt(sc.trim()));

            try {
                result = result.replaceFirst(s, oStr);
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
        }

        return result;
    }

    /**
     * Removes every &markimage# tag and returns the remaining text. String.replace matches
     * literally, so no escaping is needed.
     */
    public static String loadMarkImage(String pstr)
    {
        String result = pstr;

        result = pstr.replace("&markimage#", "");

        return result;
    }

    /**
     * Replaces each &posx:N# tag with two chars only, the low byte of N and then the high byte;
     * for example, 300 gives char 44 then char 1. No command prefix is added here.
     */
    public static String setPosX(String pstr)
    {
        String result = pstr;

        Pattern p = Pattern.compile("&posx:([0-9]+)#");
        Matcher m = p.matcher(pstr);

        while(m.find())
        {
            String s = m.group().substring(0, m.group().length());
            String sn = m.group(1);

            int len = Integer.parseInt(sn.trim());

            // Splits N into little-endian bytes. For N of 65536 or more, nH exceeds 255, and %c
            // still writes it as a single char.
            int nH = len / 256;
            int nL = len % 256;

            String oStr = "";

            // 36 is '$' and 92 is the backslash, which must be escaped in a replacement string
            if(nL == '$' || nL == '\\')
                oStr += String.format("\\%c", nL);
            else
                oStr += String.format("%c", nL);

            if(nH == '$' || nH == '\\')
                oStr += String.format("\\%c", nH);
            else
                oStr += String.format("%c", nH);

            // If a replacement throws, the error goes to stderr and that tag stays in the result
            // unchanged.
            try {
                result = result.replaceFirst(s, oStr);
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
        }

        return result;
    }

    /**
     * Same as setPosX but for &posy:N# tags, including the escaping of '$' and backslash in the
     * replacement chars.
     */
    public static String setPosY(String pstr)
    {
        String result = pstr;

        Pattern p = Pattern.compile("&posy:([0-9]+)#");
        Matcher m = p.matcher(pstr);

        while(m.find())
        {
            String s = m.group().substring(0, m.group().length());
            String sn = m.group(1);

            int len = Integer.parseInt(sn.trim());

            int nH = len / 256;
            int nL = len % 256;

            String oStr = "";

            if(nL == '$' || nL == '\\')
                oStr += String.format("\\%c", nL);
            else
                oStr += String.format("%c", nL);

            if(nH == '$' || nH == '\\')
                oStr += String.format("\\%c", nH);
            else
                oStr += String.format("%c", nH);

            try {
                result = result.replaceFirst(s, oStr);
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
        }

        return result;
    }

    /**
     * Wraps the letters-and-digits payload of each &barcode:...# tag between BARCODE and
     * BARCODEEND. Both constants are read as ISO-8859-1, so each byte maps to exactly one char.
     */
    public static String setBarCode(String pstr)
    {
        String result = pstr;
        Pattern p = Pattern.compile("&barcode:([0-9A-Za-z]+)#");
        Matcher m = p.matcher(pstr);

        while(m.find())
        {
            String s = m.group().substring(0, m.group().length());
            String oStr = m.group(1);

            oStr = new String(EIMC.BARCODE, StandardCharsets.ISO_8859_1) + oStr + new String(EIMC.BARCODEEND, StandardCharsets.ISO_8859_1);

            try {
                result = result.replaceFirst(s, oStr);
            } catch (Exception e) {
                System.err.println(e.getMessage());
            }
        }

        return result;
    }

    /**
     * Returns the input unchanged; the bytes for &qrcode1 tags come from replaceCode.
     */
    public static String setQrCode1(String pstr)
    {
        String result = pstr;
        return result;

    }

    /**
     * Returns the input unchanged; the bytes for &qrcode2 tags come from replaceCode.
     */
    public static String setQrCode2(String pstr)
    {
        String result = pstr;
        return result;
    }

    /**
     * Appends the printer bytes for the tags found in pstr to byteList. encode passes one tag per
     * call, so normally a single block below matches. A string holding several tags would come out
     * grouped by tag kind in block order rather than in text order. sPrinterType only selects the
     * bytes for &invoicesize# and &printlogo#; for an empty or unknown type, those two tags emit
     * nothing.
     */
    public static void replaceCode(ArrayList<Byte> byteList, String pstr, String sPrinterType) {
        String oStr = "";

        Pattern pInit = Pattern.compile("&init#");
        Pattern pPageMode = Pattern.compile("&pagemode#");
        Pattern pSetUnits = Pattern.compile("&setunits#");
        Pattern pInvoiceSize = Pattern.compile("&invoicesize#");
        Pattern pTitleSize = Pattern.compile("&titlesize#");
        Pattern pBold = Pattern.compile("&bold#");
        Pattern pNormal = Pattern.compile("&normal#");
        Pattern pSmooth = Pattern.compile("&smooth#");
        Pattern pPm = Pattern.compile("&pmprint#");
        Pattern pCut = Pattern.compile("&cut#");
        Pattern pCash = Pattern.compile("&cash#");
        Pattern pAsb = Pattern.compile("&asb#");
        Pattern pLoadLogo = Pattern.compile("&loadlogo#");

        Pattern pPrintLogo = Pattern.compile("&printlogo#");
        Pattern pPosX = Pattern.compile("&posx:([0-9]+)#");
        Pattern pPosY = Pattern.compile("&posy:([0-9]+)#");
        Pattern pCharSize = Pattern.compile("&charsize:([0-9]+)#");
        Pattern pBarcode = Pattern.compile("&barcode:([0-9A-Za-z]+)#");

        // (.)* captures only the last char, which goes unused, so the payload is cut from group 0
        // instead. The greedy .* stops at the final '#' of the string it is given.
        Pattern pQrcode1 = Pattern.compile("&qrcode1:(.)*#");
        Pattern pQrcode2 = Pattern.compile("&qrcode2:(.)*#");

        // Literal-text tag &<text>#, whose text is emitted as BIG5 bytes after the QR handling.
        Pattern pString = Pattern.compile("&<(.)*>#");

        Pattern pAlignCenter = Pattern.compile("&aligncenter#");
        Pattern pAlignLeft = Pattern.compile("&alignleft#");
        Pattern pNextLine = Pattern.compile("&nextline#");

        // 自訂紙頁長度的樣式
        Pattern pPageHeight = Pattern.compile("&pageheight:([0-9]+)#");

        // Each block rescans pstr from its start; a tag kind that appears twice emits its bytes
        // twice.
        Matcher m = pInit.matcher(pstr);

        while(m.find())
        {
            for(int i=0; i<EIMC.Init.length; i++)
                byteList.add(EIMC.Init[i]);
        }

        m = pPageMode.matcher(pstr);

        while(m.find())
        {
            for(int i=0; i<EIMC.PAGEMODE.length; i++)
                byteList.add(EIMC.PAGEMODE[i]);
        }

        m = pSetUnits.matcher(pstr);

        while(m.find())
        {
            for(int i=0; i<EIMC.SETUNITS.length; i++)
                byteList.add(EIMC.SETUNITS[i]);
        }

        m = pPageHeight.matcher(pstr);

        while(m.find())
        {
            // Custom page height setting
            for(int i=0; i<EIMC.CUSTOM_PAGE_HEIGHT_PREFIX.length; i++)
                byteList.add(EIMC.CUSTOM_PAGE_HEIGHT_PREFIX[i]);

            // The page height follows CUSTOM_PAGE_HEIGHT_PREFIX as the bytes from Decimal.toBytes,
            // reordered by Decimal.resort. A one-byte result gets a zero byte after it so the
            // argument is always at least two bytes.
            int iPageHeight = Integer.parseInt(m.group(1).toString().trim());
            byte[] byteInt = Decimal.resort(Decimal.toBytes(iPageHeight));
            for(int i=0; i<byteInt.length; i++)
                byteList.add(byteInt[i]);

            // Add 0 if there is only one byte
            if(byteInt.length < 2)
                byteList.add((byte)(0));
        }

        // Only these six types get invoice-size and logo bytes. PROWILL_8252X and PARTNER_RP_700
        // reuse the HPRT_805 invoice size with their own logo bytes, and HPRT_805 and HPRT_809
        // share printLogo_hprt.
        switch(sPrinterType) {
            case "HPRT_805":
                m = pInvoiceSize.matcher(pstr);
                while (m.find()) {
                    for (int i = 0; i < EIMC.INVOICESIZE_HPRT_805.length; i++)
                        byteList.add(EIMC.INVOICESIZE_HPRT_805[i]);
                }

                m = pPrintLogo.matcher(pstr);

                while(m.find())
                {
                    for(int i=0; i<EIMC.printLogo_hprt.length; i++)
                        byteList.add(EIMC.printLogo_hprt[i]);
                }

                break;
            case "HPRT_809":
                m = pInvoiceSize.matcher(pstr);
                while (m.find()) {
                    for (int i = 0; i < EIMC.INVOICESIZE_HPRT_809.length; i++)
                        byteList.add(EIMC.INVOICESIZE_HPRT_809[i]);
                }

                m = pPrintLogo.matcher(pstr);

                while(m.find())
                {
                    for(int i=0; i<EIMC.printLogo_hprt.length; i++)
                        byteList.add(EIMC.printLogo_hprt[i]);
                }
                break;
            case "EPSON_T70":
                m = pInvoiceSize.matcher(pstr);
                while (m.find()) {
                    for (int i = 0; i < EIMC.INVOICESIZE_EPSON.length; i++)
                        byteList.add(EIMC.INVOICESIZE_EPSON[i]);
                }

                m = pPrintLogo.matcher(pstr);

                while(m.find())
                {
                    for(int i=0; i<EIMC.printLogo_epson.length; i++)
                        byteList.add(EIMC.printLogo_epson[i]);
                }
                break;
            case "EPSON_T88VI":
                m = pInvoiceSize.matcher(pstr);
                while (m.find()) {
                    for (int i = 0; i < EIMC.INVOICESIZE_EPSON_T88VI.length; i++)
                        byteList.add(EIMC.INVOICESIZE_EPSON_T88VI[i]);
                }

                m = pPrintLogo.matcher(pstr);

                while(m.find())
                {
                    for(int i=0; i<EIMC.printLogo_EPSON_T88VI.length; i++)
                        byteList.add(EIMC.printLogo_EPSON_T88VI[i]);
                }
                break;

                // 泰瑞旺印表機
            case "PROWILL_8252X":
                m = pInvoiceSize.matcher(pstr);
                while (m.find()) {
                    for (int i = 0; i < EIMC.INVOICESIZE_HPRT_805.length; i++)
                        byteList.add(EIMC.INVOICESIZE_HPRT_805[i]);
                }

                m = pPrintLogo.matcher(pstr);

                while(m.find())
                {
                    for(int i=0; i<EIMC.printLogo_PROWILL_8252X.length; i++)
                        byteList.add(EIMC.printLogo_PROWILL_8252X[i]);
                }
                break;

            // 博先印表機
            case "PARTNER_RP_700":
                m = pInvoiceSize.matcher(pstr);
                while (m.find()) {
                    for (int i = 0; i < EIMC.INVOICESIZE_HPRT_805.length; i++)
                        byteList.add(EIMC.INVOICESIZE_HPRT_805[i]);
                }

                m = pPrintLogo.matcher(pstr);

                while(m.find())
                {
                    for(int i=0; i<EIMC.printLogo_PARTNER_RP_700.length; i++)
                        byteList.add(EIMC.printLogo_PARTNER_RP_700[i]);
                }
                break;
            default:
                break;
        }

        m = pTitleSize.matcher(pstr);

        while(m.find())
        {
            for(int i=0; i<EIMC.TITLESIZE.length; i++)
                byteList.add(EIMC.TITLESIZE[i]);
        }

        m = pBold.matcher(pstr);
        while(m.find())
        {
            for(int i=0; i<EIMC.EMPHSIZE.length; i++)
                byteList.add(EIMC.EMPHSIZE[i]);
        }

        m = pNormal.matcher(pstr);

        while(m.find())
        {
            for(int i=0; i<EIMC.NORMALSIZE.length; i++)
                byteList.add(EIMC.NORMALSIZE[i]);
        }

        m = pNextLine.matcher(pstr);

        // Each &nextline# emits the LF bytes first, then the CR bytes.
        while(m.find())
        {
            for(int i=0; i<EIMC.LF.length; i++)
                byteList.add(EIMC.LF[i]);

            for(int i=0; i<EIMC.CR.length; i++)
                byteList.add(EIMC.CR[i]);
        }

        m = pAlignCenter.matcher(pstr);

        while(m.find())
        {
            for(int i=0; i<EIMC.ALIGNCENTER.length; i++)
                byteList.add(EIMC.ALIGNCENTER[i]);
        }

        m = pAlignLeft.matcher(pstr);

        while(m.find())
        {
            for(int i=0; i<EIMC.ALIGNLEFT.length; i++)
                byteList.add(EIMC.ALIGNLEFT[i]);
        }

        m = pSmooth.matcher(pstr);
        while(m.find())
        {
            for(int i=0; i<EIMC.SMOOTH.length; i++)
                byteList.add(EIMC.SMOOTH[i]);
        }

        m = pPm.matcher(pstr);
        while(m.find())
        {
            for(int i=0; i<EIMC.PAGEMODEPRINT.length; i++)
                byteList.add(EIMC.PAGEMODEPRINT[i]);
        }

        m = pCut.matcher(pstr);
        while(m.find())
        {
            for(int i=0; i<EIMC.CUTPAPER.length; i++)
                byteList.add(EIMC.CUTPAPER[i]);
        }

        m = pCash.matcher(pstr);
        while(m.find())
        {
            for(int i=0; i<EIMC.CASHDRAW.length; i++)
                byteList.add(EIMC.CASHDRAW[i]);
        }

        m = pAsb.matcher(pstr);
        while(m.find())
        {
            for(int i=0; i<EIMC.ASB.length; i++)
                byteList.add(EIMC.ASB[i]);
        }

        m = pPosX.matcher(pstr);
        while(m.find())
        {
            oStr = m.group().substring(0, m.group().length());

            oStr = m.group(1);

            // N is written as POSX followed by its low and high bytes; for example, 300 gives 44
            // then 1. The (byte) cast keeps only eight bits, so nH wraps for N of 65536 or more.
            int len = Integer.parseInt(oStr.trim());

            int nH = len / 256;
            int nL = len % 256;

            for(int i=0; i<EIMC.POSX.length; i++)
                byteList.add(EIMC.POSX[i]);

            byteList.add((byte)nL);
            byteList.add((byte)nH);
        }

        m = pPosY.matcher(pstr);
        while(m.find())
        {
            oStr = m.group().substring(0, m.group().length());

            oStr = m.group(1);

            // Same low-then-high split as posx, but after the POSY prefix.
            int len = Integer.parseInt(oStr.trim());

            int nH = len / 256;
            int nL = len % 256;

            for(int i=0; i<EIMC.POSY.length; i++)
                byteList.add(EIMC.POSY[i]);

            byteList.add((byte)nL);
            byteList.add((byte)nH);
        }

        m = pCharSize.matcher(pstr);
        while(m.find())
        {
            oStr = m.group().substring(0, m.group().length());

            oStr = m.group(1);

            for(int i=0; i<EIMC.CHARSIZE.length; i++)
                byteList.add(EIMC.CHARSIZE[i]);

            int iNByte = 0;
            // The two decimal digits of N become the high and low nibble of the argument byte: 20
            // gives 0x20 (32), 21 gives 0x21 (33), 10 gives 0x10 (16), 12 gives 0x12 (18), and 0
            // to 2 pass through as is. Any other N, such as 3 or 30, gives 0.
            switch(Integer.parseInt(oStr.trim())) {
                case 20:
                    iNByte = (20 * 1) + 12;
                    byteList.add((byte)iNByte);
                    break;
                case 21:
                    iNByte = (20 * 1) + 13;
                    byteList.add((byte)iNByte);
                    break;
                case 22:
                    iNByte = (20 * 1) + 14;
                    byteList.add((byte)iNByte);
                    break;
                case 10:
                    iNByte = (10 * 1) + 6;
                    byteList.add((byte)iNByte);
                    break;
                case 11:
                    iNByte = (10 * 1) + 7;
                    byteList.add((byte)iNByte);
                    break;
                case 12:
                    iNByte = (10 * 1) + 8;
                    byteList.add((byte)iNByte);
                    break;
                case 0:
                    iNByte = (0 * 1) + 0;
                    byteList.add((byte)iNByte);
                    break;
                case 1:
                    iNByte = (0 * 1) + 1;
                    byteList.add((byte)iNByte);
                    break;
                case 2:
                    iNByte = (0 * 1) + 2;
                    byteList.add((byte)iNByte);
                    break;
                default:
                    iNByte = (0 * 1) + 0;
                    byteList.add((byte)iNByte);
                    break;
            }
        }

        m = pBarcode.matcher(pstr);
        while(m.find())
        {
            oStr = m.group().substring(0, m.group().length());

            oStr = m.group(1);

            for(int i=0; i<EIMC.BARCODE.length; i++)
                byteList.add(EIMC.BARCODE[i]);

            // Each payload char is cast to one byte. The pattern allows only ASCII letters and
            // digits, so no char loses bits.
            char[] strArray = oStr.toCharArray();
            for(int i=0; i<strArray.length; i++)
                byteList.add((byte)strArray[i]);

            for(int i=0; i<EIMC.BARCODEEND.length; i++)
                byteList.add(EIMC.BARCODEEND[i]);
        }

        m = pQrcode1.matcher(pstr);
        while(m.find())
        {
            try
            {
                // Skips the nine chars of "&qrcode1:" and the trailing '#'; for example,
                // &qrcode1:ABC# yields ABC.
                String pstr2 = m.group(0).substring(9, m.group().length()-1);

                for(int i=0; i<EIMC.QRCODE.length; i++)
                    byteList.add(EIMC.QRCODE[i]);

                byte[] data = pstr2.getBytes("UTF-8");

                // The length field counts the UTF-8 payload plus 3 and is written low byte first;
                // a 30-byte payload gives 33 then 0. It sits between QRCODE and QRFN, ahead of the
                // data.
                int len = data.length + 3;
                int nH = len / 256;
                int nL = len % 256;
                byteList.add((byte)nL);
                byteList.add((byte)nH);

                for(int i=0; i<EIMC.QRFN.length; i++)
                    byteList.add(EIMC.QRFN[i]);

                for(int i=0; i<data.length; i++)
                    byteList.add(data[i]);

                // QRCODEEND
                for(int i=0; i<EIMC.QRCODEEND.length; i++)
                    byteList.add(EIMC.QRCODEEND[i]);
            }
            catch(Exception ex)
            {
                // A failure here leaves the bytes already added for this QR code in byteList, and
                // the next match is tried.
                ex.printStackTrace();
            }
        }

        m = pQrcode2.matcher(pstr);
        while(m.find())
        {
            try
            {
                // "&qrcode2:" is also nine chars long, so the same offset applies, and the bytes
                // emitted follow the same layout as for qrcode1.
                String pstr2 = m.group(0).substring(9, m.group().length()-1);
                for(int i=0; i<EIMC.QRCODE.length; i++)
                    byteList.add(EIMC.QRCODE[i]);

                byte[] data = pstr2.getBytes("UTF-8");

                int len = data.length + 3;
                int nH = len / 256;
                int nL = len % 256;
                byteList.add((byte)nL);
                byteList.add((byte)nH);

                for(int i=0; i<EIMC.QRFN.length; i++)
                    byteList.add(EIMC.QRFN[i]);

                for(int i=0; i<data.length; i++)
                    byteList.add(data[i]);
                // QRCODEEND
                for(int i=0; i<EIMC.QRCODEEND.length; i++)
                    byteList.add(EIMC.QRCODEEND[i]);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        // 處理[&qrcodesize:][&qrcode:]的指令
        handleQRCodeSize(pstr);
        // The size is read before the codes are written, so a &qrcodesize tag and a &qrcode tag in
        // the same string work together. Across calls, the static field carries the size forward.
        handleQRCode(byteList, qrcodeSize, pstr);

        m = pString.matcher(pstr);

        while(m.find())
        {
            // Strips "&<" and ">#". Text containing '&' or '#' never arrives here whole, because
            // encode splits tags at those chars.
            String pstr2 = m.group(0).substring(2, m.group().length()-2);
            byte[] data = new byte[0];

            try {
                // BIG5 holds traditional Chinese and ASCII. Chars it cannot map are replaced by
                // the charset's default replacement byte, and no exception is thrown for them.
                data = pstr2.getBytes("BIG5");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            for(int i=0; i<data.length; i++)
                byteList.add(data[i]);
        }
    }

    /**
     * Maps a length to a value that shrinks as the length grows: 1 to 17 gives 7, 18 to 32 gives
     * 6, 33 to 53 gives 5, and anything else, including 0 and negatives, gives 4.
     */
    public static int QRsize(int qrlength) {
        if (1 <= qrlength && qrlength <= 17) {
            return (7);
        }
        else if (18 <= qrlength && qrlength <= 32) {
            return (6);
        }
        else if (33 <= qrlength && qrlength <= 53) {
            return (5);
        }
        else {
            return (4);
        }
    }

    /**
     * Builds the byte list for a template with no printer type, so &invoicesize# and &printlogo#
     * emit nothing. Text outside &...# tags produces no bytes: chars pile on the stack, are taken
     * only when a '#' closes a tag, and whatever remains is thrown away at the end.
     */
    public static ArrayList<Byte> encode(String pstr) {
        initQRCodeSize();
        ArrayList<Byte> byteList = new ArrayList<Byte>();
        int len = pstr.length();
        Stack<Character> stack = new Stack<Character>();

        String oStr;
        String tmp;
        Character tchar;

        for (int i = 0; i < len; i++) {
            tchar = pstr.charAt(i);
            switch (tchar) {
                case '#':
                    oStr = "";
                    // Pops back to the nearest '&', so a tag is the text between the last '&' and
                    // this '#'. A '#' with no '&' before it makes peek throw EmptyStackException,
                    // so templates must not hold a stray '#'.
                    while(!stack.peek().equals('&')){
                        tmp = String.valueOf(stack.pop());
                        oStr = tmp + oStr;
                    }
                    oStr = "&" + oStr +"#";
                    replaceCode(byteList, oStr, "");
                    // Removes the '&' itself. Chars below it, such as plain text before the tag,
                    // stay on the stack and never produce bytes.
                    stack.pop();
                    break;
                default:
                    stack.push(tchar);
                    break;
            }
        }

        // Leftovers, such as an unclosed "&tag", are dropped here.
        while(!stack.isEmpty())
        {
            stack.pop();
        }

        charSizeEncode(pstr);

        return byteList;
    }

    /**
     * Runs the same scan as encode(String) after rewriting &pos_...# placeholders into &posx/&posy
     * tags for the printer type. x_adjust shifts the columns, y_adjust shifts the first row, and
     * the Epson flag lowers the logo. Unknown types skip the rewrite and keep the placeholders,
     * which then emit no bytes.
     */
    public static ArrayList<Byte> encode(String pstr, String sPrinterType) {
        initQRCodeSize();
        ArrayList<Byte> byteList = new ArrayList<Byte>();

        switch(sPrinterType) {
            case "HPRT_805":
                pstr = fAddjustByPrinterType(pstr, 22, 24, false);
                break;

            case "HPRT_809":
                pstr = fAddjustByPrinterType(pstr, 12, 24, false);
                break;

            case "EPSON_T70":
                pstr = fAddjustByPrinterType(pstr, 20, 24, true);
                break;

            case "EPSON_T88VI":
                pstr = fAddjustByEPSON_T88VI(pstr, 0, 24, true);
                break;

            case "PROWILL_8252X":
                pstr = fAddjustByPrinterType(pstr, 22, 24,false);
                break;
            case "PARTNER_RP_700":
                pstr = fAddjustByPrinterType(pstr, 22, 24,false);
                break;

            default:
                break;
        }

        int len = pstr.length();
        Stack<Character> stack = new Stack<Character>();

        String oStr;
        String tmp;
        Character tchar;

        for (int i = 0; i < len; i++) {
            tchar = pstr.charAt(i);
            switch (tchar) {
                case '#':
                    oStr = "";
                    while(!stack.peek().equals('&')){
                        tmp = String.valueOf(stack.pop());
                        oStr = tmp + oStr;
                    }
                    oStr = "&" + oStr +"#";
                    replaceCode(byteList, oStr, sPrinterType);
                    stack.pop();
                    break;
                default:
                    stack.push(tchar);
                    break;
            }
        }

        while(!stack.isEmpty())
        {
            stack.pop();
        }

        charSizeEncode(pstr);

        return byteList;
    }

    /**
     * Rewrites each layout placeholder into &posx:X#&posy:Y#. y_postion starts at 104 and grows
     * while the replacement strings are built, whether or not a placeholder is present, so each
     * row's Y is the same for every template. Traced for HPRT_805 (22, 24): invprof at (48,128),
     * invoice date at (72,184), number at (84,240), date at (48,268) with pos_25 at x 283, random
     * at (48,296) with total at x 212, SnBID at (48,324), barcode at y 368, both QR codes at y 376
     * (x 48 and 235), and footer at (22,556).
     */
    public static String fAddjustByPrinterType(String pstr, int x_adjust, int y_adjust, boolean isEpson) {
        // variable
        int x_postion = 26;
        int y_postion = 104;
        int len17Char = 56;
        int len1Char = 28;
        int lenBarcode = 8;
        int lenQRCode = 180;
        int lenSpacing = 16;

        // The logo row is y_adjust, plus 40 on Epson, so EPSON_T70 gives &posy:64#. The title and
        // logo tags both go to that row and set only Y.
        int posy_pic_logo = 0 + y_adjust;
        if (isEpson){
            posy_pic_logo = posy_pic_logo + 40;
        }

        Pattern pPosStringTitle = Pattern.compile("&pos_string_title#");


        Pattern pPosLogoPIC = Pattern.compile("&pos_logo_pic#");

        Pattern pPosInvProf = Pattern.compile("&pos_invprof#");

        // The reprint layout applies only when a reprint placeholder is directly followed by a
        // text tag made of letters only. Text with digits, spaces or punctuation takes the else
        // branch, where &pos_reprint_mark# stays as is and emits no bytes.
        String reprintMarkRegex = "&pos_reprint_mark#&<(\\p{L}+)>#";




        Pattern pRePrintMark = Pattern.compile(reprintMarkRegex);





        Pattern pPosReprintMark = Pattern.compile("&pos_reprint_mark#");
        Pattern pPosInvDate = Pattern.compile("&pos_invoice_date#");
        Pattern pPosInvNum = Pattern.compile("&pos_invoice_number#");
        Pattern pPosDate = Pattern.compile("&pos_date#");
        Pattern pPos25 = Pattern.compile("&pos_25#");
        Pattern pPosRandom = Pattern.compile("&pos_random#");
        Pattern pPosTotalAmount = Pattern.compile("&pos_total_amount#");
        Pattern pPosSnBID = Pattern.compile("&pos_SnBID#");
        Pattern pPosBarcode = Pattern.compile("&pos_barcode#");
        Pattern pPosQRCode1 = Pattern.compile("&pos_qrcode1#");
        Pattern pPosQRCode2 = Pattern.compile("&pos_qrcode2#");
        Pattern pPosFooter = Pattern.compile("&pos_footer#");

        String strAjust = "";

        // Logo
        strAjust = pPosStringTitle.matcher(pstr).replaceAll("&posy:" + posy_pic_logo + "#");
        strAjust = pPosLogoPIC.matcher(strAjust).replaceAll("&posy:" + posy_pic_logo + "#");

        // 發票資訊
        Matcher defaultMatcher = pRePrintMark.matcher(strAjust);
        if(defaultMatcher.find()){

            // In the reprint case x_adjust is not added: invprof goes to x 26 and the reprint mark
            // to x 362, both on the same row.
            strAjust = pPosInvProf.matcher(strAjust).replaceAll("&posx:" + (0 + x_postion) + "#&posy:" + (y_postion += y_adjust) + "#");
            strAjust = pPosReprintMark.matcher(strAjust).replaceAll("&posx:" + (0 + x_postion + 336) + "#&posy:" + y_postion + "#");
        }
        else{
            strAjust = pPosInvProf.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 0 + x_postion) + "#&posy:" + (y_postion += y_adjust) + "#");
        }

        strAjust = pPosInvDate.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 24 + x_postion) + "#&posy:" + (y_postion += len17Char) + "#");
        strAjust = pPosInvNum.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 36 + x_postion) + "#&posy:" + (y_postion += len17Char) + "#");
        strAjust = pPosDate.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 0 + x_postion) + "#&posy:" + (y_postion += len1Char) + "#");
        strAjust = pPos25.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 235 + x_postion) + "#&posy:" + y_postion + "#");
        strAjust = pPosRandom.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 0 + x_postion) + "#&posy:" + (y_postion += len1Char) + "#");
        strAjust = pPosTotalAmount.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 164 + x_postion) + "#&posy:" + y_postion + "#");
        strAjust = pPosSnBID.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 0 + x_postion) + "#&posy:" + (y_postion += len1Char) + "#");

        // Barcode and QRCode
        strAjust = pPosBarcode.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 0 + x_postion) + "#&posy:" + (y_postion = len1Char + lenSpacing + y_postion) + "#");
        strAjust = pPosQRCode1.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 0 + x_postion) + "#&posy:" + (y_postion += lenBarcode) + "#");
        strAjust = pPosQRCode2.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 187 + x_postion) + "#&posy:" + y_postion + "#");
        strAjust = pPosFooter.matcher(strAjust).replaceAll("&posx:" + x_adjust + "#&posy:" + (y_postion + lenQRCode) + "#");

        return strAjust;
    }

    /**
     * Follows the same layout walk as fAddjustByPrinterType, with these differences: base
     * positions and step sizes come from AdjustmentOfEpsonT88VI, the Epson logo offset is 45, the
     * title and logo get separate rows, a reprint also resets a char size, and the footer X
     * includes x_postion.
     */
    public static String fAddjustByEPSON_T88VI(String pstr, int x_adjust, int y_adjust, boolean isEpson) {
        // variable
        int x_postion = AdjustmentOfEpsonT88VI.x_postion;
        int y_postion = AdjustmentOfEpsonT88VI.y_postion;
        int len17Char = AdjustmentOfEpsonT88VI.len17Char;
        int len1Char = AdjustmentOfEpsonT88VI.len1Char;
        int lenBarcode = AdjustmentOfEpsonT88VI.lenBarcode;
        int lenQRCode = AdjustmentOfEpsonT88VI.lenQRCode;
        int lenSpacing = AdjustmentOfEpsonT88VI.lenSpacing;

        int posy_pic_logo = 0 + y_adjust;
        if (isEpson){
            posy_pic_logo = posy_pic_logo + 45;
        }

        Pattern pPosStringTitle = Pattern.compile("&pos_string_title#");
        Pattern pPosLogoPIC = Pattern.compile("&pos_logo_pic#");
        Pattern pPosInvProf = Pattern.compile("&pos_invprof#");
        Pattern pRePrintMark = Pattern.compile("&pos_reprint_mark#&<(\\p{L}+)>#");
        Pattern pPosReprintMark = Pattern.compile("&pos_reprint_mark#");
        Pattern pPosInvDate = Pattern.compile("&pos_invoice_date#");
        Pattern pPosInvNum = Pattern.compile("&pos_invoice_number#");
        Pattern pPosDate = Pattern.compile("&pos_date#");
        Pattern pPos25 = Pattern.compile("&pos_25#");
        Pattern pPosRandom = Pattern.compile("&pos_random#");
        Pattern pPosTotalAmount = Pattern.compile("&pos_total_amount#");
        Pattern pPosSnBID = Pattern.compile("&pos_SnBID#");
        Pattern pPosBarcode = Pattern.compile("&pos_barcode#");
        Pattern pPosQRCode1 = Pattern.compile("&pos_qrcode1#");
        Pattern pPosQRCode2 = Pattern.compile("&pos_qrcode2#");
        Pattern pPosFooter = Pattern.compile("&pos_footer#");

        String strAjust = "";

        // Logo
        strAjust = pPosStringTitle.matcher(pstr).replaceAll("&posy:" + (posy_pic_logo - 5) + "#");
        strAjust = pPosLogoPIC.matcher(strAjust).replaceAll("&posy:" + (posy_pic_logo + 2) + "#");

        // 發票資訊
        Matcher defaultMatcher = pRePrintMark.matcher(strAjust);
        if(defaultMatcher.find()){
            // On the reprint row, invprof is placed 50 dots right of x_postion and the mark 168
            // dots further right, both on the same Y.
            int reprintPosX = x_postion + 50;
            strAjust = pPosInvProf.matcher(strAjust).replaceAll("&posx:" + (reprintPosX) + "#&posy:" + (y_postion += y_adjust) + "#");
            strAjust = pPosReprintMark.matcher(strAjust).replaceAll("&posx:" + (reprintPosX + 168) + "#&posy:" + y_postion + "#");

            // Forces char size 1 on the first spot where this row's Y tag is directly followed by
            // a char-size tag. y_postion is digits only, so a regex built from it matches
            // literally.
            Matcher cs = Pattern.compile("&posy:" + y_postion + "#&charsize:\\d+#").matcher(strAjust);
            strAjust = cs.replaceFirst("&posy:" + y_postion + "#&charsize:1#");
        }
        else{
            strAjust = pPosInvProf.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 0 + x_postion) + "#&posy:" + (y_postion += y_adjust) + "#");
        }

        strAjust = pPosInvDate.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 24 + x_postion) + "#&posy:" + (y_postion += len17Char) + "#");
        strAjust = pPosInvNum.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 36 + x_postion) + "#&posy:" + (y_postion += len17Char) + "#");
        strAjust = pPosDate.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 0 + x_postion) + "#&posy:" + (y_postion += len1Char) + "#");
        strAjust = pPos25.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 235 + x_postion) + "#&posy:" + y_postion + "#");
        strAjust = pPosRandom.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 0 + x_postion) + "#&posy:" + (y_postion += len1Char) + "#");
        strAjust = pPosTotalAmount.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 164 + x_postion) + "#&posy:" + y_postion + "#");
        strAjust = pPosSnBID.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 0 + x_postion) + "#&posy:" + (y_postion += len1Char) + "#");

        // Barcode and QRCode
        strAjust = pPosBarcode.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 0 + x_postion) + "#&posy:" + (y_postion = len1Char + lenSpacing + y_postion) + "#");
        strAjust = pPosQRCode1.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 0 + x_postion) + "#&posy:" + (y_postion += lenBarcode) + "#");
        strAjust = pPosQRCode2.matcher(strAjust).replaceAll("&posx:" + (x_adjust + 187 + x_postion) + "#&posy:" + y_postion + "#");
        strAjust = pPosFooter.matcher(strAjust).replaceAll("&posx:" + (x_adjust + x_postion) + "#&posy:" + (y_postion + lenQRCode) + "#");

        return strAjust;
    }

    /**
     * Reads only the first &qrcodesize:N# in pstr into the static qrcodeSize. With no match, the
     * field keeps its previous value.
     */
    public static void handleQRCodeSize(String pstr) {
        Pattern pQrcodeSize = Pattern.compile("&qrcodesize:([0-9]+)#");
        Matcher m = pQrcodeSize.matcher(pstr);

        if(m.find())
        {
            qrcodeSize = Integer.parseInt(m.group(1).toString().trim());
        }
    }

    public static void handleQRCode(ArrayList<Byte> byteList, int nSize, String pstr) {
        // The greedy .* runs to the last '#', so for the single tag encode passes in, the payload
        // is everything after "&qrcode:". Only UnsupportedEncodingException is caught; any runtime
        // exception from QRCode.write reaches the caller.
        Pattern pQrcode = Pattern.compile("&qrcode:(.*)#");
        Matcher m = pQrcode.matcher(pstr);

        String pstr2;

        while(m.find())
        {
            try
            {
                pstr2 = m.group(1).toString();
                QRCode.write(byteList, nSize, pstr2);
            }
            catch(UnsupportedEncodingException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The three prefixes are 10, 15 and 10 chars long, and cachedBase64Img strips exactly those
     * lengths.
     */
    public static boolean isStartBase64Img(String s) {
        return (s.startsWith("&startImg#"));
    }

    public static boolean isBase64ImgFragment(String s) {
        return (s.startsWith("&imageFragment#"));
    }

    public static boolean isPrintBase64Img(String s) {
        return (s.startsWith("&printImg#"));
    }

    /**
     * Renders the image into memory without splitting and returns the buffer. On IOException it
     * returns null, so callers must check the result.
     */
    public static ByteArrayOutputStream getImgOutputStream(String base64Image, int imgCutPreWrap) {
        ByteArrayOutputStream byteArrayOutputStream;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream();
            writeImgToOutputStream(byteArrayOutputStream, base64Image, imgCutPreWrap, false);
            return byteArrayOutputStream;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes to a stream owned by the caller and neither flushes nor closes it. An IOException is
     * printed and not rethrown.
     */
    public static void printBase64Img(OutputStream outputStream, String base64Image, int imgCutPreWrap) {
        try {
            writeImgToOutputStream(outputStream, base64Image, imgCutPreWrap, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void printBase64Img(String ip, int port, String base64Image, int imgCutPreWrap) {
        // Opens a new connection for each image, closed even when writing fails.
        try (TcpIpOutputStream outputStream = new TcpIpOutputStream(ip, port))
        {
            writeImgToOutputStream(outputStream, base64Image, imgCutPreWrap, false);

            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the base64 image, turns it into a bitonal raster and writes it. It then feeds
     * imgCutPreWrap lines when that value is positive and always ends with a full cut. With bSplit
     * true, the bitmap is printed as strips of up to 1000 rows; each caller shown passes false.
     */
    public static void writeImgToOutputStream(OutputStream outputStream, String base64Image, int imgCutPreWrap, boolean bSplit) throws IOException {
        // A fixed threshold of 180 decides, per pixel, whether it prints black or white.
        Bitonal algorithm = new BitonalThreshold(180);
        Bitmap bitmap = base64ToBitmap(base64Image);
        RasterBitImageWrapper imageWrapper = new RasterBitImageWrapper();
        EscPos escpos = new EscPos(outputStream);

        EscPosImage escposImage;

        if (!bSplit) {
            escposImage = new EscPosImage(new CoffeeImageAndroidImpl(bitmap), algorithm);
            escpos.write(imageWrapper, escposImage);
        }
        else {
            Bitmap[] images = splitImage(bitmap,1000);

            for (Bitmap img : images) {
                escposImage = new EscPosImage(new CoffeeImageAndroidImpl(img), algorithm);
                escpos.write(imageWrapper, escposImage);
            }
        }

        if(imgCutPreWrap > 0)
        {
            escpos.feed(imgCutPreWrap);
        }

        escpos.cut(EscPos.CutMode.FULL);
    }

    /**
     * Collects one piece of an image by its prefix. A start tag clears the cache before adding,
     * while fragment and print pieces append. A string without any of the three prefixes is
     * ignored, and pieces keep their arrival order.
     */
    public static void cachedBase64Img(String base64Image) {
        if(isStartBase64Img(base64Image))
        {
            base64Imgs.clear();
            // Spaces become '+', a base64 alphabet char, so text whose '+' chars arrived as spaces
            // still decodes.
            base64Imgs.add(base64Image.substring(10).replace(" ","+"));
        }
        else if (isBase64ImgFragment(base64Image)) {
            base64Imgs.add(base64Image.substring(15).replace(" ","+"));
        }
        else if (isPrintBase64Img(base64Image)) {
            base64Imgs.add(base64Image.substring(10).replace(" ", "+"));
        }
    }

    /**
     * Joins the cached pieces in arrival order and empties the cache, so a second call returns an
     * empty string until new pieces arrive.
     */
    public static String getCacheBase64Img() {
        StringBuilder fullBase64ImgBuilder = new StringBuilder();

        for (String base64 : base64Imgs) {
            fullBase64ImgBuilder.append(base64);
        }
        base64Imgs.clear();

        return fullBase64ImgBuilder.toString();
    }

    /**
     * Base64.DEFAULT accepts line breaks in the input. BitmapFactory returns null for bytes that
     * are not a supported image, and that null is passed back to the caller.
     */
    public static Bitmap base64ToBitmap(String base64){
        byte[] decodedBytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    /**
     * Cuts a bitmap into horizontal strips of at most splitHeight rows each, computing the count
     * as the ceiling of height over splitHeight.
     */
    public static Bitmap[] splitImage(Bitmap originalImage, int splitHeight) {

        int imageWidth = originalImage.getWidth();
        int imageHeight = originalImage.getHeight();

        int numSplits = (int) Math.ceil((double) imageHeight / splitHeight);

        Bitmap[] splitImages = new Bitmap[numSplits];

        // A single strip reuses the original bitmap without copying. A zero-height image gives
        // zero splits and so returns an empty array.
        if (numSplits == 1){
            splitImages[0] = originalImage;
            return splitImages;
        }

        for (int i = 0; i < numSplits; i++) {

            // The last strip takes whatever rows remain: a height of 2500 with 1000 gives strips
            // of 1000, 1000 and 500 rows.
            int startY = i * splitHeight;
            int endY = Math.min(startY + splitHeight, imageHeight);
            int splitImageHeight = endY - startY;

            splitImages[i] = Bitmap.createBitmap(
                    originalImage,
                    0,
                    startY,
                    imageWidth,
                    splitImageHeight
            );
        }

        return splitImages;
    }

    public int perDotWidth = 125;
}
