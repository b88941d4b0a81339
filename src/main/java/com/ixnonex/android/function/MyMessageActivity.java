/*
 * Turns the doctor page into the signed-in doctor's own page. It fills in the doctorId extra, then
 * reuses the parent's layout and tabs, reveals the collect tab and the settings button, and
 * handles their clicks ahead of the parent's.
 */
package com.ixnonex.android.function;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ixnonex.android.R;
import com.ixnonex.android.item.CollectMessage;
import com.ixnonex.android.util.SystemHelper;

/**
 * 我的主页：与医生主页相同（头像可换、没有私信和关注按钮，文章页签有草稿箱入口），
 * 另有“收藏”页签（CollectMessage）和进入设置（InstallActivity）的按钮。
 */
public class MyMessageActivity extends DoctorDetialActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 碎片都读 doctorId；没带时就是当前登录的医生
		if (getIntent().getStringExtra("doctorId") == null) {
			getIntent().putExtra("doctorId", SystemHelper.getDoctorId(this));
		}
		super.onCreate(savedInstanceState);
		// These views exist only after super.onCreate has set the content view.
		View collect = findViewById(R.id.tab_collect);
		collect.setVisibility(View.VISIBLE);
		collect.setOnClickListener(this);
		View install = findViewById(R.id.doctor_install);
		install.setVisibility(View.VISIBLE);
		install.setOnClickListener(this);
	}

	@Override
	protected boolean isOwnPage() {
		return true;
	}

	@Override
	protected Fragment newTab(String tag) {
		if (TAB_COLLECT.equals(tag)) {
			return new CollectMessage();
		}
		return super.newTab(tag);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tab_collect:
			showTab(TAB_COLLECT);
			break;
		case R.id.doctor_install:
			startActivity(new Intent(this, InstallActivity.class));
			break;
		default:
			// Everything else, including back and the three shared tabs, goes to the parent.
			super.onClick(v);
			break;
		}
	}
}
