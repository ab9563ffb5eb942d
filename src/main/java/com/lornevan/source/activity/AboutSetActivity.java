/*
 * Shows a four-row "about" list (version, update, fault diagnosis and a fourth entry) through a
 * SimpleAdapter bound to the items field. onCreate registers the activity in ActivityStack, builds
 * the rows and wires back and row clicks. onResume rebuilds the same list object and notifies the
 * adapter, so the update row picks up the current autoUpdate preference each time the screen
 * returns to the foreground. onDestroy removes the activity from the stack again.
 */
package com.lornevan.source.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import core.projector.source.util.ActivityStack;
import core.projector.source.util.AppUtil;

import com.lornevan.projector_source.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AboutSetActivity extends Activity {

	public ListView listView;
    public SimpleAdapter adapter;
    /**
     * The adapter holds this same instance; buildItems clears and refills it in place, so the
     * adapter never has to be recreated.
     */
    public List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    
	public SharedPreferences prefs;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_set_activity);
		// Mode 0 is MODE_PRIVATE; DensitySetActivity reads the same td_preferences file.
		prefs = getSharedPreferences("td_preferences", 0);
		
		// Registered so the exit entry in MoreSetActivity can finish it; removed again in
		// onDestroy.
		ActivityStack.getInstance().activities.add(this);
		
		ImageButton backbtn = (ImageButton) findViewById(R.id.back_about_btn);
		backbtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				AboutSetActivity.this.finish();
			}
		});
		
		 listView = (ListView) findViewById(R.id.list_about_view);
	     adapter = new SimpleAdapter(this, buildItems(),
	                R.layout.about_item, new String[] {"name", "desc", "icon"},
	                new int[] {R.id.about_name, R.id.about_desc, R.id.about_icon});

		 listView.setAdapter(adapter);
		 
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			 
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent;
				// Positions follow buildItems order: 1 is the update row and 2 is fault diagnosis.
				// Rows 0 (version) and 3 have no click action.
				switch(position) {
				case 1:
					intent = new Intent();
					intent.setClass(AboutSetActivity.this, SourceAutoUpdateActivity.class);
					AboutSetActivity.this.startActivity(intent);
					break;
				case 2:
					intent = new Intent();
					intent.setClass(AboutSetActivity.this, FaultDiagnosisActivity.class);
					AboutSetActivity.this.startActivity(intent);
					break;
				}
			}
		 });
	}
	
	public List<Map<String, Object>> buildItems() {
		items.clear();
		Map<String, Object> map;
		map = new HashMap<String, Object>();
		map.put("name", getText(R.string.about_version));
		map.put("desc", AppUtil.getVersionName(this));
		// The version row gets no arrow resource, unlike the three other rows.
		map.put("icon", null);
		items.add(map);
		
		map = new HashMap<String, Object>();
		map.put("name", getText(R.string.about_update));
		// The description text appears only while autoUpdate is true; otherwise the row shows
		// empty text.
		map.put("desc", prefs.getBoolean("autoUpdate", false) ? getText(R.string.about_auto_update) : "");
		map.put("icon", R.drawable.arrow_r);
		items.add(map);
		
		map = new HashMap<String, Object>();
		map.put("name", getText(R.string.fault_diagnosis));
		map.put("desc", "");
		map.put("icon", R.drawable.arrow_r);
		items.add(map);
		
		map = new HashMap<String, Object>();
		map.put("name", getText(R.string.about_sigma));
		map.put("desc", "");
		map.put("icon", R.drawable.arrow_r);
		items.add(map);
		
		return items;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Refilling the adapter's own list means notifyDataSetChanged is enough to redraw the
		// rows.
		buildItems();
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onDestroy() {
		ActivityStack.getInstance().activities.remove(this);
		super.onDestroy();
	}
}
