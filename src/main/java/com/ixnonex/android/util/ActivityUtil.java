/*
 * Small helpers bound to one Context: starting an activity with extras, showing a short toast from
 * any thread, and checking that an EditText is non-empty.
 */
package com.ixnonex.android.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Toast;

/**
 * 活动的通用工具类
 * 
 *
 */
public class ActivityUtil {
	private Context context;
	
	public ActivityUtil(Context context){
		this.context = context;
	}
	
	/**
	 * 切换activity传递值
	 * @param disc 目标activity
	 * @param bundle 传递的值
	 */
	public void transmitValue(Class disc,Bundle bundle){
		// The context and target class form an explicit intent, and the bundle's entries become
		// its extras.
		Intent intent = new Intent(context,disc);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	/**
	 * 提示信息
	 * @param content 信息内容
	 */
	public void showToast(final String content){
		
		//交给主线程显示，可在任意线程调用
		  new Handler(Looper.getMainLooper()).post(new Runnable() {
	            public void run() {
	                Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
	            }
	        });
		
	}
	
	/**
	 * 校验视图画面（不能为null或""）
	 * @param view 要被校验的视图
	 * @return  是否通过校验
	 */
	public boolean validate(EditText view){
		String text = view.getText().toString();
		// Editable.toString gives a string, so this is an emptiness test: a single space passes
		// and an empty field fails.
		return text != null && !"".equals(text);
	}
	
}
