/*
 * Plays one file chosen in an earlier screen, either on a selected remote device through JNIUtil
 * or locally with a MediaPlayer drawing into a SurfaceView. onActivityCreated reads the arguments,
 * binds the views and listeners in initLayout, then initJni picks the selected device and, if
 * there is one, starts remote playback on a background thread. When no device is selected,
 * surfaceCreated posts message 0 to mHandler, which starts the local player. setMediaPlayerInfo
 * and handlerFileStreamErrorMsg pass remote progress and errors to mHandler. The isConnecting flag
 * decides whether each control sends a controlVideo code or drives the MediaPlayer, and the play
 * button's tag records whether playback is running.
 */
package com.lornevan.source.activity;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lornevan.imiserver.jni.JNIUtil;
import com.lornevan.projector_source.R;
import com.lornevan.source.utils.Common;
import com.lornevan.source.utils.CommonTitle;
import com.lornevan.source.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Video playback
 */
@SuppressLint("HandlerLeak")
public class VideosPlayFragment extends BaseFragment implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		SurfaceHolder.Callback {
	private static final String TAG = "VideosPlayActivity";
	/**
	 * Static, so the value is shared by every instance. An empty string means no device is
	 * selected and playback stays local; getSelectedIp writes it, and surfaceCreated, message 6
	 * and onDestroy read it.
	 */
	public static String selectedIp = "";
	private View videosPlayView;
	private JNIUtil jniControl;
	private MediaPlayer localMediaPlayer;
	private SurfaceView localPlaySurfaceView;
	private SurfaceHolder localHolder;
	private SeekBar playControlSeekBar, volumeSeekBar;
	private LinearLayout videoPlayLinearLayout, volumeLayout;
	private TextView playingVideoName, playingVideoTime, seekMoveTime;
	/**
	 * Code compares fileType with "video_play" in some places and with "music_play" in others, so
	 * any other value is treated as music on back navigation and as video in layout setup.
	 */
	private String fileType, fileName;
	private Button localPlayMult;
	/**
	 * Polls the local player every 10 ms once it is prepared. It is cancelled before a new one is
	 * made, and when remote progress arrives.
	 */
	private Timer localMediaPlayerTimer;
	private int port;
	private SharedPreferences sharedPreferences;
	private ImageView controlVolumeImageView, controlPalyImageView,
			controlFbImageView, controlFfImageView, controlReplayImageView,
			volumeImage, bannerImageView;
	private LinearLayout bannerGifImageLayout;
	private WebView bannerGifView;

	/**
	 * Returned by playVideo on the background thread and passed as the first argument of every
	 * controlVideo call.
	 */
	private long video_handle;
	/**
	 * Duration from command 96. Message 7 sends it as the seek bar maximum, and a stream error
	 * resets it to 0.
	 */
	private int fileTime = 0;
	/**
	 * Set true when command 98 arrives and false when playback falls back to the local player.
	 * Every control checks it to choose between JNI codes and MediaPlayer calls.
	 */
	private boolean isConnecting = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.videos_play_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		sharedPreferences = getActivity().getSharedPreferences(
				"td_preferences", getActivity().MODE_PRIVATE);
		// Must be read before initLayout, because initLayout branches on the file type.
		fileType = getArguments().getString("fileType");
		// initLayout has to run first: initJni writes into playingVideoName, which initLayout
		// looks up.
		initLayout();
		initJni();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if ("video_play".equals(fileType)) {
			CommonTitle.changeCurrentFragment(new VideosFragment(),
					getActivity());
		} else {
			CommonTitle.changeCurrentFragment(new MusicsFragment(),
					getActivity());
		}
	}

	public void initJni() {
		// The JNIUtil instance is kept across calls, so the same native wrapper receives the
		// handle and the fragment.
		if (jniControl == null) {
			jniControl = new JNIUtil();
		}
		fileName = getArguments().getString("fileName");
		CommonTitle.initTitleLayout(R.drawable.menu_back, fileName,
				getActivity(), fileType);
		getSelectedIp();
		Log.e(TAG, selectedIp + "#############"
				+ SourceMainNewActivity.getBoxList());
		playingVideoName.setText(fileName);
		// Without a selected device nothing starts here; local playback begins from surfaceCreated
		// instead.
		if (!"".equals(selectedIp)) {
			fileConnect(selectedIp);
		}

	}

	/**
	 * get the connected device ip address
	 */
	public Map<String, Object> selectedItem = null;

	/**
	 * Clears selectedIp, then scans the shared box list. If several entries are marked, the last
	 * one wins for both selectedIp and selectedItem. A "WD" system type replaces the entry's
	 * address with a fixed one. selectedItem is later passed to handleDeviceConnect in onDestroy.
	 */
	public void getSelectedIp() {
		selectedIp = "";
		List<Map<String, Object>> list = SourceMainNewActivity.getBoxList();
		for (Map<String, Object> map : list) {
			// Compares through toString, so both the string "1" and the Integer 1 match. The
			// Integer 0 written on teardown reads as "0".
			if ("1".equals(map.get("selected").toString())) {
				selectedIp = map.get("address").toString();
				if ("WD".equals(map.get("system_type"))) {
					selectedIp = "192.168.49.1";
				}
				selectedItem = map;
			}
		}
	}

	/**
	 * 播放设备上的文件
	 * 
	 * @param ip
	 */
	public void fileConnect(final String ip) {
		// The native play call and handle registration run on a new thread, not the caller's.
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// The path argument is ":" + HTTPD_PORT + "/" + the URL-encoded name.
					// URLEncoder turns spaces into "+", and replaceAll turns those into "%20", so
					// "my song.mp4" becomes "my%20song.mp4".
					video_handle = jniControl.playVideo(ip, 20057,
							":" + Constants.HTTPD_PORT
									+ File.separator
									+ URLEncoder.encode(fileName, "utf-8")
											.replaceAll("\\+", "%20"));
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is always supported by Java, so this branch should not run. If it did,
					// video_handle would keep its earlier value and still be registered.
					e.printStackTrace();
				}
				// Registers the handle and this fragment with JNIUtil after playVideo returns.
				jniControl.setHandle(video_handle);
				jniControl.setVideosPlayActivity(VideosPlayFragment.this);
			}
		}).start();

	}

	/**
	 * play the file locally
	 * 
	 * @param obj
	 */
	public void initLocalMediaPlayer(String obj) {
		// The player is created once and reused. Cancelling the old timer keeps only one polling
		// task alive.
		if (localMediaPlayer == null) {
			localMediaPlayer = new MediaPlayer();
		}
		System.out.println("*************initLocalMediaPlayer********************");
		if (localMediaPlayerTimer != null) {
			localMediaPlayerTimer.cancel();
		}
		try {

			// Music shows the animated asset page. Video hides both banners so the surface is
			// visible.
			if (fileType.equals("music_play")) {
				bannerGifImageLayout.setVisibility(View.VISIBLE);
				bannerGifView.loadUrl("file:///android_asset/gif_music.html");
				bannerGifView.setVisibility(View.VISIBLE);
				bannerImageView.setVisibility(View.GONE);
			} else {
				bannerGifImageLayout.setVisibility(View.GONE);
				bannerImageView.setVisibility(View.GONE);
			}
			localPlaySurfaceView.setVisibility(View.VISIBLE);
			// reset returns the player to the idle state, which setDataSource requires, whatever
			// state it was in.
			if (localMediaPlayer.isPlaying()) {
				localMediaPlayer.stop();
			}
			localMediaPlayer.reset();
			localMediaPlayer.setDataSource(obj);
			// localHolder is only assigned in surfaceCreated. That is why local playback is
			// started from the message posted there.
			localMediaPlayer.setDisplay(localHolder);
			Log.i(TAG, "time:" + System.currentTimeMillis());
			localMediaPlayer.prepareAsync();
			localMediaPlayer
					.setOnErrorListener(new MediaPlayer.OnErrorListener() {

						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							Log.i(TAG, "what:" + what + ",extra:" + extra);
							// Returning false tells MediaPlayer the error was not handled, so it
							// goes on to call the completion listener.
							return false;
						}
					});
			localMediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							// Resumes from the seek bar position. For example, after a fallback
							// from remote play the bar still holds the last position that message
							// 7 reported.
							mp.seekTo(playControlSeekBar.getProgress());
							if ("video_play".equals(fileType)) {
								// Video starts inside intSurfaceWH after the surface is resized.
								// Music starts at once.
								intSurfaceWH(mp);
							} else {
								mp.start();
							}
							// The tag "playing" is set when the user pauses. The player is
							// started, re-seeked after 100 ms and then paused, so it waits at the
							// bar position.
							if ("playing".equals(controlPalyImageView.getTag()
									.toString())) {
								try {
									Thread.sleep(100);
									mp.seekTo(playControlSeekBar.getProgress());
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								mp.pause();

							}
							// The bar's maximum becomes the duration in milliseconds, so bar
							// progress, seekTo and formatTime all use the same unit.
							playControlSeekBar.setMax(localMediaPlayer
									.getDuration());
							localMediaPlayerTimer = new Timer();
							TimerTask mTimerTask = new TimerTask() {
								@Override
								public void run() {
									// Exceptions from the player are swallowed, because one thrown
									// out of a TimerTask would end the Timer's thread.
									try {
										// Updates stop while seekMoveTime is visible, that is,
										// while the user drags the bar. Message 1 carries the
										// duration in arg1 and the position in arg2.
										if (seekMoveTime.getVisibility() != View.VISIBLE
												&& localMediaPlayer != null) {
											playControlSeekBar
													.setProgress(localMediaPlayer
															.getCurrentPosition());
											mHandler.obtainMessage(1,
													localMediaPlayer
															.getDuration(),
													localMediaPlayer
															.getCurrentPosition())
													.sendToTarget();
										}
									} catch (Exception e) {
									}
								}
							};
							localMediaPlayerTimer.schedule(mTimerTask, 0, 10);
							Log.i(TAG, "time1:" + System.currentTimeMillis());
						}
					});
			localMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							Log.i(TAG, "time2:" + System.currentTimeMillis());
						}
					});
			localMediaPlayer
					.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

						@Override
						public void onBufferingUpdate(MediaPlayer mp,
								int percent) {
							Log.i(TAG, "percent:" + percent);
						}
					});
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.i(TAG, "本地播放...");
	}

	/**
	 * Fits the surface to the video's aspect ratio and centres it. For a landscape video of
	 * 1920x1080 on a 1080-wide surface, the height becomes 1080*1080/1920 = 607. For a portrait
	 * video of 720x1280 on a 1920-high surface, the width becomes 1920*720/1280 = 1080. A zero
	 * width or height, as with audio, skips resizing and just starts.
	 */
	public void intSurfaceWH(MediaPlayer player) {
		int vWidth = player.getVideoWidth();
		int vHeight = player.getVideoHeight();
		if (vWidth == 0 || vHeight == 0) {
			player.start();
			return;
		}
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) localPlaySurfaceView
				.getLayoutParams();
		FrameLayout.LayoutParams lp;
		if (vWidth > vHeight) {
			lp = new FrameLayout.LayoutParams(localPlaySurfaceView.getWidth(),
					localPlaySurfaceView.getWidth() * vHeight / vWidth);
		} else {
			lp = new FrameLayout.LayoutParams(localPlaySurfaceView.getHeight() * vWidth
					/ vHeight, localPlaySurfaceView.getHeight());
		}
		lp.gravity = Gravity.CENTER;
		localPlaySurfaceView.setLayoutParams(lp);
		// The banner layout gets the same params, so it covers the same area as the surface.
		bannerGifImageLayout.setLayoutParams(lp);
		player.start();
	}

	/**
	 * Views are found through the activity, so this must run after the fragment's layout is
	 * attached. That is why it is called from onActivityCreated.
	 */
	public void initLayout() {

		((SourceMainNewActivity) getActivity()).configBottom(false);
		audioManager = (AudioManager) getActivity().getSystemService(
				getActivity().AUDIO_SERVICE);
		localPlaySurfaceView = (SurfaceView) getActivity().findViewById(
				R.id.localPlaySurface_new);
		// Registering the callback is what later triggers surfaceCreated and, with no device,
		// local playback.
		localPlaySurfaceView.getHolder().addCallback(this);
		playingVideoName = (TextView) getActivity().findViewById(
				R.id.playingVideoName_new);
		videoPlayLinearLayout = (LinearLayout) getActivity().findViewById(
				R.id.videoPlayLinearLayout_new);
		playingVideoTime = (TextView) getActivity().findViewById(
				R.id.playingVideoTime_new);
		seekMoveTime = (TextView) getActivity().findViewById(
				R.id.seekMoveTime_new);
		bannerGifImageLayout = (LinearLayout) getActivity().findViewById(
				R.id.bannerGifImageLayout);
		bannerImageView = (ImageView) getActivity().findViewById(
				R.id.bannerImageView_new);
		bannerImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		bannerImageView.setImageResource(R.drawable.video_playing);
		bannerGifView = (WebView) getActivity().findViewById(
				R.id.bannerGifView_new);
		bannerGifView.clearCache(true);
		bannerGifView.clearHistory();
		bannerGifView.getSettings().setJavaScriptEnabled(true);
		bannerGifView.getSettings().setDomStorageEnabled(true);
		if (fileType.equals("music_play")) {
			bannerGifView.setBackgroundColor(getResources().getColor(
					R.color.black));
			bannerGifView.loadUrl("file:///android_asset/gif_music.html");
		} else {
			bannerGifImageLayout.setBackgroundColor(getResources().getColor(
					R.color.video_play_gif));
			bannerImageView.setBackgroundColor(getResources().getColor(
					R.color.video_play_gif));
			bannerGifView.setBackgroundColor(getResources().getColor(
					R.color.video_play_gif));
			bannerGifView.loadUrl("file:///android_asset/gif.html");
		}
		controlPalyImageView = (ImageView) getActivity().findViewById(
				R.id.controlPalyImageView_new);
		controlPalyImageView.setOnClickListener(this);
		controlFbImageView = (ImageView) getActivity().findViewById(
				R.id.controlFbImageView_new);
		controlFbImageView.setOnClickListener(this);
		controlFfImageView = (ImageView) getActivity().findViewById(
				R.id.controlFfImageView_new);
		controlFfImageView.setOnClickListener(this);
		controlReplayImageView = (ImageView) getActivity().findViewById(
				R.id.controlRePalyImageView_new);
		controlReplayImageView.setOnClickListener(this);
		controlVolumeImageView = (ImageView) getActivity().findViewById(
				R.id.controlVolumeImageView_new);
		controlVolumeImageView.setOnClickListener(this);
		// The stored volume level is reset to 3 each time this screen opens.
		sharedPreferences.edit().putInt("volume", 3).commit();
		// The seek buttons stay unclickable until the first progress message, 1 or 7, enables
		// them.
		controlFbImageView.setClickable(false);
		controlFfImageView.setClickable(false);
		controlReplayImageView.setClickable(false);
		localPlayMult = (Button) getActivity().findViewById(
				R.id.localPlayMult_new);
		playControlSeekBar = (SeekBar) getActivity().findViewById(
				R.id.playControlSeekBar_new);
		playControlSeekBar.setEnabled(true);
		playControlSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// Moves the time label only for user drags with a non-zero maximum. The 0.1
					// factors cancel, so the ratio is progress/max. Example: bar width 1000, max
					// 200000, progress 50000 gives 250. With a 100-wide label, 250 is neither
					// under 100 nor past 900, so the margin is 250-50 = 200. Near the edges the
					// label clamps to 0 or to width minus label width.
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && seekBar.getMax() != 0) {
							String per = Common.formatTime(progress);
							seekMoveTime.setText(per);
							double moveTimeSet = Double.valueOf(
									Double.valueOf(progress * 0.1))
									/ Double.valueOf(Double.valueOf((seekBar
											.getMax() * 0.1)));
							int paddingLeft = (int) (seekBar.getWidth() * moveTimeSet);
							if (paddingLeft < seekMoveTime.getWidth()) {
								paddingLeft = 0;
							} else {
								if (paddingLeft + seekMoveTime.getWidth() > seekBar
										.getWidth()) {
									paddingLeft = seekBar.getWidth()
											- seekMoveTime.getWidth();
								} else {
									paddingLeft = paddingLeft
											- seekMoveTime.getWidth() / 2;
								}
							}
							setLayoutX(seekMoveTime, paddingLeft);
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
						seekMoveTime.setVisibility(View.VISIBLE);
					}

					// Releasing the bar always resumes playback. Remote sends code 91 with the
					// position, then code 85; local seeks and starts.
					public void onStopTrackingTouch(SeekBar seekBar) {
						seekMoveTime.setVisibility(View.INVISIBLE);
						controlPalyImageView
								.setImageResource(R.drawable.pause);
						controlPalyImageView.setTag("pause");
						if (isConnecting) {
							jniControl.controlVideo(video_handle, 91,
									playControlSeekBar.getProgress());
							jniControl.controlVideo(video_handle, 85, 0.0d);
						} else {
							if (localMediaPlayer != null) {
								localMediaPlayer.seekTo(playControlSeekBar
										.getProgress());
								localMediaPlayer.start();
							}
						}
					}
				});

	}

	/**
	 * Builds a new popup on each tap. The volume bar runs from 0 to 7 and starts at the stored
	 * level (default 3), or at 0 if that level is 0 or the icon is tagged "silence".
	 */
	private void showPopUp(View v) {
		volumeLayout = (LinearLayout) getActivity().getLayoutInflater()
				.inflate(R.layout.volume_layout, null);
		volumeSeekBar = (SeekBar) volumeLayout
				.findViewById(R.id.playControlVolumeSeekBar);
		volumeImage = (ImageView) volumeLayout
				.findViewById(R.id.playControlVolume);
		volumeImage.setOnClickListener(this);
		volumeSeekBar.setMax(7);
		volumeSeekBar.setProgress(sharedPreferences.getInt("volume", 3));
		if (sharedPreferences.getInt("volume", 3) == 0
				|| controlVolumeImageView.getTag().equals("silence")) {
			volumeImage.setImageResource(R.drawable.silence);
			volumeSeekBar.setProgress(0);
		}
		volumeSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// The level maps to a fraction of about progress/7. Example: progress 3
						// gives 0.3/0.7, about 0.43. Remote receives it as code 93; local passes
						// it as text to mediaPlayerVideo.
						if (isConnecting) {
							if (jniControl != null) {
								jniControl.controlVideo(video_handle, 93,
										progress * 0.1 / 0.7000000000000001);
							}
						} else {
							mediaPlayerVideo((progress * 0.1) / 0.7000000000000001 + "");
						}
						if (progress == 0) {
							volumeImage.setImageResource(R.drawable.silence);
							controlVolumeImageView
									.setImageResource(R.drawable.silence);
							controlVolumeImageView.setTag("silence");
						} else {
							volumeImage.setImageResource(R.drawable.volume);
							controlVolumeImageView
									.setImageResource(R.drawable.volume);
							controlVolumeImageView.setTag("volume");
						}
						// Only a non-zero level is saved, so muting keeps the last audible level
						// for restoring.
						if (controlVolumeImageView.getTag().equals("volume"))
							sharedPreferences.edit()
									.putInt("volume", progress).commit();
					}
				});
		// The popup is 180x600 pixels, and its top edge is placed 600 pixels above the anchor's
		// top.
		PopupWindow popupWindow = new PopupWindow(volumeLayout, 180, 600);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		// Together with outside-touchable, the background drawable lets a touch outside the popup
		// dismiss it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, location[0],
				location[1] - popupWindow.getHeight());
	}

	private AudioManager audioManager = null;

	/**
	 * Scales the fraction to the STREAM_MUSIC maximum and truncates. Example: with a maximum of
	 * 15, 0.43 gives (int)6.4 = 6. FLAG_SHOW_UI shows the system volume panel.
	 */
	private void mediaPlayerVideo(String s) {
		int max = audioManager
				.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
		int val = (int) (max * Double.valueOf(s));
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, val,
				android.media.AudioManager.FLAG_SHOW_UI);
	}

	/**
	 * layout control progress box
	 * 
	 * @param view
	 * @param x
	 */
	public static void setLayoutX(View view, int x) {
		// Copies the view's current margins, sets the left margin to x and the right to 0, and
		// wraps the result as LinearLayout params for a LinearLayout parent to read.
		ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(
				view.getLayoutParams());
		margin.setMargins(x, margin.topMargin, 0, margin.bottomMargin);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				margin);
		view.setLayoutParams(layoutParams);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Replays from the start: remote gets code 99, local seeks to 0 and starts. Both then show
		// the bar at 0 and the playing state.
		case R.id.controlRePalyImageView_new:
			if (isConnecting) {
				jniControl.controlVideo(video_handle, 99, 0d);
			} else {
				if (localMediaPlayer != null) {
					localMediaPlayer.seekTo(0);
					localMediaPlayer.start();
				}
			}
			playControlSeekBar.setProgress(0);
			controlPalyImageView.setImageResource(R.drawable.pause);
			controlPalyImageView.setTag("pause");
			break;
		case R.id.controlFbImageView_new:
			// Shows "-15秒"; ffRunnable hides it 3 seconds later. Local seeks 15000 ms back from
			// the bar position; remote gets code 89 with -1.0.
			localPlayMult.setVisibility(View.VISIBLE);
			localPlayMult.setText("-15秒");
			mHandler.postDelayed(ffRunnable, 3000);
			if (!isConnecting) {
				if (localMediaPlayer != null) {
					localMediaPlayer.seekTo(playControlSeekBar.getProgress()
							- 15000);
					localMediaPlayer.start();
				}
			} else {
				controlPalyImageView.setImageResource(R.drawable.pause);
				controlPalyImageView.setTag("pause");
				bannerImageView.setVisibility(View.GONE);
				bannerImageView.setImageResource(R.drawable.video_playing);
				bannerGifView.setVisibility(View.VISIBLE);
				jniControl.controlVideo(video_handle, 89, -1.0);
			}
			break;
		// A "pause" tag means playback is running, so a tap pauses it and sets "playing". Remote
		// pause is code 83 and shows a still banner image.
		case R.id.controlPalyImageView_new:
			String tag = controlPalyImageView.getTag().toString();
			if ("pause".equals(tag)) {
				controlPalyImageView.setImageResource(R.drawable.play);
				controlPalyImageView.setTag("playing");
				if (isConnecting) {
					jniControl.controlVideo(video_handle, 83, 0.0);
					bannerGifImageLayout.setVisibility(View.VISIBLE);
					bannerGifView.setVisibility(View.GONE);
					bannerImageView.setVisibility(View.VISIBLE);
					if (fileType.equals("music_play")) {
						bannerImageView.setImageResource(R.drawable.music_playing);
					} else {
						bannerImageView.setImageResource(R.drawable.video_playing);
					}
				} else {
					if (localMediaPlayer != null) {
						localMediaPlayer.seekTo(playControlSeekBar
								.getProgress());
						localMediaPlayer.pause();
					}
					if (fileType.equals("music_play")) {
						bannerGifImageLayout.setVisibility(View.VISIBLE);
						bannerGifView.setVisibility(View.GONE);
						bannerImageView.setVisibility(View.VISIBLE);
						bannerImageView.setImageResource(R.drawable.music_playing);
					}
				}
			} else {
				// Resumes playback: remote sends code 85, local calls start, and music switches
				// back to the animated banner.
				controlPalyImageView.setImageResource(R.drawable.pause);
				controlPalyImageView.setTag("pause");
				if (isConnecting) {
					jniControl.controlVideo(video_handle, 85, 0.0);
					bannerGifImageLayout.setVisibility(View.VISIBLE);
					bannerImageView.setVisibility(View.GONE);
					bannerGifView.setVisibility(View.VISIBLE);
				} else {
					if (localMediaPlayer != null) {
						localMediaPlayer.start();
					}
					if (fileType.equals("music_play")) {
						bannerGifImageLayout.setVisibility(View.VISIBLE);
						bannerImageView.setVisibility(View.GONE);
						bannerGifView.setVisibility(View.VISIBLE);
					}
				}
			}
			break;
		case R.id.controlFfImageView_new:
			// Mirror of the back-skip: +15000 ms locally, code 89 with 1.0 remotely.
			localPlayMult.setVisibility(View.VISIBLE);
			localPlayMult.setText("+15秒");
			if (!isConnecting) {
				if (localMediaPlayer != null) {
					localMediaPlayer.seekTo(playControlSeekBar.getProgress()
							+ 15000);
					localMediaPlayer.start();
				}
			} else {
				controlPalyImageView.setImageResource(R.drawable.pause);
				controlPalyImageView.setTag("pause");
				bannerImageView.setVisibility(View.GONE);
				bannerImageView.setImageResource(R.drawable.video_playing);
				bannerGifView.setVisibility(View.VISIBLE);
				jniControl.controlVideo(video_handle, 89, 1.0);
			}
			mHandler.postDelayed(ffRunnable, 3000);
			break;
		case R.id.controlVolumeImageView_new:
			showPopUp(v);
			break;
		case R.id.playControlVolume:
			// Mute toggle in the popup. If audible, it saves the level and sets the bar to 0,
			// which fires onProgressChanged and shows the silence icons. Otherwise it restores the
			// saved level.
			if (volumeSeekBar.getProgress() != 0
					&& !controlVolumeImageView.getTag().equals("silence")) {
				sharedPreferences.edit()
						.putInt("volume", volumeSeekBar.getProgress()).commit();
				volumeSeekBar.setProgress(0);
			} else {
				volumeSeekBar
						.setProgress(sharedPreferences.getInt("volume", 3));
			}

		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}

	/**
	 * Bound to the looper of the thread that constructs the fragment. Its messages are: 0 starts
	 * local play, 1 is local progress, 6 is a stream error, 7 is remote progress.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				isConnecting = false;
				initLocalMediaPlayer(getArguments().getString("filePath"));
				break;
			case 1:
				// arg2 is the position and arg1 the duration, matching the timer task's
				// obtainMessage call.
				playingVideoTime.setText(Common.formatTime(msg.arg2) + "/"
						+ Common.formatTime(msg.arg1));
				playControlSeekBar.setEnabled(true);
				controlFbImageView.setClickable(true);
				controlFfImageView.setClickable(true);
				controlReplayImageView.setClickable(true);
				if (getActivity() != null) {
					if ((SourceMainNewActivity) getActivity() != null)
						((SourceMainNewActivity) getActivity())
								.isShowBottom(View.VISIBLE);
				}
				break;
			case 6:// receive errorNo msg
				// Falls back to local playback only when no device is selected, after clearing
				// every selected flag in the shared list.
				if ("".equals(selectedIp)) {
					List<Map<String, Object>> list = SourceMainNewActivity
							.getBoxList();
					for (Map<String, Object> map : list) {
						map.put("selected", 0);
					}
					isConnecting = false;
					initLocalMediaPlayer(getArguments().getString("filePath"));
				}
				
				CommonTitle.isShowDelay(View.INVISIBLE);
				break;
			case 7:
				// Here arg1 is the position and arg2 the duration, the reverse of message 1.
				// Updates apply only after onStopTrackingTouch has made the label INVISIBLE.
				if (seekMoveTime.getVisibility() == View.INVISIBLE) {
					playingVideoTime.setText(Common.formatTime(msg.arg1) + "/"
							+ Common.formatTime(msg.arg2));
					seekMoveTime.setText(Common.formatTime(msg.arg1));
					playControlSeekBar.setMax(msg.arg2);
					playControlSeekBar.setProgress(msg.arg1);
				}
				if ("pause".equals(controlPalyImageView.getTag())) {
					bannerGifImageLayout.setVisibility(View.VISIBLE);
					bannerImageView.setVisibility(View.INVISIBLE);
					bannerGifView.setVisibility(View.VISIBLE);
					if (getActivity() != null) {
						if ((SourceMainNewActivity) getActivity() != null)
							((SourceMainNewActivity) getActivity())
									.isShowBottom(View.GONE);
					}
				}
				CommonTitle.isShowDelay(View.VISIBLE);
				// Remote progress pauses the local player and stops its timer, so only one source
				// drives the bar.
				if (localMediaPlayer != null) {
					try {
						localMediaPlayer.pause();
						localMediaPlayerTimer.cancel();
					} catch (Exception e) {
					}

				}
				playControlSeekBar.setEnabled(true);
				controlFbImageView.setClickable(true);
				controlFfImageView.setClickable(true);
				controlReplayImageView.setClickable(true);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
							   int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Keeps the holder for setDisplay. With no device, local playback starts through message 0
		// instead of a direct call.
		localHolder = localPlaySurfaceView.getHolder();
		Log.i(TAG, "==surfaceCreated==");
		if ("".equals(selectedIp)) {
			mHandler.obtainMessage(0).sendToTarget();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}

	/**
	 * Code 96 stores the duration. Code 98 marks remote playback active and posts the position
	 * with the stored duration. If 98 arrives before any 96, the maximum is 0 and bar drags are
	 * ignored.
	 */
	public void setMediaPlayerInfo(int cmd, double max) {
		if (cmd == 96) {
			fileTime = (int) max;
			playControlSeekBar.setMax((int) max);
		} else if (cmd == 98) {
			isConnecting = true;
			mHandler.obtainMessage(7, (int) max, fileTime).sendToTarget();
		}
	}

	/**
	 * Stops the remote stream with code 87 on a new thread, releases the local player and clears
	 * fileTime before posting message 6. The timer task's null check keeps it away from the
	 * released player.
	 */
	public void handlerFileStreamErrorMsg(int errorNo) {
		System.out.println("current handle:" + video_handle);
		new Thread(new Runnable() {

			@Override
			public void run() {
				jniControl.controlVideo(video_handle, 87, 0.0f);
			}
		}).start();
		if (localMediaPlayer != null) {
			if (localMediaPlayer.isPlaying()) {
				localMediaPlayer.stop();
			}
			localMediaPlayer.release();
			localMediaPlayer = null;
		}
		fileTime = 0;
		refreshNormalUI();
		mHandler.obtainMessage(6, errorNo).sendToTarget();
	}

	public void refreshNormalUI() {
		mHandler.obtainMessage(8).sendToTarget();

	}

	/**
	 * Hides the skip label. Removing its own callbacks drops later posts: after two taps 1 s
	 * apart, the first run at 3 s hides the label and cancels the second.
	 */
	private Runnable ffRunnable = new Runnable() {

		@Override
		public void run() {
			localPlayMult.setVisibility(View.GONE);
			mHandler.removeCallbacks(ffRunnable);
		}
	};

	/**
	 * After stop, the player must be prepared again before it can start; message 0 or a new
	 * initLocalMediaPlayer call does that.
	 */
	public void onPause() {
		if (localMediaPlayer != null) {
			if (localMediaPlayer.isPlaying()) {
				localMediaPlayer.stop();
			}
		}
		super.onPause();
	}

	/**
	 * Sends code 87 with 0.0 when playback was local and 1.0 when a device was selected. It then
	 * stops the timer and releases the player. Finally it either clears every selected flag or
	 * tells the activity to disconnect selectedItem.
	 */
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy....");
		CommonTitle.isShowDelay(View.INVISIBLE);
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (jniControl != null && "".equals(selectedIp)) {
					jniControl.controlVideo(video_handle, 87, 0.0f);
				} else {
					jniControl.controlVideo(video_handle, 87, 1.0f);
				}
			}
		}).start();
		if (localMediaPlayerTimer != null) {
			localMediaPlayerTimer.cancel();
		}
		if (localMediaPlayer != null) {
			if (localMediaPlayer.isPlaying()) {
				localMediaPlayer.stop();
			}
			localMediaPlayer.release();
			localMediaPlayer = null;
		}
		System.out.println("current handle:" + video_handle);
		if ("".equals(selectedIp)) {
			List<Map<String, Object>> list = SourceMainNewActivity
					.getBoxList();
			for (Map<String, Object> map : list) {
				map.put("selected", 0);
			}
		} else {
			((SourceMainNewActivity) getActivity()).handleDeviceConnect(
					selectedItem, false);
		}
		Log.i(TAG, "onDestroy....end");
	}
}
