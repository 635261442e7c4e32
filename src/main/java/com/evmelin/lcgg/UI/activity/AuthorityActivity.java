/*
 * Paged list of official announcements for the current agent. getData fetches page pageIndex as
 * JSON under a blocking progress dialog and appends each item of array to the adapter's data.
 * onRefresh restarts at page 0 with an empty list, and onLoadMore asks for the next page. After
 * each page, its size decides whether pull-to-load stays on, and every response or error stops
 * both pull spinners.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.R;
import com.evmelin.lcgg.UI.XlistView.XListView;
import com.evmelin.lcgg.adapter.MessageAdapter;
import com.evmelin.lcgg.mode.MessageInfo;
import com.evmelin.lcgg.tools.Common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 官方动态
 */
public class AuthorityActivity extends Activity implements XListView
        .IXListViewListener {
    private String TAG = "官方动态:AuthorityActivity_";
    private XListView xListView;
    private MessageAdapter adapter;
    /**
     * Zero-based page, sent as curPage.
     */
    private int pageIndex = 0;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authority);

        adapter = new MessageAdapter(this);
        xListView = (XListView) findViewById(R.id.xListView);
        xListView.setAdapter(adapter);

        xListView.setAdapter(adapter);
        xListView.setXListViewListener(this);
        // Load-more stays off until a page comes back with more items than Common.indexCount.
        xListView.setPullLoadEnable(false);
        getData();
    }

    private void onLoad() {
        xListView.stopRefresh();
        xListView.stopLoadMore();
        // Label shown as the last refresh time after each load.
        xListView.setRefreshTime("刚刚");
    }

    @Override
    public void onLoadMore() {
        // The page index increases before the request is sent; a failed request rolls it back.
        pageIndex += 1;
        getData();
    }

    @Override
    public void onRefresh() {
        pageIndex = 0;
        getData();
        // getData only queues the request, and Volley delivers the reply later on the main thread,
        // so this clear still removes the old items before the new page is added.
        adapter.data.clear();
    }

    private void getData() {
        mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…",
                false, false);
        RequestQueue mQueue = Volley.newRequestQueue(this);
        // For agent id 12 on the third page, the URL ends in 12&curPage=2.
        String url = Common.submitAuthority() + Common.mAgentId + "&curPage=" + pageIndex;
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A false state adds nothing and leaves load-more unchanged; finally still
                    // stops the spinners and closes the dialog.
                    if (response.getBoolean("state")) {
                        JSONArray jsonArray = response.getJSONArray("array");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            MessageInfo info = new MessageInfo();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            info.setTitle(jsonObject.getString("title"));
                            info.setId(jsonObject.getString("id"));
                            info.setContent(jsonObject.getString("content"));
                            info.setCreatetime(jsonObject.getString("createtime"));
                            adapter.data.add(info);
                        }

                        // The check uses strictly more than indexCount: a short page ends load-more.
                        xListView.setPullLoadEnable(jsonArray.length() > Common.indexCount);

                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    onLoad();
                    mProgressDialog.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoad();
                // Page 0 is never decremented, so a failed first load or refresh keeps the index
                // at 0.
                if (pageIndex > 0) {
                    pageIndex -= 1;
                }
                mProgressDialog.dismiss();
            }
        });
        mQueue.add(jsObjRequest);
    }


}
