/*
 * Full-screen activity that registers with ExitApp and shows the forthfragment layout, with no
 * logic of its own.
 */
package com.ixnonex.android.function;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ixnonex.android.R;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;

public class ForthFragment  extends FragmentActivity{
	/**
	 * Static, so the CommonFields taken from getInstance outlives this activity instance.
	 */
	private static CommonFields commonFields;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(this);
		commonFields.setFullScreen();
		setContentView(R.layout.forthfragment);
	}
}
