/*
 * Gives a page audio item a full-size image button backed by one MediaPlayer at a time. playAudio
 * builds a new player, prepares it synchronously and starts it. pauseAudio and resumeAudio keep
 * that same player and its position, using the paused flag. stopAudio, completion and
 * freeResources all go through releasePlayer, which drops the player so the next play starts from
 * the beginning. Every path ends in updateButton, so the icon follows isPlaying.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.audio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.IDisposableView;
import com.zenmeren.cointeractiveviewer.model.ImageContainer;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageAudioItem;
import com.zenmeren.commons.utils.LogUtils;

/**
 * Plays the audio file of a page item. The view is a button that shows the item's play image while
 * stopped or paused and its stop image while playing (the video play/stop icons when the item has
 * none); a tap stops a playing audio and plays or resumes a stopped one.
 */
public class AudioContainerView extends RelativeLayout implements IDisposableView {

	private PageAudioItem pageAudioItem;
	private ImageButton button;
	/**
	 * Both bitmaps are loaded once in the constructor. Null means the built-in video icon is used
	 * instead.
	 */
	private Bitmap playBitmap;
	private Bitmap stopBitmap;
	/**
	 * Null whenever nothing is playing or paused; every path that ends playback nulls it through
	 * releasePlayer.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Whether the player holds a position to resume from
	 */
	private boolean paused;

	public AudioContainerView(Context context, PageAudioItem pageAudioItem) {
		super(context);
		this.pageAudioItem = pageAudioItem;
		setBackgroundColor(Color.TRANSPARENT);

		playBitmap = loadImage(pageAudioItem.getImagePlayContainer());
		stopBitmap = loadImage(pageAudioItem.getImageStopContainer());

		button = new ImageButton(context);
		button.setScaleType(ImageView.ScaleType.FIT_XY);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setPadding(0, 0, 0, 0);
		// A tap on a playing audio stops it rather than pausing it. A tap after pauseAudio resumes
		// from the paused position, because isPlaying is false then.
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlaying())
					stopAudio();
				else
					resumeAudio();
			}
		});
		addView(button, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		updateButton();
	}

	/**
	 * A missing container, or one that fails to decode, gives null, and updateButton then falls
	 * back to the drawable resource.
	 */
	private static Bitmap loadImage(ImageContainer imageContainer) {
		if (imageContainer == null)
			return null;
		try {
			return imageContainer.getImage();
		} catch (Exception e) {
			LogUtils.e(e);
			return null;
		}
	}

	public PageAudioItem getPageAudioItem() {
		return pageAudioItem;
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	/**
	 * Plays the audio from the start.
	 */
	public void playAudio() {
		// Drops any previous player first, so two players never play together and a paused
		// position is discarded.
		releasePlayer();
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(pageAudioItem.getAudioFile().getAbsolutePath());
			// With looping on, the completion listener below never fires and playback continues
			// until it is stopped or freed.
			mediaPlayer.setLooping(pageAudioItem.isLoop());
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// Only a non-looping audio ends: the next play starts it again.
					releasePlayer();
					updateButton();
				}
			});
			// prepare blocks until the file is ready, so playback can start right away.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (Exception e) {
			// Any failure, such as a missing file, leaves no player behind, and the button shows
			// play again.
			LogUtils.e(e);
			releasePlayer();
		}
		updateButton();
	}

	/**
	 * Stops the audio; the next play or resume starts from the beginning.
	 */
	public void stopAudio() {
		releasePlayer();
		updateButton();
	}

	/**
	 * Does nothing unless audio is playing, so paused is set only when a player is really paused.
	 */
	public void pauseAudio() {
		if (isPlaying()) {
			mediaPlayer.pause();
			paused = true;
		}
		updateButton();
	}

	/**
	 * Goes on from where the audio was paused, or plays it from the start when nothing was paused.
	 */
	public void resumeAudio() {
		// Needs both a player and the paused flag; a player that finished or was stopped has
		// already been released, so it falls through to a fresh play.
		if (mediaPlayer != null && paused) {
			paused = false;
			mediaPlayer.start();
			updateButton();
		} else if (!isPlaying()) {
			playAudio();
		}
	}

	private void releasePlayer() {
		// Cleared even when there is no player, so a later resume never tries to start a released
		// player.
		paused = false;
		if (mediaPlayer != null) {
			try {
				// MediaPlayer.stop throws IllegalStateException in states where stopping is not
				// allowed. It is caught here so that release still runs.
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				LogUtils.e(e);
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}

	private void updateButton() {
		if (isPlaying()) {
			if (stopBitmap != null)
				button.setImageBitmap(stopBitmap);
			else
				button.setImageResource(R.drawable.coi_close_video_button);
		} else {
			if (playBitmap != null)
				button.setImageBitmap(playBitmap);
			else
				button.setImageResource(R.drawable.coi_play_video_button);
		}
	}

	@Override
	public void freeResources() {
		releasePlayer();
		updateButton();
	}
}
