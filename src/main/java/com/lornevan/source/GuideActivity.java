/*
 * Builds a five-page swipeable guide. The first page holds a four-entry index list, and each of
 * the next four pages shows a bundled HTML asset in a WebView. All pages are inflated up front,
 * stored in pageViews in display order and handed to a ViewListPagerAdapter on the ViewPager.
 * Tapping an index entry jumps the pager to the page for that entry, so the list order and the
 * page order must stay aligned.
 */
package com.lornevan.source;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.viewpager.widget.ViewPager;

import app.state.ViewListPagerAdapter;

import com.lornevan.projector_source.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GuideActivity extends Activity {

    public ViewPager viewPager;               
    public ViewListPagerAdapter pagerAdapter; 
	public LayoutInflater inflater;
    /**
     * The list order is the pager's page order: index 0 is the index page, and list entry n is
     * shown at index n + 1.
     */
    public List<View> pageViews = new ArrayList<View>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_layout);
		getLayoutInflater();
		inflater = LayoutInflater.from(this);
		viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
		
		View page0 = inflater.inflate(R.layout.page0_layout, null);
		ListView listView = (ListView) page0.findViewById(R.id.guidListView);
		// Each map is one list row, keyed by the names in the from array below.
		ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("icon", R.drawable.nav_01);
		map.put("text", "打开USB调试(Android4.2及以上)");
		listItem.add(map);
		// A fresh map is needed for each row; reusing the same map object would make every row
		// show the last values put into it.
		map = new HashMap<String, Object>();
		map.put("icon", R.drawable.nav_02);
		map.put("text", "打开USB调试(Android4.2以下)");
		listItem.add(map);
		map = new HashMap<String, Object>();
		map.put("icon", R.drawable.nav_03);
		map.put("text", "使用USB方式连接");
		listItem.add(map);
		map = new HashMap<String, Object>();
		map.put("icon", R.drawable.nav_04);
		map.put("text", "使用WIFI方式连接");
		listItem.add(map);
		// SimpleAdapter binds from[i] to the view with id to[i] inside R.layout.item, so both
		// arrays must keep the same length and order.
		String[] from = { "icon", "text" };
		int[] to = { R.id.icon, R.id.text };
		SimpleAdapter adapter = new SimpleAdapter(this, listItem, R.layout.item, from, to);
		listView.setAdapter(adapter);
		
		View page1 = inflater.inflate(R.layout.page1_layout, null);
        WebView webView1 = (WebView) page1.findViewById(R.id.webPage1);
        webView1.loadUrl("file:///android_asset/guide/developer_open_4.2u.html");

        View page2 = inflater.inflate(R.layout.page2_layout, null);
        WebView webView2 = (WebView) page2.findViewById(R.id.webPage2);
        webView2.loadUrl("file:///android_asset/guide/developer_open_4.2d.html");

        View page3 = inflater.inflate(R.layout.page3_layout, null);
        WebView webView3 = (WebView) page3.findViewById(R.id.webPage3);
        webView3.loadUrl("file:///android_asset/guide/developer_usb.html");
        
        View page4 = inflater.inflate(R.layout.page4_layout, null);
        WebView webView4 = (WebView) page4.findViewById(R.id.webPage4);
        webView4.loadUrl("file:///android_asset/guide/developer_wifi.html");
        
        // These adds fix page indexes 0 to 4, matching the four list entries built above in the
        // same order.
        pageViews.add(page0);
		pageViews.add(page1);
		pageViews.add(page2);
		pageViews.add(page3);
		pageViews.add(page4);
		pagerAdapter = new ViewListPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        
        // Item n of the index list opens guide page n + 1
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 2 (the third entry), for example, selects page 3, which shows
				// developer_usb.html.
				viewPager.setCurrentItem(position + 1);
			}
        	
        });
	}
}
