/*
 * Robolectric tests for MainActivity and its database. They cover the default tag row made on
 * first run, the exit confirmation on Back and the popup links to the Help pages. They also check
 * that commands broadcast on ACTION_NAME by another app are ignored and that such an app hears
 * none of the app's position broadcasts, along with DatabaseUtilD's save, update and delete rules.
 */
package seat.bluetooth.smartfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import seat.bluetooth.DB.DatabaseUtilD;
import seat.bluetooth.DB.MyDevice;

public class MainActivityTest extends AppTestBase {

	@Test
	public void firstRunStoresAndShowsTheDefaultTagOnce() {
		MainActivity main = startMain().get();
		assertEquals(1, listSize(main));
		assertEquals("Smart finder", rowText(main, 0, R.id.text_item1));
		assertEquals("SHORT RANGE", rowText(main, 0, R.id.text_item2));

		// A second start must not add the default row again.
		MainActivity again = startMain().get();
		assertEquals(1, listSize(again));
	}

	@Test
	public void backAsksBeforeExiting() {
		MainActivity main = startMain().get();
		// Back only shows a confirm dialog; the screen finishes once its positive button is
		// pressed.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("sure to exit?", shadowOf(dialog).getMessage().toString());
		assertFalse(main.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void popUpOpensUserGuideAndItemList() {
		MainActivity main = startMain().get();
		// The menu button opens a popup whose two entries each start Help with a different asset
		// page.
		main.findViewById(R.id.ImageButtonT03).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());

		popup.getContentView().findViewById(R.id.textView3).performClick();
		assertEquals("file:///android_asset/userguid.html", helpUrl(main));
		popup.getContentView().findViewById(R.id.textView4).performClick();
		assertEquals("file:///android_asset/itemlist.html", helpUrl(main));
	}

	private static String helpUrl(MainActivity main) {
		// Checks that the started intent targets Help, builds Help from it and returns the page
		// its WebView loaded.
		Intent it = shadowOf(main).getNextStartedActivity();
		assertEquals(Help.class.getName(), it.getComponent().getClassName());
		Help help = Robolectric.buildActivity(Help.class, it).setup().get();
		return shadowOf((WebView) help.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	@Test
	public void otherAppsCanNeitherCommandTheListNorHearThePosition() throws Exception {
		MainActivity main = startMain().get();
		Context app = otherApp();
		// A DELETE command and an empty broadcast sent from another app must leave the single
		// default row in place.
		app.sendBroadcast(new Intent(ACTION_NAME).putExtra("Main", "DELETE#THIS#" + GpsTest.DEFAULT_TAG));
		app.sendBroadcast(new Intent(ACTION_NAME));
		idle();
		assertEquals(1, listSize(main));

		final List<String> overheard = new ArrayList<String>();
		// A receiver registered by the other app listens on the same action while a position is
		// broadcast; the app's own listeners get it, and the other app hears nothing.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				overheard.add(intent.getStringExtra("Main"));
			}
		}, new IntentFilter(ACTION_NAME));
		send("GPS_LOCATION#2#" + GpsTest.DEFAULT_TAG);
		GpsTest.position(48.85837, 2.29448);
		assertTrue(sent().contains("Location#48.85837#2.29448"));
		assertTrue(overheard.isEmpty());
	}

	@Test
	public void databaseInsertsOrUpdatesByAddressAndDeletes() {
		DatabaseUtilD db = new DatabaseUtilD(RuntimeEnvironment.getApplication());
		MyDevice md = new MyDevice();
		md.address = "AA:BB:CC:DD:EE:01";
		md.name = "Keys";
		md.sHistory = "h1";

		// Update-only: a tag without a row is not inserted.
		assertFalse(db.SaveData02Main(md));
		assertEquals(0, db.queryAll().size());

		// SaveData01Main inserts once, then updates the row found by address; after SaveData02Main
		// as well there is still one row, holding the newer name and the history.
		assertTrue(db.SaveData01Main(md));
		md.name = "Bag";
		assertTrue(db.SaveData01Main(md));
		assertTrue(db.SaveData02Main(md));
		List<MyDevice> all = db.queryAll();
		assertEquals(1, all.size());
		assertEquals("Bag", all.get(0).name);
		assertEquals("h1", all.get(0).sHistory);

		// DeleteAdress returns the number of rows removed, 1 then 0, and queryIdByAddress then
		// gives -1 for the missing address.
		assertEquals(1, db.DeleteAdress(md.address));
		assertEquals(0, db.DeleteAdress(md.address));
		assertEquals(-1, db.queryIdByAddress(md.address));
	}
}
