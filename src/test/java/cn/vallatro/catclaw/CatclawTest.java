/*
 * Launches the catclaw activity under Robolectric and checks what onCreate leaves behind: the
 * start page loaded into the Cordova web view, the Push and Share plugins in its plugin manager,
 * the ANDROID_ID copied into the preferences, and a start intent for PushService unless the
 * isStarted flag is false. Started services are only queued on the shadow application here and
 * never run, so each test reads that queue.
 */
package cn.vallatro.catclaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.push.Push;
import org.apache.cordova.share.Share;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatclawTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The preference file and keys are spelled out as literals, so they must match PushService.SP,
	 * PREF_DEVICE_ID and PREF_STARTED for these assertions to hold.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("kcis_sp", 0);

	@Test
	public void launchLoadsThePageRegistersPluginsStoresDeviceIdAndStartsPush() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
		catclaw activity = Robolectric.buildActivity(catclaw.class).setup().get();
		// Idling the main looper runs work onCreate posted, such as the page load, before anything
		// is read.
		shadowOf(Looper.getMainLooper()).idle();

		SystemWebView web = activity.findViewById(100);
		assertEquals("file:///android_asset/www/index.html", shadowOf(web).getLastLoadedUrl());
		PluginManager plugins = ((CordovaWebViewEngine.EngineView) web).getCordovaWebView().getPluginManager();
		assertTrue(plugins.getPlugin("Push") instanceof Push);
		assertTrue(plugins.getPlugin("Share") instanceof Share);
		assertEquals("device1", prefs.getString("deviceID", null));
		// getNextStartedService takes the oldest queued start intent off the queue; onCreate sends
		// exactly one here, because isStarted is unset and defaults to true.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PushService.class.getName(), started.getComponent().getClassName());
		assertEquals("kdnet.START", started.getAction());
	}

	@Test
	public void launchWithPushTurnedOffDoesNotStartIt() {
		// With the flag stored as false, onCreate skips actionStart, so the queue stays empty and
		// yields null.
		prefs.edit().putBoolean("isStarted", false).commit();
		Robolectric.buildActivity(catclaw.class).setup();
		assertNull(shadowOf(app).getNextStartedService());
	}
}
