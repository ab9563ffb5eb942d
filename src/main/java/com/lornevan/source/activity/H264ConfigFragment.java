/*
 * Settings screen that keeps encoder options in the private "td_preferences" file. initLayout
 * finds the four radio groups, attaches this fragment as their listener, and lets setDefalutValue
 * check the buttons that match the stored btl, zl, zjg and quality values. onCheckedChanged writes
 * each later choice back under the same key. The encoderLog check box and the encoder_w and
 * encoder_h fields are loaded from and saved to their own keys, each through its own listener.
 */
package com.lornevan.source.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lornevan.projector_source.R;
import com.lornevan.source.utils.CommonTitle;

import java.util.ArrayList;

public class H264ConfigFragment extends BaseFragment  implements RadioGroup.OnCheckedChangeListener{

	private static final String TAG = "H264ConfigFragment";
	
	private ArrayList<String> volume_sections = new ArrayList<String>();
	
	private EditText encoder_w,encoder_h;
	
	private CheckBox encoderLog;
	
	private RadioGroup btlgroup,zlgroup,zjggroup,modelgroup;
	
	private SharedPreferences sharedPreferences ;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.h264config_layout, container,false);

	}
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
			CommonTitle.initTitleLayout(R.drawable.menu_back,"配置选项", getActivity(), "config");
		
		
		initLayout();
		
	}
	public void onBackPressed() {
		super.onBackPressed();
		// After the base handling, the screen is replaced with MainOperationFragment.
		CommonTitle.changeCurrentFragment(new MainOperationFragment(), getActivity());
	}
	
	public  void initLayout(){
	    // Each write below uses commit, which stores the change before returning.
	    sharedPreferences =getActivity().getSharedPreferences("td_preferences", Context.MODE_PRIVATE);
		
		 btlgroup = (RadioGroup) getActivity().findViewById(R.id.btlgroup);
		 zlgroup = (RadioGroup) getActivity().findViewById(R.id.zlgroup);
		 zjggroup = (RadioGroup) getActivity().findViewById(R.id.zjggroup);
		 modelgroup =(RadioGroup) getActivity().findViewById(R.id.modelgroup);
		
		 // Listeners are attached before setDefalutValue runs, so every check() it makes fires
		 // onCheckedChanged. That writes the stored value back, and writes the default for any key
		 // that was missing.
		 btlgroup.setOnCheckedChangeListener(this);
		 zlgroup.setOnCheckedChangeListener(this);
		 zjggroup.setOnCheckedChangeListener(this);
		 modelgroup.setOnCheckedChangeListener(this);
		 
		 setDefalutValue();
		
		encoderLog =  (CheckBox) getActivity().findViewById(R.id.encoderLog);
		
		encoderLog.setChecked(sharedPreferences.getBoolean("encoderLog", false));
		encoderLog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// isPressed limits saving to changes made while the box is being pressed; changes
				// made in code are not saved.
				if(encoderLog.isPressed()){
					sharedPreferences.edit().putBoolean("encoderLog", isChecked).commit();
				}
			}
		});
		
	
	
		encoder_w =(EditText) getActivity().findViewById(R.id.encoder_w);
		// Defaults are 1280 for encoder_w and 720 for encoder_h; the stored int is shown as
		// decimal text.
		encoder_w.setText(new StringBuilder().append(sharedPreferences.getInt("encoder_w",1280)).toString());
	     
		encoder_h =(EditText) getActivity().findViewById(R.id.encoder_h);
		encoder_h.setText(new StringBuilder().append(sharedPreferences.getInt("encoder_h",720)).toString());
		encoder_h.setOnFocusChangeListener(new  View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The value is saved only when the field loses focus with non-empty text, which is
				// parsed as a decimal int.
				if(!hasFocus&&!"".equals(encoder_h.getText().toString())){
					sharedPreferences.edit().putInt("encoder_h",Integer.parseInt(encoder_h.getText().toString())).commit();	
				}
			}
		});
		
		encoder_w.setOnFocusChangeListener(new  View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus&&!"".equals(encoder_w.getText().toString())){
					sharedPreferences.edit().putInt("encoder_w",Integer.parseInt(encoder_w.getText().toString())).commit();
				}
			}
		});
	}
	
	
	/**
	 * A stored value that matches no case leaves its group with nothing checked.
	 */
	public void setDefalutValue(){
	   int btl = sharedPreferences.getInt("btl", 4*1024*1024);
	   int zl =  sharedPreferences.getInt("zl", 60);
	   int zjg = sharedPreferences.getInt("zjg", 1);
	   int quality = sharedPreferences.getInt("quality", 0);
	   
	   switch (btl){
	   // These four values are exactly the ones onCheckedChanged can produce for btl, so any value
	   // it stored maps back to a button.
	   case 4*1024*1024:
		   btlgroup.check(R.id.btl4);
		   break;
	   case 2*1024*1024:
		   btlgroup.check(R.id.btl2);
		   break;
	   case 1*1024*1024:
		   btlgroup.check(R.id.btl1);
		   break;
	   case 512*1024:
		   btlgroup.check(R.id.btl0);
		   break;   
	   }
	   
	   switch (zl){
	   case 60:
		   zlgroup.check(R.id.zl6);
		   break;
	   case 30:
		   zlgroup.check(R.id.zl3);
		   break;
	   case 20:
		   zlgroup.check(R.id.zl2);
		   break;
	   case 10:
		   zlgroup.check(R.id.zl0);
		   break;
	   }
	   
	   switch (zjg){
	   case 1:
		   zjggroup.check(R.id.zjg1);
		   break;
	   case 60:
		   zjggroup.check(R.id.zjg4);
		   break;
	   case 30:
		   zjggroup.check(R.id.zjg3);
		   break;
	   case 10:
		   zjggroup.check(R.id.zjg2);
		   break;    
	   }
	   
	   switch (quality){
	   case 0:
		   modelgroup.check(R.id.modelH264);
		   break;
	   case 1:
		   modelgroup.check(R.id.modelSFC);
		   break;
	   case 2:
		   modelgroup.check(R.id.modelHA2);
		   break;    
	   }
	   
	  
	   
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
		int value=0;
		switch (group.getId()) {
		case R.id.btlgroup:
			// 4*1024*1024 = 4194304 divided by 1, 2, 4 or 8 gives 4194304, 2097152, 1048576 or
			// 524288. A checked id that matches no case stores the undivided value.
			value=4*1024*1024;
			switch (checkedId) {
			case R.id.btl4:
				value /= 1;
				break;
			case R.id.btl2:
				value /= 2;
				break;
			case R.id.btl1:
				value /= 4;
				break;
			case R.id.btl0:
				value /= 8;
				break;
			
			}
			sharedPreferences.edit().putInt("btl", value).commit();
			break;
		case R.id.zlgroup:
			// 60 divided by 1, 2, 3 or 6 gives 60, 30, 20 or 10, matching the zl cases in
			// setDefalutValue.
			value = 60;
			switch (checkedId) {
			case R.id.zl6:
				value /= 1;
				break;
			case R.id.zl3:
				value /= 2;
				break;
			case R.id.zl2:
				value /= 3;
				break;
			case R.id.zl0:
				value /= 6;
				break;
			
			}
			sharedPreferences.edit().putInt("zl", value).commit();
			break;
		case R.id.zjggroup:
			// zjg and quality are assigned directly rather than derived, and an unmatched id keeps
			// the starting value, 1 for zjg and 0 for quality.
			value = 1;
			switch (checkedId) {
			case R.id.zjg1:
				value  = 1;
				break;
			case R.id.zjg2:
				value  =  10;
				break;
			case R.id.zjg3:
				value  =  30;
				break;
			case R.id.zjg4:
				value  =  60;
				break;
			
			}
			sharedPreferences.edit().putInt("zjg", value).commit();
			break;
		case R.id.modelgroup:
			value = 0;
			switch (checkedId) {
			case R.id.modelSFC:
				value  = 1;
				break;
			case R.id.modelH264:
				value  =  0;
				break;
			case R.id.modelHA2:
				value  =  2;
				break;
			
			}
			sharedPreferences.edit().putInt("quality", value).commit();
			break;
		
	
			
		}
		
	}
	
	public interface ResponseOnTouch{
		void onTouchResponse(int motion);
	}

	
}
