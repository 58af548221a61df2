/*
 * Starts PlayVideoActivity directly and checks two things: that video and audio URLs are played
 * together, and that an intent without them closes the player.
 */
package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

import standin.Device;

public class PlayVideoActivityTest extends AppTest {
    @Test
    public void playsTheVideoWithItsSeparateAudio() {
        Intent intent = new Intent().putExtra("video_url_key", media("video/600001_hd.mp4")).putExtra("audio_url_key", media("audio/600001.m4a"));
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
        VideoView video = player.findViewById(R.id.videoView);
        assertEquals(media("video/600001_hd.mp4"), shadowOf(video).getVideoURIString());
        // The audio is played by a separate player, audioPlayer, which must be playing once the
        // video reaches START.
        Device.playVideos(video);
        settle();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertTrue(player.audioPlayer.isPlaying());
    }

    @Test
    public void aMissingUrlClosesThePlayer() {
        // An intent with no URL extras makes the activity finish during setup.
        PlayVideoActivity player = Robolectric.buildActivity(PlayVideoActivity.class, new Intent()).setup().get();
        assertTrue(player.isFinishing());
    }
}
