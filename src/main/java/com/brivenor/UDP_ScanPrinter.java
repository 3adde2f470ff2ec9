/*
 * Finds printers on the local network by UDP broadcast. Scan starts a sender thread that
 * broadcasts a fixed text query three times, 500 ms apart, and a receiver thread listening on port
 * 6666, then spins until both have ended. The receiver parses each reply into a four-line string
 * of alias, IP, port and MAC and keeps it if it is not already listed. Results collect in a field
 * that is never cleared, so repeated scans on one instance accumulate entries.
 */
package com.brivenor;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

class UDP_ScanPrinter {

    private Thread UDP_RECEIVE=null;

    private Thread UDP_SEND=null;

    /**
     * Filled by the receiver thread and returned after isAlive reports it ended, which makes its
     * writes visible to the caller.
     */
    private ArrayList<String> printerInfos=new ArrayList<>();
    public ArrayList<String> Scan() {
        UDP_RECEIVE = new Thread(new Runnable() {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket(6666);
                    // The 3 s timeout restarts with every datagram, so the receiver ends only
                    // after 3 s of silence, through the SocketTimeoutException branch.
                    socket.setSoTimeout(3000);
                    byte buf[] = new byte[1024];
                    DatagramPacket data = new DatagramPacket(buf, buf.length);
                    while (true) {
                        socket.receive(data);
                        // getData returns the whole 1024-byte buffer, not just the received
                        // length, so the NUL and CRLF splits in the parser bound the text fields.
                        AnalysisTestData(data.getData());
                    }
                } catch (SocketTimeoutException e) {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (socket != null) socket.close();
                }
            }
        });

        UDP_SEND = new Thread(new Runnable() {
            // Number of broadcasts to send.
            int t = 3;

            public void run() {
                DatagramSocket socket = null;
                try {
                    // Limited broadcast, so the query reaches only the local network segment.
                    InetAddress serverAddress = InetAddress.getByName("255.255.255.255");

                    socket = new DatagramSocket(8888);
                    byte[] sendData = "Where is Brivenor Printer?".getBytes();
                    while (t-- > 0) {
                        DatagramPacket outPacket = new DatagramPacket(sendData, sendData.length, serverAddress, 8888);
                        socket.send(outPacket);
                        Thread.sleep(500);
                    }
                    socket.close();
                } catch (UnknownHostException ex) {
                    ex.printStackTrace();
                } catch (SocketException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (socket != null) socket.close();
                }
            }
        });

        UDP_SEND.start();
        UDP_RECEIVE.start();
        // Polls without sleeping until both threads end, which is at least 3 s after the last
        // reply.
        while(true){
            if(!UDP_SEND.isAlive() && !UDP_RECEIVE.isAlive()){
                break;
            }
        }
        return printerInfos;
    }

    // Returns the position after the next "\r\n", or 1 if there is no '\r'
    private int GetIndex(int i,byte[] testData) {
        // Stops at the first '\r' and assumes '\n' follows, skipping two bytes: from 0 in
        // "P\r\nName" it finds '\r' at 1 and returns 3.
        while (i < testData.length && testData[i] != '\r'){
            i++;
        }
        if(i >= testData.length) {
            i = -1;
        }
        return i + 2;
    }
    private void AnalysisTestData(byte[] testData){
        int index=0;
        if (testData.length == 0) {
            return;
        }
        // Only datagrams whose first byte is 0x50 are parsed; others are ignored.
        if (testData[0] == 0x50) {
            String AliasName,MAC,IP,Port;
            index = GetIndex(index,testData);
            if (index > testData.length) {
                return;
            }
            // The alias runs from the second line up to the first NUL byte, decoded with the
            // platform charset.
            AliasName = new String(testData, index, testData.length - index).split(Character.toString((char) 0))[0];
            index = GetIndex(index,testData);
            index = GetIndex(index,testData);
            // Two more lines are skipped, then 14 bytes are read: 6 MAC bytes, 2 skipped, 4 IP
            // bytes, 2 skipped, followed by the port text.
            if (index + 14 > testData.length) {
                return;
            }
            // %02x on a byte gives two hex digits even for negative values; they are upper-cased
            // when the info string is built.
            MAC =   String.format("%02x", testData[index]) + ":" +
                    String.format("%02x", testData[index + 1]) + ":" +
                    String.format("%02x", testData[index + 2]) + ":" +
                    String.format("%02x", testData[index + 3]) + ":" +
                    String.format("%02x", testData[index + 4]) + ":" +
                    String.format("%02x", testData[index + 5]);
            index+=8;
            // Masking with 0xFF turns signed bytes into 0–255 for the dotted address.
            IP = (testData[index] & 0x00FF) + "." +
                    (testData[index + 1] & 0x00FF) + "." +
                    (testData[index + 2] & 0x00FF) + "." +
                    (testData[index + 3] & 0x00FF);
            index+=6;
            Port = new String(testData, index, testData.length - index).split("\r\n")[0];
            String info = AliasName + "\r\n" + IP + "\r\n" + Port + "\r\n" + MAC.toUpperCase();
            // Duplicates are detected by the whole string, so a printer answering all three
            // queries is listed once, while a changed IP or port counts as new.
            if(!printerInfos.contains(info)){
                printerInfos.add(info);
            }
        }
    }
}
