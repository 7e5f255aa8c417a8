package seat.bluetooth.smartfinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would, with Robolectric as its host, and prints what the tag list
 * shows, row by row. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {

	@Test
	public void start() {
		MainActivity main = startMain().get();
		System.out.println("Smart finder: " + listSize(main) + " tag(s)");
		for (int i = 0; i < listSize(main); i++)
			System.out.println("  " + rowText(main, i, R.id.text_item1) + "  |  "
					+ rowText(main, i, R.id.text_item2));
	}
}
