/*
 * Android service that owns the agent's worker thread and servers. onCreate starts a
 * HandlerThread, and once its looper is ready the thread creates the AgentServer on port 7749 and
 * the AgentExposer on port 7720. Other threads post events to that worker through sendSvcMessage.
 * Its handler starts the exposer while the server listens, stops it during a session, forwards
 * state to the UI handler, and drives idle timers and connection breaks. Media files are scanned
 * through a MediaScannerConnection, and callers may block until onScanCompleted wakes them.
 * onDestroy posts EVT_THREAD_TERMINATE so that the worker stops both servers before its looper
 * quits.
 */
package com.pelvador.AmAgent;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.pelvador.AmAgent.funcEngine.Media;
import com.pelvador.AmAgent.utils.Log;
import com.pelvador.AmAgent.utils.Utils;
import com.pelvador.AmAgent.view.MainView;

import java.util.LinkedHashMap;
import java.util.Map;

public class AgentService extends Service implements MediaScannerConnection.MediaScannerConnectionClient, Thread.UncaughtExceptionHandler {
	private static final String DBTAG = "AgentService";
	private final static String ThreadName = "AgentService.Wroker";
	
	public static final int EVT_THREAD_TERMINATE 		= -1;
	public static final int EVT_SERVER_STATE_CHANGED 	= 100;
	public static final int EVT_MEDIA_SCAN_FILE 		= 101;
	public static final int EVT_MEDIA_SCAN_ALL 			= 103;
	public static final int EVT_RESET_DISCLOSER_TIMER	= 107;
	public static final int EVT_STOP_DISCLOSER_TIMER	= 108;
	public static final int EVT_WIFI_DISABLED			= 110;
	public static final int EVT_USB_TETHER_DISABLED		= 111;	
	public static final int EVT_TEST0 = 990;
	
	private AgentServer mAgentServer;
	private AgentExposer mAgentExposer;
	private NotificationManager mNtfManager;
	
	private ServiceThread mThread;
	private Handler mUiHandler;
	
	private final IBinder mSvcBinder = new AccessBinder();
	private MediaScannerConnection mMediaScanner;
	private Map<String, Media.ScanParam> mMediaScanQue;
	
	@Override
    public void onCreate() {
		Log.v(DBTAG, "Service started (7749,7720)");
		
		// Both this thread and the worker route uncaught exceptions to uncaughtException, which
		// logs them before passing them on.
		Thread.currentThread().setUncaughtExceptionHandler(this);		
		mNtfManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mThread = new ServiceThread(ThreadName, 0);
		mThread.start();
		
		AgentApp app = (AgentApp)getApplication();
		app.mService = this;
		
		// Pending scans are keyed by file path so that onScanCompleted can find the caller's
		// ScanParam.
		mMediaScanQue = new LinkedHashMap<String, Media.ScanParam>();
		mMediaScanner = new MediaScannerConnection(this, this);
		mMediaScanner.connect();
		
		// The USB detach receiver is registered only when type 65536 is supported, and onDestroy
		// unregisters it under the same test, so the two stay paired.
		if ( Agent.supportConnectionType(65536) ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_UMS_DISCONNECTED);
			filter.addAction("android.intent.action.USB_DISCONNECTED");
			registerReceiver(mUsbDetachWatcher, filter);
		}
		
		// show this app on status bar
		showNotification();
		
		// Tether start
		synchronized ( Tether.class ) {
			// The Tether instance is created and opened under the Tether class lock, and only when
			// Agent is not limited to Wi-Fi; onDestroy closes it if present.
			if ( !Agent.isSupportWiFiOnly() ) {
				app.mTether = Tether.getInstance();
				app.mTether.addListener(app);
				app.mTether.open();
			}
		}
		
		// Delete the files in the app's files directory on a background thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				// list() may return null, which is checked before deleting.
				String[] files = getFilesDir().list();
				if ( files != null )
					for ( String file : files )  deleteFile(file);
			}
		}).start();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		if ( intent != null ) {
			String sAction = intent.getAction();
			if ( sAction != null
					&& sAction.equals(Intent.ACTION_UMS_CONNECTED) ) {
				AgentApp app = (AgentApp)getApplication();
				app.setProcessStartedByUsb(true);
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mSvcBinder;
	}
	
	@Override 
	public void onDestroy() {
		if ( Agent.supportConnectionType(65536) ) {
			unregisterReceiver(mUsbDetachWatcher);
		}
		
		AgentApp app = (AgentApp)getApplication();		
		if ( app.mTether != null ) {
			app.mTether.close();
			app.mTether = null;
		}

		mMediaScanner.disconnect();
		mMediaScanQue.clear();
		
		// The worker handles this by stopping the exposer and the server (whose stopServer joins
		// the server thread), then quitting its looper; the join here waits at most 3 s for that.
		sendSvcMessage(EVT_THREAD_TERMINATE);
		try {
			mThread.join(3000);
		} catch (Exception e) {
			// ignore
		}
		app.finalLock();
		app.clear();

		// Cancel notification
		mNtfManager.cancel(R.layout.main_activity);
		
		Log.v(DBTAG, "Service destroyed");
	}
	
	/**
	 * Under the application lock it records the cable as detached. It stops the service only when
	 * USB started it, a server exists and no session is active (connected type 0).
	 */
	private BroadcastReceiver mUsbDetachWatcher = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String sAction = intent.getAction();
			if ( sAction.equals(Intent.ACTION_UMS_DISCONNECTED)
					|| sAction.equals("android.intent.action.USB_DISCONNECTED") ) {
				AgentApp app = (AgentApp)getApplication();				
				synchronized (app) {					
					app.mIsUsbCableAttached = false;
					if ( app.isProcessStartedByUsb()
						&& mAgentServer != null
						&& mAgentServer.getConnectedType() == 0 ) {
						stopSelf();
					}
				}
			}
		}
	};
	
	/**
	 * The notification id is R.layout.main_activity, the same id onDestroy cancels, and the
	 * channel id is DBTAG; FLAG_ONGOING_EVENT keeps the user from swiping it away.
	 */
	protected void showNotification() {
        CharSequence text = getText(R.string.svc_started);

        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this, MainView.class);
        // Tapping brings MainView to the front, reusing an existing instance rather than stacking
        // a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // Set the icon, scrolling text, timestamp and the info for the views that show in the notification panel.
        mNtfManager.createNotificationChannel(new NotificationChannel(DBTAG, getText(R.string.sbar_notify_title), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, DBTAG)
        				.setSmallIcon(R.drawable.stat_notify_sync).setTicker(text).setWhen(System.currentTimeMillis())
        				.setContentTitle(getText(R.string.sbar_notify_title))
        				.setContentText(getText(R.string.sbar_notify_note))
        				.setContentIntent(contentIntent).build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        // Send the notification.
        mNtfManager.notify(R.layout.main_activity, notification);
    }
    
    /**
     * Returns -1 when the server was never created, for example when its port could not be bound;
     * getConnectedType uses the same convention.
     */
    public final int getServerState() {
    	return mAgentServer != null
    				? mAgentServer.getServerState()
    				: -1;
    }
    
    public final int getConnectedType() {
    	return mAgentServer != null
				? mAgentServer.getConnectedType()
				: -1;
    }
    
    /**
     * Synchronized because the UI sets the handler from its own thread while other threads read it
     * in sendUiMessage.
     */
    public synchronized Handler getUiHandler() {
    	return mUiHandler;
    }
    
    public synchronized void setUiHandler(Handler handle) {
    	mUiHandler = handle;
    }
    
    /**
     * getHandler blocks until the worker's looper is ready, so events sent early are not lost.
     */
    public void sendSvcMessage(int what) {
    	Utils.sendMessage(mThread.getHandler(),
    					  what);
    }
    
    public void sendSvcMessage(int what, int arg1, int arg2, Object data) {
    	Utils.sendMessage(mThread.getHandler(),
    					  what, arg1, arg2, data,
    					  0);
    }
    
    public void sendSvcUpdatedMessage(int what, int arg1, int arg2, Object data, int aDelayMs) {
    	Utils.sendUpdatedMessage(mThread.getHandler(),
    					  		 what, arg1, arg2, data,
    					  		 aDelayMs);
    }
    
    /**
     * Uses whatever handler setUiHandler last stored, which is null until a view sets one.
     */
    public void sendUiMessage(int what, int arg1, int arg2, Object data) {
    	Utils.sendMessage(getUiHandler(),
    					  what, arg1, arg2, data,
    					  0);
    }
    
    /**
     * Returns true once the scan has started, not when it finishes. With bWait the caller blocks
     * up to 60 s and then reads param.mResultUri, which is still null if the scan did not complete
     * in time.
     */
    public boolean scanMediaFile(Media.ScanParam param, boolean bWait) throws InterruptedException {
    	boolean bScanStarted = false;
    	if ( mMediaScanner.isConnected() && param.isValid() ) {
    		String filePath = param.mSrcFilePath;
    		param.mResultUri = null;
    		param.mIsBlockMode = bWait;
    		synchronized ( mMediaScanner ) {
    			// The queue entry is added inside the same lock that onScanCompleted takes before
    			// removing it, so the callback always finds it.
    			mMediaScanQue.put(filePath, param);
    			mMediaScanner.scanFile(filePath, param.mMimeType);
    		}
    		if ( bWait ) {
	    		synchronized ( param ) {
	    			// Block the calling thread. When scan completed, 
	    			// this thread will be wakeup by method onScanCompleted(), unless it has
	    			// completed already (it then clears mIsBlockMode).
	    			if ( param.mIsBlockMode ) param.wait(60*1000);
	    		}
    		}
    		bScanStarted = true;
    	}
    	return bScanStarted;
    }
    
	/**
	 * Lets a bound client get the service instance itself through the binder returned by onBind.
	 */
	public class AccessBinder extends Binder {
        public AgentService getService() {
        	return AgentService.this;
        }
	}
	
	private final class ServiceThreadHandler extends Handler {
    	
		public ServiceThreadHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch ( msg.what ) {
			// Both servers are stopped on this thread before the looper quits, and quitting drops
			// any messages still queued.
			case EVT_THREAD_TERMINATE:
				mAgentExposer.stopServer();
				if ( mAgentServer != null ) mAgentServer.stopServer();
				getLooper().quit();
				break;
	        case EVT_SERVER_STATE_CHANGED:
	        {
	        	int nSvrState = msg.arg1;
	        	int nConnType = msg.arg2;
	        	// The exposer runs only while the server is listening for a client and is stopped
	        	// once a session is connected; other states only reach the UI.
	        	if ( nSvrState == AgentServer.SERVER_LISTENING ) {
        			mAgentExposer.startServer();
        			
        			AgentApp app = (AgentApp)getApplication();
	        		if ( app.mTether != null ) app.mTether.notifyLastStates();
		        }
	        	else if ( nSvrState == AgentServer.SERVER_CONNECTED ) {
        			mAgentExposer.stopServer();
	        	}
	        	
	        	sendUiMessage(MainView.EVT_UPDATE_SERVER_STATE,
						  	  nSvrState, nConnType, null);
	        	break;
	        }
			case EVT_MEDIA_SCAN_FILE:
	        {
	        	Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, (Uri)msg.obj);
	            sendBroadcast(intent);
	            break;
	        }
			case EVT_MEDIA_SCAN_ALL:
			{
	        	// Instead of scanning file by file, a single ACTION_MEDIA_MOUNTED broadcast is
	        	// sent for the external storage root.
	        	Uri sdUri = Uri.parse("file://"+Environment.getExternalStorageDirectory().getPath());
	        	Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, sdUri);
	            sendBroadcast(intent);
	            break;
			}
			case EVT_RESET_DISCLOSER_TIMER:
			{
				AgentApp app = (AgentApp)getApplication();
				if ( app.mWiFiSync != null ) {
					// The server posts this on each accepted Wi-Fi connection and after each Wi-Fi
					// command; this case passes true and the stop case passes false.
					app.mWiFiSync.startIdleTimer(true);
				}
				break;
			}
	        case EVT_STOP_DISCLOSER_TIMER:
			{
	        	AgentApp app = (AgentApp)getApplication();
	        	if ( app.mWiFiSync != null ) {
	        		app.mWiFiSync.startIdleTimer(false);
	        	}	        	
	        	break;
	        }
			case EVT_WIFI_DISABLED:
			{
				if ( Agent.isWiFiConnectionType(getConnectedType()) ) {
					mAgentServer.breakConnection();
				}
				break;
			}
			case EVT_USB_TETHER_DISABLED:
			{
				// Only a session of type 65539 is broken when USB tethering is disabled.
				if ( getConnectedType() == 65539 ) {
					mAgentServer.breakConnection();
				}
				break;
			}
			}
		}
	}
	
	private final class ServiceThread extends HandlerThread {
		private Handler mEvtHandler;

		public ServiceThread(String name, int priority) {
			super(name, priority);
			setUncaughtExceptionHandler(AgentService.this);
		}
		
	    @Override
		protected synchronized void onLooperPrepared() {
			super.onLooperPrepared();
			mEvtHandler = new ServiceThreadHandler(getLooper());				
			notifyAll();
			
			AgentService svcContext = AgentService.this;
			mAgentServer = AgentServerFactory.CreateServer(
												7749,
												svcContext);
	        // No server when its port could not be bound: the state stays unknown (-1).
	        if ( mAgentServer != null ) mAgentServer.startServer();
	        
	        // The application object doubles as the exposer's IAddressProvider.
	        mAgentExposer = AgentServerFactory.CreateExposer(
	        								7720,
	        								svcContext,
	        								(AgentApp)svcContext.getApplication());
	    }

		/**
		 * Returns null if the worker is not alive. Otherwise it waits, ignoring interrupts, until
		 * onLooperPrepared has set the handler or the thread has died.
		 */
		public Handler getHandler() {
			Handler handler = null;
			if ( isAlive() ) {
				synchronized ( this ) {
					while ( isAlive() && mEvtHandler == null ) {
						try {
							wait();
						} catch (InterruptedException e) {
							// ignore
						}
					}
				}				
				handler = mEvtHandler;				
			}
			return handler;
		}
	}
	
	@Override
	public void onMediaScannerConnected() {
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		Media.ScanParam whatDelegated = null;
		synchronized ( mMediaScanner ) {
			whatDelegated = mMediaScanQue.remove(path);
		}		
		if ( whatDelegated != null
			 && whatDelegated.mIsBlockMode ) {
			synchronized ( whatDelegated ) {
				// Set result Uri and wake up the calling thread created from scanMediaFile().
				whatDelegated.mResultUri = uri;
				whatDelegated.mIsBlockMode = false;
				whatDelegated.notify();
			}
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e(DBTAG, "Thread(" + thread.getName() + ") uncaught FATAL error!!!", ex);
        Thread.UncaughtExceptionHandler defHandler = Thread.getDefaultUncaughtExceptionHandler();
        if ( defHandler != null ) {
        	defHandler.uncaughtException(thread, ex);
        }
	}
}
