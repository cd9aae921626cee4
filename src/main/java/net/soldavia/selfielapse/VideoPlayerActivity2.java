/*
 * Plays a video with ExoMedia's EMVideoView, reloading the same path on each completion so it
 * repeats, and closes on touch or after sharing. The file path and name come from intent extras in
 * onCreate, and again in onNewIntent, which switches to the new file. A missing or empty path
 * stops playback, releases the view and finishes the activity.
 */
package net.soldavia.selfielapse;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.MotionEvent;
import android.view.View;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.ui.widget.EMVideoView;

import net.soldavia.selfielapse.video.VideoFileHandler;

/**
 * a fullscreen mediaplayer with buttons
 * 
 * 
 */
public class VideoPlayerActivity2 extends Activity implements View.OnTouchListener {

  protected EMVideoView mVV;

  protected FloatingActionButton buttonShare;

  protected String videoFile;

  protected String name;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video2);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      videoFile = extras.getString(EXTRA_VIDEOFILE);
      name = extras.getString(EXTRA_NAME);

    }

    mVV = (EMVideoView) findViewById(R.id.videoView);
    mVV.setOnCompletionListener(new OnCompletionListener() {

      @Override
      public void onCompletion() {
        // The view is reset before playFile sets the path again and restarts from the beginning.
        mVV.reset();
        playFile();
      }

    });

    mVV.setOnTouchListener(this);

    buttonShare = (FloatingActionButton) findViewById(R.id.buttonShare);
    buttonShare.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        buttonShare();
      }
    });

    if (!playFile()) {
      return;
    }

  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stores the new intent so that the later getIntent call returns it rather than the launching
    // one.
    setIntent(intent);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      getExtras(extras);
    }

    // With a null path nothing is called, so the current playback is left as it is.
    if (videoFile != null) {
      playFile();
    }

  }

  public void getExtras(Bundle extras) {

    videoFile = extras.getString(EXTRA_VIDEOFILE);
    name = extras.getString(EXTRA_NAME);
  }

  /**
   * plays the current video file, or stops and finishes if there is none
   * 
   * @return whether playback was started
   */
  final boolean playFile() {
    boolean result = false;
    // A null or empty path is treated as no video.
    if (videoFile != null && !videoFile.equals("")) {

      mVV.setVideoPath(videoFile);

      mVV.start();
      result = true;
    } else {
      stopPlaying();
    }
    return result;
  }

  public void stopPlaying() {
    // The view is released before finishing, so it cannot be used for playback afterwards.
    mVV.stopPlayback();
    mVV.release();
    finish();
  }

  public void buttonShare() {
    VideoFileHandler.shareVideo(name, videoFile, this);
    finish();
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    stopPlaying();
    return true;

  }

  /**
   * Keys under which the launcher must put the path and display name.
   */
  public static final String EXTRA_NAME = "name";
  public static final String EXTRA_VIDEOFILE = "videoFile";

}
