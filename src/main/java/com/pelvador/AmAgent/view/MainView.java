/*
 * Hosts the agent's main screen and connects it to a long-lived AgentService: onCreate starts and
 * binds the service, and on connection hands it mUiHandler so service, WiFiSync and Tether events
 * arrive as EVT_* messages on the UI thread. Those messages drive the WiFiSync toggle, the status
 * texts and the connection animations. Toggling the button calls app.mWiFiSync.setEnabled(), and
 * the resulting state change comes back through the handler, not from the toggle itself. Dialogs,
 * the setup wizard and the settings screen branch off from here. exitApplication tears down
 * WiFiSync and the service before finishing.
 */
package com.pelvador.AmAgent.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvador.AmAgent.Agent;
import com.pelvador.AmAgent.AgentApp;
import com.pelvador.AmAgent.AgentServer;
import com.pelvador.AmAgent.AgentService;
import com.pelvador.AmAgent.PrefSettings;
import com.pelvador.AmAgent.R;
import com.pelvador.AmAgent.StateTracker;
import com.pelvador.AmAgent.Tether;
import com.pelvador.AmAgent.WiFiSync;
import com.pelvador.AmAgent.utils.Log;
import com.pelvador.AmAgent.utils.Utils;

/**
 * 程式畫面由本Activity負責
 */
public class MainView extends Activity
	implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String DBTAG = "MainView";

	/**
	 * Message codes for mUiHandler; public so the service side can post them with matching
	 * meaning. Each code's arg1, arg2 and obj are read as typed in handleMessage.
	 */
	public static final int EVT_UPDATE_SERVER_STATE = 80;
	public static final int EVT_START_WIFISYNC = 82;
	public static final int EVT_STOP_WIFISYNC = 83;
	public static final int EVT_WIFI_STATE_CHANGED = 85;
	public static final int EVT_WIFI_NETWORK_CHANGED = 86;
	public static final int EVT_TETHER_CHANGED = 87;

	/**
	 * Request codes for startActivityForResult, 256 and 257, matched in onActivityResult.
	 */
	private static final int REQUEST_PREFERENCES = 1<<8;
	private static final int REQUEST_SETUP_WIZARD = REQUEST_PREFERENCES+1;

	/**
	 * IDs for showDialog, numbered 1 to 4 and dispatched in onCreateDialog.
	 */
	private static final int DIALOG_ABOUT = 1;
	private static final int DIALOG_SETPIN = DIALOG_ABOUT+1;
	private static final int DIALOG_HELP = DIALOG_ABOUT+2;
	private static final int DIALOG_AGENT_CONFLICT = DIALOG_ABOUT+3;

	private static final boolean USE_BROWSER_FOR_HELPVIEW = true;
	private static final String ONLINE_HELP_URL = "http://www.agent-help.example/tutorial/am/agent/";

	/**
	 * Bundle key that carries mIsWifiSyncAfterPin across activity recreation, so a PIN dialog
	 * still pending after rotation can still start WiFiSync on OK.
	 */
	private static final String INST_KEY_WIFISYNC_AFTER_PIN = "WifiSyncAfterPin";

	/**
	 * mSvcBound is set only once the binder arrives, while mIsSvcBound turns true as soon as
	 * bindService is called; code that calls the service checks mSvcBound, and unbinding checks
	 * mIsSvcBound.
	 */
	private AgentService mSvcBound;
	private boolean mIsSvcBound;

	private boolean mIsUiInitDone;
	private boolean mIsSingleConnUiMode;
	private boolean mIsOptionMenuDisabled;

	private WifiSyncButton mWifiSyncBtn;
	private TextView mWifiStateView;
	private TextView mAgentStateView;

	private ImageView mUsbConnAnimHost;
	private ImageView mWifiConnAnimHost;
	private AnimationDrawable mUsbConnAnim;
	private AnimationDrawable mWifiConnAnim;

	private WebView mHelpWebView;
	/**
	 * mIsUsbClientConnected makes the WiFi handlers skip their updates while a USB client is
	 * attached. mIsWifiSyncAfterPin marks that the PIN dialog was opened by a switch-on attempt.
	 * mIsWiFiSyncAfterSvcReady asks onServiceConnected to auto-start WiFiSync.
	 */
	private boolean mIsUsbClientConnected;
	private boolean mIsWifiSyncAfterPin;
	private boolean mIsWiFiSyncAfterSvcReady;

	/*
	 * 定義Service物件所需的callback，Service的實作請參考AgentService.java
	 */
	private ServiceConnection mSvcConnection = new ServiceConnection() {
		// The service lives in this process, so its binder can be cast straight to
		// AgentService.AccessBinder.
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			mSvcBound = ((AgentService.AccessBinder)service).getService();
			mIsSvcBound = true;

			// get/refresh latest states from the Service
			mSvcBound.setUiHandler(mUiHandler);
			updateUI();

			// The start is posted 100 ms later, after the EVT_UPDATE_SERVER_STATE posted by
			// updateUI, rather than called inline. Handling then goes through the button's
			// checked-change path like a user tap.
			if (mIsWiFiSyncAfterSvcReady) {
				Utils.sendMessage(mUiHandler, EVT_START_WIFISYNC, 0, 0, null, 100);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			mSvcBound = null;
			// Without the service the screen has nothing to show, so the activity closes.
			mIsSvcBound = false;
			finish();
		}
	};

	/**
	 * Every UI update from the service and state trackers passes through this handler, so all of
	 * them run on the main thread.
	 */
	private Handler mUiHandler  = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVT_UPDATE_SERVER_STATE:
				onUpdateServerState(msg.arg1, msg.arg2);
				break;

			// setChecked on an unchecked button fires onCheckedChanged, which starts WiFiSync. A
			// button that is already checked is left alone, so no second start request is made.
			case EVT_START_WIFISYNC:
				// 只處理「啟動」狀況, 不處理「停止」狀況
				if (!mWifiSyncBtn.isChecked()) {
					mWifiSyncBtn.setChecked(true);
				}
				break;

			// Unchecking fires onCheckedChanged with false, which disables WiFiSync and stops the
			// connection animation.
			case EVT_STOP_WIFISYNC:
				// 只處理「停止」狀況
				if (mWifiSyncBtn.isChecked()) {
					Log.v(DBTAG, "Recv EVT_STOP_WIFISYNC event, Set WiFiSync OFF");
					mWifiSyncBtn.setChecked(false);
				}
				break;

			case EVT_WIFI_STATE_CHANGED:
				onWiFiStateChanged(msg.arg1);
				break;

			case EVT_WIFI_NETWORK_CHANGED:
				onWiFiNetStateChanged(msg.arg1, msg.arg2, (String)msg.obj);
				break;

			case EVT_TETHER_CHANGED:
				onTetherStateChanged(msg.arg1, msg.arg2 != 0, (String)msg.obj);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		AgentApp app = (AgentApp)this.getApplication();

		// 檢查是否會與另一個類似的HandsetMgrAgent程式衝突
		if (app.isOldHmAgentExists()) {
			// When the conflicting package is present, only the conflict dialog is shown. The
			// return skips initUI, so mIsUiInitDone stays false and onDestroy does not touch the
			// animations.
			showDialog(DIALOG_AGENT_CONFLICT);
			return;
		}

		// The WiFiSync instance is kept on the application object, so it is created once and
		// reused when this activity is recreated.
		if (app.mWiFiSync == null) {
			app.mWiFiSync = new WiFiSync(app, app);
		}

		initUI();

		boolean bIsWiFiOnlyVersion = app.mIsWiFiOnlyVersion;
		boolean bIsSetupDone = app.mSettings.isSetupDone();
		// Auto-start is armed only on a fresh launch (savedState null) of the WiFi-only build
		// after setup. A recreated activity, for example after rotation, keeps whatever toggle
		// state the service reports.
		mIsWiFiSyncAfterSvcReady = bIsWiFiOnlyVersion && bIsSetupDone && savedState == null;

		startAgentService(true);

		// On a WiFi-only build with setup not done, the wizard is launched at once. Its result
		// (REQUEST_SETUP_WIZARD) either exits the app or turns WiFiSync on.
		if (bIsWiFiOnlyVersion && !bIsSetupDone) {
			startSetupWizard();
		}
	}

	/*
	 * 初始化UI並參考各個UI物件
	 */
	private void initUI() {
		AgentApp app = (AgentApp)this.getApplication();

		// 根據不同的版本設定不同的layout
		int nLayoutId;
		// Both branches pick single-connection mode and the main2 layout, so the option menu gets
		// disabled and the USB block starts hidden.
		if (app.mIsWiFiOnlyVersion) {
			mIsSingleConnUiMode = true;
			nLayoutId = R.layout.main2_activity;
		}
		else {
			mIsSingleConnUiMode = true;
			nLayoutId = R.layout.main2_activity;
		}
		if (mIsSingleConnUiMode) {
			mIsOptionMenuDisabled = true;
		}

		setContentView(nLayoutId);
		setTitle(app.getAppFullName());

		mWifiSyncBtn = (WifiSyncButton)findViewById(R.id.wifisync_button);
		mWifiSyncBtn.setOnCheckedChangeListener(this);
		mWifiSyncBtn.setSwAnimation( (ImageView)findViewById(R.id.wifisync_sw_animhost) );

		mWifiConnAnimHost = (ImageView)findViewById(R.id.wifisync_conn_animhost);
		// The cast assumes the ImageView's drawable in the layout is an animation list; these
		// drawables are started and stopped in onUpdateServerState.
		mWifiConnAnim = (AnimationDrawable)mWifiConnAnimHost.getDrawable();

		mUsbConnAnimHost = (ImageView)findViewById(R.id.usbsync_conn_animhost);
		mUsbConnAnim = (AnimationDrawable)mUsbConnAnimHost.getDrawable();

		mWifiStateView = (TextView) findViewById(R.id.wifi_state);
		mAgentStateView = (TextView) findViewById(R.id.agent_state);

		if (nLayoutId == R.layout.main2_activity) {
			findViewById(R.id.about_button).setOnClickListener(this);
			findViewById(R.id.settings_button).setOnClickListener(this);
			findViewById(R.id.help_button).setOnClickListener(this);
			findViewById(R.id.exit_button).setOnClickListener(this);
		}

		if (mIsSingleConnUiMode) {
			findViewById(R.id.usbsync_layout).setVisibility(View.GONE);
		}

		// onDestroy checks this flag before touching the animation drawables.
		mIsUiInitDone = true;
	}

	@Override
	protected void onDestroy() {
		// The flag is false when onCreate stopped at the conflict dialog, and the drawables are
		// then null.
		if (mIsUiInitDone) {
			mUsbConnAnim.stop();
			mWifiConnAnim.stop();
		}

		// The service outlives this activity, so its handler reference is cleared first, before
		// pending messages are dropped below.
		if(mSvcBound != null) {
			mSvcBound.setUiHandler(null);
			mSvcBound = null;
		}
		// Nor does this activity post to itself any more (the server state retry, say).
		mUiHandler.removeCallbacksAndMessages(null);

		// Unbind only if bindService was called. Calling unbindService on a connection that was
		// never bound would throw.
		if(mIsSvcBound) {
			unbindService(mSvcConnection);
			mIsSvcBound = false;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
        super.onResume();

		// Re-attach the handler in case the service was given another one or null meanwhile;
		// before the first connection mSvcBound is null and this is skipped.
		if(mSvcBound != null)
			mSvcBound.setUiHandler(mUiHandler);

		AgentApp app = (AgentApp)this.getApplication();
		if (app.mWiFiSync != null) {
			app.mWiFiSync.registerReceiver();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only this flag is saved by hand. The service and WiFiSync state is fetched again through
		// updateUI after reconnecting.
		outState.putBoolean(INST_KEY_WIFISYNC_AFTER_PIN, mIsWifiSyncAfterPin);
		super.onSaveInstanceState(outState);	// Always call the superclass so it can
		// save the view hierarchy state
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		mIsWifiSyncAfterPin = savedInstanceState.getBoolean(INST_KEY_WIFISYNC_AFTER_PIN, false);
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return mHelpWebView;
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        boolean bShowMenu;
		// mIsOptionMenuDisabled is set in initUI whenever single-connection mode is on. Returning
		// false then keeps the menu from being shown, and the on-screen buttons take its place.
		if (mIsOptionMenuDisabled) {
			bShowMenu = false;
		}
		else {
	        this.getMenuInflater().inflate(R.menu.main_activity_opt_menu, menu);

			if (!Agent.supportConnectionType(131072)) {
				menu.removeItem(R.id.cmd_settings);
			}

	        bShowMenu = true;
		}
		return bShowMenu;
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
       // Menu items and the on-screen buttons share onOptionCommand; unhandled IDs fall back to
       // the default handling.
       return onOptionCommand(item.getItemId(), item)
    		   ? true : super.onOptionsItemSelected(item);
    }

	@Override
	public void onClick(View v) {
		// Each button is mapped to its menu command ID. Views with other IDs leave 0 and are
		// ignored.
		int nCommandId = 0;

		switch (v.getId()) {
		case R.id.settings_button: nCommandId = R.id.cmd_settings; break;
		case R.id.help_button: nCommandId = R.id.cmd_help; break;
		case R.id.about_button: nCommandId = R.id.cmd_about; break;
		case R.id.exit_button: nCommandId = R.id.cmd_exit_app; break;
		}
		if (nCommandId != 0) {
			onOptionCommand(nCommandId, null);
		}
	}

	/**
	 * Runs one command by menu ID and returns true when handled. item may be null when the call
	 * comes from onClick, so no branch reads it.
	 */
	private boolean onOptionCommand(int id, MenuItem item) {
		boolean bConsumed = true;

		switch (id) {
			case R.id.cmd_test1:
				onCmdTest1();
				break;

			case R.id.cmd_test2:
				onCmdTest2();
				break;

		   case R.id.cmd_settings:
			   // Launch Preferences
			   startActivityForResult(new Intent(this, SettingActivity.class),
				   REQUEST_PREFERENCES);
			   break;

			case R.id.cmd_help:
				{
					// 以瀏覽器開啟線上說明
					Uri uri = Uri.parse(ONLINE_HELP_URL);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					this.startActivityForResult(it, -1);
				}
				break;

			case R.id.cmd_about:
				showDialog(DIALOG_ABOUT);
				break;

			case R.id.cmd_exit_app:
				exitApplication();
				break;

			default:
				bConsumed = false;
				break;
		}
		return bConsumed;
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
		// Only the setup wizard's result leads to any action here.
		switch (requestCode) {
    	case REQUEST_PREFERENCES:
    		AgentApp app = (AgentApp)this.getApplication();
    		if (app.mIsWifiSyncSettingChanged) {
    			// 沒處理特殊狀況
    		}
    		break;

    	case REQUEST_SETUP_WIZARD:
    		// A wizard exit ends the app. Any other result, including a back press, switches
    		// WiFiSync on via the button's listener.
    		if (resultCode == SetupWizard.RESULT_EXIT) {
    			exitApplication();
    		}
    		else {
    			// 設定精靈結束後自動啟動WiFiSync
    			if (!mWifiSyncBtn.isChecked()) {
    				mWifiSyncBtn.setChecked(true);
    			}
    		}
    		break;
		}
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// Called by showDialog for each ID. An ID not listed returns null, and showDialog then
		// shows nothing.
		switch(id) {
			case DIALOG_ABOUT:
				dialog = createAboutAppDialog();
				break;

			case DIALOG_SETPIN:
				dialog = createPinCodeDialog();
				break;

			case DIALOG_HELP:
				dialog = createHelpDialog();
				break;

			case DIALOG_AGENT_CONFLICT:
				dialog = createAgentConflictDialog();
				break;

			default:
				dialog = null;
				break;
		}
		return dialog;
	}

	/** @brief 建立「關於此程式」對話窗 (DIALOG_ABOUT) */
	private Dialog createAboutAppDialog() {
		String sVersion = "";
		// If the package lookup fails, the version stays empty and the about text is still built.
		try { sVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
		catch (PackageManager.NameNotFoundException e) {}

		String sInfoMsg = getString(R.string.app_about_info, sVersion);

		View vLayout = LayoutInflater.from(this).inflate(R.layout.about_dialog, null);

		AgentApp app = (AgentApp)this.getApplication();
		((TextView)vLayout.findViewById(R.id.product_name)).setText(app.getAppFullName());
		((TextView)vLayout.findViewById(R.id.product_info)).setText(sInfoMsg);

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(MainView.this);
		dlgBuilder.setIcon(R.drawable.icon);
		dlgBuilder.setTitle(R.string.app_about_title);
		dlgBuilder.setView(vLayout);
		dlgBuilder.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// do nothing
			}
		});
		dlgBuilder.setNeutralButton(R.string.cmd_goto_web, new Dialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				Uri uri = Uri.parse("http://www.vendor-site.example");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				MainView.this.startActivity(it);
			}
		});
		return dlgBuilder.create();
	}

	/** @brief 建立「PIN碼」對話窗 (DIALOG_SETPIN)
	 * 在沒密碼時，首次按「無線同步」時，會要求建立密碼，按確定後才執行無線同步
	 */
	private Dialog createPinCodeDialog() {
		// The dialog starts with the stored PIN. DigitsKeyListener, used as an input filter, drops
		// non-digit characters as they are typed.
		final PrefSettings settings = ((AgentApp)this.getApplication()).mSettings;

		View vLayout = LayoutInflater.from(this).inflate(R.layout.pin_dialog, null);
		final EditText pinEdit = (EditText) vLayout.findViewById(R.id.pincode_edit);
		pinEdit.setText(settings.getWifiSyncPinCode());
		pinEdit.setFilters(new InputFilter[] { new DigitsKeyListener() });

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setTitle(R.string.pref_title_wifi_pin);
		dlgBuilder.setView(vLayout);
		dlgBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				settings.setWifiSyncPinCode(pinEdit.getText().toString());

				// 這功能是首次新增PIN碼並啟動WiFiSync使用
				if (mIsWifiSyncAfterPin) {
					// The flag is cleared before setChecked because setChecked re-enters
					// onCheckedChanged. With a PIN now stored, that call takes the start branch
					// instead of reopening this dialog.
					mIsWifiSyncAfterPin = false;
					mWifiSyncBtn.setChecked(true);
				}
			}
		});
		dlgBuilder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		AlertDialog dialog = dlgBuilder.create();

		// PinWatcher gets the created dialog, the edit box and the no-PIN error text so it can
		// react to every edit.
		pinEdit.addTextChangedListener(new PinWatcher(dialog, pinEdit, getText(R.string.err_no_pin_code)));
		return dialog;
	}

	/** @brief 建立「說明」對話窗 (DIALOG_HELP) */
	private Dialog createHelpDialog() {
		ViewGroup vLayout = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.help_view, null);
		final ProgressBar progBar = (ProgressBar)vLayout.findViewById(R.id.progress);

		// add help view
		vLayout.addView(mHelpWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// set up webView
		WebSettings webSettings = mHelpWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// set up webChromeClient
		mHelpWebView.setWebChromeClient(new WebChromeClient() {
			@Override
		    public void onProgressChanged(WebView view, int progress) {
		        if (view.isShown()) {
		        	// Example: progress 40 shows the bar at 40; progress 100 hides both the bar
		        	// and the title spinner. Updates arrive only while the view is on screen.
		        	boolean bFinished = progress == 100;
		        	setProgressBarIndeterminateVisibility(!bFinished);
		        	progBar.setVisibility(bFinished ? View.GONE : View.VISIBLE);
		        	progBar.setProgress(progress);
		        }
		    }

			@Override
		    public void onCloseWindow(WebView view) {
				setProgressBarIndeterminateVisibility(false);
		    }
		});

		mHelpWebView.setWebViewClient(new WebViewClient() {
			@Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			}
		});

		mHelpWebView.loadUrl(ONLINE_HELP_URL);

		// create a new dialog
	    return new AlertDialog.Builder(this)
    		.setTitle(R.string.cmd_help)
    		.setView(vLayout)
    		.setCancelable(true)
    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
	        		setProgressBarIndeterminateVisibility(false);
				}
		    })
    		.create();
	}

	/**
	 * Shown in place of the main screen when the old agent is installed. Both buttons end in
	 * exitApplication, so the app never carries on next to it.
	 */
	private Dialog createAgentConflictDialog() {
		AgentApp app = (AgentApp)this.getApplication();
		View vLayout = LayoutInflater.from(this).inflate(R.layout.conflict_dialog, null);

		((TextView)vLayout.findViewById(R.id.info)).setText(R.string.dlg_agtconflict_info);
		((ImageView)vLayout.findViewById(R.id.icon)).setImageDrawable(app.getOldHmAgentIcon());

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setTitle(R.string.dlg_agtconflict_title);
		dlgBuilder.setView(vLayout);
		dlgBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Builds a package: URI for the old agent and asks the system to uninstall it.
				// NEW_TASK lets the uninstall screen keep running after this activity finishes
				// just below.
				Uri pkgUri = Uri.fromParts("package", AgentApp.OLD_HMAGENT_PKGNAME, null);
				Intent intent = new Intent(Intent.ACTION_DELETE, pkgUri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				MainView.this.startActivity(intent);
				exitApplication();
			}
		});
		dlgBuilder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				exitApplication();
			}
		});
		return dlgBuilder.create();
	}

	/**
	 * Runs for user taps and for setChecked calls; setCheckedSilence is used wherever a state must
	 * be shown without starting or stopping WiFiSync.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		final AgentApp app = (AgentApp)this.getApplication();

		// 在 AgentService 初始啟動結束前,不再需要往下進行檢查
		if (app.mService == null)
			return;

		// Early events, before app.mService is set, are dropped, and the button is later synced
		// from the service in updateUI.
		if (isChecked) {
			PrefSettings settings = app.mSettings;

			if (settings.hasUserWifiSyncPinCode()) {
				// The button stays disabled until onWiFiStateChanged reports a settled state
				// (enabled or disabled) and enables it again.
				mWifiSyncBtn.setEnabled(false);		// 啟動等待結果期間,不允許使用者切換本按鈕

				app.mWiFiSync.setEnabled(true);			// 這會觸發啟動WiFiSync及其啟動結果

				// Service尚未綁定時,不播放切換動畫
				boolean bIsAnimated = mSvcBound != null;
				// With a bound service the switch animation plays; otherwise the animation frame
				// is only shown, with 1 passed to setSwAnimationVisible.
				if (bIsAnimated)
					mWifiSyncBtn.startSwAnimation(true, false);
				else
					mWifiSyncBtn.setSwAnimationVisible(true, 1);
			}
			else {
				// With no PIN yet, the check is undone without re-entering this method, and the
				// PIN dialog is opened. On OK the flag set below turns WiFiSync on.
				mWifiSyncBtn.setCheckedSilence(false);	// 略過 onCheckedChanged() 處理
				showDialog(DIALOG_SETPIN);
				mIsWifiSyncAfterPin = true;
			}
		}
		else {
			// Switching off is also locked until the WiFi tracker reports its new state.
			mWifiSyncBtn.setEnabled(false);		// 關閉結果期間,不允許使用者切換本按鈕

			app.mWiFiSync.setEnabled(false);

			mWifiConnAnim.stop();					// 直接停止連線動畫
			mWifiConnAnimHost.setVisibility(View.INVISIBLE);

			mWifiSyncBtn.setSwAnimationVisible(false, -1);
		}
	}

	/*
	 * Start the Agent service if it doesn't already exist, this will make sure
	 * that the service state is persistent (outlives the activity), and then we
	 * bind to it.
	 */
	private void startAgentService(boolean aStart) {
		// true starts the service, then binds to it; false unbinds, then stops it. startService
		// keeps the service running after this activity is gone.
		if (aStart) {
			if (!mIsSvcBound) {
				Intent svcIntent = new Intent(this, AgentService.class);
				startService(svcIntent);
				// Flags 0 bind without BIND_AUTO_CREATE, so the service exists here only through
				// the startService call just before. mIsSvcBound is set at once so a second call
				// does not bind again.
				bindService(svcIntent, mSvcConnection, 0);
				mIsSvcBound = true;
			}
		}
		else {
			if(mIsSvcBound) {
				unbindService(mSvcConnection);
				mIsSvcBound = false;
			}
			Intent svcIntent = new Intent(this, AgentService.class);
			stopService(svcIntent);
		}
	}

	/*
	 * 取得目前Agent Service的狀態,並更新在各個表示狀態的UI物件上
	 */
	private void updateUI() {
		// Called once the service is bound, this pulls the current state into the UI. The button
		// is enabled per the user setting and its check mark is set silently, so no start or stop
		// is triggered.
		final AgentApp app = (AgentApp)this.getApplication();

		// Enable checkbox if users decides so.
		final boolean bWifiSyncEnabled = app.mSettings.isWifiSyncEnabled();
		mWifiSyncBtn.setEnabled(bWifiSyncEnabled);

		mWifiSyncBtn.setCheckedSilence(app.isWiFiSyncActivated());

		// arg1 -1 tells onUpdateServerState to query the service for the state itself, 100 ms from
		// now.
		Utils.sendMessage(mUiHandler, EVT_UPDATE_SERVER_STATE, -1, 0, null, 100);

		// 要求重新通知最新的 Tether 及 WiFi 狀態
		synchronized(Tether.class) {
			// The Tether class lock is held during the null check and the call. Both trackers then
			// re-send their latest states, which arrive back as EVT_* messages.
			if (app.mTether != null) {
				app.mTether.notifyLastStates();
			}
		}
		app.mWiFiSync.notifyLastStates();
	}

	/*
	 * 停止WiFiSync及AgentService服務,並結束程式
	 */
	private final void exitApplication() {
		// Order matters: the receiver and WiFiSync are shut down before the service is unbound and
		// stopped, and finish comes last.
		AgentApp app = (AgentApp)this.getApplication();
		if (app.mWiFiSync != null) {
			app.mWiFiSync.unregisterReceiver();
			app.mWiFiSync.setEnabled(false);
		}
		startAgentService(false);
		this.finish();
	}

	private final void startSetupWizard() {
		Intent intent = new Intent(this, SetupWizard.class);
		// CLEAR_TOP stops wizard instances from piling up on the task.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, REQUEST_SETUP_WIZARD);
	}

	/**
	 * Applies one server state and connection type to the layout blocks, the status text and the
	 * animations. It does nothing until the service is bound.
	 */
	private void onUpdateServerState(int nSvrState, int nConnectedType) {
		if (mSvcBound == null)
			return;

		// -1 means the caller has no state, so it is read from the service.
		if (nSvrState == -1) {
			nSvrState = mSvcBound.getServerState();
			nConnectedType = mSvcBound.getConnectedType();
			// While the service still reports -1, this retries every 3000 ms. Example: updateUI
			// posts -1 at 100 ms, the service returns -1, and the next attempt follows 3 s later,
			// until a real state arrives.
			if (nSvrState == -1) {
				Utils.sendMessage(mUiHandler, EVT_UPDATE_SERVER_STATE, -1, 0, null, 3000);
				return;
			}
		}

		int nStatResId = 0;
		int nStatVisible = View.VISIBLE;
		boolean bStopAllAnim = true;
		boolean bUsbConnectType = Agent.isUsbConnectionType(nConnectedType);

		// 單一連線UI模式下,只顯示目前連線類型的區塊
		if (mIsSingleConnUiMode) {
			// The USB block replaces the WiFi block only while a USB client is connected; every
			// other state shows the WiFi block.
			if(bUsbConnectType && nSvrState == AgentServer.SERVER_CONNECTED) {
				findViewById(R.id.usbsync_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.wifisync_layout).setVisibility(View.GONE);
			}
			else {
				findViewById(R.id.usbsync_layout).setVisibility(View.GONE);
				findViewById(R.id.wifisync_layout).setVisibility(View.VISIBLE);
			}
		}

		// An unknown state returns before anything else is touched, leaving the animations and the
		// status text as they were.
		switch (nSvrState) {
		default:  return;
		case AgentServer.SERVER_SHUTDOWN:
			nStatResId = R.string.server_shutdown;
			break;

		case AgentServer.SERVER_LISTENING:
			if (mIsSingleConnUiMode) {
				AgentApp app = (AgentApp)this.getApplication();
				if (app.mWiFiSync == null) {
					nStatVisible = View.INVISIBLE;
					break;
				}
				else {
					switch (app.mWiFiSync.getTriState()) {
					case StateTracker.STATE_DISABLED:
						nStatResId = R.string.press_tostart_wifi;
						break;

					case StateTracker.STATE_ENABLED:
						// In the enabled case, the listening text appears only when one of the two
						// connection types, 131076 or 131077, is reachable. Otherwise the case
						// falls through to default and hides the status text.
						if (app.isReachableConnectionType(131076)
							|| app.isReachableConnectionType(131077))
						{
							nStatResId = R.string.server_listening;
							break;
						}

					default:
						nStatVisible = View.INVISIBLE;
						break;
					}
				}
			}
			else
			{
				nStatResId = R.string.server_listening;
			}
			break;

		case AgentServer.SERVER_CONNECTED:
			// The result is remembered so the WiFi handlers stop updating the screen while a USB
			// client is attached.
			mIsUsbClientConnected = bUsbConnectType;
			if (bUsbConnectType) {
				mUsbConnAnimHost.setVisibility(View.VISIBLE);
				// setVisible with restart false followed by start begins the animation again from
				// its first frame.
				mUsbConnAnim.setVisible(true, false);	// To rewind the start of the animation sequence.
				mUsbConnAnim.start();
				nStatResId = R.string.server_connected;
				bStopAllAnim = false;
			}
			else {
				mWifiConnAnimHost.setVisibility(View.VISIBLE);
				mWifiConnAnim.setVisible(true, false);
				mWifiConnAnim.start();
				nStatResId = R.string.server_connected;
				bStopAllAnim = false;
			}
			break;

		case AgentServer.SERVER_DISCONNECT:
			mIsUsbClientConnected = false;
			nStatResId = R.string.server_disconnected;
			break;
		}

		// Every state except connected stops both animations and hides their hosts.
		if (bStopAllAnim) {
			mWifiConnAnim.stop();
			mWifiConnAnimHost.setVisibility(View.INVISIBLE);
			mUsbConnAnim.stop();
			mUsbConnAnimHost.setVisibility(View.INVISIBLE);
		}

		// The text is set only when visible because nStatResId may still be 0 on hidden paths. For
		// a visible SERVER_LISTENING whose WiFiSync state is disabled, for example,
		// press_tostart_wifi is shown.
		if (nStatVisible == View.VISIBLE) {
			mAgentStateView.setText(nStatResId);
		}
		mAgentStateView.setVisibility(nStatVisible);
	}

	/*
	 * onWiFiStateChanged()
	 * 	1.設定「無線同步」按鈕:開啟/關閉狀態/可/不可顯示;
	 *	2.設定「狀態欄」:可/不可顯示
	 */
	private final void onWiFiStateChanged(final int state) {
		// Visibility defaults to GONE, so when a USB client is attached this hides the WiFi status
		// line and leaves the button alone.
		int nVisible = View.GONE;
		String sStateText = null;
		
		// It refreshes the server state from the service first, then syncs the button silently so
		// its listener does not act on a change that WiFiSync itself reported.
		if (!mIsUsbClientConnected) {
			onUpdateServerState(-1, 0);	// 執行時代表USB是未連接狀況,可清除及恢復舊有狀況

			switch (state) {
			case StateTracker.STATE_DISABLED:
				Log.v(DBTAG, "onWiFiStateChanged(STATE_DISABLED), Set WiFiSync OFF");
				mWifiSyncBtn.setCheckedSilence(false);
				mWifiSyncBtn.setEnabled(true);
				mWifiSyncBtn.setSwAnimationVisible(false, -1);
				nVisible = View.GONE;
				sStateText = "";

				// In a WiFi-only build, a disabled WiFi shows the listening layout at once,
				// passing 131072 as the connection type rather than asking the service again.
				if (Agent.isSupportWiFiOnly()) {
					// 重置為等待連線狀態
					onUpdateServerState(AgentServer.SERVER_LISTENING, 131072);
				}
				break;
			case StateTracker.STATE_ENABLED:
				mWifiSyncBtn.setCheckedSilence(true);
				mWifiSyncBtn.setEnabled(true);
				mWifiSyncBtn.setSwAnimationVisible(false, -1);
				nVisible = View.VISIBLE;
				sStateText = "";	// 不用顯示 WiFi狀態文字
				break;
			case StateTracker.STATE_TURNING_ON:
				mWifiSyncBtn.setCheckedSilence(true);
				mWifiSyncBtn.setEnabled(false);
				nVisible = View.VISIBLE;
				sStateText = getString(R.string.wifi_starting);
				break;
			case StateTracker.STATE_TURNING_OFF:
				Log.v(DBTAG, "onWiFiStateChanged(STATE_TURNING_OFF), Set WiFiSync OFF");
				mWifiSyncBtn.setCheckedSilence(false);
				mWifiSyncBtn.setEnabled(false);
				nVisible = View.VISIBLE;
				sStateText = getString(R.string.wifi_stopping);
				break;
			default:
				Log.v(DBTAG, "onWiFiStateChanged(STATE_UNKNOWN), Set WiFiSync OFF");
				mWifiSyncBtn.setCheckedSilence(false);
				mWifiSyncBtn.setEnabled(false);
				mWifiSyncBtn.setSwAnimationVisible(false, -1);
				nVisible = View.VISIBLE;
				sStateText = getString(R.string.wifi_error);
				break;
			}
		}
		if (nVisible == View.VISIBLE) {
	    	mWifiStateView.setText(sStateText);
		}
		mWifiStateView.setVisibility(nVisible);
	}

	/*
	 * onWiFiNetStateChanged()
	 * 	依網路狀態順序及 SSID/IP 位址更新WiFi狀態文字
	 */
	private final void onWiFiNetStateChanged(final int connActType, final int connState, final String connSsidOrIpAddr) {
		// Network details are shown only while WiFiSync is toggled on and no USB client is
		// attached.
		if (!mIsUsbClientConnected && mWifiSyncBtn.isChecked()) {
			onUpdateServerState(-1, 0);

			AgentApp app = (AgentApp)this.getApplication();
			// The status line is hidden when the user setting has WiFiSync off, even though the
			// toggle is checked.
			int nVisible = app.mSettings.isWifiSyncEnabled()
				? View.VISIBLE : View.GONE;

			if (nVisible == View.VISIBLE) {
		    	mWifiStateView.setText(getWifiNetworkStateText(connState, connSsidOrIpAddr));
			}
			mWifiStateView.setVisibility(nVisible);
		}
	}

	private final String getWifiNetworkStateText(int connNetState, String connSsidOrIpAddr) {
		// The SSID array is used when there is an address or SSID to insert. The state is an index
		// into the chosen array.
		int nResId = connSsidOrIpAddr == null ? R.array.wifi_status : R.array.wifi_status_with_ssid;
		String[] sStatusMsgs = getResources().getStringArray(nResId);
		String sStatusMsg = null;
		// Example: state 2 in an array of 5 with a non-empty entry yields that entry formatted
		// with the SSID or IP. A negative or too-large state, or an empty entry, returns null.
		if (connNetState >= 0 && connNetState < sStatusMsgs.length && sStatusMsgs[connNetState].length() > 0) {
			sStatusMsg = String.format(sStatusMsgs[connNetState], connSsidOrIpAddr);
		}
		return sStatusMsg;
	}

	/**
	 * Target of EVT_TETHER_CHANGED: arg1 gives the device count, a non-zero arg2 becomes bTethered
	 * and obj carries the IP address.
	 */
	private final void onTetherStateChanged(final int tethDevCounter, final boolean bTethered, final String connIpAddr) {
	}

	/*
	 * 提供測試用的功能表項目
	 */
	private final void onCmdTest1() {

	}

	/**
	 * Reached through the cmd_test2 menu ID in onOptionCommand.
	 */
	private final void onCmdTest2() {
	}

}
