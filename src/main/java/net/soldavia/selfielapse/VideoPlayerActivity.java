/*
 * Plays one video file on a SurfaceView with the platform MediaPlayer, looping from a remembered
 * position, and closes on any touch or after sharing. init must run once the views are bound. It
 * registers surface callbacks that release the player and rebuild it when the surface is destroyed
 * or changed, keeping currentPosition so playback resumes where it stopped. Each player gets its
 * listeners and data source in initPlayer, then setDisplay, then prepareAsync. onPrepared sizes
 * the view to the video's aspect ratio and starts playback.
 */
package net.soldavia.selfielapse;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;

import java.io.File;
import java.io.IOException;

import net.soldavia.selfielapse.video.VideoFileHandler;

/**
 * a fullscreen mediaplayer with buttons
 * 
 * 
 */
public class VideoPlayerActivity extends AppCompatActivity implements OnCompletionListener, OnInfoListener,
    OnPreparedListener, OnTouchListener {
  public static final String EXTRA_NAME = "name";
  public static final String EXTRA_PORTRAIT = "isPortrait";
  public static final String EXTRA_VIDEOFILE = "videoFile";

  /**
   * Filled from intent extras before init runs, since initPlayer opens this path.
   */
  String videoFile;
  String name;

  protected boolean isPortrait = false;

  protected View videoRootView;

  protected FloatingActionButton buttonShare;

  protected SurfaceView videoView;

  protected MediaPlayer player;

  /**
   * Playback position in milliseconds, saved before a player is released and used as the seek
   * target in startPlaying.
   */
  protected int currentPosition = 0;

  public void init() {

    // A player that already exists is kept, so only its listeners and data source are set below.
    if (player == null) {
      player = new MediaPlayer();
    }
    videoView.getHolder().addCallback(new SurfaceHolder.Callback() {

      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        // The position is read before release, because a released player can no longer report it.
        currentPosition = player.getCurrentPosition();
        player.stop();
        player.release();
        player = null;
      }

      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        // A surface that comes back after surfaceDestroyed gets a new player.
        if (player == null) {
          player = new MediaPlayer();
          initPlayer();
        }
        try {
          // If the surface cannot be attached, the activity closes instead of playing without a
          // display.
          player.setDisplay(holder);
        } catch (Throwable t) {
          finish();
          return;
        }

        prepare();
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A size or format change replaces the player with a new one on the same holder, resuming
        // from the saved position once it is prepared.
        currentPosition = player.getCurrentPosition();
        player.stop();
        player.release();
        player = new MediaPlayer();
        initPlayer();
        player.setDisplay(holder);
        prepare();
      }
    });

    // Configures the first player. Because it is then non-null, surfaceCreated only attaches and
    // prepares it.
    initPlayer();

    videoView.setOnTouchListener(this);

  }

  protected void initPlayer() {
    player.setOnCompletionListener(this);
    player.setOnPreparedListener(this);
    player.setOnInfoListener(this);
    player.setOnErrorListener(new OnErrorListener() {

      @Override
      public boolean onError(MediaPlayer mp, int what, int extra) {
        Snackbar.make(videoView, "error occured while playing video!", Snackbar.LENGTH_SHORT).show();
        // Returning true marks the error as handled, so the platform does not go on to call
        // onCompletion.
        return true;
      }
    });

    try {
      player.setDataSource(this, Uri.fromFile(new File(videoFile)));
    } catch (IOException e) {
      Log.e("XXX", "", e);
      // Without a readable data source there is nothing to play, so the activity closes.
      finish();
    }
  }

  public void prepare() {

    try {
      // The call returns at once, and playback starts later from onPrepared.
      player.prepareAsync();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void startPlaying() {
    // Looping is enabled on every start, so the video repeats until the activity closes.
    player.setLooping(true);
    player.seekTo(currentPosition);
    player.start();
  }

  public void buttonShare() {
    VideoFileHandler.shareVideo(name, videoFile, this);
    finish();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    player.stop();
    startPlaying();

  }

  public void stopPlaying() {
    player.stop();
  }

  @Override
  public void onCompletion(MediaPlayer mp) {

  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    int videoWidth = player.getVideoWidth();
    int videoHeight = player.getVideoHeight();
    // Example: 1920x1080 gives 1.778. With isPortrait set and a landscape video, it becomes
    // 1/1.778 = 0.5625.
    float videoProportion = (float) videoWidth / videoHeight;
    int screenWidth = videoRootView.getWidth();
    int screenHeight = videoRootView.getHeight();
    float screenProportion = (float) screenWidth / screenHeight;
    android.view.ViewGroup.LayoutParams lp = videoView.getLayoutParams();

    if (isPortrait && videoWidth>videoHeight) {
      videoProportion = 1f / videoProportion;
    }

    // Example: a 1080x1704 root (0.634) with a 1.778 video is wider, so the view becomes 1080 wide
    // and 1080/1.778 = 607 high. A narrower video fills the height instead.
    if (videoProportion > screenProportion) {
      lp.width = screenWidth;
      lp.height = (int) (screenWidth / videoProportion);
    } else {
      lp.width = (int) (videoProportion * screenHeight);
      lp.height = screenHeight;
    }
    videoView.setLayoutParams(lp);
    startPlaying();
  }

  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra) {
    return false;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    try {
      stopPlaying();
    } catch (Throwable e) {
      Log.e(VideoPlayerActivity.class.getName(), "error while stopping: ", e);
    }
    finish();
    // The touch is consumed, and any failure while stopping is logged before the activity closes.
    return true;
  }

}
