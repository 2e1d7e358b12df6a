/*
 * Sends connectivity-change broadcasts to the app and reads which PushService action its receiver
 * starts in reply, if any. With isStarted true, a connected network gives RECONNECT and a lost one
 * CANCEL_RECONNECT; with it false, nothing is started.
 */
package cn.vallatro.catclaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectionReceiverTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private String actionOnConnectivity(boolean connected) {
		// The last argument is what the NetworkInfo reports as connected, so it follows the
		// connected parameter along with the detailed state.
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
		// Robolectric delivers the broadcast through the main looper, so it must be idled before
		// the receiver has run and the queue can be read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// null stands for no service started.
		return started == null ? null : started.getAction();
	}

	@Test
	public void followsConnectivityOnlyWhenPushIsOn() {
		app.getSharedPreferences("kcis_sp", 0).edit().putBoolean("isStarted", true).commit();
		assertEquals("kdnet.RECONNECT", actionOnConnectivity(true));
		assertEquals("kdnet.CANCEL_RECONNECT", actionOnConnectivity(false));
		// The flag is flipped without relaunching anything, so the receiver must read it on each
		// broadcast for the next call to start nothing.
		app.getSharedPreferences("kcis_sp", 0).edit().putBoolean("isStarted", false).commit();
		assertNull(actionOnConnectivity(true));
	}
}
