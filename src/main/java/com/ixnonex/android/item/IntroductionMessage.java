/*
 * Shows a doctor's profile details (address, age, signature, hospital, department and position)
 * for the doctor whose id comes from the host activity's "doctorId" extra. onCreateView binds the
 * text views, and onActivityCreated reads the id and starts the same detail request. The success
 * callback stores the "data" text in contentString and signals myHandler, which calls initData to
 * parse it and fill the views. The text views are static fields, so each onCreateView replaces the
 * views every instance writes to.
 */
package com.ixnonex.android.item;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class IntroductionMessage extends Fragment {
	/**
	 * Static, so the most recently created instance's views are the ones initData updates.
	 */
	public static TextView szdMessage;// 所在地
	public static TextView nlMessage;// 年龄
	public static TextView gxqmMessage;// 个性签名
	public static TextView szyyMessage;// 所在医院
	public static TextView ssksMessage;// 所属科室

	public static TextView zwMessage;// 职位
	private String doctorId;// 查看的医生id
	private Intent intent;
	private CommonFields commonFields;
	private SimpleDateFormat format;

	private String contentString = "";// 获取的信息
	private String startIndex = "0";
	private String pageSize = "0";

	private View introMesssageView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View introMesssageView = inflater.inflate(R.layout.tabintroduction,
				container, false);
		// The year comes first in this pattern, so the text before the first '-' is the four-digit
		// year.
		format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		szdMessage = (TextView) introMesssageView.findViewById(R.id.szdMessage);
		nlMessage = (TextView) introMesssageView.findViewById(R.id.nlMessage);
		gxqmMessage = (TextView) introMesssageView
				.findViewById(R.id.gxqmMessage);
		szyyMessage = (TextView) introMesssageView
				.findViewById(R.id.szyyMessage);

		ssksMessage = (TextView) introMesssageView
				.findViewById(R.id.ssksMessage);
		zwMessage = (TextView) introMesssageView.findViewById(R.id.zwMessage);
		return introMesssageView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so the views are bound and the activity is attached before the
		// request is sent.
		intent = getActivity().getIntent();
		doctorId = intent.getStringExtra("doctorId");

		commonFields = CommonFields.getInstance(getActivity());
		loadData(-1);
	}

	private void loadData(final int type) {
		RequestParams params = new RequestParams();
		if (type != 1) {
			params.put("currentId", SystemHelper.getDoctorId(getActivity()) + "");
		}
		String ip = commonFields.getURL("URL_SELDOCTORDETIAL");// 查询医生详情
		params.put("doctorId", doctorId);
		System.out.println("doctorId" + doctorId);
		params.put("startIndex", startIndex);
		params.put("pageSize", pageSize);
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(ip, params, new HttpResponseHandler(getActivity(), null) {

			@Override
			public void success(JSONObject jsonObject) {
				try {
					contentString = jsonObject.getString("data");
					// The type (-1 here) becomes the message code, which handleMessage ignores.
					myHandler.sendEmptyMessage(type);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void error(JSONObject jsonObject) {

			}
		});

	}

	// 绘制数据
	public void initData() {
		try {
			JSONObject json = new JSONObject(contentString);
			String doctor = json.getString("doctor");
			if (doctor.indexOf("[") != -1) {
				doctor = doctor.replace("[", "").replace("]", "");
			}
			JSONObject doctorJson = new JSONObject(doctor);// 查询出来的对象
			String dtrAdress = doctorJson.getString("dtrAdress");// 所在地
			if ("null".equals(dtrAdress) || "".equals(dtrAdress.trim())) {
				dtrAdress = " ";
			}
			// Separators and placeholder parts are removed from the address text, so "A;null;B" is
			// shown as "AB".
			szdMessage.setText(dtrAdress.replace(";", "").replace("null", "")
					.replace("-请选择-", ""));
			String dtrSignature = doctorJson.getString("dtrSignature");// 个性签名
			if ("null".equals(dtrSignature) || "".equals(dtrSignature.trim())) {
				dtrSignature = " ";
			}
			gxqmMessage.setText(dtrSignature);
			// dtrAge holds a timestamp in milliseconds; it is formatted in the default time zone,
			// the year before the first '-' is parsed, and the field shows the current year minus
			// that year, whatever the month and day.
			String dtrAge = doctorJson.getString("dtrAge");// 年龄
			int year = Calendar.getInstance().get(Calendar.YEAR);
			System.out.println("111----------" + dtrAge.toString());
			if ("null".equals(dtrAge) || "".equals(dtrAge.trim())) {
				dtrAge = "";
				nlMessage.setText(dtrAge);
			} else {
				nlMessage
						.setText((year - Integer.parseInt(format.format(
								new Date(Long.parseLong(dtrAge.toString())))
								.substring(
										0,
										format.format(
												new Date(Long.parseLong(dtrAge
														.toString()))).indexOf(
												"-")))) + "");
			}

			// Unlike the fields above, these three are shown exactly as returned, with no
			// replacement for blank or null text.
			String dtrHospital = doctorJson.getString("dtrHospital");// 所在医院
			szyyMessage.setText(dtrHospital);
			String dtrDepartment = doctorJson.getString("dtrDepartment");// 所属科室
			ssksMessage.setText(dtrDepartment);
			String dtrPosition = doctorJson.getString("dtrPosition");// 职位
			zwMessage.setText(dtrPosition);

			System.out.println("打印信息:" + dtrSignature + "---" + dtrAge + "---"
					+ dtrHospital + "---" + dtrDepartment + "---" + dtrPosition);

		} catch (JSONException e) {
			// A parse error stops the remaining steps, and views already set keep their new text.
			e.printStackTrace();
		}
	}

	/**
	 * Bound to the looper of the thread that creates the fragment, so initData updates the views
	 * there and not in the network callback.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			initData();
		}
	};

}
