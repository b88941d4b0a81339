package com.ixnonex.android.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * 
 * 用于处理http请求的返回信息
 *
 */
public abstract class HttpResponseHandler implements ResponseHandlerInterface {

	/**
	 * Implements the library interface directly, so only the response, failure and finish
	 * callbacks act. The rest are empty.
	 */
	private Context context;
	private ProgressDialog proDialog;
	private ActivityUtil activityUtil;
	/**
	 * 构造
	 * @param context activity的上下文
	 * @param showInfo 滚动显示信息的内容
	 */
	public HttpResponseHandler(Context context,String showInfo){
		this.context = context;
		// The dialog shows as soon as the handler is built, before any request is sent, and the
		// user can cancel it.
		proDialog = ProgressDialog.show(context, "", showInfo, true,true);
		activityUtil = new ActivityUtil(context);
	}

	/**
	 * This constructor creates no dialog, so the dismiss calls below are skipped.
	 */
	public HttpResponseHandler(Context context){
		this.context = context;
			
		activityUtil = new ActivityUtil(context);
	}

	@Override
	public Header[] getRequestHeaders() {
		return null;
	}

	@Override
	public URI getRequestURI() {
		return null;
	}

	@Override
	public void sendFailureMessage(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		// Failure shows a toast and calls error with null, so a caller waiting for the reply stops waiting.
		activityUtil.showToast("请求服务失败,请检查网络");
		error(null);
	}

	@Override
	public void sendFinishMessage() {
		if (proDialog != null) {
			proDialog.dismiss();
		}
	}

	@Override
	public void sendProgressMessage(int bytesWritten, int totalSize) {
		
	}

	@Override
	public void sendResponseMessage(HttpResponse response) throws IOException {
		HttpEntity entity = response.getEntity();
		// The whole body is read as one string and must be a JSON object with a "result" field.
		String content = HttpUtil.getString(entity.getContent());
		
		try {
			JSONObject json = new JSONObject(content);
			// Only a result of "success" passes the object on. Any other value is shown in a toast
			// and passed to error.
			if ("success".equals(json.getString("result"))) {
				success(json);
			}else {
				activityUtil.showToast(json.getString("result") );
				error(json);
				if (proDialog != null) {
					proDialog.dismiss();
				}
				
			}
		} catch (Exception e) {
			// A body that is not JSON or has no "result" ends in error(null), as does an exception
			// thrown by success.
			e.printStackTrace();
			error(null);
		}
		
	}

	@Override
	public void sendRetryMessage() {
		
	}

	@Override
	public void sendStartMessage() {
		
	}

	@Override
	public void sendSuccessMessage(int statusCode, Header[] headers, byte[] responseBody) {
		
	}

	@Override
	public void setRequestHeaders(Header[] requestHeaders) {
		
	}

	@Override
	public void setRequestURI(URI requestURI) {
		
	}

	@Override
	public void setUseSynchronousMode(boolean useSynchronousMode) {
		
	}
	
	/**
	 * 返回正常信息
	 * @param jsonObject 后台返回的信息
	 */
	public abstract void success(JSONObject jsonObject);
	
	/**
	 * 返回错误信息
	 * @param jsonObject 后台返回的错误信息
	 */
	public abstract void error(JSONObject jsonObject);


}
