/*
 * Drives the Push and Share plugins as the page's JavaScript does, by calling the web view's
 * WebChromeClient.onJsPrompt with Cordova's prompt-bridge messages. exec first asks the bridge for
 * its secret with gap_init, then sends a gap: call naming the service, the action and the callback
 * id "cb", with the JSON arguments as the prompt text, and idles the main looper so posted work
 * runs. Tests check the isStarted preference, the error results in the returned string, and the
 * share dialog and the chooser intents it leads to.
 */
package cn.vallatro.catclaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.JsPromptResult;

import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The plugins of a started catclaw, called through Cordova's prompt bridge as the page's JavaScript calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
	private catclaw activity;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(catclaw.class).setup().get();
		prefs = activity.getSharedPreferences("kcis_sp", 0);
	}

	private String prompt(String message, String defaultValue) {
		SystemWebView web = activity.findViewById(100);
		// The no-op receiver ignores confirm and cancel; only the string the bridge sets on the
		// result is read back.
		JsPromptResult result = new JsPromptResult(r -> { });
		shadowOf(web).getWebChromeClient().onJsPrompt(web, "file:///android_asset/www/index.html", message, defaultValue, result);
		return result.getStringResult();
	}

	/** Returns what the bridge hands back to the page: the encoded plugin results, if any. */
	private String exec(String service, String action, String args) {
		// The bridge answers gap_init with a secret, and each later gap: call must carry that
		// secret as its first array element to be executed.
		String secret = prompt("", "gap_init:0");
		// The returned string holds the encoded results waiting for the page: for a failure it
		// starts "F0" (no keep-callback), then Cordova's status, where 8 is JSON_EXCEPTION and 7
		// is INVALID_ACTION, then the callback id.
		String result = prompt(args, "gap:[" + secret + ",\"" + service + "\",\"" + action + "\",\"cb\"]");
		// Idling runs work the plugin posted to the main thread, such as the share dialog; results
		// produced by that work are not in the string already returned.
		shadowOf(Looper.getMainLooper()).idle();
		return result;
	}

	@Test
	public void setPushStoresTheFlag() {
		exec("Push", "setPush", "[false]");
		assertFalse(prefs.getBoolean("isStarted", true));
		exec("Push", "setPush", "[true]");
		assertTrue(prefs.getBoolean("isStarted", false));
	}

	@Test
	public void setPushRejectsBadArgumentsAndUnknownActions() {
		assertTrue(exec("Push", "setPush", "[]").contains("F08 cb "));
		assertTrue(exec("Push", "setPush", "[\"yes\"]").contains("F08 cb "));
		// Neither rejected call wrote the flag, so bad arguments fail before anything is stored.
		assertFalse(prefs.contains("isStarted"));
		assertTrue(exec("Push", "getPush", "[true]").contains("F07 cb "));
	}

	@Test
	public void doShareListsPlatformsAndSharesWeiboTextOrTitle() {
		// The arguments are URL, title and picture; the stub's dialog lists three platforms,
		// indexed 0 to 2.
		exec("Share", "doShare", "[\"http://example.com/a\",\"Title\",\"pic\"]");
		ShadowAlertDialog list = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
		assertEquals("SinaWeibo", list.getItems()[0]);
		assertEquals("TencentWeibo", list.getItems()[1]);
		// Item 0 should get the title, a space, "详情：" and the URL, while item 2 gets the title
		// alone, so the text depends on the platform picked.
		list.clickOnItem(0);
		assertEquals("Title 详情：http://example.com/a", sharedText());
		list.clickOnItem(2);
		assertEquals("Title", sharedText());
	}

	private String sharedText() {
		// Each call takes one chooser off the activity's queue, so two clicks give two separate
		// reads.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the ACTION_SEND intent in EXTRA_INTENT, and the shared text sits in
		// that intent's EXTRA_TEXT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void doShareWithMissingArgumentsIsAJsonError() {
		// With two arguments instead of three, parsing fails with a JSON error before show is
		// reached, so no dialog exists.
		assertTrue(exec("Share", "doShare", "[\"http://example.com/a\",\"Title\"]").contains("F08 cb "));
		assertNull(ShadowAlertDialog.getLatestDialog());
	}
}
