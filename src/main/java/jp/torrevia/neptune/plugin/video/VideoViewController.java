/*
 * Plays a local video file or a streamed URL full screen over the Unity activity and reports the
 * outcome to the Unity object _movieReceiver. play builds a black container holding a VideoView,
 * plus an optional skip button, and adds them as content views. Completion, the skip button and
 * each early failure all end in stop, which removes the views, sends true or false through
 * UnitySendMessage and releases the VideoView. removeView clears the activity and context
 * references, so each reuse needs a new call to play with an activity.
 */
package jp.torrevia.neptune.plugin.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.unity3d.player.UnityPlayer;

import java.io.File;

import jp.torrevia.neptune.utils.NPResource;

public class VideoViewController {
	public interface VideoViewEndListener {
		void videoViewEnd();
	}
	private static String TAG = VideoViewController.class.getSimpleName();

	private Activity mActivity = null;

	private FrameLayout mVideoViewParent = null;

	private VideoView mVideoView = null;

	private String mFilePath = null;

	private boolean mIsTouchFinish = false;
	private boolean mIsSoundEnable = false;
	private Context mContext = null;
	private ImageButton mSkipBtn = null;
	private FrameLayout btnFrame = null;
	private boolean mIsFinishMovie = false;

	/**
	 * Views are built only while mVideoView is null, so a call made while a video is still set up
	 * only overwrites the settings fields. A missing local file fails with false before any view
	 * is created.
	 */
	public void play(String playPath, boolean isFinishButton,
			boolean isSoundEnable, boolean isStreaming, Activity activity,
			Context context) {
		mActivity = activity;
		mFilePath = playPath;
		mIsTouchFinish = isFinishButton;
		mIsSoundEnable = isSoundEnable;
		mContext = context;
		mIsFinishMovie = false;

		if (!isStreaming) {
			File movie = new File(mFilePath);
			if (!movie.exists()) {
				stop(false);
				return;
			}
		}

		if (mVideoView == null) {
			mVideoViewParent = new FrameLayout(mActivity.getApplicationContext());
			mVideoViewParent.setBackgroundColor(Color.BLACK);
			mVideoViewParent.setClickable(true);
			mVideoView = new VideoView(mActivity.getApplicationContext());
			mVideoView.setClickable(true);
			mVideoView.setZOrderOnTop(true);

			DisplayMetrics displayMetrics = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			int widthPX = displayMetrics.widthPixels;

			int heightPX = displayMetrics.heightPixels;
			int videoHeightPX = heightPX;
			int subPlayerHeightPX = 0;

			Bitmap skipButton = null;
			Resources res = null;
			int skipButtonHeight = 0;
			int skipButtonWidth = 0;
			int margin = 10;

			// With a skip button, the video is shortened to leave a strip at the bottom. On a 1080
			// pixel screen with a 100 pixel button and the 10 pixel margin, the video gets 970
			// pixels and a 110 pixel bottom margin.
			if (mIsTouchFinish) {
				res = mActivity.getResources();
				skipButton = BitmapFactory.decodeResource(res,
						NPResource.getResourceId("skip", "drawable"));
				skipButtonWidth = skipButton.getWidth();
				skipButtonHeight = skipButton.getHeight();
				videoHeightPX = (heightPX - skipButtonHeight - margin);
				subPlayerHeightPX = skipButtonHeight + margin;
			}
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
					widthPX, videoHeightPX);
			layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
			layoutParams.setMargins(0, 0, 0, subPlayerHeightPX);

			mActivity.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			mVideoViewParent.addView(mVideoView, layoutParams);
			mActivity.addContentView(mVideoViewParent, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

			if (isStreaming) {
				Log.i(TAG, "setVideoURI start");
				ConnectivityManager conMan = (ConnectivityManager) mActivity
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				Log.i(TAG, "conMan :" + conMan);
				NetworkInfo nInfo = conMan.getActiveNetworkInfo();
				Log.i(TAG, "nInfo :" + nInfo);
				// Streaming needs a connected network. Without one, playback fails with false
				// after the container has already been added, and stop then removes it.
				if (nInfo == null || !nInfo.isConnected()) {
					Log.i(TAG, "network Failed");
					stop(false);
					return;
				}
				Log.i(TAG, "network Success");
				mVideoView.setVideoURI(Uri.parse(mFilePath));
			} else {
				mVideoView.setVideoPath(mFilePath);
			}
			if (mIsTouchFinish) {
				if (mContext == null) {
					stop(false);
					return;
				}
				mSkipBtn = new ImageButton(mContext);
				mSkipBtn.setImageBitmap(skipButton);
				mSkipBtn.setBackgroundDrawable(null);
				mSkipBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						stop(true);
					}
				});
				btnFrame = new FrameLayout(mActivity.getApplicationContext());
				FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(
						skipButtonWidth, skipButtonHeight);
				// Places the button in the bottom-right corner. With a 1920 by 1080 screen and a
				// 200 by 100 button, the left margin is 1710 and the top margin is 970.
				btnParams
						.setMargins(widthPX - margin - skipButtonWidth, heightPX
								- margin - skipButtonHeight, margin, margin);
				btnParams.gravity = Gravity.NO_GRAVITY;

				btnFrame.addView(mSkipBtn);
				mActivity.addContentView(btnFrame, btnParams);
			}

			mVideoView.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					stop(true);

				}
			});

			mVideoView.setOnPreparedListener(new OnPreparedListener() {
				// Runs once the media is ready. Sound is muted unless it was requested, and the
				// null check skips starting if stop has already released the view.
				public void onPrepared(MediaPlayer mp) {
					if (mVideoView != null) {
						if (!mIsSoundEnable) {
							mp.setVolume(0.f, 0.f);
						}

						try {
							mVideoView.seekTo(0);
							mVideoView.start();
						} catch (Exception ex) {
						}
					}
				}
			});
		}

	}

	/**
	 * Reached from the failure paths in play, from the skip button and on completion. The Unity
	 * message is sent even when no view was created, but mIsFinishMovie is set only when a
	 * VideoView existed.
	 */
	public void stop(boolean isSuccess) {
		removeView();
		UnityPlayer.UnitySendMessage("_movieReceiver", "receiver", String.valueOf(isSuccess));
		if (mVideoView != null) {
			try {
				mVideoView.stopPlayback();
			} catch (Exception e) {
				mVideoView = null;
			} finally {

				mVideoView = null;
			}
			mIsFinishMovie = true;
		}

	}

	/**
	 * Blocks the calling thread on this object's monitor for up to msec milliseconds; an interrupt
	 * ends the wait silently.
	 */
	public synchronized void sleep(long msec) {
	    try {
	      wait(msec);
	    } catch (InterruptedException e) {}
	}

	public void removeView(){
		FrameLayout rootFrameLayout = (FrameLayout)
				mActivity.findViewById(android.R.id.content);
		rootFrameLayout.removeView(mVideoViewParent);
		mVideoViewParent = null;
		mActivity = null;
		mContext = null;
		// The skip button frame exists only when play was asked for it, so the same flag decides
		// whether to remove it.
		if (mIsTouchFinish) {
			rootFrameLayout.removeView(btnFrame);
			mSkipBtn = null;
			btnFrame = null;
		}
	}
}
