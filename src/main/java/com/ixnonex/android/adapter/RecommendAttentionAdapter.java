/*
 * Fills a list with one row per map in data, inflating R.layout.item and showing each entry's
 * portrait, name, intro and a follow label. The constructor stores the activity and the list, sets
 * the shared static inflater and fetches CommonFields, and getView needs all three, so it works
 * only after construction. Rows are reused: the first bind of a view caches its child views in a
 * DataWrapper tag, and later binds read them back instead of searching the layout again. The
 * follow label's text, background and color come from the row's donate value.
 */
package com.ixnonex.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.util.CommonFields;
import com.ixnonex.android.util.SystemHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 推荐关注
 */
public class RecommendAttentionAdapter extends BaseAdapter {

    /**
     * Starts as the value held in SystemHelper.activity; the constructor replaces it with the
     * activity passed in.
     */
    private Activity activity = SystemHelper.activity;
    private  Handler handler;
    private Boolean HasPraise = false;

    String ip = "";
    String ipArticle = "";
    
    private  String doctorId;

    
	RequestParams params = new RequestParams();
	AsyncHttpClient client = new AsyncHttpClient();

    private  String TextUrl = "";
    private  String regex = "([\u4e00-\u9fa5]+)";
    
    private String imgUrl = "http://203.0.113.10:8888/E-Beans/resource/images/ixnonex_logo.png";
    
    private String titleU = "";
    private String summary = "摘要";
    private String coverUrl = "图片utl";
    private String textU = "文本内容";
    private String isDelete = null;
    private String regularExpressions = "<img[^>]*>";
    private List<String> regularExpressionsList = new ArrayList<>();
    private int length = 0;
	
    
    /**
     * Static, so it is shared by every instance of this adapter and holds the inflater set by
     * whichever instance was constructed last.
     */
    private static LayoutInflater inflater = null;

   
	private Intent intent;
	/**
	 * One map per row; getCount returns its size and getView reads the keys protiait, name, intro
	 * and donate by position.
	 */
	private ArrayList<HashMap<String, String>> data;
	private ImageView headImage; //头像
	private CommonFields commonFields;
	
   public  RecommendAttentionAdapter(Activity activity, ArrayList<HashMap<String, String>> data,File cacheDir) {
    
        this.activity = activity;
        this.data = data;
        inflater = (LayoutInflater)this.activity.getSystemService(Context. LAYOUT_INFLATER_SERVICE);
    
        commonFields = CommonFields.getInstance(this.activity.getApplicationContext());

    }
   
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the row's map, so callers must look the map up in data.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		ImageView thumb_image; 
		TextView name; 
		TextView synopsis; 
		RelativeLayout btn; 
		TextView gzTextView;
    	if (vi == null) {
					    
            vi = inflater.inflate(R.layout.item, null);
             
            thumb_image = (ImageView)vi.findViewById(R.id.protiait); // 头像
            name = (TextView)vi.findViewById(R.id.name); // 名字
            synopsis = (TextView)vi.findViewById(R.id.synopsis); // 简介
            btn = (RelativeLayout)vi.findViewById(R.id.donate_btn); // 关注按钮
            gzTextView = (TextView)vi.findViewById(R.id.btnButton);
			
            headImage = thumb_image;//用于加载服务器图片  头像  
            // The holder is attached only when a view is newly inflated; the else branch relies on
            // every recycled view carrying it.
            vi.setTag(new DataWrapper(thumb_image, name, synopsis, btn,gzTextView ));
    	}else {
    		
    	    DataWrapper dataWrapper = (DataWrapper)vi.getTag();
    	    thumb_image =dataWrapper.protiait;
    	    name =dataWrapper.name;
    	    synopsis =dataWrapper.synopsis;
    	    btn = dataWrapper.btn;
    	    gzTextView = dataWrapper.gzTextView;
		}
    	// A portrait load starts only when protiait is neither null nor empty, and the URL is
    	// commonFields.getURL(null) followed by that value.
    	System.out.println(data.get(position));

		
    	//设置图片
		if(!"".equals(data.get(position).get("protiait")) && data.get(position).get("protiait")!= null)
			SystemHelper.imageLoader.displayImage(commonFields.getURL(null) + data.get(position).get("protiait"), thumb_image,SystemHelper.getOptios(100),null);
    	//设置名字
		name.setText(data.get(position).get("name"));
    	//设置个人介绍
		synopsis.setText(data.get(position).get("intro"));
		
		System.out.println("position----"+position+"----"+data.get(position).get("donate"));
		//设置右上角的关注按钮
		if("false".equals(data.get(position).get("donate"))){
			// Chosen only when donate is exactly the string false: the label reads as not yet
			// followed, in green on the yes-button background.
			gzTextView.setText("+关注");
			gzTextView.setBackgroundResource(R.drawable.user_guanzhu_yes_button);
			gzTextView.setTextColor(Color.rgb(0, 179, 0));
		}else{
			// Any other value, including a missing key that gives null, shows the followed state
			// in orange.
			gzTextView.setText("已关注");
			gzTextView.setBackgroundResource(R.drawable.user_guanzhu_no_button);
			gzTextView.setTextColor(Color.rgb(255, 138, 0));
		}
		  
        return vi;
    }
    private final class  DataWrapper {
		public ImageView protiait;
		public TextView name;
		public TextView synopsis;
		public RelativeLayout btn;
		public TextView gzTextView;

		public DataWrapper(ImageView protiait, TextView name,
				TextView synopsis,RelativeLayout btn,TextView gzTextView){
			this.protiait = protiait;
			this.name = name;
			this.synopsis = synopsis;
			this.btn = btn;
			this.gzTextView=gzTextView;
		}
    }

 
	/**
	 * Returns null for any id passed in.
	 */
	protected String getString(int appName) {
		return null;
	}
}
