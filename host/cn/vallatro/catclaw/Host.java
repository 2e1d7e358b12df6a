package cn.vallatro.catclaw;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: catclaw under Robolectric, the Android host here. It does the host's part and no
 * more: launches catclaw, hands the services that it starts their intents, fires alarms when due,
 * and prints each notification and toast that the app shows, for -Dseconds (60) against the broker
 * at -Dbroker (127.0.0.1). The tests drive the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {
	static ServiceController<PushService> service;
	private static int startId;
	private static Notification shown;
	private static int toasts;

	@Test
	public void run() throws InterruptedException {
		PushService.MQTT_HOST = System.getProperty("broker", "127.0.0.1");
		launch(UUID.randomUUID().toString().replace("-", "").substring(0, 16));
		runUntil(() -> false, 1000 * Long.getLong("seconds", 60));
	}

	/** Does the host's part until done holds or the time is up; tells whether done holds. */
	static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			step();
		}
		return true;
	}

	/** Launches catclaw as the launcher does, on a device with the given ANDROID_ID. */
	static ActivityController<catclaw> launch(String androidId) {
		service = null;
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, catclaw.class);
		ActivityController<catclaw> activity = Robolectric.buildActivity(catclaw.class, launcher).setup();
		step();
		return activity;
	}

	/** Runs what is due on the main thread, fires due alarms and hands started services their intents. */
	static void step() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(Looper.getMainLooper()).idle();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (alarm.triggerAtTime <= System.currentTimeMillis()) {
				shadowOf(alarms).fireAlarm(alarm);
			}
		}
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (service == null) {
				service = Robolectric.buildService(PushService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, ++startId);
			if (shadowOf(service.get()).isStoppedBySelf()) {
				service.destroy();
				service = null;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		print(app);
	}

	private static void print(Application app) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications()) {
			if (n != shown) {
				shown = n;
				System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
	}
}
