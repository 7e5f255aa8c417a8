/*
 * Robolectric tests for the tag side of the app: finding a tag in the add screen, keeping a GATT
 * link to it from MainActivity, and showing its distance in the list and in the finder screen.
 * DeviceAdd is fed either through the shadow adapter's LE scan callback or by calling
 * uiDeviceFound directly, and each batch of hits is followed by idle() before rows are counted.
 * The monitoring test builds a fake tag out of shadow GATT services. It then steps the tag through
 * connecting, RSSI polling, a key press and disconnecting, using the same text messages that the
 * rest of the app exchanges.
 */
package seat.bluetooth.smartfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import seat.bluetooth.adapter.DeviceAdapter;
import seat.bluetooth.adapter.DeviceAdapterC;

public class BleTest extends AppTestBase {

	/**
	 * Address of every tag these tests create; the monitoring and finder tests also embed it in
	 * messages and settings.
	 */
	static final String TAG_ADDRESS = "AA:BB:CC:DD:EE:01";

	/**
	 * Expands a four-hex-digit short id into a full UUID on the Bluetooth base UUID, e.g. "2a19"
	 * becomes 00002a19-0000-1000-8000-00805f9b34fb.
	 */
	static UUID uuid16(String s) {
		return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
	}

	/**
	 * Looks up the adapter's device for the address and sets its name on the shadow, because the
	 * add screen decides by name what to list; a null name gives a device that advertises none.
	 */
	static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
		BluetoothDevice d = adapter.getRemoteDevice(address);
		shadowOf(d).setName(name);
		return d;
	}

	/**
	 * Reports one device to DeviceAdd the given number of times, with a fixed RSSI of -60 and an
	 * empty scan record, then idles once so every hit is handled before the caller counts rows.
	 */
	static void seen(DeviceAdd add, BluetoothDevice d, int times) {
		for (int i = 0; i < times; i++)
			add.uiDeviceFound(d, -60, new byte[0], 0);
		idle();
	}

	static int listed(DeviceAdd add) {
		ListView list = (ListView) add.findViewById(R.id.mydevicelist);
		// Treats a list without an adapter as empty, so counting works before the first device has
		// been found.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	static DeviceAdd startDeviceAdd() {
		return Robolectric.buildActivity(DeviceAdd.class,
				new Intent().putExtra("setting", "00:00:00:00:00:00#")).setup().get();
	}

	@Test
	public void addingATagListsASteadySmTagAndAddsIt() {
		BluetoothAdapter adapter = bluetooth(true);
		MainActivity main = startMain().get();
		// The add button on the main screen must start DeviceAdd; Robolectric only records the
		// started intent, so the test builds that screen itself below.
		main.findViewById(R.id.ImageButtonT01).performClick();
		assertEquals(DeviceAdd.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		DeviceAdd add = startDeviceAdd();
		BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
		// The name decides: four hits from a device named Phone list nothing, while four hits from
		// SM-TAG list it.
		for (int i = 0; i < 4; i++)
			scan.onLeScan(device(adapter, "11:22:33:44:55:66", "Phone"), -50, new byte[0]);
		idle();
		assertEquals(0, listed(add));
		for (int i = 0; i < 4; i++)
			scan.onLeScan(device(adapter, TAG_ADDRESS, "SM-TAG"), -50, new byte[0]);
		idle();
		assertEquals(1, listed(add));
		// Listing a tag is expected to stop the LE scan, so no scan callback stays registered.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		ListView list = (ListView) add.findViewById(R.id.mydevicelist);
		// Picking the row must close DeviceAdd, add a second row to the main list under a
		// generated name, and open Activity01 with the new tag's setting string.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
		assertTrue(add.isFinishing());
		assertEquals(2, listSize(main));
		assertEquals("new name 1", rowText(main, 1, R.id.text_item1));
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Activity01.class.getName(), settings.getComponent().getClassName());
		assertEquals(TAG_ADDRESS + "#SM-TAG#0#new name 1#0#0#0#0", settings.getStringExtra("setting"));
	}

	@Test
	public void withoutBleHardwareNothingIsScanned() {
		BluetoothAdapter adapter = bluetooth(false);
		DeviceAdd add = startDeviceAdd();
		// With no BLE hardware the screen must warn by toast and never register a scan callback.
		assertEquals("BLE Hardware is required but not available!", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertEquals(0, listed(add));
	}

	@Test
	public void aTagIsListedOnlyAfterFourHitsInARowWithinTwoSeconds() {
		BluetoothAdapter adapter = bluetooth(true);
		DeviceAdd add = startDeviceAdd();
		BluetoothDevice tag = device(adapter, TAG_ADDRESS, "sm1");
		BluetoothDevice unnamed = device(adapter, "AA:BB:CC:DD:EE:02", null);

		// Three tag hits, one hit from the unnamed device, then three more tag hits list nothing,
		// although that is six tag hits; the foreign hit breaks the run, and the count after it
		// only reaches three.
		seen(add, tag, 3);
		seen(add, unnamed, 1);
		seen(add, tag, 3);
		assertEquals(0, listed(add));

		// Too slow: the fourth hit starts a new window.
		add.mTime1 = new Date(System.currentTimeMillis() - 2500);
		// mTime1 is set 2.5 s back, past the 2 s window, so this hit, which would have been the
		// fourth, only opens a new count of one; the next three make four and list the tag.
		seen(add, tag, 1);
		assertEquals(0, listed(add));
		seen(add, tag, 3);
		assertEquals(1, listed(add));
		// Hits still queued when the scan stops add nothing more.
		seen(add, tag, 1);
		assertEquals(1, listed(add));

		ListView list = (ListView) add.findViewById(R.id.mydevicelist);
		((DeviceAdapterC) list.getAdapter()).FocusOn(TAG_ADDRESS);
		// After FocusOn is called for the tag, its row must still show the address in text_item2.
		TextView address = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text_item2);
		assertEquals(TAG_ADDRESS, address.getText().toString());
	}

	@Test
	public void scanStartsOnceTheUserSwitchesBluetoothOn() {
		BluetoothAdapter adapter = bluetooth(true);
		shadowOf(adapter).setEnabled(false);
		// With Bluetooth off and scanning not always available, DeviceAdd has to ask the user to
		// switch Bluetooth on before it can scan.
		shadowOf(adapter).setBleScanAlwaysAvailable(false);
		DeviceAdd add = startDeviceAdd();
		Intent ask = shadowOf(add).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		// The adapter is switched on before the OK result is delivered, as the system would do, so
		// the result handler finds Bluetooth enabled and starts exactly one scan.
		shadowOf(adapter).setEnabled(true);
		shadowOf(add).receiveResult(ask, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
	}

	@Test
	public void monitoringConnectsReadsBatteryRingsAndDisconnects() {
		BluetoothAdapter adapter = bluetooth(true);
		MainActivity main = startMain().get();
		// The tag is added to the main list and monitoring is switched on through the app's text
		// messages; the test expects this to open a GATT connection to the tag's device.
		send("ADDONE#0#" + TAG_ADDRESS + "#SM-TAG#Keys");
		send("ACTION#2#" + TAG_ADDRESS);
		BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice(TAG_ADDRESS)).getBluetoothGatts().get(0);
		ShadowBluetoothGatt tag = shadowOf(gatt);

		// Five services, in the order the shadow will report them: battery in the fifth, the
		// key in the fourth.
		List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
		for (int i = 0; i < 5; i++)
			services.add(new BluetoothGattService(uuid16("180" + i), BluetoothGattService.SERVICE_TYPE_PRIMARY));
		// Copying through a HashSet yields hash iteration order, not insertion order; indexes 3
		// and 4 of that copy are the services that get the key and battery characteristics.
		List<BluetoothGattService> order = new ArrayList<BluetoothGattService>(new HashSet<BluetoothGattService>(services));
		BluetoothGattCharacteristic key = new BluetoothGattCharacteristic(uuid16("ffe1"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		// The key characteristic carries the client configuration descriptor (0x2902), so the app
		// has somewhere to write the enable-notification value.
		key.addDescriptor(new BluetoothGattDescriptor(uuid16("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
		order.get(3).addCharacteristic(key);
		BluetoothGattCharacteristic battery = new BluetoothGattCharacteristic(uuid16("2a19"),
				BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
		// 55 percent lies between the 46 and 66 steps checked in the list test, so the row's
		// battery icon is expected to be b4.
		battery.setValue(new byte[] { 55 });
		order.get(4).addCharacteristic(battery);
		for (BluetoothGattService s : services)
			tag.addDiscoverableService(s);
		tag.allowCharacteristicNotification(key);

		// Connecting must end with the battery shown and notifications on the key enabled, the
		// last bytes written being the enable value.
		tag.notifyConnection(TAG_ADDRESS);
		idle();
		assertEquals(R.drawable.b4, shown(row(main, 1), R.id.imageView3));
		assertTrue(Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, tag.getLatestWrittenBytes()));

		// With the RSSI at -89, within 1.5 s the app is expected to report it with a distance of
		// 10.00, switch the row's signal icon to s1 and start the first media player.
		tag.setRssi(-89);
		idleFor(1500);
		assertEquals("Rssi#" + TAG_ADDRESS + "#-89#10.00", lastSent());
		assertEquals(R.drawable.s1, shown(row(main, 1), R.id.imageView4));
		assertTrue(main.mMediaPlayer0.isPlaying());

		// With ringtone 1 selected, a notification on the key must be passed on as a CHAR message
		// and play the second media player; 200 ms later the signal icon shows s4.
		send("RINGTONE#1#" + TAG_ADDRESS);
		tag.getGattCallback().onCharacteristicChanged(gatt, key);
		idle();
		assertTrue(sent().contains("CHAR#" + TAG_ADDRESS));
		assertTrue(main.mMediaPlayer1.isPlaying());
		idleFor(200);
		assertEquals(R.drawable.s4, shown(row(main, 1), R.id.imageView4));

		// Switching monitoring off must disconnect and close the GATT; a later CONNECT#ME request
		// opens a second GATT instead of reusing the closed one.
		send("ACTION#0#" + TAG_ADDRESS);
		assertFalse(tag.isConnected());
		assertTrue(tag.isClosed());
		send("CONNECT#ME#" + TAG_ADDRESS);
		assertEquals(2, shadowOf(adapter.getRemoteDevice(TAG_ADDRESS)).getBluetoothGatts().size());
	}

	@Test
	public void listTurnsRedOnlyBeyondTheTagsRangeAndBucketsItsIcons() {
		// DeviceAdapter is tested on its own with one device whose ringtone is 2, so a value
		// returned by ChangeDistance can be told apart from -1.
		DeviceAdapter list = new DeviceAdapter(startMain().get());
		seat.bluetooth.DB.MyDevice md = new seat.bluetooth.DB.MyDevice();
		md.address = TAG_ADDRESS;
		md.iRingTone = 2;
		list.addDevice(md);

		// ChangeDistance returns the ringtone only once the distance passes the range: range 1
		// allows 10.0 but not 10.5, range 2 allows 16.0, range 7 rejects 5.5, and an unknown
		// address gives -1.
		list.changeRange(TAG_ADDRESS, 1);
		assertEquals(-1, list.ChangeDistance(TAG_ADDRESS, 10.0));
		assertEquals(2, list.ChangeDistance(TAG_ADDRESS, 10.5));
		list.changeRange(TAG_ADDRESS, 2);
		assertEquals(-1, list.ChangeDistance(TAG_ADDRESS, 16.0));
		list.changeRange(TAG_ADDRESS, 7);
		assertEquals(2, list.ChangeDistance(TAG_ADDRESS, 5.5));
		assertEquals(-1, list.ChangeDistance("unknown", 99));

		list.changeRange(TAG_ADDRESS, 2);
		// Each distance is paired with the icon its row must show at range 2: 2.9 gives r4, 3.0
		// r3, 9.9 r2, 14.9 r1 and 15.0 r0.
		double[] distances = { 2.9, 3.0, 9.9, 14.9, 15.0 };
		int[] icons = { R.drawable.r4, R.drawable.r3, R.drawable.r2, R.drawable.r1, R.drawable.r0 };
		for (int i = 0; i < distances.length; i++) {
			list.ChangeDistance(TAG_ADDRESS, distances[i]);
			assertEquals(icons[i], shown(list.getView(0, null, null), R.id.imageView4));
		}

		// Each percentage must bring up the battery icon at the same index, b0 to b7 in turn; 12
		// lies between 1 and 13, so it falls back to b1.
		int[] percents = { 0, 1, 13, 26, 46, 66, 81, 96 };
		int[] battery = { R.drawable.b0, R.drawable.b1, R.drawable.b2, R.drawable.b3,
				R.drawable.b4, R.drawable.b5, R.drawable.b6, R.drawable.b7 };
		for (int i = 0; i < percents.length; i++) {
			list.ChangeBattery(TAG_ADDRESS, percents[i]);
			assertEquals(battery[i], shown(list.getView(0, null, null), R.id.imageView3));
		}
		list.ChangeBattery(TAG_ADDRESS, 12);
		assertEquals(R.drawable.b1, shown(list.getView(0, null, null), R.id.imageView3));
	}

	@Test
	public void finderShowsItsOwnTagsDistanceAndAsksToConnect() {
		// The finder screen is started for the shared tag; RSSI messages for that tag update the
		// distance text, the NEAR or FAR label and two icons, while messages for any other address
		// change nothing.
		Activity03 finder = Robolectric.buildActivity(Activity03.class,
				new Intent().putExtra("setting", TAG_ADDRESS + "#0")).setup().get();
		send("Rssi#" + TAG_ADDRESS + "#-60#1.88");
		TextView distance = (TextView) finder.findViewById(R.id.distance1);
		assertEquals("Distance:  1.88  NEAR", distance.getText().toString());
		assertEquals(R.drawable.c8, shown(finder.getWindow().getDecorView(), R.id.imageView1));
		assertEquals(R.drawable.r4, shown(finder.getWindow().getDecorView(), R.id.imageView4));

		send("Rssi#AA:BB:CC:DD:EE:09#-90#12.00");
		assertEquals("Distance:  1.88  NEAR", distance.getText().toString());
		send("Rssi#" + TAG_ADDRESS + "#-90#12.00");
		assertEquals("Distance:  12.00  FAR", distance.getText().toString());
		assertEquals(R.drawable.c1, shown(finder.getWindow().getDecorView(), R.id.imageView1));

		// The middle button asks for a connection to this tag by message.
		finder.findViewById(R.id.imageButtonMid).performClick();
		assertEquals("CONNECT#ME#" + TAG_ADDRESS, lastSent());

		// A picture not stored (yet) leaves its place free for the tag's photo.
		Robolectric.buildActivity(Activity03.class,
				new Intent().putExtra("setting", TAG_ADDRESS + "#pic_AABBCCDDEE01")).setup();
		assertFalse(new File(finder.getApplicationInfo().dataDir, "app_pic_AABBCCDDEE01").exists());
	}
}
