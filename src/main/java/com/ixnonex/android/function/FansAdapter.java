/*
 * Binds a list of person maps to doctor_items rows, showing avatar, id, name and fan/follow
 * counts, with the unfollow control hidden. The adapter keeps the caller's list object itself, so
 * later changes to that list show after notifyDataSetChanged.
 */
package com.ixnonex.android.function;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FansAdapter extends BaseAdapter
{
	private LayoutInflater mInflater = null;
	private List<Map<String, Object>> fanslist = new ArrayList<Map<String, Object>>();
	protected Context context;
	private ImageView headImage;
	private CommonFields commonFields;
    private String contentString;
	
	public FansAdapter(FragmentActivity context,List<Map<String, Object>> thisfanslist,Object stas)
	{
        this.fanslist = thisfanslist;
        this.context = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // CommonFields supplies the base URL that is prefixed to each avatar path.
        commonFields = CommonFields.getInstance(this.context);
	}
	@Override
	public int getCount()
	{
		return fanslist.size();
	}

	@Override
	public Object getItem(int position)
	{
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		// Row id is simply the position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Rows whose headUrl is empty or the text null get their image cleared, so a recycled row
		// never keeps the previous avatar. Otherwise the path is appended to
		// commonFields.getURL(null) and loaded through SystemHelper.imageLoader.
		ViewHolder2 vHolder = null;
		// findViewById runs only when a row is first inflated. Recycled rows reuse the ViewHolder2
		// stored in their tag.
		if (convertView == null)
		{
			// 装在xml 上的组件
			vHolder = new ViewHolder2();
			// 映像view 将xml 文件填充到view
			convertView = mInflater.inflate(R.layout.doctor_items, null);
			// 对控件进行初始化
			vHolder.doctorID=(TextView) convertView.findViewById(R.id.fansAndFollowId);
			vHolder.head = (ImageView) convertView.findViewById(R.id.animal);
			vHolder.name = (TextView) convertView.findViewById(R.id.cn_word);
			vHolder.counts = (TextView) convertView.findViewById(R.id.en_word);
			vHolder.unfollow = (TextView) convertView.findViewById(R.id.speaker);

			// 将映像对象添加到view 作为tag
			convertView.setTag(vHolder);
		}
		else
		{
			vHolder = (ViewHolder2) convertView.getTag();
		}
		// 人物的头像
		if(!"".equals((String) fanslist.get(position).get("headUrl"))&&!"null".equals((String) fanslist.get(position).get("headUrl")))
			SystemHelper.imageLoader.displayImage(commonFields.getURL(null)+(String) fanslist.get(position).get("headUrl"),vHolder.head, SystemHelper.getOptios(100));
		else
			vHolder.head.setImageDrawable(null);
		vHolder.doctorID.setText((String) fanslist.get(position).get("doctorID"));
		// 人物名称
		vHolder.name.setText((String) fanslist.get(position).get("name"));
		// fansCount 5 and followerCount 2 shows 5粉丝     2关注. The values are concatenated as they
		// are, whatever their type.
		vHolder.counts.setText(fanslist.get(position).get("fansCount")+"粉丝     "+fanslist.get(position).get("followerCount")+"关注");
		// INVISIBLE keeps the control's space in the row layout while hiding it on every row.
		vHolder.unfollow.setVisibility(View.INVISIBLE);

		return convertView;
	}
}
