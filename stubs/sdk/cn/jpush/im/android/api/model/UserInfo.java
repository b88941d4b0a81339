// Stand-in for the JMessage IM SDK's cn.jpush.im.android.api.model.UserInfo: the signed-in
// user's profile as JMessageClient hands it out (a copy; changes reach the service only through
// JMessageClient.updateMyInfo).
package cn.jpush.im.android.api.model;

public class UserInfo {

	/** The profile fields updateMyInfo can change. */
	public enum Field {
		/**
		 * The real enum also names gender, signature and other fields.
		 */
		nickname
	}

	private final String userName;
	private String nickname;

	public UserInfo(String userName, String nickname) {
		this.userName = userName;
		this.nickname = nickname;
	}

	public String getUserName() {
		return userName;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	/** Read by JMessageClient.updateMyInfo. */
	public String getNickname() {
		return nickname;
	}
}
