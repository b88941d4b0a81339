/*
 * Lets the user pick a city from a two-level province and city list and returns the choice to the
 * calling screen. json() reads a bundled raw JSON resource into three structures: the province
 * order, a map from each province name to its city names, and a map from each city name to its
 * cityId. onCreate must run json() before building AddressAdapter, because the adapter receives
 * those filled collections. Tapping a group toggles it by hand, and tapping a city saves its
 * cityId, sets the name as the result and finishes.
 */
package com.ixnonex.android.function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.ixnonex.android.R;
import com.ixnonex.android.util.SystemHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressActivity extends Activity implements ExpandableListView.OnChildClickListener,ExpandableListView.OnGroupClickListener {
    private ExpandableListView address_message;
    private ExpandableListAdapter adapter;
    /**
     * Keys are names: a repeated province name replaces the earlier city list, and the same city
     * name in two provinces keeps only the last cityId read.
     */
    private List<String> provinceList = new ArrayList<String>();
    private Map<String, List<String>> child = new HashMap<String, List<String>>();
    private Map<String,Object> citys = new HashMap<String, Object>();
    
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.address);
    address_message = (ExpandableListView) findViewById(R.id.address_message);   
    // Must precede the adapter so the lists it receives are already filled.
    json();
    adapter = new AddressAdapter(provinceList, child,getApplicationContext());
    address_message.setAdapter(adapter);
    address_message.setOnChildClickListener(this);
    address_message.setOnGroupClickListener(this); 
}
@SuppressLint("NewApi")
@Override
public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
    // The group is toggled here and true is returned so the default handler doesn't toggle it a
    // second time. The two-argument expandGroup, which expands without animation, needs a newer
    // API level, hence the lint suppression.
    if(parent.isGroupExpanded(groupPosition)){
       parent.collapseGroup(groupPosition);
    }
    else{
       parent.expandGroup(groupPosition,false);        
    }       
    return true;
}
@Override
public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
     
    System.out.println("点击二级菜单");
    System.out.println(child.get(provinceList.get(groupPosition)).get(childPosition)
     +":"+citys.get(child.get(provinceList.get(groupPosition)).get(childPosition)));
    // The city name is the key into citys. If it has no entry, null + "" stores the text "null"
    // under "cityId".
    SystemHelper.saveString(getApplicationContext(),"cityId", citys.get(child.get(provinceList.get(groupPosition)).get(childPosition))+"");
    // This intent is never started; it only carries FromB and tag back to the caller through
    // setResult.
    Intent intent = new Intent(AddressActivity.this, UpdateMyself.class);
    String result = child.get(provinceList.get(groupPosition)).get(childPosition);
    intent.putExtra("FromB",result);
    intent.putExtra("tag", "AddressActivity");
    this.setResult(RESULT_OK, intent);
    finish();
    return false;
}   
private void json() {
    // Any exception ends parsing silently, and the provinces and cities added before it stay in
    // the list.
    try {
       InputStream is = this.getResources().openRawResource(R.drawable.json);
           // The buffer is sized from available() and filled by a single read, then decoded as
           // GB2312 text.
           byte[] buffer = new byte[is.available()];
               is.read(buffer);
               String json = new String(buffer, "GB2312");
               JSONObject jsonObject = new JSONObject(json);  
               // "province" is an array whose entries hold provinceName and city, and each city
               // entry holds cityName and cityId.
               JSONArray array =new JSONArray(jsonObject.getString("province")); 
               for (int i = 0; i < array.length(); i++) {
                   provinceList.add(array.getJSONObject(i).getString("provinceName"));
                   JSONArray cityArray = new JSONArray(array.getJSONObject(i).getString("city"));
                   List<String> list = new ArrayList<String>();
                   for(int j= 0; j<cityArray.length();j++){
                       list.add(cityArray.getJSONObject(j).getString("cityName"));   
                       // The same list object is put again for every city. A province with no
                       // cities gets no child entry, so child.get returns null for that group.
                       child.put(array.getJSONObject(i).getString("provinceName"),list);    
                       citys.put(cityArray.getJSONObject(j).getString("cityName"),cityArray.getJSONObject(j).getString("cityId"));
                   }
               }               
                    is.close();                
            } catch (Exception e) {
            }
}
}
