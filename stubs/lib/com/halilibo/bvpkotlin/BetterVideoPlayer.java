// A stand-in for BetterVideoPlayer (com.halilibo.bvpkotlin), written from its callers: a
// FrameLayout holding the platform's android.widget.VideoView, which plays the source; with
// auto-play set, playback starts once the source is prepared.
package com.halilibo.bvpkotlin;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

public class BetterVideoPlayer extends FrameLayout {

    private final VideoView videoView;
    private boolean autoPlay;

    public BetterVideoPlayer(Context context) {
        this(context, null);
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnPreparedListener(player -> {
            if (autoPlay) {
                videoView.start();
            }
        });
    }

    public void setSource(Uri source) {
        videoView.setVideoURI(source);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void start() {
        videoView.start();
    }

    public void pause() {
        videoView.pause();
    }

    /** Stops playback and frees the platform's media player. */
    public void release() {
        videoView.stopPlayback();
    }
}
