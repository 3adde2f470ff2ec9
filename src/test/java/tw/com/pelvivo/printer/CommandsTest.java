package tw.com.pelvivo.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.com.pelvivo.printer.Fixtures.bytes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

import tw.com.pelvivo.domain.connection.LanPort;
import tw.com.pelvivo.domain.models.CommandConvert;
import tw.com.pelvivo.domain.models.CommandESC;
import tw.com.pelvivo.domain.models.Server;
import tw.com.pelvivo.infrastructure.utility.Logger;

/** The conversions that the print jobs rest on, and the TCP connection to a printer. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    private static byte[] array(ArrayList<Byte> list) {
        byte[] result = new byte[list.size()];
        for (int i = 0; i < result.length; i++) result[i] = list.get(i);
        return result;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    @Test
    public void receiptTokensBecomeEscPosAroundBig5Text() throws Exception {
        try (Fixtures.Printer printer = new Fixtures.Printer()) {
            String receipt = CommandConvert.receiptCmEncode("#ini#text-align:right#multiple測試#single#ht1#cr#br#nextpage#cut");

            assertTrue(new LanPort("127.0.0.1", printer.port()).send(receipt));

            byte[] expected = join(bytes(0x1B, 0x40, 0x1B, 0x61, 0x02, 0x1B, 0x21, 0x30), "測試".getBytes(Charset.forName("BIG5")),
                    bytes(0x1B, 0x21, 0x00, 0x09, '1', 0x0D, 0x0A, 0x0C, 0x1D, 0x56, 66, 0));
            assertArrayEquals(expected, printer.await(expected));
        }
    }

    @Test
    public void everyPrinterTokenIsReplacedByPlainBytes() {
        String all = "#ini#cash#br#eof#h1:default#h1:ch#h1:en#line-height2:ch#line-height2:en#ht#text-align:center#text-align:left#text-align:right#bold";
        String converted = CommandConvert.cmEncode(all);

        assertFalse(converted, converted.contains("#"));
        assertTrue(converted.chars().allMatch(c -> c < 0x80));
        assertEquals("\u001B@\u001Bp\u0000%%", CommandConvert.cmEncode("#ini#cash"));
    }

    @Test
    public void aTableRowSetsTheTabStops() {
        // the tag's closing '#' starts the next token
        assertEquals("\u001BD\u0008\u0010\u0000\ta\tb", CommandConvert.cmEncode("#tr:1,x:8,16#hta#htb"));
    }

    @Test
    public void barcodeAndCharSizeTagsBecomeTheirCommandCharacters() {
        assertEquals("\u001DH\u0000\u001Dh(\u001Dw\u0001\u001DkE\u0013AB12\u0000", CommandESC.setBarCode("&barcode:AB12#"));
        assertEquals("\u001D!\u0011", CommandESC.charSizeEncode("&charsize:17#"));
    }

    @Test
    public void pageHeightGoesOutLowByteFirst() {
        byte[] prefix = bytes(0x1B, 0x57, 0, 0, 0, 0, 0xA0, 0x01);

        assertArrayEquals(join(prefix, bytes(0x50, 0x02)), array(CommandESC.encode("&pageheight:592#", "HPRT_805")));
        assertArrayEquals(join(prefix, bytes(0xC8, 0x00)), array(CommandESC.encode("&pageheight:200#", "HPRT_805")));
    }

    @Test
    public void theInvoiceSizeFollowsTheMachine() {
        assertArrayEquals(bytes(0x1B, 0x57, 0, 0, 0, 0, 0xA0, 1, 0x45, 2), array(CommandESC.encode("&invoicesize#", "HPRT_805")));
        assertArrayEquals(bytes(0x1B, 0x57, 0, 0, 0, 0, 0xA0, 1, 0x4A, 2), array(CommandESC.encode("&invoicesize#", "EPSON_T70")));
        assertEquals(0, CommandESC.encode("&invoicesize#", "").size());
    }

    @Test
    public void anInvoiceLayoutPlacesItsFieldsAndText() {
        byte[] encoded = array(CommandESC.encode("&pos_invoice_number#&<AB-12345678>#", "HPRT_805"));

        // HPRT_805: x 22+36+26 = 84, y 104+24+56+56 = 240
        assertArrayEquals(join(bytes(0x1B, 0x24, 84, 0, 0x1D, 0x24, 240, 0), "AB-12345678".getBytes()), encoded);
    }

    @Test
    public void anImageBecomesARasterWithItsSizeThenTheCut() {
        byte[] data = CommandESC.getImgOutputStream(Fixtures.base64Png(24, 3), 0).toByteArray();

        int raster = Fixtures.indexOf(data, bytes(0x1D, 0x76, 0x30, 0, 3, 0, 3, 0), 0);
        assertTrue(raster >= 0);
        assertArrayEquals(bytes(0xFF, 0xF0, 0x00), Arrays.copyOfRange(data, raster + 8, raster + 11));
        assertArrayEquals(bytes(0x1D, 0x56, 0x30), Arrays.copyOfRange(data, data.length - 3, data.length));
        // no feed when the config cuts nothing before the wrap
        assertEquals(-1, Fixtures.indexOf(data, bytes(0x0A, 0x1D, 0x56), 0));
    }

    @Test
    public void theLineServerClosesAClientThatLeaves() throws Exception {
        int port = Fixtures.freePort();
        Server.setServerPort(port);
        new Server().start();
        new Thread(Server::waitClientConnection).start();

        try (Socket client = new Socket("127.0.0.1", port)) {
            client.shutdownOutput();
            client.setSoTimeout(5000);
            assertEquals(-1, client.getInputStream().read());
        }
    }

    @Test
    public void sendingToAPortWhereNothingListensFails() throws Exception {
        Logger.setContext(Fixtures.context());

        assertFalse(new LanPort("127.0.0.1", Fixtures.freePort()).send("#ini"));
        assertFalse(new LanPort("127.0.0.1", Fixtures.freePort()).send(new byte[]{1}));
    }
}
