/*
 * Sends one local file, with optional text fields, as a multipart/form-data POST and reports
 * progress and outcome through a listener. beginUploadFile only queues a job on a single daemon
 * thread, so uploads run one at a time in call order and every callback runs on that thread, not
 * the caller's. The job checks the file first. upload then builds the whole part header and
 * closing boundary in memory, fixes the request length from them and the file size, streams the
 * file in 8 KiB chunks and reads the reply. Each job ends by reporting a result code through
 * sendMessage, and getRequestTime exposes how long the last finished request took.
 */
package com.ixnonex.android.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 以multipart/form-data把文件（连同参数）POST到给定地址。
 * 上传在一条后台线程上按调用顺序逐个进行，结果通过监听器回调（回调在后台线程上）。
 */
public class UploadUtil {
	private static final int UPLOAD_SUCCESS_CODE = 1; // 上传成功，message为服务器返回的原始JSON
	private static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2; // 文件不存在
	private static final int UPLOAD_SERVER_ERROR_CODE = 3; // 请求或服务器出错
	private static final String CHARSET = "UTF-8";
	/**
	 * Created lazily by getInstance, which is synchronized so that concurrent first calls share
	 * one instance.
	 */
	private static UploadUtil uploadUtil;
	/**
	 * Written on the worker thread after every request, whether it got a status or failed, and
	 * read by getRequestTime. It holds whole seconds with the remainder dropped, so a 1.9 s upload
	 * records 1.
	 */
	private static int requestTime = 0; // 最近一次上传耗时（秒）

	/**
	 * A single thread means a second beginUploadFile waits until the first upload finishes. The
	 * thread is a daemon, so a queued or running upload does not keep the JVM alive.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "UploadUtil");
			t.setDaemon(true);
			return t;
		}
	});
	/**
	 * Read once per beginUploadFile call, so replacing it later does not affect jobs already
	 * queued.
	 */
	private OnUploadProcessListener onUploadProcessListener;

	private UploadUtil() {
	}

	public static synchronized UploadUtil getInstance() {
		if (uploadUtil == null) {
			uploadUtil = new UploadUtil();
		}
		return uploadUtil;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener onUploadProcessListener) {
		this.onUploadProcessListener = onUploadProcessListener;
	}

	/**
	 * @param filePath   本地文件路径
	 * @param fileKey    文件字段名
	 * @param requestURL 上传地址
	 * @param params     其他表单字段（值为null的不发送）
	 */
	public void beginUploadFile(final String filePath, final String fileKey, final String requestURL,
			final Map<String, String> params) {
		// Captured now so the queued job reports to the listener set at call time, even if another
		// listener is set before the job runs.
		final OnUploadProcessListener listener = onUploadProcessListener;
		worker.execute(new Runnable() {
			@Override
			public void run() {
				// A null path, a missing file or a directory is reported as code 2 without opening
				// a connection.
				File file = filePath == null ? null : new File(filePath);
				if (file == null || !file.isFile()) {
					sendMessage(listener, UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在：" + filePath);
					return;
				}
				upload(listener, file, fileKey, requestURL, params);
			}
		});
	}

	private void upload(OnUploadProcessListener listener, File file, String fileKey, String requestURL,
			Map<String, String> params) {
		long start = System.currentTimeMillis();
		// The boundary must not occur inside the fields or the file, and a random UUID makes that
		// unlikely.
		String boundary = UUID.randomUUID().toString();
		HttpURLConnection conn = null;
		try {
			StringBuilder head = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					// Entries with a null key or null value are skipped, so they never appear in
					// the body.
					if (e.getKey() == null || e.getValue() == null) {
						continue;
					}
					// Each text field is written as the boundary line, a disposition naming the
					// field, a text/plain header with the charset, a blank line, the value, then
					// CRLF.
					head.append("--").append(boundary).append("\r\n")
							.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n")
							.append("Content-Type: text/plain; charset=").append(CHARSET).append("\r\n\r\n")
							.append(e.getValue()).append("\r\n");
				}
			}
			// The part type is guessed from the file name's extension; when nothing is found it
			// falls back to application/octet-stream.
			String type = URLConnection.guessContentTypeFromName(file.getName());
			head.append("--").append(boundary).append("\r\n")
					.append("Content-Disposition: form-data; name=\"").append(fileKey)
					.append("\"; filename=\"").append(file.getName()).append("\"\r\n")
					.append("Content-Type: ").append(type == null ? "application/octet-stream" : type)
					.append("\r\n\r\n");
			// Head and tail are encoded before connecting because their byte lengths, not their
			// character counts, feed the fixed length below. A non-ASCII field value takes several
			// UTF-8 bytes per character.
			byte[] headBytes = head.toString().getBytes(CHARSET);
			// The leading CRLF ends the file part's data, and the boundary followed by two dashes
			// closes the body. This tail is always 44 bytes: 4, plus the 36-character UUID, plus
			// 4.
			byte[] tailBytes = ("\r\n--" + boundary + "--\r\n").getBytes(CHARSET);

			conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", CHARSET);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			// Declaring the exact body size lets the file stream out instead of being buffered
			// whole. The bytes written must total exactly this, for example a 300-byte head, a
			// 10000-byte file and the 44-byte tail give 10344.
			conn.setFixedLengthStreamingMode(headBytes.length + file.length() + tailBytes.length);

			if (listener != null) {
				// Called before the connection's output stream is opened, so the listener learns
				// the size before any byte is sent.
				listener.initUpload((int) file.length());
			}
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(headBytes);
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int len, uploaded = 0;
				// Progress is cumulative. With the 8192-byte buffer, a 20000-byte file typically
				// reports 8192, 16384, then 20000, though a short read can add more steps.
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					uploaded += len;
					if (listener != null) {
						listener.onUploadProcess(uploaded);
					}
				}
			} finally {
				// The file stream is closed even when a write to the connection fails; that
				// exception then reaches the outer catch.
				in.close();
			}
			out.write(tailBytes);
			out.flush();
			out.close();

			// Blocks until the reply status arrives, within the read timeout. Only 200 counts as
			// success, so 201 or 204 is reported as code 3.
			int status = conn.getResponseCode();
			requestTime = (int) ((System.currentTimeMillis() - start) / 1000);
			if (status == HttpURLConnection.HTTP_OK) {
				// On success, the reply body read as a string becomes the message.
				sendMessage(listener, UPLOAD_SUCCESS_CODE, HttpUtil.getString(conn.getInputStream()));
			} else {
				sendMessage(listener, UPLOAD_SERVER_ERROR_CODE, "上传失败：code=" + status);
			}
		} catch (Exception e) {
			// Any failure, from a malformed URL to a timeout or a length mismatch, becomes code 3
			// with the exception's text, and the elapsed time is still recorded.
			requestTime = (int) ((System.currentTimeMillis() - start) / 1000);
			sendMessage(listener, UPLOAD_SERVER_ERROR_CODE, "上传失败：" + e);
		} finally {
			if (conn != null) {
				// Disconnecting in every outcome releases the connection whether the reply was
				// read or the request failed.
				conn.disconnect();
			}
		}
	}

	private static void sendMessage(OnUploadProcessListener listener, int responseCode, String message) {
		if (listener != null) {
			listener.onUploadDone(responseCode, message);
		}
	}

	/**
	 * 最近一次上传的耗时（秒）
	 */
	public static int getRequestTime() {
		return requestTime;
	}

	/**
	 * 上传状态监听，回调在上传线程上
	 */
	public interface OnUploadProcessListener {
		/**
		 * @param responseCode 1表示成功，此时message是服务器返回的JSON；其他表示文件不存在或请求失败
		 */
		void onUploadDone(int responseCode, String message);

		/** 已上传的字节数 */
		void onUploadProcess(int uploadSize);

		/** 待上传文件的大小（字节） */
		void initUpload(int fileSize);
	}
}
