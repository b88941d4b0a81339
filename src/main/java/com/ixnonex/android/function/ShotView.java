/*
 * Full-screen overlay that lets the user cut a rectangle out of a screenshot bitmap. Touch events
 * build a selection between the down point and the latest point, and onDraw dims everything
 * outside it. On release, shoot scales the view-space selection into bitmap pixels, crops it and
 * writes the part to a PNG in the cache directory, then stores the path through
 * SystemHelper.setpath, starts SendCommentsActivity and finishes the hosting activity. isRunning
 * gates touch handling; close clears it and hides the view, so setIsRunning(true) is needed before
 * another capture.
 */
package com.ixnonex.android.function;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixnonex.android.util.SystemHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 截图评论：文章页（article_detial 的 shotView）把截屏交给这个全屏视图。
 * The user drags a frame over the part to keep. On release that part is saved as a PNG, its path is
 * stored under SystemConstant.path, and SendCommentsActivity opens in picture mode to draw on it and
 * post it with the comment. A tap without a drag closes the view.
 */
public class ShotView extends View {
	/** 拖动小于这个像素数视为轻点（取消） */
	private static final int MIN_SIZE = 20;
	/**
	 * Drawn stretched over the whole view, so its size may differ from the view's; shoot converts
	 * coordinates to match.
	 */
	private Bitmap bitmap;
	private boolean isRunning = true;
	/**
	 * True only between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; it decides whether onDraw
	 * shows the selection or the hint.
	 */
	private boolean dragging = false;
	private float startX, startY, endX, endY;
	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint dimPaint = new Paint();
	private final Paint framePaint = new Paint();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ShotView(Context context) {
		super(context);
		init();
	}

	public ShotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Black at alpha 110 of 255, so the screenshot stays visible under the dimming.
		dimPaint.setColor(Color.argb(110, 0, 0, 0));
		framePaint.setColor(Color.RED);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(3);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(36);
	}

	/** 是否接受拖动选取（文章页再次截图时置为 true） */
	public void setIsRunning(boolean isRunning) {
		this.isRunning = isRunning;
		dragging = false;
		invalidate();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		dragging = false;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (bitmap == null || bitmap.isRecycled()) {
			return;
		}
		// A null source rect draws the whole bitmap scaled into the view bounds.
		canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), bitmapPaint);
		RectF sel = selection();
		if (dragging) {
			// 选区外变暗
			canvas.drawRect(0, 0, getWidth(), sel.top, dimPaint);
			canvas.drawRect(0, sel.bottom, getWidth(), getHeight(), dimPaint);
			canvas.drawRect(0, sel.top, sel.left, sel.bottom, dimPaint);
			canvas.drawRect(sel.right, sel.top, getWidth(), sel.bottom, dimPaint);
			canvas.drawRect(sel, framePaint);
		} else {
			canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
			canvas.drawText("拖动选取截图区域，轻点取消", 20, 60, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When the view is not running or has no usable bitmap, the event goes to normal View
		// handling instead of being consumed.
		if (!isRunning || bitmap == null || bitmap.isRecycled()) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Start and end are set to the same point so a zero-size selection exists at once.
			startX = endX = event.getX();
			startY = endY = event.getY();
			dragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			endX = event.getX();
			endY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			endX = event.getX();
			endY = event.getY();
			dragging = false;
			RectF sel = selection();
			// A drag of 15 × 200 px counts as a tap because one side is under 20, so it closes the
			// view instead of capturing.
			if (sel.width() < MIN_SIZE || sel.height() < MIN_SIZE) {
				close();
			} else {
				shoot(sel);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		}
		invalidate();
		return true;
	}

	/**
	 * Normalises the two corners so dragging in any direction works, and clamps to the view. For
	 * example, start (300,400) and end (100,-50) give left 100, top 0, right 300, bottom 400.
	 */
	private RectF selection() {
		return new RectF(Math.max(0, Math.min(startX, endX)), Math.max(0, Math.min(startY, endY)),
				Math.min(getWidth(), Math.max(startX, endX)), Math.min(getHeight(), Math.max(startY, endY)));
	}

	private void close() {
		isRunning = false;
		setVisibility(View.GONE);
	}

	/** 把选区从截屏中裁下，存成 PNG，并打开评论页的图片模式 */
	private void shoot(RectF sel) {
		// Ratio between bitmap pixels and view pixels; max(1, …) avoids dividing by zero before
		// layout.
		float sx = (float) bitmap.getWidth() / Math.max(1, getWidth());
		float sy = (float) bitmap.getHeight() / Math.max(1, getHeight());
		// A bitmap 1080 wide in a 540-wide view gives sx 2, so a selection at x 100 with width 200
		// crops at x 200 with width 400.
		int x = Math.max(0, (int) (sel.left * sx));
		int y = Math.max(0, (int) (sel.top * sy));
		// Width and height are cut back so x+w and y+h stay inside the bitmap, and kept at least
		// 1, as createBitmap requires.
		int w = Math.max(1, Math.min(bitmap.getWidth() - x, (int) (sel.width() * sx)));
		int h = Math.max(1, Math.min(bitmap.getHeight() - y, (int) (sel.height() * sy)));
		Bitmap part = Bitmap.createBitmap(bitmap, x, y, w, h);
		File file = new File(getContext().getCacheDir(), "shot_" + System.currentTimeMillis() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			part.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			// On a write failure the view closes without opening the comment page.
			e.printStackTrace();
			close();
			return;
		}
		close();
		// The path is stored before the comment page starts, so it is there when that page opens.
		SystemHelper.setpath(getContext(), file.getAbsolutePath());
		Context context = getContext();
		context.startActivity(new Intent(context, SendCommentsActivity.class));
		// 与“评论”按钮一样，评论发表后文章页会重新打开
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}
}
