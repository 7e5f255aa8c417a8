/*
 * Robolectric tests for the map screen Activity02, which MainActivity opens on a ToActivity#02
 * message. They check that locking GPS sends a GPS_LOCATION message and draws positions on the
 * WebView map. They also check that saved positions go into the tag's database row and come back
 * as history, that the record keeps the newest ten, and which RSSI and Location messages the
 * screen acts on. The map's state is read back from the last URL loaded into its WebView and from
 * public fields such as mvGps and iGpsIndex.
 */
package seat.bluetooth.smartfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import seat.bluetooth.DB.DatabaseUtilD;
import seat.bluetooth.DB.MyDevice;

public class GpsTest extends AppTestBase {

	static final String DEFAULT_TAG = "00:00:00:00:00:00";

	static String mapUrl(Activity02 gps) {
		return shadowOf((WebView) gps.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	static ActivityController<Activity02> openMap(MainActivity main) {
		// Opens the map the way the app does: MainActivity gets the message, and the intent it
		// started is used to build Activity02, so the map receives the same extras.
		send("ToActivity#02#" + DEFAULT_TAG);
		Intent it = shadowOf(main).getNextStartedActivity();
		return Robolectric.buildActivity(Activity02.class, it).setup();
	}

	static void position(double lat, double lng) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// The location goes through the shadow LocationManager and is followed by idle(), so
		// listener work is done before the caller checks.
		shadowOf(lm).simulateLocation(l);
		idle();
	}

	@Test
	public void lockRecordsPositionsThatOutliveTheScreen() {
		ActivityController<MainActivity> mc = startMain();
		ActivityController<Activity02> c = openMap(mc.get());
		Activity02 gps = c.get();
		assertEquals("file:///android_asset/map2c.html", mapUrl(gps));

		// Saving before the lock is on records nothing.
		gps.findViewById(R.id.imageButtonMid).performClick();
		assertTrue(gps.mvGps.isEmpty());

		gps.findViewById(R.id.option_gpslock).performClick();
		idle();
		assertTrue(sent().contains("GPS_LOCATION#2#" + DEFAULT_TAG));
		position(48.85837, 2.29448);
		// While locked, a new position is drawn at once under the label A.
		assertEquals("javascript:showmap(48.85837, 2.29448,'A')", mapUrl(gps));

		gps.findViewById(R.id.imageButtonMid).performClick();
		idle();
		// Saving now records the position and confirms it by toast; unlocking must leave no
		// location listener registered.
		assertEquals(1, gps.mvGps.size());
		assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast().trim());
		gps.findViewById(R.id.option_gpslock).performClick();
		idle();
		LocationManager lm = (LocationManager) gps.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
		// Both screens are destroyed before the database is read, so the row checked is what
		// outlived them.
		c.pause().stop().destroy();
		mc.pause().stop().destroy();

		List<MyDevice> rows = new DatabaseUtilD(RuntimeEnvironment.getApplication()).queryAll();
		assertEquals(gps.mvGps.get(0), rows.get(0).sHistory);

		// A fresh map opened from a fresh MainActivity must show the stored position as History1.
		Activity02 again = openMap(startMain().get()).get();
		again.findViewById(R.id.option_history).performClick();
		assertTrue(mapUrl(again).startsWith("javascript:showmap(48.85837, 2.29448,'History1   "));

		// The delete button and its confirmation remove the tag's row.
		again.findViewById(R.id.ImageButtonT03).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(-1, new DatabaseUtilD(again).queryIdByAddress(DEFAULT_TAG));
	}

	@Test
	public void recordKeepsTenAndHistoryStaysInBounds() {
		Activity02 gps = openMap(startMain().get()).get();
		gps.findViewById(R.id.option_gpslock).performClick();
		// Eleven saves with latitudes 48.10000 up to 48.100010 (i = 0 to 10): the oldest is
		// dropped, so the record runs from 48.10001 to 48.100010, and the stored history is the
		// ten joined by X.
		for (int i = 0; i < 11; i++) {
			gps.mGps_j = "48.1000" + i;
			gps.mGps_w = "2.20000";
			gps.findViewById(R.id.imageButtonMid).performClick();
		}
		assertEquals(10, gps.mvGps.size());
		assertTrue(gps.mvGps.get(0).startsWith("48.10001,"));
		assertTrue(gps.mvGps.get(9).startsWith("48.100010,"));
		assertEquals(gps.mData.sHistory, String.join("X", gps.mvGps));

		gps.findViewById(R.id.option_history).performClick();
		// History indexes are clamped: -5 becomes 0 and 50 becomes 9, the last entry; Next at the
		// end stays at 9, shown as History10, and an empty record gives -1.
		gps.iGpsIndex = -5;
		gps.ShowHistory();
		assertEquals(0, gps.iGpsIndex);
		assertTrue(mapUrl(gps).contains("'History1   "));
		gps.iGpsIndex = 50;
		gps.ShowHistory();
		assertEquals(9, gps.iGpsIndex);
		gps.findViewById(R.id.imageViewNext).performClick();
		assertEquals(9, gps.iGpsIndex);
		assertTrue(mapUrl(gps).contains("'History10   "));

		gps.mvGps.clear();
		gps.ShowHistory();
		assertEquals(-1, gps.iGpsIndex);
	}

	@Test
	public void mapTakesOnlyItsOwnTagsDistanceAndLivePositionsWhenHistoryIsOff() {
		MainActivity main = startMain().get();
		// A GPS_LOCATION#1 sent before the map opens must already be in the map's data as iGpsLock
		// 1.
		send("GPS_LOCATION#1#" + DEFAULT_TAG);
		Activity02 gps = openMap(main).get();
		assertEquals(1, gps.mData.iGpsLock);
		// Distance 7.0 shows s2; a message for another tag or one without a distance leaves the
		// icon as it is, while an unreadable distance switches it to r4.
		gps.MessageGPS("Rssi#" + DEFAULT_TAG + "#-80#7.0");
		assertEquals(R.drawable.s2, shown(gps.getWindow().getDecorView(), R.id.imageView4));
		gps.MessageGPS("Rssi#AA:BB:CC:DD:EE:09#-50#1.0");
		gps.MessageGPS("Rssi#" + DEFAULT_TAG + "#-50");
		assertEquals(R.drawable.s2, shown(gps.getWindow().getDecorView(), R.id.imageView4));
		gps.MessageGPS("Rssi#" + DEFAULT_TAG + "#-50#x");
		assertEquals(R.drawable.r4, shown(gps.getWindow().getDecorView(), R.id.imageView4));

		// While history is shown, a Location message only updates mGps_j and leaves the map URL as
		// it was.
		gps.findViewById(R.id.option_history).performClick();
		String shown = mapUrl(gps);
		gps.MessageGPS("Location#1.50000#2.50000");
		assertEquals(shown, mapUrl(gps));
		assertEquals("1.50000", gps.mGps_j);
	}
}
