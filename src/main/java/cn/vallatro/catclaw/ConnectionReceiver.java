/*
 * Reacts to connectivity broadcasts by reading the network-info extra and deciding whether
 * PushService should reconnect or stand down; it acts only when PushService's shared preferences
 * say the service was started.
 */
package cn.vallatro.catclaw;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

		// 网络是连接着的
		boolean hasConnectivity = info != null && info.isConnected();
		SharedPreferences mPrefs = context.getSharedPreferences(PushService.SP, Context.MODE_PRIVATE);
		boolean  needStarted = mPrefs.getBoolean(PushService.PREF_STARTED, false);
		
		// Without this check a network change would launch the service after it was stopped,
		// because each action call goes through startService.
		if (needStarted)
		{
			if (hasConnectivity)
			{
				System.out.println("------actionReconnect");
				PushService.actionReconnect(context);
			}
			else
			{
				System.out.println("------actionCancelReconnect");
				PushService.actionCancelReconnect(context);
			}
		}
	}
}
