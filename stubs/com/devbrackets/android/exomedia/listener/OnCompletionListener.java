// Stand-in for ExoMedia's completion listener, which no registry here serves: EMVideoView tells
// it when the video has played to its end.
package com.devbrackets.android.exomedia.listener;

public interface OnCompletionListener {
    void onCompletion();
}
