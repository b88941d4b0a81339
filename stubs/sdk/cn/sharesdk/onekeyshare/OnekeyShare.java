// Stand-in for ShareSDK's one-key share sheet cn.sharesdk.onekeyshare.OnekeyShare: the setters keep
// what is to be shared; show(Context) opens a simple sheet (an AlertDialog) listing the custom
// entries added with setCustomerLogo, and a tap on an entry runs that entry's listener. Without
// custom entries the sheet shows the text and link that would be shared.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class OnekeyShare {

	/** One custom tile of the sheet. */
	private static class CustomerLogo {
		final Bitmap enableLogo;
		final Bitmap disableLogo;
		final String label;
		final View.OnClickListener listener;

		CustomerLogo(Bitmap enableLogo, Bitmap disableLogo, String label, View.OnClickListener listener) {
			this.enableLogo = enableLogo;
			this.disableLogo = disableLogo;
			this.label = label;
			this.listener = listener;
		}
	}

	private boolean ssoDisabled;
	private String site;
	private String siteUrl;
	private String title;
	private String titleUrl;
	private String text;
	private String imageUrl;
	private String url;
	private final List<CustomerLogo> customerLogos = new ArrayList<CustomerLogo>();

	/**
	 * Only sets a flag that nothing here reads; the real OnekeyShare then authorizes through a web
	 * page rather than the platform's installed app.
	 */
	public void disableSSOWhenAuthorize() {
		ssoDisabled = true;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The two bitmaps are kept but never drawn, so the sheet lists only the label, while the real
	 * OnekeyShare shows the logo on the entry's tile.
	 */
	public void setCustomerLogo(Bitmap enableLogo, Bitmap disableLogo, String label, View.OnClickListener listener) {
		customerLogos.add(new CustomerLogo(enableLogo, disableLogo, label, listener));
	}

	public void show(Context context) {
		final List<CustomerLogo> entries = new ArrayList<CustomerLogo>(customerLogos);
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(title != null ? title : "分享")
				.setNegativeButton("取消", null);
		if (entries.isEmpty()) {
			builder.setMessage((text != null ? text : "") + "\n" + (url != null ? url : ""));
		} else {
			String[] labels = new String[entries.size()];
			for (int i = 0; i < labels.length; i++) {
				labels[i] = entries.get(i).label;
			}
			builder.setItems(labels, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					View.OnClickListener listener = entries.get(which).listener;
					if (listener != null) {
						listener.onClick(((AlertDialog) dialog).getListView());
					}
				}
			});
		}
		builder.show();
	}
}
