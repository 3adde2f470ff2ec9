/*
 * Runs as a thread that serves a queue of String[] jobs for one device. Callers push jobs with
 * addQueues. Every 200 ms the loop checks the queue, and while it is non-empty it opens the
 * connection and calls operator.handle. The operator was given this Device in the constructor, so
 * it can reach the queue, config and the response, ack and JSON holders. close stops the loop and
 * releases the connection.
 */
package tw.com.pelvivo.domain.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONObject;

import tw.com.pelvivo.domain.strategies.DeviceOperator;

public class Device extends Thread{
    public DeviceConfig config;
    public DeviceConnection connection;
    public DeviceOperator operator;
    protected Vector<String[]> queues =new Vector<>();

    protected String sPrinterType;
    private boolean flag =true;

    public JSONObject fGetReturnJson() {
        return oJson;
    }

    public void fClearReturnJson() {
        oJson = null;
    }

    //回應資料放在 Device
    public void fClearResponseArrayList() {
        // Installs a new list instead of clearing the old one, so a list obtained earlier keeps
        // its bytes.
        alResponse = new ArrayList<Byte>();
    }
    public List<Byte> fGetResponseArrayList() {
        return alResponse;
    }
    private List<Byte> alResponse = new ArrayList<Byte>();


    //收到的 Ack 資料放在 Device
    public void fClearAckArrayList() {
        alAck = new ArrayList<Byte>();
    }
    public List<Byte> fGetAckArrayList() {
        return alAck;
    }
    private List<Byte> alAck = new ArrayList<Byte>();

    private boolean bSuccess = false;
    private JSONObject oJson = null;

    public Device(DeviceConfig config, DeviceConnection connection, DeviceOperator operator) {
        this.config =config;
        this.connection =connection;
        //把 Device 當做參數傳給 Operator, 方便印表機或貼紙機使用 device 的參數
        if(operator != null) {
            // The operator kept is whatever setDevice returns. With a null operator the field
            // stays null and run exits at once.
            this.operator = operator.setDevice(this);
        }
    }

    public boolean isRun(){
        return this.flag;
    }

    public synchronized String[] getQueues(){
        // The queue must be non-empty, or Vector.get(0) throws ArrayIndexOutOfBoundsException.
        String[] ret =this.queues.get(0);
        this.queues.remove(0);
        return ret;
    }
    public synchronized int addQueues(String[] item){
        this.queues.add(item);
        return queues.size();
    }
    @Override
    public void run(){

        //如果沒有Connection 或 Operator 就直接return
        if(null == connection || null == operator) return;



        // An interrupt during sleep is swallowed. Only close, by clearing flag, ends the loop,
        // after the current pass.
        while(flag){
            if(queues.size()>0){
                this.connection.connection();
                operator.handle();
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
    }

    public void close(){
        flag =false;
        this.queues.clear();
        try {
            if(this.connection !=null){
                this.connection.close();
            }
        }catch(Exception e){

        }
    }
}
