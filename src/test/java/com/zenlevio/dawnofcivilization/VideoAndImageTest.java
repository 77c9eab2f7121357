/*
 * Checks the video extension through Start.call against Robolectric's media player shadow, and the
 * image helper directly. setUp launches the activity, keeps the shadow of each newly created
 * player in a field and makes every source report a one-second length. The video tests follow a
 * player from PlayVideo through status, size, volume and Close, the fallback to a URL and the
 * error statuses, and a replay that releases the earlier player. The image test round-trips a
 * bitmap through base64 and saves it to the files directory.
 */
package com.zenlevio.dawnofcivilization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/** Video playback and the image helper. */
@RunWith(RobolectricTestRunner.class)
public class VideoAndImageTest {
    /**
     * Kept so the image test can find its files directory and the video tests its views.
     */
    private RunnerActivity game;
    /**
     * Reassigned on each player creation, so after a replay it points at the newest player.
     */
    private ShadowMediaPlayer player;

    @Before
    public void setUp() {
        game = Start.launch().get();
        ShadowMediaPlayer.setCreateListener((MediaPlayer created, ShadowMediaPlayer shadow) -> player = shadow);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0)); // the device's decoder
    }

    @Test
    public void videoFromAssetsPlaysOnTextureViewAndCloses() throws Exception {
        Start.call("VideoPlayback.VideoPlayback_PlayVideo \"intro.mp4\"");
        assertEquals(0.0, Start.call("VideoPlayback.VideoPlayback_GetStatus"));
        // The asset is not handed to the player as the bare name "intro.mp4".
        assertNotEquals(DataSource.toDataSource("intro.mp4"), player.getDataSource());
        ViewGroup parent = (ViewGroup) game.findViewById(R.id.demogl).getParent();
        // The texture view is inserted at index 0, beneath the game view.
        assertTrue(parent.getChildAt(0) instanceof TextureView);
        assertEquals(State.STARTED, player.getState());

        // Robolectric's player reports no size on its own, so the fields are set as a decoder
        // would.
        ReflectionHelpers.setField(player, "videoWidth", 320); // as the decoder reports the video's size
        ReflectionHelpers.setField(player, "videoHeight", 240);
        assertEquals(320.0, Start.call("VideoPlayback.VideoPlayback_VideoWidth"));
        assertEquals(240.0, Start.call("VideoPlayback.VideoPlayback_VideoHeight"));
        Start.call("VideoPlayback.VideoPlayback_SetVolume 0.5");
        assertEquals(0.5f, player.getLeftVolume(), 0f);
        // With no frame drawn, writing to a buffer returns 0.
        for (Object video : RunnerActivity.mExtension) if (video instanceof VideoPlayback) // no frame is drawn here
            assertEquals(0.0, ((VideoPlayback) video).VideoPlayback_WriteToBuffer(ByteBuffer.allocate(4)), 0);
        Start.call("VideoPlayback.VideoPlayback_Close");
        // A closed video reports -2, against 0 while playing and -1 after an error.
        assertEquals(-2.0, Start.call("VideoPlayback.VideoPlayback_GetStatus"));
        assertEquals(State.END, player.getState());
    }

    @Test
    public void videoFromUrlWhenAssetIsMissingAndErrors() throws Exception {
        // A name that is not an asset is handed to the player unchanged as a URL.
        Start.call("VideoPlayback.VideoPlayback_PlayVideo \"http://127.0.0.1/v.mp4\"");
        assertEquals(0.0, Start.call("VideoPlayback.VideoPlayback_GetStatus"));
        assertEquals(DataSource.toDataSource("http://127.0.0.1/v.mp4"), player.getDataSource());
        assertEquals(State.STARTED, player.getState());
        // The error listener moves the status to -1.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(-1.0, Start.call("VideoPlayback.VideoPlayback_GetStatus"));

        // Setting this source throws an IOException, which also ends as status -1.
        ShadowMediaPlayer.addException(DataSource.toDataSource("gone.mp4"), new IOException("no such media"));
        Start.call("VideoPlayback.VideoPlayback_Close");
        Start.call("VideoPlayback.VideoPlayback_PlayVideo \"gone.mp4\"");
        assertEquals(-1.0, Start.call("VideoPlayback.VideoPlayback_GetStatus"));
    }

    @Test
    public void replayReleasesTheLastVideoAndClosedVideoOutlivesItsSurface() throws Exception {
        ViewGroup parent = (ViewGroup) game.findViewById(R.id.demogl).getParent();
        Start.call("VideoPlayback.VideoPlayback_PlayVideo \"intro.mp4\"");
        ShadowMediaPlayer first = player;
        // Playing again releases the earlier player before the new one starts.
        Start.call("VideoPlayback.VideoPlayback_PlayVideo \"intro.mp4\"");
        assertEquals(State.END, first.getState());
        assertEquals(State.STARTED, player.getState());
        // The earlier texture view is gone too: only the game view and one texture view remain.
        assertEquals(2, parent.getChildCount()); // the game view and one texture view
        player.setInvalidStateBehavior(InvalidStateBehavior.EMULATE); // as a device's player
        Start.call("VideoPlayback.VideoPlayback_Close");
        TextureView view = (TextureView) parent.getChildAt(0);
        // The listener returns true here; the player stays released after the view is gone and it
        // has already been closed.
        assertTrue(view.getSurfaceTextureListener().onSurfaceTextureDestroyed(null)); // as when the view is detached
        assertEquals(State.END, player.getState());
    }

    @Test
    public void imageHelperConvertsBothWaysAndSaves() {
        // A 3 by 2 bitmap with one red pixel makes a round trip easy to check by width and pixel.
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(1, 1, Color.RED);
        String base64 = WebViewImageUtil.convert(bitmap);
        // The decoder takes both plain base64 and a data URL carrying the PNG prefix.
        for (String text : new String[] {base64, "data:image/png;base64," + base64}) {
            Bitmap back = WebViewImageUtil.convert(text);
            assertEquals(3, back.getWidth());
            assertEquals(Color.RED, back.getPixel(1, 1));
        }
        // Saves relative to the app's files directory, where decodeFile reads it back.
        WebViewImageUtil.save(bitmap, "shot.png");
        Bitmap saved = BitmapFactory.decodeFile(new File(game.getFilesDir(), "shot.png").getPath());
        assertEquals(Color.RED, saved.getPixel(1, 1));
    }
}
