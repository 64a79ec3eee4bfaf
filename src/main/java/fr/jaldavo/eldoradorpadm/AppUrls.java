/*
 * Holds the fixed addresses the app loads or checks: the parts of the remote site's host, the
 * outside sign-in pages, and the bundled local pages.
 */
package fr.jaldavo.eldoradorpadm;

public class AppUrls
{
    public static String domain = "community-server.example";
    public static String subdomain = "ww";
    public static String host = subdomain + "w." + domain;

    public static String loginUrl = "https://" + host + "/login";
    public static String steamOpenIdUrl = "https://steamcommunity.com/openid/login";
    public static String discordAuthUrl = "https://discordapp.com/oauth2/authorize";

    public static String indexUrl = "file:///android_asset/www/index.html";
    public static String unavailableUrl = "file:///android_asset/www/unavailable.html";
    public static String errorUrl = "file:///android_asset/www/error.html";
}
