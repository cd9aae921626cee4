// Stand-in for ExoMedia's EMVideoView, which no registry here serves: the members that
// VideoPlayerActivity2 calls, handed on to android.widget.VideoView.
package com.devbrackets.android.exomedia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.devbrackets.android.exomedia.a.a_2;

public class EMVideoView extends VideoView {

    public EMVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the video file. */
    public void a(String path) {
        setVideoPath(path);
    }

    /** Starts playback. */
    public void d() {
        start();
    }

    /** The listener hears the end of the video. */
    public void a(final a_2 listener) {
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                listener.onCompletion();
            }
        });
    }

    /** Stops playback; a following a(String) and d() play again. */
    public void b() {
        stopPlayback();
    }

    /** Stops playback and releases the player. */
    public void f() {
        stopPlayback();
    }

    /** Releases the player (after f(), nothing is left to release). */
    public void a() {
        stopPlayback();
    }
}
