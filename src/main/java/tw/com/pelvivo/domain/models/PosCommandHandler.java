/*
 * Routes text arriving over a WebSocket to a device and answers the sender with a status string.
 * handle URL-decodes the message and calls mapped. mapped splits the message on ";;" and takes the
 * first field as the device code. It looks the device up in WebSocketService, with "cash" picking
 * the cash device, and passes all fields to that device's operator. The deprecated operate path
 * splits the same way but dispatches receipt, EIreceipt and queued jobs itself.
 */
package tw.com.pelvivo.domain.models;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.java_websocket.WebSocket;
import org.java_websocket.exceptions.WebsocketNotConnectedException;

import tw.com.pelvivo.domain.services.WebSocketService;
import tw.com.pelvivo.infrastructure.utility.Logger;

public class PosCommandHandler {
    private static final String LOG_TAG = "PosCommandHandler";

    public static void handle (WebSocket conn, String receive) {
        String res = "Print Finish";
        try {
            // Malformed percent escapes throw IllegalArgumentException, which the last catch
            // answers as "Program error".
            receive = URLDecoder.decode(receive, "UTF-8");
            Log.d(LOG_TAG, "訊息:" + receive);
            // Answered after the device has taken the message. A code that names no device is
            // answered with the mapping failure.
            if(receive != null && !receive.equals("")){
                if (PosCommandHandler.mapped(receive).equals("Mapped Fail")) res = "Mapped Fail";
            }
            conn.send(res);
        } catch (UnsupportedEncodingException e) {
            Log.d(LOG_TAG, e.getStackTrace().toString());
            conn.send("Message Decode Fail");
        } catch (WebsocketNotConnectedException e) {
            Log.d(LOG_TAG, e.getStackTrace().toString());
            if (conn.isOpen()) conn.send("Websocket Not Connected");
        } catch (Exception e) {
            res = "Program error";
            conn.send(res);
            Logger.error(res, e);
        }
    }

    public static String mapped(String receive){

        // The prefix puts the code at index 1: "p1;;abc" becomes ";;p1;;abc" and splits to ["",
        // "p1", "abc"]. Input made only of separators, such as ";;", splits to an empty array, so
        // r[1] throws.
        receive = ";;" + receive;
        String[] r = receive.split(";;");
        Device d = null;

        String code = r[1];
        if (code.equals("cash")) {
            d = WebSocketService.getCashDevice();
        } else {
            d = WebSocketService.getDevice(code);
        }

        if (d != null) {
           // Only the literal "Mapped Fail" changes handle's reply; any other operator result
           // counts as success.
           return  d.operator.receive(r);
        } else {
            return "Mapped Fail";
        }
    }

    public static void handleReceipt (String[] r) {
        Device d = WebSocketService.getDevice(r[1]);
        if (d == null) return;

        // An array shorter than three fields throws here.
        d.connection.send(CommandConvert.receiptCmEncode(r[2]));
    }

    @Deprecated
    public static void addQueues (final String[] r) {
        Device d = WebSocketService.getDevice(r[1]);
        if (d != null) {
            d.addQueues(r);
        }
    }

    @Deprecated
    public static void operate (String receive) {
        if(receive.equals("cash")){
            addQueues(new String[]{null, "cash"});
            return;
        }

        //最少會有;;機器名稱
        if(receive.length() > 7) {
            String[] r = (";;" + receive).split(";;");

            if(r[1].equals("receipt")){
                handleReceipt(r);
            }else if(r[1].equals("EIreceipt")){
                handleEIReceipt(r);
            }else if(r[1].equals("creditcard") || r[1].equals("machine") || r[1].equals("dvr")){
                //這些裝置不在此處理
            }else{
                addQueues(r);
            }
        }
    }

    @Deprecated
    public static void handleEIReceipt (final String[] r) {
        Device d = WebSocketService.getDevice(r[1]);
        if (d == null) return;

        long lStart = System.currentTimeMillis();
        // Messages containing "&init#" go to handleEI. Otherwise LAN-port devices queue the job
        // and other devices print it through handleNormal.
        if(r[2].indexOf("&init#") != -1){
            d.operator.handleEI(r);
        }else if(d.config.isLanPort()){
            d.addQueues(r);
        }else {
            d.operator.handleNormal(r);
        }

        long lEnd = System.currentTimeMillis();
        Log.d(LOG_TAG, "Print EI:" + String.valueOf(lEnd-lStart));
    }
}
