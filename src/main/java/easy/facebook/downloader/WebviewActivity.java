/*
 * Hosts a WebviewFragment for the "url" extra, defaulting to the mobile Facebook site with the
 * title "Newsfeed", and records the last app access time. Back presses walk the web history before
 * closing the activity. Also provides helpers for the write-storage permission flow and a static
 * cookie-clearing routine.
 */
package easy.facebook.downloader;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import easy.facebook.downloader.utils.AppPreferences;

import java.util.Calendar;

public class WebviewActivity extends BaseActivity{
	String url;
	String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		if(getIntent() != null){
			url = getIntent().getStringExtra("url");
			title = getIntent().getStringExtra("title");
		}

		// A missing or empty extra falls back to these defaults.
		if(TextUtils.isEmpty(url)) {
			url = "https://m.facebook.com/";
		}
		if(TextUtils.isEmpty(title)) {
			title = "Newsfeed";
		}

		pushFragment(title, WebviewFragment.instanciate(url));

		// Stores the current time in milliseconds as the last app access time.
		AppPreferences.setLastTimeAccessAppParams(Calendar.getInstance().getTimeInMillis());
	}



	public void pushFragment(String name, Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // The fragment is tagged with its class name. onBackPressed finds it by the same tag, so
        // the two must stay in step.
        transaction.replace(R.id.frame, fragment, fragment.getClass().getName());
        transaction.addToBackStack(null);
        // Unlike commit(), this does not throw if the activity's state has already been saved.
        transaction.commitAllowingStateLoss();
        this.setTitle(name);
    }



	@Override
	public void onBackPressed() {
		// Back goes to the previous web page while the fragment has history. With no fragment or
		// no history left, the activity is finished.
		final WebviewFragment webview = (WebviewFragment) getSupportFragmentManager().findFragmentByTag(WebviewFragment.class.getName());

		if (webview != null) {
			if (webview.canGoBack()){
				webview.goback();
				return;
			}
		}
		finish();
		super.onBackPressed();
	}


	static final int PERMISSION_REQUEST_WRITE_STORAGE = 112;
	
	public boolean checkWriteExternalPermission(Context ctx) {
		String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
		// Checks the permission against this process (or its caller) without prompting.
		int res = ctx.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}
	
	/**
	 * Returns true only when the permission is already granted. Otherwise it starts a prompt or
	 * shows a notice and returns false, so the caller must try again after
	 * onRequestPermissionsResult.
	 */
	public boolean checkWriteStoragePermission() {
		if (!checkWriteExternalPermission(this)) {
			// Below API 23 permissions cannot be requested at runtime, so only a notice is shown.
			if (Build.VERSION.SDK_INT < 23) {
				Toast.makeText(this,"No permission to write on storage!", Toast.LENGTH_LONG).show();
			} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				       .setTitle(R.string.app_name)
				       .setMessage(R.string.storage_videos_permission_explanation)
				       .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (Build.VERSION.SDK_INT >= 23) {
									// Requests write and read storage together. Write is first in
									// the array, so grantResults[0] refers to it.
									requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,}, PERMISSION_REQUEST_WRITE_STORAGE);
								}
							}
						});
				builder.show();
			} else {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,}, PERMISSION_REQUEST_WRITE_STORAGE);
			}
			return false;
		}
		return true;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_STORAGE: {
				// Only the first result, write storage, decides the message. On a grant the user
				// is asked to start the download again.
				if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, getString(R.string.download_again), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(this, getString(R.string.read_storage_permission_explanation), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}


	@SuppressWarnings("deprecation")
	public static void clearCookies(Context context) {
		// From API 22, CookieManager clears and flushes directly. Older versions need
		// CookieSyncManager to sync the removal.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		} else {
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
			cookieSyncManager.startSync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieManager.removeSessionCookie();
			cookieSyncManager.stopSync();
			cookieSyncManager.sync();
		}
	}

	@Override
	public AssetManager getAssets() {
		return getResources().getAssets();
	}

}
