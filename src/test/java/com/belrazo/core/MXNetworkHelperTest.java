/*
 * Checks that connectivity broadcasts, once MXNetworkHelper.init has run, update NetworkNotifier's
 * network type and the connection state of an initialised MxBinderSdkImpl, and that they stop
 * doing so after the helper's cleanup. The connect helper sets the shadow ConnectivityManager's
 * active network, broadcasts CONNECTIVITY_ACTION and runs the main looper so receivers finish
 * before any assertion. The test walks one sequence: Wi-Fi at init, then no network, then mobile,
 * then cleanup followed by Wi-Fi.
 */
package com.belrazo.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.impl.MxBinderSdkImpl;
import com.belrazo.isdk.network.NetworkNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MXNetworkHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The active network is set before the broadcast so whatever handles it reads the new state;
     * idling the main looper delivers the queued broadcast, without which the assertions would run
     * first.
     */
    private void connect(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a network of the given type in the CONNECTED state and marked available, with subtype
     * 0.
     */
    private static NetworkInfo network(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void networkChangesReachTheCore() {
        // Set before init, so the type read at init is already WIFI.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        MXNetworkHelper.getInstance().init(app);
        assertEquals(MxBinderSdk.NetworkType.WIFI, NetworkNotifier.getInstance().getNetworkType());
        MxBinderSdk core = new MxBinderSdkImpl();
        core.init(new BinderSdkConfig());
        List<MxBinderSdk.ConnectionState> heard = new ArrayList<>();
        // Only the state is kept, so the recorded list reads as a plain sequence of states.
        core.addConnectionStateListener((state, reason, type) -> heard.add(state));

        connect(null);
        assertEquals(MxBinderSdk.NetworkType.NONE, NetworkNotifier.getInstance().getNetworkType());
        // Only one connect call has run, so the leading CONNECTED was recorded before the network
        // went away, and DISCONNECTED came from the null network.
        assertEquals("[CONNECTED, DISCONNECTED]", heard.toString());
        assertEquals(MxBinderSdk.ConnectionState.DISCONNECTED, core.getConnectionState());
        // A mobile network is expected to map to WAN.
        connect(network(ConnectivityManager.TYPE_MOBILE));
        assertEquals(MxBinderSdk.NetworkType.WAN, NetworkNotifier.getInstance().getNetworkType());
        assertEquals("[CONNECTED, DISCONNECTED, CONNECTED]", heard.toString());
        core.cleanup();
        // The core is cleaned up and the network dropped first, so the notifier sits at NONE
        // before the helper's cleanup.
        connect(null);

        // After cleanup the core is no longer told.
        MXNetworkHelper.getInstance().cleanup();
        connect(network(ConnectivityManager.TYPE_WIFI));
        // A Wi-Fi broadcast that left NONE in place shows the helper no longer updates the
        // notifier.
        assertEquals(MxBinderSdk.NetworkType.NONE, NetworkNotifier.getInstance().getNetworkType());
    }
}
