/*
 * Lists messages page by page in an XListView and returns RESULT_OK on every finish. getData
 * requests page curPage for the chosen agent and appends rows to adapter.data. onRefresh clears
 * the rows and starts again at page 0, onLoadMore moves to the next page, and the error path steps
 * curPage back so a later load asks for the same page again. Each response or error ends in
 * onLoad, which releases the list's refresh and load states.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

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
import com.evmelin.lcgg.tools.Log;
import com.evmelin.lcgg.tools.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息：拨号页的消息图标以 startActivityForResult 打开，关闭时调用方刷新未读数
 */
public class MessageAcitivity extends Activity implements XListView
		.IXListViewListener, View.OnClickListener {

	private String TAG = "消息:MessageAcitivity_";
	private XListView xListView;
	private MessageAdapter adapter;
	private int curPage = 0;
	private String agent;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		((TextView) findViewById(R.id.tv_title)).setText("消息");
		((ImageView) findViewById(R.id.iv_title_left))
				.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);

		// same agent as the unread count request of the dial pad
		String agentThird = new Preferences(this).getPreferenceStringValue("sip_agent_third");
		// A missing preference or "0" falls back to Common.mAgentId; any other value is used as
		// the agent.
		if (agentThird == null || agentThird.equals("0")) {
			agent = Common.mAgentId;
		} else {
			agent = agentThird;
		}

		adapter = new MessageAdapter(this);
		xListView = (XListView) findViewById(R.id.xListView);
		xListView.setAdapter(adapter);
		xListView.setXListViewListener(this);
		// Load-more starts off and is turned on only by a response holding more items than
		// Common.indexCount.
		xListView.setPullLoadEnable(false);

		getData();
	}

	/**
	 * Clears both pending states, so whichever of refresh or load-more called getData is released,
	 * and shows "刚刚" as the update time.
	 */
	private void onLoad() {
		xListView.stopRefresh();
		xListView.stopLoadMore();
		xListView.setRefreshTime("刚刚");
	}

	@Override
	public void onLoadMore() {
		// The page advances before the request, and onErrorResponse undoes it.
		curPage += 1;
		getData();
	}

	@Override
	public void onRefresh() {
		// Rows are cleared before the request starts, and page 0 is fetched again.
		adapter.data.clear();
		curPage = 0;
		getData();
	}

	private void getData() {
		// Each call shows its own non-cancelable dialog, and both callbacks dismiss it.
		mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…",
				false, false);
		RequestQueue mQueue = Volley.newRequestQueue(this);
		// Example: page 2 appends &curPage=2 after the agent and user ids.
		String url = Common.submitMessageList() + "&aid=" + agent + "&uid="
				+ Common.mUserId + "&curPage=" + curPage;
		Log.i(TAG + "url", url, true);
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET,
				url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					if (response.getBoolean("state")) {
						JSONArray jsonArray = response.getJSONArray("array");
						for (int i = 0; i < jsonArray.length(); i++) {
							MessageInfo info = new MessageInfo();
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							info.setId(jsonObject.getString("id"));
							info.setTitle(jsonObject.getString("title"));
							info.setContent(jsonObject.getString("content"));
							info.setCreatetime(jsonObject.getString("createtime"));
							adapter.data.add(info);
						}
						// A false state leaves the load-more setting as it was.
						xListView.setPullLoadEnable(jsonArray.length() > Common.indexCount);
					}
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				} finally {
					// finally releases the list and the dialog even when parsing throws.
					onLoad();
					mProgressDialog.dismiss();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onLoad();
				// Steps back after a failed load-more; page 0 stays at 0.
				if (curPage > 0) {
					curPage -= 1;
				}
				mProgressDialog.dismiss();
			}
		});
		mQueue.add(jsObjRequest);
	}

	@Override
	public void finish() {
		// the caller refreshes the unread count on any result
		setResult(RESULT_OK);
		super.finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_title_left:
			finish();
			break;
		}
	}
}
