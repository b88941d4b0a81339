/*
 * Registers itself with ExitApp, switches to full screen through the shared CommonFields instance,
 * and shows the secondfragment layout, with no further state or behavior.
 */
package com.ixnonex.android.function;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ixnonex.android.R;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;

public class SecondFragment extends FragmentActivity {
	private static CommonFields commonFields;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(this);
		commonFields.setFullScreen();
		setContentView(R.layout.secondfragment);

	}

}
