package com.ixnonex.android.im;

import android.content.Context;
import android.widget.Toast;

/**
 * 把极光IM（JMessage）回调的错误码提示给用户
 */
public class HandleResponseCode {

	public static void onHandle(Context context, int status) {
		String msg;
		switch (status) {
		case 0:
			return;
		case 898001:
		case 899001:
			msg = "用户已存在";
			break;
		case 898002:
		case 899002:
		case 801003:
			msg = "用户不存在";
			break;
		case 801004:
			msg = "密码错误";
			break;
		case 871303:
			msg = "用户名不合法";
			break;
		case 871304:
			msg = "密码不合法";
			break;
		case 871300:
			msg = "尚未登录";
			break;
		case 871102:
		case 871310:
			msg = "请求失败，请检查网络";
			break;
		case 871201:
			msg = "响应超时，请稍后重试";
			break;
		default:
			msg = "操作失败，错误码：" + status;
			break;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
