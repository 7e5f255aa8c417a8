/*
 * Shows a bundled HTML page in a full-screen WebView: a "setting" extra of userguid loads
 * userguid.html, and any other value loads itemlist.html.
 */
package seat.bluetooth.smartfinder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class Help extends Activity {

    private WebView mWebView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help);
        mWebView= (WebView)findViewById(R.id.webView);
        Intent intent = getIntent();

        // The launching intent must carry this extra, because equals is called on it directly.
        String action = intent.getStringExtra("setting");

        if (action.equals("userguid")) {
            mWebView.loadUrl("file:///android_asset/userguid.html");
        }
        else{
            mWebView.loadUrl("file:///android_asset/itemlist.html");
        }

    }


}
