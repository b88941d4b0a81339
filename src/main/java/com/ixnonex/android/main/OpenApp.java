/*
 * Splash screen that waits 3000 ms, sets up the shared image loader with its default
 * configuration, and then routes by the stored "currentDoctor" record. A complete record opens
 * FirstActivity, a record missing name, hospital or department opens LoginActivity, and no record
 * opens MixActivity.
 */
package com.ixnonex.android.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ixnonex.android.R;
import com.ixnonex.android.function.FirstActivity;
import com.ixnonex.android.model.EbDoctorInfo;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemHelper;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class OpenApp extends Activity{
	private Handler handler = new Handler();
	private CommonFields commonFields;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		commonFields = new CommonFields(this);
		commonFields.setFullScreen();
		setContentView(R.layout.open_app);
		handler.postDelayed(new Runnable(){  
            @Override  
            public void run(){   
                Intent intent = new Intent(); 
                SystemHelper.imageLoader.init(ImageLoaderConfiguration.createDefault(OpenApp.this));

                String doctor = SystemHelper.getString(OpenApp.this, "currentDoctor");
				// Parsed before the emptiness check, so it is read even when nothing is stored.
				EbDoctorInfo doc = (EbDoctorInfo)SystemHelper.getObject(OpenApp.this, "currentDoctor", new EbDoctorInfo());
                // A null or blank string means no doctor record has been saved.
                if(doctor != null && !"".equals(doctor.trim())){
                	if (doc.getDtrName() == null || doc.getDtrHospital() == null || doc.getDtrDepartment() == null) {
                		intent.setClass(OpenApp.this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					}else {
						intent.setClass(OpenApp.this, FirstActivity.class);
					}
                }else {
					intent.setClass(OpenApp.this, MixActivity.class);
				}
                startActivity(intent);
                finish();
                // Uses the custom enter and out animations instead of the default transition.
                overridePendingTransition(R.anim.enter, R.anim.out);
            }  
        }, 3000);
	}

	@Override
	protected void onDestroy() {
		// Left before the 3 seconds are up, the next screen is not opened.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
}
