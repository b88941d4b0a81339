/*
 * Binds comment rows for an article: each row shows an avatar loaded from the server path, the
 * author, an optional reply target, the time and the HTML comment text. getView renders the text
 * at once without pictures. When the HTML holds an img tag, loadImages fetches the pictures on a
 * background thread and posts the finished text back, storing it in parsed so later redisplays of
 * that position skip the download. The comment TextView's tag holds the position it currently
 * shows, which keeps a late result from landing on a recycled row.
 */
package com.ixnonex.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 文章评论列表：ArticleDetialActivity 的评论行（comments_item）。
 * Row keys: protiait (relative avatar path), name, replydoctorId ("@name" or ""), time, comment
 * (HTML, may hold {@code <Img src="...">} of a picture comment), pId.
 */
public class CommentsAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, String>> data;
	private LayoutInflater inflater;
	private CommonFields commonFields;
	/** 已解析（含图片）的评论内容，按位置缓存 */
	private Map<Integer, CharSequence> parsed = new HashMap<Integer, CharSequence>();

	public CommentsAdapter(Context context, ArrayList<HashMap<String, String>> data) {
		this.context = context;
		this.data = data;
		inflater = LayoutInflater.from(context);
		commonFields = CommonFields.getInstance(context.getApplicationContext());
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		// The Holder is kept in the row's tag so recycled rows skip the five findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.comments_item, null);
			holder = new Holder();
			holder.protiait = (ImageView) convertView.findViewById(R.id.protiait);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.reply = (TextView) convertView.findViewById(R.id.replydoctor);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.comment = (TextView) convertView.findViewById(R.id.comment);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		HashMap<String, String> map = data.get(position);
		String url = map.get("protiait");
		// Cleared first so a recycled row does not keep showing the previous author's avatar while
		// the new one loads, or when this row has no avatar.
		holder.protiait.setImageDrawable(null);
		// An empty path and the literal "null" are both treated as no avatar.
		if (url != null && !"".equals(url) && !"null".equals(url)) {
			SystemHelper.imageLoader.displayImage(commonFields.getURL(null) + url,
					holder.protiait, SystemHelper.getOptios(80), null);
		}
		holder.name.setText(map.get("name"));
		String reply = map.get("replydoctorId");
		holder.reply.setText(reply == null || "".equals(reply) ? "" : "回复 " + reply);
		holder.time.setText(map.get("time"));
		String comment = map.get("comment") == null ? "" : map.get("comment");
		// Records which position this TextView shows now; the callback in loadImages compares
		// against it before setting text.
		holder.comment.setTag(position);
		if (parsed.containsKey(position)) {
			holder.comment.setText(parsed.get(position));
		} else {
			// Rendered without an ImageGetter, so the text appears immediately and the pictures
			// are fetched only by loadImages.
			holder.comment.setText(Html.fromHtml(comment));
			if (comment.toLowerCase().contains("<img")) {
				loadImages(position, comment, holder.comment);
			}
		}
		return convertView;
	}

	/** 在后台线程下载评论中的图片，完成后若该行仍显示这条评论则刷新 */
	private void loadImages(final int position, final String comment, final TextView view) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final CharSequence text = Html.fromHtml(comment, new Html.ImageGetter() {
					@Override
					public Drawable getDrawable(String source) {
						// Runs on the worker thread, so the synchronous load blocks only that
						// thread; a failed load returns null for that one picture.
						Bitmap bit = SystemHelper.imageLoader.loadImageSync(source);
						if (bit == null) {
							return null;
						}
						Drawable drawable = new BitmapDrawable(context.getResources(), bit);
						// Bounds are set to the bitmap's own pixel size; a drawable without bounds
						// would take no space in the text.
						drawable.setBounds(0, 0, bit.getWidth(), bit.getHeight());
						return drawable;
					}
				}, null);
				view.post(new Runnable() {
					@Override
					public void run() {
						parsed.put(position, text);
						// The row may have been recycled while the pictures downloaded. If the
						// view now shows position 7 and this result is for 3, the text is only
						// cached and the view is left alone.
						if (Integer.valueOf(position).equals(view.getTag())) {
							view.setText(text);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Caches the five child views of one comments_item row.
	 */
	private static class Holder {
		ImageView protiait;
		TextView name;
		TextView reply;
		TextView time;
		TextView comment;
	}
}
