/*
 * Checks that app initialization registers ConnectivityChangeReceiver for the connectivity action,
 * and that each later broadcast records the network state that NetworkUtils reports.
 */
package net.dalbetro.android.mynotes.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.core.AppManager;
import app.util.NetworkUtils;

/** The connectivity receiver the app registers when it starts. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeReceiverTest {

    @Test
    public void registeredAtStartAndRecordsTheNetworkStateOnEachChange() {
        Application context = RuntimeEnvironment.getApplication();
        AppManager.getInstance().initialize(context);

        // Scans every receiver registered on the application for one that is a
        // ConnectivityChangeReceiver and whose filter carries CONNECTIVITY_ACTION.
        boolean registered = false;
        for (ShadowApplication.Wrapper wrapper : shadowOf(context).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver instanceof ConnectivityChangeReceiver
                    && wrapper.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                registered = true;
            }
        }
        assertTrue(registered);
        // Changes right after the start are ignored for a moment.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the recorded state is the plain text "no active network".
        shadowOf(manager).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast only queues the receiver on the main looper; idling runs it before the
        // state is read.
        ShadowLooper.idleMainLooper();
        assertEquals("no active network", NetworkUtils.getStateInfo(context));

        // A connected Wi-Fi network; its recorded state ends with " connected=true".
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(NetworkUtils.getStateInfo(context).endsWith(" connected=true"));
    }
}
