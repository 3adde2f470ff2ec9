/*
 * Holds one device's settings: identity, type, connection kind and address, serial speed and image
 * trim. It is Serializable because AppPreferences stores lists of it, and each setter returns this
 * so calls can be chained.
 */
package tw.com.pelvivo.domain.models;

import java.io.Serializable;

public class DeviceConfig implements Serializable {

    public String brand;
    public String machine;
    public String code;
    public String name;
    public DeviceType type;
    public String ip;
    /**
     * LanPort is the default for both constructors and has no setter; change it by assigning the
     * field. port stays 9100 unless the six-argument constructor or setPort sets it.
     */
    public DeviceConnectionType connectionType =DeviceConnectionType.LanPort;
    public boolean isCash =false;
    public int port =9100;
    public int baudRate =9600;


    /**
     * Null unless assigned. A non-null value must itself be Serializable, or saving the device
     * list fails.
     */
    public StickerConfig sticker =null;

    public int imgCutPreWrap = 5 ;//把圖片的左右(長與寬)多少切掉

    public DeviceConfig(String code, String name, DeviceType type){
        this.code =code;
        this.name =name;
        this.type =type;
    }
    public DeviceConfig(String code, String name, DeviceType type, String machine, String ip, int port){
        this.code =code;
        this.name =name;
        this.type =type;
        this.machine =machine;
        this.ip =ip;
        this.port =port;
    }



    public DeviceConfig setBrand(String brand){
        this.brand =brand;
        return this;
    }

    public DeviceConfig setMachine(String machine){
        this.machine =machine;
        return this;
    }

    public DeviceConfig setType(DeviceType type){
        this.type =type;
        return this;
    }

    public DeviceConfig setIp(String ip){
        this.ip =ip;
        return this;
    }

    public DeviceConfig setCash(boolean isCash){
        this.isCash =isCash;
        return this;
    }


    public DeviceConfig setPort(int port){
        this.port =port;
        return this;
    }

    public DeviceConfig setBaudRate(int baudRate){
        this.baudRate =baudRate;
        return this;
    }
    public DeviceConfig setImgCutPreWrap(int imgCutPreWrap){
        this.imgCutPreWrap =imgCutPreWrap; return this;
    }

    public boolean isSticker(){
        return this.type ==DeviceType.STICKER;
    }
    /**
     * These checks read connectionType, which DeviceFactory.createConnection also switches on;
     * isSticker reads type instead.
     */
    public boolean isCommPort(){
        return this.connectionType ==DeviceConnectionType.CommPort;
    }
    public boolean isLanPort(){
        return this.connectionType ==DeviceConnectionType.LanPort;
    }
    public boolean isBrivenorDT2(){
        return this.connectionType ==DeviceConnectionType.Brivenor_DT2;
    }

}
