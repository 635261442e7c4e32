/*
 * Lists the device call log with repeated numbers merged. After the view is created it starts a
 * CursorLoader over CallLog.Calls. onLoadFinished turns the cursor into one CallLogInfo per
 * distinct raw number, counting the repeats, and hands the list to a new CallLogAdapter. Tapping a
 * row copies the contact into static Common fields, then dials according to the "call_way" value
 * from the Preferences created in onActivityCreated. The last created instance is kept in a static
 * field so that other code can reach it through getInstance().
 */
package com.evmelin.lcgg.UI.main;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evmelin.lcgg.R;
import com.evmelin.lcgg.UI.activity.CallingActivity;
import com.evmelin.lcgg.UI.activity.SelectCallActivity;
import com.evmelin.lcgg.adapter.CallLogAdapter;
import com.evmelin.lcgg.mode.CallLogInfo;
import com.evmelin.lcgg.mode.ContactInfo;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Log;
import com.evmelin.lcgg.tools.Preferences;
import com.evmelin.lcgg.tools.SipCallHelp;
import com.evmelin.lcgg.tools.Utils;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * 通话记录界面
 */

public class CallLogFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Set in onCreate and never cleared, so getInstance() returns null before the first onCreate
	 * and afterwards returns the most recently created fragment.
	 */
	private static CallLogFragment mInstance; //定义一个全局变量
	private static final String TAG = "CallLogFragment"; //fragment的名称
	private View mView;
	private ListView mCallLogListView; //用户的通话记录列表
	private CallLogAdapter mCallLogAdapter;
	private ArrayList<CallLogInfo> mCallLogList = new ArrayList<CallLogInfo>();
	private int CALLLOG_LOADER_MANAGER_ID = 1000; //加载器的id，提供查询
	private LoaderManager mLoaderManager;
	private Preferences mPreferences;


	/**
	 * fragment第一次被创建时回调.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInstance = this;
	}

	/**
	 * Activity创建页面自己的UI部分.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The inflated view is cached across view recreation. If it is still attached to an old
		// parent it is detached first, because a View can have only one parent and adding it again
		// would throw.
		if (mView == null) {
			mView = inflater.inflate(R.layout.activity_tab_calllog, null);
		}else if (mView.getParent() != null) {
			ViewGroup vp = (ViewGroup) mView.getParent();
			vp.removeView(mView);
		}
		return mView;
	}

	/**
	 * UI创建完成之后，创建数据加载器
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// mCallLogListView is non-null once initView has run, so with the cached view the list
		// lookup and the loader setup happen only once per fragment instance.
		if(mCallLogListView == null){
			initView();
			//查询数据，参数
			mLoaderManager = getLoaderManager();
			mLoaderManager.initLoader(CALLLOG_LOADER_MANAGER_ID, null, this);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mPreferences = new Preferences(getActivity());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * 获取Fragment的实例，用实例加载该页面
	 */
	public static CallLogFragment getInstance() {
		return mInstance;
	}

	//初始化页面控件
	private void initView() {
		// The list is found through the activity's view tree rather than mView, so it only
		// resolves once this fragment's layout is attached there.
		mCallLogListView = (ListView) getActivity().findViewById(R.id.lv_calllog);
		initListener(); //设置监听器
	}

	//设置监听器
	private void initListener() {
		//选择通话记录列表中的项，进入到选择的通话方式进行拨打
		mCallLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ContactInfo info = (ContactInfo) parent.getAdapter().getItem(position);
				// No intent extras are passed to the call screens, so the chosen contact travels
				// only through these Common fields.
				Common.mCallName = info.getName();
				Common.mCallAera = info.getPhoneAera();
				Common.mCallPhone = info.getPhone1();

				// The preference picks the dial path. "0" opens the SIM call screen, "1" places a
				// network call through SipCallHelp, and "2" uses the network only when
				// Common.checkWIFI is true and the SIM otherwise. Any other value opens
				// SelectCallActivity so the user can choose.
				final String type = mPreferences.getPreferenceStringValue("call_way");
				if(type.equals("0")){
					//直接从SIM卡拨打
					Intent intent = new Intent(getActivity(), CallingActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
				}else if(type.equals("1")){
					//从网络光拨
					SipCallHelp.placeCallWithOption(null, getActivity(), info.getPhone1());
				}else if(type.equals("2")){
					if(Common.checkWIFI(getActivity())) {
						//如果连的WIFI，则使用网络光拨拨打电话
						SipCallHelp.placeCallWithOption(null, getActivity(), info.getPhone1());
					}else{
						//从SIM卡拨打电话
						Intent intent = new Intent(getActivity(), CallingActivity.class);
						startActivity(intent);
						getActivity().overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
					}
				}else{
					//显示选择通话方式Dialog
					Intent intent = new Intent(getActivity(), SelectCallActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){

		}
	}

	/**
	 * 查询数据库相关代码
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i("onCreateLoader","id = "+id, true);
		CursorLoader cursorLoader = new CursorLoader(getActivity());
		// Every row of the system call log is loaded with no selection. DEFAULT_SORT_ORDER is
		// newest first, so the first row seen for a number is its latest call, and that row's
		// details are the ones kept.
		cursorLoader.setUri(CallLog.Calls.CONTENT_URI); //数据库的Uri
		//让系统去查询的表的字段
		String [] projection = new String[]{
				CallLog.Calls._ID,
				CallLog.Calls.DATE, //时间
				CallLog.Calls.NUMBER, //电话号码
				CallLog.Calls.CACHED_NAME,  //通话记录名
				CallLog.Calls.TYPE };   //通话类型
		//设置字段
		cursorLoader.setProjection(projection);
		//设置排序方式，按时间
		cursorLoader.setSortOrder(CallLog.Calls.DEFAULT_SORT_ORDER);
		return cursorLoader;
	}

	/**
	 * 查询结束结束，从数据库中取数据并显示在页面上
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.i("onLoadFinished","id = "+loader.getId(), true);
		// The old list is cleared first, so an empty result empties the list on screen too.
		mCallLogList.clear();
		// A row is kept only if it has a number whose cleaned form from Utils.analysePhoneNumber
		// is at least 7 characters long, so empty numbers and short codes are dropped.
		while(cursor.moveToNext()){
			CallLogInfo info = new CallLogInfo();
			String phone2 = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
			if(null != phone2 && phone2.length() != 0){
				//出去通话记录中的特殊字符
				String phone1 = Utils.analysePhoneNumber(phone2);
				if (phone1.length() >= 7) {
					String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
					info.setName(name);
					info.setPhone1(phone1);
					info.setPhone2(phone2);
					info.setCallLogType(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE)));
					info.setCalltime(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)));

					//判断是否存在通话记录，有的话通话次数+1
					boolean isExistPhone = false;
					// Merging is keyed on the raw number, not the cleaned one, so two rows that
					// differ only in formatting stay separate. For rows A,B,A the list becomes A,B
					// and A's call count goes up by one. The scan is linear for each cursor row.
					for (int i = 0; i < mCallLogList.size(); i++) {
						String callPhone = mCallLogList.get(i).getPhone2();
						if (callPhone.equals(phone2)) {
							int callCount = mCallLogList.get(i).getCallCount();
							callCount += 1;
							mCallLogList.get(i).setCallCount(callCount);
							isExistPhone = true;
							break;
						}
					}
					if (!isExistPhone) {
						mCallLogList.add(info);
					}
				}
			}
		}

		// A new adapter is built on every load, including the reloads CursorLoader makes when the
		// call log changes, so the list shows the latest full query.
		mCallLogAdapter = new CallLogAdapter(getActivity(),mCallLogList);
		mCallLogListView.setAdapter(mCallLogAdapter); //设置数据到通话记录列表显示
	}

	/**
	 * Nothing is released here, because the adapter holds CallLogInfo objects filled from the
	 * cursor rather than the cursor itself.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
