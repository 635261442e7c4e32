/*
 * Shows the about-us text. onCreate builds the title bar and a scrollable text view, then posts an
 * XML body to Common.submitQueryTextPath() under a blocking progress dialog. A JSON reply whose
 * status is the string 1 puts the content of the first data element into the text view. Every
 * other outcome leaves the view as it was and only closes the dialog.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evmelin.lcgg.R;
import com.evmelin.lcgg.tools.Common;
import com.evmelin.lcgg.tools.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class AbountActivity extends Activity implements View.OnClickListener {
    private TextView mTextView;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        initView();
        request();
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.tv_title);
        title.setText("关于我们");

        ImageView iv_back = (ImageView) findViewById(R.id.iv_title_left);
        iv_back.setImageResource(R.drawable.ic_back);
        // The back arrow closes the screen through onClick.
        findViewById(R.id.iv_title_left).setOnClickListener(this);

        mTextView = (TextView) findViewById(R.id.tv_content);
        // Lets text longer than the view scroll inside the TextView itself.
        mTextView.setMovementMethod(new ScrollingMovementMethod());
    }

    private void request() {
        // The final false makes the dialog non-cancelable, so the user waits until a response or
        // an error dismisses it.
        mProgressDialog = ProgressDialog.show(this, "提示", "系统正在处理，请稍后…",
                false, false);
        RequestQueue mQueue = Volley.newRequestQueue(this);
        String url = Common.submitQueryTextPath();
        StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.i("AbountActivity", response, true);
                        // An empty response skips parsing but still reaches the dismiss below.
                        if (response != null && response.length() > 0) {
                            try {
                                JSONObject jsonObject = new JSONObject(response); // 字符串转json

                                String status = jsonObject.getString("status");
                                if (status.equals("1")) {
                                    JSONArray jArr = jsonObject.getJSONArray("data");
                                    JSONObject dataObj = jArr.getJSONObject(0);
                                    mTextView.setText(dataObj.getString("content"));

                                }

                            } catch (Exception e) {
                            }
                        }
                        // Parse errors, a missing key or an empty data array are swallowed above,
                        // so the dialog is dismissed on every success-path outcome.
                        mProgressDialog.dismiss();
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mProgressDialog.dismiss();
            }
        }) {
            @Override
            public byte[] getBody() {
                String mRequestBody = "";
                mRequestBody += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<data>" + "<type>home</type>" + "<uid>"
                        + Common.mInfoId + "</uid>"
                        + "<phone>" + Common.myPhone + "</phone>"
                        + "</data>";

                try {
                    // UTF-8 is tried first, with the platform default charset as the fallback.
                    return mRequestBody.getBytes("utf-8");
                } catch (Exception uee) {

                }
                return mRequestBody.getBytes();
            }
        };
        mQueue.add(request);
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
