/*
 * Robolectric tests that start MainActivity and check its WebView setup, which page it loads
 * online and offline, how its AppWebViewClient handles page starts, finishes and link clicks, the
 * packaged HTML assets, back navigation and the options menu. Most tests call launch first, while
 * the offline test calls setOnline(false) before it so the very first load already sees no
 * network. Client callbacks are driven directly on recorder views whose loadUrl appends to the
 * shared loaded list, so assertions index that list in call order.
 */
package fr.jaldavo.eldoradorpadm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private MainActivity activity;
    private WebView webView;
    /**
     * Holds the network dropped by setOnline(false) so setOnline(true) can restore it; calling
     * setOnline(true) before any false sets the active network to null.
     */
    private NetworkInfo network;
    /**
     * Shared by every recorder made in one test, so an index counts all recorded loadUrl calls
     * since the test began.
     */
    private final List<String> loaded = new ArrayList<>();

    private void launch()
    {
        // setup() takes the activity through create, start and resume, so onCreate's first page
        // load has happened before the WebView is looked up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.findViewById(R.id.activity_main_webview);
    }

    private String lastUrl()
    {
        return shadowOf(webView).getLastLoadedUrl();
    }

    // Offline drops the active network; online gives back the one that was dropped
    private void setOnline(boolean online)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if(!online)
        {
            network = connectivityManager.getActiveNetworkInfo();
        }
        shadowOf(connectivityManager).setActiveNetworkInfo(online ? network : null);
    }

    // The app's own client, driven on a view that records what it is told to load
    private AppWebViewClient client()
    {
        return (AppWebViewClient) shadowOf(webView).getWebViewClient();
    }

    private WebView recorder()
    {
        // Only loadUrl is overridden, so nothing is really loaded and each string passed,
        // including the scripts the client injects, is just recorded.
        return new WebView(activity)
        {
            @Override
            public void loadUrl(String url)
            {
                loaded.add(url);
            }
        };
    }

    @Test
    public void startsOnIndexPage()
    {
        launch();
        ShadowWebView shadow = shadowOf(webView);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertFalse(webView.getSettings().supportZoom());
        assertTrue(shadow.getWebViewClient() instanceof AppWebViewClient);
        // The activity itself is registered as the JavaScript bridge named Android, which the
        // injected script calls as Android.onPageLoaded().
        assertSame(activity, shadow.getJavascriptInterface("Android"));
        assertEquals(AppUrls.indexUrl, lastUrl());
    }

    @Test
    public void showsUnavailablePageOffline() throws Exception
    {
        setOnline(false);
        launch();
        assertEquals(AppUrls.unavailableUrl, lastUrl());

        // The bridge calls onPageLoaded on its own thread; the WebView is loaded on the UI thread
        webView.loadUrl(AppUrls.indexUrl);
        // The URL is still the index page right after join and changes only once the main looper
        // idles, so onPageLoaded posts its reload to the UI thread instead of loading from the
        // calling thread.
        Thread bridge = new Thread(activity::onPageLoaded);
        bridge.start();
        bridge.join();
        assertEquals(AppUrls.indexUrl, lastUrl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppUrls.unavailableUrl, lastUrl());

        // The offline page itself starting is not reloaded
        client().onPageStarted(recorder(), AppUrls.unavailableUrl, null);
        assertFalse(loaded.contains(AppUrls.unavailableUrl));
        client().onPageStarted(recorder(), "https://www.community-server.example/", null);
        // Index 1 relies on exactly one earlier recorded call preceding the forced reload of the
        // unavailable page.
        assertEquals(AppUrls.unavailableUrl, loaded.get(1));
    }

    @Test
    public void followsConnectivityBroadcasts()
    {
        launch();
        setOnline(false);
        // The broadcast is delivered only when the main looper idles; the app then shows the
        // unavailable page, or the index page again once the network is restored.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppUrls.unavailableUrl, lastUrl());

        setOnline(true);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppUrls.indexUrl, lastUrl());
    }

    @Test
    public void packsLocalPagesWithJquery() throws Exception
    {
        launch();
        // Each local page is paired with the class its markup must carry; the finish script sets
        // the href of those classes.
        String[][] pages = {{"index.html", "app-redirect-instant"}, {"unavailable.html", "app-url"}, {"error.html", "app-url"}};
        for(String[] page : pages)
        {
            // The \A delimiter makes next() return the whole asset as one token.
            String html = new Scanner(activity.getAssets().open("www/" + page[0])).useDelimiter("\\A").next();
            assertTrue(html.contains("src=\"js/jquery.min.js\""));
            assertTrue(html.contains("class=\"" + page[1] + "\""));
        }
        try(InputStream jquery = activity.getAssets().open("www/js/jquery.min.js"))
        {
            // A first byte other than -1 shows the bundled jQuery file exists and is not empty.
            assertTrue(jquery.read() >= 0);
        }
    }

    @Test
    public void setsRedirectTargetAndInjectsScripts()
    {
        launch();
        AppWebViewClient client = client();
        WebView view = recorder();
        // The apostrophe and backslash test escaping inside a single-quoted JavaScript string: '
        // becomes \' and \ becomes \\, as the expected target below shows.
        String remote = "https://www.community-server.example/it's\\here";

        client.onPageStarted(view, remote, null);
        assertEquals(remote, AppWebViewClient.redirectUrl);
        assertTrue(loaded.get(0).contains(".loader{") && loaded.get(0).contains("<div class=\"blackout\">"));

        client.onPageStarted(view, AppUrls.unavailableUrl, null);
        // Starting a local page leaves redirectUrl at the last remote URL, so the unavailable page
        // can still link back to it.
        assertEquals(remote, AppWebViewClient.redirectUrl);

        client.onPageFinished(view, AppUrls.unavailableUrl);
        // Index 2 because each of the two page starts recorded one call before the finish script.
        String script = loaded.get(2);
        assertTrue(script.contains("Android.onPageLoaded();"));
        String target = "'https://www.community-server.example/it\\'s\\\\here'";
        assertTrue(script.contains("$('.app-url').attr('href', " + target + ")"));
        assertTrue(script.contains("$('.app-redirect-instant').attr('href', " + target + ")"));

        client.onPageStarted(view, AppUrls.indexUrl, null);
        assertEquals(AppUrls.loginUrl, AppWebViewClient.redirectUrl);
    }

    @Test
    public void keepsSiteAndSignInPagesAndOpensOthersOutside()
    {
        launch();
        AppWebViewClient client = client();
        // The www host and the Steam and Discord sign-in URLs stay in the WebView: false is
        // returned and no activity is started.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.community-server.example/forum"));
        assertFalse(client.shouldOverrideUrlLoading(webView, AppUrls.steamOpenIdUrl + "?mode=checkid"));
        assertFalse(client.shouldOverrideUrlLoading(webView, AppUrls.discordAuthUrl + "?client_id=1"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://community-server.example/"));
        // The bare domain without www is also opened outside; its intent is taken off the queue so
        // the next read gets the forum one.
        shadowOf(activity).getNextStartedActivity();
        String outside = "https://forum.community-server.example/";
        assertTrue(client.shouldOverrideUrlLoading(webView, outside));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(outside, intent.getDataString());
        // Opening a link outside leaves the WebView on the index page.
        assertEquals(AppUrls.indexUrl, lastUrl());

        // A link that no installed app handles is dropped
        shadowOf(activity.getApplication()).checkActivities(true);
        // With activity checks on, an intent no activity resolves would fail to start; returning
        // true shows the link is still consumed without an exception.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:someone@example.com"));
    }

    @Test
    public void backGoesBackInHistoryThenCloses()
    {
        launch();
        // Robolectric's WebView keeps no history by itself: the pages are pushed as a visit would
        shadowOf(webView).pushEntryToHistory(AppUrls.indexUrl);
        shadowOf(webView).pushEntryToHistory(AppUrls.loginUrl);
        // With two history entries the first back returns to the index page; with one left, back
        // finishes the activity.
        activity.onBackPressed();
        assertEquals(AppUrls.indexUrl, webView.getUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsItemIsConsumedAndKeepsPage()
    {
        launch();
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(1, menu.size());
        // The menu holds one item; selecting settings returns true and leaves the index page
        // loaded.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        assertEquals(AppUrls.indexUrl, lastUrl());
    }
}
