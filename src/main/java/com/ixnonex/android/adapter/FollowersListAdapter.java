/*
 * Shows MyFailItem entries as follower rows, reading name, sex, age and signature from each item's
 * tag array at indexes 0 to 3.
 */
package com.ixnonex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.item.MyFailItem;

/**
 * 粉丝列表适配器
 */
public class FollowersListAdapter extends ArrayAdapter<MyFailItem> {

	/**
	 * Resource id 0 is passed because getView inflates its own row layout.
	 */
	public FollowersListAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.followerslistrow, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.row_name);
		TextView sex = (TextView) convertView.findViewById(R.id.row_sex);
		TextView age = (TextView) convertView.findViewById(R.id.row_age);
		TextView signature = (TextView) convertView
				.findViewById(R.id.signature);
		name.setText(getItem(position).tag[0]);
		// A blank sex value shows as empty text.
		if("".equals(getItem(position).tag[1].trim())){
			sex.setText("");
		}else{
			// FollowersActivity has already turned dtrSex into 男 or 女.
			sex.setText(getItem(position).tag[1]);
		}
		age.setText(getItem(position).tag[2]);
		// Signatures longer than 17 characters show their first 18 plus "...", so a 20-character
		// one becomes 21 characters.
		signature.setText(getItem(position).tag[3].length() > 17 ? getItem(
				position).tag[3].substring(0, 18) + "..." : getItem(position).tag[3]);
		return convertView;
	}

}
