/*
 * Screen of account and app options. Each tappable row in the layout is bound to a single onClick,
 * which opens another activity, signs out, dials the service number or checks for an app update.
 * On creation it also posts an XML info request. The service number and website from that reply
 * are cached in preferences and read later by the title-bar and website taps. The update path is a
 * two-step sequence that shares requestType, mProgressDialog and mAPKUrlPath: first a check whose
 * reply gives a download URL, then a download whose progress drives a bar and whose result is the
 * saved file, which is handed to the package installer. postExecute tells the two results apart
 * only through requestType, so that field must be set before each task starts.
 */
package com.evmelin.lcgg.UI.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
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
import com.evmelin.lcgg.UI.activity.SelectCallActivity;
import com.evmelin.lcgg.UI.activity.SystemActivity;
import com.evmelin.lcgg.csipsimple.api.SipProfile;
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

public class MoreFragment extends Activity implements View.OnClickListener, RequestTaskInterface, UpdateProcessInterface {
    private Preferences mPreferences;
    private TextView mTitle;
    private TextView mtvServiceCall;
    private RequestQueue mRequestQueue;
    /**
     * Chooses how postExecute reads its result: 1 for the version check, 2 for the APK download.
     * At 0, before either has run, postExecute does nothing.
     */
    private int requestType = 0;
    /**
     * Download URL taken from the version-check reply; downloadAPK starts nothing while it is
     * empty.
     */
    private String mAPKUrlPath = "";
    /**
     * Holds whichever dialog was shown last, either the version-check spinner or the download
     * progress dialog, so postExecute dismisses the one currently on screen.
     */
    private AlertDialog mProgressDialog;
    /**
     * Set by showUpdateDialog. processUpate writes into it, so the bar must exist before the
     * download reports progress.
     */
    private ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_tab_more);
        mPreferences = new Preferences(this);
        if(mRequestQueue == null){
            mRequestQueue = Volley.newRequestQueue(this);
        }
        // Drops any cached responses so the info request below is answered by the server and not
        // from the cache.
        mRequestQueue.getCache().clear();
        initView();
        request_more_info();
    }

    /**
     * Registers this activity as the click handler for every option row and for both title-bar
     * controls; onClick then dispatches on the view id.
     */
    private void initView() {
        findViewById(R.id.rlyt_balance).setOnClickListener(this);
        findViewById(R.id.rlyt_setpwd).setOnClickListener(this);
        findViewById(R.id.rlyt_recommend).setOnClickListener(this);
        findViewById(R.id.rlyt_explain).setOnClickListener(this);
        findViewById(R.id.rlyt_about).setOnClickListener(this);
        findViewById(R.id.rlyt_exit).setOnClickListener(this);
        findViewById(R.id.rlyt_setdial).setOnClickListener(this);
        findViewById(R.id.rlyt_new).setOnClickListener(this);
        findViewById(R.id.rlyt_hezuo).setOnClickListener(this);
        findViewById(R.id.rlyt_recharge).setOnClickListener(this);
        findViewById(R.id.rlyt_share).setOnClickListener(this);
        findViewById(R.id.rlyt_update).setOnClickListener(this);
        findViewById(R.id.rlyt_website).setOnClickListener(this);
        findViewById(R.id.rlyt_mingpian).setOnClickListener(this);
        findViewById(R.id.rlyt_flow_recharge).setOnClickListener(this);

        mTitle = (TextView) findViewById(R.id.tv_title);
        mTitle.setText("更多");

        // request_more_info shows or hides this right-hand title text, depending on whether a
        // service number came back.
        mtvServiceCall = (TextView)findViewById(R.id.tv_title_right);
        mtvServiceCall.setOnClickListener(this);

        ImageView imageView = (ImageView) findViewById(R.id.iv_title_left);
        imageView.setImageResource(R.drawable.ic_back);
        findViewById(R.id.iv_title_left).setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        // Most branches start an activity with the same right-to-left slide. The mingpian, update
        // and service-call branches use the default transition or none.
        switch (v.getId()) {
            case R.id.iv_title_left:
                MoreFragment.this.finish();
                break;
            case R.id.rlyt_about:
                Intent intent_about = new Intent(this, AbountActivity.class);
                startActivity(intent_about);
                overridePendingTransition(
                        R.anim.fling_in_right2left,
                        R.anim.fling_out_left2right);
                break;
            case R.id.rlyt_balance:
                Intent intent_balance = new Intent(this,
                        MyAccountActivity.class);
                startActivity(intent_balance);
                overridePendingTransition(
                        R.anim.fling_in_right2left,
                        R.anim.fling_out_left2right);
                break;
            case R.id.rlyt_exit:
                // Signing out clears the stored phone, password and SIP account name. It then
                // removes any SIP accounts from the service and from the account content provider,
                // and opens the login screen.
                Preferences preferences = new Preferences(this);
                preferences.setPreferenceStringValue("my_phone", null);
                preferences.setPreferenceStringValue("my_password", null);
                preferences.setPreferenceStringValue("sip_account", "");
                ArrayList<SipProfile> listprofiles = new ArrayList<SipProfile>();
                // The result only decides whether any profile exists; it replaces the empty list
                // created on the line above.
                listprofiles = SipProfile.getAllProfiles(this, false, new String[] {
                        "id",
                        "acc_id",
                        "active",
                        "display_name",
                        "wizard",
                        "username"
                });
                if (listprofiles!=null && listprofiles.size()>0) {
                    try {
                        // Any exception here is printed and ignored, so the login screen still
                        // opens when account removal fails.
                        MainActivity.getInstant().mISipService.removeAllAccounts();
                        getContentResolver().delete(SipProfile.ACCOUNT_URI, null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Intent intent=new Intent(this,LoginActivity.class);
                startActivity(intent);
                // The main activity is finished as well, through its static accessor, after the
                // login screen is started.
                MainActivity.getInstance().finish();
                break;
            case R.id.rlyt_explain:
                Intent intent_explain = new Intent(this,
                        ExplainActivity.class);
                startActivity(intent_explain);
                overridePendingTransition(
                        R.anim.fling_in_right2left,
                        R.anim.fling_out_left2right);
                break;
            case R.id.rlyt_recommend:
                Intent intent_invite = new Intent(this,
                        InviteActivity.class);
                startActivity(intent_invite);
                overridePendingTransition(
                        R.anim.fling_in_right2left,
                        R.anim.fling_out_left2right);
                break;
            case R.id.rlyt_setdial:
                Intent intent_setdial = new Intent(this,
                        DialSetActivity.class);
                startActivity(intent_setdial);
                overridePendingTransition(
                        R.anim.fling_in_right2left,
                        R.anim.fling_out_left2right);
                break;

            case R.id.rlyt_setpwd:
                Intent intent_setpwd = new Intent(this,
                        ChangePasswordActivity.class);
                startActivity(intent_setpwd);
                overridePendingTransition(
                        R.anim.fling_in_right2left,
                        R.anim.fling_out_left2right);
                break;
            case R.id.rlyt_flow_recharge:
                Intent intent_flow = new Intent(this,
                        OpenUrlActivity.class);
                intent_flow.putExtra("title", "流量充值");
                intent_flow.putExtra("url", "http://203.0.113.35/net/net_pay.php?action=pay_send&webid=2");
                startActivity(intent_flow);
                overridePendingTransition(
                        R.anim.fling_in_right2left,
                        R.anim.fling_out_left2right);
                break;
            case R.id.rlyt_hezuo:
                Intent intent_hezuo = new Intent(this,
                        OpenUrlActivity.class);
                intent_hezuo.putExtra("title", "");
                // The target URL is read from preference key "4" and the title is left blank. The
                // recharge branch below works the same way with key "5".
                intent_hezuo.putExtra("url", mPreferences.getPreferenceStringValue("4"));
                startActivity(intent_hezuo);
                overridePendingTransition(
                        R.anim.fling_in_right2left,
                        R.anim.fling_out_left2right);
                break;
            case R.id.rlyt_recharge:
                Intent intent_recharge = new Intent(this,
                        OpenUrlActivity.class);
                intent_recharge.putExtra("title", "");
                intent_recharge.putExtra("url", mPreferences.getPreferenceStringValue("5"));
                startActivity(intent_recharge);
                overridePendingTransition(
                        R.anim.fling_in_right2left,
                        R.anim.fling_out_left2right);
                break;
            case R.id.rlyt_website:
                // request_more_info writes this value. It is null until a reply with a website
                // arrives, and while it is null the tap does nothing.
                String website = mPreferences.getPreferenceStringValue("web_site");
                if(website != null){
                    Intent web_site = new Intent(this,
                            OpenUrlActivity.class);
                    web_site.putExtra("title", "官网");
                    web_site.putExtra("url", website);
                    startActivity(web_site);
                    overridePendingTransition(
                            R.anim.fling_in_right2left,
                            R.anim.fling_out_left2right);
                }
                break;
            case R.id.rlyt_mingpian:
                Intent erweima_intent = new Intent(this,
                        ErweimaActivity.class);
                startActivity(erweima_intent);
                break;
            case R.id.rlyt_update:
                checkUpdateAPK();
                break;
            case R.id.rlyt_new:
                Intent intent_system = new Intent(this,
                        SystemActivity.class);
                startActivity(intent_system);
                overridePendingTransition(
                        R.anim.fling_in_right2left,
                        R.anim.fling_out_left2right);
                break;
            case R.id.tv_title_right:
                // The service number is read from preferences. It reaches SelectCallActivity
                // through static fields in Common, not through intent extras; a null value makes
                // the tap do nothing.
                String phone = mPreferences.getPreferenceStringValue("service_call");
                if(phone != null){
                    Common.mCallName = "客服电话";
                    Common.mCallPhone = phone;
                    Intent call_intent = new Intent(this,
                            SelectCallActivity.class);
                    startActivity(call_intent);
                }
                break;
            default:
                break;
        }
    }
    /**
     * 扩展信息
     */
    private void request_more_info(){
        // Posts the XML body built in getBody and parses the XML reply. Only a Ret of "0" updates
        // the cached values. Any exception is swallowed, including the one thrown when Ret is
        // null, and then nothing changes.
        mRequestQueue.getCache().clear();
        String url = Common.submitQueryMoreInfoPath();
        StringRequest sRequest = new StringRequest(Request.Method.POST, url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    String Ret = ParseXML.parseResponseXML(response, "Ret");
                    if(Ret.equals("0")){
                        String service_call = ParseXML.parseResponseXML(response, "service_call");
                        // An empty or missing service number hides the title-bar call text and
                        // clears the cached entry, so the title-bar tap finds null and does
                        // nothing.
                        if(service_call != null && service_call.length() > 0){
                            mtvServiceCall.setVisibility(View.VISIBLE);
                            mPreferences.setPreferenceStringValue("service_call", service_call);
                        }
                        else{
                            mtvServiceCall.setVisibility(View.GONE);
                            mPreferences.setPreferenceStringValue("service_call", null);
                        }
                        String website = ParseXML.parseResponseXML(response, "website");
                        // The website is cached the same way; an empty value stores null, which
                        // disables the website row.
                        if(website != null && website.length() > 0){
                            mPreferences.setPreferenceStringValue("web_site", website);
                        }
                        else{
                            mPreferences.setPreferenceStringValue("web_site", null);
                        }
                    }
                } catch (Exception e) {
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }){
            @Override
            public byte[] getBody() {
                byte[] b = null;
                String requestParam = "";
                requestParam = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data>"
                        + "<type>more_info</type>"
                        + "<uid>"
                        + Common.mInfoId
                        + "</uid>"
                        +"<phone>"+Common.myPhone+"</phone>"
                        + "</data>";
                try {
                    // UTF-8 matches the encoding declared in the XML header; the platform-default
                    // fallback runs only if that charset lookup throws.
                    b = requestParam.getBytes("utf-8");
                } catch(Exception e) {
                    b = requestParam.getBytes();
                }
                return b;
            }
        };
        mRequestQueue.add(sRequest);
    }
    /**
     * 检测更新版本
     */
    private void checkUpdateAPK(){
        // Shown before the request so that postExecute can dismiss it; setCancelable lets Back
        // close it while the check is running.
        mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…", false, false);
        mProgressDialog.setCancelable(true);
        // Must be set before execute so that postExecute treats the reply as a version check.
        requestType = 1;
        String url = Common.submitUpdatePath();
        // Sends an empty POST body. This activity is passed as the callback, and its postExecute
        // handles the reply.
        RequestTask requestTask = new RequestTask(this, url, "", "POST", this);
        requestTask.execute();
    }
    /**
     * 显示更新版本提示框
     */
    private void showUpdateVersionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("软件更新")
                .setMessage("检查到新的版本,是否更新")
                .setPositiveButton("更新", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The progress dialog is created before the download starts, so
                        // mProgressBar exists when progress values arrive.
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

    private void downloadAPK(){
        // Switches postExecute to download handling before the task runs.
        requestType = 2;
        if(mAPKUrlPath.length() > 0){
            // This activity is passed twice, once for each of the two callback interfaces it
            // implements: the result callback and the progress callback.
            DownLoadAPK downLoadAPK = new DownLoadAPK(this, mAPKUrlPath, this, this);
            downLoadAPK.execute();
        }
    }
    private void showUpdateDialog() {
        // 创建更新进度对话框
        View v = LayoutInflater.from(this).inflate(R.layout.update_probar,
                null);

        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // 设置对话框标题
        builder.setTitle("正在更新...                              ");
        builder.setView(v);
        // Replaces the spinner reference, so postExecute later dismisses this progress dialog.
        mProgressDialog = builder.create();

        mProgressDialog.show();
    }
    @Override
    public void postExecute(String result) {
        // A null or empty reply, or any Ret other than "0", is reported as already being the
        // latest version.
        if(requestType == 1){
            String ret;
            if(mProgressDialog != null)
            {
                mProgressDialog.dismiss();
            }
            if(result == null || result.length() == 0)
            {
                Toast.makeText(this, "当前是最新版本", Toast.LENGTH_LONG).show();
                return;
            }
            ret = ParseXML.parseResponseXML(result, "Ret");
            if(ret != null && ret.equals("0"))
            {
                // Stored for downloadAPK, which runs only if the user accepts the update dialog.
                mAPKUrlPath = ParseXML.parseResponseXML(result, "url");
                showUpdateVersionDialog();
            }
            else{
                Toast.makeText(this, "当前是最新版本", Toast.LENGTH_LONG).show();
            }
        }
        if(requestType == 2){
            if(mProgressDialog != null)
            {
                mProgressDialog.dismiss();
            }
            // If the result equals the expected path on external storage, the installer opens the
            // file directly. Any other path is first made world-readable with chmod 644, so the
            // installer, which runs as a separate app, can read it.
            String apk_path = Environment.getExternalStorageDirectory()+ "/" + Common.mApkName;
            if(result.equals(apk_path)){
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(result)),
                        "application/vnd.android.package-archive");
                startActivity(intent);
            }
            else{
                String command[]={"chmod","644",result};
                ProcessBuilder builder = new ProcessBuilder(command);
                try {
                    builder.start();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(new File(result)),
                            "application/vnd.android.package-archive");
                    startActivity(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void processUpate(int value) {
        // Writes each progress value into the bar that showUpdateDialog created.
        mProgressBar.setProgress(value);
    }

}
