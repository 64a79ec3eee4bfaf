/*
 * Turns each received broadcast into a connectivity callback. onReceive asks isConnected, which
 * reads the active network from the Eldorado instance's connectivity service, and hands the result
 * to the single static listener when one is set.
 */
package fr.jaldavo.eldoradorpadm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityReceiver extends BroadcastReceiver
{
    // Set through Eldorado.setConnectivityListener
    public static ConnectivityListener connectivityListener;

    public interface ConnectivityListener
    {
        void onConnectivityChanged(boolean isConnected);
    }

    public static boolean isConnected()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) Eldorado.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // A null active network, as when no network is up, counts as offline.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(connectivityListener != null)
        {
            connectivityListener.onConnectivityChanged(isConnected());
        }
    }
}
