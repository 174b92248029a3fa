/*
 * Process-wide singleton that maps the device's connectivity state to an SDK network type and
 * hands it to NetworkNotifier, once at init and again on every connectivity-change broadcast. The
 * stored context also serves as the "initialised" flag: init returns early while it is set, and
 * cleanup unregisters the receiver and clears it so init can run again.
 */
package com.belrazo.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.annotation.NonNull;

import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.network.NetworkNotifier;
import com.belrazo.isdk.util.NetUtil;

public class MXNetworkHelper {
	private static final MXNetworkHelper instance = new MXNetworkHelper();

	public static MXNetworkHelper getInstance() {
		return instance;
	}

	private Context appContext = null;
	private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateNetworkType(context);
		}
	};

	private void updateNetworkType(@NonNull Context context) {
		MxBinderSdk.NetworkType type;
		// NET_NO maps to NONE and NET_WIFI to WIFI; every other state, including any added later,
		// falls to WAN.
		NetUtil.NetState state = NetUtil.isConnected(context);
		switch (state) {
		case NET_NO:
			type = MxBinderSdk.NetworkType.NONE;
			break;
		case NET_WIFI:
			type = MxBinderSdk.NetworkType.WIFI;
			break;
		default:
			type = MxBinderSdk.NetworkType.WAN;
			break;
		}
		NetworkNotifier.getInstance().setNetworkType(type);
	}

	public void init(@NonNull Context context) {
		// A repeated init returns early until cleanup has run.
		if (appContext != null) {
			return;
		}
		// the receiver is only registered from API 24 on
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
			return;
		}
		// The context is stored as given and the receiver is registered on it, so cleanup
		// unregisters from that same context.
		appContext = context;
		updateNetworkType(appContext);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        appContext.registerReceiver(networkReceiver, intentFilter);
	}

	public void cleanup() {
		if (appContext != null) {
			// Skipped when init returned early, since then no receiver was registered.
			appContext.unregisterReceiver(networkReceiver);
			appContext = null;
		}
	}
}
