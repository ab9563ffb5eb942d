/*
 * Shows a bucket of photos one per page in a swipeable pager and lets the user rotate the current
 * photo by 90 degrees either way. Arguments supply the bucket under "imagelist", the start page
 * under "position" and the first title under "selectedName". Four page containers are built once
 * and picked by page position modulo 4. Each selected page's file is drawn through the image
 * loader. A rotation runs on a worker thread, keeps its result in bm and bmItem, and posts it to
 * the UI handler, which draws it only if that page is still shown. Back replaces this screen with
 * the album grid for the same bucket.
 */
package com.lornevan.source.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.lornevan.projector_source.R;
import com.lornevan.source.adapter.AlbumItemViewPagerAdapter;
import com.lornevan.source.adapter.MyViewPager;
import com.lornevan.source.utils.CommonTitle;
import com.lornevan.source.utils.PhotoUpImageBucket;
import com.lornevan.source.utils.PhotoUpImageItem;
import com.lornevan.source.view.DragImageView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ShowImageFragment extends BaseFragment {
	/**
	 * Image path of the page last selected; rewritten on every page change.
	 */
	private String currentP;// 当前图片路径
	private DragImageView imageView;
	private MyViewPager viewPager;
	private List<View> lists;
	private PhotoUpImageBucket photoUpImageBucket;
	/**
	 * Last rotated bitmap, reused so repeated taps on one page add up; bmItem holds the page it
	 * belongs to and is -1 before any rotation.
	 */
	private Bitmap bm;
	private int bmItem = -1;
	/**
	 * Runs on the main thread and receives the results that rotateBitmap's worker thread posts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// arg1 carries the page the rotation was made for. If the user swiped away in the
				// meantime, the result is dropped rather than drawn into a container that now
				// shows another page.
				if (msg.obj != null && msg.arg1 == viewPager.getCurrentItem()) {
					// Same container choice as onPageSelected: for example, page 6 maps to lists
					// index 2.
					LinearLayout layout = (LinearLayout) lists.get(msg.arg1 % 4);
					imageView = (DragImageView) layout.getChildAt(0);
					imageView.setImageBitmap((Bitmap) msg.obj);
				}
				break;
			}
		}
	};

	/**
	 * The loading picture stands in while loading, for an empty URI and on failure. Images are
	 * cached in memory and on disk, EXIF orientation is applied and no scaling is done.
	 */
	private DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.album_default_loading_pic)
			.showImageForEmptyUri(R.drawable.album_default_loading_pic)
			.showImageOnFail(R.drawable.album_default_loading_pic)
			.considerExifParams(true).cacheInMemory(true).cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.imageScaleType(ImageScaleType.NONE).build();
	private ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.view_image_page, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((SourceMainNewActivity) getActivity()).configBottom(false);
		photoUpImageBucket = (PhotoUpImageBucket) getArguments()
				.getSerializable("imagelist");
		CommonTitle.initTitleLayout(R.drawable.menu_back,
				getString(R.string.text_f_photo_title), getActivity(),
				"photos_show");
		CommonTitle.setPhotoUpImageBucket(photoUpImageBucket);
		CommonTitle.setTitle(getArguments().getString("selectedName"));
		// The pager and the rotate buttons are looked up in the activity's layout, not in this
		// fragment's own view.
		viewPager = (MyViewPager) getActivity().findViewById(R.id.viewpager);
		lists = new ArrayList<View>();
		// Four containers, each holding one DragImageView that is given the pager.
		for (int i = 0; i < 4; i++) {
			LinearLayout linearLayout = new LinearLayout(getActivity());
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER;
			linearLayout.setLayoutParams(layoutParams);
			DragImageView dragImageView = new DragImageView(getActivity(),
					viewPager);
			linearLayout.addView(dragImageView);
			lists.add(linearLayout);
		}
		AlbumItemViewPagerAdapter ImageAdapter = new AlbumItemViewPagerAdapter(
				getActivity(), lists, photoUpImageBucket.getImageList());
		viewPager.setAdapter(ImageAdapter);
		// Falls back to page 0 when there is no position argument.
		viewPager.setCurrentItem(getArguments().getInt("position", 0));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int arg0) {
				System.out.println("-----onPageSelected---");
				// Clearing bm makes the next rotation on the new page start from its file instead
				// of from another page's bitmap.
				bm = null;
				PhotoUpImageItem puib = photoUpImageBucket.getImageList().get(
						arg0);
				currentP = puib.getImagePath();
				viewPager.setTouchIntercept(false);
				LinearLayout layout = (LinearLayout) lists.get(arg0 % 4);
				imageView = (DragImageView) layout.getChildAt(0);
				imageLoader.displayImage("file://" + currentP, imageView,
						options);
				CommonTitle.setTitle(puib.getImageName());
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageScrollStateChanged(int arg0) {
			}
		});
		Button left = (Button) getActivity().findViewById(R.id.vpage_leftBtn);
		Button right = (Button) getActivity().findViewById(R.id.vpage_rightBtn);
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int item = viewPager.getCurrentItem();
				// The left button passes -90 degrees; the right button and the rotate icon pass
				// +90.
				rotateBitmap(-90, item);

			}
		});
		right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int item = viewPager.getCurrentItem();
				rotateBitmap(90, item);
			}
		});
		ImageView photo_rotateBtn = (ImageView) getActivity().findViewById(
				R.id.photo_rotateBtn);
		photo_rotateBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int item = viewPager.getCurrentItem();
				rotateBitmap(90, item);
			}
		});
	}

	/**
	 * Rotates the photo of page item by degree on a new thread. Locking on the fragment makes one
	 * rotation finish before the next reads bm, so two quick +90 taps give 180. The source is the
	 * cached bm when it belongs to the same page, otherwise a fresh decode of the file. If
	 * decoding gives null, nothing is posted. The result becomes the new cache and is sent as
	 * message 1 with arg1 set to item.
	 */
	public void rotateBitmap(final int degree, final int item) {
		new Thread(new Runnable() {
			public void run() {
				synchronized (ShowImageFragment.this) {
				Bitmap src = bmItem == item ? bm : null;
				if (src == null) {
					src = ComparessImage(photoUpImageBucket.getImageList()
							.get(item).getImagePath());
				}
				if (src == null) {
					return;
				}
				Matrix matrix = new Matrix();
				matrix.postRotate(degree);
				// Builds a new filtered bitmap through the matrix; a quarter turn swaps the
				// dimensions, so a 1000x750 source becomes 750x1000.
				src = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
						src.getHeight(), matrix, true);
				bm = src;
				bmItem = item;
				handler.obtainMessage(1, item, 0, src).sendToTarget();
				}
			}
		}).start();
	}

	/**
	 * Builds a new album fragment with the same bucket, so the grid reopens on it.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		FragmentManager fm = getActivity().getFragmentManager(); // fragment管理者对象
		FragmentTransaction transaction = fm.beginTransaction();
		/* 创建要显示的fragment的对象 */
		AlbumItemFragment photos = new AlbumItemFragment();
		Bundle args = new Bundle();
		args.putSerializable("imagelist", photoUpImageBucket);
		photos.setArguments(args);
		transaction.replace(R.id.main_content, photos);
		transaction.commit();
	}

	/**
	 * Decodes a file for rotation and returns null when the file can't be opened. Files under 1
	 * MiB decode at full size with default options. Larger files decode at a quarter of each
	 * dimension in RGB_565, so a 4000x3000 photo comes back as 1000x750. Once opened, the stream
	 * is closed on every path, and an IOException leaves the result null.
	 */
	public Bitmap ComparessImage(String path) {
		InputStream is = null;
		try {
			is = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (is == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inTempStorage = new byte[100 * 1024];
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inPurgeable = true;
		opts.inSampleSize = 4;
		opts.inInputShareable = true;
		Bitmap btp = null;
		try {
			// Nothing has been read yet, so for a file stream available() is the whole file
			// length.
			if (is.available() < 1024 * 1024) {
				btp = BitmapFactory.decodeStream(is, null, null);
			} else {
				btp = BitmapFactory.decodeStream(is, null, opts);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return btp;
	}

}
