/*
 * Pages through a list of local images in a ViewPager, cycling four pre-built page layouts by
 * position modulo 4 instead of inflating one page per image. Each layout's first child must be a
 * DragImageView. Each time a page is created, its layout params are reset, the drag view is given
 * the usable screen size, and the file is loaded through Universal Image Loader. Saving and
 * restoring page state is a no-op.
 */
package com.lornevan.source.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lornevan.projector_source.R;
import com.lornevan.source.utils.PhotoUpImageItem;
import com.lornevan.source.view.DragImageView;

import java.util.List;

public class AlbumItemViewPagerAdapter  extends PagerAdapter {
	
	private static final String TAG = "====ViewPagerAdapter===";
	/**
	 * Pool of page layouts, indexed as position % 4, so it needs at least four entries once there
	 * are four or more images. With ViewPager's default offscreen limit, at most three pages are
	 * attached, so a slot is not reused while it is still shown.
	 */
	private List<View> views = null;
	
	private List<PhotoUpImageItem>  mDatas = null;
	private DisplayImageOptions options = null;
	private ImageLoader imageLoader = null;
	private Activity context = null;

	public AlbumItemViewPagerAdapter(Activity contextActivity,List<View> views,List<PhotoUpImageItem> mDatas){
		this.views = views;
		
		this.mDatas  = mDatas;
		
		// Every page shows the same placeholder while loading, for an empty path, or on failure.
		// Images are cached in memory and on disk and loaded unscaled at full colour depth.
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.album_default_loading_pic) //设置加载时默认图片
		.showImageForEmptyUri(R.drawable.album_default_loading_pic) //设置图片未找到imageView显示图片
		.showImageOnFail(R.drawable.album_default_loading_pic)//设置图片加载失败的图片
		.considerExifParams(true)//设置图片的旋转角度
		.cacheInMemory(true) //设置是否缓存此View的图片到内存
		.cacheOnDisc(true) //设置是否缓存此View的图片到(本地/数据库) 
		.bitmapConfig(Bitmap.Config.ARGB_8888) //ARGB_8888 
		.imageScaleType(ImageScaleType.NONE) //不压缩图片
		.build();
		
		imageLoader = AlbumItemAdapter.imageLoader(contextActivity);
		this.context = contextActivity;
			
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		// Uses the same slot formula as instantiateItem, so the matching layout is removed.
		// Example: position 5 maps to slot 1.
		int itemPostion=position % 4 ;
		LinearLayout layout = (LinearLayout) views.get(itemPostion);
		((ViewPager) container).removeView(layout);
	}

	@Override
	public void finishUpdate(View container) {
		
	}

	@Override
	public int getCount() {
		// Page count follows the image list, not the four-view pool.
		return mDatas.size();
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
		System.out.println("--instantiateItem");
		int itemPostion = position % 4;
		LinearLayout layout = (LinearLayout) views.get(itemPostion);
		// The page and image params are reset to centered fill with zero margins on every reuse,
		// so a slot starts from the same layout each time.
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		
		DragImageView imageView  =(DragImageView) layout.getChildAt(0);
	
		System.out.println(imageView.getLeft()+"----"+imageView.getWidth()+"---"+imageView.getHeight());
		LinearLayout.LayoutParams  imageparams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		imageparams.height=LinearLayout.LayoutParams.FILL_PARENT;
		imageparams.width=LinearLayout.LayoutParams.FILL_PARENT;
		imageparams.gravity=Gravity.CENTER;
		imageparams.leftMargin=0;
		imageparams.topMargin=0;
		imageView.setLayoutParams(imageparams);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		System.out.println(imageView.getLeft()+"----");
		
		initImageView(imageView);
		
		String url = mDatas.get(position).getImagePath();
		imageLoader.displayImage("file://"+url, imageView, options);
		
		((ViewPager) container).addView(layout, 0);

		// The layout itself is the page key, matched by identity in isViewFromObject.
		return layout;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
		
	}

	@Override
	public Parcelable saveState() {
		// Returning null means the pager saves no adapter state across configuration changes.
		return null;
	}

	@Override
	public void startUpdate(View container) {
		
	}
	
	/**
	 * Top of the window's visible frame, used as the status bar height.
	 */
	int state_height;

	
	// 初始化缩放相关的配置信息
	public void initImageView(DragImageView imageView) {
		Log.i(TAG, "init scale config initImageView");
		state_height = 0;// 状态栏的高度，需要测量

	
		// 获取屏幕信息
		imageView.setActivity(context);
		
		//屏幕的宽度获取*
		WindowManager manager = context.getWindowManager();
		int window_width = manager.getDefaultDisplay().getWidth();
		int window_height = manager.getDefaultDisplay().getHeight();
		Rect frame = new Rect();
		context.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		state_height = frame.top;
		
		// Usable height is display height minus the visible frame's top. Example: 1920 high with
		// the frame starting at 72 gives 1848.
		imageView.setScreen_H(window_height - state_height);
		imageView.setScreen_W(window_width);
	}


}
