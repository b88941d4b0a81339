/*
 * A fragment that shows a doctor's introduction text. Once the host activity exists, it reads
 * doctorId from the activity's intent and posts it, with the current user's id and paging values,
 * to a URL looked up in CommonFields. On success, the response's "data" string is kept in
 * contentString, and an empty message is sent to myHandler, whose handleMessage calls initData.
 * initData parses that string, stores the doctor JSON under "currentDoctorto" and puts its
 * dtrIntro into the introduction view.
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

import org.json.JSONException;
import org.json.JSONObject;

public class SecondTopMessage extends Fragment{
    private View secondView;
    public TextView introduction;
    private Intent intent;
    private String doctorId;
    private CommonFields commonFields;
    private boolean hasFollower = false;
    private String contentString = "";
    private String startIndex = "0";
    private String pageSize = "0";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View secondView = inflater.inflate(R.layout.topmessage2,container,false);
        introduction = (TextView)secondView.findViewById(R.id.introduction);
        return secondView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        intent = getActivity().getIntent();
        doctorId = intent.getStringExtra("doctorId");
        commonFields = CommonFields.getInstance(getActivity());
        // Any type other than 1 adds currentId, so -1 sends both the current user's id and the
        // shown doctor's id.
        loadData(-1);

    }
    private void loadData(int type){
        RequestParams params = new RequestParams();
        if(type != 1){
            params.put("currentId",SystemHelper.getDoctorId(getActivity())+"");
            System.out.println("currentId"+SystemHelper.getDoctorId(getActivity())+"----");
        }

        // The endpoint address is not fixed here; it is looked up by this key in CommonFields.
        String ip = commonFields.getURL("URL_SELDOCTORDETIAL");
        params.put("doctorId",doctorId);
        // Nothing in this class changes startIndex or pageSize, so both are always sent as "0".
        params.put("startIndex",startIndex);
        params.put("pageSize",pageSize);

        AsyncHttpClient client  = new AsyncHttpClient();
        client.post(ip, params, new HttpResponseHandler(getActivity(), null) {

            @Override
            public void success(JSONObject jsonObject) {
                try {
                    // The "data" value is kept as a string and parsed a second time in initData.
                    contentString = jsonObject.getString("data");
                    // handleMessage ignores the message's what value, so -1 has no meaning of its
                    // own.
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
    Handler myHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            initData();
        }
    };
    public void initData(){
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(contentString);
            String doctor = jsonObject.getString("doctor");
            // This removes every [ and ] anywhere in the string, including inside values, so
            // [{"dtrIntro":"x"}] becomes {"dtrIntro":"x"}.
            if(doctor.indexOf("[")!=-1){
                doctor=doctor.replace("[","").replace("]","");
            }
            JSONObject doctorToObject = new JSONObject(doctor);
            SystemHelper.saveString(getActivity(),"currentDoctorto",doctor);
            String infoString = doctorToObject.getString("dtrIntro");
            // org.json's getString returns the text "null" for a JSON null; a single space is
            // shown instead of that word.
            if("null".equals(infoString)){
                infoString = " ";
            }
            introduction.setText(infoString);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
