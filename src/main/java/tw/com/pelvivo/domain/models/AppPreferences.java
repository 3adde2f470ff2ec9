/*
 * Keeps the list of configured devices and persists it in Android SharedPreferences as a Base64
 * string of the Java-serialized list under one key. The constructor loads any stored list first.
 * It builds a new list, seeded with one network invoice-printer entry, only when nothing loads.
 * save writes the current list back, so changes to the list or its DeviceConfig objects stay in
 * memory until save is called. setObject and getObject are the generic serialize/deserialize pair
 * that save and load use.
 */
package tw.com.pelvivo.domain.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class AppPreferences {
    private static final String PREFERENCES_NAME = "preferences";
    private static final String DEVICES_KEY ="devices";
    protected Context context;
    private int mode;
    public static AppPreferences instance = null;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    protected ArrayList<DeviceConfig> devices;

    public ArrayList<DeviceConfig> getDevices() {
        return devices;
    }

    /**
     * The devices field is still null when the constructor starts, so load always runs. getObject
     * returns null if nothing is stored or if the stored bytes fail to deserialize, for example
     * after DeviceConfig changes so its serialized form no longer matches. In that case the passed
     * list, or a new empty one, is used and the development entry is appended to it, so a passed
     * list is itself modified.
     */
    public AppPreferences(Context context, ArrayList<DeviceConfig> devices){
        mode =0;
        this.context =context;
        if(this.devices ==null){
            load();
            if(this.devices ==null){
                this.devices =(devices==null)? new ArrayList<>() :devices;
                this.setDevelopDevice();
            }
        }
    }

    protected void setDevelopDevice(){
        devices.add(new DeviceConfig("EIreceipt","電子式發票機", DeviceType.EI_PRINTER, "HPRT_805", "", 9100).setCash(true));
    }
    protected void setDefaultDevice(){
        devices.add(new DeviceConfig("EIreceipt","電子式發票機", DeviceType.EI_PRINTER).setCash(true));
        devices.add(new DeviceConfig("print1","出單機1", DeviceType.PRINTER));
        devices.add(new DeviceConfig("sticker","貼紙機", DeviceType.STICKER));
        devices.add(new DeviceConfig("creditcard","信用卡機", DeviceType.CREDIT_CARD));
    }
    public void add(){
        devices.add(new DeviceConfig("EIreceipt","電子式發票機", DeviceType.EI_PRINTER));
    }

    public void load(){
        devices =getObject(DEVICES_KEY);
    }

    public void restoreDefaults(){

    }

    public void save(){
        setObject(DEVICES_KEY, devices);
    }

//使用SharedPreferences儲存序列化物件(Base64)
    public void setObject(String key, Object object) {
        // ObjectOutputStream requires the object and everything it references to be Serializable.
        // Base64.DEFAULT output contains line breaks, which Base64.decode in getObject reads back.
        // commit writes synchronously. On IOException the stack trace is printed and nothing is
        // stored.
        SharedPreferences sp =context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        ByteArrayOutputStream baos =new ByteArrayOutputStream();
        ObjectOutputStream out =null;
        try {
            out =new ObjectOutputStream(baos);
            out.writeObject(object);
            String objectValue =new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));
            SharedPreferences.Editor editor =sp.edit();
            editor.putString(key, objectValue);
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
                if (out !=null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T>T getObject(String key) {
        SharedPreferences sp =context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns null when the key is absent or when deserializing throws. The cast is unchecked,
        // so a stored object of another type fails only where the caller assigns the result.
        if (sp.contains(key)) {
            String objectValue =sp.getString(key, null);
            byte[] buffer =Base64.decode(objectValue, Base64.DEFAULT);
            ByteArrayInputStream bais =new ByteArrayInputStream(buffer);
            ObjectInputStream ois =null;
            try {
                ois =new ObjectInputStream(bais);
                return (T)ois.readObject();
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    bais.close();
                    if (ois !=null) ois.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
