/*
 * Two static helpers: showToast posts the toast to the main looper so it can be called from any
 * thread, and getString reads a stream to the end, closes it and decodes the bytes as UTF-8.
 */
package com.ixnonex.android.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * http的通用工具
 */
public class HttpUtil {

	/** 提示信息，可在任意线程调用 */
	public static void showToast(final String content, final Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** 读出整个流的UTF-8文本 */
	public static String getString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		in.close();
		// Decoding only after all bytes are gathered keeps a multi-byte character intact when it
		// is split across two 4096-byte reads.
		return out.toString("UTF-8");
	}
}
