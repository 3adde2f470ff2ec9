/*
 * Builds printer command bytes, sends them over a WiFi socket, classic Bluetooth RFCOMM, USB bulk
 * transfers or a Bluetooth LE helper, and reads replies back. Connection state lives in static
 * fields, so a process has one active link: openport sets one of connected, usbConnected and
 * bleConnected, and sendFunction and ReadFunction check those flags in that order. Many commands
 * come as a Cmd_ method that returns the bytes unsent plus a wrapper that passes them to writeByte
 * or sendFunction. Images and rendered text are reduced to black and white, then packed as a
 * one-bit raster after a Q header or as a one-bit BMP file. getMainContext must run before a USB
 * open, and it also supplies the Context handed to Bluetooth_LE.
 */
package com.brivenor;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.StrictMode;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class Brivenor {
	private final static String TAG = "Brivenor JAR";
	/**
	 * True while a WiFi or classic Bluetooth link is open; both share goutStream and mmInStream,
	 * so sendFunction and ReadFunction treat them the same way.
	 */
	private static boolean connected = false;
	private static boolean usbConnected = false;
	private static boolean bleConnected = false;
	/**
	 * Set only by debug(); the two flags gate different Log calls independently, and debug(3)
	 * turns on both.
	 */
	private static boolean debugEnabled = false;
	private static boolean verboseEnabled = false;
	/**
	 * Holds the string built by the latest Cmd_setup call that reached a valid mode; it is static
	 * scratch and is replaced on the next such call.
	 */
	private static String total ;
	private static File file;
	/**
	 * Given a new 64 KB array by each readFileonce call and copied out by Cmd_printCmdFile and
	 * ImageFile right after; a second file read replaces it, so callers copy before reading again.
	 */
	private static byte buf[];
	/**
	 * Opened by the file readers and closed by readFileonce in its finally block.
	 */
	private static FileInputStream datastream;
    /**
     * Stays null until getMainContext runs; set_USB calls getSystemService on it and openport
     * passes it to the Bluetooth_LE constructor.
     */
    private static Context context;
    public static boolean Insb = false; // use an insecure RFCOMM socket for Bluetooth
    /**
     * Set by openWiFi or openBT from the open socket and set back to null by close(); sendFunction
     * writes here and ReadFunction polls mmInStream while connected is true.
     */
    private static OutputStream goutStream = null;
	private static InputStream mmInStream = null;

	/**
	 * Stores the Context for later opens; call it before openport with 3, 4 or 5.
	 */
	public static void getMainContext(Context ctx) {
		context = ctx;
	}

	/**
	 * Maps 0 to no logging, 1 to debug only, 2 to verbose only and 3 to both; any other value
	 * leaves both flags as they were.
	 */
	public static void debug (int select) {
		switch (select) {
		case 0:
			debugEnabled = false;
			verboseEnabled = false;
			break;
		case 1:
			debugEnabled = true;
			verboseEnabled = false;
			break;
		case 2:
			debugEnabled = false;
			verboseEnabled = true;
			break;
		case 3:
			debugEnabled = true;
			verboseEnabled = true;
			break;
		}
		if (debugEnabled)
			Log.d(TAG,"debug()");
	}

	/**
	 * Opens the transport chosen by connect: 1 WiFi, 2 classic Bluetooth, 3 USB, 4 and 5 Bluetooth
	 * LE, and returns whether it succeeded. Each case clears the other transports' flags so
	 * sendFunction sees one active link. The address is host or host:port for WiFi, a device
	 * address for classic Bluetooth, passed to ConnectBLE for BLE, and ignored for USB. An unknown
	 * code returns false and leaves the flags untouched. No earlier link is closed here, so
	 * close() comes first when switching.
	 */
	public static boolean openport (String address, int connect) {
		if (debugEnabled) Log.d(TAG, "open()");
		switch (connect) {
		case 1:
			// Wifi
			if (debugEnabled) Log.d(TAG, "Wifi");
			// Replaces the calling thread's policy with one that only logs the listed violations,
			// so network calls made later on this thread, such as the connect in openWiFi, are
			// logged rather than stopped.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.detectDiskReads()
					.detectDiskWrites()
					.detectNetwork()   // or .detectAll() for all detectable problems
					.penaltyLog()
					.build());
			// The VM policy is process-wide: a leaked SQLite object is logged and then ends the
			// process, because penaltyDeath is set.
			StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
					.detectLeakedSqlLiteObjects()
					.penaltyLog()
					.penaltyDeath()
					.build());
			// openWiFi fills the shared streams; the other transports' flags are cleared
			// afterwards whatever the outcome.
			connected = openWiFi(address);
			usbConnected = false;
			bleConnected = false;
			return connected;
		case 2:
			// Bluetooth
			if (debugEnabled) Log.d(TAG, "Bluetooth");
			// openBT reads Insb to choose the secure or insecure RFCOMM socket; keep Insb
			// unchanged until close(), which tests it again to pick the socket to close.
			connected = openBT(address);
			usbConnected = false;
			bleConnected = false;
			return connected;
		case 3:
			// USB
			if (debugEnabled) Log.d(TAG, "USB");
			// set_USB returns true once a matching device and an interface are found, even when
			// endpoints are missing or permission is still pending; the device connection itself
			// is opened later by the first send.
			usbConnected = set_USB();
			connected = false;
			bleConnected = false;
			return usbConnected;
		case 4:
			// Bluetooth LE
			if (debugEnabled) Log.d(TAG, "BLE");
			// A new Bluetooth_LE object replaces whatever bluetooth_le held, and its connect
			// result becomes bleConnected.
			bluetooth_le = new Bluetooth_LE(context);
			bleConnected = bluetooth_le.ConnectBLE(address);
			connected = false;
			usbConnected = false;
			return bleConnected;
        case 5:
            // Bluetooth LE
            if (debugEnabled) Log.d(TAG, "BLE");
            bluetooth_le = new Bluetooth_LE(context);
            // Differs from case 4 only in passing false as the second argument of ConnectBLE.
            bleConnected = bluetooth_le.ConnectBLE(address, false);
            connected = false;
            usbConnected = false;
            return bleConnected;
		}
		return false;
	}

	/**
	 * Streams are dropped first. Then the first non-null handle decides which transport is closed:
	 * WiFi socket, either classic Bluetooth socket, BLE object, then USB device. With none it
	 * returns false.
	 */
	public static boolean close () throws IOException {
		if (debugEnabled) Log.d(TAG, "close()");
		goutStream = null;
		mmInStream = null;
		if (WFsocket != null) {
			return closeWiFi();
		} else if (btSocket != null || btSocketis != null) {
			return closeBT();
		} else if (bluetooth_le != null) {
			return closeBLE();
		} else if (usbDevice != null) {
			// Opens a connection from usbDevice when no send has opened one, so that closeUSB has
			// one to close before it clears the USB state.
			if (usbDeviceConnection == null)
				usbDeviceConnection = usbManager.openDevice(usbDevice);
			if (usbDeviceConnection != null) {
				return closeUSB();
			}
		}
		// Reached when no handle is set, or when a USB device is known but openDevice gives no
		// connection; nothing beyond the dropped streams changes then.
		return false;
	}

    /**
     * Returns the list produced by UDP_ScanPrinter.Scan; the connection state is not touched.
     */
    public static ArrayList<String> WiFiPrinterSearch(){
        return new UDP_ScanPrinter().Scan();
    }

	/**
	 * Appends CR LF and encodes with the platform default charset; "~S,Check" goes out as its
	 * eight characters plus 0x0D 0x0A.
	 */
	public static boolean sendCommand (String messages) {
		if (debugEnabled) Log.d(TAG, "sendCommand()");
		return sendFunction((messages + "\r\n").getBytes());
	}

	/**
	 * Same framing with a caller-named charset such as "GB2312"; an unknown charset name returns
	 * false without sending anything.
	 */
	public static boolean sendCommand(String messages, String code) {
	    if (debugEnabled) Log.d(TAG, "UTF8_2_other()");
        try {
            return sendFunction((messages + "\r\n").getBytes(code));
        } catch (UnsupportedEncodingException e) {
            return false;
        }
    }

    /**
     * Sends the bytes as given with no line ending added; it is sendFunction plus a verbose log
     * line.
     */
    public static boolean writeByte (byte[] gmsgBuffer) {
		if (verboseEnabled) Log.e(TAG, "send Bytes");
		return sendFunction(gmsgBuffer);
	}

	/**
	 * Decodes the reply with the platform default charset into message[0] and returns its length
	 * in chars, which can differ from the byte count for multi-byte text. message needs at least
	 * one slot. When ReadFunction gives null it returns 0 and leaves message[0] as it was; an
	 * empty USB reply sets it to an empty string.
	 */
	public static int read (String[] message) {
		byte[] bytes = ReadFunction();
        if (bytes != null) {
            message[0] = new String(bytes, 0, bytes.length);
            return message[0].length();
        }else
        	return 0;

	}

    /**
     * Copies the reply into data and returns the byte count; data must be at least as long as the
     * reply, or the copy throws ArrayIndexOutOfBoundsException. A null or empty reply returns 0.
     */
    public static int readByte (byte[] data) {
        byte[] bytes = ReadFunction();
        if (bytes != null) {
            for (int i=0; i<bytes.length; i++)
                data[i] = bytes[i];
            return bytes.length;
        }else
            return 0;
    }
	/**
	 * Sends the ^Q, ^H and ^S lines built by Cmd_setup in one write; an invalid mode throws before
	 * anything is sent.
	 */
	public static boolean setup (String mm, String dark, String speed, String mode, String gap, String top) {
		return writeByte(Cmd_setup(mm, dark, speed, mode, gap, top));
	}

	/**
	 * mode selects the ^Q layout. 0 gives ^Qmm,gap; 1 inserts 0 between them (^Qmm,0,gap); 2
	 * appends top (^Qmm,gap,top). Each is followed by ^H darkness and ^S speed. Example: mm "60",
	 * gap "3", dark "10", speed "3" and mode "0" give "^Q60,3\r\n^H10\r\n^S3\r\n". A non-numeric
	 * mode throws NumberFormatException, and any other number IllegalArgumentException.
	 */
	public static byte[] Cmd_setup (String mm, String dark, String speed, String mode, String gap, String top) {
		if (debugEnabled) Log.d(TAG, "setup()");
		if (Integer.parseInt(mode) == 0) {
			total = "^Q" + mm + "," + gap + "\r\n" + "^H" + dark + "\r\n" + "^S" + speed + "\r\n";
		} else if (Integer.parseInt(mode) == 1) {
			total = "^Q" + mm + "," + 0 + "," + gap + "\r\n" + "^H" + dark + "\r\n" + "^S" + speed + "\r\n";
		} else if (Integer.parseInt(mode) == 2) {
			total = "^Q" + mm + "," + gap + "," + top + "\r\n" + "^H" + dark + "\r\n" + "^S" + speed + "\r\n";
		} else {
			throw new IllegalArgumentException("mode must be 0, 1 or 2: " + mode);
		}
		return total.getBytes();
	}

	/**
	 * Sends the file's bytes unchanged, so the file must already hold printer commands.
	 */
	public static boolean printCmdFile (String filepath) throws FileNotFoundException {
		return writeByte(Cmd_printCmdFile(filepath));
	}

	public static byte[] Cmd_printCmdFile (String filepath) throws FileNotFoundException {
		if (debugEnabled) Log.d(TAG, "printCmdFile()");
		// A missing file throws FileNotFoundException from the FileInputStream constructor before
		// any read; the stream goes into the static datastream so readFileonce can read and close
		// it.
		file = new File(filepath);
		datastream = new FileInputStream(file);
		byte[] getFileByte = new byte[readFileonce()];

		if (verboseEnabled) Log.d(TAG, Integer.toString(getFileByte.length));
		// the file is read once, at most 64 KB
		for (int i=0; i<getFileByte.length; i++) {
			getFileByte[i] = buf[i];
		}
		return getFileByte;
	}

	/**
	 * Sends through sendFunction directly, so unlike writeByte it logs nothing in verbose mode.
	 */
	public static boolean loadImage(String filePath, String imageName) throws FileNotFoundException {
		return sendFunction(Cmd_loadImage(filePath,imageName));
	}
	/**
	 * Picks the download command by extension: bmp and pcx files go out as raw file bytes under
	 * ~EB and ~EP, png files are decoded, grayed and rewritten as a one-bit BMP under ~Eb. Only
	 * all-lowercase or all-uppercase extensions match, so "x.Bmp" falls through. For the name LOGO
	 * and a 1000-byte bmp the result is "~MDELG,LOGO\r\n", then "~EB,LOGO,1000\r\n", the 1000 file
	 * bytes and a final "\r\n".
	 */
	public static byte[] Cmd_loadImage (String filePath, String imageName) throws FileNotFoundException {
		if (debugEnabled) Log.d(TAG, "loadImage()");
		byte[] getFileByte = null;
		String headcmd = null;
		if (filePath.endsWith("bmp") || filePath.endsWith("BMP")) {
			getFileByte = ImageFile(filePath);
			headcmd = "~EB," + imageName + "," + getFileByte.length + "\r\n";
		} else if (filePath.endsWith("pcx") || filePath.endsWith("PCX")) {
			getFileByte = ImageFile(filePath);
			headcmd = "~EP," + imageName + "," + getFileByte.length + "\r\n";
		} else if (filePath.endsWith("png") || filePath.endsWith("PNG")) {
			getFileByte = BMPformat(toGrayBitmap(BitmapFactory.decodeFile(filePath)));
			headcmd = "~Eb," + imageName + "," + getFileByte.length + "\r\n";
		}

		// Also reached for any other extension, since getFileByte stays null; a missing bmp or pcx
		// file has already thrown inside ImageFile.
		if (getFileByte == null) {
			throw new FileNotFoundException();
		}
		byte[] delBytes, headBytes;
		delBytes = ("~MDELG," + imageName + "\r\n").getBytes();
		headBytes = headcmd.getBytes();
		// Allocates exactly the sum of the four parts, so array() returns the whole message with
		// no trailing zero bytes.
		ByteBuffer byteBuffer = ByteBuffer.allocate(delBytes.length + headBytes.length + getFileByte.length + ("\r\n".getBytes()).length);
		byteBuffer.put(delBytes);
		byteBuffer.put(headBytes);
		byteBuffer.put(getFileByte);
		byteBuffer.put(("\r\n").getBytes());
		return byteBuffer.array();
	}

	public static boolean loadImage(String filePath, String imageName, ImageDithering dithering) throws FileNotFoundException {
		return writeByte(Cmd_loadImage(filePath,imageName,dithering));
	}

	/**
	 * Decodes any format BitmapFactory can read, reduces it to black and white with the chosen
	 * dithering and stores it as a one-bit BMP under ~EB whatever the extension. A missing path
	 * and an undecodable file both throw FileNotFoundException. The header line here ends in a
	 * bare newline, while the delete line and the trailer use CR LF.
	 */
	public static byte[] Cmd_loadImage (String filePath, String imageName, ImageDithering dithering) throws FileNotFoundException {
		Bitmap image = BitmapFactory.decodeFile(filePath);
		if (image == null) {
			throw new FileNotFoundException();
		}
		int width = image.getWidth();
		int height = image.getHeight();
		int[] pixels = new int[width * height];

		image.getPixels(pixels, 0, width, 0, 0, width, height);

		// The three ordered modes are decided per pixel by GetGrayDither; Diffusion carries state
		// between pixels, so it runs the loop below instead.
		switch (dithering) {
			case None:
			case Cluster:
			case Dipersed:
				for (int h = 0; h < height; h++) {
					for (int w = 0; w < width; w++) {
						pixels[h * width + w] = GetGrayDither(pixels[h * width + w], w, h, dithering);
					}
				}
				break;

			case Diffusion:
				// Accumulates darkness (255 minus gray) per pixel plus error pushed forward from
				// pixels already decided; indexing is [x][y], so it holds width times height ints.
				int[][] levelmap = new int[width][height];

				for(int y=0; y<height; y++) {
					// Rows alternate direction, even rows left to right and odd rows right to
					// left, and the weights are mirrored to match, so error is pushed only to
					// pixels not yet decided.
					if((y&1) == 0){
						for(int x=0; x<width; x++) {
							int pixel = pixels[y*width+x];
							levelmap[x][y] += (255 - GetGrayLevel(pixel));

							// A pixel turns black once its accumulated darkness reaches 255 and
							// keeps the excess as error; below that it turns white and keeps all
							// of it. For gray 100 with no incoming error, darkness is 155, so the
							// pixel is white, 155/16 is 9, and the right neighbour gets 63, the
							// pixel below 45, below-left 27 and below-right 9.
							if((levelmap[x][y]) >= 255) {
								levelmap[x][y] -= 255;
								pixels[y*width+x] = 0xff000000;
							} else {
								pixels[y*width+x] = 0xffffffff;
							}

							// Integer division drops the remainder, so in the example above 11 of
							// the 155 are not passed on.
							int sixteenthOfQuantError = levelmap[x][y]/16;
							if(x < width-1) {
								levelmap[x+1][y] += 7 * sixteenthOfQuantError;
							}
							if(y < height-1) {
								levelmap[x][y+1] += 5 * sixteenthOfQuantError;
								if(x > 0) {
									levelmap[x-1][y+1] += 3 * sixteenthOfQuantError;
								}
								if(x < width-1) {
									levelmap[x+1][y+1] += sixteenthOfQuantError;
								}
							}
						}
					} else {

						// Mirrored pass: the 7/16 share goes to the left neighbour and the 3/16
						// and 1/16 shares swap sides in the row below.
						for(int x=width-1;x>=0;x--) {
							int pixel = pixels[y*width+x];
							levelmap[x][y] += (255 - GetGrayLevel(pixel));

							if((levelmap[x][y]) >= 255) {
								levelmap[x][y] -= 255;
								pixels[y*width+x] = 0xff000000;
							} else {
								pixels[y*width+x] = 0xffffffff;
							}

							int sixteenthOfQuantError = levelmap[x][y]/16;
							if(x > 0) {
								levelmap[x-1][y] += 7*sixteenthOfQuantError;
							}
							if(y < height-1) {
								levelmap[x][y+1] += 5*sixteenthOfQuantError;
								if(x < width-1) {
									levelmap[x+1][y+1] += 3*sixteenthOfQuantError;
								}
								if(x > 0) {
									levelmap[x-1][y+1] += sixteenthOfQuantError;
								}
							}
						}
					}
				}
				break;
		}

		// The pixels now hold opaque black or white only, the ordered modes giving gray 0 or 255,
		// so BMPformat's brightness test at 127 keeps the decisions made here.
		Bitmap bt = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bt.setPixels(pixels, 0, width, 0, 0, width, height);

		byte[] bmpBytes = BMPformat(bt);
		byte[] delBytes = ("~MDELG," + imageName + "\r\n").getBytes();
		// The declared size is the BMP length including its 62-byte header, for example 102 for a
		// 20 by 10 image.
		byte[] headBytes = ("~EB," + imageName + "," + (bmpBytes.length) + "\n").getBytes();

		ByteBuffer byteBuffer = ByteBuffer.allocate(delBytes.length + headBytes.length + bmpBytes.length + ("\r\n".getBytes()).length);
		byteBuffer.put(delBytes);
		byteBuffer.put(headBytes);
		byteBuffer.put(bmpBytes);
		byteBuffer.put(("\r\n").getBytes());
		return byteBuffer.array();
	}

	public static boolean putImage( int px, int py, Bitmap bitmap) {
		// Defaults to an uncompressed Q command.
		return putImage(px, py, bitmap, false);
	}

	public static boolean putImage( int px, int py, Bitmap bitmap, boolean bCompress) {
		return writeByte(Cmd_putImage(px,py,bitmap,bCompress));
	}

	/**
	 * Renders a bitmap as a Q raster command, or QA when bCompress: error diffusion to black and
	 * white, then one bit per pixel, most significant bit first, with 1 meaning dark. The header
	 * carries px, py, bytes per row and height, and the packed rows follow with no line ending.
	 * For a 20-pixel-wide row the third byte holds pixels 16 to 19 in its top four bits and zeros
	 * below.
	 */
	public static byte[] Cmd_putImage(int px, int py, Bitmap bitmap, boolean bCompress) {
		//===== Start of Floyd–Steinberg
		int height = bitmap.getHeight();
		int width = bitmap.getWidth();
		int[] pixels = new int[height*width];

		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		byte[] rawData;
		// Same diffusion as the dithering overload of Cmd_loadImage; levelmap costs four bytes per
		// pixel on top of the pixel array.
		int[][] levelmap = new int[width][height];

		for(int y=0; y<height; y++) {
			if((y&1) == 0){
				for(int x=0; x<width; x++) {
					int pixel = pixels[y*width+x];
					levelmap[x][y] += (255 - GetGrayLevel(pixel));

					if((levelmap[x][y]) >= 255) {
						levelmap[x][y] -= 255;
						pixels[y*width+x] = 0xff000000;
					} else {
						pixels[y*width+x] = 0xffffffff;
					}

					int sixteenthOfQuantError = levelmap[x][y]/16;
					if(x < width-1) {
						levelmap[x+1][y] += 7 * sixteenthOfQuantError;
					}
					if(y < height-1) {
						levelmap[x][y+1] += 5 * sixteenthOfQuantError;
						if(x > 0) {
							levelmap[x-1][y+1] += 3 * sixteenthOfQuantError;
						}
						if(x < width-1) {
							levelmap[x+1][y+1] += sixteenthOfQuantError;
						}
					}
				}
			} else {

				for(int x=width-1;x>=0;x--) {
					int pixel = pixels[y*width+x];
					levelmap[x][y] += (255 - GetGrayLevel(pixel));

					if((levelmap[x][y]) >= 255) {
						levelmap[x][y] -= 255;
						pixels[y*width+x] = 0xff000000;
					} else {
						pixels[y*width+x] = 0xffffffff;
					}

					int sixteenthOfQuantError = levelmap[x][y]/16;
					if(x > 0) {
						levelmap[x-1][y] += 7*sixteenthOfQuantError;
					}
					if(y < height-1) {
						levelmap[x][y+1] += 5*sixteenthOfQuantError;
						if(x < width-1) {
							levelmap[x+1][y+1] += 3*sixteenthOfQuantError;
						}
						if(x > 0) {
							levelmap[x-1][y+1] += sixteenthOfQuantError;
						}
					}
				}
			}
		}
		// Bytes per row rounded up: width 20 gives 20/8 = 2, plus 1 for the remainder, so 3.
		int mWidth = width / 8;
		byte[] startingBytes;
		if (width%8 != 0)
		    mWidth = mWidth + 1;
		if (bCompress)
		    startingBytes = ("QA" + px +"," + py + "," + mWidth + "," + height + "\n").getBytes();
		else
		    startingBytes = ("Q" + px +"," + py + "," + mWidth + "," + height + "\n").getBytes();

        // Rows are packed top to bottom with no padding past the last partial byte, unlike the
        // four-byte-aligned rows in BMPformat.
        ArrayList<Byte> data = new ArrayList<Byte>();
				for(int y=0; y<height; y++) {
				    for(int x=0; x<mWidth; x++) {
						byte constructedByte =0;
						for(int j=0; j<8; j++) {
						    // Shifts before testing, so positions past the image width still move
						    // earlier bits left and end up as 0 in the low bits.
						    constructedByte <<= 1;
							int widthPixel = x * 8 + j;
						    if(widthPixel < width) {
								int pixel = pixels[y*width + widthPixel];
								// After diffusion the pixels are 0xff000000 or 0xffffffff,
								// brightness 0 or 255, so this test only reads back the decision.
								if (pixelBrightness(pixel) < 127)
							        constructedByte |= 1;
                            }
						}
						data.add(constructedByte);
					}
				}

        rawData = new byte[data.size()];
		for (int count=0; count< data.size(); count++){
		    rawData[count] = data.get(count);
        }
        // With bCompress the Deflate output replaces the raw rows and the QA header announces it;
        // the header still gives the unpacked row size and height.
        byte[] payload = bCompress ? compress(rawData) : rawData;
		ByteBuffer byteBuffer = ByteBuffer.allocate(startingBytes.length + payload.length);
        byteBuffer.put(startingBytes);
        byteBuffer.put(payload);

		// The logged count is the uncompressed size even when a compressed payload was built.
		if (verboseEnabled) Log.d(TAG+" putImage", Integer.toString(rawData.length));
		return byteBuffer.array();
	}

	public static boolean putImage( int px, int py, Bitmap bitmap, ImageDithering dithering) {
		return putImage(px, py, bitmap, dithering, false);
	}

	public static boolean putImage( int px, int py, Bitmap bitmap, ImageDithering dithering, boolean bCompress) {
		return writeByte(Cmd_putImage(px,py,bitmap,dithering, bCompress));
	}

	/**
	 * Ordered modes threshold each pixel through GetGrayDither, then pack and frame the rows as
	 * the diffusion overload does; Diffusion hands the bitmap to that overload. All four
	 * ImageDithering values return from the switch, and a null dithering throws
	 * NullPointerException at the switch.
	 */
	public static byte[] Cmd_putImage(int px, int py, Bitmap bitmap, ImageDithering dithering, boolean bCompress) {
		int width, height;
		ArrayList<Byte> data;
		byte[] rawData;
		byte[] headbytes;

		switch (dithering) {
			case None:
			case Cluster:
			case Dipersed:
                width = bitmap.getWidth();
                height = bitmap.getHeight();
                int[] pixels = new int[height*width];

                bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                for (int h=0; h<height; h++) {
                    for (int w=0; w<width; w++) {
                        pixels[(h * width) + w] = GetGrayDither(pixels[(h * width) + w], w, h, dithering);
                    }
                }

                data = new ArrayList<Byte>();
                int mWidth = width / 8;
                if (width%8 != 0)
                    mWidth = mWidth + 1;
                if (bCompress)
                    headbytes = ("QA" + px +"," + py + "," + mWidth + "," + height + "\n").getBytes();
                else
                    headbytes = ("Q" + px +"," + py + "," + mWidth + "," + height + "\n").getBytes();
                for(int y=0; y<height; y++){
                    for(int x=0; x<mWidth; x++){
                        byte constructedByte = 0;
                        for (int j=0; j<8; j++) {
                            constructedByte <<= 1;
                            int widthPixel = x * 8 + j;
                            if(widthPixel < width) {
                                int pixel = pixels[y*width + widthPixel];
                                if (pixelBrightness(pixel) < 127)
                                    constructedByte |= 1;
                            }
                        }
                        data.add(constructedByte);
                    }
                }

				rawData = new byte[data.size()];
				for (int i=0; i<rawData.length; i++) {
					rawData[i] = data.get(i);
				}

                // Compression runs on the packed rows only; the header was already chosen from
                // bCompress above.
                if (bCompress) {
                    rawData = compress(rawData);
                }
				ByteBuffer byteBuffer = ByteBuffer.allocate(headbytes.length + rawData.length);
				byteBuffer.put(headbytes);
				byteBuffer.put(rawData);
				return byteBuffer.array();
			case Diffusion:
				return Cmd_putImage(px, py, bitmap, bCompress);
		}
		return null;
	}

	/**
	 * Sends without reporting success; Cmd_Bar_1D with writeByte gives the write result instead.
	 */
	public static void Bar_1D (BarCodeType Type, int PosX, int PosY, int Narrow, int Width, int Height, int Rotation, Readable readable, String Data) {
		sendFunction(Cmd_Bar_1D(Type, PosX, PosY, Narrow, Width, Height, Rotation, readable, Data));
	}
	public static byte[] Cmd_Bar_1D (BarCodeType Type, int PosX, int PosY, int Narrow, int Width, int Height, int Rotation, Readable readable, String Data) {
		// Fields follow the barcode code: x, y, Narrow, Width, Height, rotation, the Readable
		// ordinal, then the data. Code128_Auto at 10,20 with 2, 4, 80, rotation 0, Bottom_Centered
		// and "ABC" gives "BQ,10,20,2,4,80,0,3,ABC\r\n", so reordering Readable would change the
		// digit sent.
		String cmd = Type.getType()+","+PosX+","+PosY+","+Narrow+","+Width+","+Height+","+Rotation+","+readable.ordinal() + ","+ Data+"\r\n";
		return cmd.getBytes();
	}

	public static void Bar_GS1Databar (BarGS1Type Type, int PosX, int PosY, int Narrow, int Segment, int Height, int Rotation, Readable readable, String Data) {
		sendFunction(Cmd_Bar_GS1Databar(Type, PosX, PosY, Narrow, Segment, Height, Rotation, readable, Data));
	}
	public static byte[] Cmd_Bar_GS1Databar (BarGS1Type Type, int PosX, int PosY, int Narrow, int Segment, int Height, int Rotation, Readable readable, String Data) {
		// The GS1 code is B5 followed by the BarGS1Type ordinal, so Omnidir sends B50 and
		// Expanded_Stacked B56; the enum order is part of the command.
		String cmd  = "B5"+Type.ordinal()+","+PosX+","+PosY+","+Narrow+","+Segment+","+Height+","+Rotation+","+readable.ordinal()+","+ Data+"\r\n";
		return cmd.getBytes();
	}

	public static void Bar_PDF147 (int PosX, int PosY, int Width, int Height, int Row, int Col, int ErrLevel, int Rotation, String Data) {
		sendFunction(Cmd_Bar_PDF147 (PosX, PosY, Width, Height, Row, Col, ErrLevel, Rotation, Data));
	}
	public static byte[] Cmd_Bar_PDF147 (int PosX, int PosY, int Width, int Height, int Row, int Col, int ErrLevel, int Rotation, String Data) {
		// Counts Data's bytes in the default charset and places the count before rotation; the
		// data then follows on its own line. "HELLO" gives a count of 5.
		byte[] num = Data.getBytes();
		String cmd = "P"+PosX+","+PosY+","+Width+","+Height+","+Row+","+Col+","+ErrLevel+","+num.length+","+Rotation + "\n" + Data+"\r\n";
		return cmd.getBytes();
	}

	public static void Bar_Maxicode (int PosX, int PosY, int SymbolNo, int SetNO, int Mode, int CountryCode, String PostalCode, int Class, int Rotation, String Data) {
		sendFunction(Cmd_Bar_Maxicode(PosX, PosY, SymbolNo, SetNO, Mode, CountryCode, PostalCode, Class, Rotation, Data));
	}
	public static byte[] Cmd_Bar_Maxicode (int PosX, int PosY, int SymbolNo, int SetNO, int Mode, int CountryCode, String PostalCode, int Class, int Rotation, String Data) {
		// No length field here; PostalCode and Data are inserted as given between commas.
		String cmd = "M"+PosX+","+PosY+","+SymbolNo+","+SetNO+","+Mode+","+CountryCode+","+PostalCode+","+Class+","+Rotation+","+ Data+"\r\n";
		return cmd.getBytes();
	}

	public static void Bar_DataMatrix (int PosX, int PosY, int Enlarge, String Rotation, String Data) {
		sendFunction(Cmd_Bar_DataMatrix(PosX, PosY, Enlarge, Rotation, Data));
	}
	public static byte[] Cmd_Bar_DataMatrix (int PosX, int PosY, int Enlarge, String Rotation, String Data) {
		// The byte count ends the parameter line, a lone CR separates it from the data, and the
		// data ends with CR LF.
		byte[] num = Data.getBytes();
		String cmd = "XRB"+PosX+","+PosY+","+Enlarge+","+Rotation+","+num.length + "\r" + Data+"\r\n";
		return cmd.getBytes();
	}

    public static void Bar_QRCode (int PosX, int PosY, int Mode, int Type, String ErrLevel, int Mask, int Mul, int Rotation, String Data) {
        sendFunction(Cmd_Bar_QRCode(PosX,PosY,Mode,Type,ErrLevel,Mask,Mul,Rotation,Data));
	}
	public static byte[] Cmd_Bar_QRCode (int PosX, int PosY, int Mode, int Type, String ErrLevel, int Mask, int Mul, int Rotation, String Data) {
        // ErrLevel goes in as text; the length counts encoded bytes, so in UTF-8, the Android
        // default, "éé" counts as 4.
        byte[] num = Data.getBytes();
        String cmd = "W"+PosX+","+PosY+","+Mode+","+Type+","+ErrLevel+","+Mask+","+Mul+","+num.length+","+Rotation + "\r" + Data+"\r\n";
        return cmd.getBytes();
	}

    public static void Bar_Aztec (int PosX, int PosY, int Rotation, int Mul, String ECICS, int Type, String MenuSymbol, String Data) {
        sendFunction(Cmd_Bar_Aztec(PosX,PosY,Rotation,Mul,ECICS,Type,MenuSymbol,Data));
	}
	public static byte[] Cmd_Bar_Aztec (int PosX, int PosY, int Rotation, int Mul, String ECICS, int Type, String MenuSymbol, String Data) {
        // Same length rule as the QR and DataMatrix builders, with Rotation and Mul ahead of the
        // ECICS and MenuSymbol text.
        byte[] num = Data.getBytes();
        String cmd = "Z"+PosX+","+PosY+","+Rotation+","+Mul+","+ECICS+","+Type+","+MenuSymbol+","+num.length + "\r" + Data+"\r\n";
        return cmd.getBytes();
	}

	/**
	 * Sends "~S,Check" and returns the raw reply, CR LF included, such as "00\r\n". It returns
	 * null when the send fails or ReadFunction gives null, since status[0] then stays unset.
	 */
	public static String CheckStatus () {
		String[] status = new String[1];
		if (sendCommand("~S,Check")) {
			int length = read(status);
			if (verboseEnabled) {Log.d(TAG,Integer.toString(length));}
			return status[0];
		} else return null;
	}

	public static void InternalFont_TextOut (InternalFontID FontID, int PosX, int PosY, int Mul_X, int Mul_Y, int spaceChar, String RotationStyle, String Data) {
		sendFunction(Cmd_InternalFont_TextOut(FontID, PosX, PosY, Mul_X, Mul_Y, spaceChar, RotationStyle, Data));
	}
	/**
	 * FontID.toString() yields the constant name, so font C at 10,20 begins "AC,10,20,".
	 */
	public static byte[] Cmd_InternalFont_TextOut(InternalFontID FontID, int PosX, int PosY, int Mul_X, int Mul_Y, int spaceChar, String RotationStyle, String Data) {
		String cmd = "A"+FontID.toString()+","+PosX+","+PosY+","+Mul_X+","+Mul_Y+","+spaceChar+","+ RotationStyle +","+Data+"\r\n";
		return cmd.getBytes();
	}

	public static void AsiaFont_TextOut (AsianFontID FontID, int PosX, int PosY, int Mul_X, int Mul_Y, int spaceChar, String RotationStyle, String Data, AsiaEncoding encoding) {
		sendFunction(Cmd_AsiaFont_TextOut(FontID,PosX,PosY,Mul_X,Mul_Y,spaceChar,RotationStyle,Data,encoding));
	}
	/**
	 * The enum name is used as the charset name for getBytes; if the platform lacks that charset
	 * the method returns null.
	 */
	public static byte[] Cmd_AsiaFont_TextOut (AsianFontID FontID, int PosX, int PosY, int Mul_X, int Mul_Y, int spaceChar, String RotationStyle, String Data, AsiaEncoding encoding) {
        String cmd = "A"+FontID.toString()+","+PosX+","+PosY+","+Mul_X+","+Mul_Y+","+spaceChar+","+ RotationStyle +","+Data+"\r\n";
        try {
            return cmd.getBytes(encoding.toString());
        } catch (UnsupportedEncodingException e) {
        }

        return null;
	}

	public static void SoftFont_TextOut (DownloadFontID FontID, int PosX, int PosY, int Mul_X, int Mul_Y, int spaceChar, String RotationStyle, String Data) {
        writeByte(Cmd_SoftFont_TextOut(FontID,PosX,PosY,Mul_X,Mul_Y,spaceChar,RotationStyle,Data));
	}
    public static byte[] Cmd_SoftFont_TextOut (DownloadFontID FontID, int PosX, int PosY, int Mul_X, int Mul_Y, int spaceChar, String RotationStyle, String Data) {
        // Same field layout as the internal-font command with a V prefix and a DownloadFontID
        // name.
        String cmd = "V"+FontID.toString()+","+PosX+","+PosY+","+Mul_X+","+Mul_Y+","+spaceChar+","+ RotationStyle +","+Data+"\r\n";
        return cmd.getBytes();
	}

    public static void TrueTypeFont_TextOut (DownloadFontID FontID, int PosX, int PosY, int Font_W, int Font_H, int spaceChar, String RotationStyle, String Data) {
        writeByte(Cmd_TrueTypeFont_TextOut(FontID,PosX,PosY,Font_W,Font_H,spaceChar,RotationStyle,Data));
    }
    public static byte[] Cmd_TrueTypeFont_TextOut (DownloadFontID FontID, int PosX, int PosY, int Font_W, int Font_H, int spaceChar, String RotationStyle, String Data) {
        // Without a font ID the AT line carries ",0,0," after rotation; with one, "E," is appended
        // to the rotation text and the ID repeats. Font A, rotation "N" at 10,20, size 24 by 24,
        // spacing 0 and "Hi" gives "ATA,10,20,24,24,0,NE,A,0,Hi\r\n".
        String cmd;
        if (FontID.toString().equals("None")) {
            cmd = "AT," + PosX + "," + PosY + "," + Font_W + "," + Font_H + "," + spaceChar + "," + RotationStyle + ",0,0," + Data + "\r\n";
        } else {
            cmd = "AT" + FontID.toString() + "," + PosX + "," + PosY + "," + Font_W + "," + Font_H + "," + spaceChar + "," + RotationStyle + "E," +FontID.toString()+",0,"+ Data + "\r\n";
        }
        return cmd.getBytes();
    }

    //Draw text with a typeface to an image
	public static byte[] Cmd_ecTextOut (int PosX, int PosY,
                                        Typeface typeface,
									    int Style,
									    int Size, int Degree,
									    boolean Inverse,
									    boolean Underline,
									    boolean Strikeout,
									    String Data) {
        // Defaults bCompress to false.
        return Cmd_ecTextOut(PosX, PosY, typeface, Style, Size, Degree, Inverse, Underline, Strikeout, Data, false);
    }

    public static byte[] Cmd_ecTextOut (int PosX, int PosY,
                                        Typeface typeface,
                                        int Style,
                                        int Size, int Degree,
                                        boolean Inverse,
                                        boolean Underline,
                                        boolean Strikeout,
                                        String Data,
                                        boolean bCompress) {
        // Style is one of Typeface's style constants applied to the given family; drawText renders
        // the string and the bitmap becomes a diffused Q raster at PosX, PosY.
        Typeface txtfont = Typeface.create(typeface, Style);
        return Cmd_putImage(PosX, PosY, drawText(txtfont,Size,Degree,Inverse,Underline,Strikeout,Data), bCompress);
    }

    public static boolean ecTextOut (int PosX, int PosY,
                                    Typeface typeface,
                                    int Style,
                                    int Size, int Degree,
                                    boolean Inverse,
                                    boolean Underline,
                                    boolean Strikeout,
                                    String Data) {
        return ecTextOut(PosX, PosY, typeface, Style, Size, Degree, Inverse, Underline, Strikeout, Data, false);
    }

    public static boolean ecTextOut (   int PosX, int PosY,
                                        Typeface typeface,
                                        int Style,
                                        int Size, int Degree,
                                        boolean Inverse,
                                        boolean Underline,
                                        boolean Strikeout,
                                        String Data,
                                        boolean bCompress) {
        Typeface txtfont = Typeface.create(typeface, Style);
        return putImage(PosX, PosY, drawText(txtfont,Size,Degree,Inverse,Underline,Strikeout,Data), bCompress);
    }

	public static byte[] Cmd_ecTextOut (int PosX, int PosY,
                                        String TTFPath,
									    int Size,
									    int Degree,
									    boolean Inverse,
									    boolean Underline,
									    boolean Strikeout,
									    String Data) {
        return Cmd_ecTextOut (PosX, PosY, TTFPath, Size, Degree, Inverse, Underline, Strikeout, Data, false);
    }

    public static byte[] Cmd_ecTextOut (int PosX, int PosY,
                                        String TTFPath,
                                        int Size,
                                        int Degree,
                                        boolean Inverse,
                                        boolean Underline,
                                        boolean Strikeout,
                                        String Data,
                                        boolean bCompress) {

        // Loads the font from TTFPath on each call; the rest matches the Typeface overload.
        Typeface txtfont = Typeface.createFromFile(TTFPath);
        return Cmd_putImage(PosX, PosY, drawText(txtfont,Size,Degree,Inverse,Underline,Strikeout,Data), bCompress);
    }
    public static boolean ecTextOut (   int PosX, int PosY,
                                        String TTFPath,
                                        int Size,
                                        int Degree,
                                        boolean Inverse,
                                        boolean Underline,
                                        boolean Strikeout,
                                        String Data) {
        return ecTextOut (PosX, PosY, TTFPath, Size, Degree, Inverse, Underline, Strikeout, Data, false);
    }

    public static boolean ecTextOut (   int PosX, int PosY,
                                        String TTFPath,
                                        int Size,
                                        int Degree,
                                        boolean Inverse,
                                        boolean Underline,
                                        boolean Strikeout,
                                        String Data,
                                        boolean bCompress) {
		Typeface txtfont = Typeface.createFromFile(TTFPath);
		return putImage(PosX, PosY, drawText(txtfont,Size,Degree,Inverse,Underline,Strikeout,Data), bCompress);
	}

    //Draw text to an image and download the image to the printer
	public static boolean ecTextDownload (Typeface typeface, 
									int Style, 
									int Size, 
									int Degree, 
									boolean Inverse, 
									boolean Underline, 
									boolean Strikeout, 
									String FileName, 
									String Data) {
		// Unlike Cmd_loadImage there is no ~MDELG line and no trailing CR LF, only the ~Eb header
		// followed by the BMP bytes.
		return sendFunction(Cmd_ecTextDownload(typeface,Style,Size,Degree,Inverse,Underline,Strikeout,FileName,Data));
	}
	public static byte[] Cmd_ecTextDownload (Typeface typeface, 
									int Style, 
									int Size, 
									int Degree, 
									boolean Inverse, 
									boolean Underline, 
									boolean Strikeout, 
									String FileName, 
									String Data) {
		Typeface txtfont = Typeface.create(typeface, Style);
		// BMPformat thresholds the rendered text at brightness 127 with no dithering.
		byte[] BMPdata = BMPformat(drawText(txtfont,Size,Degree,Inverse,Underline,Strikeout,Data));
		byte[] cmd = ("~Eb,"+FileName+","+BMPdata.length+"\r\n").getBytes();
		ByteBuffer combined = ByteBuffer.allocate(cmd.length+BMPdata.length);
		combined.put(cmd);
		combined.put(BMPdata);
		return combined.array();
	}

	public static boolean ecTextDownload (String TTFPath, 
									int Size, 
									int Degree, 
									boolean Inverse, 
									boolean Underline, 
									boolean Strikeout, 
									String FileName, 
									String Data) {
		return sendFunction(Cmd_ecTextDownload(TTFPath,Size,Degree,Inverse,Underline,Strikeout,FileName,Data));
	}
	public static byte[] Cmd_ecTextDownload (String TTFPath, 
									int Size, 
									int Degree, 
									boolean Inverse, 
									boolean Underline, 
									boolean Strikeout, 
									String FileName, 
									String Data) {
		Typeface txtfont = Typeface.createFromFile(TTFPath);
		byte[] BMPdata = BMPformat(drawText(txtfont,Size,Degree,Inverse,Underline,Strikeout,Data));
		byte[] cmd = ("~Eb,"+FileName+","+BMPdata.length+"\r\n").getBytes();
		ByteBuffer combined = ByteBuffer.allocate(cmd.length+BMPdata.length);
		combined.put(cmd);
		combined.put(BMPdata);
		return combined.array();
	}

	public static byte[] Cmd_ecTextOutWordWrap (int PosX, int PosY, 
                    Typeface typeface, 
                    int Style, 
                    int Size, 
                    int WrapWidth, 
                    int Degree, 
                    boolean Inverse,
                    boolean Underline, 
                    boolean Strikeout, 
                    String Data) {
        return Cmd_ecTextOutWordWrap(PosX,PosY,typeface,Style,Size,WrapWidth,Degree,Inverse,Underline,Strikeout,Data, false);
    }

    public static byte[] Cmd_ecTextOutWordWrap (int PosX, int PosY,
                                                Typeface typeface,
                                                int Style,
                                                int Size,
                                                int WrapWidth,
                                                int Degree,
                                                boolean Inverse,
                                                boolean Underline,
                                                boolean Strikeout,
                                                String Data,
                                                boolean bCompress) {
		Typeface txtfont = Typeface.create(typeface, Style);
        // drawText_WordWrap breaks lines at WrapWidth pixels, so before any rotation the image is
        // WrapWidth wide.
        return Cmd_putImage(PosX, PosY, drawText_WordWrap(txtfont,Size,WrapWidth,Degree,Inverse,Underline,Strikeout,Data), bCompress);
	}

    public static boolean ecTextOutWordWrap (int PosX, int PosY,
                                             Typeface typeface,
                                             int Style,
                                             int Size,
                                             int WrapWidth,
                                             int Degree,
                                             boolean Inverse,
                                             boolean Underline,
                                             boolean Strikeout,
                                             String Data) {
        return ecTextOutWordWrap(PosX, PosY, typeface, Style, Size, WrapWidth, Degree, Inverse, Underline, Strikeout, Data, false);
    }

    public static boolean ecTextOutWordWrap (int PosX, int PosY,
                                             Typeface typeface,
                                             int Style, int Size,
                                             int WrapWidth, int Degree,
                                             boolean Inverse,
                                             boolean Underline,
                                             boolean Strikeout,
                                             String Data,
                                             boolean bCompress) {
		Typeface txtfont = Typeface.create(typeface, Style);
		return putImage(PosX, PosY, drawText_WordWrap(txtfont,Size,WrapWidth,Degree,Inverse,Underline,Strikeout,Data), bCompress);
	}

    public static byte[] Cmd_ecTextOutWordWrap (int PosX, int PosY,
                                                String TTFPath,
                                                int Size,
                                                int WrapWidth,
                                                int Degree,
                                                boolean Inverse,
                                                boolean Underline,
                                                boolean Strikeout,
                                                String Data) {
        return Cmd_ecTextOutWordWrap(PosX,PosY,TTFPath,Size,WrapWidth,Degree,Inverse,Underline,Strikeout,Data,false);
    }

    public static byte[] Cmd_ecTextOutWordWrap (int PosX, int PosY,
                                                String TTFPath,
                                                int Size,
                                                int WrapWidth,
                                                int Degree,
                                                boolean Inverse,
                                                boolean Underline,
                                                boolean Strikeout,
                                                String Data,
                                                boolean bCompress) {
        Typeface txtfont = Typeface.createFromFile(TTFPath);
        return Cmd_putImage(PosX, PosY, drawText_WordWrap(txtfont,Size,WrapWidth,Degree,Inverse,Underline,Strikeout,Data), bCompress);
    }

    public static boolean ecTextOutWordWrap (   int PosX, int PosY,
                                                String TTFPath,
                                                int Size,
                                                int WrapWidth,
                                                int Degree,
                                                boolean Inverse,
                                                boolean Underline,
                                                boolean Strikeout,
                                                String Data) {
        return ecTextOutWordWrap(PosX, PosY, TTFPath, Size, WrapWidth, Degree, Inverse, Underline, Strikeout, Data, false);
    }

	public static boolean ecTextOutWordWrap (   int PosX, int PosY,
                                                String TTFPath,
                                                int Size,
                                                int WrapWidth,
                                                int Degree,
                                                boolean Inverse,
                                                boolean Underline,
                                                boolean Strikeout,
                                                String Data,
                                                boolean bCompress) {
		Typeface txtfont = Typeface.createFromFile(TTFPath);
		return putImage(PosX, PosY, drawText_WordWrap(txtfont,Size,WrapWidth,Degree,Inverse,Underline,Strikeout,Data), bCompress);
	}

	/**
	 * Asks for EEPROM entry 24 and maps its number through TPHWidth to 203, 300 or 600 dpi. A
	 * reply "EEPROM[24]=156\r\n" yields "156", TPH_4INCH_300 and so 300. It returns -1 when the
	 * send fails, nothing comes back, the marker is missing or the number matches no constant; a
	 * non-numeric value throws NumberFormatException.
	 */
	public static int getPrinterDPI() {
		if (sendCommand("~~INTERNALCOMMANDM5,24")) {
			String[] array = new String[1];
			if (read(array) != 0) {
				//EEPROM[24]=<value><CR><LF>
				if (array[0].contains("EEPROM[24]=")) {
					// Takes everything after the first '=' in the reply and strips CR LF and
					// surrounding spaces.
					String value = array[0].substring(array[0].indexOf("=") + 1).replace("\r\n", "").trim();

					TPHWidth tphWidth = TPHWidth.GetByValue(Integer.parseInt(value));
					if (tphWidth != null) {
						switch (tphWidth) {
							case TPH_2INCH_200:
							case TPH_4INCH_200:
							case TPH_4INCH_200_104:
							case TPH_6INCH_200:
							case TPH_8INCH_200:
								return 203;
							case TPH_2INCH_300:
							case TPH_4INCH_300:
							case TPH_6INCH_300:
							case TPH_8INCH_300:
								return 300;
							case TPH_4INCH_600:
								return 600;
							default:
								break;
						}
					}
				}
			}
		}
		return -1;
	}
	
	public static String getVersion() {
		return "1.0.4";
	}
	
	/**
	 * Scratch list shared by BMPformat, getshortbyte and getintbyte; BMPformat replaces it at the
	 * start of each call, so two BMP builds must not run at the same time.
	 */
	private static ArrayList<Byte> bmpbyteArray = null;
	/**
	 * Maps the number read from EEPROM entry 24 to a head group for getPrinterDPI; values are
	 * matched exactly.
	 */
	private enum TPHWidth {
		TPH_8INCH_300(324),
		TPH_8INCH_200(216),
		TPH_6INCH_300(248),
		TPH_6INCH_200(168),
		TPH_4INCH_600(312),
		TPH_4INCH_300(156),
		TPH_4INCH_200(108),
		TPH_4INCH_200_104(104),
		TPH_2INCH_300(84),
		TPH_2INCH_200(54);

		private int value;

		private TPHWidth(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Linear scan returning the first constant with that value, or null when none matches.
		 */
		public static TPHWidth GetByValue(int value) {
			for (TPHWidth tph: TPHWidth.values()) {
				if (tph.getValue() == value)
					return tph;
			}
			return null;
		}
	}
	/**
	 * Writes a complete one-bit BMP: a 14-byte file header, a 40-byte info header and a two-entry
	 * palette make the 62-byte offset, then rows bottom-up, each padded to a multiple of four
	 * bytes. A pixel brighter than 127 becomes bit 1, which the palette maps to white, and
	 * anything else bit 0, black. A 20 by 10 image gives 3 data bytes padded to 4 per row, 40
	 * pixel bytes and a FileSize of 102.
	 */
	private static byte[] BMPformat (final Bitmap bitmap) {
		// ==============================================================
		// Convert the bitmap to a 1-bit BMP file
		// ==============================================================
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		int imgSize, FileSize,  DataOffset ;
		int InfoSize, Reserved, Compression, BMPDataSize;
		int H_R, V_R, UsedColor, ImportantColors;
		int P1,P2, wByte;
		int BMPWidth, BMPHeight;
		short Identifier, Planes, BitsPerPixel;

		wByte = width/8 + (width%8!=0? 1:0);

		// Adds 4 minus the remainder: 3 bytes become 4, width 33 needs 5 bytes which become 8, and
		// 8 stays 8.
		if ((wByte)%4 != 0) {	//* BMP requires 4 byte alignment */
			wByte += 4-((width/8 + (width%8!=0? 1:0))%4);
		}

		int[] pixels = new int[width*height];

		bitmap.getPixels(pixels,0,width,0,0,width,height);

		for(int h=0; h<height; h++){
			for(int w=0; w<width; w++){
				// Overwrites the copied pixels with 0 or 1 so the packing loops can shift them
				// straight into place.
				pixels[(h*width) + w] = pixelBrightness(pixels[(h*width) + w]) > 127 ? 1:0;
			}
		}

		bmpbyteArray = new ArrayList<Byte>();
		//========== BMP Header ==========
		imgSize = wByte * height;				//圖片大小
		Identifier = 0x4D42;					//標誌字（Identifier） 0x4D42 == "BM"
		getshortbyte(Identifier);
		FileSize = imgSize + 62;				//檔案大小 (62byte + image Size)
		getintbyte(FileSize);
		Reserved = 0;							//保留，必須設置為0
		getintbyte(Reserved);
		DataOffset = 62;						//起始位置。
		getintbyte(DataOffset);
		//========== Bitmap Info ==========
		InfoSize = 40;							//本資訊頭（DIB）大小
		getintbyte(InfoSize);
		BMPWidth = width;						//寬度
		getintbyte(BMPWidth);
		BMPHeight = height;						//高度
		getintbyte(BMPHeight);
		Planes = 1;								//BMP圖片層數(一般唯一值為1)
		getshortbyte(Planes);
		BitsPerPixel = 1;						//每像素下的位元數
		getshortbyte(BitsPerPixel);
		Compression = 0;						//壓縮格式 *
		getintbyte(Compression);
		BMPDataSize = imgSize;					//點陣編碼區資料大小
		getintbyte(BMPDataSize);
		H_R = 0;								//水平解析度(尺寸/像素)
		getintbyte(H_R);
		V_R = 0;								//垂直解析度(尺寸/像素)
		getintbyte(V_R);
		UsedColor = 0;							//顏色索引數，0 表示使用全部顏色
		getintbyte(UsedColor);
		ImportantColors = 0;					//重要顏色數，0 表示都重要
		getintbyte(ImportantColors);

		//========== Color Table ==========
		//RGB_quad(調色盤)->{B G R reserved}: black, white
		P1 = 0;
		getintbyte(P1);
		P2 = 0xFFFFFF;
		getintbyte(P2);

		//========== Bitmap Data (bottom-up) ==========
		for (int h=height-1; h>=0; h--) {
			byte rawbyte;
			// Whole bytes first, leftmost pixel in the highest bit; bits 1,0,1,1,0,0,0,0 give
			// 0xB0.
			for (int bytes = 0; bytes<width/8; bytes++) {
				rawbyte = 0;
				for (int bit=0; bit < 8; bit++) {
					rawbyte |= (pixels[(h*width) + bytes*8 + bit] << (7-bit));
				}
				bmpbyteArray.add(rawbyte);
			}
			// The partial last byte keeps its pixels in the high bits and zeros below.
			if (width%8 != 0){
				rawbyte = 0;
				for (int bit=0; bit<width%8; bit++) {
					rawbyte |= (pixels[(h*width) + ((width/8)*8) + bit] << (7-bit));
				}
				bmpbyteArray.add(rawbyte);
			}
			for (int bytes=0; bytes < wByte - (width/8 + (width%8!=0? 1:0)); bytes++) {	//補齊四B
				bmpbyteArray.add((byte) 0);
			}
		}

		byte[] BMPbytes = new byte[bmpbyteArray.size()];
		for (int i=0; i<BMPbytes.length; i++) {
			BMPbytes[i] = bmpbyteArray.get(i);
		}

		return BMPbytes;
	}
	// little-endian 16-bit value
	private static void getshortbyte(short x) {
		// Low byte first, as BMP fields are little-endian; 0x4D42 goes out as 0x42 then 0x4D.
		bmpbyteArray.add((byte) (x & 0xff));
		bmpbyteArray.add((byte) ((x >> 8) & 0xff));
	}
	// little-endian 32-bit value
	private static void getintbyte(int x) {
		bmpbyteArray.add((byte) (x & 0xff));
		bmpbyteArray.add((byte) ((x >> 8) & 0xff));
		bmpbyteArray.add((byte) ((x >> 16) & 0xff));
		bmpbyteArray.add((byte) ((x >> 24) & 0xff));
	}

	/**
	 * Chunk size for USB bulk sends; sendFunction splits larger buffers into pieces of this size.
	 */
	private static int USB_Max_Size = 16384;
	//===== Barcode/QRCode Parameter=========================================================================//
	public enum BarCodeType {
		Code39_Extended ("BA"),
		Code39_ExtendedCheck ("BA2"),
		Code39 ("BA3"),
		Code39_Check ("BA4"),
		Code39_ExtendedCheckS ("BA5"),
		Code39_ExtendedS ("BA6"),
		Logmars ("BA7"),
		EAN8 ("BB"),
		EAN8_Add2 ("BC"),
		EAN8_Add5 ("BD"),
		EAN13 ("BE"),
		EAN13_Add2 ("BF"),
		EAN13_Add5 ("BG"),
		UPCA ("BH"),
		UPCA_Add2 ("BI"),
		UPCA_Add5 ("BJ"),
		UPCE ("BK"),
		UPCE_Add2 ("BL"),
		UPCE_Add5 ("BM"),
		I2of5 ("BN"),
		I2of5_CheckDigit ("BN2"),
		I2of5_CheckDigitNoRead ("BN3"),
		I2of5_Standard ("BN4"),
		I2of5_Industrial ("BN5"),
		Codabar ("BO"),
		Code93 ("BP"),
		Code128_Auto ("BQ"),
		Code128_Subset ("BQ2"),
		ISBT ("BQI"),
		UCC_128 ("BR"),
		PostNET ("BS"),
		Plant11_13 ("BS1"),
		JPPostnet ("BS2"),
		ITF14 ("BT"),
		EAN128 ("BU"),
		RPS128 ("BV"),
		HIBC ("BX"),
		MSI_1MOD10 ("BY"),
		MSI_2MOD10 ("BY2"),
		MSI_1MOD1110 ("BY3"),
		MSI_NoDigitCheck ("BY4"),
		I2of5_ShippingBearerBars ("BZ"),
		UCC_EAN128_KMART ("B1"),
		UCC_EAN128_RANDOM ("B2"),
		Telepen ("B3"),
		FIM ("B4"),
		Plessey ("B7"),
		GermanPost ("B001");

		private String cm;

		private BarCodeType (String t) {
			cm = t;
		}

		public String getType() {
			return cm;
		}
	}
	private LinkedHashMap<BarCodeType, String> Bar1DType = new LinkedHashMap<BarCodeType, String>() {
		{
			put(BarCodeType.Code39_Extended, "BA");
			put(BarCodeType.Code39_ExtendedCheck, "BA2");
			put(BarCodeType.Code39, "BA3");
			put(BarCodeType.Code39_Check, "BA4");
			put(BarCodeType.Code39_ExtendedCheckS, "BA5");
			put(BarCodeType.Code39_ExtendedS, "BA6");
			put(BarCodeType.Logmars, "BA7");
			put(BarCodeType.EAN8, "BB");
			put(BarCodeType.EAN8_Add2, "BC");
			put(BarCodeType.EAN8_Add5, "BD");
			put(BarCodeType.EAN13, "BE");
			put(BarCodeType.EAN13_Add2, "BF");
			put(BarCodeType.EAN13_Add5, "BG");
			put(BarCodeType.UPCA, "BH");
			put(BarCodeType.UPCA_Add2, "BI");
			put(BarCodeType.UPCA_Add5, "BJ");
			put(BarCodeType.UPCE, "BK");
			put(BarCodeType.UPCE_Add2, "BL");
			put(BarCodeType.UPCE_Add5, "BM");
			put(BarCodeType.I2of5, "BN");
			put(BarCodeType.I2of5_CheckDigit, "BN2");
			put(BarCodeType.I2of5_CheckDigitNoRead, "BN3");
			put(BarCodeType.I2of5_Standard, "BN4");
			put(BarCodeType.I2of5_Industrial, "BN5");
			put(BarCodeType.Codabar, "BO");
			put(BarCodeType.Code93, "BP");
			put(BarCodeType.Code128_Auto, "BQ");
			put(BarCodeType.Code128_Subset, "BQ2");
			put(BarCodeType.ISBT, "BQI");
			put(BarCodeType.UCC_128, "BR");
			put(BarCodeType.PostNET, "BS");
			put(BarCodeType.Plant11_13, "BS1");
			put(BarCodeType.JPPostnet, "BS2");
			put(BarCodeType.ITF14, "BT");
			put(BarCodeType.EAN128, "BU");
			put(BarCodeType.RPS128, "BV");
			put(BarCodeType.HIBC, "BX");
			put(BarCodeType.MSI_1MOD10, "BY");
			put(BarCodeType.MSI_2MOD10, "BY2");
			put(BarCodeType.MSI_1MOD1110, "BY3");
			put(BarCodeType.MSI_NoDigitCheck, "BY4");
			put(BarCodeType.I2of5_ShippingBearerBars, "BZ");
			put(BarCodeType.UCC_EAN128_KMART, "B1");
			put(BarCodeType.UCC_EAN128_RANDOM, "B2");
			put(BarCodeType.Telepen, "B3");
			put(BarCodeType.FIM, "B4");
			put(BarCodeType.Plessey, "B7");
			put(BarCodeType.GermanPost, "B001");
		}
	};
	private LinkedHashMap<String, String> Barcode_GS1 = new LinkedHashMap<String, String>() {
		{
			put("Omnidirectional", "B50");
			put("Truncated", "B51");
			put("Stacked", "B52");
			put("Stacked Omnidir", "B53");
			put("Limited", "B54");
			put("Expanded", "B55");
			put("Expanded Stacked", "B56");
		}
	};
	/**
	 * The ordinal becomes the digit after B5, so the declared order is part of the command.
	 */
	public enum BarGS1Type {
		Omnidir,
		Truncated,
		Stacked,
		Stacked_Omnidir,
		Limited,
		Expanded,
		Expanded_Stacked,
	}
	/**
	 * Sent by ordinal: None is 0 and Top_Right 6.
	 */
	public enum Readable {
		None,
		Bottom_Left,
		Top_Left,
		Bottom_Centered,
		Top_Centered,
		Bottom_Right,
		Top_Right
	}
	/**
	 * Selects the black-and-white reduction: None thresholds at mid-gray, Cluster and Dipersed
	 * compare against the 6 by 6 and 8 by 8 masks, Diffusion spreads error to neighbours.
	 */
	public enum ImageDithering {
		None,
		Cluster,
		Dipersed,
		Diffusion
	}

	private LinkedHashMap<String, String> Barcode_Maxicode = new LinkedHashMap<String, String>() {
		{
			put("Mode 2", "2");
			put("Mode 3", "3");
			put("Mode 4", "4");
			put("Mode 6", "6");
		}
	};
	/**
	 * The constant name is written into the A command as the font name.
	 */
	public enum InternalFontID {
		A, B, C, D, E, F, G, H, I, J
	}
	public enum AsianFontID {
		Z1, Z2, Z3, Z4
	}
	public enum DownloadFontID {
		None, A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z
	}
	/**
	 * The constant name is passed to String.getBytes as the charset name.
	 */
	public enum AsiaEncoding {
		BIG5,
        GB2312,
        SJIS,
        EUC_KR
	}

	//====== Status codes
	private HashMap<String, String> CheckTable = new HashMap<String, String>() {
		{
			// Keys include the trailing CR LF, the same form as a raw CheckStatus reply such as
			// "00\r\n"; codes 01 and 02 share one text.
			put("00\r\n", "Ready");
			put("01\r\n", "Media Empty or Media Jam");
			put("02\r\n", "Media Empty or Media Jam");
			put("03\r\n", "Ribbon Empty");
			put("04\r\n", "Printhead Up ( Open )");
			put("05\r\n", "Rewinder Full");
			put("06\r\n", "File System Full");
			put("07\r\n", "File Name Not Found");
			put("08\r\n", "Duplicate Name");
			put("09\r\n", "Syntax Error");
			put("10\r\n", "Cutter JAM");
			put("11\r\n", "Extended Memory Not Found");
			put("20\r\n", "Pause");
			put("21\r\n", "In Setting Mode");
			put("22\r\n", "In Keyboard Mode");
			put("50\r\n", "Printer is Printing");
			put("60\r\n", "Data in Process");
		}
	};

	///////////// private value  /////////////
	//default Bluetooth UUID

	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Fetched again by each openBT and set back to null by closeBT.
	 */
	private static BluetoothAdapter btAdapter = null;
	private static BluetoothSocket btSocket = null;
	private static BluetoothSocket btSocketis = null;
	/**
	 * A non-null WFsocket is what close() takes as an open WiFi link.
	 */
	private static Socket WFsocket = null;
	private static SocketAddress WFaddress = null;
	private static InetAddress server = null;
	/**
	 * Default port; openWiFi overwrites it from each address.
	 */
	private static int port = 9100;

	/**
	 * Non-null while a BLE helper exists; close() disconnects it when no socket is set.
	 */
	private static Bluetooth_LE bluetooth_le = null;

	private static UsbManager usbManager = null;
	private static UsbDevice usbDevice = null;
	private static UsbInterface usbInterface = null;
	/**
	 * Opened lazily by sendFunction or close() and reused by later sends and reads until closeUSB.
	 */
	private static UsbDeviceConnection usbDeviceConnection = null;
	/**
	 * Bulk endpoints chosen by set_USB; OUT carries sends and IN carries reads.
	 */
	private static UsbEndpoint USB_IN = null, USB_OUT = null;
	private static PendingIntent pendingIntent;
	////////////////////////////////////////
	
	private static boolean openWiFi (String address) {	// WiFi connection		
		try {
			// read IP and port
			String[] ip_port = address.split(":");
			if (ip_port.length == 2)	// for set ip:port
				port = Integer.parseInt(ip_port[1]);
			else
				port = 9100;	// default port 9100		

			// getByName may do a DNS lookup, which blocks the calling thread.
			server = InetAddress.getByName(ip_port[0]);
			if (verboseEnabled) {Log.e(TAG, "InetAddress:" + server);}

		} catch (IOException e) {
            if (verboseEnabled) { Log.e(TAG, " Socket creation failed." , e);}
			e.printStackTrace();
			if (verboseEnabled) {Log.e(TAG, "+++ WifiAdapter.getDefaultAdapter +++");}
			return false;
		}

		try {
			if (verboseEnabled) { Log.e(TAG, "+ ABOUT TO SAND SOMETHING TO SERVER +"); }
			WFsocket = new Socket();
			// The send buffer is set to 1024 bytes before connecting; connect is given no timeout,
			// so it waits as long as the system allows.
			WFsocket.setSendBufferSize(1024);
			WFsocket.connect(new InetSocketAddress(server, port));
			if (verboseEnabled) { Log.e(TAG, "Socket to " + address + " is created"); }
		} catch (IOException e) {
			if (verboseEnabled) { Log.e(TAG, "Socket creation failed.", e); }
			// Closes the unconnected socket before reporting failure.
			try { WFsocket.close(); } catch (IOException ce) {}
			return false;
		}

		try {
			// Both streams go into the shared fields that sendFunction and ReadFunction use while
			// connected is true.
			goutStream = WFsocket.getOutputStream();
			mmInStream = WFsocket.getInputStream();
		} catch (IOException e) {
			if (verboseEnabled) { Log.e(TAG, "ON RESUME: Output&Input stream creation failed.", e); }
			return false;
		}

		if (debugEnabled) { Log.d(TAG, "Output&Input stream are created.");	}

		return true;
	}
	
	/**
	 * Connects over RFCOMM with the fixed service UUID, secure or insecure as Insb says, and
	 * stores the socket's streams for the shared send and read paths. One call sets only one of
	 * btSocket and btSocketis.
	 */
	private static boolean openBT(String address) {
		if(btAdapter != null)
			btAdapter = null;

		if (verboseEnabled) {Log.e(TAG, "Bluetooth address: "+address);}
		if (verboseEnabled) {Log.e(TAG, "+++ BluetoothAdapter.getDefaultAdapter +++");}
		// getRemoteDevice expects a colon-separated hardware address in upper case and throws
		// IllegalArgumentException otherwise.
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = btAdapter.getRemoteDevice(address);

		if (verboseEnabled) { Log.e(TAG, "+ ABOUT TO SAND SOMETHING TO SERVER +"); }

		try {
			if (Insb) {
				btSocketis = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
			} else {
				btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
			}
		} catch (IOException e) {
			if (verboseEnabled) { Log.e(TAG, " Socket creation failed.", e); }
			return false;
		}

		// An ongoing discovery slows down the RFCOMM connect, so it is stopped first.
		btAdapter.cancelDiscovery();

		try {
			if (Insb) {
				// connect() blocks until the link is up or fails.
				btSocketis.connect();
				if (verboseEnabled) { Log.e(TAG, "InscureBT connection established, data transfer link open."); }
			} else {
				btSocket.connect();
				if (verboseEnabled) { Log.e(TAG, "BT connection established, data transfer link open."); }
			}
		} catch (IOException e) {
			if (verboseEnabled) { Log.e(TAG, "Unable to create socket during connection failure", e); }
			// On failure the socket just created is closed, picked by the same Insb test.
			try { if (Insb) btSocketis.close(); else btSocket.close(); } catch (IOException ce) {}
			return false;
		}

		try {
			if (Insb) {
				goutStream = btSocketis.getOutputStream();
				mmInStream = btSocketis.getInputStream();
			} else {
				goutStream = btSocket.getOutputStream();
				mmInStream = btSocket.getInputStream();
			}
		} catch (IOException e) {
			if (debugEnabled) { Log.e(TAG, "ON RESUME: Output&Input stream creation failed.", e); }
			return false;
		}
		if (debugEnabled) { Log.d(TAG, "Output&Input stream are created."); }
		return true;
	}

	/**
	 * Finds an attached device with vendor 6495 and product 1, picks its printer-class interface
	 * and bulk IN and OUT endpoints, and asks for permission if needed. It returns true as soon as
	 * an interface is set, whether or not both endpoints were found; the device connection is
	 * opened later by sendFunction or close().
	 */
	private static boolean set_USB() {
		// get USBManager instance
		usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		
		if (usbManager == null) {
			if (verboseEnabled) {Log.d(TAG, "USB Manager is null");}
			return false;
		}
		HashMap<String, UsbDevice> usbDeviceHashMap;
		
		// get the HashMap of USB devices
		usbDeviceHashMap = usbManager.getDeviceList();

		if (!usbDeviceHashMap.isEmpty()) {
			if(verboseEnabled){Log.d(TAG, "USB HashMap has Key & Value");}
			for (UsbDevice d : usbDeviceHashMap.values()) {
				if (d.getProductId() == 1 && d.getVendorId() == 6495) {
					usbDevice = d;
					if(verboseEnabled){Log.d(TAG, "Get The Device");}
					break;
				}
			}
		}
		if (usbDevice != null) {
			// If no interface passes the printer test, usbInterface is left as the last one
			// examined.
			for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
				usbInterface = usbDevice.getInterface(i);
				//interface Class(Printer Device)					= 7
				//interface subClass(Printer_streaming transport)	= 1
				//interface Protocol: 2(Bi-directional transport)
				//Vendor: 6495 Product: 1
				if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && usbInterface.getInterfaceSubclass() == 1 && usbInterface.getInterfaceProtocol() == 2) {
					break;
				}
			}
			if(verboseEnabled){Log.d(TAG, "Found the Interface");}

			// requestPermission returns at once and the user's answer arrives later as a broadcast
			// to this action; set_USB does not wait, so a first send can run before permission is
			// granted.
			if(!usbManager.hasPermission(usbDevice)) {
				String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
				pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
				usbManager.requestPermission(usbDevice, pendingIntent);
			}

			/* Get UsbEndpoint*/
			if (usbInterface != null) {
				for (int i=0; i < usbInterface.getEndpointCount(); i++) {
					UsbEndpoint ep = usbInterface.getEndpoint(i);
					// Only bulk endpoints are taken; when several share a direction, the last one
					// listed wins.
					if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						if (ep.getDirection() == UsbConstants.USB_DIR_IN)
							USB_IN = ep;
						if (ep.getDirection() == UsbConstants.USB_DIR_OUT)
							USB_OUT = ep;
					}
				}
				if (USB_IN != null && USB_OUT != null) {
					if (verboseEnabled) Log.d(TAG, "Endpoint set success");
				}
				return true;
			}
			return false;
		}
		return false;
	}
	
	/**
	 * Closes the socket and clears the WiFi fields; if close throws, it returns false and the
	 * fields stay set.
	 */
	private static boolean closeWiFi() throws IOException{
		try {
			if (debugEnabled) { Log.d(TAG, "closeWiFi"); }

			WFsocket.close();
			WFsocket = null;
			WFaddress = null;
			connected = false;
			return true;
		} catch (IOException e) {
			if (debugEnabled) { Log.e(TAG, "ON RESUME: Output stream creation failed.", e); }
		}
		return false;
	}	
	
	/**
	 * Closes whichever socket the current Insb names, then drops the adapter reference.
	 */
	private static boolean closeBT() throws IOException{
		try {
			if (debugEnabled) { Log.d(TAG, "close Bluetooth"); }
			if (Insb) {
				btSocketis.close();
				btSocketis = null;
			} else {
				btSocket.close();
				btSocket = null;
			}
		
			btAdapter = null;
			connected = false;
			return true;
		} catch (IOException e) {
			if (verboseEnabled) { Log.e(TAG, "ON RESUME: Output stream creation failed.", e); }
		}
		return false;
	}
	
	/**
	 * Closes the connection and clears the manager, device and interface, so the next USB open
	 * repeats discovery; close() makes sure a connection exists before calling this.
	 */
	private static boolean closeUSB() {
		usbDeviceConnection.close();
		if (usbDeviceConnection != null)
			usbDeviceConnection = null;
		if (usbDevice != null)
			usbDevice = null;
		if (usbInterface != null)
			usbInterface = null;
		if (usbManager != null)
			usbManager = null;
		if (usbConnected)
			usbConnected = false;
		return true;
	}

	/**
	 * Calls DisconnectBLE on the helper and drops it, reporting true whatever the helper did.
	 */
	private static boolean closeBLE() {
		bluetooth_le.DisconnectBLE();
		bluetooth_le = null;
		bleConnected = false;
		return true;
	}

	/**
	 * Writes one buffer to the active link, checking WiFi or classic Bluetooth first, then USB,
	 * then BLE, and returns false when none is open. Socket links get a single blocking write, USB
	 * gets chunked bulk transfers with resends, and BLE is handed to BLESend.
	 */
	private static boolean sendFunction(byte[] sendbyte) {
		if (connected) {
			try {
				goutStream.write(sendbyte);
				return true;
			} catch (IOException e) {
				if (verboseEnabled) { Log.e(TAG, "ON RESUME: Exception during write.", e); }
				return false;
			}

		} else if (usbConnected) {
			byte[] send;
			byte[] send_retry;
			// The USB connection is opened on the first send and reused afterwards.
			if (usbDeviceConnection == null) {
				usbDeviceConnection = usbManager.openDevice(usbDevice);
			}
			// claimInterface with force true detaches a kernel driver bound to the interface; it
			// runs on every send.
			if (usbDeviceConnection != null && usbDeviceConnection.claimInterface(usbInterface, true)) {
				// large data is sent in chunks of USB_Max_Size bytes
				if (sendbyte.length > USB_Max_Size) {
					// 40000 bytes gives sendtimes 2 and lasttimes 7232, so chunks of 16384, 16384
					// and 7232; 32768 bytes gives lasttimes 0 and the third pass returns true at
					// once.
					int sendtimes = sendbyte.length / USB_Max_Size;
					int lasttimes = sendbyte.length % USB_Max_Size;

					for (int times=0; times <= sendtimes; times++) {
						int num = 0;
						if (times != sendtimes) {
							send = new byte[USB_Max_Size];
							for (int i=USB_Max_Size*times; i<USB_Max_Size*times+USB_Max_Size; i++) {
								send[num++] = sendbyte[i];
							}
						} else {
							if (times == sendtimes && lasttimes > 0) {
								send = new byte[lasttimes];
								for (int i = USB_Max_Size*times; i < USB_Max_Size*times+lasttimes; i++) {
									send[num++] = sendbyte[i];
								}
							} else return true;
						}

						// Each transfer waits up to 300 ms and returns the bytes taken or a
						// negative value on failure.
						int nSentByte = usbDeviceConnection.bulkTransfer(USB_OUT, send, send.length, 300);
						if (nSentByte != send.length) {
							// A negative first result aborts; a partial one, 0 included, moves on
							// to resending the rest.
							if (nSentByte < 0) return false;
							// resend the remainder until all bytes are out
							send_retry = new byte[(send.length-nSentByte)];
							System.arraycopy(send, nSentByte, send_retry, 0, send_retry.length);

							// Resends only the part still unsent, trimming the buffer by the
							// accepted count each round and pausing 500 ms between attempts. The
							// loop ends when one transfer takes the whole remainder, and the send
							// fails when a transfer fails or takes nothing.
							while((nSentByte = usbDeviceConnection.bulkTransfer(
									USB_OUT, send_retry, send_retry.length, 300)) != send_retry.length) {
								if (nSentByte <= 0) return false;
								byte[] send_temp = new byte[send_retry.length];
								System.arraycopy(send_retry, 0, send_temp, 0, send_retry.length);

								send_retry = new byte[(send_temp.length-nSentByte)];
								System.arraycopy(send_temp, nSentByte, send_retry, 0, send_retry.length);
								try {
									Thread.sleep(500);
								} catch (Exception e) {}
							}
						}
					}

				} else {
					// Buffers up to USB_Max_Size go in one transfer with the same partial-send
					// handling as a chunk.
					int nSentByte = usbDeviceConnection.bulkTransfer(USB_OUT, sendbyte, sendbyte.length, 300);
					if (nSentByte != sendbyte.length) {
						if (nSentByte < 0) return false;
						send_retry = new byte[(sendbyte.length-nSentByte)];
						System.arraycopy(sendbyte, nSentByte, send_retry, 0, send_retry.length);

						while((nSentByte = usbDeviceConnection.bulkTransfer(
								USB_OUT, send_retry, send_retry.length, 300)) != send_retry.length) {
							if (nSentByte <= 0) return false;
							byte[] send_temp = new byte[send_retry.length];
							System.arraycopy(send_retry, 0, send_temp, 0, send_retry.length);

							send_retry = new byte[(send_temp.length-nSentByte)];
							System.arraycopy(send_temp, nSentByte, send_retry, 0, send_retry.length);
							try {
								Thread.sleep(500);
							} catch (Exception e) {}
						}
					}
				}
				// Reached once every chunk, or the single transfer, has gone out in full.
				return true;
			}
			return false;
		} else if (bleConnected) {
			return bluetooth_le.BLESend(sendbyte);
		}
		return false;
	}

	/**
	 * Collects one reply from the active link: socket links are polled until they fall quiet, USB
	 * reads bulk transfers into a 64 KB buffer, and BLE defers to BLERead. It returns null when a
	 * socket link yields nothing or no link is open.
	 */
	private static byte[] ReadFunction() {
		byte[] rec = new byte[65536];

		if (connected) {
			// read until no data arrives for 5 polls of 200 ms
			int count = 0;
			int len;
			try {
				byte[] temp = new byte[0];
				while (count < 5) {
					// available() gives the bytes readable without blocking; new data resets the
					// idle counter, so the loop ends about one second after the last data and
					// takes at least that long when nothing comes. This log line is not gated by
					// the debug flags.
					if ((len = mmInStream.available()) > 0 ) {
						Log.d(TAG, Integer.toString(len));
						byte[] getbyte = new byte[len];
						mmInStream.read(getbyte);
						// Appends the new bytes by copying both parts into a fresh buffer.
						ByteBuffer bb = ByteBuffer.allocate(temp.length + getbyte.length);
						bb.put(temp);
						bb.put(getbyte);
						temp = bb.array();
						count = 0;
					} else {
						Thread.sleep(200);
						count++;
					}
				}
				// An empty result becomes null so read() and readByte() report 0.
				return temp.length != 0 ? temp : null;
			} catch (IOException | InterruptedException e) {
				return null;
			}
		}
		if (usbConnected) {
			ArrayList<Byte> bytesArray = new ArrayList<Byte>();
			byte[] getByte;
			int count;
			// If no connection is open or the interface cannot be claimed, the USB path falls
			// through to the final return null.
			if (usbDeviceConnection != null && usbDeviceConnection.claimInterface(usbInterface, true)) {
				boolean wait = true;
				while (wait) {

					// Each transfer waits up to 2000 ms; a negative result ends the loop and the
					// gathered bytes are returned, possibly as an empty array.
					if (( count = usbDeviceConnection.bulkTransfer(USB_IN, rec, rec.length, 2000))>-1) {
						// bytes serves only for its length; the data is copied from rec.
						byte[] bytes = new byte[count];

						for (int i=0; i<bytes.length; i++) {
							bytesArray.add(rec[i]);	//autoboxing
						}
					} else break;
				}
				getByte = new byte[bytesArray.size()];
				for (int i=0; i<getByte.length; i++) {
					getByte[i] = bytesArray.get(i);
				}
				return getByte;
			}
		} else if (bleConnected) {
			// The BLE helper's result is returned as is.
			return bluetooth_le.BLERead();
		}
		return null;
	}

	/**
	 * Does one read into a fresh 64 KB static buffer, closes datastream and returns the byte count,
	 * or 0 when the file is empty or the read throws. Callers copy that many bytes out of buf.
	 */
	private static int readFileonce() {
		try {
			buf = new byte[65536];
			return Math.max(datastream.read(buf), 0);
		} catch (IOException e) {
			return 0;
		} finally {
			try { datastream.close(); } catch (IOException e) {}
		}
	}
	//灰度(Gray Level): 以平均法粗略計算 R、G、B 的平均值
	private static int GetGrayLevel(int pixel) {	//8位元0~255
		// A pixel that is exactly 0, fully transparent black, counts as white, so uncovered
		// corners of rotated text images stay light in the diffusion path.
		if ((pixel & 0xffffffff) == 0)
			return 255;

		int red = (pixel & 0xff0000) >> 16;
		int green = (pixel & 0x00ff00) >> 8;
		int blue = pixel & 0x0000ff;

		// Plain average of the channels with alpha ignored: 0xff808080 gives 128 and pure red 85.
		int graycolor = (red + green + blue) / 3;		//可以設定灰度越低，顏色越接近黑色。

		if (graycolor > 255) graycolor = 255;
		return graycolor;
	}

	/**
	 * Computes luminance with 0.299, 0.587 and 0.114 weights plus 0.5 for rounding, then compares
	 * it with mid-gray or a mask entry picked by the pixel's position modulo the mask size,
	 * returning opaque black or opaque white. Pure red gives about 76.7, so None makes it black.
	 */
	private static int GetGrayDither(int pixel, int widthIter, int heightIter, ImageDithering dither) {	//8位元0~255
		// An exact 0 returns white, as in GetGrayLevel.
		if ((pixel & 0xffffffff) == 0)
			return 0xffffffff;

		float red = (pixel & 0xff0000) >> 16;
		float green = (pixel & 0x00ff00) >> 8;
		float blue = pixel & 0x0000ff;

		float graycolor = (float) (red * 0.299 + green * 0.587 + blue * 0.114 + 0.5);
		switch (dither) {
			case None :
				if (graycolor >= 127.5)
					graycolor = 255;
				else
					graycolor = 0;
				break;
			case Cluster :
				// The mask repeats every 6 pixels in both directions.
				if (graycolor >= ClusterMask[heightIter % 6][widthIter % 6])
					graycolor = 255;
				else
					graycolor = 0;
				break;
			case Dipersed :
				if (graycolor >= DispersMask[heightIter % 8][widthIter % 8])
					graycolor = 255;
				else
					graycolor = 0;
				break;
		}
		return (((int)graycolor << 16) | (0xff000000) | ((int)graycolor << 8) | (int)graycolor);
	}

	private static int pixelBrightness(int red, int green, int blue) {
		int brightness = (red + green + blue)/3;
		return brightness;
	}

	/**
	 * Average of R, G and B ignoring alpha, so a fully transparent 0 pixel reads as black here;
	 * the packers and BMPformat compare the result with 127.
	 */
	private static int pixelBrightness(int pixel) {
		int red = (pixel & 0xff0000) >> 16;
		int green = (pixel & 0x00ff00) >> 8;
		int blue = pixel & 0x0000ff;

		int brightness = (red + green + blue)/3;
		return brightness;
	}

	//=============================================
	// Ordered dithering masks
	//=============================================
	static float DispersMask[][] = {
	{3,231,44,212,5,216,34,198},
	{113,51,175,105,118,55,161,93},
	{25,184,13,250,28,188,16,236},
	{148,81,130,66,152,85,135,70},
	{8,221,37,202,1,226,41,207},
	{122,58,166,97,109,48,170,101},
	{31,193,19,240,22,179,10,245},
	{157,89,139,73,143,77,126,62},
	};
	/**
	 * Threshold tables in the gray range 0 to 255, read as [y % 6][x % 6] for Cluster and [y %
	 * 8][x % 8] for Dipersed.
	 */
	static float ClusterMask[][] = {
	{115,144,129,107,79,93},
	{159,239,222,66,8,18},
	{175,190,206,53,41,29},
	{100,73,86,122,152,137},
	{59,3,13,167,247,230},
	{47,35,23,183,198,214},
	};

	/**
	 * Makes an opaque gray copy by averaging R, G and B; only a pixel exactly 0 is replaced by
	 * white first, so partly transparent pixels keep their color values.
	 */
	private static Bitmap toGrayBitmap(Bitmap src) {
		int[] pixels = new int[src.getHeight() * src.getWidth()];
		src.getPixels(pixels, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());

		for (int h=0; h<src.getHeight(); h++){
			for (int w=0; w<src.getWidth(); w++){
				//== 將透明色轉白
				if (pixels[(h*src.getWidth())+w] == 0) {
					pixels[(h*src.getWidth())+w] = Color.WHITE;
				}
				int ARGB = pixels[(h*src.getWidth())+w];
				int R = (ARGB & 0xff0000) >> 16;				//0~255
				int G = (ARGB & 0x00ff00) >> 8;
				int B = ARGB & 0x0000ff;

				int gray = (R + G + B)/3;

				pixels[(h*src.getWidth())+w] = 0xff000000 | ((gray) << 16) | ((gray) << 8) | (gray);	//出圖
			}
		}
		Bitmap nBitmap = Bitmap.createBitmap(pixels, 0, src.getWidth(), src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

		return nBitmap;
	}

	/**
	 * Same single 64 KB read as Cmd_printCmdFile; a missing file is logged and the
	 * FileNotFoundException passed on.
	 */
	private static byte[] ImageFile(String picPath) throws FileNotFoundException {
		try {
			datastream = new FileInputStream(new File(picPath));
			byte[] getFileByte = new byte[readFileonce()];
			for (int i=0; i<getFileByte.length; i++) {
				getFileByte[i] = buf[i];
			}
			return getFileByte;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Sizes the bitmap to the measured text width and ascent plus descent, draws the text with its
	 * baseline at the ascent so nothing is clipped at the top, then rotates. Inverse draws white
	 * text on black. With a non-zero Degree the result is the rotated bounding box, 90 degrees
	 * swapping width and height, and uncovered corners are transparent. Empty Data gives width 0,
	 * which createBitmap rejects with IllegalArgumentException.
	 */
	public static Bitmap drawText (Typeface typeface, int Size, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data) {
		Paint paint = new Paint();
		paint.setColor(Inverse ? Color.WHITE : Color.BLACK);				// Text Color
		paint.setTypeface(typeface);										// Typeface
		paint.setTextSize(Size);											// Text Size
		paint.setUnderlineText(Underline);									// Text Underline
		paint.setStrikeThruText(Strikeout);									// Text Strikeout
		Paint.FontMetrics fm = paint.getFontMetrics();

		int tW = (int) paint.measureText(Data);
		int tH = (int) (Math.abs(fm.ascent) + Math.abs(fm.descent));

		// Create bitmap of proper size
		Bitmap bitmap = Bitmap.createBitmap(tW, tH, Bitmap.Config.ARGB_8888);	// Create bitmap with required size
		Canvas canvas = new Canvas(bitmap);									// Create canvas from bitmap
		canvas.drawColor(Inverse ? Color.BLACK : Color.WHITE);				// Set background
		canvas.drawText(Data, 0, Math.abs(fm.ascent), paint);			// Draw text at the left edge

		// Rotate bitmap
		Matrix matrix = new Matrix();
		if (Degree != 0)
			matrix.setRotate(Degree);
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		rotatedBitmap.setHasAlpha(true);
		return rotatedBitmap;
	}
	
	/**
	 * Lays the text out with StaticLayout at WrapWidth pixels, spacing multiplier 1 and no extra
	 * spacing or padding, and sizes the bitmap to the layout's width and total height before
	 * rotating it as drawText does.
	 */
	public static Bitmap drawText_WordWrap (Typeface typeface, int Size, int WrapWidth, int Degree, boolean Inverse, boolean Underline, boolean Strikeout, String Data) {
		// Prepare TextPaint
		TextPaint textPaint = new TextPaint();
		textPaint.setColor(Inverse ? Color.WHITE : Color.BLACK);			// Text Color
		textPaint.setTypeface(typeface);									// Typeface
		textPaint.setTextSize(Size);										// Text Size
		textPaint.setUnderlineText(Underline);								// Text Underline
		textPaint.setStrikeThruText(Strikeout);								// Text Strikeout
		StaticLayout textsl = new StaticLayout(Data, textPaint, WrapWidth, Layout.Alignment.ALIGN_NORMAL, (float) 1.0, (float) 0.0, false);
		
		// Create bitmap of proper size
		Bitmap bitmap = Bitmap.createBitmap(textsl.getWidth(), textsl.getHeight(), Bitmap.Config.ARGB_8888);		// Create bitmap with required size
		Canvas canvas = new Canvas(bitmap);									// Create canvas from bitmap
		canvas.drawColor(Inverse ? Color.BLACK : Color.WHITE);				// Set background
		
		textsl.draw(canvas);


		// Rotate bitmap
		Matrix matrix = new Matrix();
		if (Degree != 0)
			matrix.setRotate(Degree);
		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

		return rotatedBitmap;
	}

    /**
     * 壓縮數據
     *
     * @param data
     *            壓縮前的原始數據
     * @return 壓縮後的數據，失敗時為原始數據
     */
    private static byte[] compress(byte[] data) {
        // Level 5 in the zlib format of a default Deflater; finish() marks the input complete so
        // the loop below runs until all output is drained.
        Deflater compresser = new Deflater(5);
        compresser.reset();
        compresser.setInput(data);
        compresser.finish();
        // The output buffer starts at the input size and grows when the compressed data is larger.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        byte[] buf = null;
        try {
            buf = new byte[1024];
            while (!compresser.finished()) {
                int i = compresser.deflate(buf);
                bos.write(buf, 0, i);
            }
            buf = bos.toByteArray();
        } catch (Exception e) {
            buf = data;
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        compresser.end();
        return buf;
    }

    /**
     * 解壓縮數據
     *
     * @param data
     *            解壓縮前的原始數據
     * @return 解壓縮後的數據，失敗時為原始數據
     */
    private static byte[] decompress(byte[] data) {
        Inflater decompresser = new Inflater();
        decompresser.reset();
        decompresser.setInput(data);
        ByteArrayOutputStream o = new ByteArrayOutputStream(data.length);
        byte[] buf = null;
        try {
            buf = new byte[1024];
            while (!decompresser.finished()) {
                int i = decompresser.inflate(buf);
                o.write(buf, 0, i);
            }
            buf = o.toByteArray();
        } catch (Exception e) {
            buf = data;
            e.printStackTrace();
        } finally {
            try {
                o.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        decompresser.end();
        return buf;
    }

}
