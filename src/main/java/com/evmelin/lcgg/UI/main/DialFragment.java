/*
 * Drives a dial-pad tab in which digit keys build a number, play an optional vibration and DTMF
 * tone, and filter a call-log list so that only entries whose normalized number contains the typed
 * digits are shown. The call log is read asynchronously through a CursorLoader into mCallLogList,
 * and each keystroke copies matches into NewmCallLogList, which the list adapter displays. A call
 * bar is inflated in onCreate and added to the main activity's tab bar; its dial button stores the
 * number in Common and routes the call by the "call_way" preference. onActivityCreated starts
 * three network requests: banner images for a ViewPager that a scheduled executor advances through
 * a Handler, marquee text and a title answered in postExecute, and an unread-message count. Widget
 * fields survive view recreation, so later view passes reuse them instead of rebuilding.
 */
package com.evmelin.lcgg.UI.main;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.MainActivity;
import com.evmelin.lcgg.R;
import com.evmelin.lcgg.UI.activity.CallingActivity;
import com.evmelin.lcgg.UI.activity.DialSetActivity;
import com.evmelin.lcgg.UI.activity.MessageAcitivity;
import com.evmelin.lcgg.UI.activity.SelectCallActivity;
import com.evmelin.lcgg.adapter.AdsViewPagerAdapter;
import com.evmelin.lcgg.adapter.CallLogAdapter;
import com.evmelin.lcgg.customView.MarqueeTextView;
import com.evmelin.lcgg.mode.CallLogInfo;
import com.evmelin.lcgg.request.RequestTask;
import com.evmelin.lcgg.request.RequestTaskInterface;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.FileUtils;
import com.evmelin.lcgg.tools.ImageDownLoader;
import com.evmelin.lcgg.tools.Log;
import com.evmelin.lcgg.tools.Preferences;
import com.evmelin.lcgg.tools.SipCallHelp;
import com.evmelin.lcgg.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拨号界面
 */
public class DialFragment extends Fragment implements View.OnClickListener, RequestTaskInterface,LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * The slideshow period is TIME_INTERVAL - 1 seconds, so 5 gives one page advance every 4
	 * seconds after a 1-second initial delay.
	 */
	private static final int TIME_INTERVAL = 5;
	private static final String TAG = "CallLogFragment";
	private FileUtils mFileUtils;
	private  AudioManager mAudioManager;
	private  Vibrator mVibrator = null;
	private Preferences mPreferences;
	private ImageButton mivMessage;
	private LinearLayout mKey_del;
	private ScheduledExecutorService scheduledExecutorService;
	private TextView mtvAdsMarquee;
	private String agent;
	/**
	 * Set in onCreate to the most recently created instance; getInstance returns null until then.
	 */
	private static DialFragment mInstance;
	private ViewPager mDialAdsViewPager;
	private TextView tv_call_num;
	private MarqueeTextView cu_tv_ads_marquee;
	private TextView appTitle;
	private RelativeLayout mDialCallBar;
	private TextView tv_message;
	private View mView;
	private EditText metCallNum;
	private FrameLayout fl_title_right;
	private CallLogAdapter mCallLogAdapter;
	private RequestQueue mQueue;// 网络请求队列，建于 onCreate，停于 onDestroy
	private ArrayList<CallLogInfo> mCallLogList = new ArrayList<CallLogInfo>();// 通话记录列表
	/**
	 * This same list object is handed to CallLogAdapter, so it is cleared and refilled in place;
	 * assigning a new list would leave the adapter showing the old one.
	 */
	private ArrayList<CallLogInfo> NewmCallLogList = new ArrayList<CallLogInfo>();// 匹配拨号盘输入的通话记录
	private LinearLayout mDial;
	private ListView mCallLogListView;
	// 按键音
	private static final int DTMF_DURATION_MS = 120;
	/**
	 * Static and set by initTone from the system dialing-tone setting; when false no ToneGenerator
	 * is created, so playTone stays silent even if the app preference asks for tones.
	 */
	private static boolean   mDTMFToneEnabled;
    private ToneGenerator mToneGenerator;
    /**
     * Guards creation, use and release of mToneGenerator across initTone, playTone and onDestroy,
     * so a tone is never started on a released generator.
     */
    private Object mToneGeneratorLock=new Object();
	/**
	 * Keys are the exact labels onClick looks up; the settings key plays the "#" tone and the
	 * delete key plays the "*" tone.
	 */
	private static final HashMap<String, Integer> mToneMap = new HashMap<String, Integer>();
	   static {
	        mToneMap.put("1", ToneGenerator.TONE_DTMF_1);
	        mToneMap.put("2", ToneGenerator.TONE_DTMF_2);
	        mToneMap.put("3", ToneGenerator.TONE_DTMF_3);
	        mToneMap.put("4", ToneGenerator.TONE_DTMF_4);
	        mToneMap.put("5", ToneGenerator.TONE_DTMF_5);
	        mToneMap.put("6", ToneGenerator.TONE_DTMF_6);
	        mToneMap.put("7", ToneGenerator.TONE_DTMF_7);
	        mToneMap.put("8", ToneGenerator.TONE_DTMF_8);
	        mToneMap.put("9", ToneGenerator.TONE_DTMF_9);
	        mToneMap.put("0", ToneGenerator.TONE_DTMF_0);
	        mToneMap.put("*", ToneGenerator.TONE_DTMF_S);
	        mToneMap.put("#", ToneGenerator.TONE_DTMF_P);
	    }
	

	
	public static DialFragment getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Inflated with no parent because no fragment view exists yet; initView later inserts it
		// into the main activity's tab bar.
		mDialCallBar = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.include_dial_call, null);
		mDialCallBar.setTag("DialCallBar");
        mInstance=this;
		mFileUtils = new FileUtils();
		mQueue = Volley.newRequestQueue(getActivity());
//产生声音的类
		initTone();
		mNumberToAlpha.put("2", "ABC");
		mNumberToAlpha.put("3", "DEF");
		mNumberToAlpha.put("4", "GHI");
		mNumberToAlpha.put("5", "JKL");
		mNumberToAlpha.put("6", "MNO");
		mNumberToAlpha.put("7", "PQRS");
		mNumberToAlpha.put("8", "TUV");
		mNumberToAlpha.put("9", "WXYZ");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// mView is kept across calls. The first call inflates it and starts call-log loader 1000.
		// Later calls detach it from its previous parent, because a View can have only one parent
		// and adding an attached view to a new container throws IllegalStateException.
		if (mView == null) {
			mView = inflater.inflate(R.layout.activity_tab_dial, null);
			mLoaderManager=getLoaderManager();
			mLoaderManager.initLoader(1000, null,this);
		}else if (mView.getParent() != null) {
			ViewGroup vp = (ViewGroup) mView.getParent();
			vp.removeView(mView);
		}
		return mView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A null metCallNum means initView has never run. On later passes the widgets already
		// exist, so only the state is restored: the call bar reappears if digits are typed, the
		// dial pad is made visible and tagged "up", and showAds restarts the slideshow only when
		// the input is empty.
		if(metCallNum==null){
		   initView();
		}else{
           if(metCallNum.getText().toString().length()>0){
        	   showDialCallBar(true);
           }
           mDial.setTag("up");
		   mDial.setVisibility(View.VISIBLE);
		   showAds(true);
		}
		
	}
	//loader迭代载入Cursor
	private LoaderManager mLoaderManager;
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i("onCreateLoader", "id = "+id, true);
		// Queries the system call log for five columns in CallLog.Calls.DEFAULT_SORT_ORDER, which
		// is newest first; the query needs the call-log read permission.
		CursorLoader cursorLoader=new CursorLoader(getActivity());
		cursorLoader.setUri(CallLog.Calls.CONTENT_URI);
		cursorLoader.setProjection(new String[]{
				CallLog.Calls._ID,
				CallLog.Calls.DATE,
				CallLog.Calls.NUMBER,
				CallLog.Calls.CACHED_NAME,
				CallLog.Calls.TYPE
		});
		cursorLoader.setSortOrder(CallLog.Calls.DEFAULT_SORT_ORDER);
		return cursorLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		Log.i("onLoadFinished", "id = "+loader.getId(), true);
		// The list is cleared only once the cursor yields its first row, so an empty cursor leaves
		// the previously loaded list intact.
		boolean isStart=false;
		CallLogInfo info;
		while(data.moveToNext()){
			if(isStart==false){
				mCallLogList.clear();
				isStart=true;
			}
			info=new CallLogInfo();
			String phone2=data.getString(data.getColumnIndex(CallLog.Calls.NUMBER));
			// Rows without a number are skipped.
			if (phone2 == null || phone2.length() == 0) {
				continue;
			}
			// The normalized form is what SearchPhone matches against; results shorter than 7
			// characters are dropped, so a 5-character result such as "12345" never appears in the
			// search list.
			String phone1 = Utils.analysePhoneNumber(phone2);
			if(phone1.length()<7){
				continue;
			}
			String name=data.getString(data.getColumnIndex(CallLog.Calls.CACHED_NAME));
			info.setName(name);
			info.setPhone1(phone1);
			info.setPhone2(phone2);
			info.setCallLogType(data.getInt(data.getColumnIndex(CallLog.Calls.TYPE)));
			info.setCalltime(data.getString(data.getColumnIndex(CallLog.Calls.DATE)));
			// Duplicates are found by the raw number phone2 with a linear scan. Because rows
			// arrive newest first, the kept entry has the latest name, type and time, and each
			// later row with the same number only increments its call count; the fresh info object
			// is then discarded.
			boolean isAdd = false;
			for (int i = 0; i < mCallLogList.size(); i++) {
				String prePhone2 = mCallLogList.get(i).getPhone2();
				if (prePhone2.equals(phone2)) {
					int count = mCallLogList.get(i).getCallCount();
					count++;
					mCallLogList.get(i).setCallCount(count);
					isAdd = true;
					break;
				}
			}

			// The loaded list is not pushed to the adapter here; it becomes visible when the next
			// keystroke runs SearchPhone and notifies the adapter.
			if (isAdd == false) {
				mCallLogList.add(info);
			}
		
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// These null checks create each helper only once when onActivityCreated runs again for the
		// same instance.
		if (mPreferences == null) {
			mPreferences = new Preferences(getActivity());
		}
		if (mAudioManager == null) {
			mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		}
		// Tying getAdsFromLocal to the first vibrator lookup means cached ads are read from disk
		// only on the first activity creation, before the network request below refreshes them.
		if (mVibrator == null) {
			getAdsFromLocal(null);
		    mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		}
		// agent must be set before the two ad requests, because both embed it in their XML bodies;
		// getBody reads it again when the request is sent.
		agent = Common.mAgentId;
		request_advert();
	    request_ads_word();
		getMessage();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the slideshow executor so that it no longer posts page changes for a pager whose
		// view is gone.
		stopPlay();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releasing the generator and nulling it inside the lock makes any later playTone return
		// early instead of using a released generator.
		mQueue.stop();
		synchronized (mToneGeneratorLock) {
			if (mToneGenerator != null) {
				mToneGenerator.release();
				mToneGenerator = null;
			}
		}
	}

	
	private void initView() {
		// Most widgets are looked up through the activity, which returns the first view with each
		// id anywhere in the activity hierarchy; only the list view is looked up inside mView.
		tv_call_num = (TextView) getActivity().findViewById(R.id.tv_call_num);
		metCallNum = (EditText) getActivity().findViewById(R.id.et_call_num);
		appTitle = (TextView) getActivity().findViewById(R.id.app_title);
		// The field never takes focus, so no soft keyboard opens and digits arrive only through
		// the pad buttons.
		metCallNum.setFocusable(false);
		mtvAdsMarquee = (TextView) getActivity().findViewById(R.id.tv_ads_marquee);
		fl_title_right = (FrameLayout) getActivity().findViewById(R.id.fl_title_right);
		getActivity().findViewById(R.id.iv_dial_0).setOnClickListener(this);
		getActivity().findViewById(R.id.iv_dial_1).setOnClickListener(this);
		getActivity().findViewById(R.id.iv_dial_2).setOnClickListener(this);
		getActivity().findViewById(R.id.iv_dial_3).setOnClickListener(this);
		getActivity().findViewById(R.id.iv_dial_4).setOnClickListener(this);
		getActivity().findViewById(R.id.iv_dial_5).setOnClickListener(this);
		getActivity().findViewById(R.id.iv_dial_6).setOnClickListener(this);
		getActivity().findViewById(R.id.iv_dial_7).setOnClickListener(this);
		getActivity().findViewById(R.id.iv_dial_8).setOnClickListener(this);
		getActivity().findViewById(R.id.iv_dial_9).setOnClickListener(this);
		getActivity().findViewById(R.id.iv_dial_set).setOnClickListener(this);
		getActivity().findViewById(R.id.iv_dial_del).setOnClickListener(this);
		mKey_del = (LinearLayout) getActivity().findViewById(R.id.iv_dial_del);
		mDialCallBar.findViewById(R.id.bt_dial).setOnClickListener(this);
		// Only the dial button gets a click listener; the contact and hide buttons are kept
		// invisible.
		mDialCallBar.findViewById(R.id.bt_dial_contact).setVisibility(View.INVISIBLE);
		mDialCallBar.findViewById(R.id.bt_dial_gone).setVisibility(View.INVISIBLE);
		// Index 0 places the call bar first among the tab bar's children; this runs once because
		// initView runs only while metCallNum is null.
		MainActivity.getInstance().mTabbar.addView(mDialCallBar, 0);
		mDial = (LinearLayout) getActivity().findViewById(R.id.dialpad);
		mivMessage = (ImageButton) getActivity().findViewById(R.id.iv_title_right);
		tv_message = (TextView) getActivity().findViewById(R.id.tv_message);
		// The cast throws ClassCastException unless the badge background is a GradientDrawable;
		// the badge is tinted red.
		GradientDrawable drawable=(GradientDrawable) tv_message.getBackground();
		drawable.setColor(Color.parseColor("red"));
		mivMessage.setOnClickListener(this);
		ll_lunbo = (LinearLayout) getActivity().findViewById(R.id.ads_dia_ll);
		mDialAdsViewPager = (ViewPager) getActivity().findViewById(R.id.ads_dial_vp);
		cu_tv_ads_marquee = (MarqueeTextView) getActivity().findViewById(
				R.id.cu_tv_ads_marquee);
		mCallLogListView = (ListView) mView.findViewById(R.id.lv_meetrecord);
		// This call needs ll_lunbo, mCallLogListView and tv_call_num, so it must follow their
		// lookups.
		showDialCallBar(false);
		mCallLogAdapter = new CallLogAdapter(getActivity(), NewmCallLogList);
		mCallLogListView.setAdapter(mCallLogAdapter);
		initListener();
	}

	private void initListener() {
		mDialAdsViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
		// Long-pressing delete clears the input, restarts the ads, hides the call bar and resumes
		// the marquee. Returning false leaves the event unconsumed, so the click still fires on
		// release; deletePhoneNum then sees an empty field and does nothing, but the "*" tone
		// still plays.
		mKey_del.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				metCallNum.setText("");
				showAds(true);
				showDialCallBar(false);
				showMarquee(true);
				return false;
			}
		});
	}
    /**
     * Reads the system dialing-tone setting (default 1 = on) and, if it is on, creates a generator
     * on STREAM_DTMF at volume 30 out of 100 and binds the activity's volume keys to that stream.
     * Any exception, such as a failing ToneGenerator constructor, turns tones off.
     */
    private  void initTone() {
        try {
        	//获取自身的设置
        if (Settings.System.getInt(getActivity().getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1) {
                	mDTMFToneEnabled = true;
                } else {
                	mDTMFToneEnabled = false;
                }
        	 synchronized (mToneGeneratorLock) {
        	if (mDTMFToneEnabled && mToneGenerator == null) {
        	                    // 实例化类，用DTMF音频流播放按键音，音量30
        	                    mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 30);
        	                    getActivity().setVolumeControlStream(AudioManager.STREAM_DTMF);
        	            }
        	        }
        } catch (Exception e) {
            mDTMFToneEnabled = false;
            mToneGenerator = null;
        }

        
    }
//    播放语音
	private void playTone(int tone) {
		// Vibration depends only on the "dial_key_vibrate" preference, lasts 120 ms and ignores
		// the ringer mode; the tone needs "dial_key_tone", a ringer mode other than silent or
		// vibrate, and an existing generator.
		if(mPreferences.getPreferenceBooleanValue("dial_key_vibrate")){
			mVibrator.vibrate(120);
		}
		if (mPreferences.getPreferenceBooleanValue("dial_key_tone")) {
			// 获得系统当前声音模式
			int mode = mAudioManager
					.getRingerMode();

			if ((mode == AudioManager.RINGER_MODE_SILENT)
					|| (mode == AudioManager.RINGER_MODE_VIBRATE)) {
				return;
			}

			synchronized (mToneGeneratorLock) {
		        if (mToneGenerator == null) {
		            return;
		        }
//		        播放指定音乐 ，参数1 播放的声池里的某个声音，duration长度
		        mToneGenerator.startTone(tone,
		        		DTMF_DURATION_MS);
			}

		}
	}

	/**
	 * Any earlier executor is shut down first so that repeated showAds(true) calls do not stack
	 * schedules; the first advance comes after 1 second, then every TIME_INTERVAL - 1 seconds.
	 */
	private void startPlay() {
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
		scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
		scheduledExecutorService.scheduleAtFixedRate(new SlideShowTask(), 1,
				TIME_INTERVAL - 1, TimeUnit.SECONDS);
	}

	private void stopPlay() {
		// shutdown lets a running tick finish but schedules no more; the reference is kept, so a
		// later startPlay or stopPlay shuts it down again harmlessly.
		if (scheduledExecutorService != null) {
			scheduledExecutorService.shutdown();
		}
	}

	/**
	 * Parallel to the image list: index i in both lists describes the same ad, because
	 * getAdsFromLocal appends to both together.
	 */
	private ArrayList<String> mImageToUrls = new ArrayList<String>();
	private ArrayList<String> mImageUrls = new ArrayList<String>();
	private AdsViewPagerAdapter mAdsViewPagerAdapter;
	private LinearLayout ll_lunbo;

	/**
	 * 
	 * 功能： 从本地获取广告内容图片
	 * 
	 * @param data 广告数据，为null时从本地文件读取
	 */
	private void getAdsFromLocal(JSONArray data) {
		// With null data the cached text file is read, and a missing file returns at once. If
		// parsing fails, dataArr stays null, the second block's NullPointerException is caught,
		// and nothing is saved.
		JSONArray dataArr = null;
		try {
			if (data == null) {
				String txt = mFileUtils.readTxt(Common.getDialImageDirPath(), Common.mTxtFileName);
				if (txt == null) {
					return;
				}
				dataArr = new JSONArray(txt);
			} else {
				dataArr = data;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			ArrayList<String> imgUrls = new ArrayList<String>();
			mImageToUrls.clear();
			// Entries whose "img" is empty are skipped in both lists to keep them aligned; for
			// example [{"img":"a","url":"x"},{"img":"","url":"y"}] yields one page. A missing key
			// throws and stops the loop, which is caught below.
			for (int i = 0; i < dataArr.length(); i++) {
				JSONObject itemObj = dataArr.getJSONObject(i);
				if (!itemObj.getString("img").equals("")) {
					String imgUrl = itemObj.getString("img");
					String url = itemObj.getString("url");
					imgUrls.add(imgUrl);
					mImageToUrls.add(url);
				}
			}
			if (imgUrls.size() > 0) {
				mImageUrls = imgUrls;
				// The first non-empty load creates the adapter and starts the slideshow; later
				// loads only replace the adapter's image list.
				if (mAdsViewPagerAdapter == null) {
					mAdsViewPagerAdapter = new AdsViewPagerAdapter(imgUrls,
							mImageToUrls, getActivity());
					mDialAdsViewPager.setAdapter(mAdsViewPagerAdapter);
					showAds(true);
				} else {
					mAdsViewPagerAdapter.setImageUrlList(imgUrls);
				}
			} else {
				// With no images the adapter is dropped and the pager hidden, so showAds will not
				// start the slideshow until ads arrive again.
				mAdsViewPagerAdapter = null;
				mDialAdsViewPager.setVisibility(View.GONE);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Whatever was parsed is written back, so a network response becomes the next startup
		// cache; a load from the file rewrites the same content.
		if (dataArr != null) {
			try {
				mFileUtils.saveTxtFile(Common.getDialImageDirPath(), Common.mTxtFileName, dataArr.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The slideshow runs only when an adapter exists, isShow is true and no digits are typed; any
	 * other combination stops it.
	 */
	private void showAds(boolean isShow) {
		if (mAdsViewPagerAdapter != null
				&& isShow
				&& metCallNum.getText().toString().length() == 0) {
			mDialAdsViewPager.setVisibility(View.VISIBLE);
			startPlay();
		} else {
			mDialAdsViewPager.setVisibility(View.VISIBLE);
			stopPlay();
		}
	}

	/**
	 * 请求标题和广告语
	 */
	private void request_ads_word() {
		// Sends an XML body of type advertising_word through RequestTask; the reply arrives later
		// in postExecute.
		String submitQueryTextPath = Common.submitQueryTextPath();
		Log.i("CallLogFragment", "submitQueryText = "+submitQueryTextPath, true);
		String param = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<data>" 
				+ "<type>advertising_word</type>" 
				+ "<uid>" + agent + "</uid>"
				+ "<phone>" +Common.myPhone+ "</phone>" 
				+ "</data>";
		RequestTask mTask = new RequestTask(this, submitQueryTextPath,param, "POST", getActivity());
		mTask.execute();
	}

	private void request_advert() {
		// Clears every cached response in the shared queue before sending.
		mQueue.getCache().clear();
		String requestUrl = Common.submitQueryPicPath();
		Log.i("CallLogFragment", "submitQueryPicPath = "+requestUrl, true);
		// The JSON body argument is null because getBody below supplies an XML body instead; the
		// declared content type stays the JSON type of JsonRequest.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST, requestUrl, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						Log.i("CallLogFragment", "onResponse:"+ response.toString(), true);
						try {
							// Status 1 passes the data to getAdsFromLocal, which shows and caches
							// it. Otherwise, if ads are showing, the cache file is deleted, the
							// lists are emptied and an empty adapter is set so the pager drops its
							// old pages, after which the pager is hidden and the adapter nulled;
							// with no ads the pager is only made invisible.
							if (response != null && response.getInt("status") == 1) {
								JSONArray resMsg = response.getJSONArray("data");
									getAdsFromLocal(resMsg);
								Log.i("CallLogFragment", "广告信息 = "+resMsg.toString(), true);
							}else{
								if(mAdsViewPagerAdapter!=null){
									mFileUtils.deleteFile(Common.getDialImageDirPath()+"/"+Common.mTxtFileName);
									mImageToUrls.clear();
									mImageUrls.clear();
									Log.i("CallLogFragment","mImageUrls"+mImageUrls.toString(), true);
									mAdsViewPagerAdapter = new AdsViewPagerAdapter(mImageUrls,
											mImageToUrls, getActivity());
										mDialAdsViewPager.setAdapter(mAdsViewPagerAdapter);
										mDialAdsViewPager.setVisibility(View.GONE);
										mAdsViewPagerAdapter = null;
								}else{
									mDialAdsViewPager.setVisibility(View.INVISIBLE);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							// A malformed reply, such as one missing "status", hides the whole ad
							// container rather than only the pager.
							ll_lunbo.setVisibility(View.INVISIBLE);
						}

						
					}
				}, new Response.ErrorListener() {

					// Network errors are ignored, so ads loaded from the cache stay on screen.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				})

				// 带上请求参数
				{
					@Override
					public byte[] getBody() {
						String parmas = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
								+ "<data>" 
								+ "<type>dial_pic</type>" 
								+ "<uid>" + agent + "</uid>"
								+ "<phone>" + Common.myPhone + "</phone>" 
								+ "</data>";
						Log.i("CallLogFragment", "submitQueryPicPath = "+parmas, true);
						try {
							// UTF-8 is used; the platform default charset applies only if that
							// encoding name is rejected.
							return parmas.getBytes("utf-8");
						} catch (Exception e) {
							return parmas.getBytes();
						}
					}

				};

				mQueue.add(jsonObjectRequest);
	}

	private void getMessage() {
		// The parameters are appended with "&", so the base path must already contain a query
		// string. With no body, this JsonObjectRequest constructor sends a GET.
		String requestUrl = Common.submitMessageCount() + "&aid="
				+ agent + "&uid=" + Common.mUserId;
		Log.i("CallLogFragment", "getMessage url= "+requestUrl, true);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				requestUrl, null, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.i("CallLogFragment", "getMessage = "+response.toString(), true);
							// This endpoint signals success with "state" equal to "1"; any other
							// value leaves the badge unchanged.
							if (response.getString("state").equals("1")) {
								if (response.getInt("count") > 0) {
									fl_title_right.setVisibility(View.VISIBLE);
									tv_message.setText(""+ response.getInt("count"));
									String url = response.getString("img");
									// An empty icon URL hides the whole badge area even when the
									// count is positive.
									if (url.length() > 0) {
										 ImageDownLoader downloader=new ImageDownLoader(mivMessage.getContext());
										 Bitmap bitmap= downloader.downloadImage(Common.getDialImageDirPath(), url, new ImageDownLoader.onImageLoaderListener() {
											
											@Override
											public void onImageLoader(Bitmap bitmap, String url) {
												Drawable drawable=new BitmapDrawable(mivMessage.getResources(), bitmap);
												mivMessage
												  .setBackgroundDrawable(drawable);
												
											}
										} );
										  // The returned bitmap is used when present, otherwise
										  // the default message icon; the listener sets the icon
										  // again whenever it delivers a bitmap.
										  if(bitmap!=null){
											  mivMessage
											    .setBackgroundDrawable(new BitmapDrawable(mivMessage.getResources(), bitmap));
										  }else{
											  mivMessage
												.setBackgroundResource(R.drawable.nav_bar_messages);
										  }
									   
									} else {
										fl_title_right.setVisibility(View.GONE);
									}
								} else {
									fl_title_right.setVisibility(View.GONE);
								}

							}
						} catch (JSONException e) {
							// A malformed reply hides the badge area, while a network error below
							// shows it and keeps the previous count text.
							e.printStackTrace();
							fl_title_right.setVisibility(View.GONE);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {

						fl_title_right.setVisibility(View.VISIBLE);
					}
				});

		mQueue.add(jsonObjectRequest);
	}

	/**
	 * Runs on the executor thread and only posts a message; the page change happens in mHandler,
	 * on the thread that created the fragment, because views must be changed on the main thread.
	 */
	private class SlideShowTask implements Runnable {
		
		@Override 
		public void run() {

			synchronized (mDialAdsViewPager) {
				mHandler.obtainMessage().sendToTarget();
			}
		}
	}
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// ViewPager clamps an index past its last page, so continued advancing depends on the
			// adapter's page count.
			mDialAdsViewPager.setCurrentItem(mDialAdsViewPager
					.getCurrentItem() + 1);
		}
	};
// 拨号盘弹出
	private void showDialCallBar(boolean isShow) {
		// Showing slides the bar in, hides the ad container and shows the filtered list and the
		// number label; hiding reverses each step and empties the filtered list.
		if (isShow) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.translucent_upin);
			mDialCallBar.startAnimation(animation);
			mDialCallBar.setVisibility(View.VISIBLE);
			ll_lunbo.setVisibility(View.GONE);
			mCallLogListView.setVisibility(View.VISIBLE);
			tv_call_num.setVisibility(View.VISIBLE);
		} else {
			Animation animation = AnimationUtils.loadAnimation(getActivity(),
					R.anim.translucent_downout);
			mDialCallBar.startAnimation(animation);
			mDialCallBar.setVisibility(View.GONE);
			ll_lunbo.setVisibility(View.VISIBLE);
			mCallLogListView.setVisibility(View.GONE);
			tv_call_num.setVisibility(View.GONE);
			if (NewmCallLogList.size() > 0) {
				NewmCallLogList.clear();
			}
		}
	}

	/**
	 * Maps keypad digits 2 to 9 to their letter groups; it is filled in onCreate, and 0 and 1 have
	 * no entry.
	 */
	private HashMap<String, String> mNumberToAlpha = new HashMap<String, String>();

	/**
	 * 接收拨号盘输入的数字
	 * 
	 * @param phoneNum
	 */
	private void inputPhoneNum(String phoneNum) {
		// A digit is accepted only while the current length is at most 12, so the number tops out
		// at 13 digits; further presses are ignored here, but onClick still plays their tone. The
		// call bar appears only when the input goes from empty to one digit.
		String oldPhoneNum = metCallNum.getText().toString();
		if (oldPhoneNum.length() <=12) {
			showMarquee(false);
			String newPhoneNum = oldPhoneNum + phoneNum;
			metCallNum.setText(newPhoneNum);
			tv_call_num.setText(newPhoneNum);
			// The filtered list is rebuilt before the adapter is notified, so the list shows the
			// matches for the new input.
			SearchPhone(newPhoneNum);
			mCallLogAdapter.notifyDataSetChanged();
			if (newPhoneNum.length() == 1) {
				showDialCallBar(true);
			}
		}

	}

	/**
	 * Matches anywhere inside the normalized number rather than only at the start, keeping
	 * call-log order: typing "123" matches "4512399".
	 */
	private void SearchPhone(String phone) {
		if (NewmCallLogList.size() > 0) {
			NewmCallLogList.clear();
		}
		int size = mCallLogList.size();

		for (int i = 0; i < size; i++) {
			if (mCallLogList.get(i).getPhone1().contains(phone)) {
				NewmCallLogList.add(mCallLogList.get(i));
			}
		}
	}

	/** 
	 * 删除电话号码
	 */
	private void deletePhoneNum() {
		// Deleting from an empty field does nothing; removing the last digit resumes the marquee
		// and hides the call bar.
		String oldPhoneNum = metCallNum.getText().toString();
		if (oldPhoneNum.length() > 0) {
			String newPhoneNum = oldPhoneNum.substring(0,
					oldPhoneNum.length() - 1);
			metCallNum.setText(newPhoneNum);
			tv_call_num.setText(newPhoneNum);
			SearchPhone(newPhoneNum);
			mCallLogAdapter.notifyDataSetChanged();
			if (metCallNum.getText().length() == 0) {
				showMarquee(true);
				showDialCallBar(false);
			}
			if (newPhoneNum.length() == 0) {
			}
		}
	}
	
	/**
	 * A TextView scrolls as a marquee only while selected or focused, so selection starts and
	 * stops the scrolling.
	 */
	private void showMarquee(boolean isShow){
		if (isShow) {
			mtvAdsMarquee.setSelected(true);
		} else {
			mtvAdsMarquee.setSelected(false);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_dial_0:
			inputPhoneNum("0");
			playTone(mToneMap.get("0"));
			break;
		case R.id.iv_dial_1:
			inputPhoneNum("1");
			playTone(mToneMap.get("1"));
			break;
		case R.id.iv_dial_2:
			inputPhoneNum("2");
			playTone(mToneMap.get("2"));
			break;
		case R.id.iv_dial_3:
			inputPhoneNum("3");
			playTone(mToneMap.get("3"));
			break;
		case R.id.iv_dial_4:
			inputPhoneNum("4");
			playTone(mToneMap.get("4"));
			break;
		case R.id.iv_dial_5:
			inputPhoneNum("5");
			playTone(mToneMap.get("5"));
			break;
		case R.id.iv_dial_6:
			inputPhoneNum("6");
			playTone(mToneMap.get("6"));
			break;
		case R.id.iv_dial_7:
			inputPhoneNum("7");
			playTone(mToneMap.get("7"));
			break;
		case R.id.iv_dial_8:
			inputPhoneNum("8");
			playTone(mToneMap.get("8"));
			break;
		case R.id.iv_dial_9:
			inputPhoneNum("9");
			playTone(mToneMap.get("9"));
			break;
		case R.id.iv_dial_set:
			Intent dialSetintent = new Intent(getActivity(),
					DialSetActivity.class);
			startActivity(dialSetintent);
			getActivity().overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
			playTone(mToneMap.get("#"));
			break;
		case R.id.iv_dial_del:
			deletePhoneNum();
			playTone(mToneMap.get("*"));
			break;
		case R.id.bt_dial:
			// The number goes into Common.mCallPhone, and area and name are cleared, before any
			// calling screen starts, so that screen sees only this number. The input is then
			// reset. call_way "0" opens CallingActivity, "1" places a SIP call, "2" uses SIP on
			// Wi-Fi and CallingActivity otherwise, and any other value opens SelectCallActivity.
			String callphone = metCallNum.getText().toString();
			Common.mCallPhone = callphone;
			Common.mCallAera = null;
			Common.mCallName = null;
			metCallNum.setText("");
			showDialCallBar(false);
			showMarquee(true);
			// 获取当前系统通话方式
			String type=mPreferences.getPreferenceStringValue("call_way");
			if (type.equals("0")) {
				//普通或者易付通
				Intent callIntent = new Intent(getActivity(),
						CallingActivity.class);
				startActivity(callIntent);
				getActivity()
						.overridePendingTransition(R.anim.fling_in_right2left,
								R.anim.fling_out_left2right);
			}else if(type.equals("1")){
				//sip
				SipCallHelp.placeCallWithOption(null, getActivity(),callphone);
			}else if(type.equals("2")){
				//wifi/其他
				if (Common.checkWIFI(getActivity())) {
					//WIFI
					SipCallHelp.placeCallWithOption(null, getActivity(),callphone);
				}else{
					//普通或者易付通
					Intent callIntent = new Intent(getActivity(),
							CallingActivity.class);
					startActivity(callIntent);
					getActivity()
							.overridePendingTransition(R.anim.fling_in_right2left,
									R.anim.fling_out_left2right);
				}
			}else{
				//每次询问
				Intent callIntent = new Intent(getActivity(),
						SelectCallActivity.class);
				startActivity(callIntent);
				getActivity()
						.overridePendingTransition(R.anim.fling_in_right2left,
								R.anim.fling_out_left2right);
			}
			
			break;
		case R.id.bt_dial_contact:
			// Switches the main activity to tab index 4.
			MainActivity.getInstance().setCurrentFragment(4);
			break;
		case R.id.bt_dial_gone:
			showDialCallBar(false);
			break;
		case R.id.iv_title_right:
			Intent messageIntent = new Intent(getActivity(), MessageAcitivity.class);
			// Request code 2 makes onActivityResult refresh the unread count whatever result code
			// comes back.
			startActivityForResult(messageIntent, 2);
			break;
		default:
			break;
		}

	}
	
	@Override
	public void postExecute(String strdata) {
		Log.i("CallLogFragment", "paramString = "+strdata, true);
		if (strdata == null || strdata.length() == 0) {
			return;
		}
		try {
			JSONObject obj = new JSONObject(strdata);
			String status = obj.getString("status");
			// 把返回的广告内容填充到内容栏上
			if (status.equals("1")) {
				// 解析json数据
				JSONArray resData = obj.getJSONArray("data");
				if (resData.length() > 0) {
					JSONObject item = resData.getJSONObject(0);
					String content = item.getString("content");
					Log.i("CallLogFragment", "content = "+content, true);
					cu_tv_ads_marquee.setText(content);
					appTitle.setText(item.getString("title"));
				}
			} else {
				mDialAdsViewPager.setVisibility(View.INVISIBLE);
				cu_tv_ads_marquee.setText("");
				appTitle.setText("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2) {
			getMessage();
		}

	}

}
