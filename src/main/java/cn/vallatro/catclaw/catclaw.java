package cn.vallatro.catclaw;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings.Secure;

import org.apache.cordova.CordovaActivity;

// The app's Cordova activity: it loads the start page and gets the push service going.
public class catclaw extends CordovaActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = getSharedPreferences(PushService.SP, MODE_PRIVATE);
		if (prefs.getString(PushService.PREF_DEVICE_ID, null) == null)
		{
			String deviceID = Secure.getString(getContentResolver(), Secure.ANDROID_ID);
			prefs.edit().putString(PushService.PREF_DEVICE_ID, deviceID).commit();
		}
		// Push is on unless the page turned it off.
		if (prefs.getBoolean(PushService.PREF_STARTED, true))
		{
			PushService.actionStart(this);
		}
		loadUrl(launchUrl);
	}
}
