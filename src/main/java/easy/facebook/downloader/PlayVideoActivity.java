/*
 * Prepares the video in a VideoView and, when an audio URL is given, prepares a separate
 * MediaPlayer for the sound. Both prepared callbacks set their own flag and call startAudio, so
 * the audio starts whichever side finishes last. After the video is prepared, the controller
 * drives Players and moves both. onPause pauses both players, and onDestroy releases the audio
 * player.
 */
package easy.facebook.downloader;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import easy.facebook.downloader.utils.ThemeHelper;

/**
 * Plays a video (video_url_key) or an audio file (isAudio). A video whose sound comes apart
 * (audio_url_key) gets its audio played beside it: started once both are prepared, and played,
 * paused and sought with it through the controller.
 */
public class PlayVideoActivity extends BaseActivity {
    private VideoView videoView;
    /**
     * This is null when there is no audio URL, when its setup threw, or after onDestroy. Every use
     * checks for null.
     */
    MediaPlayer audioPlayer;
    /**
     * Each flag is set by its own prepared callback. startAudio needs both.
     */
    private boolean videoPrepared, audioPrepared;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.setTheme(this, -1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_video);
        String videoUrl = getIntent().getStringExtra("video_url_key");
        String audioUrl = getIntent().getStringExtra("audio_url_key");
        String title = getIntent().getStringExtra("album_url_key");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.nav_back);
        getSupportActionBar().setTitle(!TextUtils.isEmpty(title) ? title : getString(R.string.play_video));
        // The subtitle is the last path segment: a URL ending in /v/clip.mp4?x=1 gives clip.mp4.
        if (!TextUtils.isEmpty(videoUrl)) getSupportActionBar().setSubtitle(Uri.parse(videoUrl).getLastPathSegment());
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        videoView = findViewById(R.id.videoView);
        // The check comes before any player is created, so finishing here leaves nothing to
        // release.
        if (TextUtils.isEmpty(videoUrl)) {
            Toast.makeText(this, R.string.video_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // If setDataSource or prepareAsync throws, audioPlayer is set back to null and the video
        // plays on its own.
        if (!TextUtils.isEmpty(audioUrl)) {
            try {
                audioPlayer = new MediaPlayer();
                audioPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        audioPrepared = true;
                        startAudio();
                    }
                });
                audioPlayer.setDataSource(this, Uri.parse(audioUrl));
                // prepareAsync returns at once. The listener above fires later, once the stream is
                // ready.
                audioPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                audioPlayer = null;
            }
        }
        final MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                hideProgress();
                // The video view handed itself to the controller when it opened the video: the audio goes with it.
                if (audioPlayer != null) controller.setMediaPlayer(new Players());
                // The flag must be true before startAudio runs below, because startAudio checks
                // both flags.
                videoPrepared = true;
                videoView.start();
                startAudio();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                hideProgress();
                Toast.makeText(PlayVideoActivity.this, R.string.video_not_found, Toast.LENGTH_SHORT).show();
                // Returning true marks the error as handled, so VideoView shows no error dialog of
                // its own.
                return true;
            }
        });
        showProgress();
        videoView.setVideoURI(Uri.parse(videoUrl));
        // isAudio only toggles the icon. An audio file plays through the same VideoView path.
        findViewById(R.id.audioIcon).setVisibility(getIntent().getBooleanExtra("isAudio", false) ? View.VISIBLE : View.GONE);
    }

    /** Starts the separate audio where the video plays, once both are prepared. */
    private void startAudio() {
        // This is called from both prepared callbacks and from Players.start. The isPlaying check
        // keeps the audio from starting alone while the video is paused.
        if (videoPrepared && audioPrepared && audioPlayer != null && videoView.isPlaying()) {
            // Seeking first lines the audio up with the video. If the audio is prepared 2 s after
            // the video started, it starts at about 2000 ms, not at 0.
            audioPlayer.seekTo(videoView.getCurrentPosition());
            audioPlayer.start();
        }
    }

    /** What the controller plays, pauses and seeks: the video, and its separate audio with it. */
    private class Players implements MediaController.MediaPlayerControl {
        @Override
        public void start() {
            videoView.start();
            startAudio();
        }

        @Override
        public void pause() {
            videoView.pause();
            // The audio is paused only once it is prepared, because MediaPlayer does not allow
            // pause while it is still preparing.
            if (audioPrepared && audioPlayer != null) audioPlayer.pause();
        }

        @Override
        public void seekTo(int pos) {
            videoView.seekTo(pos);
            if (audioPrepared && audioPlayer != null) audioPlayer.seekTo(pos);
        }

        /**
         * Duration, position, buffering and the capability checks all come from the video, so the
         * controller's bar follows the video alone.
         */
        @Override
        public int getDuration() {
            return videoView.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return videoView.getCurrentPosition();
        }

        @Override
        public boolean isPlaying() {
            return videoView.isPlaying();
        }

        @Override
        public int getBufferPercentage() {
            return videoView.getBufferPercentage();
        }

        @Override
        public boolean canPause() {
            return videoView.canPause();
        }

        @Override
        public boolean canSeekBackward() {
            return videoView.canSeekBackward();
        }

        @Override
        public boolean canSeekForward() {
            return videoView.canSeekForward();
        }

        @Override
        public int getAudioSessionId() {
            return videoView.getAudioSessionId();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) videoView.pause();
        // This bypasses Players, so the audio is paused directly, and only when it is playing.
        if (audioPlayer != null && audioPlayer.isPlaying()) audioPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        if (audioPlayer != null) {
            // onDestroy also runs after an early finish in onCreate, when audioPlayer is still
            // null.
            audioPlayer.release();
            audioPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
