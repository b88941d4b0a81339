/*
 * Hosts a doctor's profile page: a swipeable pager of two header fragments above a strip of bottom
 * tabs whose fragments share one container. showTab builds a tab fragment through newTab only the
 * first time it is shown and afterwards only hides and shows it, so each tab keeps its state.
 * MyMessageActivity extends this through isOwnPage, newTab and onClick to add the collect tab. The
 * activity records itself in SystemHelper.activity on create and on every resume, because adapters
 * inside the fragments read that field.
 */
package com.ixnonex.android.function;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.item.ArticleMessage;
import com.ixnonex.android.item.FirstTopMessage;
import com.ixnonex.android.item.IntroductionMessage;
import com.ixnonex.android.item.PraiseMessage;
import com.ixnonex.android.item.SecondTopMessage;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;
import com.ixnonex.android.util.SystemHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 医生主页（他人）：上方两页头部（FirstTopMessage 名字头像粉丝关注、SecondTopMessage 简介），
 * 下方页签：资料（IntroductionMessage）、文章（ArticleMessage）、赞过（PraiseMessage）。
 * Every fragment reads the doctor from this activity's "doctorId" extra. Started for result (code
 * 2, from the fans/follows lists) it hands back the "da" extra it received, with result code 2.
 */
public class DoctorDetialActivity extends FragmentActivity implements View.OnClickListener {
	protected static final String TAB_INTRODUCTION = "introduction";
	protected static final String TAB_ARTICLE = "article";
	protected static final String TAB_PRAISE = "praise";
	/**
	 * This class never builds the collect tab; it only takes part in hiding and colouring here,
	 * and MyMessageActivity.newTab creates it.
	 */
	protected static final String TAB_COLLECT = "collect";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 收藏页的 FirstPageAdapter 在构造时读取 SystemHelper.activity
		SystemHelper.activity = this;
		// Set before super.onCreate, which recreates saved fragments, so restored adapters already
		// see this activity.
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		CommonFields.getInstance(this).setFullScreen();
		setContentView(R.layout.doctor_detial);
		// 从粉丝/关注列表进入时，返回时把列表的医生交回去
		String da = getIntent().getStringExtra("da");
		// The result is set once up front, so leaving by the back button or by system back both
		// return it. Without the extra, no result is set.
		if (da != null) {
			setResult(2, new Intent().putExtra("da", da));
		}
		List<Fragment> tops = new ArrayList<Fragment>();
		tops.add(new FirstTopMessage());
		tops.add(new SecondTopMessage());
		ViewPager pager = (ViewPager) findViewById(R.id.doctor_top_pager);
		pager.setAdapter(new FragmentAdapter(getSupportFragmentManager(), tops));

		((TextView) findViewById(R.id.doctor_title)).setText(isOwnPage() ? "我的主页" : "医生主页");
		findViewById(R.id.doctor_back).setOnClickListener(this);
		findViewById(R.id.tab_introduction).setOnClickListener(this);
		findViewById(R.id.tab_article).setOnClickListener(this);
		findViewById(R.id.tab_praise).setOnClickListener(this);
		showTab(TAB_ARTICLE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SystemHelper.activity = this;
	}

	/** 一个自己的主页（MyMessageActivity）在这里返回 true */
	protected boolean isOwnPage() {
		return false;
	}

	/** 切换下方页签；页签碎片第一次显示时才建立 */
	protected void showTab(String tag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Every other tab that already exists is hidden, so only the requested one stays visible
		// in the shared container.
		for (String t : new String[] { TAB_INTRODUCTION, TAB_ARTICLE, TAB_PRAISE, TAB_COLLECT }) {
			Fragment f = fm.findFragmentByTag(t);
			if (f != null && !t.equals(tag)) {
				ft.hide(f);
			}
		}
		Fragment f = fm.findFragmentByTag(tag);
		if (f == null) {
			// Created once and kept under its tag; later calls find it and only show it.
			ft.add(R.id.doctor_content, newTab(tag), tag);
		} else {
			ft.show(f);
		}
		ft.commit();
		// The colour loop also covers tab_collect, so that view must exist in the layout even when
		// it is hidden.
		int[] ids = { R.id.tab_introduction, R.id.tab_article, R.id.tab_praise, R.id.tab_collect };
		String[] tags = { TAB_INTRODUCTION, TAB_ARTICLE, TAB_PRAISE, TAB_COLLECT };
		for (int i = 0; i < ids.length; i++) {
			((TextView) findViewById(ids[i])).setTextColor(getResources().getColor(
					tags[i].equals(tag) ? R.color.new_and_hot1 : R.color.new_and_hot2));
		}
	}

	protected Fragment newTab(String tag) {
		if (TAB_INTRODUCTION.equals(tag)) {
			return new IntroductionMessage();
		} else if (TAB_PRAISE.equals(tag)) {
			return new PraiseMessage();
		}
		// Any tag other than introduction and praise, including collect, falls back to the article
		// list here.
		return new ArticleMessage();
	}

	@Override
	public void onClick(View v) {
		// Only back and three tabs are handled here; MyMessageActivity.onClick handles collect and
		// install before delegating.
		switch (v.getId()) {
		case R.id.doctor_back:
			finish();
			break;
		case R.id.tab_introduction:
			showTab(TAB_INTRODUCTION);
			break;
		case R.id.tab_article:
			showTab(TAB_ARTICLE);
			break;
		case R.id.tab_praise:
			showTab(TAB_PRAISE);
			break;
		}
	}
}
