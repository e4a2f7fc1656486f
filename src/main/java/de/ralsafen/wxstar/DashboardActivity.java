package de.ralsafen.wxstar;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Die WXStar-Oberfläche (http://<Empfänger-IP>/dashboard) in der App, ohne Browser.
 */
public class DashboardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView page = new WebView(this);
        // A WebViewClient keeps the page's own links inside this WebView.
        page.setWebViewClient(new WebViewClient());
        setContentView(page);
        page.loadUrl(getIntent().getStringExtra("url"));
    }
}
