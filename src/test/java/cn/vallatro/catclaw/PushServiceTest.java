/*
 * Runs PushService under Robolectric against a fresh mosquitto for each test, with Host's launch,
 * step and runUntil playing the Android side: delivering started-service intents, firing due
 * alarms and idling the main looper. setUp points PushService's static host and port at the new
 * broker; tearDown stops the service if Host still holds one, then stops the broker. Tests wait,
 * each with a timeout, on what the service shows (notifications, toasts, log lines, alarms) or on
 * lines in the broker log, since the MQTT client works on its own threads.
 */
package cn.vallatro.catclaw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** PushService as catclaw starts it, against a mosquitto of its own. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = app.getSharedPreferences("kcis_sp", 0);
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private Mosquitto broker;

	@Before
	public void setUp() throws Exception {
		// Both fields are static and outlive a test, so each setUp overwrites them before anything
		// connects.
		broker = new Mosquitto();
		PushService.MQTT_HOST = "127.0.0.1";
		PushService.MQTT_BROKER_PORT_NUM = broker.port;
	}

	@After
	public void tearDown() throws Exception {
		// Host.service is static too; sending STOP and stepping once hands the service its stop
		// intent, and step destroys it if it stopped itself, before this broker goes away.
		if (Host.service != null) {
			PushService.actionStop(app);
			Host.step();
		}
		broker.stop();
	}

	private Notification notification() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		// Reads the first shown notification, or null while there is none.
		return shown.isEmpty() ? null : shown.get(0);
	}

	private boolean shows(String text) throws Exception {
		// Polls for up to 10 s, stepping Host between checks, until the notification's EXTRA_TEXT
		// equals the wanted text.
		return Host.runUntil(() -> notification() != null
				&& text.equals(notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString()), 10000);
	}

	private ScheduledAlarm alarm(String action) {
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// Alarms are told apart by the action of the intent saved in their PendingIntent; the
			// first match wins, and null means none is scheduled.
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		return null;
	}

	/** Launches catclaw and waits until the service has subscribed to "club". */
	private void launchConnected() throws Exception {
		// Retained before launch, so this text only arrives once the service has connected and
		// subscribed to "club".
		broker.publish("club", "你好，猫爪", true);
		Host.launch("device1");
		assertTrue(shows("你好，猫爪"));
	}

	@Test
	public void startConnectsSubscribesAndNotifies() throws Exception {
		launchConnected();
		// The broker logs the client id, here the ANDROID_ID saved at launch, along with the
		// connect flags, keep-alive and user name "guest" the service sends.
		assertTrue(broker.log().contains("as device1 (p2, c0, k30, u'guest')"));
		assertTrue(prefs.getBoolean("isStarted", false));
		Notification n = notification();
		assertEquals("示例社区", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Tapping the notification opens catclaw again.
		assertEquals(catclaw.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void withoutDeviceIdNothingConnects() throws Exception {
		// A null ANDROID_ID leaves deviceID unset, so the service logs that it has no ID, leaves
		// isStarted false and never contacts the broker.
		Host.launch(null);
		assertTrue(Host.runUntil(() -> ShadowLog.getLogsForTag(PushService.TAG).stream()
				.anyMatch(log -> log.msg.equals("Device ID not found.")), 5000));
		assertFalse(prefs.getBoolean("isStarted", false));
		assertFalse(broker.log().contains("New client connected"));
	}

	@Test
	public void subAndUnsubChangeWhatArrives() throws Exception {
		launchConnected();
		// Retained before the subscribe, so "新闻" can only come from subscribing to "news".
		broker.publish("news", "新闻", true);
		PushService.actionsub(app, new String[] {"news", "sport"});
		assertTrue(shows("新闻"));
		PushService.actionunsub(app, new String[] {"news"});
		// Waits for the broker to register the unsubscribe; publishing earlier could still deliver
		// "旧闻" to the service.
		assertTrue(Host.runUntil(() -> broker.log().contains("Received UNSUBSCRIBE from device1"), 10000));
		// Not retained, so only subscribers present now receive these.
		broker.publish("news", "旧闻", false);
		broker.publish("sport", "体育", false);
		assertTrue(shows("体育"));
		// Only the retained message went out on "news".
		assertEquals(1, broker.log().lines().filter(l -> l.contains("Sending PUBLISH to device1") && l.contains("'news'")).count());
	}

	@Test
	public void stopDisconnectsAndShowsTheToast() throws Exception {
		launchConnected();
		PushService.actionStop(app);
		// The toast confirms the disconnect; by then step has destroyed the service, which stopped
		// itself, and cleared Host.service.
		assertTrue(Host.runUntil(() -> "成功断开连接".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertNull(Host.service);
		assertFalse(prefs.getBoolean("isStarted", true));
		assertTrue(Host.runUntil(() -> broker.log().contains("Client device1 disconnected."), 5000));
		// Stopping cancels every alarm the service set, keep-alive and reconnect alike.
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void keepAliveAlarmRunsWhileConnected() throws Exception {
		launchConnected();
		// The keep-alive alarm repeats every 30000 ms and wakes the device; firing it by hand and
		// stepping delivers the KEEP_ALIVE intent at once.
		ScheduledAlarm keepAlive = alarm("kdnet.KEEP_ALIVE");
		assertEquals(AlarmManager.RTC_WAKEUP, keepAlive.type);
		assertEquals(30000, keepAlive.interval);
		shadowOf(alarms).fireAlarm(keepAlive);
		Host.step();
		assertTrue(ShadowLog.getLogsForTag(PushService.TAG).stream().anyMatch(log -> log.msg.equals("connect is alive = true")));
	}

	@Test
	public void refusedConnectionSchedulesGrowingReconnects() throws Exception {
		// With the broker down before launch, the first connect is refused and the service falls
		// back to a reconnect alarm.
		broker.stop();
		Host.launch("device1");
		assertTrue(Host.runUntil(() -> alarm("kdnet.RECONNECT") != null, 10000));
		// The failure came sooner than the 30 s interval: x4.
		assertEquals(120000, prefs.getLong("retryInterval", 0));
		// The bounds leave up to 10 s for the wait above, so the alarm is due between 110000 and
		// 120000 ms from now.
		long due = alarm("kdnet.RECONNECT").triggerAtTime - System.currentTimeMillis();
		assertTrue(due > 110000 && due <= 120000);
		PushService service = Host.service.get();
		// A start time of now counts as failing fast: 120000 × 4 = 480000; the next call would
		// give 1920000, which is capped at 1800000; a start time an hour back exceeds the
		// interval, so it resets to 30000.
		service.scheduleReconnect(System.currentTimeMillis());
		assertEquals(480000, prefs.getLong("retryInterval", 0));
		service.scheduleReconnect(System.currentTimeMillis());
		assertEquals(1800000, prefs.getLong("retryInterval", 0));
		service.scheduleReconnect(System.currentTimeMillis() - 3600000);
		assertEquals(30000, prefs.getLong("retryInterval", 0));
		// CANCEL_RECONNECT only takes effect once step hands the intent to the service.
		PushService.actionCancelReconnect(app);
		Host.step();
		assertNull(alarm("kdnet.RECONNECT"));
	}

	@Test
	public void lostConnectionReconnectsOnTheAlarmOnceTheBrokerIsBack() throws Exception {
		launchConnected();
		// Stopping the connected broker makes the client lose its connection, which the service
		// answers with a reconnect alarm.
		broker.stop();
		assertTrue(Host.runUntil(() -> alarm("kdnet.RECONNECT") != null, 10000));
		// Reusing the port keeps PushService.MQTT_BROKER_PORT_NUM valid, and the retained message
		// proves the service resubscribed.
		broker = new Mosquitto(broker.port);
		broker.publish("club", "又来了", true);
		// Fired by hand instead of waiting out the retry interval; shows then steps Host, which
		// hands over the RECONNECT intent.
		shadowOf(alarms).fireAlarm(alarm("kdnet.RECONNECT"));
		assertTrue(shows("又来了"));
	}

	@Test
	public void recreatedServiceConnectsAgain() throws Exception {
		// Sets the preferences as a prior run would have left them and creates the service with no
		// start intent, so onCreate alone must connect; storing it in Host.service lets tearDown
		// stop it.
		prefs.edit().putString("deviceID", "device1").putBoolean("isStarted", true).commit();
		broker.publish("club", "恢复", true);
		Host.service = Robolectric.buildService(PushService.class).create();
		assertTrue(shows("恢复"));
	}
}
