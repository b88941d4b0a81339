package com.ixnonex.android.handler;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixnonex.android.main.LoginActivity;
import com.ixnonex.android.util.HttpUtil;
import com.loopj.android.http.ResponseHandlerInterface;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements loopj's `ResponseHandlerInterface` directly and reads the body itself. Subclasses
 * receive the parsed JSON through `success` or `error`.
 */
public abstract class HttpResponseHandler implements ResponseHandlerInterface{
	private ProgressDialog proDialog;
	private Context context;
	private int level = 0;

	public HttpResponseHandler(Context context, ProgressDialog proDialog) {
		this.context = context;
		this.proDialog = proDialog;
	}

	@Override
	public void sendResponseMessage(HttpResponse response) throws IOException {
		String content = HttpUtil.getString(response.getEntity().getContent());
			Log.d("Http", "content:[" + content + "]");
		// Any body containing "Error" opens `LoginActivity`, and `error` is called with null.
		if(content.indexOf("Error")!=-1){
			Intent intent = new Intent(context, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // the context may be the application's
			context.startActivity(intent);
			error(null);
		}else{
			try {
				JSONObject json = new JSONObject(content);
				// "success" must be a JSON boolean. If it is missing or the body isn't JSON, `error`
				// runs with null; if it is of another type, the exception is only logged.
				Boolean result = (Boolean) json.get("success");
				if (result == false) {
					// The dialog is dismissed before `error` runs, and again in
					// `sendFinishMessage`; null means there is no dialog.
					if(proDialog!=null)
						proDialog.dismiss();
					HttpUtil.showToast(json.optString("result"), context);
					error(json);
				} else {
					success(json);
				}
			} catch (JSONException e) {
				Log.d("Http", "", e);
				error(null);
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("Http", "", e);
			}
		}
	}

	@Override
	public void sendFailureMessage(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		// A transport failure shows a toast and calls `error` with null, so a caller waiting for
		// the reply stops waiting.
		HttpUtil.showToast("请求服务失败,请检查网络", context);
		error(null);
	}

	@Override
	public void setUseSynchronousMode(boolean useSynchronousMode) {
		
	}

	@Override
	public void sendSuccessMessage(int statusCode, Header[] headers,
			byte[] responseBody) {
		
	}

	@Override
	public void sendStartMessage() {
		
	}

	@Override
	public void sendFinishMessage() {
		if(proDialog!=null)
			proDialog.dismiss();
	}

	@Override
	public void sendProgressMessage(int bytesWritten, int bytesTotal) {
		
	}

	@Override
	public void sendRetryMessage() {
		
	}

	@Override
	public URI getRequestURI() {
		return null;
	}

	@Override
	public void setRequestURI(URI requestURI) {
		
	}

	@Override
	public Header[] getRequestHeaders() {
		return null;
	}

	@Override
	public void setRequestHeaders(Header[] requestHeaders) {
		
	}
	
	public abstract void success(JSONObject result);
		
	public abstract void error(JSONObject result);

}
