/*
 * Lets the user pick a nearby BLE tag to add. onCreate builds the screen and the list adapter,
 * then AddOneBle creates the BLE wrapper and starts scanning. Scan results arrive through
 * uiDeviceFound, which filters devices by name and needs several quick sightings of one address
 * before AddShow puts it in the list and scanning stops. Tapping a listed device broadcasts an
 * ADDONE message with its address and name under a permission, then closes the screen; the back
 * button clears the list and closes it.
 */
package seat.bluetooth.smartfinder;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import seat.bluetooth.DB.MyDeviceC;
import seat.bluetooth.adapter.DeviceAdapterC;
import seat.bluetooth.bluetooth.A_BleWrapper;
import seat.bluetooth.bluetooth.A_BleWrapperUiCallbacks;

public class DeviceAdd extends Activity implements A_BleWrapperUiCallbacks {

	/**
	 * Created in AddOneBle, which onCreate calls, so onDestroy and onActivityResult can rely on it
	 * being set.
	 */
	A_BleWrapper bleWrapper;

	private static final String TAG = "DeviceAdd";

	/**
	 * Every broadcast from SendB uses this action, and only receivers holding PERMISSION_NAME get
	 * it.
	 */
	private final String ACTION_NAME = "发送广播";
	private final String PERMISSION_NAME = "seat.bluetooth.smartfinder.permission.BROADCAST";

	/**
	 * AddShow fills these two lists in step: each added device appends its address here and a 0 to
	 * mbAdd.
	 */
	private List<String> mvAddress = new ArrayList<String>();
	private List<Integer> mbAdd = new ArrayList<Integer>();
	private DeviceAdapterC mAdapterC = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_add);
		Log.v(TAG, "onCreate");

		SetButtonClick();
		if (this.mAdapterC == null)
			this.mAdapterC = new DeviceAdapterC(this);

		AddOneBle();
	}

	/**
	 * Broadcasts one string extra under the given key; the overload below always uses the key
	 * "Main".
	 */
	void SendB(String key, String value) {

		Intent mIntent = new Intent(ACTION_NAME);
		mIntent.putExtra(key, value);
		sendBroadcast(mIntent, PERMISSION_NAME);
	}

	void SendB(String s) {
		Intent mIntent = new Intent(ACTION_NAME);
		mIntent.putExtra("Main", s);
		sendBroadcast(mIntent, PERMISSION_NAME);
	}

	/**
	 * The listener reads mAdapterC only when clicked, so it works even though onCreate creates the
	 * adapter after this call.
	 */
	public void SetButtonClick() {
		final ImageButton buttonT1 = (ImageButton) findViewById(R.id.ImageButtonT01);
		buttonT1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mAdapterC.clearList();
				finish();
			}
		});
	}

	private void log(String txt) {
		DateFormat df = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS");
		String timestamp = df.format(new Date());
		System.out.println(timestamp + " : D_" + txt + "\n");
	}

	@Override
	public void onDestroy() {
		bleWrapper.stopScanning();
		super.onDestroy();
		Log.v(TAG, "onDestroy");
	}

	/**
	 * State for uiDeviceFound: the address being counted, when its current run started, and how
	 * many sightings it has had so far.
	 */
	Date mTime1 = null;
	String mAddressNow = "";
	int mNumAdd = 0;
	// 用RSSI值计算距离
	double Rssi2Distance(int rssi) {
		// Example: rssi -89 gives 10^((89-49)/40) = 10^1 = 10.0, and rssi -49 gives 10^0 = 1.0;
		// each 40 dB weaker multiplies the result by ten.
		return Math.pow(10, (-rssi - 49) / 40.0);
	}

	public void AddOneBle() {

		bleWrapper = new A_BleWrapper(this, this);

		if (bleWrapper.checkBleHardwareAvailable() == false) {

			Toast.makeText(this, "BLE Hardware is required but not available!",
					Toast.LENGTH_LONG).show();
		} else {

			// Scanning below starts at once, without waiting for the user's answer;
			// onActivityResult starts it again when request code 1 returns RESULT_OK.
			if (bleWrapper.isBtEnabled() == false) {

				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 1);

			}

			bleWrapper.initialize();

			bleWrapper.startScanning();

		}
	}

	/** Scanning starts again once the user has switched Bluetooth on. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1 && resultCode == RESULT_OK)
			bleWrapper.startScanning();
	}

	@Override
	public void uiDeviceFound(final BluetoothDevice device, final int rssi,
			final byte[] record, final int id) {
		// Runs on the UI thread because it changes views and the shared counting fields.
		runOnUiThread(new Runnable() {
			public void run() {
				String name = device.getName(); // 设备的名称可能为空字符串""
				// Accepts devices with no name, or whose name starts with "SM" in any letter case;
				// an empty or one-character name fails the length check and is skipped.
				if (name == null || (name.length() >= 2 && name.substring(0, 2).toUpperCase().equals("SM"))) {
					String address = device.getAddress();

					double d1 = Rssi2Distance(rssi);
					String sd = String.format("%.2f", d1);
					String sm = "uiDevice#" + id + "#" + address + "#" + name
							+ "#" + rssi + "#" + sd;
					log(sm);

					// A sighting of any other address restarts the count, so the qualifying
					// sightings must come from one address in a row.
					if (address.equals(mAddressNow) == false) // 新目标，更新
					{
						mTime1 = new Date();
						mAddressNow = address;
						mNumAdd = 1;
					} else { // 当前目标
						mNumAdd++;
						// Example: sightings at 0, 300, 700 and 1200 ms make the fourth arrive
						// 1200 ms after the first, under 2000, so the device is added. If the
						// fourth came at 2500 ms, the run would restart there with a count of 1.
						if (mNumAdd > 3) {
							Date t2 = new Date();

							long x = t2.getTime() - mTime1.getTime();
							log("" + mNumAdd + "#" + x);

							// more than 3 hits from the same address within 2 seconds: add it
							if (x < 2000)
							{
								AddShow(address, name);
								mNumAdd = 0;

								// Scanning stops after the first device is added, so the list
								// normally holds one device per visit to this screen.
								bleWrapper.stopScanning();
								ProgressBar mypB = (ProgressBar) DeviceAdd.this
										.findViewById(R.id.myprobarA);
								mypB.setVisibility(View.INVISIBLE);
							} else {
								mTime1 = t2;
								mAddressNow = address;
								mNumAdd = 1;
							}
						}
					}
				}

			}
		});
	}

	void AddShow(String address, String name) {
		MyDeviceC ff = new MyDeviceC();

		ff.deviceName = name;

		ff.address = address;
		mAdapterC.addDevice(ff);
		mvAddress.add(address);
		mbAdd.add(0);
		log(ff.deviceName + " " + ff.address);

		// The adapter and click listener are set again on every add; mAdapterC keeps all devices
		// added so far.
		ListView listV1 = (ListView) findViewById(R.id.mydevicelist);

		listV1.setAdapter(mAdapterC);

		this.mAdapterC.notifyDataSetChanged();
		log("ListView Add  " + address);

		listV1.setOnItemClickListener(listClickListener);
	}

	private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			MyDeviceC mf = (MyDeviceC) mAdapterC.getItem(position);
			log("mydevicelist.listClickListener  " + position + ",  "
					+ mf.address + ",  " + mf.deviceName);

			String name = "new name 1";
			// The broadcast carries "ADDONE#0#<address>#<deviceName>#new name 1" under the key
			// "Main".
			SendB("ADDONE#" + 0 + "#" + mf.address + "#" + mf.deviceName + "#"+name);

			finish();
		}
	};

	/**
	 * The remaining callbacks are required by A_BleWrapperUiCallbacks and do nothing on this
	 * screen.
	 */
	@Override
	public void uiAvailableServices(BluetoothGatt gatt, BluetoothDevice device,
			List<BluetoothGattService> services, int cntt) {

	}

	@Override
	public void uiCharacteristicForService(BluetoothGatt gatt,
			BluetoothDevice device, BluetoothGattService service,
			List<BluetoothGattCharacteristic> chars, int cntt) {
	}

	@Override
	public void uiCharacteristicsDetails(BluetoothGatt gatt,
			BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic, int cntt) {
	}

	@Override
	public void uiNewValueForCharacteristic(BluetoothGatt gatt,
			BluetoothDevice device, BluetoothGattService service,
			BluetoothGattCharacteristic ch, String strValue, int intValue,
			byte[] rawValue, String timestamp, int cntt) {
	}

	@Override
	public void uiGotNotification(BluetoothGatt gatt, BluetoothDevice device,
			BluetoothGattService service,
			BluetoothGattCharacteristic characteristic, int cntt) {

	}

	@Override
	public void uiNewRssiAvailable(BluetoothGatt gatt, BluetoothDevice device,
			int rssi, int cntt) {

	}

	@Override
	public void uiSuccessfulWrite(BluetoothGatt gatt, BluetoothDevice device,
			BluetoothGattService service,
			BluetoothGattCharacteristic ch, String description, int cntt) {

	}

	@Override
	public void uiFailedWrite(BluetoothGatt gatt, BluetoothDevice device,
			BluetoothGattService service,
			BluetoothGattCharacteristic ch, String description, int cntt) {

	}

	@Override
	public void uiDeviceConnected(BluetoothGatt gatt, BluetoothDevice device,
			int cnt) {

	}

	@Override
	public void uiDeviceDisconnected(BluetoothGatt gatt,
			BluetoothDevice device, int cntt) {

	}

}
