/*
 * Hosts a two-page ViewPager, with fans at index 0 and follows at index 1, under a tab indicator
 * line half the screen wide. onPageScrolled moves the line's left margin using currentIndex, which
 * onPageSelected updates, along with the scroll offset. initTabLineWidth supplies screenWidth
 * after the pager is set up; it is read only when the user scrolls. followpage and fanspage jump
 * directly to a page.
 */
package com.ixnonex.android.function;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.ExitApp;

import java.util.ArrayList;
import java.util.List;

/**
 * 通过ViewPager的左右滑动，完成粉丝与关注界面的切换
 * 
 */
public class SlideActivity extends FragmentActivity {
	private ViewPager mPageVp;

	/**
	 * 顶部Tab
	 */
	private TextView mTabFollowTv, mTabFansTv, mTabContactsTv;

	/**
	 * 2个Fragment
	 */
	private FollowFragment mFollowFg;
	private FansFragment mFansFg;

	/**
	 * TabLineIv 横线动画 宽度在onCreate中设置
	 */
	private ImageView mTabLineIv;

	/**
	 * The list order sets the page indices used by the tab methods below.
	 */
	private List<Fragment> mFragmentList = new ArrayList<Fragment>();
	private FragmentAdapter mFragmentAdapter;

	/**
	 * Set only in onPageSelected and used to tell which way the indicator is sliding.
	 */
	private int currentIndex;// 当前页卡编号
	private int screenWidth;// 屏幕宽度

	private String doctorId;

	private CommonFields commonFields;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExitApp.getInstance().addActivity(this);
		commonFields = CommonFields.getInstance(this);
		commonFields.setFullScreen();
		setContentView(R.layout.doctor_activity_fans_main);
		findById();
		init();
		initTabLineWidth();

	}

	private void findById() {
		mTabFollowTv = (TextView) findViewById(R.id.id_chat_tv);
		mTabFansTv = (TextView) findViewById(R.id.id_friend_tv);
		mTabLineIv = (ImageView) findViewById(R.id.id_tab_line_iv);
		mPageVp = (ViewPager) findViewById(R.id.id_page_vp);

	}

	/**
	 * Fragment数据初始化
	 */
	private void init() {
		mFansFg = new FansFragment();
		mFollowFg = new FollowFragment();

		// FansFragment is added first, at index 0, and FollowFragment second, at index 1.
		mFragmentList.add(mFansFg);
		mFragmentList.add(mFollowFg);
		// ViewPager的适配器
		mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager(),
				mFragmentList);
		mPageVp.setAdapter(mFragmentAdapter);
		mPageVp.setCurrentItem(0);
		// 页卡、内容滑动监听
		mPageVp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			/**
			 * position :当前页面，及你点击滑动的页面 offset:当前页面偏移的百分比 offsetPixels:当前页面偏移的像素位置
			 */
			@Override
			public void onPageScrolled(int position, float offset,
					int offsetPixels) {
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLineIv
						.getLayoutParams();
				Log.e("offset:", offset + "");
				/**
				 * 利用currentIndex(当前所在页面)和position(下一个页面)以及offset来 设置mTabLineIv的左边距
				 */

				if (currentIndex == 0 && position == 0)// 0->1
				{
					// With screenWidth 1080 and offset 0.5, the margin is 0.5*540 + 0 = 270,
					// halfway under the second tab.
					lp.leftMargin = (int) (offset * (screenWidth * 1.0 / 2) + currentIndex
							* (screenWidth / 2));

				} else if (currentIndex == 1 && position == 0)// 1->0
				{
					// Dragging back from page 1 with offset 0.25 gives -(0.75)*540 + 540 = 135.
					lp.leftMargin = (int) (-(1 - offset)
							* (screenWidth * 1.0 / 2) + currentIndex
							* (screenWidth / 2));

				} else if (currentIndex == 1 && position == 1)// 1->2
				{
					lp.leftMargin = (int) (offset * (screenWidth * 1.0 / 2) + currentIndex
							* (screenWidth / 2));
				} else if (currentIndex == 2 && position == 1)// 2->1
				{
					lp.leftMargin = (int) (-(1 - offset)
							* (screenWidth * 1.0 / 2) + currentIndex
							* (screenWidth / 2));
				}

				mTabLineIv.setLayoutParams(lp);
			}

			// Updating currentIndex here changes which formula the next scroll event uses.
			@Override
			public void onPageSelected(int position) {
				resetTextView();
				currentIndex = position;
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * 设置滑动条的宽度为屏幕的1/2(根据Tab的个数而定)
	 */
	private void initTabLineWidth() {
		DisplayMetrics dpMetrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay()
				.getMetrics(dpMetrics);
		screenWidth = dpMetrics.widthPixels;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mTabLineIv
				.getLayoutParams();
		// One indicator per tab, so its width is half the screen: 540 for a 1080px display.
		lp.width = screenWidth / 2;
		mTabLineIv.setLayoutParams(lp);
	}

	private void resetTextView() {
	}

	public void closeList(View view) {
		finish();
	}

	/**
	 * Index 1 is FollowFragment; the View parameter matches a layout click handler's signature.
	 */
	public void followpage(View view) {
		mPageVp.setCurrentItem(1);
	}

	/**
	 * Index 0 is FansFragment.
	 */
	public void fanspage(View view) {
		mPageVp.setCurrentItem(0);
	}
}
