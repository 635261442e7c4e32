/*
 * Shows a discovery list fetched from the server and sends taps on its rows to other screens.
 * onCreate fills the type-to-activity map and starts two background GET requests that store a
 * hotline number and a link URL in fields. onCreateView inflates the layout once, attaches the
 * adapter and click listener, then posts a request whose rows are appended to the adapter. A click
 * reads the row's integer type: 16 dials the stored number, 128 opens the stored URL, and any
 * other type launches the activity mapped for it. Both stored fields start empty, so a tap before
 * their responses arrive finds no number or URL.
 */
package com.evmelin.lcgg.UI.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.R;
import com.evmelin.lcgg.UI.activity.AuthorityActivity;
import com.evmelin.lcgg.UI.activity.BusinessActivity;
import com.evmelin.lcgg.UI.activity.CurrencyActivity;
import com.evmelin.lcgg.UI.activity.OpenUrlActivity;
import com.evmelin.lcgg.adapter.FindAdapter;
import com.evmelin.lcgg.mode.FindListViewInfo;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindFragment extends Fragment{
    private static final String TAG = "发现：FindFragment" + "_";
    /**
     * Maps a row's type code to the activity it opens; the keys are powers of two from 1 to 128.
     * The click listener handles types 16 and 128 before it looks in this map, so those two
     * entries are never read there.
     */
    private Map<Integer, Class> findClass = new HashMap<>();
    private TextView mTitle;
    private ListView lvProduct_list;
    private FindAdapter adapter;
    /**
     * Root view kept across onCreateView calls, so the inflated list and its loaded rows are
     * reused instead of being rebuilt and fetched again.
     */
    private View mView;
    /**
     * Hotline number set by getPhone's response; it stays empty if that request fails or the reply
     * has no phone field.
     */
    private String number = "";
    /**
     * Link URL set by getLoadUrl's response, and only when that reply's state flag is true.
     */
    private String loadUrl= "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findClass.put(1,BusinessActivity.class);
        findClass.put(2,AuthorityActivity.class);
        findClass.put(4,AuthorityActivity.class);
        findClass.put(8,BusinessActivity.class);
        findClass.put(16,BusinessActivity.class);
        findClass.put(32,CurrencyActivity.class);
        findClass.put(64,BusinessActivity.class);
        findClass.put(128,OpenUrlActivity.class);
        // Both lookups run asynchronously; the fields they fill are read only when an item is
        // clicked.
        getPhone();
        getLoadUrl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The first call builds the view and loads the data. Later calls reuse mView, which must
        // first be detached from its old parent because a view can have only one parent.
        if (mView == null){
            mView = inflater.inflate(R.layout.fragment_find,null);
            mTitle = (TextView) mView.findViewById(R.id.tv_title);
            lvProduct_list = (ListView) mView.findViewById(R.id.lv_product_list);
            mTitle.setText("发现");
            adapter = new FindAdapter(getActivity());
            lvProduct_list.setAdapter(adapter);
            onClickItem();//点击事件
            // Runs after the adapter is set, so the response can append straight to adapter.data.
            initDate();
        }else {
            ViewGroup vp = (ViewGroup) mView.getParent();//获取父控件的容器
            if (vp != null) {
                vp.removeView(mView);//从父空间中移除子
            }
        }
        return mView;
    }

    /**
     * 发现显示列表数据加载
     */
    private void initDate(){
        // Each call builds a new queue; the POST has a null body and passes the agent id in the
        // query string.
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        String url = Common.submitDiscovery() + "?agentId=" + Common.mAgentId;
        Log.i(TAG + "url",url,true);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i(TAG + "onResponse",jsonObject.toString(),true);
                // Rows are appended and existing data is kept; with state false nothing changes.
                // If a row lacks a key, the get call throws JSONException. Rows parsed before it
                // stay in adapter.data, but notifyDataSetChanged is skipped and a parse-error
                // toast is shown.
                if (jsonObject!=null && jsonObject.length()>0){
                    try {
                        if (jsonObject.getBoolean("state")){
                            JSONArray jsonArray = jsonObject.getJSONArray("array");
                            for (int i=0;i<jsonArray.length();i++){
                                JSONObject ob = jsonArray.getJSONObject(i);
                                FindListViewInfo info = new FindListViewInfo();
                                info.setTitle(ob.getString("title"));
                                info.setLogo(ob.getString("logo"));
                                info.setSort(ob.getInt("sort"));
                                info.setType(ob.getInt("type"));
                                info.setDescrible(ob.getString("describle"));
                                adapter.data.add(info);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), "json格式解析错误", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        requestQueue.add(request);
    }

    /**
     * 发现列表item点击事件
     */
    private void onClickItem(){
        lvProduct_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // The type picks the branch. For example, a row with type 32 falls to the last
                // branch and opens CurrencyActivity.
                int type = adapter.data.get(pos).getType();
                if (type == 16){
                    if (number.length()>0) {
                        // ACTION_CALL places the call at once instead of opening the dialer, so
                        // the app needs the call-phone permission.
                        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
                        startActivity(intent);
                    }else {
                        Toast.makeText(getActivity(), "暂无咨询热线号码",
                                Toast.LENGTH_SHORT).show();
                    }
                }else if (type==128) {
                    // If no URL has been loaded yet, the tap does nothing.
                    if (loadUrl.length()>0) {
                        Intent intent = new Intent(getActivity(), OpenUrlActivity.class);
                        intent.putExtra("title", "企业链接");
                        intent.putExtra("url", loadUrl);
                        getActivity().startActivity(intent);
                    }
                }else {
                    // Types 2 and 4 both open AuthorityActivity, and types 1, 8 and 64 open
                    // BusinessActivity; the row's title and its type go along as extras.
                    Intent intent = new Intent(getActivity(), findClass.get(type));
                    intent.putExtra("title", adapter.data.get(pos).getTitle());
                    intent.putExtra("type", type);
                    getActivity().startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    private void getPhone(){
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        String url = Common.mUrl + "szdh/discovery/consultTel.php?agentId=" + Common.mAgentId;
        Log.i(TAG+"getPhone_url",url,true);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i(TAG+"getPhone_request",jsonObject.toString(),true);
                try {
                    // A reply without phone throws before the assignment, so number keeps its
                    // previous value.
                    number = jsonObject.getString("phone");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        requestQueue.add(request);
        Log.i(TAG,url,true);
    }
    private void getLoadUrl(){
        RequestQueue requestQueue = Volley.newRequestQueue(getActivity());
        String url = Common.mUrl + "szdh/discovery/officialUrl.php?agenId=" + Common.mAgentId;
        Log.i(TAG+"getLoadUrl_url",url,true);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i(TAG+"getLoadUrl_request",jsonObject.toString(),true);
                try {
                    // With state false, loadUrl stays empty and type-128 taps do nothing.
                    if (jsonObject.getBoolean("state")) {
                        loadUrl = jsonObject.getString("url");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
        requestQueue.add(request);
        Log.i(TAG,url,true);
    }
}
