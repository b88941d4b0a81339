/*
 * Shows the header of a doctor's home page for the doctor whose id arrives as the host activity's
 * "doctorId" intent extra. onCreateView binds the views and picks the click targets by comparing
 * that id with the logged-in doctor's id, then starts an asynchronous detail request. The
 * request's success callback stores the response's "data" text in contentString and signals
 * myHandler, whose handleMessage calls initData to parse it and fill the views. initData also sets
 * doctorTObject and hasFollower, which onClick later reads to open a chat or to flip the follow
 * state before posting the change.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.function.ChangeHeadActivity;
import com.ixnonex.android.function.MessageActivity;
import com.ixnonex.android.function.SlideActivity;
import com.ixnonex.android.handler.HttpResponseHandler;
import com.ixnonex.android.im.ChatActivity;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header of a doctor's home page: name, avatar, fan and follow counts, and the message and follow
 * buttons.
 */
public class FirstTopMessage extends Fragment implements View.OnClickListener {
	// 图片
	public static final int REQUEST_DETAIL = 272;
	public ImageView touxiang;
	public ImageView renzhen;
	public ImageView jiaguanzhu;
	// 文字
	public TextView nameView;
	public RelativeLayout letter;
	public RelativeLayout followers;
	public TextView follower;
	public TextView fans;
	public TextView guanzhu;
	private RelativeLayout fanspart;

	private View firstView;
	private Intent intent;
	public Map map;
	private String doctorId;// 查看的医生id
	private JSONObject doctorTObject;// 当前对象
	private String name;// 昵称
	/**
	 * Starts false and becomes true only when initData sees "true"; each follow click flips it and
	 * its value picks the type sent to the server.
	 */
	private boolean hasFollower = false;// 是否关注
	/**
	 * Written by the network callback and read by initData; stays empty until a request succeeds.
	 */
	private String contentString = "";// 获取的信息
	private String startIndex = "0";
	private String pageSize = "0";

	private CommonFields commonFields;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View firstView = inflater.inflate(R.layout.topmessage1, container, false);
		nameView = (TextView) firstView.findViewById(R.id.name_tm);
		touxiang = (ImageView) firstView.findViewById(R.id.touxiang);
		renzhen = (ImageView) firstView.findViewById(R.id.mine_renzheng_icon);
		letter = (RelativeLayout) firstView.findViewById(R.id.letter_btn);
		followers = (RelativeLayout) firstView.findViewById(R.id.followers_btn);
		jiaguanzhu = (ImageView) firstView
				.findViewById(R.id.mine_jiaguanzhu_icon);
		follower = (TextView) firstView.findViewById(R.id.follower);
		fans = (TextView) firstView.findViewById(R.id.fans);
		guanzhu = (TextView) firstView.findViewById(R.id.guanzhu);
		fanspart = (RelativeLayout) firstView.findViewById(R.id.fanspart);
		fanspart.setOnClickListener(this);

		// The intent field keeps the activity's intent with its extras; onClick later reuses it
		// for the fan list and the chat target.
		intent = getActivity().getIntent();
		doctorId = intent.getStringExtra("doctorId");
		SystemHelper.setSelectDoctorId(getActivity(),
				intent.getStringExtra("doctorId"));// 保存选中的医生
		commonFields = CommonFields.getInstance(getActivity());
		String currentDoctorId = SystemHelper.getDoctorId(getActivity());
		// 如果等于当前主页则不显示关注信息
		if (!currentDoctorId.equals(doctorId)) {
			letter.setOnClickListener(this);
			followers.setOnClickListener(this);
		} else {
			letter.setVisibility(View.GONE);
			followers.setVisibility(View.GONE);
			touxiang.setOnClickListener(this);
		}

		fanspart.setOnClickListener(this);
		// The request is asynchronous, so the views keep their layout defaults until initData
		// runs.
		loadData(-1);
		return firstView;
	}

	/**
	 * 获取数据
	 */
	private void loadData(final int type) {
		RequestParams params = new RequestParams();
		// Type 1 leaves out currentId; the only call here passes -1, so currentId is always sent.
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
					// If "data" is missing, getString throws and the handler is never signalled,
					// so nothing is redrawn.
					contentString = jsonObject.getString("data");
					// The message code is ignored; the handler only needs to be woken.
					myHandler.sendEmptyMessage(-1);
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
			// Removes every square bracket, so a one-element array such as [{"id":...}] becomes a
			// single object that the next line can parse.
			if (doctor.indexOf("[") != -1) {
				doctor = doctor.replace("[", "").replace("]", "");
			}
			JSONObject doctorJson = new JSONObject(doctor);// 查询出来的对象
			doctorTObject = doctorJson;// 私信对象是本页的医生
			// The letter_btn click reads dtrUsername from doctorTObject; the saved text is its
			// fallback before this page has loaded, used only when it is this page's doctor.
			SystemHelper.saveString(getActivity(), "currentDoctorto", doctor);
			String name = doctorJson.getString("dtrName");// 名字
			// A JSON null comes back from getString as the text "null", so both it and blank names
			// are shown as a single space.
			if ("null".equals(name) || "".equals(name.trim())) {
				name = " ";
			}
			nameView.setText(name);
			String headUrl = doctorJson.getString("dtrHeadProtiait");// 头像地址
			System.out.println("firstTohead:" + headUrl);
			// The avatar URL is the base address from getURL(null) with the returned path
			// appended; an empty or null path leaves the layout's default image.
			if (!"".equals(headUrl) && !"null".equals(headUrl)) {
				SystemHelper.imageLoader.displayImage(commonFields.getURL(null)
						+ headUrl, touxiang, SystemHelper.getOptios(150));// 设置头像
			}
			String hasFollowerString = json.getString("hasFollower");// 是否关注
			// Only the exact text "true" marks the doctor as followed; any other value leaves the
			// "add follow" state.
			if (!"null".equals(hasFollowerString)
					&& "true".equals(hasFollowerString)) {
				hasFollower = true;// 变为已关注
				jiaguanzhu.setVisibility(View.GONE);
				follower.setText("已关注");
			}

			// Missing counts become "0", which keeps the parseInt calls in onClick working on the
			// fan count.
			String fansString = json.getString("fans");
			String guanzhuString = json.getString("follower");
			if ("null".equals(fansString) || "".equals(fansString.trim())) {
				fansString = "0";
			}
			fans.setText(fansString);
			if ("null".equals(guanzhuString) || "".equals(guanzhuString.trim())) {
				guanzhuString = "0";
			}
			guanzhu.setText(guanzhuString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {
		RequestParams params = new RequestParams();
		AsyncHttpClient client = new AsyncHttpClient();
		switch (v.getId()) {
		case R.id.touxiang:
			intent = new Intent();
			intent.setClass(getActivity(), ChangeHeadActivity.class);
			startActivity(intent);
			break;
		// 私信
		case R.id.letter_btn:
			String currentDoctorId = SystemHelper.getDoctorId(getActivity());
			System.out.println("currentDoctorId" + currentDoctorId
					+ "---doctorId" + doctorId);
			// 自己的主页则打开消息列表，否则与该医生聊天
			if (currentDoctorId.equals(doctorId)) {
				intent = new Intent();
				intent.setClass(getActivity(), MessageActivity.class);
			} else {
				try {
					if (doctorTObject == null)// 本页医生还没加载完
					doctorTObject = new JSONObject(SystemHelper.getString(
							getActivity(), "currentDoctorto"));
					if (!doctorTObject.getString("id").equals(doctorId))// 存的是之前看过的医生
						break;
					// dtrUsername is the chat target's id; the extras are added to whatever intent
					// the field currently holds.
					String targetID = doctorTObject.getString("dtrUsername");
					intent.putExtra("targetID", targetID);// 当前聊天用户id
					intent.putExtra("isGroup", false);// 是否群聊
					intent.setClass(getActivity(), ChatActivity.class);
				} catch (JSONException e) {
					e.printStackTrace();
					break;// 还没有本页医生可私信
				}
			}
			// Reached only when no break above has skipped the chat or message screen.
			startActivity(intent);
			break;
		case R.id.followers_btn:
			// 如果已经关注
			if (hasFollower) {
				hasFollower = false;// 变为加关注
				jiaguanzhu.setVisibility(View.VISIBLE);
				follower.setText("关注");
				fans.setText((Integer.parseInt(fans.getText().toString()) - 1)
						+ "");
				params.put("type", "1");
			} else {
				hasFollower = true;// 变为已关注
				jiaguanzhu.setVisibility(View.GONE);
				follower.setText("已关注");
				fans.setText((Integer.parseInt(fans.getText().toString()) + 1)
						+ "");
				params.put("type", "0");
			}
			// followeredId is the doctor being viewed and followerId is the logged-in doctor.
			params.put("followeredId", doctorId);
			params.put("followerId",
					SystemHelper.getDoctorId(getActivity()) + "");
			String ip = commonFields.getURL("URL_CHANGEFOLLOWERS");
			// Both callbacks are empty, so a failed request leaves the toggled view and count as
			// they are.
			client.post(ip, params, new HttpResponseHandler(getActivity(), null) {

				@Override
				public void success(JSONObject jsonObject) {
				}

				@Override
				public void error(JSONObject jsonObject) {

				}
			});
			break;
		case R.id.fanspart:
			// Reuses the intent field, so SlideActivity gets the extras it already carries.
			intent.setClass(getActivity(), SlideActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * The Handler is bound to the looper of the thread that creates the fragment, so initData runs
	 * there and not inside the network callback.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			initData();
		}

	};
}
