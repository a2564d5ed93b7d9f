/*
 * Shows a video item as a thumbnail with a centered play button, and replaces that with a playing
 * VideoView plus stop and full-screen buttons. currentParentRelativeLayout chooses where new child
 * views are added: this view for inline playback, or rootContainerView for full screen. playVideo
 * first calls destroyViews to remove the previous children, picks the parent, builds the video
 * view, and optionally calls enterFullScreen. stopVideo reverses this and restores the play
 * button. enterFullScreen saves this view's AbsoluteLayout params and exitFullScreen puts them
 * back. MyVideoView reports whatever size it was last given, so sizing goes through
 * setDimensionsAndLayoutParams instead of normal measuring.
 */
package com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.video;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.zenmeren.cointeractiveviewer.R;
import com.zenmeren.cointeractiveviewer.activities.catalog.ZoomableAbsoluteLayout;
import com.zenmeren.cointeractiveviewer.activities.catalog.itemviews.IDisposableView;
import com.zenmeren.cointeractiveviewer.model.Size;
import com.zenmeren.cointeractiveviewer.model.interactivecatalog.VideoControlsStyleType;
import com.zenmeren.cointeractiveviewer.model.pageitem.PageVideoItem;
import com.zenmeren.commons.utils.LogUtils;

public class VideoContainerView extends RelativeLayout implements IDisposableView {

    /**
     * Set only by enterFullScreen and exitFullScreen. The full-screen button, the completion
     * listener and stopVideo read it to decide whether to leave full screen.
     */
    private boolean inFullScreen;

    private PageVideoItem pageVideoItem;

    private MyVideoView videoView;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton fullScreenButton;
    private ViewGroup parentContainerView;
    private RelativeLayout rootContainerView;
    /**
     * The layout that addPlayButton, addStopButton, addFullScreenButton and createVideoView add
     * their views to. It must point at the right layout before those calls run.
     */
    private RelativeLayout currentParentRelativeLayout;
    /**
     * Set by enterFullScreen from this view's own params. The cast there requires this view to sit
     * in an AbsoluteLayout.
     */
    private AbsoluteLayout.LayoutParams parentLastLayoutParams;
    private Handler handler = new Handler();

    public VideoContainerView(Context context, PageVideoItem pageVideoItem, Size aScreenSize, ViewGroup parentContainerView, RelativeLayout rootContainerView) {
        super(context);

        this.pageVideoItem = pageVideoItem;
        this.parentContainerView = parentContainerView;
        this.rootContainerView = rootContainerView;

        setClickable(true);
        setBackgroundColor(Color.TRANSPARENT);
        prepareVideoContainerView();
    }

    public PageVideoItem getPageVideoItem() {
        return pageVideoItem;
    }

    private void prepareVideoContainerView() {
        // Resets the target so the first play button goes into this view.
        currentParentRelativeLayout = this;
        // The thumbnail fills the frame behind the play button; the playing video covers it.
        if (pageVideoItem.getThumbImageContainer() != null)
            setBackground(new BitmapDrawable(getResources(), pageVideoItem.getThumbImageContainer().getImage()));
        addPlayButton();
    }

    private void addPlayButton() {
        playButton = new ImageButton(getContext());
        playButton.setScaleType(ImageView.ScaleType.FIT_START);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playVideo();
            }
        });

        playButton.setImageResource(R.drawable.coi_play_video_button);
        playButton.setScaleType(ImageView.ScaleType.FIT_START);
        playButton.setBackgroundColor(Color.TRANSPARENT);

        // The play_button_width dimension is used for both sides, so the button is square.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.play_button_width),
                getContext().getResources().getDimensionPixelSize(R.dimen.play_button_width));
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(CENTER_VERTICAL);
        currentParentRelativeLayout.addView(playButton, params);
    }

    private void addStopButton() {
        // Creates the button only once; destroyViews nulls the field so that a later call builds
        // it again.
        if (stopButton == null) {

            stopButton = new ImageButton(getContext());
            stopButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    stopVideo();
                }
            });

            stopButton.setImageResource(R.drawable.coi_close_video_button);
            stopButton.setScaleType(ImageView.ScaleType.FIT_START);
            stopButton.setBackgroundColor(Color.TRANSPARENT);

            LogUtils.d("Stop Width: " + getContext().getResources().getDimensionPixelSize(R.dimen.stop_button_width));
            LogUtils.d("Play Width: " + getContext().getResources().getDimensionPixelSize(R.dimen.play_button_width));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.stop_button_width),
                    getContext().getResources().getDimensionPixelSize(R.dimen.stop_button_width));
            params.addRule(ALIGN_PARENT_TOP);
            params.addRule(ALIGN_PARENT_RIGHT);
            currentParentRelativeLayout.addView(stopButton, params);
        }
    }

    private void addFullScreenButton() {

        if (fullScreenButton == null) {

            fullScreenButton = new ImageButton(getContext());
            fullScreenButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Toggles the mode. In full screen, stopVideo leaves full screen and brings
                    // back the play button. Otherwise playback restarts from the start in full
                    // screen.
                    if (inFullScreen) {
                        stopVideo();
                    } else {
                        playVideo(true);
                    }
                }
            });

            fullScreenButton.setImageResource(R.drawable.coi_enter_fullscreen);
            fullScreenButton.setScaleType(ImageView.ScaleType.FIT_START);
            fullScreenButton.setBackgroundColor(Color.TRANSPARENT);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(getContext().getResources().getDimensionPixelSize(R.dimen.stop_button_width),
                    getContext().getResources().getDimensionPixelSize(R.dimen.stop_button_width));
            params.addRule(ALIGN_PARENT_BOTTOM);
            params.addRule(ALIGN_PARENT_RIGHT);
            currentParentRelativeLayout.addView(fullScreenButton, params);
        }
    }

    public void createVideoView() {

        // Does nothing while a video view already exists; destroyViews clears it so that the next
        // playVideo builds a new one.
        if (videoView == null) {

            videoView = new MyVideoView(getContext());
            videoView.setVideoPath(pageVideoItem.getVideoFile().getAbsolutePath());
            videoView.requestLayout();
            videoView.requestFocus();

            if (!pageVideoItem.getVideoControlsStyle().equals(VideoControlsStyleType.NONE)) {
                videoView.setMediaController(new MediaController(getContext()));
            }

            // This runs before addView, so the view has no layout params yet and only the forced
            // measure size is set. The MATCH_PARENT params added below do not change that size,
            // because onMeasure ignores them.
            setDefaultDimensions();
            videoView.setBackgroundColor(Color.TRANSPARENT);
            videoView.seekTo(1);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(CENTER_IN_PARENT);
            currentParentRelativeLayout.addView(videoView, params);

            // The checks are ordered loop, then hidden, then full screen. An inline video that
            // neither loops nor is hidden just stays on its last frame with its buttons in place.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    //Check if the video is in loop
                    if (pageVideoItem.isLoop()) {
                        videoView.seekTo(0);
                        videoView.start();
                    } else if (pageVideoItem.isHidden()) {
                        stopVideo();
                        VideoContainerView.this.setVisibility(INVISIBLE);
                    } else if (inFullScreen) {
                        stopVideo();
                    }
                }
            });
        }
    }

    /**
     * Each view is removed from whichever parent holds it at that moment, this view or the root
     * container. Its field is then nulled so that the add and create methods rebuild it.
     */
    public void destroyViews() {

        if (videoView != null) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
            videoView = null;
        }

        if (playButton != null) {
            ((ViewGroup) playButton.getParent()).removeView(playButton);
            playButton = null;
        }

        if (stopButton != null) {
            ((ViewGroup) stopButton.getParent()).removeView(stopButton);
            stopButton = null;
        }

        if (fullScreenButton != null) {
            ((ViewGroup) fullScreenButton.getParent()).removeView(fullScreenButton);
            fullScreenButton = null;
        }
    }

    private void setDefaultDimensions() {
        if (videoView != null && pageVideoItem != null) {
            // Scales the item's size by the current zoom: a 400x300 item at zoom 1.5 is forced to
            // 600x450.
            videoView.setDimensionsAndLayoutParams(Math.round(pageVideoItem.getWidth().getValue() * ZoomableAbsoluteLayout.getCurrentZoom()),
                    Math.round(pageVideoItem.getHeight().getValue() * ZoomableAbsoluteLayout.getCurrentZoom()));
        }
    }

    /**
     * Makes this view visible first, because the completion listener hides it for hidden items.
     * Then it plays in the mode the item asks for.
     */
    public void playVideo() {
        setVisibility(VISIBLE);
        playVideo(pageVideoItem.isFullScreen());
    }

    public void playVideo(boolean playInFullScreen) {

        // Every start rebuilds the views, so playback never continues from an earlier video view.
        // It always begins at position 0.
        destroyViews();

        // The parent must be chosen before createVideoView, because the new video view and buttons
        // are added to currentParentRelativeLayout.
        if (playInFullScreen)
            currentParentRelativeLayout = rootContainerView;
        else
            currentParentRelativeLayout = this;

        createVideoView();

        // Has to run after createVideoView, because enterFullScreen resizes videoView.
        if (playInFullScreen)
            enterFullScreen();

        if (!VideoControlsStyleType.NONE.equals(pageVideoItem.getVideoControlsStyle())) {

            if (stopButton == null) {
                addStopButton();
            } else {
                stopButton.setVisibility(VISIBLE);
            }

            // Items that always play full screen get no toggle. For the others, the toggle's icon
            // shows whether tapping it will enter or leave full screen.
            if (!pageVideoItem.isFullScreen()) {

                if (fullScreenButton == null) {
                    addFullScreenButton();
                } else {
                    fullScreenButton.setVisibility(VISIBLE);
                }

                if (playInFullScreen)
                    fullScreenButton.setImageResource(R.drawable.coi_exit_fullscreen);
                else
                    fullScreenButton.setImageResource(R.drawable.coi_enter_fullscreen);
            }
        }

        if (playButton != null) {
            playButton.setVisibility(GONE);
        }

        videoView.setVisibility(VISIBLE);
        videoView.seekTo(0);
        videoView.start();
    }

    /**
     * Rewinds and pauses, then leaves full screen while videoView still exists, because
     * exitFullScreen resizes it. Only after that are the views destroyed.
     */
    public void stopVideo() {

        if (videoView != null) {
            videoView.seekTo(0);
            videoView.pause();

            if (inFullScreen) {
                exitFullScreen();
            }

            destroyViews();
            // Points the target back at this view, so the play button lands here even when
            // playback was full screen.
            currentParentRelativeLayout = this;
            addPlayButton();
            playButton.setVisibility(VISIBLE);
        }
    }

    public void pauseVideo() {

        if (videoView != null) {

            if (stopButton != null) {
                stopButton.setVisibility(GONE);
            }

            if (playButton != null) {
                playButton.setVisibility(VISIBLE);
            }

            videoView.pause();
        }
    }

    /**
     * With no video view, playback starts over through playVideo. Otherwise it continues from
     * where pauseVideo left it.
     */
    public void resumeVideo() {

        if (videoView == null) {
            playVideo();
        } else {

            if (stopButton != null) {
                stopButton.setVisibility(VISIBLE);
            }

            if (playButton != null) {
                playButton.setVisibility(GONE);
            }

            videoView.start();
        }
    }


    @Override
    public void freeResources() {

        // Stops playback on the existing view before destroyViews removes it and drops the
        // reference.
        if (videoView != null) {
            videoView.stopPlayback();
        }

        destroyViews();
    }

    /**
     * Scales the video to fit the parent while keeping its aspect ratio, dividing by the larger of
     * the two size ratios. The parent must already be measured. Example: a 400x300 item in a
     * 1200x800 parent gives ratios 0.333 and 0.375. Dividing by 0.375 gives 1067x800.
     */
    public void enterFullScreen() {
        inFullScreen = true;

        //Save instance variables
        parentLastLayoutParams = (AbsoluteLayout.LayoutParams) getLayoutParams();

        //Get video size to fit the parent layout correctly
        float videoWidth = Math.round(pageVideoItem.getWidth().getValue());
        float videoHeight = Math.round(pageVideoItem.getHeight().getValue());
        float widthRatio = videoWidth / currentParentRelativeLayout.getMeasuredWidth();
        float heightRatio = videoHeight / currentParentRelativeLayout.getMeasuredHeight();

        // A smaller width ratio means the height limits the fit, so the video fills the parent's
        // height and is centered horizontally. With a layout width of 1200 and a real width of
        // 1067, x is 600 - 533 = 67.
        if (widthRatio < heightRatio) {

            //Resize video and view
            int realHeight = Math.round(videoHeight / heightRatio);
            int realWidth = Math.round(videoWidth / heightRatio);
            int x = (currentParentRelativeLayout.getLayoutParams().width / 2) - (realWidth / 2);
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(currentParentRelativeLayout.getMeasuredWidth(), currentParentRelativeLayout.getMeasuredHeight(), x, 0);
            this.setLayoutParams(params);
            videoView.setDimensionsAndLayoutParams(realWidth, realHeight);

        } else {

            //Resize video and view
            int realHeight = Math.round(videoHeight / widthRatio);
            int realWidth = Math.round(videoWidth / widthRatio);
            int y = (currentParentRelativeLayout.getLayoutParams().height / 2) - (realHeight / 2);
            // Here the width limits the fit, and the view is placed at the parent's top-left
            // corner.
            AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(currentParentRelativeLayout.getMeasuredWidth(), currentParentRelativeLayout.getMeasuredHeight(), 0, 0);
            this.setLayoutParams(params);
            videoView.setDimensionsAndLayoutParams(realWidth, realHeight);

        }
    }

    public void exitFullScreen() {

        // Cleared first so that a later stop or completion does not try to leave full screen
        // again.
        inFullScreen = false;

        if (fullScreenButton != null) {
            fullScreenButton.setImageResource(R.drawable.coi_enter_fullscreen);
        }

        //Restore variables
        if (parentLastLayoutParams != null) {

            // Restores the inline position, then sizes the video back to item size times the
            // current zoom.
            this.setLayoutParams(parentLastLayoutParams);
            setDefaultDimensions();
            if (videoView != null) {
            }
        }
    }

    /**
     * VideoView that ignores the measure specs from its parent and reports the size it was last
     * given. Until setDimensionsAndLayoutParams is called, it measures as 0x0.
     */
    class MyVideoView extends VideoView {

        private int mForceHeight;
        private int mForceWidth;

        public MyVideoView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(mForceWidth, mForceHeight);
        }

        public void setDimensionsAndLayoutParams(int w, int h) {
            mForceHeight = h;
            mForceWidth = w;

            // The layout params are updated only once the view is attached. The call from
            // createVideoView comes before addView, so at that point only the forced size applies.
            if (getLayoutParams() != null) {
                ((RelativeLayout.LayoutParams) getLayoutParams()).width = w;
                ((RelativeLayout.LayoutParams) getLayoutParams()).height = h;
            }
        }
    }
}
