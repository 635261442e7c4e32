/*
 * Runs a phone dial pad that builds a number key by key, filters the device call log to entries
 * containing the typed digits, and places the call by one of several routes chosen from a stored
 * preference. Around the pad it shows an auto-rotating ad carousel (cached in a local JSON file
 * and refreshed by a POST), a marquee line and title from a second request, and a message-count
 * badge from a third. onCreate builds the call bar, request queue and tone generator; onCreateView
 * inflates the layout once and starts the call-log loader; onViewCreated binds views through
 * initView. onActivityCreated then loads cached ads and fires the three requests, whose callbacks
 * and getAdsFromLocal all rely on views that initView looked up first. A single-thread scheduled
 * executor posts to mHandler every four seconds to turn the carousel, and showAds, startPlay and
 * stopPlay switch that timer on and off as the typed number empties or fills.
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
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * description:
 * <p>拨号 </p>
 */
public class DialNewFragment extends Fragment implements View.OnClickListener,RequestTaskInterface,
        LoaderManager.LoaderCallbacks<Cursor>{
    /**
     * Guards mToneGenerator, so that initTone, playTone and onDestroy never create, use and
     * release the generator at the same moment.
     */
    private Object mToneGeneratorLock = new Object();//播放音锁
    private Vibrator mVibrator = null;//振动
    /**
     * Maps a key label to its DTMF tone constant; every label that onClick looks up is present,
     * with "*" used for the delete key and "#" for the settings key.
     */
    private static final HashMap<String, Integer> mToneMap =
            new HashMap<String, Integer>();//声音集合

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

    /**
     * Used both as the vibration length and as the tone length, in milliseconds.
     */
    private static final int DTMF_DURATION_MS = 120;
    /**
     * Static, so it is shared by all instances; initTone reads it from the system dialing setting,
     * treating a missing setting as on (default 1).
     */
    private static boolean mDTMFToneEnabled;//按键音是否开启
    private ToneGenerator mToneGenerator;//播放音类
    private RequestQueue mQueue;// 网络请求队列，建于 onCreate，停于 onDestroy

    /**
     * Replaced on every startPlay after the old one is shut down, so at most one carousel timer is
     * live at a time.
     */
    private ScheduledExecutorService scheduledExecutorService;//广告轮播定时器

    private static final boolean isAutoPlay = true;// 是否自动播放

    private AudioManager mAudioManager;//声音管理

    private View mView;//view

    private ViewPager mDialAdsViewPager;//广告
    private AdsViewPagerAdapter mAdsViewPagerAdapter;

    /**
     * Holds the most recent instance that ran onCreate; getInstance returns null until the first
     * one does.
     */
    private static DialNewFragment mInstance;

    private MarqueeTextView cu_tv_ads_marquee;//广告文字跑马灯

    private FileUtils mFileUtils;

    private int mPosition = 0;//翻页位置

    /**
     * Click target for each ad image, index-aligned with mImageUrls because getAdsFromLocal fills
     * both in the same loop and skips the same entries.
     */
    private ArrayList<String> mImageToUrls = new ArrayList<>();
    private ArrayList<String> mImageUrls = new ArrayList<>();

    private TextView mtvAdsMarquee;

    private EditText metCallNum;
    private RelativeLayout mDialCallBar;
    private LinearLayout mDial;
    private ImageButton mivMessage;
    private TextView tv_message;
    private TextView tv_call_num;
    private TextView appTitle;
    private FrameLayout fl_title_right;

    private CallLogAdapter mCallLogAdapter;
    private ListView mCallLogListView;
    /**
     * One entry per distinct raw number from the call log, with a call count; NewmCallLogList is
     * the filtered subset the adapter shows, so it is changed in place and followed by
     * notifyDataSetChanged.
     */
    private ArrayList<CallLogInfo> mCallLogList = new ArrayList<>();
    private ArrayList<CallLogInfo> NewmCallLogList = new ArrayList<>();

    private LoaderManager mLoaderManager;

    private static final int TIME_INTERVAL = 5;
    private static final String TAG = "CallLogFragment";

    /**
     * Created without a Looper argument, so it runs on the thread that builds the fragment; each
     * message moves the carousel one page forward, which keeps the page change on the UI thread
     * even though the timer fires on the executor thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mDialAdsViewPager.setCurrentItem(mDialAdsViewPager.getCurrentItem()+1);
        }
    };

    private LinearLayout ll_lunbo;
    private String agent;
    private LinearLayout mKey_del;

    /**
     * Created lazily in onActivityCreated and read by playTone and the call routing; the separate
     * preferences field below is created in onCreate and read only for the agent id.
     */
    private Preferences mPreferences;
    private Preferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent, once per fragment instance; initView later inserts it at
        // index 0 of the activity's tab bar, so it sits outside this fragment's own layout.
        mDialCallBar = (RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.include_dial_call, null);
        mDialCallBar.setTag("DialCallBar");
        mInstance = DialNewFragment.this;
        mFileUtils = new FileUtils();
        // The queue lives from here until onDestroy stops it; all Volley requests of this fragment
        // go through it.
        mQueue = Volley.newRequestQueue(getActivity());
        initTone();
        preferences=new Preferences(getActivity());
        // mNumberToAlpha is declared near the end of the class, but field initializers run at
        // construction, so the map already exists when these entries are added.
        mNumberToAlpha.put("2","ABC");
        mNumberToAlpha.put("3","DEF");
        mNumberToAlpha.put("4","GHI");
        mNumberToAlpha.put("5","JKL");
        mNumberToAlpha.put("6","MNO");
        mNumberToAlpha.put("7","PQRS");
        mNumberToAlpha.put("8","TUV");
        mNumberToAlpha.put("9","WXYZ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and kept; when the view is rebuilt, the cached view is
        // detached from its old parent first, because a View with a parent cannot be added to
        // another container. The loader with id 1000 is started only on that first inflation.
        if (mView == null) {
            mView = inflater.inflate(R.layout.activity_tab_dial,null);
            mLoaderManager = getLoaderManager();
            mLoaderManager.initLoader(1000,null,this);
        } else if (mView.getParent() != null) {
            ViewGroup vp = (ViewGroup) mView.getParent();
            vp.removeView(mView);
        }
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A null metCallNum means initView has not run yet; otherwise the views are already bound
        // and only their state is restored: call bar shown if digits remain, dial pad shown,
        // carousel resumed.
        if (metCallNum == null){
            initView();
        } else {
            if (metCallNum.getText().toString().length() > 0) {
                showDialCallBar(true);
            }
            mDial.setTag("up");
            mDial.setVisibility(View.VISIBLE);
            showAds(true);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.i("onCreateLoader","id = "+id,true);
        // Queries the system call log for id, date, number, cached name and type, in the
        // provider's default order (newest first).
        CursorLoader loader = new CursorLoader(getActivity());
        loader.setUri(CallLog.Calls.CONTENT_URI);
        loader.setProjection(new String[] { CallLog.Calls._ID,
                CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME,
                CallLog.Calls.TYPE });
        loader.setSortOrder( CallLog.Calls.DEFAULT_SORT_ORDER);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.i("onLoadFinished","id = "+loader.getId(),true);
        // The old list is cleared first, so an empty cursor empties the call log too.
        mCallLogList.clear();
        // Each row is skipped when its raw number is empty or when the normalized number is
        // shorter than 7 characters; rows that remain are merged by raw number, so the first
        // (newest) row for a number is kept and each later row for it only raises that entry's
        // count. For rows A, B, A the list becomes [A, B], with A's count increased once. The
        // match is a linear scan, so the cost grows with the square of the number of distinct
        // numbers; the shown list changes only on the next search.
        while(cursor.moveToNext()){
            String phone1;
            String phone2;
            String name;
            CallLogInfo info =  new CallLogInfo();
            phone2 = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
            if (phone2 == null || phone2.length() == 0){
                continue;
            }

            //对通话记录的号码进行分析,少于7位的跳过
            phone1 = Utils.analysePhoneNumber(phone2);
            if( phone1.length() < 7){
                continue;
            }

            name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
            info.setName(name);
            info.setPhone1(phone1);
            info.setPhone2(phone2);
            info.setCallLogType(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE)));
            info.setCalltime(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)));
            boolean isExist = false;
            for(int i =0; i< mCallLogList.size();i++){
                String prePhone2 = mCallLogList.get(i).getPhone2();
                if (prePhone2.equals(phone2)){
                    int count = mCallLogList.get(i).getCallCount() + 1;
                    mCallLogList.get(i).setCallCount(count);
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                mCallLogList.add(info);
            }
        }

    }

    /**
     * Nothing is cleared here, so mCallLogList keeps the entries of the last load.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each object is created only when its field is still null, so a repeated
        // onActivityCreated reuses the existing ones.
        if (mPreferences == null){
            mPreferences=new Preferences(getActivity());
        }

        if (mAudioManager == null) {
            mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        }
        // A null vibrator marks the first run; only then are the cached ads read from the file.
        if (mVibrator == null) {
            getAdsFromLocal(null);
            mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        }
        // The stored value "0" selects the global agent id; any other value is used as the agent
        // id itself, which all three requests below send.
        String AGENT_THIRD=preferences.getPreferenceStringValue("sip_agent_third");
        if (AGENT_THIRD.equals("0")) {
            agent=Common.mAgentId;
        } else {
            agent=AGENT_THIRD;
        }
        // The three requests run independently, and their callbacks update the carousel, the
        // marquee with the title, and the message badge in whatever order they return.
        request_advert();
        request_ads_word();
        getMessage();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the carousel timer so it does not keep posting page changes while the view is
        // gone.
        stopPlay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the queue so that no further request is dispatched, then releases the tone
        // generator under the same lock that playTone uses.
        mQueue.stop();
        synchronized (mToneGeneratorLock) {
            if (mToneGenerator != null) {
                mToneGenerator.release();
                mToneGenerator = null;
            }
        }
    }

    public static DialNewFragment getInstance(){
        return mInstance;
    }

    /**
     * Most views are looked up on the activity rather than on mView, because they belong to the
     * shared layout; only the call-log list comes from mView. The digit keys, the settings key and
     * the delete key all call back into onClick.
     */
    private void initView(){
        tv_call_num = (TextView)getActivity().findViewById(R.id.tv_call_num);
        metCallNum = (EditText)getActivity().findViewById(R.id.et_call_num);
        appTitle = (TextView)getActivity().findViewById(R.id.app_title);
        // Not focusable, so the field does not take keyboard input and digits arrive only through
        // the key buttons.
        metCallNum.setFocusable(false);
        mtvAdsMarquee = (TextView)getActivity().findViewById(R.id.tv_ads_marquee);
        fl_title_right = (FrameLayout)getActivity().findViewById(R.id.fl_title_right);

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
        mDialCallBar.findViewById(R.id.bt_dial_contact).setVisibility(View.INVISIBLE);
        mDialCallBar.findViewById(R.id.bt_dial_gone).setVisibility(View.INVISIBLE);

        MainActivity.getInstance().mTabbar.addView(mDialCallBar,0);

        mDial = (LinearLayout)getActivity().findViewById(R.id.dialpad);
        mivMessage =(ImageButton) getActivity().findViewById(R.id.iv_title_right);
        tv_message = (TextView) getActivity().findViewById(R.id.tv_message);
        // The badge background is expected to be a shape drawable, so it can be recoloured red
        // here.
        GradientDrawable drawable = (GradientDrawable) tv_message.getBackground();
        drawable.setColor(Color.parseColor("red"));
        mivMessage.setOnClickListener(this);


        ll_lunbo = (LinearLayout)getActivity().findViewById(R.id.ads_dia_ll);

        mDialAdsViewPager = (ViewPager) getActivity().findViewById(R.id.ads_dial_vp);
        cu_tv_ads_marquee = (MarqueeTextView) getActivity().findViewById(R.id.cu_tv_ads_marquee);
        mCallLogListView = (ListView) mView.findViewById(R.id.lv_meetrecord);
        // Starts in the idle state: call bar and list hidden, carousel container shown.
        showDialCallBar(false);

        // The adapter is bound to the filtered list, so SearchPhone must change that same list
        // object in place for the display to follow.
        mCallLogAdapter = new CallLogAdapter(getActivity(), NewmCallLogList);
        mCallLogListView.setAdapter(mCallLogAdapter);
        initListener();
    }

    private void initListener(){
        mDialAdsViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // A long press clears the whole number and restores the idle state; returning false leaves
        // the event unconsumed, so the ordinary click may still follow, and deletePhoneNum then
        // finds an empty number and changes nothing apart from playing its tone.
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

    private void initTone() {
        try {
            // The generator uses the DTMF stream at volume 30 on ToneGenerator's 0–100 scale, and
            // the activity's hardware volume keys are pointed at that stream. Any exception
            // disables tones and leaves the generator null.
            mDTMFToneEnabled = Settings.System.getInt(getActivity().getContentResolver(),
                    Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 1;
            synchronized (mToneGeneratorLock) {
                if (mDTMFToneEnabled && mToneGenerator == null) {
                    mToneGenerator = new ToneGenerator(
                            AudioManager.STREAM_DTMF, 30);
                    getActivity()
                            .setVolumeControlStream(AudioManager.STREAM_DTMF);
                }
            }
        } catch (Exception e) {
            mDTMFToneEnabled = false;
            mToneGenerator = null;
        }
    }

    private void playTone(int tone) {
        // Vibration and tone follow two separate app preferences. Vibration is checked first, so
        // it happens even in silent or vibrate ringer mode, while the tone is skipped in those
        // modes. A null generator (system setting off or init failure) also silences it.
        if (mPreferences.getPreferenceBooleanValue("dial_key_vibrate")) {
            mVibrator.vibrate(DTMF_DURATION_MS);
        }

        if (mPreferences.getPreferenceBooleanValue("dial_key_tone")) {
            int ringerMode = mAudioManager.getRingerMode();
            if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                    || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
                return;
            }

            synchronized (mToneGeneratorLock) {
                if (mToneGenerator == null) {
                    return;
                }
                mToneGenerator.startTone(tone, DTMF_DURATION_MS);
            }
        }
    }

    /**
     * Shuts down any earlier executor before starting a new one, so repeated calls never stack
     * timers. The first page turn comes after 1 second, then one every 4 seconds; shutdown cancels
     * these periodic runs.
     */
    private void startPlay() {
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
        scheduledExecutorService = Executors
                .newSingleThreadScheduledExecutor();
        scheduledExecutorService.scheduleAtFixedRate(
                new SlideShowTask(), 1, 4,
                TimeUnit.SECONDS);
    }

    private void stopPlay() {
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdown();
        }
    }

    /**
     * Runs on the executor thread and only posts an empty message, leaving the actual page change
     * to mHandler on the UI thread.
     */
    private class SlideShowTask implements Runnable {
        @Override
        public void run() {
            synchronized (mDialAdsViewPager) {
                mHandler.obtainMessage().sendToTarget();
            }
        }
    }

    /**
     * Turns pages about the vertical axis like the faces of a cube: a page at or left of centre
     * pivots on its right edge and a page up to one width to the right pivots on its left edge,
     * both at 90 degrees times the offset. For example -0.5 gives -45 degrees and 0.5 gives 45
     * degrees; pages further right than one width are left untouched.
     */
    public class SimplePageTransform implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            //页面显示左半部分
            if (position <= 0) {
                ViewHelper.setPivotX(page, page.getMeasuredWidth());
                ViewHelper.setPivotY(page, page.getMeasuredHeight() * 0.5f);
                ViewHelper.setRotationY(page, 90.0f * position);
                return;
            }
            //页面显示右半部分
            else if (position <= 1) {
                ViewHelper.setPivotX(page, 0.0f);
                ViewHelper.setPivotY(page, page.getMeasuredHeight() * 0.5f);
                ViewHelper.setRotationY(page, 90.0f * position);
                return;
            }
        }
    }

    /**
     * With a null argument the list is read from the cache file, and a missing file ends the call.
     * Entries are then turned into image and target lists: the first non-empty list builds the
     * adapter with the cube transformer and starts the carousel, later lists only replace the
     * adapter's images, and an empty result drops the adapter and hides the pager. Whatever array
     * was used is written back to the cache, so a network response becomes the next cached copy.
     */
    private void getAdsFromLocal(JSONArray dataist) {
        if (dataist == null) {
            try {
                String txt = mFileUtils.readTxt(Common.getDialImageDirPath(),
                        Common.mTxtFileName);
                if (txt == null)
                    return;
                dataist = new JSONArray(txt);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            ArrayList<String> imageUrls = new ArrayList<String>();
            mImageToUrls.clear();
            for (int i = 0; i < dataist.length(); i++) {
                JSONObject jsonObject = dataist.getJSONObject(i);
                // Entries whose image is empty are skipped in both lists. For
                // [{img:"a",url:"x"},{img:"",url:"y"},{img:"b",url:"z"}] the images are [a, b] and
                // the targets are [x, z].
                if (jsonObject.getString("img").equals("")) {
                    continue;
                } else {
                    String url = jsonObject.getString("img");
                    String to_url = jsonObject.getString("url");
                    imageUrls.add(url);
                    mImageToUrls.add(to_url);
                }

            }
            if (imageUrls.size() > 0) {
                mImageUrls = imageUrls;
                if (mAdsViewPagerAdapter == null) {
                    mAdsViewPagerAdapter = new AdsViewPagerAdapter(
                            imageUrls, mImageToUrls, getActivity());
                    mDialAdsViewPager.setAdapter(mAdsViewPagerAdapter);
                    mDialAdsViewPager
                            .setPageTransformer(true,
                                    new SimplePageTransform());
                    showAds(true);
                } else {
                    mAdsViewPagerAdapter.setImageUrlList(imageUrls);
                }
            } else {
                mAdsViewPagerAdapter = null;
                mDialAdsViewPager.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dataist != null) {
            try {
                mFileUtils.saveTxtFile(Common.getDialImageDirPath(),
                        Common.mTxtFileName, dataist.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rotation runs only when an adapter exists, showing was asked for and no digits are typed; in
     * every other case the timer is stopped.
     */
    private void showAds(boolean isShow) {
        if (mAdsViewPagerAdapter != null && isShow && (metCallNum.getText().toString().length() == 0 )) {
            mDialAdsViewPager.setVisibility(View.VISIBLE);
            startPlay();
        } else {
            mDialAdsViewPager.setVisibility(View.VISIBLE);
            stopPlay();
        }
    }

    /**
     * Builds an XML body of type advertising_word carrying the agent id and the user's phone;
     * RequestTask delivers the reply string to postExecute.
     */
    private void request_ads_word() {
        String method = "POST";
        String submitQueryText = Common.submitQueryTextPath();
        Log.i(TAG,"submitQueryText = "+submitQueryText,true);
        String bodyStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" // xml部分
                + "<data>" + "<type>advertising_word</type>" + "<uid>" + agent
                + "</uid>" + "<phone>" + Common.myPhone + "</phone>" + "</data>";

        RequestTask ads_word_request = new RequestTask(this,
                submitQueryText,bodyStr, method,getActivity());
        ads_word_request.execute();
    }

    private void request_advert(){
        // The cache of the queue is cleared, so the ad list is always fetched fresh instead
        // of coming from an earlier response.
        mQueue.getCache().clear();
        // The XML body of type dial_pic comes from the getBody override below. Status 1 passes the
        // data array to getAdsFromLocal, which shows and caches it. Any other status, when ads are
        // showing, deletes the cache file, empties both lists, sets an empty adapter so the old
        // pages leave the pager, hides it and forgets the adapter. A parse error hides the whole
        // carousel container, and a network error changes nothing, so the cached ads remain.
        String url = Common.submitQueryPicPath();
        Log.i(TAG,"submitQueryPicPath = "+url,true);
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(Request.Method.POST, url , null
                        , new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG,"onResponse:"+response.toString(),true);
                        try {
                            if (response != null && (response.getInt("status") == 1)) {
                                JSONArray dataArray = response.getJSONArray("data");
                                getAdsFromLocal(dataArray);
                                Log.i(TAG,"广告信息 = "+dataArray.toString(),true);
                            } else {
                                if (mAdsViewPagerAdapter != null){
                                    mFileUtils.deleteFile(Common.getDialImageDirPath()+"/"+Common.mTxtFileName);
                                    mImageToUrls.clear();
                                    mImageUrls.clear();
                                    Log.i(TAG, "mImageUrls" + mImageUrls.toString(), true);
                                    mAdsViewPagerAdapter = new AdsViewPagerAdapter(mImageUrls, mImageToUrls, getActivity());
                                    mDialAdsViewPager.setAdapter(mAdsViewPagerAdapter);
                                    mDialAdsViewPager.setPageTransformer(true, new SimplePageTransform());
                                    mDialAdsViewPager.setVisibility(View.GONE);
                                    mAdsViewPagerAdapter = null;
                                } else {
                                    mDialAdsViewPager.setVisibility(View.INVISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ll_lunbo.setVisibility(View.INVISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }){
            @Override
            public byte[] getBody() {
                // Encoded as UTF-8, with the platform default charset used only if that encoding
                // throws.
                String params = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "<data>" + "<type>dial_pic</type>" + "<uid>" + agent+ "</uid>" + "<phone>" + Common.myPhone + "</phone>" + "</data>";
                Log.i(TAG,"submitQueryPicPath = "+params,true);
                try {
                    return params.getBytes("utf-8");
                } catch (Exception uee) {
                    return params.getBytes();
                }
            }
        };

        mQueue.add(jsonObjectRequest);
    }

    private void getMessage(){
        // With a null body this JsonObjectRequest is sent as a GET. State "1" with a positive
        // count shows the badge and count, and a non-empty icon address loads that icon; a zero
        // count or an empty icon address hides the whole title-right area. Other states change
        // nothing, a JSON error hides the area and a network error shows it.
        String message_url = Common.submitMessageCount()+"&aid="+agent+"&uid="+Common.mUserId;
        Log.i(TAG, "getMessage url= " + message_url, true);
        JsonObjectRequest mMessageRequest = new JsonObjectRequest(message_url, null
                ,new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Log.i(TAG, "getMessage = " + response.toString(), true);
                            if (response.getString("state").equals("1")) {
                                if (response.getInt("count") > 0){
                                    fl_title_right.setVisibility(View.VISIBLE);
                                    tv_message.setText(response.getInt("count")+"");
                                    String url = response.getString("img");
                                    if (url.length() > 0){
                                        ImageDownLoader imageDownLoader = new ImageDownLoader(
                                                mivMessage.getContext());
                                        // A bitmap returned right away is used at once, otherwise
                                        // the default message icon is set; the listener also sets
                                        // the icon whenever the downloader invokes it.
                                        Bitmap bitmap = imageDownLoader.downloadImage(
                                                Common.getDialImageDirPath(), url,
                                                new ImageDownLoader.onImageLoaderListener() {

                                                    @Override
                                                    public void onImageLoader(Bitmap bitmap,
                                                                              String url) {
                                                        @SuppressWarnings("deprecation")
                                                        Drawable drawable = new BitmapDrawable(
                                                                mivMessage.getResources(),
                                                                bitmap);
                                                        mivMessage.setBackgroundDrawable(drawable);
                                                    }
                                                });
                                        if (bitmap != null) {
                                            @SuppressWarnings("deprecation")
                                            Drawable drawable = new BitmapDrawable(mivMessage.getResources(), bitmap);
                                            mivMessage.setBackgroundDrawable(drawable);
                                        } else {
                                            mivMessage.setBackgroundResource(R.drawable.nav_bar_messages);
                                        }
                                    } else {
                                        fl_title_right.setVisibility(View.GONE);
                                    }
                                } else {
                                    fl_title_right.setVisibility(View.GONE);
                                }

                            }

                        } catch (JSONException e) {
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

        mQueue.add(mMessageRequest);
    }

    /**
     * Showing slides the call bar in, hides the carousel container and reveals the matched list
     * and the typed number. Hiding reverses each of these and also empties the filtered list, so
     * stale matches are not left in it.
     */
    private void showDialCallBar(boolean isShow) {

        if (isShow){
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.translucent_upin);
            mDialCallBar.startAnimation(animation);
            mDialCallBar.setVisibility(View.VISIBLE);
            ll_lunbo.setVisibility(View.GONE);
            mCallLogListView.setVisibility(View.VISIBLE);
            tv_call_num.setVisibility(View.VISIBLE);

        }else {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.translucent_downout);
            mDialCallBar.startAnimation(animation);
            mDialCallBar.setVisibility(View.GONE);
            ll_lunbo.setVisibility(View.VISIBLE);
            mCallLogListView.setVisibility(View.GONE);
            tv_call_num.setVisibility(View.GONE);
            if(NewmCallLogList.size() > 0){
                NewmCallLogList.clear();
            }
        }
    }

    /**
     * Input stops at 13 characters: a 12-character number still takes one more digit, and a
     * 13-character number ignores the key. The list is filtered again on every digit, and the call
     * bar appears only with the first one, so it is animated in just once.
     */
    private void inputPhoneNum(String num){
        String phoneNum = metCallNum.getText().toString();
        if(phoneNum.length() > 12)
            return;
        showMarquee(false);
        phoneNum = phoneNum + num;
        metCallNum.setText(phoneNum);
        tv_call_num.setText(phoneNum);
        SearchPhone(phoneNum);
        mCallLogAdapter.notifyDataSetChanged();
        if(phoneNum.length() == 1) {
            showDialCallBar(true);
        }

    }

    /**
     * Matches by substring on the normalized number, so typing "234" matches an entry whose
     * normalized number is "12345678". The filtered list is rebuilt from scratch each time,
     * preserving the call-log order.
     */
    private void SearchPhone(String phoneNum){
        if(NewmCallLogList.size() > 0){
           NewmCallLogList.clear();
        }
        int count = mCallLogList.size();
        for(int i=0; i<count; i++){
            if(mCallLogList.get(i).getPhone1().contains(phoneNum))
                NewmCallLogList.add(mCallLogList.get(i));
        }
    }

    /**
     * Removes the last character and filters again; when the number becomes empty the marquee
     * restarts and the call bar hides. An empty number is left untouched.
     */
    private void deletePhoneNum(){
        String phoneNum = metCallNum.getText().toString();
        if(phoneNum.length() > 0 ){
            phoneNum = phoneNum.substring(0,phoneNum.length()-1);
            metCallNum.setText(phoneNum);
            tv_call_num.setText(phoneNum);
            SearchPhone(phoneNum);
            mCallLogAdapter.notifyDataSetChanged();
            if(metCallNum.getText().length() == 0){
                showMarquee(true);
                showDialCallBar(false);
            }
            if (phoneNum.length() == 0){

            }
        }//将末尾的号码删除之后，重新去进行查询

    }

    /**
     * A TextView scrolls its marquee only while selected, so selection is what starts and stops
     * the scrolling.
     */
    private void showMarquee(boolean isShow){
        if( isShow ){
            this.mtvAdsMarquee.setSelected(true);
        } else {
            this.mtvAdsMarquee.setSelected(false);
        }
    }

    /**
     * Digit keys append their digit and play its tone; the delete key plays the "*" tone and the
     * settings key the "#" tone. The dial button saves the number to the shared call fields,
     * resets the input, then routes by the call_way preference: "0" opens CallingActivity, "1"
     * places a SIP call, "2" places a SIP call only on WiFi and otherwise opens CallingActivity,
     * and any other value opens SelectCallActivity.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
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
            case R.id.iv_dial_0:
                inputPhoneNum("0");
                playTone(mToneMap.get("0"));
                break;
            case R.id.iv_dial_del:
                deletePhoneNum();
                playTone(mToneMap.get("*"));
                break;
            case R.id.iv_dial_set:
                Intent dialSetintent = new Intent(getActivity(), DialSetActivity.class);
                startActivity(dialSetintent);
                getActivity().overridePendingTransition(R.anim.fling_in_right2left,
                        R.anim.fling_out_left2right);
                playTone(mToneMap.get("#"));
                break;
            case R.id.bt_dial:
                // The number is copied before the field is cleared, so routing below still has it.
                String callphone =metCallNum.getText().toString();
                Common.mCallPhone=callphone;
                Common.mCallAera=null;
                Common.mCallName=null;
                metCallNum.setText("");
                showDialCallBar(false);
                showMarquee(true);
                String type=mPreferences.getPreferenceStringValue("call_way");
                if (type.equals("0")) {
                    Intent callIntent = new Intent(getActivity(), CallingActivity.class);
                    startActivity(callIntent);
                    getActivity().overridePendingTransition(R.anim.fling_in_right2left,
                            R.anim.fling_out_left2right);
                } else if (type.equals("1")) {
                    SipCallHelp.placeCallWithOption(null, getActivity(), callphone);
                } else if (type.equals("2")) {
                    if (Common.checkWIFI(getActivity())) {
                        SipCallHelp.placeCallWithOption(null, getActivity(),callphone);
                    } else {
                        Intent callIntent = new Intent(getActivity(), CallingActivity.class);
                        startActivity(callIntent);
                        getActivity().overridePendingTransition(R.anim.fling_in_right2left,
                                R.anim.fling_out_left2right);
                    }

                } else {
                    Intent callIntent = new Intent(getActivity(), SelectCallActivity.class);
                    startActivity(callIntent);
                    getActivity().overridePendingTransition(R.anim.fling_in_right2left,
                            R.anim.fling_out_left2right);
                }
                break;
            case R.id.bt_dial_contact:
                MainActivity.getInstance().setCurrentFragment(4);
                break;
            case R.id.bt_dial_gone:
                showDialCallBar(false);
                break;
            case R.id.iv_title_right:
                Intent messageIntent = new Intent(getActivity(),
                        MessageAcitivity.class);
                // Request code 2 is what onActivityResult checks to refresh the badge afterwards.
                startActivityForResult(messageIntent, 2);
                break;
        }
    }


    /**
     * Filled in onCreate with each digit key's letters.
     */
    private HashMap<String,String> mNumberToAlpha = new HashMap<String,String>();

    /**
     * Receives the reply to request_ads_word. An empty reply is ignored; status "1" with data puts
     * the first item's content in the marquee and its title in the app title, any other status
     * clears both, and a parse error is only logged.
     */
    @Override
    public void postExecute(String paramString) {
        Log.i("CallLogFragment", "paramString = " + paramString, true);
        if (paramString == null || paramString.length() == 0) {
            return;
        }
        try {
            JSONObject jsonOb = new JSONObject(paramString);
            if (jsonOb.getString("status").equals("1")) {
                JSONArray data = jsonOb.getJSONArray("data");
                if (data.length() > 0) {
                    JSONObject jsonObject = data.getJSONObject(0);
                    String content = jsonObject.getString("content");
                    Log.i(TAG, "content = " + content, true);
                    cu_tv_ads_marquee.setText(content);
                    appTitle.setText(jsonObject.getString("title"));
                }
            } else {
                cu_tv_ads_marquee.setText("");
                appTitle.setText("");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 2){
            getMessage();
        }
    }
}
