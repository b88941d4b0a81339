// Stand-in for the JMessage IM SDK's cn.jpush.im.api.BasicCallback: the answer of one IM call.
package cn.jpush.im.api;

public abstract class BasicCallback {

	/** responseCode 0 means the call succeeded; desc says what happened. */
	public abstract void gotResult(int responseCode, String desc);
}
