/*
 * Serves as the app's home screen: it lists the stored tracker devices, keeps one A_BleWrapper per
 * tag in mvBle, and turns BLE callbacks into sounds, adapter updates and outgoing broadcasts.
 * Commands arrive as "#"-separated broadcast strings, which MessageChange dispatches to adapter
 * edits, connects, disconnects, deletes, GPS start/stop or launches of the detail screens. Each
 * connect then runs a chain of callbacks. Services are listed first. The characteristic in service
 * 4 is read (the "Battery" step), then the wrapper switches to service 3 to enable notifications.
 * Later values trigger ringtones and a short highlight animation. Location fixes are kept as
 * strings and broadcast to other listeners.
 */
package seat.bluetooth.smartfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import seat.bluetooth.DB.DatabaseUtilD;
import seat.bluetooth.DB.MyDevice;
import seat.bluetooth.adapter.DeviceAdapter;
import seat.bluetooth.bluetooth.A_BleWrapper;
import seat.bluetooth.bluetooth.A_BleWrapperUiCallbacks;

public class MainActivity extends Activity implements A_BleWrapperUiCallbacks{

	private static final String TAG = "MainActivity";
	/**
	 * Action used both for outgoing broadcasts in SendB and for the receiver, so this activity
	 * also hears its own broadcasts; MessageChange ignores those, as no command matches them.
	 */
	private final String ACTION_NAME = "发送广播";
	/**
	 * Passed to both registerReceiver and sendBroadcast, so only senders holding this permission
	 * reach the receiver, and only holders receive what SendB sends.
	 */
	private final String PERMISSION_NAME = "seat.bluetooth.smartfinder.permission.BROADCAST";
	private DeviceAdapter mAdapter;
	/**
	 * One wrapper per tag being connected; every callback finds its wrapper by comparing the
	 * wrapper's address field with the device address.
	 */
	private List<A_BleWrapper> mvBle = new ArrayList<A_BleWrapper>();
	private Location mlLocation = null;
	private LocationManager mLocationManager = null;
	LocationListener mLocationListener = null;// 服务提供者更新时使用
	LocationListener mLocationListenerN = null;// 服务提供者更新时使用
	/**
	 * Latitude and longitude as text, written by showLocation; they stay "0" until the first fix
	 * and are appended to the setting for Activity02.
	 */
	String mygps_j = "0";
	String mygps_w = "0";
	/**
	 * Directory prefix taken from getDir in onCreate and handed to the adapter.
	 */
	String mPath = "";
	private Context mContext = null;
	Intent mIntent1;
	Intent mIntent2;
	Intent mIntent3;
	Intent mIntent4;
	Intent mIntentA;		//add new device
	MediaPlayer mMediaPlayer0;
	MediaPlayer mMediaPlayer1;
	MediaPlayer mMediaPlayer2;
	MediaPlayer mMediaPlayer3;
	/**
	 * True while the camera screen was opened from here; an incoming characteristic value then
	 * plays the photo sound (index 3) instead of the device's ringtone.
	 */
	boolean mbCameraActivity = false;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the "Main" extra is read; a missing extra gives null, which MessageChange
			// returns on at once.
			if (intent.getAction().equals(ACTION_NAME)) {
				Bundle bundle = intent.getExtras();
				String str = bundle.getString("Main");
				MessageChange(str);
			}
		}

	};

	private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			log("mydevicelist.listClickListener " + position);

			// A tapped row opens Activity01 with the same setting string the "ToActivity#01"
			// command builds.
			MyDevice mf = (MyDevice) mAdapter.getItem(position);
			String setting = mAdapter.getStringTo01(mf.address);
			Go(mIntent1, setting);
		}
	};

	DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Yes on the exit dialog is BUTTON_POSITIVE and finishes the activity; No is the
			// negative button, so it falls through the switch and the dialog only closes.
			switch (which) {
			case AlertDialog.BUTTON_POSITIVE:
				finish();
				break;
			case AlertDialog.BUTTON_NEUTRAL:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mainactivity);

		Log.v(TAG, "onCreate");
		mContext = this;

		// getDir returns a directory whose path contains the given name; cutting at
		// indexOf("test.txt") keeps everything before the name, so mPath is a path prefix, not a
		// complete directory name.
		File file1 = getDir("test.txt", Context.MODE_MULTI_PROCESS);
		if (file1 != null)
			mPath = file1.getPath();
		int pos = mPath.indexOf("test.txt");
		mPath = mPath.substring(0, pos);
		mAdapter = new DeviceAdapter(this);
		mAdapter.mPath = mPath;

		log(mPath);
		// The adapter must exist before LoadShowData fills it, and the list view must be set up
		// before SetButtonClick and the receiver can act on it.
		LoadShowData(); // 从数据库中读取数据并显示出来
		SetButtonClick();
		registerBoradcastReceiver();

		// Ringtones 0 to 2 and the photo sound are index 0 to 3 in play and stopPlay.
		mMediaPlayer0 = MediaPlayer.create(this, R.raw.m0);
		mMediaPlayer1 = MediaPlayer.create(this, R.raw.m1);
		mMediaPlayer2 = MediaPlayer.create(this, R.raw.m2);
		mMediaPlayer3 = MediaPlayer.create(this, R.raw.photo);
		mIntent1 = new Intent();
		mIntent1.setClass(this, Activity01.class);
		mIntent2 = new Intent();
		mIntent2.setClass(this, Activity02.class);
		mIntent3 = new Intent();
		mIntent3.setClass(this, Activity03.class);
		mIntent4 = new Intent();
		mIntent4.setClass(MainActivity.this, CameraActivity.class);
		mIntentA = new Intent();
		mIntentA.setClass(MainActivity.this, DeviceAdd.class);
	}

	/**
	 * Expects "command#value#address[#more]"; for example "RANGE#2#AA:BB:CC:DD:EE:FF" calls
	 * changeRange with 2. Strings with fewer than three fields return early.
	 */
	void MessageChange(String str) {
		if (str == null || str.equals(""))
			return;
		String[] vs = str.split("#");
		if (vs.length < 3)
			return;
		log("Receiver " + str);
		String sC = vs[0];
		String sIndex = vs[1];
		int iIndex = 0;
		// Only a value of up to three characters is parsed; longer or non-numeric values leave
		// iIndex at 0, while commands such as NAME and PICNAME use the raw string.
		if (sIndex != null && sIndex.length() <= 3) {
			try {
				iIndex = Integer.parseInt(sIndex);
			} catch (NumberFormatException e) {
			}
		}
		String address = vs[2];

		// "01ToMain" only clears the camera flag, so later alerts use ringtones again.
		if (sC.equals("01ToMain")) {
			mbCameraActivity = false;
		} else if (sC.equals("ToActivity")) {
			GoToActivity(sC, vs);
		} else if (sC.equals("ACTION")) {
			// The adapter's stored action changes first; then the BLE link follows it, connecting
			// for "2" and disconnecting otherwise.
			mAdapter.changeAction(address, iIndex);
			ActionChangeBle(address, sIndex);
		} else if (sC.equals("CONNECT")) {
			ConnectBle(address);
		} else if (sC.equals("RANGE")) {
			mAdapter.changeRange(address, iIndex);
		} else if (sC.equals("RINGTONE")) {
			mAdapter.changeRingTone(address, iIndex);
		} else if (sC.equals("RINGVOLUME")) {
			mAdapter.changeRingVolume(address, iIndex);
		} else if (sC.equals("PICNAME")) {
			mAdapter.changePicName(address, sIndex);
		} else if (sC.equals("NAME")) {
			mAdapter.changeName(address, sIndex);
		} else if (sC.equals("DELETE")) {
			Delete(address);
		} else if (sC.equals("GPS_LOCATION")) {
			mAdapter.changeGpsLocation(address, iIndex);
			// Value "2" starts location updates; any other value stops them. The check compares
			// the raw string, so "02" also stops them.
			if (sIndex.equals("2")) {
				initLocation();
			} else {
				StopLocation();
			}
		} else if (sC.equals("GPS_HISTORY")) {
			mAdapter.changeGpsHistory(address, iIndex);
		} else if (sC.equals("GPS_RECORD")) {
			// GPS_RECORD takes its data from the fourth field, not from the value field.
			mAdapter.changeGpsRecord(address, vs[3]);
		} else if (sC.equals("ADDONE")) {
			// ADDONE needs five fields: address, device name and display name. The new device is
			// added and its settings screen opens with default zero flags.
			if (vs.length >= 5) {
				MyDevice md = new MyDevice();
				md.address = vs[2];
				md.deviceName = vs[3];
				md.name = vs[4];
				mAdapter.addDevice(md);
				String setting = md.address + "#" + md.deviceName + "#"
						+ md.picName + "#" + md.name + "#0#0#0#0";
				Go(mIntent1, setting);
			}
		} else if (sC.equals("DEVICEADD")) {
			ConnectBle(address);
		}
	}

	/**
	 * For anything but "2" the wrapper is marked bToStop before it is disconnected, closed and
	 * dropped from mvBle; at most one wrapper is removed, since the loop returns.
	 */
	void ActionChangeBle(String address, String sIndex) {
		if (!sIndex.equals("2")) {
			for (int i = 0; i < mvBle.size(); i++) {
				if (mvBle.get(i).address.equals(address)) {
					A_BleWrapper bw = mvBle.get(i);
					bw.bToStop = true;
					bw.diconnect();
					bw.close();
					mvBle.remove(i);
					return;
				}
			}
		} else {
			ConnectBle(address);
		}
	}

	/**
	 * The link is torn down before the database row and the adapter row are removed; a device with
	 * no wrapper is still deleted from both.
	 */
	void Delete(String address) {
		for (int i = 0; i < mvBle.size(); i++) {
			if (mvBle.get(i).address.equals(address)) {
				A_BleWrapper bw = mvBle.get(i);
				bw.diconnect();
				bw.close();
				mvBle.remove(i);
				break;
			}
		}

		DatabaseUtilD db = new DatabaseUtilD(this);
		db.DeleteAdress(address);
		mAdapter.deleteOneDevice(address);
	}

	/**
	 * The value field picks the screen. "01" and "03" get adapter strings, "02" gets its string
	 * plus "#lat#lon", and "04" opens the camera with only the address and sets mbCameraActivity.
	 */
	void GoToActivity(String sC, String[] vs) {
		if (vs.length >= 3) {
			String sIndex = vs[1];
			String address = vs[2];
			mAdapter.getTheDevice(address);
			mbCameraActivity = false;
			if (sIndex.equals("01")) {
				String setting = mAdapter.getStringTo01(address);
				Go(mIntent1, setting);
			} else if (sIndex.equals("02")) {
				String setting = mAdapter.getStringTo02(address) + "#"
						+ mygps_j + "#" + mygps_w;
				log(setting);
				Go(mIntent2, setting);
			} else if (sIndex.equals("03")) {
				String setting = mAdapter.getStringTo03(address);
				Go(mIntent3, setting);
			} else if (sIndex.equals("04")) {
				mbCameraActivity = true;
				String setting = address;
				Go(mIntent4, setting);
			}
		}
	}

	/**
	 * The same Intent objects are reused, so each call overwrites the previous "setting" extra.
	 */
	private void Go(Intent it, String setting) {
		it.putExtra("setting", setting);
		startActivity(it);
	}

	/**
	 * Sends the whole split array under the "vs" extra instead of a single string.
	 */
	private void Go2(Intent it, String[] vs) {
		it.putExtra("vs", vs);
		startActivity(it);
	}

	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(ACTION_NAME);
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter, PERMISSION_NAME, null);
	}

	/**
	 * Used for "Rssi#…", "CHAR#…" and "Location#…" messages; because of the shared action, these
	 * also arrive back at this activity's own receiver.
	 */
	void SendB(String str) {
		Intent mBroadcastIntent = new Intent(ACTION_NAME);
		mBroadcastIntent.putExtra("Main", str);
		sendBroadcast(mBroadcastIntent, PERMISSION_NAME);
	}

	public void LoadShowData() {

		DatabaseUtilD db = new DatabaseUtilD(this);
		List<MyDevice> vd = db.queryAll();

		// With an empty table, one placeholder device is inserted and the table read again, so the
		// list always shows at least one row.
		if (vd.size() <= 0) {
			MyDevice md = new MyDevice();
			md.name = "Smart finder";
			md.address = "00:00:00:00:00:00";
			md.deviceName = "Smart finder";
			db.InserData01(md);
			vd = db.queryAll();
		}
		for (int i = 0; i < vd.size(); i++) {
			MyDevice md = vd.get(i);
			mAdapter.addDevice(md);
		}

		ListView listV1 = (ListView) findViewById(R.id.mydevicelist);
		listV1.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
		listV1.setOnItemClickListener(listClickListener);
	}

	public void ConnectBle(String address) {
		// The placeholder address inserted by LoadShowData is never connected.
		if (!address.equals("00:00:00:00:00:00")) {
			log("ConnectBle" + address);
			// An existing wrapper is reused: the flags are reset so the next service discovery
			// starts again with the battery step.
			for (int i = 0; i < mvBle.size(); i++) {
				if (mvBle.get(i).address.equals(address)) {
					A_BleWrapper bw = mvBle.get(i);
					bw.bToBattery = true;
					bw.bChar = false;
					bw.connect(address);

					return;
				}
			}

			// The activity is both the Context and the callback target, so every BLE event comes
			// back through the ui* methods below.
			A_BleWrapper bw = new A_BleWrapper(this, this);
			if (!bw.checkBleHardwareAvailable()) {
				Toast.makeText(this,
						"BLE Hardware is required but not available!", Toast.LENGTH_LONG).show();
				return;
			}
			// Asks the user to enable Bluetooth but does not wait for the result; initialize and
			// connect run right away.
			if (!bw.isBtEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 1);

			}
			bw.initialize();
			bw.connect(address);
			// The address is set after connect; callbacks look the wrapper up by this field, so it
			// must be set before they run.
			bw.address = address;
			bw.bToBattery = true;
			bw.bChar = false;
			// index is the list size at insertion time and is only echoed in log lines.
			bw.index = mvBle.size();
			mvBle.add(bw);
		}
	}

	public void SetButtonClick() {
		ImageButton b1 = (ImageButton) findViewById(R.id.ImageButtonT01);
		b1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Before the add-device screen opens, every wrapper is disconnected but left in
				// mvBle, so a later ConnectBle for the same address reuses it.
				for (int i = 0; i < mvBle.size(); i++) {
					A_BleWrapper bw = mvBle.get(i);
					bw.diconnect();
				}
				String s = mAdapter.GetAllAddress();
				mIntentA.putExtra("setting", s);
				startActivity(mIntentA);
			}
		});

		ImageButton b3 = (ImageButton) findViewById(R.id.ImageButtonT03);
		b3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPopupWindow(v);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.v(TAG, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(TAG, "onResume");
		log("onResume...");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v(TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.v(TAG, "onStop");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key returns false. Back only shows the confirm dialog; exiting happens through the
		// dialog listener.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog isExit = new AlertDialog.Builder(this).create();

			isExit.setTitle("");

			isExit.setMessage("sure to exit?");

			// The first button is the positive one and the second the negative one, which decides
			// how the listener's switch treats them.
			isExit.setButton("Yes", listener);

			isExit.setButton2("No", listener);

			isExit.show();

		}

		return false;

	}

	@Override
	public void onDestroy() {
		// 注销广播
		unregisterReceiver(mBroadcastReceiver);

		// Each wrapper is disconnected, its scanning stopped and it is closed before the list is
		// cleared, so no callbacks target a destroyed activity through mvBle.
		for (int i = 0; i < mvBle.size(); i++) {
			A_BleWrapper bw = mvBle.get(i);
			bw.diconnect();
			bw.stopScanning();
			bw.close();
		}
		mvBle.clear();

		// The four players made in onCreate are released here and must not be used after
		// onDestroy.
		mMediaPlayer0.release();
		mMediaPlayer1.release();
		mMediaPlayer2.release();
		mMediaPlayer3.release();
		super.onDestroy();
		Log.v(TAG, "onDestroy");
	}

	public void onRestart() {
		super.onRestart();
		Log.v(TAG, "onReStart");
	}

	/**
	 * 日志
	 * 
	 * @param txt
	 */
	private void log(String txt) {

		// Prefixes each message with a time of day down to milliseconds and writes to standard
		// output with an "M_" tag.
		String timestamp = new SimpleDateFormat("HH:mm:ss.SSS")
				.format(new Date());

		System.out.println(timestamp + " : M_" + txt + "\n");

	}

	/**
	 * Unlike ConnectBle, this starts a scan with an empty address, so GetCurrentBle cannot match
	 * it by device address.
	 */
	public void AddOneBle() {
		A_BleWrapper bw = new A_BleWrapper(this, this);
		if (!bw.checkBleHardwareAvailable()) {
			Toast.makeText(this,
					"BLE Hardware is required but not available!", Toast.LENGTH_LONG).show();
		} else {

			if (!bw.isBtEnabled()) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, 1);
			}
			bw.initialize();
			bw.startScanning();
			bw.address = "";
			bw.bToBattery = true;
			bw.bChar = false;
			bw.index = mvBle.size();
			mvBle.add(bw);
			log("AddOneBle#" + bw.index);
		}
	}

	/**
	 * Converts signal strength to a distance estimate as 10^((-rssi-49)/40); for example rssi -89
	 * gives 10^1 = 10, and rssi -49 gives 1.
	 */
	double Rssi2Distance(int rssi) {
		return Math.pow(10, (-rssi - 49) / 40.0);
	}

	@Override
	public void uiDeviceFound(final BluetoothDevice device, final int rssi,
			final byte[] scanRecord, final int index) {
		// The scan result is posted to the UI thread but nothing is done with it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

			}
		});
	}

	@Override
	public void uiDeviceConnected(final BluetoothGatt gatt,
			final BluetoothDevice device, final int index) {
		// 设备已经连接上，可以实现对设备事件的操作：比如写操作
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				log("uiDeviceConnected#(" + index + ")#"
						+ device.getAddress());

			}
		});
	}

	@Override
	public void uiDeviceDisconnected(final BluetoothGatt gatt,
			final BluetoothDevice device, final int index) {
		// Runs on a new thread and only logs; no wrapper state changes on disconnect.
		new Thread(new Runnable() {

			@Override
			public void run() {
				String address = device.getAddress();
				log("uiDeviceDisconnected#(" + index + ")#" + address);
			}
		}).start();
	}

	/**
	 * Returns the first wrapper whose address matches, or null when none does.
	 */
	A_BleWrapper GetCurrentBle(String address) {
		A_BleWrapper bw = null;
		for (int i = 0; i < mvBle.size(); i++) {
			if (mvBle.get(i).address.equals(address)) {
				bw = mvBle.get(i);
				break;
			}
		}
		return bw;
	}

	// 1. connect 里的异步调用函数
	@Override
	public void uiAvailableServices(final BluetoothGatt gatt,
			final BluetoothDevice device,
			final List<BluetoothGattService> services, final int index) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String address = device.getAddress();
				log("uiAvailableServices#(" + index + ")#" + address);
				A_BleWrapper bw = GetCurrentBle(address);
				// Only acts when at least five services are listed; services 3 and 4 are cached on
				// the wrapper by list position.
				if (services.size() >= 5) {
					// Battery
					bw.gattService3 = services.get(3);
					bw.gattService4 = services.get(4);
					BluetoothGattService theService;
					// bToBattery, set on connect, chooses service 4 first; after the battery value
					// arrives, uiNewValueForCharacteristic clears it and asks for service 3.
					if (!bw.bToBattery)
						theService = bw.gattService3;
					else
						theService = bw.gattService4;

					String uuidString = theService.getUuid().toString()
							.toLowerCase(Locale.getDefault());
					log("uiAvailableServices ()" + uuidString);
					// Characteristics arrive asynchronously in uiCharacteristicForService.
					bw.getCharacteristicsForService(theService);
				}
			}
		});
	}

	// 2. connect 里的异步调用函数
	@Override
	public void uiCharacteristicForService(final BluetoothGatt gatt,
			final BluetoothDevice device, final BluetoothGattService service,
			final List<BluetoothGattCharacteristic> chars, final int index) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String address = device.getAddress();
				log("uiCharacteristicForService#(" + index + ")#" + address);
				A_BleWrapper bw = GetCurrentBle(address);
				// Only the first characteristic of the service is used.
				BluetoothGattCharacteristic theChar = chars.get(0);
				String uuidString = theChar.getUuid().toString()
						.toLowerCase(Locale.getDefault());
				log("uiCharacteristicForService " + uuidString);
				// Calls the detail step directly, passing the wrapper's cached gatt, device and
				// service instead of the callback's arguments.
				uiCharacteristicsDetails(bw.getGatt(), bw.getDevice(),
						bw.getCachedService(), theChar, index);
			}

		});
	}

	// 3. connect 里的异步调用函数
	@Override
	public void uiCharacteristicsDetails(final BluetoothGatt gatt,
			final BluetoothDevice device, final BluetoothGattService service,
			final BluetoothGattCharacteristic characteristic, final int index) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String address = device.getAddress();
				log("uiCharacteristicsDetails#(" + index + ")#" + address);
				A_BleWrapper bw = GetCurrentBle(address);

				String uuidString = characteristic.getUuid().toString()
						.toLowerCase(Locale.getDefault());
				log("uiCharacteristicsDetails " + uuidString);

				// The first UUID gets notifications enabled, so its values arrive later without
				// polling; the second is read once, and its value comes back through
				// uiNewValueForCharacteristic.
				if (uuidString.equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
					bw.setNotificationForCharacteristic(characteristic, true);
				} else if (uuidString.equals("00002a19-0000-1000-8000-00805f9b34fb")) {
					log("uiCharacteristicsDetails Read...");
					bw.requestCharacteristicValue(characteristic);

				}
			}
		});
	}

	// RSSI
	// 实时信号强度
	@Override
	public void uiNewRssiAvailable(final BluetoothGatt gatt,
			final BluetoothDevice device, final int rssi, final int index) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String address = device.getAddress();
				// Each reading is broadcast as "Rssi#address#rssi#distance", with the distance to
				// two decimals in the default locale.
				double d = Rssi2Distance(rssi);
				String sd = String.format("%.2f", d);
				String name = device.getName();
				String s = "Rssi#" + address + "#" + rssi + "#" + sd;
				log(s + "#" + name + "#(" + index + ")");
				SendB(s);

				// The adapter compares the distance with the device's range and returns a ringtone
				// index; only 0 to 2 are played, and other values are silent.
				int iRingTone = mAdapter.ChangeDistance(address, d);
				log("ChangeDistance - iRingTone " + iRingTone);
				if (iRingTone >= 0 && iRingTone <= 2)
					play(iRingTone);

			}

		});
	}

	// 接收数据的地方
	@Override
	public void uiNewValueForCharacteristic(final BluetoothGatt gatt,
			final BluetoothDevice device, final BluetoothGattService service,
			final BluetoothGattCharacteristic ch, final String strValue,
			final int intValue, final byte[] rawValue, final String timestamp,
			final int index) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String address = device.getAddress();
				A_BleWrapper bw = GetCurrentBle(address);

				String s;
				// After the battery step bToBattery is false, so every later value counts as an
				// alert from the tag.
				if (!bw.bToBattery) {
					s = "CHAR#" + address;
					log(s + "#(" + index + ")");
					SendB(s);
					int iR = mAdapter.GetRingTone(address);
					// Plays the device's ringtone, or the photo sound while the camera screen is
					// open.
					if (mbCameraActivity == false)
						play(iR);
					else
						play(3);

					// Restarts the highlight animation for this address: nStep goes back to 0 and
					// the first tick comes after 100 ms.
					mAdressNow = address;
					nStep = 0;
					handler.postDelayed(runnable, 100);
				} else {
					// In the battery step intValue is stored, then the flag flips and service 3 is
					// requested, which leads to enabling notifications.
					s = "Battery#" + address + "#" + intValue;
					log(s + "#(" + index + ")");
					mAdapter.ChangeBattery(address, intValue);
					bw.bToBattery = false;
					bw.getCharacteristicsForService(bw.gattService3);
				}

			}

		});
	}

	Handler handler = new Handler();
	Runnable runnable;
	int nStep = 0;
	String mAdressNow = "";
	{
		// Animates a row: ticks 1 to 12 run 200 ms apart (100, 300 … 2300 ms after the trigger)
		// and pass nStep to charComeChange; tick 13 at 2500 ms resets the row with 0 and stops.
		runnable = new Runnable() {
			@Override
			public void run() {
				nStep++;
				if (nStep > 12) {
					mAdapter.charComeChange(mAdressNow, 0);
					handler.removeCallbacks(runnable);
				} else {
					mAdapter.charComeChange(mAdressNow, nStep);
					handler.postDelayed(this, 200);
				}
			}
		};
	}

	@Override
	public void uiGotNotification(final BluetoothGatt gatt,
			final BluetoothDevice device, final BluetoothGattService service,
			final BluetoothGattCharacteristic characteristic, final int index) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				A_BleWrapper bw = GetCurrentBle(device.getAddress());
				// bChar marks that the notification was set up for this wrapper.
				bw.bChar = true;
				log("uiGotNotification#" + device.getAddress() + "#"
						+ service.getType() + "#"
						+ characteristic.getStringValue(0) + "#(" + index + ")");
			}
		});
	}

	@Override
	public void uiSuccessfulWrite(final BluetoothGatt gatt,
			final BluetoothDevice device, final BluetoothGattService service,
			final BluetoothGattCharacteristic ch, final String description,
			final int index) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				log("uiSuccessfulWrite");

			}
		});
	}

	@Override
	public void uiFailedWrite(final BluetoothGatt gatt,
			final BluetoothDevice device, final BluetoothGattService service,
			final BluetoothGattCharacteristic ch, final String description,
			final int index) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				log("uiFailedWrite");

			}
		});
	}

	// GPS数据
	private void initLocation() {
		// Runs only while no manager exists, so repeated start commands do not register listeners
		// twice; StopLocation clears the manager so a later start rebuilds everything.
		if (mLocationManager == null) {
			// 创建位置管理器
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// 获取最后的位置(GPS)
			mlLocation = mLocationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			// 打印GPS是否可用
			System.out.println("state="
					+ mLocationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER));
			// 是否打开GPS
			chargeLocation(mlLocation);
			// 显示位置信息
			showLocation(mlLocation);

			// 位置改变的时候刷新位置信息
			mLocationListener = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
					Log.d("Latitude", "disable");
				}

				// 服务提供者: 启用时调用该方法
				@Override
				public void onProviderEnabled(String provider) {
					// 重新定位
					Location location = mLocationManager
							.getLastKnownLocation(provider);
					showLocation(location);
				}

				// 服务提供者: 停用时调用该方法
				@Override
				public void onProviderDisabled(String provider) {
					showLocation(null);
				}

				// 显示信息、位置改变时, 更新的信息
				@Override
				public void onLocationChanged(Location location) {
					showLocation(location);
				}
			};

			// A second listener with the same behaviour, kept separate so the network and GPS
			// providers can each be registered and removed on their own.
			mLocationListenerN = new LocationListener() {
				@Override
				public void onStatusChanged(String provider, int status,
						Bundle extras) {
					Log.d("Latitude", "disable");
				}

				// 服务提供者: 启用时调用该方法
				@Override
				public void onProviderEnabled(String provider) {
					// 重新定位
					Location location = mLocationManager
							.getLastKnownLocation(provider);
					showLocation(location);
				}

				// 服务提供者: 停用时调用该方法
				@Override
				public void onProviderDisabled(String provider) {
					showLocation(null);
				}

				// 显示信息、位置改变时, 更新的信息
				@Override
				public void onLocationChanged(Location location) {
					showLocation(location);
				}
			};

			try {
				// Both providers report at most every 2000 ms and after 1 m of movement; any
				// exception, such as a missing permission, only shows a toast.
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 2 * 1000, 1,
						mLocationListenerN);
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 2 * 1000, 1,
						mLocationListener);
			} catch (Exception e) {
				Toast.makeText(this, "Location updates could not start", Toast.LENGTH_LONG).show();
			}
		}
	}

	// 停止定位
	void StopLocation() {
		// Removes both listeners and clears all location state; any exception is swallowed, so a
		// stop with nothing started is a no-op.
		try {
			mLocationManager.removeUpdates(mLocationListener);
			mLocationManager.removeUpdates(mLocationListenerN);
			mLocationListener = null;
			mLocationListenerN = null;
			mlLocation = null;
			mLocationManager = null;
		} catch (Exception e) {
		}
	}

	// 是否打开GPS
	private void chargeLocation(Location mLocation) {

		// Only checks the GPS provider; the Location argument is not used.
		if (!mLocationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			Toast.makeText(this, "Your GPS is not opened. Please Open the GPS",
					Toast.LENGTH_LONG).show();
			AlertDialog.Builder mDialog = new AlertDialog.Builder(this);
			mDialog.setMessage("Please Open the GPS");

			mDialog.show();
		}
	}

	// 更新位置的信息
	private void showLocation(Location currentLocation) {

		if (currentLocation != null) {

			// Stored as text for the "02" screen and broadcast as "Location#lat#lon".
			mygps_j = "" + currentLocation.getLatitude();
			mygps_w = "" + currentLocation.getLongitude();

			String s = "Location#" + mygps_j + "#" + mygps_w;
			log(s);
			SendB(s);

		} else {
			// A null location keeps the last stored coordinates and only shows a toast.
			Toast.makeText(this, "无法获取位置信息", Toast.LENGTH_LONG).show();
		}
	}

	void play(int i) {
		log("play " + i);
		switch (i) {
		case 0:
			// A sound that is already playing is not restarted, so repeated alerts do not stack;
			// indices outside 0 to 3 do nothing.
			if (mMediaPlayer0.isPlaying() == false) {
				mMediaPlayer0.start();
			}
			break;
		case 1:
			if (mMediaPlayer1.isPlaying() == false) {
				mMediaPlayer1.start();
			}
			break;
		case 2:
			if (mMediaPlayer2.isPlaying() == false) {
				mMediaPlayer2.start();
			}
			break;
		case 3:
			if (mMediaPlayer3.isPlaying() == false) {
				mMediaPlayer3.start();
			}
			break;
		}
	}

	/**
	 * Stops the matching player only if it is playing; indices outside 0 to 3 do nothing.
	 */
	void stopPlay(int i) {
		switch (i) {
		case 0:
			if (mMediaPlayer0.isPlaying()) {
				mMediaPlayer0.stop();
			}
			break;
		case 1:
			if (mMediaPlayer1.isPlaying()) {
				mMediaPlayer1.stop();
			}
			break;
		case 2:
			if (mMediaPlayer2.isPlaying()) {
				mMediaPlayer2.stop();
			}
			break;
		case 3:
			if (mMediaPlayer3.isPlaying()) {
				mMediaPlayer3.stop();
			}
			break;
		}
	}

	/**
	 * Builds a menu below the tapped button; its two entries open Help with different "setting"
	 * values.
	 */
	private void showPopupWindow(View view) {
		LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
		// 设置弹出窗的容器View。
		View contentView = mLayoutInflater.inflate(R.layout.pop_window, null);

		TextView tv = (TextView) contentView.findViewById(R.id.textView3);

		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 进入相应的Activity。
				Intent it = new Intent();
				it.setClass(MainActivity.this, Help.class);
				it.putExtra("setting", "userguid");
				startActivity(it);
			}
		});

		TextView tv4 = (TextView) contentView.findViewById(R.id.textView4);

		tv4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 进入相应的Activity。
				Intent it = new Intent();
				it.setClass(MainActivity.this, Help.class);
				it.putExtra("setting", "UserItem");
				startActivity(it);
			}
		});
		PopupWindow popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// 设置好参数之后再show
		popupWindow.setTouchable(true);
		// The interceptor only logs; returning false lets the popup handle the touch itself.
		popupWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.i("mengdd", "onTouch : ");
				return false;
				// 这里如果返回true的话，touch事件将被拦截
				// 拦截后 PopupWindow的onTouchEvent不被调用，这样点击外部区域无法dismiss
			}
		});
		// A background is set on the popup, which is created focusable, so it can be closed by
		// touching outside it.
		Drawable drawable = getResources().getDrawable(R.drawable.bg);
		popupWindow.setBackgroundDrawable(drawable);

		// 显示窗口
		popupWindow.showAsDropDown(view); // 设置layout在PopupWindow中显示的位置
	}

}
