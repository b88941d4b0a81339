package com.ixnonex.android.handler;

import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 删除重复关注（URL_DELETEREPEAT）的回应处理：请求发出后页面已关闭，这里只把服务器的结果记入日志。
 */
public class DeleteRepeatResponseHandler extends AsyncHttpResponseHandler {

	private static final String TAG = "DeleteRepeat";

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		try {
			JSONObject json = new JSONObject(new String(responseBody, getCharset()));
			if (json.optBoolean("success")) {
				Log.d(TAG, "重复的关注已删除");
			} else {
				Log.w(TAG, "删除重复关注失败: " + json.optString("result"));
			}
		} catch (Exception e) {
			Log.w(TAG, "删除重复关注的回应无法解析", e);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		Log.w(TAG, "删除重复关注的请求失败: " + statusCode, error);
	}
}
