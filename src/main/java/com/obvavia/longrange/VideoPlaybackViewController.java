/*
 * Plays a video file in a VideoView with standard media controls, copying the source file to a
 * temporary file in external storage and playing that copy. The media path can be set before or
 * after the view is created, because applyMediaPathToPlayer runs from both setMediaPath and
 * onCreateView and acts only once both the path and the view exist. Normal completion and playback
 * errors both reach the one OnCompletionListener, told apart by its isError flag.
 */
package com.obvavia.longrange;

import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obvavia.ObjectUtil;
import com.obvavia.io.FileUtil;
import com.obvavia.ui.UIUtil;
import com.obvavia.ui.ViewController;

import java.io.File;

@SuppressWarnings("deprecation")
public class VideoPlaybackViewController extends ViewController {

	public static interface OnCompletionListener {
		public void onCompletion(VideoPlaybackViewController controller, boolean isError);
	}
	
	private OnCompletionListener mOnCompletionListener;
	private final Internal mInternal = new Internal();
	private MediaController mMediaController;
	private VideoView mVideoView;
	private String mMediaPath;
	private File mTempFile;
	
	/**
	 * Turns MediaPlayer's separate completion and error callbacks into calls to the single
	 * OnCompletionListener, if one is set.
	 */
	private class Internal implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
		
		@Override
		public void onCompletion(MediaPlayer player) {
			if(mOnCompletionListener != null)
				mOnCompletionListener.onCompletion(VideoPlaybackViewController.this, false);
		}

		@Override
		public boolean onError(MediaPlayer player, int what, int extra) {
			if(mOnCompletionListener != null)
				mOnCompletionListener.onCompletion(VideoPlaybackViewController.this, true);
			// Returning false reports the error to VideoView as not handled.
			return false;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup contailer) {
		mMediaController = new MediaController(getActivity());
		mVideoView       = new VideoView(getContext());
		mVideoView.setMediaController(mMediaController);
		mVideoView.setOnCompletionListener(mInternal);
		mVideoView.setOnErrorListener(mInternal);
		applyMediaPathToPlayer();
		return mVideoView;
	}
	
	@Override
	public void onDestroyView() {
		boolean playing = mVideoView.isPlaying();
		if(playing) {
			mVideoView.stopPlayback();
		}
		mVideoView      = ObjectUtil.dispose(mVideoView);
		mMediaController = null;
		// Removes the temporary copy made by applyMediaPathToPlayer.
		if(mTempFile != null)
			mTempFile.delete();
	}
	
	@Override
	protected void onPause() {
		mVideoView.stopPlayback();
	}
	
	public void setMediaPath(String value) {
		mMediaPath = value;
		applyMediaPathToPlayer();
	}
	
	private void applyMediaPathToPlayer() {
		if(mMediaPath != null && mVideoView != null) {
			try {
				// The temp file is created once and then overwritten by each later path, so
				// repeated setMediaPath calls reuse the same file.
				if(mTempFile == null) {
					mTempFile = FileUtil.createTempFileInExternalStorage();
				}
				FileUtil.copy(new File(mMediaPath), mTempFile);
				mVideoView.setVideoPath(mTempFile.getAbsolutePath());
			} catch(Exception e) {
				// Failures to create or copy the file are shown to the user instead of thrown, and
				// setVideoPath is skipped for that path.
				UIUtil.showError(e.getMessage());
			}
		}
	}
	
	/**
	 * This needs the view to exist, since mVideoView is only assigned in onCreateView.
	 */
	public void startPlayback() {
		mVideoView.start();
	}
	
	public void stopPlayback() {
		mVideoView.stopPlayback();
	}
	
	public boolean isPlaying() {
		return mVideoView.isPlaying();
	}
	
	public void setOnCompletionListener(OnCompletionListener value) {
		mOnCompletionListener = value;
	}
}
