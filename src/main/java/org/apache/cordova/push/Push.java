/*
 * Handles one Cordova action, "setPush", which saves a boolean from the JavaScript arguments into
 * the app's private "kcis_sp" preferences under "isStarted".
 */
package org.apache.cordova.push;

import android.content.Context;
import android.content.SharedPreferences;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Push extends CordovaPlugin {
	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean actionValid = false;
		if (action.equals("setPush")) {
			// Throws JSONException if the first argument is missing or not a boolean.
			Boolean isPush = args.getBoolean(0);
			SharedPreferences sharedPreferences = cordova.getActivity().getSharedPreferences("kcis_sp", Context.MODE_PRIVATE);
			// commit() writes synchronously.
			sharedPreferences.edit().putBoolean("isStarted", isPush).commit();
			actionValid = true;
		}
		// False for any other action.
		return actionValid;
	}
}
