/*
 * Keeps an MQTT client connection open in a background Android service and turns each message that
 * arrives into a status-bar notification. Static action helpers send start, stop, keepalive,
 * reconnect and subscribe intents to onStartCommand, which dispatches them to synchronized start,
 * stop, connect and keepAlive methods. Blocking MQTT calls run on short-lived worker threads, and
 * their outcomes come back as message codes posted to mHandler on the main thread, which schedules
 * retries or shows notifications and toasts. The started flag lives both in mStarted and in shared
 * preferences, so a process the system restarts resumes the connection from onCreate. AlarmManager
 * pending intents drive the repeating keepalive and the backed-off reconnect.
 */
package cn.vallatro.catclaw;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.ibm.micro.client.mqttv3.MqttCallback;
import com.ibm.micro.client.mqttv3.MqttClient;
import com.ibm.micro.client.mqttv3.MqttClientPersistence;
import com.ibm.micro.client.mqttv3.MqttConnectOptions;
import com.ibm.micro.client.mqttv3.MqttDeliveryToken;
import com.ibm.micro.client.mqttv3.MqttException;
import com.ibm.micro.client.mqttv3.MqttMessage;
import com.ibm.micro.client.mqttv3.MqttPersistenceException;
import com.ibm.micro.client.mqttv3.MqttSecurityException;
import com.ibm.micro.client.mqttv3.MqttTopic;

public class PushService extends Service
{

	// this is the log tag
	public static final String TAG = "kdnetPushService";	
	// the IP address, where your MQTT broker is running.
	public static String MQTT_HOST = "203.0.113.10";
	// MQTT port
	public static int MQTT_BROKER_PORT_NUM = 1883;
	
	// MQTT QOS
	public static int MQTT_BROKER_QOS = 2;
	
	// user name
	public static String USER_NAME = "guest";
	
	// password
	public static String PASSWORD = "YOUR_PASSWORD";
		
	// separate
	public static String SEPARATE = "/";
	
	// intent 推送到界面 action常量 
	public static final String PUSH_SERVICE = "push_service";
	
	// shared preferences name
	public static final String SP = "kcis_sp";
	
	// whether to start a clean session
	public static final boolean CLEAN_SESSION = false;
	
	// 每隔30秒发送一个ping请求
    private static final int KEEP_ALIVE = 30 * 1;

	/**
	 * Passed to MqttClient as its persistence store; nothing assigns it, so every client receives
	 * null.
	 */
	private static MqttClientPersistence MQTT_PERSISTENCE = null;
	
	// MQTT_CLIENT_ID is a unique string that identifies a particular client to the server
	public static String MQTT_CLIENT_ID = "kdnet";
	
	 // Intent的Action常量
    private static final String ACTION_START = MQTT_CLIENT_ID + ".START";
    /**
     * Each action string is the client id plus a suffix, fixed once at class load, e.g.
     * ACTION_STOP is "kdnet.STOP"; assigning MQTT_CLIENT_ID later does not change these strings.
     */
    private static final String ACTION_STOP = MQTT_CLIENT_ID + ".STOP";
    private static final String ACTION_UNSUBCRIBE = MQTT_CLIENT_ID + ".UNSUBCRIBE";
    private static final String ACTION_SUBCRIBE = MQTT_CLIENT_ID + ".SUBCRIBE";
    private static final String ACTION_KEEPALIVE = MQTT_CLIENT_ID + ".KEEP_ALIVE";
    private static final String ACTION_RECONNECT = MQTT_CLIENT_ID + ".RECONNECT";
    private static final String ACTION_CANCEL_RECONNECT = MQTT_CLIENT_ID + ".CANCEL_RECONNECT";
	
	// data arrvied 
	public static final String DATA_SUBCRIBE = "subcribe";
	/**
	 * Extra keys under which actionsub and actionunsub store the topic array that onStartCommand
	 * reads back.
	 */
	public static final String DATA_UNSUBCRIBE = "unsubcribe";

	/**
	 * Subscribed right after every successful connect, since connect hands this array to the
	 * MQTTConnection constructor.
	 */
	public static String[] topics = new String[]{"club"};
	
	// notify content title
	public static String NOTIF_TITLE = "示例社区"; 
	
	// retry interval
	private static final long INITIAL_RETRY_INTERVAL = 1000 * 30;
	
	// Maximum retry interval (thirty minutes)
	private static final long MAXIMUM_RETRY_INTERVAL = 1000 * 60 * 30;
	
	/**
	 * PREF_STARTED mirrors mStarted across process restarts; connect opens nothing until
	 * PREF_DEVICE_ID holds a value, which also becomes the MQTT client id; PREF_RETRY stores the
	 * last reconnect interval in milliseconds.
	 */
	public static final String PREF_STARTED = "isStarted";
	public static final String PREF_DEVICE_ID = "deviceID";
	public static final String PREF_RETRY = "retryInterval";
	
	// Handler message codes
	private static final int NOTIFICATION = 0x10;
	/**
	 * mHandler acts only on MQTT_CONNECT_FALSE, MQTT_RECONNECT, NOTIFICATION and
	 * MQTT_SHOW_MESSAGE; every other code it receives is merely logged.
	 */
	private static final int MQTT_CONNECT_SUCCESS = 0x1;
	private static final int MQTT_CONNECT_FALSE = 0x2;
	private static final int MQTT_DISCONNECT = 0x3;
	private static final int MQTT_RECONNECT = 0x4;
	private static final int MQTT_SUB_FALSE = 0x5;
	private static final int MQTT_UNSUB_FALSE = 0x6;
	private static final int MQTT_SUB_SUCCESS = 0x7;
	private static final int MQTT_UNSUB_SUCCESS = 0x8;
	private static final int MQTT_SHOW_MESSAGE = 0x9;
	
	// connection timeout in seconds
	private static final int CONNECTION_TIMEOUT = 30;
	public static final String CONNECT_TIMES = "connect_times"; 
	
	private ConnectivityManager mConnMan;
	private NotificationManager mNotifMan;
	/**
	 * In-memory copy of PREF_STARTED, written together with it by setStarted; start, stop,
	 * keepAlive, reconnectIfNecessary and scheduleReconnect all test it.
	 */
	private boolean mStarted;
	/**
	 * Time of service creation or of the latest MQTTConnection construction; scheduleReconnect
	 * compares it with the current time to choose between growing and resetting the retry
	 * interval.
	 */
	private long mStartTime;
	/**
	 * Null whenever there is no usable connection; worker threads, connectionLost and network loss
	 * clear it, and reconnectIfNecessary connects only while it is null.
	 */
	private MQTTConnection mConnection;
	private SharedPreferences mPrefs;
	
	enum SubOrUnsub 
	{
		SUB , UNSUB
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Binding is not supported; callers reach the service only through the start intents built
		// by the static helpers.
		return null;
	}
	
	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler()
	{
		@Override
		public void dispatchMessage(Message msg)
		{
			Log.i("message","message num is " + msg.what);
			switch(msg.what)
			{
			case MQTT_CONNECT_FALSE:
				// A failed connect or a lost connection arms an alarm-driven retry with backoff.
				scheduleReconnect(mStartTime);
				break;
			case MQTT_RECONNECT:
				// The retry alarm can fire while offline; in that case nothing happens, and
				// ConnectionReceiver sends a fresh reconnect once the network returns.
				if(isNetworkAvailable())
				{
					reconnectIfNecessary();
				}
				break;
			case NOTIFICATION:
				showNotification((String)msg.obj);
				break;
			case MQTT_SHOW_MESSAGE:
				Toast.makeText(PushService.this, (String)msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
		}
		
	};
	
	// Static method to start the service
	public static void actionStart(Context ctx)
	{
		Intent i = PushServiceFactory.createIntent(ctx);
		i.setAction(ACTION_START);
		ctx.startService(i);
		Log.d("MVT", "__________actionStart");
	}
	
	public static void actionReconnect(Context ctx)
    {
    	Intent i = PushServiceFactory.createIntent(ctx);
      i.setAction(ACTION_RECONNECT);
      Log.d("MVT", "__________actionReStart");
      ctx.startService(i);
    }
	
	 /**
	  * Sent when the network drops; onStartCommand cancels the retry alarm and disconnects but
	  * keeps PREF_STARTED, so a later actionReconnect can connect again.
	  */
	 public static void actionCancelReconnect(Context ctx)
     {
     	Intent i = PushServiceFactory.createIntent(ctx);
       i.setAction(ACTION_CANCEL_RECONNECT);
       Log.d("MVT", "__________actionReStart");
       ctx.startService(i);
     }
	
	// Static method to stop the service
    public static void actionStop(Context ctx) 
    {
        Intent i = PushServiceFactory.createIntent(ctx);
        // Stopping also goes through startService; onStartCommand tears down the connection and
        // then calls stopSelf.
        i.setAction(ACTION_STOP);
        ctx.startService(i);
    }
    
    // Static method to unsubscribe from topics
   public static void actionunsub(Context ctx,String[] datas) 
   {
       Intent i = PushServiceFactory.createIntent(ctx);
       i.setAction(ACTION_UNSUBCRIBE);
       i.putExtra(DATA_UNSUBCRIBE, datas);
       ctx.startService(i);
   }
   
   // Static method to subscribe to topics
  public static void actionsub(Context ctx,String[] datas) 
  {
      Intent i = PushServiceFactory.createIntent(ctx);
      i.setAction(ACTION_SUBCRIBE);
      i.putExtra(DATA_SUBCRIBE, datas);
      ctx.startService(i);
  }

    /**
     * Sends the same action that the repeating keepalive alarm fires.
     */
    public static void actionPing(Context context)
    {
        Intent i = PushServiceFactory.createIntent(context);
        i.setAction(ACTION_KEEPALIVE);
        context.startService(i);
    }
    
    /**
     * Builds explicit intents aimed at PushService, so every action helper lands in this service's
     * onStartCommand.
     */
    private static class PushServiceFactory 
    {
        public static Intent createIntent(Context ctx) 
        {
            return new Intent(ctx, PushService.class);
        }
    }
	
	 @Override
	    public void onCreate() {
	        super.onCreate();
	        
	        log("Creating service");
	        // Also serves as the start time that scheduleReconnect measures against if the first
	        // connect fails.
	        mStartTime = System.currentTimeMillis();

	        // Get instances of preferences, connectivity manager and notification manager
	        mPrefs = getSharedPreferences(SP, MODE_PRIVATE);
	        
	        mConnMan = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	        
	        mNotifMan = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	        
	       /*
	        * If our process was reaped by the system for any reason we need
	        * to restore our state with merely a call to onCreate.  We record
	        * the last "started" value and restore it here if necessary.
	        * 当服务被系统回收时做相应的操作恢复状态，用这个方法恢复异常情况停止
	        * */
	        handleCrashedService();
	        Log.d("MVT", "__________create");
	    }

	    // This method does any necessary clean-up need in case the server has been destroyed by the system
	    // and then restarted
	    private void handleCrashedService() 
	    {
	        // PREF_STARTED still true here means the previous process ended without stop();
	        // mStarted is false in the new instance, so start() goes on to connect.
	        if (wasStarted() == true) 
	        {
	            log("Handling crashed service...");
	            
	            // Do a clean start
	        		stopKeepAlives();
            
	            // Cancel any pending reconnect
	        		cancelReconnect();
	        		
	            start();
	        }
	    }
	    
	    @Override
	    public void onDestroy() 
	    {
	        log("Service destroyed (started=" + mStarted + ")");
	        // Stop the services, if it has been started
	        if (mStarted) 
	        {
	            stop();
	        }
	    }

		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			// Defaults to an empty string so that a null intent, which a sticky restart can
			// deliver, matches no branch and does nothing.
			String Action = "";
			if(intent != null && intent.getAction()!=null)
			Action = intent.getAction();
			log("onStartCommand Action = " + Action);
			if(Action.equals(ACTION_STOP))
			{
				stop();
				stopSelf();
			}
			else if(Action.equals(ACTION_START))
			{
				start();
			}
			else if(Action.equals(ACTION_KEEPALIVE))
			{
				keepAlive();
			}
			else if(Action.equals(ACTION_CANCEL_RECONNECT))
			{
				// Unlike stop, this leaves PREF_STARTED set, so a later network-up broadcast still
				// leads to a reconnect.
				cancelReconnect();
				if (mConnection != null)
					mConnection.disconnect();
				mConnection = null;
			}
			else if(Action.equals(ACTION_RECONNECT))
			{
				// Routed through mHandler so the network check and the reconnect run on the main
				// thread.
				sendMessage(MQTT_RECONNECT);
			}
			else if(Action.equals(ACTION_UNSUBCRIBE))
			{
				String[] topics = intent.getStringArrayExtra(DATA_UNSUBCRIBE);
				subOrUnsubcribeTopic(topics,SubOrUnsub.UNSUB);
				
			}
			else if(Action.equals(ACTION_SUBCRIBE))
			{
				String[] topics = intent.getStringArrayExtra(DATA_SUBCRIBE);
				subOrUnsubcribeTopic(topics,SubOrUnsub.SUB);
				
			}
			// START_STICKY asks the system to recreate the service after it is killed; onCreate
			// then restores the connection through handleCrashedService.
			return START_STICKY;
		}
		
		private void test() {
		}
		
		void subOrUnsubcribeTopic(final String[] topics,final SubOrUnsub type)
		{
			// The MQTT call runs off the main thread; result is set to the failure code before the
			// call, so the catch block reports which operation failed.
			Runnable r = new Runnable() {
				
				int result;
				@Override
				public void run() {
					try{
					switch(type)
					{
					case SUB:
						result = MQTT_SUB_FALSE;
						subcribeToTopic(topics);
						break;
					case UNSUB:
						result = MQTT_UNSUB_FALSE;
						unSubscribeToTopic(topics);
						break;
					}
					}catch(MqttException e)
					{
						sendMessage(result);
					}
				}
			};
			runThread(r);
		}

		private void log(String message) {
	        Log.i(TAG, message);
	    }

	    private void log(String message, Throwable e) 
	    {
	        if (e != null) 
	        {
	            Log.e(TAG, message, e);
	            
	        } else {
	            Log.i(TAG, message);            
	        }
	        
	    }
	    
	    private boolean wasStarted() {
	        return mPrefs.getBoolean(PREF_STARTED, false);
	    }

	    /**
	     * commit writes synchronously, so ConnectionReceiver and a restarted process read the new
	     * flag immediately.
	     */
	    private void setStarted(boolean started) {
	        mPrefs.edit().putBoolean(PREF_STARTED, started).commit();
	        mStarted = started;
	    }
	    
	    /**
	     * start, stop, connect, keepAlive and reconnectIfNecessary share this instance's lock, so
	     * their updates to mStarted and mConnection do not interleave.
	     */
	    private synchronized void start() 
	    {
	        log("Starting service...");
	        
	        // Do nothing, if the service is already running.
	        if (mStarted == true) 
	        {
	            Log.w(TAG, "Attempt to start connection that is already active");
	            return;
	        }
	        
	        // Establish an MQTT connection
	        connect();        
	    }

	    private synchronized void stop() 
	    {
        // Do nothing, if the service is not running.
	        if (mStarted == false) 
	        {
	            Log.w(TAG, "Attempt to stop connection not active.");
	            return;
	        }
	        // Save stopped state in the preferences
	        setStarted(false);
	        
        // Cancel any scheduled reconnect
	        cancelReconnect();
        // Destroy the MQTT connection if there is one
	        if (mConnection != null) {
	            mConnection.disconnect();
	            mConnection = null;
	        }        
	    }

	    /**
	     * Only builds the MQTTConnection; the network connect happens on a worker thread started
	     * by its constructor, so success or failure arrives later as a handler message.
	     */
	    private synchronized void connect() {
	        log("Connecting...");
	        Log.d("MVT", "Connecting...");
	        // Get the device ID
	        String deviceID = mPrefs.getString(PREF_DEVICE_ID, null);
    
	        // Empty device ID prevents connection to MQTT server
	        if (deviceID == null) {
	            log("Device ID not found.");
	            Log.d("MVT", "Device ID not found.");
	        } else {
	            // The service is marked started before the connection is built, so if construction
	            // throws, mStarted is already true and scheduleReconnect arms the retry alarm.
	            try {	      
	                // Open a connection to the MQTT server
	                setStarted(true);
	                Log.d("MVT", "connect deviceID="+deviceID);
	                mConnection = new MQTTConnection(MQTT_HOST,topics);
	            } catch (MqttException e)
	            {
	            	// Schedule a reconnect, if we failed to connect
					e.printStackTrace();
					Log.d("MVT", "connect error="+e.getMessage());
	                log("MqttException: " + (e.getMessage() != null? e.getMessage(): "NULL"));
	                mConnection = null;
	                scheduleReconnect(mStartTime);
	            }
	        }
	    }

	    /**
	     * Fired by the repeating alarm every KEEP_ALIVE seconds; it logs whether the client is
	     * connected and calls sendKeepAlive, while the keep-alive interval set in
	     * MqttConnectOptions governs pinging by the client library.
	     */
	    private synchronized void keepAlive() 
	    {
		  if(mConnection!=null)
		  {
			  boolean isAlive = mConnection.isConnected();
			  log("connect is alive = " + isAlive);
		  }
	        try {
	        // Keep alives only make sense when there is a active connection
	            if (mStarted == true && mConnection != null) {
	                mConnection.sendKeepAlive();                
	            }
	        } catch (MqttException e)
	        {
	            log("MqttException: " + (e.getMessage() != null? e.getMessage(): "NULL"), e);
	            // On failure the connection is dropped and the retry alarm cancelled, so
	            // reconnecting waits for a new reconnect intent.
	            mConnection.disconnect();
	            mConnection = null;
	            cancelReconnect();
	        }
	    }
	    
	    /**
	     * Both delegate to mConnection and need it non-null; subOrUnsubcribeTopic calls them on
	     * worker threads.
	     */
	    public void subcribeToTopic(String[] topics) throws MqttException
	    {
	    	mConnection.subscribeToTopic(topics);
	    }
	    
	    public void unSubscribeToTopic(String[] topics) throws MqttException
	    {
	    	mConnection.unSubscribeToTopic(topics);
	    }

	    private void startKeepAlives() 
	    {
	        PendingIntent pi = PendingIntentFactory.createPendingIntent(this, ACTION_KEEPALIVE);
	        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
	        // RTC_WAKEUP wakes the device; the first alarm fires 30 000 ms from now (KEEP_ALIVE 30
	        // × 1000) and then every 30 000 ms.
	        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + KEEP_ALIVE * 1000,
	            KEEP_ALIVE * 1000, pi);
	    }
	    
	    private void stopKeepAlives() 
	    {
	        PendingIntent pi = PendingIntentFactory.createPendingIntent(this, ACTION_KEEPALIVE);
	        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
	        // cancel matches a PendingIntent with the same class, action and request code, so this
	        // removes the alarm set by startKeepAlives.
	        alarmMgr.cancel(pi);
	    }

	    // Schedule a reconnect using the alarm manager
	    public void scheduleReconnect(long startTime) 
	    {
	        // Backoff: if the failure came sooner after startTime than the stored interval, the
	        // interval quadruples up to 30 minutes; otherwise it resets to 30 s. E.g. from 30 000
	        // ms, quick failures give 120 000, then 480 000, then 1 920 000 capped to 1 800 000.
	        long interval = 
	            mPrefs.getLong(PREF_RETRY, INITIAL_RETRY_INTERVAL);

	        long now = System.currentTimeMillis();
	        long elapsed = now - startTime;

	        // Set an appropriate interval based on the elapsed connect time
	        if (elapsed < interval) 
	        {
	            interval = Math.min(interval * 4, MAXIMUM_RETRY_INTERVAL);
	        } else 
	        {
	            interval = INITIAL_RETRY_INTERVAL;
	        }
	        
	        log("Rescheduling connection in " + interval + "ms.");
	        // Save the new internval
	        mPrefs.edit().putLong(PREF_RETRY, interval).commit();

	        // Schedule a reconnect using the alarm manager.
	        PendingIntent pi = PendingIntentFactory.createPendingIntent(this, ACTION_RECONNECT);
	        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
	        
	        // The new interval is saved either way, but the alarm is armed only while the service
	        // is marked started.
	        if (mStarted)
	            alarmMgr.set(AlarmManager.RTC_WAKEUP, now + interval, pi);
	    }
	    
	    // Remove the scheduled reconnect
	    public void cancelReconnect() 
	    {
	    	PendingIntent pi = PendingIntentFactory.createPendingIntent(this, ACTION_RECONNECT);
	        AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
	        alarmMgr.cancel(pi);
	    }
	    
	    private static class PendingIntentFactory {
	        /**
	         * Always request code 0 and flags 0, so equal action strings yield matching
	         * PendingIntents; this lets cancelReconnect and stopKeepAlives find the alarms set
	         * earlier.
	         */
	        public static PendingIntent createPendingIntent(Context context, String action) 
	        {
	            Intent i = new Intent();
	            i.setClass(context, PushService.class);
	            i.setAction(action);
	            return PendingIntent.getService(context, 0, i, 0);
	        }
	    }

	    private synchronized void reconnectIfNecessary() {
	        // Reconnects only a started service whose connection was cleared by a failure, a loss
	        // or a network drop.
	        if (mStarted == true && mConnection == null) {
	            log("Reconnecting...");
	            connect();
	        }
	    }
	    
	    private void runThread(Runnable run)
	    {
	    	Thread thread = new Thread(run);
	    	// Exceptions escaping a worker are only logged and do not reach the default handler,
	    	// which would end the process.
	    	thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				
				@Override
				public void uncaughtException(Thread thread, Throwable ex) 
				{
					log("UncaughtExcept = " + ex.getMessage());
				}
				
			});
	    	thread.start();
	    }
	    
	    private void sendMessage(int msg)
	    {
	    	Message m = Message.obtain();
	    	m.what = msg;
	    	mHandler.sendMessage(m);
	    }
	    
	    /**
	     * Toasts need a looper thread, so worker threads pass the text through mHandler to show it
	     * on the main thread.
	     */
	    private void toastShow(String msg)
	    {
	    	Message m = Message.obtain();
	    	m.obj = msg;
	    	m.what = MQTT_SHOW_MESSAGE;
	    	mHandler.sendMessage(m);
	    }
	    
	    /*MQTT 封装*/
	    private class MQTTConnection implements MqttCallback {
	    	MqttClient client = null;
	        /* Creates a new connection given the broker address and initial topic */
	    	public MQTTConnection(String brokerHostName, final String[] initTopic) throws MqttException 
	    	{
	    		// Create connection spec
	    		String clientID = mPrefs.getString(PREF_DEVICE_ID,"");
	    		String mqttConnSpec = "tcp://" + MQTT_HOST + ":" + MQTT_BROKER_PORT_NUM;
	    		log("uri = " +mqttConnSpec);
	    		System.out.println("clientID = " + clientID);
	    		client = new MqttClient(mqttConnSpec,clientID,MQTT_PERSISTENCE);
	    		client.setCallback(this);	    		
	    		
	    		final MqttConnectOptions conOptions = new MqttConnectOptions();
	    		
	    		// With CLEAN_SESSION false, the broker keeps the subscriptions and queued messages
	    		// for this client id between connections.
	    		conOptions.setCleanSession(CLEAN_SESSION);
	            // Connection timeout in seconds.
	    		conOptions.setConnectionTimeout(CONNECTION_TIMEOUT);
	            // Keep alive interval in seconds.
	    		conOptions.setKeepAliveInterval(KEEP_ALIVE);
	            // The broker publishes this QoS 1, non-retained message on LastWillTopic if the
	            // client drops without disconnecting.
	            conOptions.setWill(client.getTopic("LastWillTopic"), "the client will stop !".getBytes(), 1, false);  
	            conOptions.setUserName(USER_NAME);  		  
	            conOptions.setPassword(PASSWORD.toCharArray());
	            log("name = "+USER_NAME);
	            // client.connect can block for up to CONNECTION_TIMEOUT seconds, so it runs on a
	            // worker; the constructor returns before the client is connected.
	            Runnable r = new Runnable() {
					
					@Override
					public void run() {
						try 
						{
							// Connect to the server
			                client.connect(conOptions);
			                // Sent before subscribing; if the subscribe throws, the catch still
			                // reports MQTT_CONNECT_FALSE and clears mConnection.
			                sendMessage(MQTT_CONNECT_SUCCESS);
			                // Subscribe to the initial topics
			                subscribeToTopic(initTopic);
							
						}
						catch (MqttSecurityException e) 
						{
	                    // 未授权客户机，用户验证失败
	                    // Thrown when there is security exception
							sendMessage(MQTT_CONNECT_FALSE);
							// waits until connect() has stored this connection, so the null stays
							synchronized (PushService.this) { mConnection = null; }
	            } catch (MqttException e) 
	            {
	                // Thrown when error in communication or when already connected
	            	sendMessage(MQTT_CONNECT_FALSE);
	            	synchronized (PushService.this) { mConnection = null; }
	            }
					}
				};
				runThread(r);
	    		
	            // Records this attempt's start so scheduleReconnect can measure how fast it
	            // failed; the keepalive alarm starts even before the connect completes.
	            mStartTime = System.currentTimeMillis();
	            startKeepAlives();   
	    	}
	    	
	    	public boolean isConnected()
	    	{
	    		return client.isConnected();
	    	}
	    	
	    	public void disconnect()
	    	{
	    		// The keepalive alarm is cancelled at once, before the client disconnects on a
	    		// worker thread; either failure type is reported as MQTT_DISCONNECT.
	    		stopKeepAlives(); 
 		
				Runnable r = new Runnable() {
					
					@Override
					public void run() {
						// Disconnect the client 
						try {
							client.disconnect();
							toastShow("成功断开连接");
						} catch (MqttPersistenceException e) {
							sendMessage(MQTT_DISCONNECT);
						} catch (MqttException e) {
							sendMessage(MQTT_DISCONNECT);
						}  
						
					}
				};
				runThread(r);
	    	}
	    	
	    	public void subscribeToTopic(String[] topicName) throws MqttException
	    	{
	    		// When the client is absent or not connected, the request is logged and dropped
	    		// without throwing.
	    		if(client!=null && client.isConnected())
	    		{
	    			log("start to subscribeToTopic");
	    			// One QoS entry per topic, each MQTT_BROKER_QOS (2, exactly once), e.g.
	    			// {"club"} subscribes with {2}.
	    			int[] qos = new int[topicName.length];
	    			for(int i = 0 ; i < qos.length ; i++)
	    				qos[i] = MQTT_BROKER_QOS;
	    			client.subscribe(topicName,qos);
	    			sendMessage(MQTT_SUB_SUCCESS);
	    		}
	    		else
	    		{
	    			log("Connection errorNo connection");
	    			
	    		}
	    	}
	    	
	    	private String[] generateTopics(String[] topicName)
	    	{
	    		// Returns the array unchanged, so unsubscribe uses the caller's topic names as
	    		// given.
	    		return topicName;
	    	}
	    	
	    	public void unSubscribeToTopic(String[] topicName) throws MqttException
	    	{
	    		if(client!=null && client.isConnected())
	    		{
	    			log("start to unSubscribeToTopic");
	    			String[] topics = generateTopics(topicName);
	    			log("Connection is " + client.isConnected());
	    			client.unsubscribe(topics);
	    			sendMessage(MQTT_UNSUB_SUCCESS);
	    		}
	    		else
	    		{
	    			log("Connection errorNo connection");
	    			
	    		}
	    	}

	        public void sendKeepAlive() throws MqttException 
	        {
	        	log("Sending keep alive");
	        }
	        
	       // MqttCallback方法实现 
	        /* Called when we lose connection with the MQTT server */
			@Override
			public void connectionLost(Throwable cause) 
			{
				// Runs on the client's thread; clearing mConnection lets reconnectIfNecessary
				// connect again, and the retry is scheduled only when PREF_STARTED says the
				// service should run.
				log("Loss of connection connection downed");
				stopKeepAlives();
				// Make sure we do not attempt to use this instance
				// from the callbacks.
				mConnection = null;
				// Reconnect if we should have been started
				if (wasStarted() == true) 
				{
					sendMessage(MQTT_CONNECT_FALSE);
				}
			}
			
			// Called when the publication of a message is complete
			@Override
			public void deliveryComplete(MqttDeliveryToken token) 
			{
				log("delivery Complete " + token.isComplete());
			}

			// Called when we receive a message from the MQTT server
			@Override
			public void messageArrived(MqttTopic topic, MqttMessage message) throws Exception 
			{
				// The payload is decoded as UTF-8 and shown straight from the client's callback
				// thread.
				showNotification(new String(message.getPayload(),"utf-8")); 
			}
	    }
	    
	    /**
	     * Send a notification that we have received a text message
	     */
	    private void showNotification(String text)
	    {
	        System.out.println("------------text:"+text);
	        Notification n  = new Notification();
	        
	        n.flags |= Notification.FLAG_SHOW_LIGHTS;
	        
	    	n.flags |= Notification.FLAG_AUTO_CANCEL;
	    	
	    	n.defaults = Notification.DEFAULT_ALL;
	    	
	    	n.icon = R.drawable.icon;
	    	
	    	n.when = System.currentTimeMillis();
	    	
	    	// A fixed id of 0 means each new message replaces the previous notification rather
	    	// than adding another.
	    	int id = 0;
	    	Intent intent = new Intent(this, catclaw.class);
	    	// FLAG_UPDATE_CURRENT reuses one PendingIntent for the catclaw activity and refreshes
	    	// its extras.
	    	PendingIntent pi = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	n.contentIntent = pi;
	    	
	    	// Change the name of the notification here
	    	int flags = n.flags;
	    	// The legacy object only gathers icon, time, defaults and flags; the Builder makes the
	    	// notification actually shown, and the saved lights and auto-cancel flags are OR-ed
	    	// back because the builder was not told about them.
	    	n = new Notification.Builder(this).setSmallIcon(n.icon).setWhen(n.when).setDefaults(n.defaults)
	    		.setContentIntent(pi).setContentTitle(NOTIF_TITLE).setContentText(text).build();
	    	n.flags |= flags;

	    	
	    	mNotifMan.notify(id, n);
	    }

	    /**
	     * False when there is no active network or it is not connected.
	     */
	    private boolean isNetworkAvailable() {
	        NetworkInfo info = mConnMan.getActiveNetworkInfo();
	        if (info == null) {
	            return false;
	        }
	        return info.isConnected();
	    }
	    
	    
}
