/*
 * A "more"/account tab of the app: a grid of rows that open other screens, a logout that clears
 * the stored SIP accounts and credentials, and an in-app update check that downloads and installs
 * a new APK. On each view creation it posts an XML query whose reply shows or hides the title-bar
 * service-call button and stores the service phone and website in preferences, which the click
 * handlers read later. The update flow runs through two asynchronous tasks that both report to
 * postExecute; requestType, set just before each task starts, tells that method which result it is
 * handling. mProgressDialog is shared by both steps of that flow.
 */
package com.evmelin.lcgg.UI.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.MainActivity;
import com.evmelin.lcgg.R;
import com.evmelin.lcgg.UI.activity.AbountActivity;
import com.evmelin.lcgg.UI.activity.ChangePasswordActivity;
import com.evmelin.lcgg.UI.activity.DialSetActivity;
import com.evmelin.lcgg.UI.activity.ErweimaActivity;
import com.evmelin.lcgg.UI.activity.ExplainActivity;
import com.evmelin.lcgg.UI.activity.InviteActivity;
import com.evmelin.lcgg.UI.activity.LoginActivity;
import com.evmelin.lcgg.UI.activity.MyAccountActivity;
import com.evmelin.lcgg.UI.activity.OpenUrlActivity;
import com.evmelin.lcgg.UI.activity.PayCardActivity;
import com.evmelin.lcgg.UI.activity.SelectCallActivity;
import com.evmelin.lcgg.UI.activity.SystemActivity;
import com.evmelin.lcgg.csipsimple.api.SipProfile;
import com.evmelin.lcgg.csipsimple.utils.Log;
import com.evmelin.lcgg.request.DownLoadAPK;
import com.evmelin.lcgg.request.RequestTask;
import com.evmelin.lcgg.request.RequestTaskInterface;
import com.evmelin.lcgg.request.UpdateProcessInterface;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.ParseXML;
import com.evmelin.lcgg.tools.Preferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment4 extends Fragment implements android.view.View.OnClickListener,RequestTaskInterface,UpdateProcessInterface
{
	private TextView mTitle,mtvServiceCall;
	private ImageView iv_title_left;
	private View mView;
	/**
	 * Selects the branch of postExecute: 1 while the version check runs, 2 once the APK download
	 * starts; 0 until the first update click, and it is not reset afterwards.
	 */
	private int requestType=0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// The inflated view is kept across view recreations; on reuse it is removed through its
		// root view before being returned again. initView runs every time, so listeners are
		// re-bound and the info request is sent again.
		if (mView == null) 
		{
			mView = inflater.inflate(R.layout.activity_tab_more, container,
					false);
		} 
		else 
		{
			ViewGroup vp = (ViewGroup) mView.getRootView();
			vp.removeView(mView);
		}
		
		initView();
		
		return mView;
	}
	/**
	 * The request queue is created only once per fragment instance, while the Preferences wrapper
	 * is rebuilt on each call.
	 */
	private void initView()
	{
		mPreferences = new Preferences(getActivity());
		if (mRequestQueue == null)
		{
			mRequestQueue = Volley.newRequestQueue(getActivity());
		}
		mView.findViewById(R.id.rlyt_balance).setOnClickListener(this);
		mView.findViewById(R.id.rlyt_setpwd).setOnClickListener(this);
		mView.findViewById(R.id.rlyt_recommend).setOnClickListener(this);
		mView.findViewById(R.id.rlyt_explain).setOnClickListener(this);
		mView.findViewById(R.id.rlyt_about).setOnClickListener(this);
		mView.findViewById(R.id.rlyt_exit).setOnClickListener(this);
		mView.findViewById(R.id.rlyt_setdial).setOnClickListener(this);
		mView.findViewById(R.id.rlyt_new).setOnClickListener(this);
		mView.findViewById(R.id.rlyt_hezuo).setOnClickListener(this);
		mView.findViewById(R.id.rlyt_recharge).setOnClickListener(this);
		mView.findViewById(R.id.rlyt_share).setOnClickListener(this);
		mView.findViewById(R.id.rlyt_update).setOnClickListener(this);
		mView.findViewById(R.id.rlyt_website).setOnClickListener(this);
		mView.findViewById(R.id.rlyt_mingpian).setOnClickListener(this);
		mView.findViewById(R.id.rlyt_flow_recharge).setOnClickListener(this);
		
		
		mTitle = (TextView) mView.findViewById(R.id.tv_title);
		mTitle.setText("我的");
		mtvServiceCall = (TextView) mView.findViewById(R.id.tv_title_right);
		mtvServiceCall.setOnClickListener(this);
		// The service-call button's visibility is decided only when this reply arrives; until then
		// it keeps whatever state the layout gives it.
		request_more_info();
		MoreFragment2.request_icon_content(getActivity(), mPreferences);
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) 
		{
		
		case R.id.rlyt_about:

			Intent intent = new Intent(getActivity(),
					AbountActivity.class);
			startActivity(intent);
		break;
		
		case R.id.rlyt_balance:
			intent = new Intent(getActivity(),
					MyAccountActivity.class);
			startActivity(intent);
		break;
		
		case R.id.rlyt_exit:
			
			ArrayList<SipProfile> accounts = new ArrayList<SipProfile>();
			String[] args = {
					SipProfile.FIELD_ID, 
					SipProfile.FIELD_ACC_ID,
					SipProfile.FIELD_ACTIVE, 
					SipProfile.FIELD_DISPLAY_NAME,
					SipProfile.FIELD_WIZARD, 
					SipProfile.FIELD_USERNAME
					};
			// Only the listed columns are loaded; the list is needed only to check whether any
			// account exists.
			accounts = SipProfile.getAllProfiles(getActivity(), false,args);
			
			
			// With at least one profile, every account is removed from the SIP service and all
			// account rows are deleted; a failure there is printed and logout still goes ahead.
			if(accounts != null && accounts.size() > 0)
			{
				try {
					MainActivity.getInstant().mISipService.removeAllAccounts();
					getActivity().getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			// Runs whether or not any SIP account existed.
			loginout();
		break;
		
		case R.id.rlyt_explain:
			
			intent = new Intent(getActivity(),
					ExplainActivity.class);
			startActivity(intent);
		break;

		case R.id.rlyt_recommend:
			
			intent = new Intent(getActivity(),
					InviteActivity.class);
			startActivity(intent);
		break;
		
		case R.id.rlyt_setdial:
			
			intent = new Intent(getActivity(),
					DialSetActivity.class);
			startActivity(intent);
		break;
		
		case R.id.rlyt_setpwd:
			
			intent = new Intent(getActivity(),
					ChangePasswordActivity.class);
			startActivity(intent);
		break;
		
		case R.id.rlyt_flow_recharge:
			
			intent = new Intent(getActivity(),
					OpenUrlActivity.class);
			intent.putExtra("title", "流量充值");
			intent.putExtra("url",Common.mUrl + "net/net_pay.php?action=pay_send&webid=2");
			
			startActivity(intent);
		break;
		
		case R.id.rlyt_hezuo:
			
			intent = new Intent(getActivity(),
					OpenUrlActivity.class);
			intent.putExtra("title", "");
			// The URL comes straight from the preference stored under the key "4"; the page opens
			// with an empty title.
			intent.putExtra("url",mPreferences.getPreferenceStringValue("4"));
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.fling_in_right2left,R.anim.fling_out_left2right);
			
		break;

		case R.id.rlyt_recharge:
			
			intent = new Intent(getActivity(),
					PayCardActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.fling_in_right2left,R.anim.fling_out_left2right);
			
		break;
		
		case R.id.rlyt_website:
			
			String url = mPreferences.getPreferenceStringValue("web_site");
			// The website preference is set or cleared by request_more_info; if no address is
			// stored, the click does nothing.
			if(url == null)
			{
				return;
			}
			
			intent = new Intent(getActivity(),
					OpenUrlActivity.class);
			intent.putExtra("title","官网");
			intent.putExtra("url",url);
			startActivity(intent);
			
		break;

		case R.id.rlyt_mingpian:
			
			intent = new Intent(getActivity(),
					ErweimaActivity.class);
			startActivity(intent);
		break;

		case R.id.rlyt_update:
				
			checkUpdateAPK();
			
		break;
		
		case R.id.rlyt_new:
			
			intent = new Intent(getActivity(),
					SystemActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.fling_in_right2left,R.anim.fling_out_left2right);
			
		break;
		
		case R.id.tv_title_right:
			
			String phone = mPreferences.getPreferenceStringValue("service_call");
			// A null value means the server sent no service phone, and the click is ignored.
			if(phone == null)
			{
				return;
			}
			
			// The call name and number go to SelectCallActivity through static fields of Common,
			// not intent extras, so they are set before the activity starts.
			Common.mCallName = "客服电话";
			Common.mCallPhone = phone;
			intent = new Intent(getActivity(),
					SelectCallActivity.class);
			getActivity().startActivity(intent);
			
		break;
		}
	}
	
	/**
	 * Posts an XML body (see getBody) and reads an XML reply with ParseXML. Only a "Ret" of "0"
	 * changes anything; any exception, such as a missing "Ret" giving a null, is swallowed,
	 * leaving the view and preferences as they were.
	 */
	private void request_more_info()
	{
		// The whole Volley cache is cleared first, so this query is not answered from an earlier
		// cached reply.
		mRequestQueue.getCache().clear();
		String url = Common.submitQueryMoreInfoPath();
		
		StringRequest request = new StringRequest(Request.Method.POST, url, 
				new com.android.volley.Response.Listener<String>() 
		{
			@Override
			public void onResponse(String s) 
			{
				try {
					
					 String ret = ParseXML.parseResponseXML(s, "Ret");
					 if(ret.equals("0"))
					 {
						 String service_call = ParseXML.parseResponseXML(s, "service_call");
						 // A non-empty phone shows the button and stores it; a missing or empty
						 // one hides the button and stores null, which makes the title-right click
						 // a no-op.
						 if(service_call != null && service_call.length() > 0)
						 {
							 mtvServiceCall.setVisibility(View.VISIBLE);
							 mPreferences.setPreferenceStringValue("service_call", service_call);
							 
						 }
						 else
						 {
							 mtvServiceCall.setVisibility(View.GONE);
							 mPreferences.setPreferenceStringValue("service_call", null);
						 }
						 
						 // The website follows the same rule: non-empty is stored, otherwise null,
						 // which makes the website row ignore clicks.
						 String website = ParseXML.parseResponseXML(s, "website");
						 if(website != null && website.length() > 0)
						 {
							 mPreferences.setPreferenceStringValue("web_site",website);
						 }
						 else
						 {
							 mPreferences.setPreferenceStringValue("web_site",null);
						 }
					 }
					
				} catch (Exception e) {
				}
			}
		},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(
							VolleyError volleyError) {
						
					}
				}) {
			@Override
			public byte[] getBody() {
				byte[] b = null;
				String requestParam = "";

				requestParam = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>more_info</type><uid>"
						+ Common.mInfoId
						+ "</uid><phone>"
						+ Common.myPhone
						+ "</phone></data>";

				// UTF-8 matches the encoding declared in the XML header; the platform default is
				// used only if that encoding is rejected.
				try {
					b = requestParam.getBytes("utf-8");
				} catch (Exception e) {
					b = requestParam.getBytes();
				}
				return b;
			}
		};

		mRequestQueue.add(request);
	}
	
	private ProgressBar mProgressBar;
	/**
	 * Holds first the "processing" dialog of the version check and later the download progress
	 * dialog, so each postExecute branch dismisses whichever one is current.
	 */
	private AlertDialog mProgressDialog;
	private String mAPKUrlPath = "";
	
	private void checkUpdateAPK()
	{
		mProgressDialog = ProgressDialog.show(getActivity(), "提示", "系统正在处理，请稍后…", false,false);
		// It is created non-cancelable and then made cancelable, so the user can close it with
		// back while the check runs.
		mProgressDialog.setCancelable(true);
		
		requestType = 1;
		// The version is sent as the digits-only number from getVersion, e.g. versionName "2.1.5"
		// adds "215" followed by "&agent_name=" and the app's app_name_py string.
		String url = Common.submitUpdatePath()+getVersion()+"&agent_name="+getString(R.string.app_name_py);
		Log.i("checkUpdateAPK_url", url);
		RequestTask _RequestTask = new RequestTask(this, url,"", "POST",getActivity());
		_RequestTask.execute();
	}
	
	/**
	 * Turns versionName into an int by removing every dot: "1.0.3" becomes 103. Any failure, such
	 * as a name with other non-digit characters, is printed and gives 0.
	 */
	private int getVersion()
	{  
		int versionCode = 0;  
		try 
		{  
			PackageManager manager = getActivity().getPackageManager();  
			PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);  
			String version = info.versionName;  
			versionCode = Integer.valueOf(version.replace(".", ""));
		} catch (Exception e) 
		{  
			e.printStackTrace();  
		}
		
		return versionCode;
    }
	
	private void showUpdateVersionDialog()
	{
		new AlertDialog.Builder(getActivity()).setTitle("软件更新").setMessage("检查到新的版本,是否更新") // 设置更新说明
			.setPositiveButton("更新", new DialogInterface.OnClickListener() { // 设置更新按钮
						
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						// showUpdateDialog must run before downloadAPK: it sets mProgressBar,
						// which processUpate writes to, and replaces mProgressDialog so the
						// download branch of postExecute closes the progress dialog.
						dialog.dismiss(); // 关闭当前Dialog
						showUpdateDialog();
						downloadAPK();
				}
			}) 
			.setNegativeButton("暂不更新", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			}).show();
	}
	
	private void downloadAPK()
	{
		requestType = 2;
		// mAPKUrlPath is filled only from a version-check reply; with an empty path no download
		// starts, but requestType is already 2.
		if(mAPKUrlPath.length() > 0)
		{
			DownLoadAPK downLoadAPK = new DownLoadAPK(this, mAPKUrlPath,this,getActivity());
			downLoadAPK.execute();
		}
	}
	
	private void showUpdateDialog()
	{
		View v = LayoutInflater.from(getActivity()).inflate(R.layout.update_probar, null);
		mProgressBar = (ProgressBar)v.findViewById(R.id.progressBar1);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// The trailing spaces in the title are part of the dialog title text.
		builder.setTitle("正在更新...                              ").setView(v);
		mProgressDialog = builder.create();
		mProgressDialog.show();
	}
	
	/**
	 * Receives results from both the version check and the download; the two if blocks are
	 * independent, and only the one matching requestType runs.
	 */
	@Override
	public void postExecute(String paramString) 
	{
		if(requestType == 1)
		{
			if(mProgressDialog != null)
			{
				mProgressDialog.dismiss();
			}
			
			// An empty or null reply from the version check means no update is available.
			if(paramString == null || paramString.length() == 0)
			{
				Toast.makeText(getActivity(), "当前是最新版本", Toast.LENGTH_LONG).show();
				return;
			}
			
			try {
				JSONObject json = new JSONObject(paramString);
				// The reply must be JSON with a "url" key; if it is missing or the JSON is
				// invalid, the catch reports the app as up to date instead of offering an update.
				mAPKUrlPath = json.getString("url");
				showUpdateVersionDialog();
				
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "当前是最新版本", Toast.LENGTH_LONG).show();
			}
		}
		
		if(requestType == 2)
		{
			if(mProgressDialog != null)
			{
				mProgressDialog.dismiss();
			}
			// Expected download location: the external storage root plus Common.mApkName. Here
			// paramString is the local path of the downloaded file.
			String apkPath = Environment.getExternalStorageDirectory()
					+ "/" + Common.mApkName;
			// Installation is offered only when the downloaded archive carries the same signatures
			// as the installed app; any lookup failure counts as a mismatch and shows the failure
			// toast.
			if (!isSignedLikeThisApp(paramString))
			{
				Toast.makeText(getActivity(), "更新失败", Toast.LENGTH_LONG).show();
				return;
			}
			// A file at the expected external path is handed straight to the installer; any other
			// path is first made world-readable with chmod 644.
			if (paramString.equals(apkPath))
			{
				// 安装程序
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(paramString)),
						"application/vnd.android.package-archive");
				startActivity(intent);
			} else 
			{
				// 否则给予安装权限
				String str[] = { "chmod", "644", paramString };
				ProcessBuilder builder = new ProcessBuilder(str);
				try {
					// The installer starts only after chmod finishes; an IOException or
					// interruption is printed and no install screen is shown.
					builder.start().waitFor();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(
							Uri.fromFile(new File(paramString)),
							"application/vnd.android.package-archive");
					startActivity(intent);
				} catch (IOException | InterruptedException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Returns true only if the archive's signatures can be read, are non-empty and equal the
	 * installed package's signatures in the same order, element by element. A missing archive,
	 * absent signatures or any exception gives false.
	 */
	private boolean isSignedLikeThisApp(String apkPath)
	{
		try
		{
			PackageManager manager = getActivity().getPackageManager();
			PackageInfo archive = manager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			PackageInfo installed = manager.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null)
			{
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Writes the download progress to the bar that showUpdateDialog inflated, so it depends on
	 * that dialog having been shown first.
	 */
	@Override
	public void processUpate(int paramInt) {
		mProgressBar.setProgress(paramInt);
	}
	private RequestQueue mRequestQueue;
	private Preferences mPreferences;
	
	/**
	 * Sends a GET with the user id to the logout endpoint on a new Volley queue, separate from
	 * mRequestQueue.
	 */
	private void loginout()
	{
		RequestQueue mQueue = Volley.newRequestQueue(getActivity());
		String url = Common.mUrl + "szdh/userlogout.php?id=" + Common.mUserId;
		android.util.Log.i("JsonObjectRequest",url);
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
				url, null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						try {
							android.util.Log.i("JsonObjectRequest",response.toString());
							// Only a "state" of 1 signs the user out; any other state, or a reply
							// without "state", leaves the user on this screen with no message.
							if (response.getInt("state") == 1) 
							{
								android.util.Log.i("JsonObjectRequest",response.toString());
								Preferences p = new Preferences(getActivity());
								// Phone and password are cleared to null but the SIP account to an
								// empty string, then the login screen opens and the main activity
								// is finished.
								p.setPreferenceStringValue("my_phone", null);
								p.setPreferenceStringValue("my_password", null);
								p.setPreferenceStringValue("sip_account", "");
								Intent intent = new Intent(getActivity(),
										LoginActivity.class);
								startActivity(intent);
								MainActivity.getInstance().finish();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(getActivity(),"退出失败，请检查网络",Toast.LENGTH_SHORT).show();

					}
				});
		
		mQueue.add(jsonObjectRequest);
	}
}
