/*
 * Converts an HTML string into styled text on a worker thread, fetching each img source as a
 * Drawable. It then passes the text to the TextView through a Handler, whose handleMessage sets it
 * on the Handler's own thread instead of the worker.
 */
package com.ixnonex.android.picture;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MyImageLoader {

	/**
	 * The context argument is accepted but not stored.
	 */
	public MyImageLoader(Context context){
	}

	private Handler mhandler;
	public void loadHtml(final String content, final TextView v) {
		Thread t = new Thread(new Runnable() {
			Message msg = Message.obtain();

			@Override
			public void run() {
				CharSequence chars;
				Html.ImageGetter imageGetter = new Html.ImageGetter() {
					public Drawable getDrawable(String source) {
						Drawable drawable = null;
						try {
							// A source that is not an absolute URL throws MalformedURLException
							// here and yields a null drawable.
							URL url = new URL(source);
							try {
								drawable = Drawable.createFromStream(
										url.openStream(), null);
								// Every loaded image gets a fixed 200 by 200 box, whatever its
								// real size.
								if (drawable != null)
									drawable.setBounds(0, 0, 200, 200);
							} catch (IOException e) {
								e.printStackTrace();
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}

						return drawable;
					}

				};
				chars = Html.fromHtml(content, imageGetter, null);
				java.util.Map<TextView, CharSequence> map = new HashMap<TextView, CharSequence>();

				map.put(v, chars);
				msg.what = 257;
				msg.obj = map;

				for (Iterator<TextView> it = map.keySet().iterator(); it
						.hasNext();) {
					TextView vi = it.next();
					System.out.println(map.get(vi));
				}
				mhandler.sendMessage(msg); // 通知UI进程更新图片状态
			}
		});
		// A no-argument Handler binds to the calling thread's Looper, so loadHtml must be called
		// from a thread that has one, normally the UI thread.
		mhandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				if (msg.what == 257) {
					java.util.Map<TextView, CharSequence> map;
					map = (Map<TextView, CharSequence>) msg.obj;
					for (Iterator<TextView> it = map.keySet().iterator(); it
							.hasNext();) {
						TextView vi = it.next();
						vi.setText(map.get(vi));
					}
				}
				super.handleMessage(msg);
			}

		};
		// 先创建Handler再启动线程，避免线程先于Handler就绪
		t.start();

	}


}
