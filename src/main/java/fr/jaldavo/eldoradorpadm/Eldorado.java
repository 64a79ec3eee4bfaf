package fr.jaldavo.eldoradorpadm;

import android.app.Application;

public class Eldorado extends Application
{
    /**
     * Set in onCreate, so getInstance() returns null until the application object has been
     * created.
     */
    private static Eldorado instance;

    public static synchronized Eldorado getInstance() {
        return instance;
    }

    /**
     * The listener is held in a static field, so a later call replaces any earlier listener.
     */
    public void setConnectivityListener(ConnectivityReceiver.ConnectivityListener listener) {
        ConnectivityReceiver.connectivityListener = listener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
