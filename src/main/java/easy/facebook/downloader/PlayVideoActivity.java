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
 * (audio_url_key) gets its audio played beside it, started with it and paused with it.
 */
public class PlayVideoActivity extends BaseActivity {
    private VideoView videoView;
    MediaPlayer audioPlayer;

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
        if (!TextUtils.isEmpty(videoUrl)) getSupportActionBar().setSubtitle(Uri.parse(videoUrl).getLastPathSegment());
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        videoView = findViewById(R.id.videoView);
        if (TextUtils.isEmpty(videoUrl)) {
            Toast.makeText(this, R.string.video_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (!TextUtils.isEmpty(audioUrl)) {
            try {
                audioPlayer = new MediaPlayer();
                audioPlayer.setDataSource(this, Uri.parse(audioUrl));
                audioPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
                audioPlayer = null;
            }
        }
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                hideProgress();
                videoView.start();
                if (audioPlayer != null) audioPlayer.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                hideProgress();
                Toast.makeText(PlayVideoActivity.this, R.string.video_not_found, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        showProgress();
        videoView.setVideoURI(Uri.parse(videoUrl));
        findViewById(R.id.audioIcon).setVisibility(getIntent().getBooleanExtra("isAudio", false) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null) videoView.pause();
        if (audioPlayer != null && audioPlayer.isPlaying()) audioPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        if (audioPlayer != null) {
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
