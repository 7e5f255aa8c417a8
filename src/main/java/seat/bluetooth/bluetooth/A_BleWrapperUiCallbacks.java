package seat.bluetooth.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.List;

/**
 * What A_BleWrapper reports to its screen. The last argument of each call is the wrapper's index.
 */
public interface A_BleWrapperUiCallbacks {

	void uiDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord, int index);

	void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device, int index);

	void uiDeviceDisconnected(BluetoothGatt gatt, BluetoothDevice device, int index);

	void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device,
			List<BluetoothGattService> services, int index);

	void uiCharacteristicForService(BluetoothGatt gatt, BluetoothDevice device,
			BluetoothGattService service, List<BluetoothGattCharacteristic> chars, int index);

	void uiCharacteristicsDetails(BluetoothGatt gatt, BluetoothDevice device,
			BluetoothGattService service, BluetoothGattCharacteristic characteristic, int index);

	void uiNewValueForCharacteristic(BluetoothGatt gatt, BluetoothDevice device,
			BluetoothGattService service, BluetoothGattCharacteristic ch, String strValue,
			int intValue, byte[] rawValue, String timestamp, int index);

	void uiGotNotification(BluetoothGatt gatt, BluetoothDevice device,
			BluetoothGattService service, BluetoothGattCharacteristic characteristic, int index);

	void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device,
			BluetoothGattService service, BluetoothGattCharacteristic ch, String description,
			int index);

	void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device,
			BluetoothGattService service, BluetoothGattCharacteristic ch, String description,
			int index);

	void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device, int rssi, int index);
}
