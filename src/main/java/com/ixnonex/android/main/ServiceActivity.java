/*
 * Shows the service-terms page from a bundled asset in a WebView with JavaScript enabled. Tapping
 * the back image closes it with no transition animation. The nested webViewClient loads each
 * requested URL in the same view, but onCreate installs a plain WebViewClient.
 */
package com.ixnonex.android.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.ixnonex.android.R;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;

/**
 * 服务条款页面
 */
@SuppressLint("NewApi")
public class ServiceActivity extends Activity {
	
	private WebView webView;
	private ImageView button_back;
	private CommonFields commonFields;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(this);
		commonFields.setFullScreen();
		setContentView(R.layout.service);

		webView = (WebView)findViewById(R.id.webView);
		button_back = (ImageView)findViewById(R.id.button_back);
		// Setting a WebViewClient keeps link navigation inside this WebView rather than handing it
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("file:///android_asset/login.html");
	    webView.removeJavascriptInterface("searchBoxJavaBredge_");
	    button_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, 0);
			}
		});
	}
	
	/**
	 * Returning true after loadUrl tells WebView that this client has already handled the
	 * navigation.
	 */
	class webViewClient extends WebViewClient{  
	    @Override  
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {   
	    view.loadUrl(url);   
	    return true;  
	    }  
	     }  
}
