/*
 * Application object that keeps itself in a static field and, on start, registers a receiver for
 * network changes; the activity chooses which listener that receiver notifies.
 */
package fr.jaldavo.eldoradorpadm;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class Eldorado extends Application
{
    private static Eldorado instance;

    public static synchronized Eldorado getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    public void setConnectivityListener(ConnectivityReceiver.ConnectivityListener listener) {
        ConnectivityReceiver.connectivityListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Registered here, since a receiver declared in the manifest gets no connectivity broadcasts
        registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
