/*
 * Menu screen listing help, about and exit entries through an inner BaseAdapter that reads the
 * activity's items list, where each item is a one-entry map under "name". Only the exit row has
 * behavior here: its arrow image is hidden, and a click finishes every activity registered in
 * ActivityStack and then ends the process. The activity adds itself to that stack in onCreate and
 * removes itself in onDestroy.
 */
package com.lornevan.source.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import core.projector.source.util.ActivityStack;

import com.lornevan.projector_source.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @info 更多页面
 */
public class MoreSetActivity extends Activity {
	
	public ListView listView;
	public List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Must come before setContentView, which would otherwise make this call throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_set_activity);
		
		ActivityStack.getInstance().activities.add(this);
		
		ImageButton backbtn = (ImageButton)findViewById(R.id.back_btn);
		backbtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				MoreSetActivity.this.finish();
			}
		});
		
		
		
		listView =  (ListView)findViewById(R.id.list_mort_view);
		
		addItem("name",getText(R.string.help_list));
		addItem("name",getText(R.string.about_list));
		addItem("name",getText(R.string.exit_list));	
		
		ItemAdapter itemAdapter = new ItemAdapter();
		listView.setAdapter(itemAdapter);
		
	}
	
	
	@Override
	protected void onDestroy() {
		ActivityStack.getInstance().activities.remove(this);
		super.onDestroy();
	}
	
	/**
	 * Creates a one-key map per call; getView reads only the "name" key, so rows added under other
	 * keys would fail there.
	 */
	public final void addItem(String key,Object value){
		Map<String,Object> map = new HashMap<String, Object>();
		map.put(key, value);
		items.add(map);
	}
	
	
	
	public class ItemAdapter extends BaseAdapter{
		@Override
		public int getCount() {
		return items.size();
		}
		
		@Override
		public Object getItem(int position) {
		return items.get(position);
		}
		
		@Override
		public long getItemId(int position) {
		return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh view is inflated on every call and convertView is ignored, so a click listener
		// set on an earlier exit row view never carries over to another row.
		LayoutInflater _inflating= LayoutInflater.from(MoreSetActivity.this);
		convertView = _inflating.inflate(R.layout.list_more_item,null);
		Map<String,Object> map = items.get(position);
		if(map!=null){
			TextView textView = (TextView)convertView.findViewById(R.id.show_list_more_set_tx);
			textView.setText((CharSequence)map.get("name"));
			String name = map.get("name").toString();
			// The exit row is found by comparing its text with the exit_list string, not by
			// position; any entry with the same text would act as exit too.
			if(name.equals(getText(R.string.exit_list))){
				ImageView ImageView = (ImageView)convertView.findViewById(R.id.more_set_image_in_item);
				ImageView.setVisibility(View.INVISIBLE);
				
				convertView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// finish every registered activity, then end the process
						try {
							for (Activity activity : ActivityStack.getInstance().activities) {
								if (activity != null) {
									activity.finish();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// Placed in finally, so the process ends even if finishing an activity
							// throws.
							System.exit(0);
						}
				}
				});
				
			}
		}
		return convertView;
		}
		}
	
	
	
	
}
