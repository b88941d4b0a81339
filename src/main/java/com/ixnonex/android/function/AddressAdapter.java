/*
 * Feeds a two-level expandable list. The groups are the provinces list in order, and the children
 * of a group are looked up in the cities map by that province's name. Views use the platform's
 * single-text layouts, so each row view is itself the TextView that gets the name.
 */
package com.ixnonex.android.function;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 省份→城市两级列表的适配器：组为省名，子项为该省的城市名
 */
public class AddressAdapter extends BaseExpandableListAdapter {
	private List<String> provinces;
	private Map<String, List<String>> cities;
	private LayoutInflater inflater;

	public AddressAdapter(List<String> provinces, Map<String, List<String>> cities, Context context) {
		this.provinces = provinces;
		this.cities = cities;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Looking up by name means a province with no map entry yields null, which getChildrenCount
	 * turns into zero children.
	 */
	private List<String> citiesOf(int groupPosition) {
		return cities.get(provinces.get(groupPosition));
	}

	@Override
	public int getGroupCount() {
		return provinces.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<String> list = citiesOf(groupPosition);
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return provinces.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// There is no null guard here: for a province absent from the map this throws, so callers
		// must stay below getChildrenCount.
		return citiesOf(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are plain positions, so they match the same rows only while the lists keep their
		// order.
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
		}
		((TextView) convertView).setText(provinces.get(groupPosition));
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText((String) getChild(groupPosition, childPosition));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
