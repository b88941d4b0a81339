package com.ixnonex.android.util;

/**
 * 汉字转拼音的工具；写文章的界面只创建它，还没有调用它的方法。
 */
public class PinYin4j {
}
