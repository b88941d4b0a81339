/*
 * Guest start screen: toLogin and toRegister have the click-handler signature and each opens its
 * screen and then closes this one.
 */
package com.ixnonex.android.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixnonex.android.R;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;

/**
 * 游客页面：未登录时的首屏，可去登录或注册
 */
public class MixActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		new CommonFields(this).setFullScreen();
		setContentView(R.layout.mix);
	}

	/** 去登录 */
	public void toLogin(View v) {
		startActivity(new Intent(this, LoginActivity.class));
		finish();
		// Called after finish; the arguments 0, 0 suppress the transition animation.
		overridePendingTransition(0, 0);
	}

	/** 去注册 */
	public void toRegister(View v) {
		startActivity(new Intent(this, RegisterActivity.class));
		finish();
		overridePendingTransition(0, 0);
	}
}
