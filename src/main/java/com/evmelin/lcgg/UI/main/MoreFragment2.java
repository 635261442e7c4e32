/*
 * Runs a "more" menu screen. It keeps one inflated layout across view recreations and wires eight
 * menu buttons and a share label to a single click handler. Each time the view is created it
 * fetches menu links and a marquee ad text from the server. Menu links arrive as type/url pairs
 * and are stored in Preferences; the buttons later read them by keys "1" to "5", and the dial
 * action also reads "service_call". A banner image is shown first from a cached JSON file and is
 * then refreshed from the server, which also rewrites that cache. The marquee, banner and icon
 * requests go through RequestTask and return through postExecute callbacks, while the check-in
 * request uses Volley.
 */
package com.evmelin.lcgg.UI.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.MainActivity;
import com.evmelin.lcgg.R;
import com.evmelin.lcgg.UI.activity.CooperationActivity;
import com.evmelin.lcgg.UI.activity.OpenUrlActivity;
import com.evmelin.lcgg.UI.activity.PayCardActivity;
import com.evmelin.lcgg.request.RequestTask;
import com.evmelin.lcgg.request.RequestTaskInterface;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.FileUtils;
import com.evmelin.lcgg.tools.ImageDownLoader;
import com.evmelin.lcgg.tools.ParseXML;
import com.evmelin.lcgg.tools.Preferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MoreFragment2 extends Fragment implements View.OnClickListener, RequestTaskInterface {

    private TextView mTitle;
    private TextView mtvShare;// 分享
    /**
     * Inflated once and returned again on later onCreateView calls, so the same view tree and its
     * listeners survive fragment reuse.
     */
    private View mView;
    private Preferences mPreferences;

    /**
     * Created once in onViewCreated; while it is null, initView has not run yet, so it also guards
     * the one-time view setup.
     */
    private RequestQueue mRequestQueue;// 网络请求队列
    /**
     * Set and dismissed by request_sign and its two listeners; a second tap before the first reply
     * replaces this reference.
     */
    private AlertDialog mProgressDialog;

    private ProgressBar mProgressBar;
    private ImageDownLoader mImageDownLoader;
    private FileUtils mFileUtils;
    private ImageView mImageView;
    /**
     * Link taken from the first banner entry; banner taps do nothing while it is null.
     */
    private String mUrl;
    private TextView mtvAdsMarquee;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both helpers must exist before onActivityCreated, which uses them to show the cached
        // banner.
        mImageDownLoader = new ImageDownLoader(getActivity());
        mFileUtils = new FileUtils();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the fragment is shown again, the kept view may still be attached to its old
        // container, and Android throws if a view with a parent is added elsewhere, so it is
        // detached first.
        if (mView == null) {
            mView = inflater.inflate(R.layout.activity_more, container, false);
        } else {
            ViewGroup vp = (ViewGroup) mView.getParent();
            if (vp != null) {
                vp.removeView(mView);
            }
        }
        return mView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPreferences = new Preferences(getActivity());
        // Setup is tied to the first queue creation, so click listeners are attached only once
        // even though this method runs on every view creation.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getActivity());
            initView();
        }
        mRequestQueue.getCache().clear();
        // The reply arrives asynchronously, so the button handlers read whatever links the latest
        // completed reply stored, possibly ones from an earlier run.
        request_icon_content(getActivity(), mPreferences);
        request_ads_word();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener and the cached banner are set only the first time, but request_web below
        // runs on every call to refresh the banner.
        if (mImageView == null) {
            mImageView = (ImageView) getActivity().findViewById(R.id.iv);
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mUrl != null) {
                        Intent intent = new Intent(getActivity(), OpenUrlActivity.class);
                        intent.putExtra("title", "");
                        intent.putExtra("url", mUrl);
                        startActivity(intent);
                    }
                }
            });
            // Passing null makes getlbAdsFromLocal read the cached JSON file instead of server
            // data.
            getlbAdsFromLocal(null);
        }
        request_web();

    }

    // 初始化
    private void initView() {
        mTitle = (TextView) getActivity().findViewById(R.id.tv_title);
        mTitle.setText("");


        getActivity().findViewById(R.id.more_btn_1).setOnClickListener(this);
        getActivity().findViewById(R.id.more_btn_2).setOnClickListener(this);
        getActivity().findViewById(R.id.more_btn_3).setOnClickListener(this);
        getActivity().findViewById(R.id.more_btn_4).setOnClickListener(this);
        getActivity().findViewById(R.id.more_btn_5).setOnClickListener(this);
        getActivity().findViewById(R.id.more_btn_6).setOnClickListener(this);
        getActivity().findViewById(R.id.more_btn_7).setOnClickListener(this);
        getActivity().findViewById(R.id.more_btn_8).setOnClickListener(this);
        // 标题栏右侧文字用作“分享”
        mtvShare = (TextView) getActivity().findViewById(R.id.tv_title_right);
        mtvShare.setText("分享  ");
        mtvShare.setVisibility(View.VISIBLE);
        mtvShare.setOnClickListener(this);
        mtvAdsMarquee = (TextView) getActivity().findViewById(R.id.tv_ads_marquee);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.more_btn_1: {
                // Keys "2" and "3" are type values written by request_icon_content; until a URL is
                // stored under the key, the button does nothing.
                if (mPreferences.getPreferenceStringValue("2") != null) {
                    Intent intent = new Intent(getActivity(), OpenUrlActivity.class);
                    intent.putExtra("title", "");
                    intent.putExtra("url", mPreferences.getPreferenceStringValue("2"));
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
                }
            }
            break;
            case R.id.more_btn_2: {
                if (mPreferences.getPreferenceStringValue("3") != null) {
                    Intent intent = new Intent(getActivity(), OpenUrlActivity.class);
                    intent.putExtra("title", "");
                    intent.putExtra("url", mPreferences.getPreferenceStringValue("3"));
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
                }
            }
            break;
            case R.id.more_btn_3: {
                // Key "1" holds the dialog message text rather than a URL; the dialog shows only
                // after the icon request has stored it.
                if (mPreferences.getPreferenceStringValue("1") != null) {
                    String msg = mPreferences.getPreferenceStringValue("1");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(msg);
                    builder.setTitle("提示");
                    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // service_call is written only by request_more_info; when it is null
                            // or empty, confirming starts no call. ACTION_CALL dials directly and
                            // needs the CALL_PHONE permission.
                            String phone = mPreferences.getPreferenceStringValue("service_call");
                            if (phone != null && phone.length() > 0) {
                                dialog.dismiss();
                                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone));
                                startActivity(callIntent);
                            }
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
            break;
            case R.id.more_btn_4: {
                Intent intent = new Intent(getActivity(), CooperationActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
            }
            break;
            case R.id.more_btn_5: {
                // FindFragment is the main screen's Discover tab, not an activity
                MainActivity.getInstance().setCurrentFragment(3);
            }
            break;
            case R.id.more_btn_6: {
                Intent intent = new Intent(getActivity(), PayCardActivity.class);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
            }
            break;
            case R.id.more_btn_7: {
                request_sign();
            }
            break;
            case R.id.more_btn_8: {
                // Values stored under icon keys "4" and "5" are forwarded as extras.
                Intent intent = new Intent(getActivity(), MoreFragment.class);
                intent.putExtra("mianfeichoujiang", mPreferences.getPreferenceStringValue("4"));
                intent.putExtra("惠赚钱", mPreferences.getPreferenceStringValue("5"));
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.fling_in_right2left, R.anim.fling_out_left2right);
            }
            break;

            default:
                break;

        }

    }

    /**
     * Posts an XML body with the user id and phone. On Ret "0" it stores service_call and
     * web_site, and writes null for an empty or missing field so stale values are cleared. Errors
     * and exceptions are ignored, leaving the earlier values in place.
     */
    private void request_more_info() {
        mRequestQueue.getCache().clear();
        String url = Common.submitQueryMoreInfoPath();
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            // Any exception raised while parsing the reply is swallowed by the
                            // empty catch below.
                            if (ParseXML.parseResponseXML(s, "Ret").equals("0")) {
                                String service_call = ParseXML.parseResponseXML(s, "service_call");
                                if (service_call != null && service_call.length() > 0) {
                                    mPreferences.setPreferenceStringValue("service_call", service_call);
                                } else {
                                    mPreferences.setPreferenceStringValue("service_call", null);
                                }
                                String website = ParseXML.parseResponseXML(s, "website");
                                if (website != null && website.length() > 0) {
                                    mPreferences.setPreferenceStringValue("web_site", website);
                                } else {
                                    mPreferences.setPreferenceStringValue("web_site", null);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                }) {
            @Override
            public byte[] getBody() {
                String requestParam = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>more_info</type>"
                        + "<uid>" + Common.mInfoId + "</uid>"
                        + "<phone>" + Common.myPhone + "</phone></data>";
                byte[] b = null;
                try {
                    b = requestParam.getBytes("utf-8");
                } catch (Exception e) {
                    // Falls back to the platform default charset only if UTF-8 encoding throws.
                    b = requestParam.getBytes();
                }
                return b;
            }
        };
        mRequestQueue.add(request);
    }

    /**
     * 广告词请求
     */
    private void request_ads_word() {
        String url = Common.submitQueryTextPath();
        String param = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>find_word</type>"
                + "<uid>" + Common.mInfoId + "</uid>"
                + "<phone>" + Common.myPhone + "</phone></data>";

        // Built with this fragment as callback, so the reply is handled by postExecute at the end
        // of the class, which fills the marquee.
        RequestTask task = new RequestTask(this, url, param, "POST", getActivity());
        task.execute();
    }

    private void request_sign() {
        // setCancelable(true) lets the user dismiss the spinner with Back even though show()
        // created it non-cancelable; the listeners still call dismiss afterwards.
        mProgressDialog = ProgressDialog.show(getActivity(), "提示", "系统正在处理，请稍后…", false, false);
        mProgressDialog.setCancelable(true);
        // A new queue separate from mRequestQueue, built on every tap.
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        String url = Common.submitSignPath();
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        if (s != null && s.length() > 0) {
                            // Ret "2" means already checked in today, "0" means success with the
                            // granted amount taken from balance, and any other code shows failure.
                            // An empty reply shows the generic error.
                            if (ParseXML.parseResponseXML(s, "Ret").equals("2")) {
                                Toast.makeText(getActivity(), "今日已签到", Toast.LENGTH_LONG).show();
                            } else if (ParseXML.parseResponseXML(s, "Ret").equals("0")) {
                                String balance = ParseXML.parseResponseXML(s, "balance");
                                Toast.makeText(getActivity(), "赠送" + balance + "元", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getActivity(), "失败", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), "出错", Toast.LENGTH_LONG).show();
                        }
                        mProgressDialog.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Toast.makeText(getActivity(), "出错", Toast.LENGTH_LONG).show();
                        mProgressDialog.dismiss();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("regnum", String.valueOf(Common.myPhone));
                params.put("regpwd", String.valueOf(Common.myPassword));
                return params;
            }
        };
        requestQueue.add(request);
    }

    private void request_web() {

        String url = Common.submitQueryPicPath();
        String param = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>find_pic</type>"
                + "<uid>" + Common.mInfoId + "</uid>"
                + "<phone>" + Common.myPhone + "</phone></data>";

        // A separate anonymous callback keeps the banner reply away from this fragment's
        // postExecute, which expects marquee text.
        RequestTask task = new RequestTask(new RequestTaskInterface() {
            @Override
            public void postExecute(String paramString) {
                if (paramString != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(paramString);
                        // getInt also accepts the string "1", and postExecute's getString accepts
                        // the number 1, so both handlers work with either form of status.
                        if (jsonObject.getInt("status") == 1) {
                            JSONArray dataArr = jsonObject.getJSONArray("data");
                            getlbAdsFromLocal(dataArr);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }, url, param, "POST", getActivity());
        task.execute();
    }

    // 菜单名称和链接，存入 preferences（MoreFragment4 也用）
    static void request_icon_content(Context context, final Preferences preferences) {
        String url = Common.submitQueryTextPath();
        String param = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><type>find_icon_url</type>"
                + "<uid>" + Common.mInfoId + "</uid>"
                + "<phone>" + Common.myPhone + "</phone></data>";

        RequestTask task = new RequestTask(new RequestTaskInterface() {
            @Override
            public void postExecute(String paramString) {
                if (paramString != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(paramString);
                        if (jsonObject.getInt("status") == 1) {
                            JSONArray dataArr = jsonObject.getJSONArray("data");
                            for (int i = 0; i < dataArr.length(); i++) {
                                JSONObject jo = dataArr.getJSONObject(i);
                                preferences.setPreferenceStringValue(jo.getString("type"), (jo.getString("url")));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }, url, param, "POST", context);
        task.execute();
    }

    /**
     * With null it loads the cached array from a file, and with server data it uses that array.
     * Only element 0 is displayed: its img is downloaded into the dial image directory and set as
     * the ImageView background, and its url becomes the click target.
     */
    private void getlbAdsFromLocal(JSONArray dataArr) {
        // 显示广告图片（服务器数据或本地缓存）
        JSONArray array = null;
        if (dataArr == null) {

            // 从本地获取广告图片
            try {
                String str = mFileUtils.readTxt(Common.getDialImageDirPath(), Common.mFindTxtFileName);
                // No cache file yet means nothing to show, so the method returns before touching
                // the image.
                if (str == null) {
                    return;
                }
                // If this parse throws, array stays null, and the first getJSONObject below then
                // throws into the catch, so no banner is set.
                array = new JSONArray(str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            array = dataArr;
        }
        try {
            JSONObject jsonObject = array.getJSONObject(0);
            // An empty img string skips the download, and mUrl keeps its earlier value.
            if (!jsonObject.getString("img").equals("")) {
                String imgUrl = jsonObject.getString("img");
                mUrl = jsonObject.getString("url");
                // Both the returned bitmap, when non-null, and the bitmap passed to the listener
                // are applied, so the image is set on either path.
                Bitmap bitmap = mImageDownLoader.downloadImage(Common.getDialImageDirPath(), imgUrl, new ImageDownLoader.onImageLoaderListener() {
                    @Override
                    public void onImageLoader(Bitmap bitmap, String url) {
                        Drawable drawable = new BitmapDrawable(mImageView.getResources(), bitmap);
                        mImageView.setBackgroundDrawable(drawable);
                    }
                });
                if (bitmap != null) {
                    // 上面返回的bitmap可能为null，需判断后再设置到控件
                    Drawable drawable = new BitmapDrawable(mImageView.getResources(), bitmap);
                    mImageView.setBackgroundDrawable(drawable);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only server data is written back, so the cache always holds the latest server array in
        // full, even though only its first element is shown.
        if (dataArr != null) {
            // 存储到本地
            try {
                mFileUtils.saveTxtFile(Common.getDialImageDirPath(), Common.mFindTxtFileName, array.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void postExecute(String paramString) {
        // A null or empty reply leaves the current marquee text unchanged.
        if (paramString == null || paramString.length() == 0) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(paramString);
            // Only the first element's content is shown, and an empty data array keeps the earlier
            // text.
            if (jsonObject.getString("status").equals("1")) {
                JSONArray array = jsonObject.getJSONArray("data");
                if (array.length() > 0) {
                    String str = array.getJSONObject(0).getString("content");
                    mtvAdsMarquee.setText(str);
                    // A TextView marquee scrolls only while selected or focused, so selecting it
                    // starts the scrolling without taking focus.
                    mtvAdsMarquee.setSelected(true);
                }
            }
        } catch (Exception e) {
        }
    }
}
