/*
 * Searchable, paged list of partner businesses for the current agent. getData sends the trimmed
 * search text and page indexPage to Common.businessList() and appends each item of array to the
 * adapter. onRefresh and the search button clear the list and restart at page 0, while onLoadMore
 * moves on to the next page. Focus on the search field swaps a hint text for the search button.
 * Each request runs under a blocking progress dialog that every response and error closes.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.R;
import com.evmelin.lcgg.UI.XlistView.XListView;
import com.evmelin.lcgg.adapter.BusinessAdapter;
import com.evmelin.lcgg.mode.BusinessInfo;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 合作商家
 */
public class BusinessActivity extends Activity implements XListView
        .IXListViewListener, View.OnClickListener {
    private String TAG = "商家列表:BusinessActivity_";
    private TextView title;
    private ProgressDialog mProgressDialog;
    private BusinessAdapter adapter;
    /**
     * Zero-based page sent as curPage: raised by onLoadMore, reset by refresh and by search.
     */
    private int indexPage = 0;
    private XListView mListView;

    private EditText et_search;
    private TextView tv_hint;
    private TextView tv_sreach;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_list);

        title = (TextView) findViewById(R.id.tv_title);
        title.setText("合作商家");

        ImageView iv_back = (ImageView) findViewById(R.id.iv_title_left);
        iv_back.setImageResource(R.drawable.ic_back);
        findViewById(R.id.iv_title_left).setOnClickListener(this);

        et_search = (EditText) findViewById(R.id.et_search);
        tv_sreach = (TextView) findViewById(R.id.tv_sreach);
        tv_sreach.setOnClickListener(this);
        tv_hint = (TextView) findViewById(R.id.tv_hint);

        mListView = (XListView) findViewById(R.id.xListView);
        adapter = new BusinessAdapter(this);
        mListView.setAdapter(adapter);
        mListView.setXListViewListener(this);
        // Stays off until a page returns more items than Common.indexCount.
        mListView.setPullLoadEnable(false);

        initView();
        getData();
    }

    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime("刚刚");
    }

    @Override
    public void onLoadMore() {
        indexPage += 1;
        getData();
    }

    @Override
    public void onRefresh() {
        // The list is cleared before the request, so the first page starts from empty.
        adapter.data.clear();
        indexPage = 0;
        getData();
    }

    private void initView() {
        et_search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // When focused, the hint is hidden and the search button shown; losing focus
                // reverses this, so searching is only offered while the field is being edited.
                if (hasFocus) {
                    tv_hint.setVisibility(View.GONE);
                    tv_sreach.setVisibility(View.VISIBLE);
                } else {
                    tv_hint.setVisibility(View.VISIBLE);
                    tv_sreach.setVisibility(View.GONE);
                }
            }
        });
    }

    private void getData() {
        mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…",
                false, false);
        RequestQueue mQueue = Volley.newRequestQueue(this);
        String searName = "";
        try {
            // The trimmed text is URL-encoded, so tea shop becomes tea+shop; an empty box sends an
            // empty busName.
            searName = URLEncoder.encode(et_search.getText().toString().trim(), "utf-8");
        } catch (UnsupportedEncodingException e1) {
        }
        // Example: agent 12, search tea shop and page 1 give businessList() followed by
        // 12&busName=tea+shop&curPage=1.
        String url = Common.businessList() + Common.mAgentId + "&busName="
                + searName
                + "&curPage=" + indexPage;
        Log.i(TAG + "url", url, true);
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // An empty JSON object skips parsing and onLoad; only the dialog is closed.
                if (response != null && response.length() > 0) {
                    try {
                        Log.i(TAG + "JsonObjectRequest", response.toString(), true);
                        // The spinners stop before state is checked, so a false state still ends
                        // the pull gesture.
                        onLoad();
                        if (response.getBoolean("state")) {
                            JSONArray jsonArray = response.getJSONArray("array");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                BusinessInfo info = new BusinessInfo();
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                // id and evaluate are read as ints. A value that is not a number
                                // throws JSONException, which keeps the items already added in
                                // data but skips the load-more update and the notify.
                                info.setId(jsonObject.getInt("id"));
                                info.setTitle(jsonObject.getString("title"));
                                info.setAddress(jsonObject.getString("address"));
                                info.setContenxt(jsonObject.getString("context"));
                                info.setEvaluate(jsonObject.getInt("evaluate"));
                                info.setImg(jsonObject.getString("img"));
                                adapter.data.add(info);
                            }

                            // A page longer than Common.indexCount keeps load-more on; a page of
                            // that size or smaller turns it off.
                            mListView.setPullLoadEnable(jsonArray.length() > Common.indexCount);
                        }
                        // Runs even when state is false, in which case nothing new was added.
                        adapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mProgressDialog.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and parse errors both end here. The pull spinners stop, and a failed
                // load-more gives its page back so the next one asks for it again.
                onLoad();
                if (indexPage > 0) {
                    indexPage -= 1;
                }
                mProgressDialog.dismiss();
                // The same toast appears whatever caused the error.
                Toast.makeText(BusinessActivity.this, "JSON格式返回错误", Toast.LENGTH_LONG).show();
            }
        });
        mQueue.add(jsObjRequest);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_title_left:
                finish();
                break;
            // A new search starts again from page 0 with an empty list.
            case R.id.tv_sreach:
                adapter.data.clear();
                indexPage = 0;
                getData();
                break;
        }

    }
}
