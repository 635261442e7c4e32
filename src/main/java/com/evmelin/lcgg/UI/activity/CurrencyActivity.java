/*
 * Shows a grid of titled images for the intent's "type" extra, fetched from the discovery
 * endpoint; the back icon in the title bar finishes the activity. onCreate binds the adapter to
 * mList before getData runs, so the asynchronous response only appends to that same list and then
 * calls notifyDataSetChanged.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.R;
import com.evmelin.lcgg.adapter.GridViewAdapter;
import com.evmelin.lcgg.mode.GridItemInfo;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发现中 type 32 的宫格页：extras "title"、"type"
 */
public class CurrencyActivity extends Activity implements View.OnClickListener {

	private String TAG = "宫格:CurrencyActivity_";
	private List<GridItemInfo> mList = new ArrayList<GridItemInfo>();
	private GridViewAdapter adapter;
	private int type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_currency);

		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
		((ImageView) findViewById(R.id.iv_title_left))
				.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);

		// Defaults to 0 when the extra is absent, and is sent unchanged as the type query
		// parameter.
		type = getIntent().getIntExtra("type", 0);

		// The adapter holds mList itself, so rows added in onResponse appear after
		// notifyDataSetChanged without binding the adapter again.
		adapter = new GridViewAdapter(this, mList);
		((GridView) findViewById(R.id.gv_currency)).setAdapter(adapter);

		getData();
	}

	private void getData() {
		RequestQueue requestQueue = Volley.newRequestQueue(this);
		// Example: with agent id 5 and type 32, the query ends in ?agentId=5&type=32.
		String url = Common.submitDiscovery() + "?agentId=" + Common.mAgentId + "&type=" + type;
		Log.i(TAG + "url", url, true);
		JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				try {
					// The grid fills only when "state" is true. A missing key or a bad item throws
					// into the catch, and any items parsed before it stay in mList without a
					// notify.
					if (jsonObject.getBoolean("state")) {
						JSONArray jsonArray = jsonObject.getJSONArray("array");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject ob = jsonArray.getJSONObject(i);
							GridItemInfo info = new GridItemInfo();
							info.setTitle(ob.getString("title"));
							info.setImageUrl(ob.getString("logo"));
							mList.add(info);
						}
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			// A network error leaves the grid unchanged.
			@Override
			public void onErrorResponse(VolleyError volleyError) {
			}
		});
		requestQueue.add(request);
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
