/*
 * Drives the WebView's page loads. As each page starts, it remembers the last remote address and
 * shows a loading overlay. Once a page finishes, it reports back to the activity and points the
 * page's app links at that address. Navigation to other hosts is handed to other apps, except the
 * Steam and Discord sign-in pages, which stay in the WebView. The remembered address is one static
 * field, so every instance and the injected scripts see the same value.
 */
package fr.jaldavo.eldoradorpadm;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AppWebViewClient extends WebViewClient {

    // Remote page the local pages link or redirect to
    public static String redirectUrl = "";

    /**
     * Creating a client resets the shared address to the login page, even if an earlier client had
     * recorded a remote page.
     */
    public AppWebViewClient()
    {
        redirectUrl = AppUrls.loginUrl;
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        // Escaped so the URL cannot break out of the quoted script string
        String safeRedirectUrl = redirectUrl.replace("\\", "\\\\").replace("'", "\\'");
        // The script acts only once the document is fully loaded. It calls the bridge so the
        // activity can recheck connectivity and sets .app-url links to the remembered address. For
        // .app-redirect-instant it also adds the overlay if absent and navigates there at once. It
        // depends on the page providing $.
        String script = "javascript:"
                + "function onExportPageLoaded() { "
                    + "Android.onPageLoaded(); "
                + "} "
                + "if (document.readyState === 'complete') { "
                    + "onExportPageLoaded(); "
                    + "if ($('.app-url').length) { "
                        + "$('.app-url').attr('href', '" + safeRedirectUrl + "'); "
                    + "} "
                    + "if ($('.app-redirect-instant').length) { "
                        + "$('.app-redirect-instant').attr('href', '" + safeRedirectUrl + "'); "
                        + "console.log($('.app-redirect-instant').attr('href')); "
                        + "if ($('body div.loader').length < 1) { "
                            + "$('body').append('<div class=\"blackout\"></div>'); "
                            + "$('body').append('<div class=\"loader\"></div>'); "
                        + "} "
                        + "location.href = $('.app-redirect-instant').attr('href'); "
                    + "} "
                + "} ";

        view.loadUrl(script);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        // The offline page itself is not reloaded, which would start it again without end
        if(view != null && !ConnectivityReceiver.isConnected() && !url.equals(AppUrls.unavailableUrl))
        {
            view.loadUrl(AppUrls.unavailableUrl);
        }

        // Only remote pages are remembered, so local pages such as error.html keep pointing at the
        // last site page visited.
        if(!url.startsWith("file:///"))
        {
            redirectUrl = url;
        }

        // The local index always points back to login: starting index.html after a site page sets
        // the address to loginUrl again.
        if(url.equals(AppUrls.indexUrl))
        {
            redirectUrl = AppUrls.loginUrl;
        }

        super.onPageStarted(view, url, favicon);

        // Contains no single quote, so it can sit inside the quoted append argument of the script
        // below.
        String css = "<style>"
                + ".blackout{"
                    + "width:100%;"
                    + "height:100%;"
                    + "position:absolute;"
                    + "top:0;"
                    + "left:0;"
                    + "right:0;"
                    + "bottom:0;"
                    + "margin:auto;"
                    + "background-color:rgba(0,0,0,.5);"
                    + "z-index:99998}"
                + ".loader{"
                    + "border:8px solid #fcfcfc;"
                    + "border-top:8px solid #f4c242;"
                    + "border-radius:50%;"
                    + "width:64px;"
                    + "height:64px;"
                    + "animation:spin 1s linear infinite;"
                    + "transform:translate(-50%,-50%);"
                    + "position:absolute;"
                    + "top:0;left:0;"
                    + "right:0;"
                    + "bottom:0;"
                    + "margin:auto;"
                    + "z-index:99999"
                + "}"
                + "@keyframes spin{"
                    + "0%{"
                        + "transform:rotate(0deg)"
                    + "}"
                    + "100%{"
                        + "transform:rotate(360deg)"
                    + "}"
                + "}"
                + ".stop-scrolling{height: 100%;overflow: hidden}"
                + "</style>";

        // The loader check keeps the stylesheet and overlay from being added a second time to a
        // page that already has them.
        String script = "javascript:"
                + "if ($('body div.loader').length < 1) { "
                    + "$('head').append('" + css + "');"
                    + "$('body').append('<div class=\"blackout\"></div>'); "
                    + "$('body').append('<div class=\"loader\"></div>'); "
                + "} ";
        view.loadUrl(script);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        String host = Uri.parse(url).getHost();
        if(host == null || !host.startsWith(AppUrls.subdomain) || !host.endsWith("." + AppUrls.domain))
        {
            // Returning false lets the WebView load the sign-in page itself, so the sign-in flow
            // stays in the app.
            if(url.startsWith(AppUrls.steamOpenIdUrl))
            {
                return false;
            }
            if(url.startsWith(AppUrls.discordAuthUrl))
            {
                return false;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try
            {
                view.getContext().startActivity(intent);
            }
            catch(ActivityNotFoundException e)
            {
                // No installed app handles the link, so it is dropped
            }
            // True cancels the load in the WebView whether or not another app opened the link.
            return true;
        }
        else
        {
            return false;
        }
    }
}
