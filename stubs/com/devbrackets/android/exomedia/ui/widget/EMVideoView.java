// Stand-in for ExoMedia's EMVideoView, which no registry here serves: the members that
// VideoPlayerActivity2 calls, handed on to android.widget.VideoView.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;

public class EMVideoView extends VideoView {

    public EMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The listener hears the end of the video. */
    public void setOnCompletionListener(final OnCompletionListener listener) {
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion();
            }
        });
    }

    /** Stops playback; a following setVideoPath and start play again. */
    public void reset() {
        stopPlayback();
    }

    /** Releases the player (after stopPlayback, nothing is left to release). */
    public void release() {
        stopPlayback();
    }
}
