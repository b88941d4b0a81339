/*
 * Picks images from the device's media store in a grid. onCreate sets up the shared image loader,
 * the adapter and tap handling, then loads images either at once or after the storage permission
 * request returns. Taps toggle an item's isSelected flag and its membership in selected together,
 * capped at PublicWay.num items. The done button returns the selected paths in tap order; back
 * returns RESULT_CANCELED.
 */
package com.ixnonex.android.picture;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonex.android.R;
import com.ixnonex.android.util.ImageItem;
import com.ixnonex.android.util.PublicWay;
import com.ixnonex.android.util.SystemHelper;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;

/**
 * 从手机图片中选择（最多PublicWay.num张），完成时以结果码10返回，"files"为所选图片的绝对路径（按选择的先后）。
 */
public class ImgFileListActivity extends Activity implements View.OnClickListener {
	/**
	 * Callers must check for this code rather than RESULT_OK.
	 */
	private static final int RESULT_FILES = 10;
	private static final int REQUEST_READ = 1;
	/**
	 * images holds every picture found, newest first; selected holds the same ImageItem objects in
	 * tap order, and each item's isSelected mirrors whether it is in selected.
	 */
	private ArrayList<ImageItem> images = new ArrayList<ImageItem>();
	private ArrayList<ImageItem> selected = new ArrayList<ImageItem>();
	private BaseAdapter adapter;
	private TextView ok;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.img_file_list);
		if (!SystemHelper.imageLoader.isInited()) {
			SystemHelper.imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
		}
		ok = (TextView) findViewById(R.id.img_file_ok);
		ok.setOnClickListener(this);
		findViewById(R.id.img_file_back).setOnClickListener(this);
		GridView grid = (GridView) findViewById(R.id.img_file_grid);
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public Object getItem(int position) {
				return images.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.img_file_item, parent, false);
				}
				ImageItem item = images.get(position);
				ImageView image = (ImageView) convertView.findViewById(R.id.img_file_image);
				SystemHelper.imageLoader.displayImage("file://" + item.imagePath, image,
						SystemHelper.getOptios(0));
				((CheckBox) convertView.findViewById(R.id.img_file_check)).setChecked(item.isSelected);
				return convertView;
			}
		};
		grid.setAdapter(adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageItem item = images.get(position);
				// Deselecting always works; a new selection with PublicWay.num items already
				// chosen only shows a toast. For example, with a limit of 9 and 9 chosen, the
				// tenth tap changes nothing.
				if (item.isSelected) {
					item.isSelected = false;
					selected.remove(item);
				} else if (selected.size() >= PublicWay.num) {
					Toast.makeText(ImgFileListActivity.this, "最多选择" + PublicWay.num + "张图片",
							Toast.LENGTH_SHORT).show();
					return;
				} else {
					item.isSelected = true;
					selected.add(item);
				}
				// The label shows the count only when at least one image is chosen.
				ok.setText(selected.isEmpty() ? "完成" : "完成(" + selected.size() + ")");
				adapter.notifyDataSetChanged();
			}
		});
		// From API 33 on, reading images needs READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE.
		String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_IMAGES
				: Manifest.permission.READ_EXTERNAL_STORAGE;
		// Below API 23 permissions are granted at install, so images load immediately.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { permission }, REQUEST_READ);
		} else {
			loadImages();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_READ) {
			// Images load whether or not the permission was granted; a SecurityException from the
			// query is caught in loadImages, leaving the grid empty with a toast.
			loadImages();
		}
	}

	/** 读取手机中的图片，最新的在前 */
	private void loadImages() {
		// Both lists are cleared together so selected never holds items that are missing from
		// images.
		images.clear();
		selected.clear();
		String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			while (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(1);
				// Rows whose DATA path is null or does not point to an existing file are skipped.
				if (path != null && new File(path).isFile()) {
					ImageItem item = new ImageItem();
					// Column indexes follow the projection order: 0 is _ID and 1 is DATA.
					item.imageId = cursor.getString(0);
					item.imagePath = path;
					images.add(item);
				}
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (images.isEmpty()) {
			Toast.makeText(this, "没有找到图片", Toast.LENGTH_SHORT).show();
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_file_ok:
			// If nothing is selected, the extra is an empty list, not null.
			ArrayList<String> files = new ArrayList<String>();
			for (ImageItem item : selected) {
				files.add(item.imagePath);
			}
			Intent data = new Intent();
			data.putStringArrayListExtra("files", files);
			setResult(RESULT_FILES, data);
			finish();
			break;
		case R.id.img_file_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}
}
