/*
 * Tests VideoViewController.play on the content view of a running MainActivity: a playable file
 * adds a FrameLayout holding a VideoView and, when the first flag is true, a second one holding
 * the skip ImageButton. Skipping or completion removes them and sends "true" to "_movieReceiver";
 * a play that can't start adds nothing and sends "false".
 */
package jp.torrevia.neptune.plugin.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.VideoView;

import java.io.File;

import jp.torrevia.neptune.EngineLog;
import jp.torrevia.neptune.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoViewControllerTest {

  private MainActivity activity;
  private ViewGroup content;
  private File movie;
  private final VideoViewController video = new VideoViewController();

  @Before
  public void launch() throws Exception {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    content = activity.findViewById(android.R.id.content);
    // An empty file is enough, since the shadow VideoView only records the path.
    movie = new File(activity.getFilesDir(), "intro.mp4");
    movie.createNewFile();
  }

  @Test
  public void playShowsTheVideoWithASkipButtonAndSkipEndsIt() {
    video.play(movie.getPath(), true, false, false, activity, activity);
    // The video container comes first, the skip-button container second.
    assertEquals(2, content.getChildCount());
    VideoView view = (VideoView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    assertEquals(movie.getPath(), shadowOf(view).getVideoPath());
    ImageButton skip = (ImageButton) ((FrameLayout) content.getChildAt(1)).getChildAt(0);
    assertNotNull(skip.getDrawable());

    // Sound off mutes the player once it is prepared.
    MediaPlayer player = new MediaPlayer();
    player.setVolume(1f, 1f);
    // The second flag false means sound off, so preparing drops both volumes from 1 to 0.
    shadowOf(view).getOnPreparedListener().onPrepared(player);
    assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
    assertEquals(0f, shadowOf(player).getRightVolume(), 0f);

    skip.performClick();
    // Skipping removes both containers.
    assertEquals(0, content.getChildCount());
    assertEquals("[_movieReceiver receiver true]", EngineLog.sent().toString());
  }

  @Test
  public void endOfPlaybackOrNothingToPlay() {
    video.play(movie.getPath(), false, true, false, activity, activity);
    // Without a skip button only the video container is added.
    assertEquals(1, content.getChildCount());
    VideoView view = (VideoView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    // Completion removes it and reports true, the first entry below.
    shadowOf(view).getOnCompletionListener().onCompletion(null);
    assertEquals(0, content.getChildCount());

    video.play(new File(activity.getFilesDir(), "missing.mp4").getPath(), false, true, false, activity, activity);
    // A finish button with no context: the play ends as failed and leaves no views behind.
    video.play(movie.getPath(), true, true, false, activity, null);
    // Neither the missing file nor the null context leaves a view.
    assertEquals(0, content.getChildCount());

    ConnectivityManager connectivity =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // No active network, so the stream URL played with the third flag set fails.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    video.play("https://example.com/intro.m3u8", true, true, true, activity, activity);
    assertEquals(0, content.getChildCount());

    // One true from completion, then three falses: missing file, null context, no network.
    assertEquals("[_movieReceiver receiver true, _movieReceiver receiver false, _movieReceiver receiver false, "
        + "_movieReceiver receiver false]",
        EngineLog.sent().toString());
  }
}
