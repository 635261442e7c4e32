/*
 * Loads the page from the "url" extra in a WebView with JavaScript on, under the "title" extra.
 * Without a url the WebView stays blank. The back icon finishes the activity.
 */
package com.evmelin.lcgg.UI.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmelin.lcgg.R;

/**
 * 网页：extras "title"、"url"
 */
public class OpenUrlActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_url);

		((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
		((ImageView) findViewById(R.id.iv_title_left))
				.setImageResource(R.drawable.ic_back);
		findViewById(R.id.iv_title_left).setOnClickListener(this);

		WebView webView = (WebView) findViewById(R.id.wv_content);
		// JavaScript is needed for pages that build their content with scripts.
		webView.getSettings().setJavaScriptEnabled(true);
		// links open inside this screen
		webView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra("url");
		if (url != null) {
			webView.loadUrl(url);
		}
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
