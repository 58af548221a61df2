/*
 * Takes a pasted URL and routes it. Input containing .mp4, .mp3 or .jpg is sent to the DownloadJob
 * service as a one-item download list. Any other input is logged to analytics and opened in
 * WebviewActivity. Empty input shows an error on the input layout instead. A clear button appears
 * only while the field has non-blank text.
 */
package easy.facebook.downloader;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import easy.facebook.downloader.service.DownloadJob;
import easy.facebook.downloader.utils.AppPreferences;
import easy.facebook.downloader.utils.ThemeHelper;
import easy.facebook.downloader.utils.Utils;

import java.util.ArrayList;

public class VideosUrlActivity extends BaseActivity implements View.OnClickListener{
	EditText videoUrl;
	ImageButton btnClear;
	Button buttonContinue;
	TextInputLayout inputLayoutVideoUrl;
	TextView tvGuideDownload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The translucent status bar is enabled only for theme "0", before the theme itself is
		// applied.
		if(AppPreferences.getTheme().equals("0")){
			Utils.enableSystemTranslucentStatusBar(this,false);
		}
		// Applied before super.onCreate and setContentView, so the inflated layout uses this
		// theme.
		ThemeHelper.setTheme(this, -1);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_url);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.nav_back);
		getSupportActionBar().setTitle(R.string.video_url);

		videoUrl = findViewById(R.id.videos_url);
		inputLayoutVideoUrl = findViewById(R.id.inputLayoutVideoUrl);
		buttonContinue = findViewById(R.id.buttonContinue);
		buttonContinue.setOnClickListener(this);

		btnClear = findViewById(R.id.btnClear);

		tvGuideDownload = findViewById(R.id.tvGuideDownload);
		tvGuideDownload.setText(Html.fromHtml(getString(R.string.GuideDownloadVideoUrls)));

		videoUrl.addTextChangedListener(new TextWatcher() {
	        @Override
	        public void beforeTextChanged(CharSequence s, int start,
	                                      int count, int after) {
	        }

	        @Override
	        public void onTextChanged(CharSequence s, int start,
	                                  int before, int count) {
	        }

	        @Override
	        public void afterTextChanged(Editable s) {
				String str = s.toString().trim();
	            btnClear.setVisibility(TextUtils.isEmpty(str)? View.GONE:View.VISIBLE);
	        }
	    });

		btnClear.setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.btnClear:
				videoUrl.setText("");
				break;
			case R.id.buttonContinue:
				doDownload();
				break;
		}
	}

	void doDownload(){
		String videoUrlSt = videoUrl.getText().toString().trim();
		if(TextUtils.isEmpty(videoUrlSt)){
			// An error is shown and nothing is started when the trimmed input is empty.
			inputLayoutVideoUrl.setError("Enter your video url");
		}else {
			hideKeyboard();
			inputLayoutVideoUrl.setError("");
			if(videoUrlSt.contains(".mp4") || videoUrlSt.contains(".mp3") || videoUrlSt.contains(".jpg")) {
				ArrayList<String> lsData = new ArrayList<String>();
				lsData.add(videoUrlSt);
				// DownloadJob receives a one-element list under "download_ids" and an empty owner
				// name.
				Intent downloadSvc = new Intent(this, DownloadJob.class);
				downloadSvc.setAction("download_photos_by_urls");
				downloadSvc.putStringArrayListExtra("download_ids", lsData);
				downloadSvc.putExtra("user_owner_name_key", "");
				startService(downloadSvc);
			}else{
				Bundle bundle = new Bundle();
				// Logs the raw input, prefixed with "url: ", under the event name "paste_urls".
				bundle.putString("url", "url: "+videoUrlSt);
				HQApplication.mFirebaseAnalytics.logEvent("paste_urls", bundle);
				// Input without an http(s) scheme is opened over https.
				if(!videoUrlSt.startsWith("http://") && !videoUrlSt.startsWith("https://")){
					videoUrlSt =  String.format("https://%s", videoUrlSt);
				}
				// WebviewActivity reads the "url" and "title" extras and uses this screen's title
				// string.
				Intent openBrowser = new Intent( this, WebviewActivity.class);
				openBrowser.putExtra("url", videoUrlSt);
				openBrowser.putExtra("title", getString(R.string.video_url));
				startActivity(openBrowser);
			}
		}
	}

	protected void hideKeyboard(){
		// Does nothing when no view has focus, since there is no window token to hide the keyboard
		// from.
		View view = this.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

}
