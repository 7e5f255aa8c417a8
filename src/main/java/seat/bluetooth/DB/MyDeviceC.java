/*
 * Holds a device's address and name plus a focus flag.
 */
package seat.bluetooth.DB;

public class MyDeviceC {
    public String  address   ;
    public String  deviceName;
    public boolean bFocusOn;
}
