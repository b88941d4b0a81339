package com.ixnonex.android.im;

/**
 * 极光IM登录对话框。注册页在IM注册成功后只构造它，不使用其他成员。
 */
public class LoginDialog {
}
