// Stand-in for the JMessage IM SDK's cn.jpush.im.android.api.content.TextContent: the text of a
// text message.
package cn.jpush.im.android.api.content;

public class TextContent {

	private final String text;

	public TextContent(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
