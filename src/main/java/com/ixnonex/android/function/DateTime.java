/*
 * Opens a date picker preset from a date string and writes the chosen date back into a TextView in
 * "yyyy年MM月dd日" form.
 */
package com.ixnonex.android.function;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 生日选择对话框：日期以"yyyy年MM月dd日"写回文本框
 */
public class DateTime {
	private Activity activity;
	private String initDateTime;

	/**
	 * @param initDateTime 初始日期，格式"yyyy年MM月dd日"，为空时取今天
	 */
	public DateTime(Activity activity, String initDateTime) {
		this.activity = activity;
		this.initDateTime = initDateTime;
	}

	/**
	 * 弹出日期选择框，确定后把所选日期写入inputDate
	 */
	public DatePickerDialog dateTimePicKDialog(final TextView inputDate) {
		Calendar calendar = Calendar.getInstance();
		// Any three digit groups separated by non-digits are accepted, so "1985年3月7日" and
		// "1985-03-07" both give 1985, 3, 7. A null or unmatched string leaves the calendar at
		// today.
		Matcher m = Pattern.compile("(\\d{4})\\D+(\\d{1,2})\\D+(\\d{1,2})").matcher(initDateTime == null ? "" : initDateTime);
		if (m.find()) {
			// Calendar months start at 0, so month 3 is stored as 2.
			calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)));
		}
		DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The picker reports a 0-based month, hence the +1: year 1985, month 2, day 7 is
				// written as "1985年03月07日".
				inputDate.setText(String.format(Locale.CHINA, "%04d年%02d月%02d日", year, month + 1, day));
			}
		}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
		return dialog;
	}
}
