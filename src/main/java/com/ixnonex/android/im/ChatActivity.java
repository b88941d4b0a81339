package com.ixnonex.android.im;

import com.ixnonex.android.libr.voice.MainActivity;

/**
 * 与一位医生的单聊（extras：targetID为对方的IM用户名，isGroup为false）。
 * 与推送打开的聊天是同一个界面，见libr.voice.MainActivity。
 */
public class ChatActivity extends MainActivity {
}
