/*
 * Main tabbed screen of the softphone app. It wires five fragment tabs to a custom tab bar and
 * runs the SIP account and service lifecycle. onCreate loads stored credentials into Common,
 * checks for an app update, and starts an image service and a repeating alarm. It then either logs
 * in over HTTP to get a SIP account name or looks up the local profile id for the stored one, and
 * both paths can end in saveAccount, which writes a SIP profile through the content provider.
 * onResume starts and binds SipService and onDestroy unbinds and stops it, while the update check
 * and the APK download share the postExecute callback, told apart by requestType.
 */
package com.evmelin.lcgg;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.UI.main.CallLogFragment;
import com.evmelin.lcgg.UI.main.ContactFragment;
import com.evmelin.lcgg.UI.main.DialNewFragment;
import com.evmelin.lcgg.UI.main.FindFragment;
import android.support.v4.app.FragmentTabHost;
import com.evmelin.lcgg.UI.main.MoreFragment4;
import com.evmelin.lcgg.csipsimple.api.ISipService;
import com.evmelin.lcgg.csipsimple.api.SipManager;
import com.evmelin.lcgg.csipsimple.api.SipProfile;
import com.evmelin.lcgg.csipsimple.api.SipUri;
import com.evmelin.lcgg.csipsimple.db.DBProvider;
import com.evmelin.lcgg.csipsimple.models.Filter;
import com.evmelin.lcgg.csipsimple.service.SipService;
import com.evmelin.lcgg.csipsimple.utils.PreferencesProviderWrapper;
import com.evmelin.lcgg.csipsimple.utils.PreferencesWrapper;
import com.evmelin.lcgg.csipsimple.wizards.WizardIface;
import com.evmelin.lcgg.csipsimple.wizards.WizardUtils;
import com.evmelin.lcgg.request.DownLoadAPK;
import com.evmelin.lcgg.request.RequestTask;
import com.evmelin.lcgg.request.RequestTaskInterface;
import com.evmelin.lcgg.request.UpdateProcessInterface;
import com.evmelin.lcgg.service.GetImageService;
import com.evmelin.lcgg.service.SysMessageIntentService;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.FileUtils;
import com.evmelin.lcgg.tools.Log;
import com.evmelin.lcgg.tools.ParseXML;
import com.evmelin.lcgg.tools.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener,UpdateProcessInterface,RequestTaskInterface{
	
	private static final String TAG = "FragmentActivity";
	
	/**
	 * Set in onCreate to the most recently created instance, so other classes can reach the
	 * activity through getInstant or getInstance; null before the first onCreate.
	 */
	private static MainActivity mInstance;
	
	/**
	 * Tells the shared postExecute which async operation it is answering: 1 once checkUpdateAPK
	 * starts the version query, 2 once downloadAPK is entered; 0 before either.
	 */
	private int requestType = 0;
	
	public static  MainActivity getInstant(){
		
		return mInstance;
		
	}
    
	public LinearLayout mTabbar;
	
	/**
	 * Static so startPendingIntent can run without an instance; each call overwrites both with the
	 * latest alarm manager and pending intent.
	 */
	private static AlarmManager am;
	private static PendingIntent pendingIntent;
	
	/**
	 * Created by showUpdateDialog and dismissed in postExecute when requestType is 2.
	 */
	private AlertDialog mProgressDialog;
	/**
	 * Written by processUpate; null until showUpdateDialog inflates its layout, so that dialog
	 * must exist before any download progress arrives.
	 */
	private ProgressBar mProgressBar;
	
	private String appVersion;
	
	/**
	 * Filled from the "url" field of the update reply; downloadAPK starts nothing while it is
	 * still empty.
	 */
	private String mAPKUrlPath = "";
	
	private FragmentTabHost mTabHost;
	 //定义数组来存放Fragment界面
    private Class mFragmentArray[] = {DialNewFragment.class,CallLogFragment.class,ContactFragment.class,FindFragment.class,MoreFragment4.class};
   
    //定义数组来存放按钮图片
    private int mTabIconArray[] = {R.drawable.tabbar_1,R.drawable.tabbar_2,R.drawable.tabbar_3,R.drawable.tabbar_4,R.drawable.tabbar_5};
   
    //Tab选项卡的文字
    private String mTabTitleArray[] = {"拨号","通话记录","联系人","发现","我的"};
    /**
     * Custom tab bar buttons; mtvTab(i+1) stands for tab index i of mTabHost, a mapping that
     * onClick and setCurrentFragment rely on.
     */
    TextView mtvTab1;
	TextView mtvTab2;
	TextView mtvTab3;
	TextView mtvTab4;
	TextView mtvTab5;
	
	private PreferencesProviderWrapper mPreferencesProviderWrapper;
	private PreferencesWrapper mPreferencesWrapper;
	
	private WizardIface mWizardIface;
	private SipProfile mAccount = null;
	
	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected; saveAccount calls it
	 * inside a try block.
	 */
	public ISipService mISipService;
    /**
     * Registered in onResume through the application context, so onDestroy must unbind through the
     * same context.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the raw binder into the AIDL proxy used for service calls.
            mISipService = ISipService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mISipService = null;
            Log.i(TAG, "onServiceDisconnected is null", true);
        }

    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_main);
		
		mInstance = this;
		mPreferencesProviderWrapper = new PreferencesProviderWrapper(this);
		mPreferencesWrapper = new PreferencesWrapper(this);
		
		// Codec and network preferences are written before view and account setup, and again on
		// every onResume.
		setMyDefaultParams(mPreferencesWrapper);
		initView();
		
		// Copies stored login values into static Common fields; request_login and getSipAccountId
		// read them, so this must come before the branch below.
		Preferences preferences = new Preferences(MainActivity.this);
		Common.myPhone = preferences.getPreferenceStringValue("my_phone");
		Common.myPassword = preferences.getPreferenceStringValue("my_password");
		Common.mIsAutoAnswer = preferences.getPreferenceBooleanValue("auto_ring");
		Common.mSipAccout = preferences.getPreferenceStringValue("sip_account");
		Common.mAgentId = preferences.getPreferenceStringValue("sip_agent");
		Common.mAgentThirdId = preferences.getPreferenceStringValue("sip_agent_third");
		Common.mUserId = preferences.getPreferenceStringValue("user_id");
		
		// Sends the version query asynchronously; its reply arrives later in postExecute with
		// requestType 1.
		checkUpdateAPK();

		Intent i = new Intent(MainActivity.this,GetImageService.class);
		startService(i);
        
        // 开启ALARM服务
		startPendingIntent(this);		
        
        
        // With no stored SIP account name, the app logs in over HTTP first; otherwise the stored
        // name is matched against local SIP profiles to find its id.
        if(Common.mSipAccout == null || Common.mSipAccout.length() == 0){
        	
        	request_login();
        }else{
        	
        	getSipAccountId();
        	
        }
	
		String appName = getString(R.string.app_name);
		
		Log.i("appName", appName, true);
		
	}
	
	/**
	 * Strips the dots from versionName and parses the rest, e.g. "1.2.3" becomes "123" and then
	 * 123; any failure, such as a non-numeric part, leaves the result at 0.
	 */
	public int getVersion(){
        
        int appVersion = 0;
        try {
        	
        	PackageManager packageManager = MainActivity.this.getPackageManager();
        	
        	PackageInfo packageInfo = packageManager.getPackageInfo(MainActivity.this.getPackageName(), 0);
        	
        	appVersion = Integer.valueOf(packageInfo.versionName.replace(".", ""));
        	
        }catch (Exception e) {
            e.printStackTrace();
        }
        
        return appVersion;
    }
	
	 /**
	  * Returns the same value as getInstant; null before the first onCreate.
	  */
	 public static final MainActivity getInstance() {

	        if (mInstance != null)
	            return mInstance;
	        else
	            return null;
	    }

	/**
	 * Tabs are added in array order, so tab i uses mFragmentArray[i], mTabIconArray[i] and
	 * mTabTitleArray[i]; the three arrays must keep the same length and order.
	 */
	private void initView(){
		mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		
		// A transparent divider removes the separators between the built-in tab widgets.
		mTabHost.getTabWidget().setDividerDrawable(android.R.color.transparent);	
		
		int count = mFragmentArray.length;	
		
		for(int i = 0; i < count; i++){	
			// 给每个Tab按钮设置图标、文字和内容
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTabTitleArray[i]).setIndicator(mTabTitleArray[i], getResources().getDrawable(mTabIconArray[i]));
			// 将Tab按钮添加进Tab选项卡中
			mTabHost.addTab(tabSpec, mFragmentArray[i], null);
		}
		
		// The visible bar is this separate row of TextViews, each sending clicks to onClick; only
		// the first starts selected, to match tab 0 set below.
		mTabbar = (LinearLayout)findViewById(R.id.tabbar);
		
		mtvTab1 = (TextView)findViewById(R.id.tv_tab_1);
		mtvTab1.setOnClickListener(this);
		mtvTab1.setSelected(true);
		
		mtvTab2 = (TextView)findViewById(R.id.tv_tab_2);
		mtvTab2.setOnClickListener(this);
		
		mtvTab3 = (TextView)findViewById(R.id.tv_tab_3);
		mtvTab3.setOnClickListener(this);
		
		mtvTab4 = (TextView)findViewById(R.id.tv_tab_4);
		mtvTab4.setOnClickListener(this);
		
		mtvTab5 = (TextView)findViewById(R.id.tv_tab_5);
		mtvTab5.setOnClickListener(this);
		
		mTabHost.setCurrentTab(0);
	}
	/**
	 * Clears every indicator so that exactly one can be reselected afterwards.
	 */
	private void clearIndicatorState(){
		mtvTab1.setSelected(false);
		mtvTab2.setSelected(false);
		mtvTab3.setSelected(false);
		mtvTab4.setSelected(false);
		mtvTab5.setSelected(false);
	}
	//按钮切换fragment
	public void setCurrentFragment(int index){
		// Switching and re-highlighting happen only when the index differs from the current tab,
		// so a repeat click on the current tab changes nothing. An index outside 0 to 4 reaches
		// the default case and leaves every indicator cleared.
		if (mTabHost.getCurrentTab() != index) {
			mTabHost.setCurrentTab(index);
			clearIndicatorState();
			switch(index){
			case 0://拨号
				mtvTab1.setSelected(true);
				break;
			case 1://通话记录
				mtvTab2.setSelected(true);
				break;
			case 2://联系人
				mtvTab3.setSelected(true);
				break;
			case 3://发现
				mtvTab4.setSelected(true);
				break;
			case 4://我的
				mtvTab5.setSelected(true);
				break;
			default:
				break;
			}
		}else if (mTabHost.getCurrentTab() == 0 && index == 0) {
		}
	}
	
	@Override
	public void onClick(View v) {
		// Maps each tab bar view id to its tab index, 0 to 4.
		switch (v.getId()) {
		case R.id.tv_tab_1:
			setCurrentFragment(0);
			break;
		case R.id.tv_tab_2:
			setCurrentFragment(1);
			break;
		case R.id.tv_tab_3:
			setCurrentFragment(2);
			break;
		case R.id.tv_tab_4:
			setCurrentFragment(3);
			break;
		case R.id.tv_tab_5:
			setCurrentFragment(4);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Old dial images are deleted on a background thread, so the file work on each resume does
		// not block the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 按日期清理拨号图片目录中的文件
				FileUtils fu = new FileUtils();
				fu.deleteFileByDate(Common.getDialImageDirPath());
			}
		}).start();
		
		// The service is started before it is bound, so it also runs as a started service and not
		// only while bound.
		startSipService();
		
		Intent i = new Intent(this, SipService.class);
		boolean bindSuccess = getApplicationContext().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
		
        if (!bindSuccess)
            Log.i(TAG, "bindService is failed", true);
		
		// Rewrites the defaults on every resume, overriding any change made to these keys while
		// the activity was paused.
		setMyDefaultParams(mPreferencesWrapper);	
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Unbinds through the application context that did the binding, then stops the service on
		// a background thread.
		if (mConnection != null)
            getApplicationContext().unbindService(mConnection);
		
		stopSipService();
		
	}
	
	/** 
     * 开启ALARM服务 
     */
    public static void startPendingIntent(Context context){
    	// Schedules SysMessageIntentService to run repeatedly on an RTC alarm, which does not wake
    	// a sleeping device.
    	am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);   
		
    	Intent intent = new Intent(context, SysMessageIntentService.class);  
		
		// Request code 0 and no flags, so a later call with the same intent matches this pending
		// intent, and setRepeating replaces the earlier alarm for it.
		pendingIntent = PendingIntent.getService(context, 0, intent,0);              
		// The interval is 30 minutes (1,800,000 ms) plus a random 0 to 100,000 ms, so between
		// 30:00 and 31:40; the random part is drawn once per call.
		long triggerAtTime = 1000 * 60 * 30 + (long) (Math.random() * 1000 * 100);  
		
		// The first run is due five seconds from now.
		long startTime = System.currentTimeMillis()+5000;  
		am.setRepeating(AlarmManager.RTC, startTime, triggerAtTime, pendingIntent);
    }
    
    //更新版本提示
	private void checkUpdateAPK(){
	
		// Marks the reply that postExecute gets next as version information.
		requestType = 1;
		
		// The query appends the numeric version from getVersion and the app_name_py string as
		// agent_name.
		String url = Common.submitUpdatePath() + getVersion() + "&agent_name=" + getString(R.string.app_name_py);
		
		Log.i("FragmentActivity_url", url, true);
		
		// This activity is passed as the callback, so the reply lands in postExecute.
		RequestTask requestTask1 = new RequestTask(MainActivity.this, url, "", "POST", MainActivity.this);
		requestTask1.execute();
		
	}

	/**
	 * 提示版本更新
	 */
	private void showUpdateVersionDialog() {
		// The positive choice dismisses this dialog, shows the progress dialog and then starts the
		// download. This order matters because progress updates write into the bar that
		// showUpdateDialog creates.
		new AlertDialog.Builder(this)
				.setTitle("软件更新")
				.setMessage("检查到新的版本,是否更新")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showUpdateDialog();
						downloadAPK();
					}
				})
				.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
	
	/**
	 * 版本更新
	 */
	private void downloadAPK() {
		
		// Set before the emptiness check, so it becomes 2 even when no download starts.
		requestType = 2;
		
		if(mAPKUrlPath.length() > 0){
			// This activity is both the progress listener (processUpate) and the result listener
			// (postExecute).
			DownLoadAPK downLoadAPK = new DownLoadAPK(MainActivity.this, mAPKUrlPath, MainActivity.this, MainActivity.this);
			downLoadAPK.execute();
		}
	}
	
	// 显示程序版本更新的dialog
	private void showUpdateDialog() {
		View v = (LayoutInflater.from(this)).inflate(R.layout.update_probar, null);
		
		mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("正在更新...                              ").setView(v);
		mProgressDialog = builder.create();
		mProgressDialog.show();
	}

	@Override
	public void postExecute(String result) {
		
		// Handles replies from both the update query and the download; a null or empty result is
		// ignored.
		if(result != null && result.length() > 0){
			
			Log.i(TAG, "更新："+result, true);
			
			try {
				
				// Reads "url" from a JSON body. A body that is not JSON, such as a file path,
				// throws here and is caught, and processing goes on to the requestType check.
				JSONObject jobj = new JSONObject(result);
				mAPKUrlPath = jobj.getString("url");
				
				showUpdateVersionDialog();
				
			} catch (JSONException e1) {
			
				e1.printStackTrace();
			}
			
			// With requestType 2, the result is treated as the path of the downloaded APK.
			if(requestType == 2){
				
				if (mProgressDialog != null) {

					mProgressDialog.dismiss();

				}

				// Expected download location on external storage; a matching result launches the
				// package installer directly.
				String path = Environment.getExternalStorageDirectory() + "/" + Common.mApkName;
				
				if(result.equals(path)){
					Intent intent = new Intent(Intent.ACTION_VIEW);

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					intent.setDataAndType(Uri.parse("file://" + path),
							"application/vnd.android.package-archive");
					startActivity(intent);
				}else{
					// Any other path first gets mode 777 so the installer, running in another
					// process, can read the file; waitFor blocks until chmod exits.
					String cmd[] = { "chmod", "777", result };
					ProcessBuilder cb = new ProcessBuilder(cmd);
					
					try {
						
						cb.start().waitFor();
						
						Intent intent = new Intent(Intent.ACTION_VIEW);

						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						intent.setDataAndType(Uri.parse("file://" + result),
								"application/vnd.android.package-archive");
						startActivity(intent);
						
					} catch (IOException | InterruptedException ee) {
						
						ee.printStackTrace();
					}

				}
			}
		}	
	}

	@Override
	public void processUpate(int number) {
		
		// Passes the value straight to the bar; mProgressBar must already exist, see
		// showUpdateDialog.
		mProgressBar.setProgress(number);
	}
	
	/**
	 * 监听返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back sends the whole task to the background instead of finishing, so onDestroy does not
		// run and the SIP service stays bound.
		if (keyCode == KeyEvent.KEYCODE_BACK) {		
			
			moveTaskToBack(false);
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	  /**
     * Start sip service
     */
    private void startSipService() {
        // Starts the service off the main thread, passing this activity's component under the
        // extra outgoing_activity.
        Thread t = new Thread("StartSip") {
            public void run() {
                Intent serviceIntent = new Intent(MainActivity.this, SipService.class);
                serviceIntent.putExtra("outgoing_activity", new ComponentName(MainActivity.this, MainActivity.class));
                startService(serviceIntent);
                
            }
        };
        t.start();
    }

    /**
     * Stop sip service
     */
    private void stopSipService() {
        // Uses the same intent as startSipService; stopping also happens on a background thread.
        Thread t = new Thread("StartSip") {
            public void run() {
                Intent serviceIntent = new Intent(MainActivity.this, SipService.class);
                serviceIntent.putExtra("outgoing_activity", new ComponentName(MainActivity.this, MainActivity.class));
                stopService(serviceIntent);  
            }
        };
        t.start();
    }
    
    //登录软电话账号
  	private void request_login(){
  	
  		// A new Volley queue is created for each login call.
  		RequestQueue mQueue = Volley.newRequestQueue(this);
  		
  		// the password goes in the POST body (getParams below), not in the url
  		String url = Common.submitLoginPath() + "regnum=" + Common.myPhone;

  		StringRequest postRequest = new StringRequest(Request.Method.POST, url, 
  			new Response.Listener<String>() {
  			    @Override
  			    public void onResponse(String response) {
  			       
  			    	Log.i("LoginActivity", response, true);
  					
  					if(response != null && response.length() > 0){
  						
  						// A Ret of "0" counts as success: AcctName is then stored as the SIP
  						// account, in preferences and in Common, and a BASIC profile is saved with
  						// it. Any other Ret or an empty response leaves the account unset.
  						String result = ParseXML.parseResponseXML(response, "Ret");
  						
  						if(result.equals("0")){
  							
  							Preferences p = new Preferences(MainActivity.this);
  							
  							String acctName = ParseXML.parseResponseXML(response, "AcctName");
  							
  							p.setPreferenceStringValue("sip_account", acctName);
  							
  							Common.mSipAccout = acctName;
  							
  							//保存帐户
  				    		saveAccount("BASIC",Common.mSipAccout, Common.myPassword, Common.mIP, Common.mSipPort);
  						}
  					}
  			    	
  			    }
  			}, 
  			new Response.ErrorListener() {
  			    // Network errors are ignored, so a failed login leaves the account unset with no
  			    // message.
  			    @Override
  			    public void onErrorResponse(VolleyError error) {
  			       
  			    }
  			}
  		) {
  			@Override
  			protected Map<String, String> getParams() {
  				Map<String, String> params = new HashMap<String, String>();
  				params.put("regpwd", Common.myPassword);
  				return params;
  			}
  		};
  		mQueue.add(postRequest);
  	}
    
    private void getSipAccountId(){
    	
    	// Reads the stored profiles with only the columns needed to match usernames.
    	List<SipProfile> acc = new ArrayList<SipProfile>();
		
		acc = SipProfile.getAllProfiles(this, true, new String[] {
                "id",
                "acc_id",
                "display_name",
                "wizard",
                "username"

		});

		Log.i(TAG, "账号个数 = "+acc.size(), true);
		
		if (acc.size() > 0) {
			
			// Every profile is compared, so if several usernames match, the id of the last one
			// wins.
			for (int i = 0; i < acc.size(); i++) {
				
				SipProfile sip = acc.get(i);
				
				if(sip.username.equals(Common.mSipAccout)){
					
					Common.mSipAccountId = sip.id;
				}
			}
		}
		
		// Creates the profile when none exist, or when Common.mSipAccountId is still -1 because no
		// match was found here or earlier.
		if(acc.size() == 0 || Common.mSipAccountId == -1){
			
			saveAccount("BASIC", Common.mSipAccout, Common.myPassword, Common.mIP, Common.mSipPort);
			
			Log.i(TAG, "saveAccount =  BASIC", true);
			
		}
    }
    
	/**
	 * Creates or updates the SIP profile from the given credentials, using the wizard named by
	 * wizardId, and stores its id in Common.mSipAccountId.
	 */
	private void saveAccount(String wizardId, String pSipAccount, String pSipPwd, String pSipIp,
            String pSipPort) {
           

		List<SipProfile> accounts = new ArrayList<SipProfile>();
	    if (accounts != null && accounts.size() > 0) {
	        accounts = SipProfile.getAllProfiles(this, false, new String[] {
	                "id",
	                "acc_id",
	                "active",
	                "display_name",
	                "wizard",
	                "username"
	        });
	
	        // Remove all accounts
	        try {
	        	mISipService.removeAllAccounts();
	        	getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);
	        
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	
	        }
	    }

	    // If the wizard cannot be instantiated, the exception is only printed and mWizardIface
	    // keeps its previous value.
	    WizardUtils.WizardInfo wizardInfo = WizardUtils.getWizardClass(wizardId);
	    try {
	        mWizardIface = (WizardIface) wizardInfo.classObject.newInstance();
	    } catch (Exception e) {
	        e.printStackTrace();
	    }

	   
	    boolean needRestart = false;
	
	    // Retrieve profile from global db
	    mAccount = SipProfile.getProfileFromDbId(MainActivity.this,-1, DBProvider.ACCOUNT_FULL_PROJECTION);
	
	    PreferencesWrapper prefs = new PreferencesWrapper(this);
	
	    mAccount = buildAccount(mAccount, pSipAccount, pSipPwd, pSipIp, pSipPort);
	    mAccount.wizard = wizardId;
	
	    // Check if accounts already exists
	    if (mAccount.id == -1) {
	
	        
			// First set the values
	        prefs.startEditing();
	        // For a new profile, the wizard writes its default preferences between startEditing
	        // and endEditing. The profile row is then inserted and its new id taken from the
	        // returned uri with ContentUris.parseId.
	        mWizardIface.setDefaultParams(prefs);
	        prefs.endEditing();
	
	        // Create account
	        Uri uri = getContentResolver().insert(SipProfile.ACCOUNT_URI, mAccount.getDbContentValues());
	
	        // Create corresponding filters setting right the just set account id
	        mAccount.id = ContentUris.parseId(uri);
	
	        // Default filters are tied to the new row id, so they must be inserted after the
	        // profile.
	        List<Filter> defaultFilters = mWizardIface.getDefaultFilters(mAccount);
	        if (defaultFilters != null) {
	            for (Filter filter : defaultFilters) {
	                filter.account = (int) mAccount.id;
	                getContentResolver().insert(SipManager.FILTER_URI, filter.getDbContentValues());
	            }
	           
	        }
	
	        // We should restart sip stack
	        needRestart = mWizardIface.needRestart();
	
	    } else {
	        // Update final choices in preferences given by user
	        prefs.startEditing();
	        // For an existing profile, the defaults are applied again and the row at
	        // ACCOUNT_ID_URI_BASE plus id is updated; needRestart stays false on this path.
	        mWizardIface.setDefaultParams(prefs);
	        prefs.endEditing();
	
	        // Update account
	        getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_ID_URI_BASE, mAccount.id), mAccount.getDbContentValues(), null, null);
	
	    }
	
	    Common.mSipAccountId = mAccount.id;
	
	    // Only a newly created profile whose wizard asks for it triggers the restart broadcast.
	    if (needRestart) {
	        // Ask the service to restart the sip stack
	        Intent intent = new Intent("com.evmelin.lcgg.csipsimple.service.ACTION_SIP_REQUEST_RESTART");
	        sendBroadcast(intent);
	    }
	    
	     
    }

    /**
     * Fills the profile's SIP fields in place and returns the same object. For example, with
     * account "1001", ip "host" and port "5060", serverParts is ["host","5060"], acc_id is
     * "<sip:1001@host>", and reg_uri and the single proxy are "sip:host:5060".
     */
    private SipProfile buildAccount(SipProfile account,String pSipAccount, String pSipPwd, String pSipIp,
            String pSipPort) {
        account.display_name = getString(R.string.app_name);
        // Joining and then splitting on ":" makes the first part the bare host, even if pSipIp
        // already carries a port.
        String[] serverParts = (pSipIp + ":" + pSipPort).split(":");

        // Compute an accurate acc_id because it's used as the index to find
        // corresponding account
        account.acc_id = "<sip:" + SipUri.encodeUser(pSipAccount) + "@" + serverParts[0].trim() + ">";

        String regUri = "sip:" + pSipIp + ":" + pSipPort;
        account.reg_uri = regUri;
        account.proxies = new String[] {
            regUri
        };
        // Wildcard realm and digest authentication with the password in data; datatype 0 and
        // transport 1 are stored as given.
        account.realm = "*";
        account.username = pSipAccount;
        account.data = pSipPwd;
        account.scheme = "Digest";
        account.datatype = 0;
        account.transport = 1;

        return account;
    }
    
	/**
	 * Writes codec priorities per band: narrowband gives g729 240, PCMA 208 and PCMU 207, while
	 * wideband gives PCMA 245, PCMU 244 and g729 240.
	 */
	private void setMyDefaultParams(PreferencesWrapper preferencesWrapper){
		
		preferencesWrapper.setCodecPriority("PCMA/8000/1", "nb", "208");
		preferencesWrapper.setCodecPriority("PCMU/8000/1", "nb", "207");
		preferencesWrapper.setCodecPriority("PCMA/8000/1", "wb", "245");
		preferencesWrapper.setCodecPriority("PCMU/8000/1", "wb", "244");
		preferencesWrapper.setCodecPriority("g729/8000/1", "nb", "240");
		preferencesWrapper.setCodecPriority("g729/8000/1", "wb", "240");
		
        // Native dialer integration, the alternate unlocker and multiple calls are turned off;
        // incoming and outgoing use is allowed on 3G, GPRS, EDGE and the "anyway" setting.
        preferencesWrapper.setPreferenceBooleanValue("integrate_with_native_dialer", false);
        preferencesWrapper.setPreferenceBooleanValue("use_3g_in", true);
        preferencesWrapper.setPreferenceBooleanValue("use_3g_out", true);
        preferencesWrapper.setPreferenceBooleanValue("use_gprs_in", true);
        preferencesWrapper.setPreferenceBooleanValue("use_gprs_out", true);
        preferencesWrapper.setPreferenceBooleanValue("use_edge_in", true);
        preferencesWrapper.setPreferenceBooleanValue("use_edge_out", true);
        preferencesWrapper.setPreferenceBooleanValue("use_anyway_in", true);
        preferencesWrapper.setPreferenceBooleanValue("use_anyway_out", true);
        preferencesWrapper.setPreferenceBooleanValue("use_alternate_unlocker", false);
        preferencesWrapper.setPreferenceBooleanValue("support_multiple_calls", false);
		
	}
	
}
