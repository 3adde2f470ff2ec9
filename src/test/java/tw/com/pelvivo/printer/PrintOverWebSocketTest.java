/*
 * Runs whole print jobs end to end: each test saves device configs, starts a screen whose
 * WebSocket server listens on a free port, connects a POS client, sends a "device;;commands"
 * message and checks both the text reply and the exact bytes a local fake printer receives. The
 * printer is created fresh before each test, and tearDown closes the client, screen and printer in
 * that order. Expected text bytes are encoded as BIG5, which is how the printers are expected to
 * receive Chinese text. The last test runs a device thread directly, with no server, and only
 * checks that it throws nothing.
 */
package tw.com.pelvivo.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.pelvivo.printer.Fixtures.bytes;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tw.com.pelvivo.domain.models.Device;
import tw.com.pelvivo.domain.models.DeviceConfig;
import tw.com.pelvivo.domain.models.DeviceConnectionType;
import tw.com.pelvivo.domain.models.DeviceFactory;
import tw.com.pelvivo.domain.models.DeviceType;
import tw.com.pelvivo.domain.models.StickerConfig;
import tw.com.pelvivo.domain.services.WebSocketService;
import tw.com.pelvivo.printer.Fixtures.Pos;
import tw.com.pelvivo.printer.Fixtures.Printer;

/** Job 2: a POS client prints over the WebSocket server of the started app. */
@RunWith(RobolectricTestRunner.class)
public class PrintOverWebSocketTest {
    private static final Charset BIG5 = Charset.forName("BIG5");

    /**
     * One fake printer per test; every config built by printerAt points at its local port.
     */
    private Printer printer;
    private ActivityController<?> screen;
    private Pos pos;

    @Before
    public void setUp() throws Exception {
        printer = new Printer();
    }

    @After
    public void tearDown() throws Exception {
        // The null checks are needed because the last test never sets pos or screen, and the
        // MainActivity test closes pos itself and clears it.
        if (pos != null) pos.closeBlocking();
        if (screen != null) screen.pause().stop().destroy();
        printer.close();
    }

    /**
     * The code serves as both the device id and its display name.
     */
    private DeviceConfig printerAt(String code, DeviceType type, String machine) {
        return new DeviceConfig(code, code, type, machine, "127.0.0.1", printer.port());
    }

    /** Starts AdjustmentActivity, as the launcher does, on a free port, and connects a POS. */
    private void start(DeviceConfig... configs) throws Exception {
        // The devices must be saved before setup and the port set before it, so the activity reads
        // the configs and binds the server there; the client connects only afterwards.
        Fixtures.saveDevices(configs);
        WebSocketService.port = Fixtures.freePort();
        screen = Robolectric.buildActivity(AdjustmentActivity.class).setup();
        pos = new Pos(WebSocketService.port);
    }

    @Test
    public void plainTextIsQueuedAndSentByTheDeviceThread() throws Exception {
        start(printerAt("print1", DeviceType.PRINTER, "HPRT_805"));

        assertEquals("Print Finish", pos.print("print1;;#ini#text-align:center測試#br"));

        // ESC @ initialises and ESC a 1 centres, so "text-align:center" maps to the second
        // command; the text follows in BIG5, then #br becomes a line feed.
        printer.await(bytes(0x1B, 0x40, 0x1B, 0x61, 0x01), "測試".getBytes(BIG5), bytes(0x0A));
    }

    @Test
    public void anInvoiceIsEncodedForItsMachine() throws Exception {
        start(printerAt("EIreceipt", DeviceType.EI_PRINTER, "HPRT_805"));

        // The &-style invoice commands yield ESC @, then an ESC W area setting for &invoicesize,
        // then the BIG5 text, then a GS V cut.
        assertEquals("Print Finish", pos.print("EIreceipt;;&init#&invoicesize#&<發票>#&cut#"));

        printer.await(bytes(0x1B, 0x40), bytes(0x1B, 0x57, 0, 0, 0, 0, 0xA0, 0x01, 0x45, 0x02),
                "發票".getBytes(BIG5), bytes(0x1D, 0x56, 66, 0));
    }

    @Test
    public void anImageInPiecesIsPrintedAsARasterThenCut() throws Exception {
        start(printerAt("print1", DeviceType.PRINTER, "HPRT_805"));
        String image = Fixtures.base64Png(16, 8);
        // The image is sent in three pieces, and the last one takes the remainder, so no
        // characters are lost: for a length of 100, third is 33 and the pieces cover 0-33, 33-66
        // and 66-100.
        int third = image.length() / 3;

        assertEquals("Print Finish", pos.print("print1;;&startImg#" + image.substring(0, third)));
        assertEquals("Print Finish", pos.print("print1;;&imageFragment#" + image.substring(third, 2 * third)));
        assertEquals("Print Finish", pos.print("print1;;&printImg#" + image.substring(2 * third)));

        // GS v 0 m, 2 bytes a row, 8 rows, the left half of each row black; then the
        // config's 5 line feeds and a full cut.
        printer.await(bytes(0x1D, 0x76, 0x30, 0, 2, 0, 8, 0, 0xFF, 0x00, 0xFF, 0x00),
                bytes(0x0A, 0x0A, 0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x30));
    }

    @Test
    public void cashOpensTheDrawerOfTheCashDevice() throws Exception {
        // Only the second device is flagged for cash, so a bare "cash" message has to reach that
        // device.
        start(printerAt("print1", DeviceType.PRINTER, "HPRT_805"),
                printerAt("EIreceipt", DeviceType.EI_PRINTER, "HPRT_805").setCash(true));

        assertEquals("Print Finish", pos.print("cash"));

        // ESC p on pin 0 with two 0x25 pulse times is the drawer kick; what await returns is also
        // compared with that command.
        assertArrayEquals(bytes(0x1B, 0x70, 0x00, 0x25, 0x25), printer.await(bytes(0x1B, 0x70, 0x00, 0x25, 0x25)));
    }

    @Test
    public void aStickerImageGoesThroughTheDt2() throws Exception {
        DeviceConfig sticker = new DeviceConfig("sticker", "貼紙機", DeviceType.STICKER, "Brivenor_DT2", "127.0.0.1:" + printer.port(), 9100);
        sticker.connectionType = DeviceConnectionType.Brivenor_DT2;
        sticker.sticker = new StickerConfig();
        // This height reappears as the 40 in the expected "^Q40,3" setup line.
        sticker.sticker.height = "40";
        start(sticker);
        // the DT2 sets the printer up when the device is built
        printer.await("^Q40,3\r\n^H10\r\n^S3\r\n".getBytes());

        // A message body that is a PNG data URI is treated as a sticker image.
        assertEquals("Print Finish", pos.print("sticker;;data:image/png;base64," + Fixtures.base64Png(16, 8)));

        // Q0,0,2,8 matches the 16x8 image: 16 pixels at 8 per byte gives 2 bytes a row over 8
        // rows, followed by one 0xFF,0x00 row pattern and E to print.
        printer.await("^Q40,3\r\n".getBytes(), "^L\r\nQ0,0,2,8\n".getBytes(), bytes(0xFF, 0x00), "E\r\n".getBytes());
    }

    @Test
    public void printsWhileMainActivityAndCommandReceiveServiceServe() throws Exception {
        // This variant uses MainActivity and CommandReceiveService with its own port, which must
        // be set before the service starts.
        Fixtures.saveDevices(printerAt("print1", DeviceType.PRINTER, "HPRT_805"));
        CommandReceiveService.port = Fixtures.freePort();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<CommandReceiveService> service = Robolectric.buildService(CommandReceiveService.class,
                new Intent(Fixtures.context(), CommandReceiveService.class)).create().startCommand(0, 1);
        try {
            pos = new Pos(CommandReceiveService.port);
            assertEquals("Print Finish", pos.print("print1;;#ini#bold大字#br"));
            // ESC ! 0x38 combines the bold bit 0x08 with double height 0x10 and double width 0x20.
            printer.await(bytes(0x1B, 0x40, 0x1B, 0x21, 0x38), "大字".getBytes(BIG5), bytes(0x0A));
        } finally {
            // pos is cleared after closing so tearDown does not close it a second time.
            pos.closeBlocking();
            pos = null;
            service.destroy();
        }
    }

    @Test
    public void badMessagesAreAnsweredAndPrintNothing() throws Exception {
        start(printerAt("print1", DeviceType.PRINTER, "HPRT_805"));

        // An unknown device code is answered with "Mapped Fail" and prints nothing.
        assertEquals("Mapped Fail", pos.print("nobody;;#ini#br"));
        // An empty message is still answered "Print Finish".
        pos.send("");
        assertEquals("Print Finish", pos.reply());
        pos.send("print1;;%zz");
        assertEquals("Program error", pos.reply());

        // The pause gives any device thread time to write before the test checks that the printer
        // got no bytes.
        Thread.sleep(500);
        assertTrue(printer.received().length == 0);
    }

    @Test
    public void aDeviceWithoutAnOperatorLeavesItsQueueAlone() throws Exception {
        // The device is a thread built straight from a config, and the handler records anything it
        // throws.
        Device device = DeviceFactory.createDeviceQueue(printerAt("creditcard", DeviceType.CREDIT_CARD, ""));
        List<Throwable> failures = new CopyOnWriteArrayList<>();
        device.setUncaughtExceptionHandler((thread, e) -> failures.add(e));
        device.start();
        device.addQueues(new String[]{null, "creditcard", "1"});
        // The thread is given up to one second to handle the queued entry before the failure list
        // is checked.
        device.join(1000);

        assertTrue(failures.toString(), failures.isEmpty());
    }
}
