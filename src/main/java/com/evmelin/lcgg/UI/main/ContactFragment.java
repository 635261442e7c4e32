/*
 * Shows the phone contacts as an alphabetical list with a search box, an A–Z side index and a
 * floating letter hint. A CursorLoader over phone data rows fills mContactInfoList in
 * onLoadFinished, which also rebuilds mAlphaIndex from each contact's sort key. Touching the side
 * index jumps the list to those positions and shows the letter in a TextView added directly to the
 * WindowManager; HideAlphaTask hides it 1.5 s later. Typing filters the full list into
 * mSearchContactInfoList and swaps in a search adapter, and clearing the text restores the main
 * adapter. A tap dials directly while search results exist and otherwise toggles that row's call
 * bar.
 */
package com.evmelin.lcgg.UI.main;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evmelin.lcgg.R;
import com.evmelin.lcgg.UI.activity.CallingActivity;
import com.evmelin.lcgg.UI.activity.SelectCallActivity;
import com.evmelin.lcgg.UI.widget.AlphaView;
import com.evmelin.lcgg.adapter.ContactAdapter;
import com.evmelin.lcgg.mode.ContactInfo;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Log;
import com.evmelin.lcgg.tools.Preferences;
import com.evmelin.lcgg.tools.SipCallHelp;
import com.evmelin.lcgg.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * 通讯录界面
 */

public class ContactFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	private View view; //当前Fragment的视图
	private String TAG = "ContactFragment";
	private ListView mListView; //通讯录界面的通讯人名单
	private TextView mTitle, mtvShowAlpha;
	private ArrayList<ContactInfo> mContactInfoList = new ArrayList<ContactInfo>();
	private EditText metSearch; //搜索栏面
	private LoaderManager mLoaderManager;
	/**
	 * Each fragment has its own LoaderManager, so reusing the id 1000 from the call log tab does
	 * not clash.
	 */
	private int CONTACT_LOADER_MANAGER_ID = 1000;
	private ContactAdapter mContactAdapter;
	private HideAlphaTask mHideAlphaTask;  //隐藏字母提示的任务
	private int mPosition = 0;
	private ImageView mAddContact, mivSearchDel; //增加联系人
	/**
	 * -1 means no row has its call bar open; otherwise this holds the one expanded position, so a
	 * tap on another row can close it.
	 */
	private int mPreClickPosition = -1; //上一次点击的项
	private ArrayList<ContactInfo> mSearchContactInfoList = new ArrayList<ContactInfo>();
	private AlphaView mAlphaView;   //就是那个A-Z
	/**
	 * Maps a first letter to the list position of the first contact with that letter; it stays
	 * empty until a load produces contacts.
	 */
	private HashMap<String,Integer> mAlphaIndex = new HashMap<String,Integer>();


	/**
	 * A no-argument Handler binds to the looper of the thread constructing the fragment, and that
	 * is where HideAlphaTask later runs.
	 */
	private Handler mHandler = new Handler();  //延时执行隐藏任务时使用

	/**
	 * fragment第一次被创建时回调.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A single reusable task instance lets removeCallbacks cancel a pending hide before a new
		// one is posted.
		mHideAlphaTask = new HideAlphaTask();
	}

	/**
	 * Activity创建页面自己的UI部分.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		if (view == null){
			view = inflater.inflate(R.layout.activity_tab_contact, null);
		}else{
			ViewGroup vp = (ViewGroup) view.getRootView();
			vp.removeView(view); // 将view从布局中移除
		}
		return view;
	}

	/**
	 * UI创建完成之后，创建数据加载器
	 */
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initView and the loader run once per fragment instance; later view recreations reuse the
		// cached view and the listeners already set on it.
		if (mListView == null) {
			//初始化控件
			initView();
			//查询数据，参数
			mLoaderManager = getLoaderManager();
			mLoaderManager.initLoader(CONTACT_LOADER_MANAGER_ID, null, this);  //参数从上往下依次是：id，loader对象的可选参数bundle，loader回调接口
			Log.i(TAG, "onViewCreated", true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The overlay was added straight to the WindowManager, outside the fragment's view tree,
		// so it would stay on screen if not removed here. The pending hide is cancelled first, and
		// removeViewImmediate takes the overlay away synchronously.
		mHandler.removeCallbacks(mHideAlphaTask);
		WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		windowManager.removeViewImmediate(mtvShowAlpha);
	}

	//初始化控件
	private void initView() {
		mListView = (ListView) getActivity().findViewById(R.id.lv_contact); //联系人列表控件
		// The letter hint is inflated with no parent because it becomes its own window, floating
		// over the activity independent of the list layout.
		mtvShowAlpha = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.widget_alpha, null);
		mtvShowAlpha.setVisibility(View.GONE);

		// FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE let key and touch input pass through the hint
		// to the windows below, so it never blocks the side index. TYPE_APPLICATION ties the hint
		// to this app's window.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(   //设置显示字母的属性
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);

		WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);  //在这个方法的时候将文字显示到windowmanager
		windowManager.addView(mtvShowAlpha, lp);

		// The title bar views belong to the hosting activity, so they are found through
		// getActivity() and relabelled for this tab.
		mTitle = (TextView) getActivity().findViewById(R.id.tv_title);  //设置联系人标题
		mTitle.setText("联系人");
		mAddContact = (ImageView) getActivity().findViewById(R.id.iv_title_right);  //添加联系人按钮
		mAddContact.setOnClickListener(this);
		mAddContact.setImageResource(R.drawable.bt_add);

		metSearch = (EditText) getActivity().findViewById(R.id.et_search);   // 搜索栏
		mivSearchDel = (ImageView) getActivity().findViewById(R.id.bt_search_del); //取消搜索
		mivSearchDel.setOnClickListener(this);
		mAlphaView = (AlphaView) getActivity().findViewById(R.id.alpha);  //字母列表
		initListener();
	}

	private void initListener() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// A non-empty result list means a search is active, so a tap dials at once. No
				// intent extras are passed, so the Common fields carry the chosen contact to the
				// call screens.
				if (mSearchContactInfoList.size() > 0) {
					ContactInfo info = (ContactInfo) parent.getAdapter().getItem(position);
					Common.mCallAera = info.getPhoneAera();
					Common.mCallName = info.getName();
					Common.mCallPhone = info.getPhone1();

					Preferences pre = new Preferences(getActivity());
					// "0" uses the SIM call screen and "1" a network call. "2" places a network
					// call on Wi-Fi and a SIM call otherwise. Any other value asks the user
					// through SelectCallActivity.
					final String type = pre.getPreferenceStringValue("call_way");
					if(type.equals("0")){
						//直接从SIM卡拨打
						Intent intent = new Intent(getActivity(), CallingActivity.class);
						startActivity(intent);
					}else if(type.equals("1")) {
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
						}
					}else{
						//显示弹出选择拨打方式的Dialog
						Intent intent = new Intent(getActivity(), SelectCallActivity.class);
						startActivity(intent);
					}

				} else {
					// Only one row stays expanded. Tapping a different row first closes the
					// previously expanded one, and tapping the same row just toggles it. For
					// example, open row 2 and then tap row 5: row 2 closes, row 5 opens and
					// mPreClickPosition becomes 5.
					if (mPreClickPosition >= 0 && mPreClickPosition != position) {
						//获取上一次点击的联系人
						ContactInfo it = (ContactInfo) parent.getAdapter().getItem(mPreClickPosition);
						if (it.isShowCallItem()) {
							//如果上一次点击的联系人处于展开拨号栏的状态，则将状态改为false
							it.setShowCallItem(false);
						}
					}
					//从列表中获取点击位置的联系人
					ContactInfo info = (ContactInfo) parent.getAdapter().getItem(position);
					info.setShowCallItem(!info.isShowCallItem() ? true : false);
					if (info.isShowCallItem()) {//当前项已展开，记录其位置
						mPreClickPosition = position;
					} else {
						mPreClickPosition = -1;
					}
					// Redrawing the rows makes the changed isShowCallItem flags visible.
					mContactAdapter.notifyDataSetChanged();//通知UI

				}
			}
		});

		//搜索栏监听器，监听搜索栏中字符的变化
		metSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each change reruns queryContact over the whole list and installs a fresh result
				// adapter. An empty query restores the main adapter and empties the result list,
				// which also switches taps back to expand mode.
				if (s.length() > 0) {  //有内容
					mivSearchDel.setVisibility(View.VISIBLE);  //显示清除按钮
					queryContact(s.toString());  //完成搜索功能
					ContactAdapter adapter = new ContactAdapter(getActivity(), mSearchContactInfoList, false);  //显示搜索结果
					mListView.setAdapter(adapter); //显示
				} else {
					mivSearchDel.setVisibility(View.GONE);
					mListView.setAdapter(mContactAdapter);
					mSearchContactInfoList.clear();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});


		//字母列表监听器
		mAlphaView.setOnTouchingAlphaChangedListener(new AlphaView.OnTouchingAlphaChangedListener() {

			@Override
			public void onTouchingAlphaChanged(String alpha) {
				// Before any contacts load the map is empty, so touches on the side index do
				// nothing, and the hint is not shown either.
				if(mAlphaIndex.size()==0) return;

				Integer index = mAlphaIndex.get(alpha);
				mtvShowAlpha.setText(alpha);
				mtvShowAlpha.setVisibility(View.VISIBLE);
				//1500毫秒后隐藏字母提示，期间再次触发则重新计时
				mHandler.removeCallbacks(mHideAlphaTask);
				mHandler.postDelayed(mHideAlphaTask,1500);

				Log.i(TAG, "显示选中的字母:" + index, true);

				// A letter with no contacts still shows the hint but leaves the list where it is,
				// because get returns null for it.
				if(index != null) {
					mListView.setSelection(index);
				}
			}
		});
	}

	//记录每个首字母在联系人列表中第一次出现的位置
	private void getConatctAlpha(List<ContactInfo> contactList){
		// Because the list is sorted by sort key, each letter's first index is where it first
		// differs from the previous item; e.g. keys A,A,B give A→0, B→2. Old entries are cleared
		// first, so a letter whose contacts are gone no longer moves the list.
		mAlphaIndex.clear();
		for(int i=0;i<contactList.size();i++){
			ContactInfo info = contactList.get(i);
			// Lookups use the letter string that AlphaView reports, so they only hit when
			// Utils.getFirstLetter returns the same form for the sort key.
			String alpha = Utils.getFirstLetter(info.getSortKey());

			//最上面的字母
			if(i==0){
				mAlphaIndex.put(alpha, i);
			}else{
				ContactInfo preInfo = contactList.get(i-1);
				String preAlpha = Utils.getFirstLetter(preInfo.getSortKey());
				if(!preAlpha.equals(alpha)){
					mAlphaIndex.put(alpha, i);
				}
			}

		}
	}


	/**
	 * A contact matches if the query occurs in its name, its number or its lowercase pinyin. It
	 * also matches if each query character equals, ignoring case, the first letter of the
	 * space-separated pinyin syllable at the same index. For example, with pinyin "zhang san" the
	 * query "zs" matches, since z fits zhang and s fits san. The query "zsx" is longer than the
	 * two syllables, so it fails that test.
	 */
	private void queryContact(String contact) {
		mSearchContactInfoList.clear();
		for (int i = 0; i < mContactInfoList.size(); i++) {
			ContactInfo info = mContactInfoList.get(i);
			String name = info.getName();
			String number = info.getPhone1();
			String pinYin = info.getPinYin().toLowerCase();

			boolean isResult = true;
			//判断输入的每个字符是否与拼音各字的首字母依次相同
			String [] alphas = pinYin.split(" ");
			// This length check keeps alphas[j] within bounds in the loop below.
			if(contact.length() > alphas.length)
			{
				isResult = false;
			}else{
				for(int j=0;j<contact.length();j++){
					String alpha = contact.substring(j, j+1);
					String str = Utils.getFirstLetter(alphas[j]);
					if(!alpha.toUpperCase().equals(str.toUpperCase())){
						isResult = false;
					}
				}
			}

			//姓名 号码 拼音 首字母相同，则加入显示列表
			if (name.contains(contact) ||
					number.contains(contact) ||
					pinYin.contains(contact.toLowerCase()) || isResult){
				mSearchContactInfoList.add(info);
			}

		}
	}

	/**
	 * Hides the floating letter. The side-index listener posts it with a delay, and onDestroy
	 * cancels any pending run.
	 */
	private class HideAlphaTask implements Runnable{

		@Override
		public void run() {
			mtvShowAlpha.setVisibility(View.GONE);
		}

	}

	/**
	 * 查询联系人
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Log.i("onCreateLoader","id = "+id, true);
		CursorLoader cursorLoader = new CursorLoader(getActivity());
		// Phone data rows are queried, so a contact with several numbers gives one row per number,
		// and each row that passes the length filter becomes its own entry. SORT_KEY_PRIMARY with
		// COLLATE LOCALIZED gives the order that getConatctAlpha relies on.
		cursorLoader.setUri(ContactsContract.CommonDataKinds.Phone.CONTENT_URI); //查询联系人的Uri
		String [] projection = new String[]{
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.DATA1,
				ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY,
				ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID };
		//设置字段
		cursorLoader.setProjection(projection);
		//设置排序方式
		cursorLoader.setSortOrder(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY+" COLLATE LOCALIZED asc");
		return cursorLoader;
	}

	/**
	 * 查询结束，将数据显示在页面上
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The old list is cleared only when the new cursor has at least one row, so an empty
		// result leaves the previous contacts and adapter in place.
		boolean isFirstMoveTo = false;
		while(cursor.moveToNext()){
			//首次取到数据时清空旧列表
			if(!isFirstMoveTo){
				mContactInfoList.clear();
				isFirstMoveTo = true;
			}

			//姓名和号码
			String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			if(null == name) { name = ""; }
			String phone1 = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));
			// The length is checked on the raw DATA1 string before cleaning, so formatting
			// characters count toward the 11. For example, "138 0000 0000" has 13 characters and
			// passes.
			if (null != phone1 && phone1.length() >= 11) {
				phone1 = Utils.analysePhoneNumber(phone1);
				String sortKey = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY));

				ContactInfo info = new ContactInfo();
				info.setName(name);
				info.setPhone1(phone1);
				// Pinyin is computed once per load so that queryContact can match on it without
				// recomputing on every keystroke.
				info.setPinYin(Utils.getPinYin(name));
				info.setSortKey(sortKey);
				mContactInfoList.add(info);
			}
		}

		// The adapter and letter index are rebuilt only when rows were read and at least one
		// number passed the filter; if every row is filtered out, nothing below runs.
		if (isFirstMoveTo) {
			if (mContactInfoList.size() > 0) {
				mContactAdapter = new ContactAdapter(getActivity(), mContactInfoList);
				mListView.setAdapter(mContactAdapter);
				// the new rows all start with their call bar closed
				mPreClickPosition = -1;
				getConatctAlpha(mContactInfoList);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()){
			// Clearing the text fires onTextChanged with an empty value, which restores the full
			// list and hides this button.
			case R.id.bt_search_del: //点击清除数据的X图标
				metSearch.setText("");
				break;
			case R.id.iv_title_right:  //点击添加联系人
				// ACTION_INSERT on Contacts.CONTENT_URI hands the new contact to the system
				// contacts editor. Any resulting change reaches this list through the loader's
				// reload.
				Intent insertIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				//执行插入动作
				getActivity().startActivity(insertIntent);
				break;
		}
	}



}
