/*
 * Lets the user pick a hospital for their city, or type one, and returns the name to the caller as
 * a result. json parses a bundled resource into a city-id to hospital-list map and then always
 * calls fillData. fillData shows the list for the cityId held by SystemHelper. Tapping an item or
 * pressing the confirm button sets RESULT_OK with the extras "FromB" (the name) and "tag".
 */
package com.ixnonex.android.function;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnonex.android.R;
import com.ixnonex.android.util.SystemHelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 这是从医信息--医院信息界面
 */
public class HospitalActivity extends Activity {

	private Intent intent;
	private TextView queries;
	private ListView list;
	private String result;
	public static Activity activity;
	private Button button;

	private List<String> hospitals = new ArrayList<String>();
	/**
	 * Key is cityId from the resource; the value is that city's hospital names in file order.
	 */
	private Map<String, List<String>> hospitalNames = new HashMap<String, List<String>>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.hospital);
		list = (ListView) this.findViewById(R.id.message);
		button = (Button) this.findViewById(R.id.button_clear);

		intent = getIntent();
		queries = (TextView) findViewById(R.id.queries);
		System.out.println("查询医院的城市ID"
				+ SystemHelper.getString(getApplicationContext(), "cityId"));
			result = intent.getStringExtra("hospitalName");

			// Builds the map and fills the list on every launch; the "hospitalName" extra read
			// above is not used by these steps.
			json();
	}

	/**
	 * Clears the typed query and rebuilds the map and list from the resource.
	 */
	public void clearQueries(View view) {
		queries.setText("");
		hospitals.clear();
		json();
	}

	/**
	 * 在listview中设置数据
	 */
	public void fillData() {
		System.out.println("填充listview");

		// The adapter is set only when the stored cityId has a list; otherwise the ListView keeps
		// whatever it had.
		if (hospitalNames.get(SystemHelper.getString(getApplicationContext(), "cityId"))!=null&&!"".equals(hospitalNames.get(SystemHelper.getString(getApplicationContext(), "cityId")))) {
		
			list.setAdapter(new ArrayAdapter(this, R.layout.hospital_items,
					hospitalNames.get(SystemHelper.getString(getApplicationContext(), "cityId"))));
		

		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println("点击了" + position);

				// position indexes the same list the adapter was built from, so the tapped row
				// maps straight to its name.
				String  nameString = hospitalNames.get(SystemHelper.getString(getApplicationContext(),"cityId")).get(position);

				Intent intent = new Intent(HospitalActivity.this,
						UpdateMyself.class);
				intent.putExtra("FromB", nameString);
				intent.putExtra("tag", "HospitalActivity");
				setResult(Activity.RESULT_OK, intent);
				HospitalActivity.this.finish();
			}
		});
	}

	public void sure(View view) {
		System.out.println("点击确定按钮");
		String passString = queries.getText().toString();
		// Blank or whitespace-only input finishes without setting a result, so the caller gets its
		// default result code.
		if (passString != null && !"".equals(passString.trim())) {
			Intent intent = new Intent(this, UpdateMyself.class);
			queries = (TextView) findViewById(R.id.queries);
			intent.putExtra("FromB", passString);
			intent.putExtra("tag", "HospitalActivity");
			setResult(Activity.RESULT_OK, intent);
			this.finish();
		} else {
			this.finish();
		}
	}

	private void json() {
		try {
			// The hospital data is stored as a raw resource and read whole into one buffer.
			InputStream is = getResources().openRawResource(R.drawable.hospital);
			byte[] buffer = new byte[is.available()];

			is.read(buffer);
			// The bytes are decoded as GB2312 before being parsed as JSON.
			String json = new String(buffer, "GB2312");
			JSONObject reader = new JSONObject(json);
			JSONArray cityArray = new JSONArray(reader.getString("citys")
					.trim());
			System.out.println(cityArray);
			for (int i = 0; i < cityArray.length(); i++) {
				String cityId = cityArray.getJSONObject(i).getString("cityId");
				// Each city's names are stored in one comma-separated string, e.g. "A,B" becomes
				// ["A", "B"].
				String[] hospitalName = cityArray.getJSONObject(i).getString("hospitalName")
						.split(",");

				List<String> hos = new ArrayList<String>();
				// Arrays.asList gives a fixed-size list backed by the array; the new ArrayList on
				// the line above is discarded.
				hos = Arrays.asList(hospitalName);
				hospitalNames.put(cityId, hos);

			}

			is.close();
		} catch (Exception e) {

		} finally {
			// Runs even if reading or parsing throws, so the click listener is always attached,
			// with any entries parsed before the failure.
			fillData();
		}
	}
}
