/*
 * Plain data holder for one device. The fields up to sHistory match the table columns that
 * DatabaseUtilD reads and writes, and its string fields default to "0". The int and boolean fields
 * after them are never stored by DatabaseUtilD.
 */
package seat.bluetooth.DB;

public class MyDevice {
    public int     _id    = 0;
    public String  address= "0";
    public String  deviceName    = "0";
    public String  picName      = "0";
    public String  name = "0";
    public String  setting1 = "0";
    public String  setting2 = "0";
    public String  sHistory = "0";

    public int     iAction = 0;     //动作是否开启
    public int     iRange  = 0;     //范围距离
    public int     iRingTone = 0;   //铃声选择
    public int     iRingVolume = 0; //音量大小
    public int     iGpsLock    = 0;
    public int     iGpsHistory = 0;
    public int     iIndexPicGps  = 0;
    public int     iIndexPicBattery  = 0;
    public int     iIndexPicDistance = 0;
    public int     iRangeDistance    = 3;
    public boolean bDistanceRed = false;
    public int     stepCharCome = 0;


}
