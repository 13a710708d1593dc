/*
 * Loads the page named by the "URL" extra into a WebView, with the "TITLE" extra as the header;
 * tapping back finishes the screen, and isNeedBindService returns false.
 */
package com.melvonix.exchange.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvonix.exchange.R;

/**
 * 网页界面：在标题TITLE下显示URL
 */
public class WebViewActvity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_webview);
		((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("TITLE"));
		((WebView) findViewById(R.id.webview)).loadUrl(getIntent().getStringExtra("URL"));
		findViewById(R.id.back_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected boolean isNeedBindService() {
		return false;
	}
}
