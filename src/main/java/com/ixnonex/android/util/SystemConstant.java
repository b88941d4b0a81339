/*
 * Shared keys, article markers, size values and a few mutable static flags used across the app.
 * The non-final fields are process-wide state that any class can change.
 */
package com.ixnonex.android.util;

//缓存数据公用
public class SystemConstant {

	/*
	 * 可以用这个作为把一些数据存进和获取出来的key
	 */
	public static final String COMMENTS = "currentsComments";
	public static final String HASNOTIFICATION = "hasNotification";
	public static final String ISREGISTER = "isRegister";
	public static final String CURRENT_ARTICLE = "currentArticle";
	public static final String CURRENT_ARTICLEID = "currentArticleId";
	public static final String CURRENT_DOCTOR = "currentDoctor";
	public static final String CURRENT_DOCTORTO = "currentDoctorto";
	public static final String CURRENT_IMAGEPATH = "currentImagePath";
	/**
	 * Not final despite its constant-style name, so it is shared mutable state starting at "0".
	 */
	public static String CURRENT_ACTIVITY = "0";
	public static final String JUMPWHERE = "jumpwhere";
	public static final String IS_ADMIN = "isadmin";
	public static String path="path";
	/* 						*
	 * article标准分块       *
	 * 【l,p】 文本段        *
	 * 【p,t】 段落结束符    *
	 * \n 	   结构话段落换行符 *
	 * 						*/
	public static final String ARTICLESEGMENTATION = "【l,p】"; 
	public static final String ARTICLEEND = "【p,t】";
	/**
	 * This is the two-character text backslash plus n, not a line break.
	 */
	public static final String ARTICLENEWLINE = "\\n";
	/**
	 * The HTML non-breaking space entity.
	 */
	public static final String KONGGE="&nbsp;";
	public static String SELECTE_DDOCTORID;
	
	/*
	 * 分享录音的缓存
	 */
	public static String installPath="";

	/**
	 * 此变量用来设置用户提问后是否允许答题目则刷新的标志，提问成功时时是TURE TURE == 允许 FALSE == 不允许
	 */
	public static boolean CANCLEREFRESH = true;

	/**
	 * 此变量用作提问题的历史记录监听可以查看上次提问时候的时间 系统返回键监听
	 */
	public static long onKeyDownTime = 0;
	public static long onKeyDownFreash = 0;

	/**
	 * 定位资源图片的布局大小
	 */
	public static final int bigSize = 150;
	public static final int nomarlSize = 100;
	public static final int smallSize = 80;
	/**
	 * Unlike the three sizes above, this one is not final and starts at 0.
	 */
	public static int placeNum = 0;

	/**
	 * 系统初始密码
	 */
	public static final String IMPASSWORD = "<IM_PASSWORD>";
	
	// 缓存SharePrefferce文件里是否存储有是否首次启动的键值对
	public static final String SHARE_PREF_KEY_IS_FIRST_LAUNCH_APP = "is_first_launch";
	
	public static final String HTTP_ROOT_PATH = "http.rootPath";
}
