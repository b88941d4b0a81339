/*
 * Static helpers shared across the app. Every preference read or write goes through share, which
 * also records the application context and initialises the shared image loader, so any such call
 * prepares imageLoader as a side effect. getObject and saveObject convert objects to and from JSON
 * with Gson on top of getString and saveString. formatDate turns milliseconds into text in one
 * fixed pattern, and changeTime reads text in that pattern back into a relative label; both lock
 * the shared formatter. getOptios builds the image-loader options used by the screens.
 */
package com.ixnonex.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * 系统公用的静态方法：持久化数据、当前医生、图片加载、时间格式
 */
public class SystemHelper {
	/** 图片加载器，第一次用到带上下文的方法时初始化 */
	public static ImageLoader imageLoader = ImageLoader.getInstance();
	/** 当前首页，适配器用它的上下文 */
	public static Activity activity;
	/**
	 * Updated on every share call; getContext falls back to it when no activity is set, and
	 * returns null if neither is set.
	 */
	private static Context appContext;
	private static final String SHARED_NAME = "ixnonex";
	private static final String SELECT_DOCTORID = "selectDoctorId";
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static SharedPreferences share(Context context) {
		// The application context is kept instead of the caller's, so no activity is held
		// statically through this field.
		appContext = context.getApplicationContext();
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(appContext));
		}
		return appContext.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
	}

	public static Context getContext() {
		return activity != null ? activity.getApplicationContext() : appContext;
	}

	/**
	 * commit writes synchronously, so the calling thread waits for the disk write.
	 */
	public static void saveString(Context context, String key, String value) {
		// null 删除该键
		share(context).edit().putString(key, value).commit();
	}

	/** 没有存过的键返回"" */
	public static String getString(Context context, String key) {
		return share(context).getString(key, "");
	}

	/**
	 * 取出存储的JSON并转成模板的类型；没有可用的值时返回模板，模板为null时返回原字符串
	 */
	public static Object getObject(Context context, String key, Object template) {
		// A missing key yields "", Gson parses that to null, and the template is returned;
		// malformed JSON takes the catch and also returns the template.
		String value = getString(context, key);
		if (template == null) {
			return value;
		}
		try {
			Object object = new Gson().fromJson(value, template.getClass());
			return object != null ? object : template;
		} catch (RuntimeException e) {
			return template;
		}
	}

	/** 空字段也保留键，其它界面用JSONObject.getString读取 */
	public static void saveObject(Context context, String key, Object object) {
		Gson gson = new GsonBuilder().serializeNulls().create();
		saveString(context, key, gson.toJson(object));
	}

	/** 当前登录医生的id，没有时为"" */
	public static String getDoctorId(Context context) {
		try {
			// A missing or unparsable doctor entry, or one with no id, gives "".
			return new JSONObject(getString(context, SystemConstant.CURRENT_DOCTOR)).getString("id");
		} catch (Exception e) {
			return "";
		}
	}

	public static String getCurrentArticle(Context context) {
		return getString(context, SystemConstant.CURRENT_ARTICLE);
	}

	/** 评论图片的路径，null清除 */
	public static void setpath(Context context, String path) {
		saveString(context, SystemConstant.path, path);
	}

	public static void setImagePath(Context context, String path) {
		saveString(context, SystemConstant.CURRENT_IMAGEPATH, path);
	}

	public static void setSelectDoctorId(Context context, String doctorId) {
		saveString(context, SELECT_DOCTORID, doctorId);
	}

	public static String getSelectDoctorId(Context context) {
		return getString(context, SELECT_DOCTORID);
	}

	/** 毫秒数转成 yyyy-MM-dd HH:mm:ss */
	public static String formatDate(String time) {
		try {
			// SimpleDateFormat keeps internal state while formatting, so the shared instance is
			// locked.
			synchronized (DATE_FORMAT) {
				return DATE_FORMAT.format(new Date(Long.parseLong(time.trim())));
			}
		} catch (RuntimeException e) {
			// Non-numeric input, or null through the failing trim, is returned unchanged.
			return time;
		}
	}

	/** formatDate的结果转成列表显示的时间：刚刚、N分钟前、N小时前、当年的月-日，否则年-月-日 */
	public static String changeTime(String date) {
		try {
			long time;
			synchronized (DATE_FORMAT) {
				time = DATE_FORMAT.parse(date).getTime();
			}
			// Integer division floors the value: 90 minutes gives "1小时前", and a time in the future
			// gives a negative count, which shows as "刚刚".
			long minutes = (System.currentTimeMillis() - time) / 60000;
			if (minutes < 1) {
				return "刚刚";
			} else if (minutes < 60) {
				return minutes + "分钟前";
			} else if (minutes < 24 * 60) {
				return minutes / 60 + "小时前";
			} else if (date.startsWith(new SimpleDateFormat("yyyy").format(new Date()))) {
				return date.substring(5, 10);
			}
			return date.substring(0, 10);
		} catch (Exception e) {
			return date;
		}
	}

	/** 图片显示参数，round是圆角的像素，0为普通图片 */
	public static DisplayImageOptions getOptios(int round) {
		// Both options cache in memory and on disk; with round of 0 or less the loader's default
		// displayer is kept.
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true);
		if (round > 0) {
			builder.displayer(new RoundedBitmapDisplayer(round));
		}
		return builder.build();
	}
}
