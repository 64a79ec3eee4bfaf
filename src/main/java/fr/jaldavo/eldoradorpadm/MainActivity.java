/*
 * Activity that hosts the WebView, shows the bundled index page and swaps to the offline page when
 * the network is down. Connectivity is rechecked at creation, on each resume, after each page load
 * through the JavaScript bridge, and on each change the receiver reports. For those changes the
 * activity registers itself as listener on resume and clears that on destroy.
 */
package fr.jaldavo.eldoradorpadm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class MainActivity extends Activity implements ConnectivityReceiver.ConnectivityListener {
    private WebView webView;

    private void reloadIfOffline()
    {
        if(webView != null)
        {
            // Not reloaded over itself, since the offline page's own page-loaded call comes back here
            if(!ConnectivityReceiver.isConnected() && !AppUrls.unavailableUrl.equals(webView.getUrl()))
            {
                webView.loadUrl(AppUrls.unavailableUrl);
            }
        }
    }

    @Override
    public void onConnectivityChanged(boolean isConnected)
    {
        // Coming back online loads the local index, not the page that was open before the loss.
        if(isConnected)
        {
            webView.loadUrl(AppUrls.indexUrl);
        }
        else
        {
            webView.loadUrl(AppUrls.unavailableUrl);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back walks the WebView history first and leaves the activity only when there is nothing
        // to go back to.
        if(webView.canGoBack())
        {
            webView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Locks to landscape, either way round as the user's rotation setting allows.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);

        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.activity_main_webview);
        WebSettings webSettings = webView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);

        // Set before any load, so the first page already gets the overlay and the link rewriting.
        webView.setWebViewClient(new AppWebViewClient());

        // Exposes onPageLoaded() to the page scripts as "Android"
        webView.addJavascriptInterface(this, "Android");

        reloadIfOffline();

        webView.loadUrl(AppUrls.indexUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @JavascriptInterface
    public void onPageLoaded()
    {
        // Called on the bridge thread, and the WebView may only be used on the UI thread
        runOnUiThread(this::reloadIfOffline);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        reloadIfOffline();

        // Set on every resume, so the most recently resumed instance receives connectivity
        // changes.
        Eldorado.getInstance().setConnectivityListener(this);
    }

    @Override
    protected void onDestroy()
    {
        // Cleared so the destroyed activity and its WebView get no more callbacks
        if(ConnectivityReceiver.connectivityListener == this)
        {
            Eldorado.getInstance().setConnectivityListener(null);
        }
        super.onDestroy();
    }
}
