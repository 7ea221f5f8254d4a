/*
 * A single web page screen: the launching intent supplies the address, and nothing else is read or
 * stored.
 */
package dalrebex.partner.Activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import dalrebex.partner.R;

/**
 * The employee's bids page, from the "bid_url" extra, in a web view.
 */
public class MyBidsActivity extends Activity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bids);
        webView = (WebView) findViewById(R.id.bids_webview);
        // With a WebViewClient set, links tapped in the page load inside this view instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("bid_url"));
    }
}
