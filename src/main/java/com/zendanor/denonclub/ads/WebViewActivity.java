package com.zendanor.denonclub.ads;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zendanor.denonclub.R;

/**
 * Shows the web page given as the intent data (the ad pages), with a progress bar until the page
 * has loaded.
 */
public class WebViewActivity extends Activity {

	private static final String TAG = "WebViewActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Uri page = getIntent().getData();
		// Without a data URI there is nothing to load, so the activity ends before any layout is
		// set.
		if (page == null) {
			Log.e(TAG, "No page to show");
			finish();
			return;
		}

		setContentView(R.layout.webview_layout);
		final ProgressBar progress = (ProgressBar) findViewById(R.id.webProgressBar1);
		WebView webView = (WebView) findViewById(R.id.web_engine);
		// Links stay in this view, and the progress bar goes once the page is loaded.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hiding the bar again on a later page load has no effect.
				progress.setVisibility(View.GONE);
			}
		});
		// The data URI is loaded as it stands, whatever its scheme.
		webView.loadUrl(page.toString());
	}
}
