/*
 * Hosts a WebView that browses the mobile Facebook site and turns photos, photo collections and
 * videos found there into in-app viewers and downloads. Page callbacks and taps show or hide a
 * floating download button by URL pattern and inject JavaScript snippets. Those snippets call back
 * into the bridge object registered as "adv", which opens PhotoViewerActivity, a video dialog or a
 * URL fragment. Each snippet can be replaced by a script stored in AppPreferences, with a built-in
 * script as fallback. The download button's tag carries the last collection URL from the page
 * callbacks to openPhoto2. onCreate must run before onViewCreated, since the handler and the start
 * URL are set there.
 */
package easy.facebook.downloader;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import easy.facebook.downloader.service.DownloadJob;
import easy.facebook.downloader.utils.AppPreferences;
import easy.facebook.downloader.utils.Utils;
import easy.facebook.downloader.view.SwiftWebView;
import easy.facebook.downloader.view.TapAwareRelativeLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Also serves as the click listener for the navigation buttons and as the pull-to-refresh
 * listener.
 */
public class WebviewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

	/**
	 * Argument key written by instanciate and read back in onCreate.
	 */
	public static final String URL_KEY = "url_of_this_fragment";
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
	 */
	static final int PERMISSION_REQUEST_WRITE_STORAGE = 112;
	SwiftWebView webView;
	protected String url;
	/**
	 * Cached back state, recomputed 300 ms after each page title arrives and read by validate.
	 * Unlike canGoBack(), it stays false on the bare home URL even when the WebView has history.
	 */
	boolean canGoBack = false;
	TextView tvLink;
	Button btnBack, btnNext;
	FloatingActionButton btnDownloadFB;
	ProgressBar progress;
	Handler handler;
	/**
	 * Static, so every instance shares it; onCreate overwrites the default with the device SDK
	 * level.
	 */
	protected static int sdkInt = Build.VERSION_CODES.LOLLIPOP_MR1;
	/**
	 * Reset to zero whenever a URL goes through handleOverridingUrl or loadUrl.
	 */
	protected int numberGobackConsecutive;
	protected Set<String> firstTimeVideos;
	/**
	 * Page-load progress bar driven by onProgressChanged; separate from the progress spinner used
	 * by showProgress.
	 */
	SeekBar progressBar;

	/**
	 * Stores the URL in the fragment arguments so it is restored with the fragment; onCreate
	 * copies it into url.
	 */
	public static WebviewFragment instanciate(String url) {
		WebviewFragment voApi = new WebviewFragment();
		Bundle args = new Bundle();
		args.putString(URL_KEY, url);
		voApi.setArguments(args);
		return voApi;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments are null when the fragment is built without instanciate; url then stays null
		// and onViewCreated falls back to the home page.
		if (getArguments() != null) {
			url = getArguments().getString(URL_KEY);
		}
		// The no-argument Handler binds to the looper of the thread running onCreate, the main
		// thread, so bridge methods called from the JavaScript thread post their UI work through
		// it.
		handler = new Handler();
		sdkInt = Build.VERSION.SDK_INT;
		firstTimeVideos = new HashSet<String>();
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.login_wizard_webview, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		webView = view.findViewById(R.id.login_webview);

		// A null or empty start URL means the mobile home page.
		if (TextUtils.isEmpty(url)) url = "https://m.facebook.com/";
		btnDownloadFB = view.findViewById(R.id.btnDownloadFB);
		// Collection pages (post "pcb." or photo viewer URLs) run the collection expander after 13
		// ms; any other page runs the single-photo expander. The tag keeps the collection URL for
		// openPhoto2.
		btnDownloadFB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					final String url = webView.getUrl();
					if(url.contains("posts/pcb.") || url.contains("2Fphotos%2Fviewer")) {
						expandCollectionPhotoViewer(13);

						if(!TextUtils.isEmpty(url) && (url.contains("photos/pcb.") || url.contains("posts/pcb."))) {
							btnDownloadFB.setTag(url);
						}
					} else {
						expandPhotoScript();
					}
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
			}
		});
		// One second after each tap, re-reads the WebView URL and updates the button. This check
		// also accepts any "/photos/" path and the stories pagination URL, which the page
		// callbacks do not.
		final TapAwareRelativeLayout webviewContainer = view.findViewById(R.id.webview_tap_container);
		webviewContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				webviewContainer.postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							final String url = webView.getUrl();
							if (url.contains("/photos/")
								|| url.contains("facebook.com/photo.php")
								|| url.contains("photos/pcb.") || url.contains("posts/pcb.")
								|| url.contains("2Fphotos%2Fviewer")
									|| url.startsWith("https://m.facebook.com/stories/view_tray_pagination")) {
								btnDownloadFB.show();
								if(!TextUtils.isEmpty(url) && (url.contains("photos/pcb.") || url.contains("posts/pcb."))) {
									btnDownloadFB.setTag(url);
								}
							} else {
								btnDownloadFB.hide();
							}

							if(url.contains("posts/pcb.") || url.contains("2Fphotos%2Fviewer")) {
								// Attaches click listeners to collection thumbnails after 2020 ms.
								// The script marks each thumbnail with an "added" attribute, so
								// repeated taps do not add a second listener.
								setUpJSCollectionPhotoViewer(2020);

								if(!TextUtils.isEmpty(url) && (url.contains("photos/pcb.") || url.contains("posts/pcb."))) {
									btnDownloadFB.setTag(url);
								}
							}
						} catch (Exception ignored) {
							ignored.printStackTrace();
						}
					}
				}, 1000);
			}
		});
		tvLink = view.findViewById(R.id.tvLink);
		btnBack = view.findViewById(R.id.btnBack);
		btnNext = view.findViewById(R.id.btnNext);
		customViewContainer = view.findViewById(R.id.webview_layout_container);
		webView.getSettings().setLoadsImagesAutomatically(true);
		// Injected scripts reach the methods of this object marked @JavascriptInterface through
		// the global name "adv".
		webView.addJavascriptInterface(new WebViewJavaScriptInterface(getActivity()), "adv");
		// An empty user agent is replaced by a fallback; otherwise the WebView's own agent is
		// saved in preferences.
		String ua = webView.getSettings().getUserAgentString();
		if(TextUtils.isEmpty(ua)) webView.getSettings().setUserAgentString(Utils.NEW_CHROME_WEBVIEW);
		else AppPreferences.setUserAgent(ua);
		progressBar  = view.findViewById(R.id.progressBar);
		// Each download the WebView hands off is sent to DownloadJob as a one-URL list with an
		// empty owner name. Without storage permission, the permission flow starts and this
		// download is not started.
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				if(checkWriteStoragePermission()) {
					ArrayList<String> ids = new ArrayList<>();
					ids.add(url);
					String title = "";
					Intent intent = new Intent(getActivity(), DownloadJob.class);
					intent.setAction("download_photos_by_urls");
					intent.putStringArrayListExtra("download_ids", ids);
					intent.putExtra("user_owner_name_key", title);
					getActivity().startService(intent);
				}
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					// Visible below 80 and hidden from 80 up; at 45 the bar shows, at 85 it is
					// gone.
					progressBar.setProgress(newProgress);
					if (newProgress < 80)
					{
						progressBar.setVisibility(View.VISIBLE);
					}
					else {
						progressBar.setVisibility(View.GONE);
					}
				}

				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					if(!TextUtils.isEmpty(title) && getActivity() != null) tvLink.setText(title);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							String viewUrl = view.getUrl();
							if(!TextUtils.isEmpty(viewUrl) && !viewUrl.equals("https://m.facebook.com/") && canGoBack()) canGoBack = true;
							else canGoBack = false;
							validate();
						}
					}, 300);
				}

				@Override
				public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
					// Drops the requested orientation and uses the two-argument handler.
					onShowCustomView(view, callback);
				}

				@Override
				public void onShowCustomView(View view, CustomViewCallback callback) {
					try {
						// if a view already exists then immediately terminate the new one
						if (mCustomView != null) {
							callback.onCustomViewHidden();
							return;
						}

						// Recorded before the activity check, so later requests are refused while
						// it is set.
						mCustomView = view;

						if (getActivity() == null) {
							return;
						}

						// Show the custom view container
						customViewContainer.setVisibility(View.VISIBLE);
						customViewContainer.addView(view);
						// Kept so onHideCustomView can tell the WebView the full-screen view was
						// closed.
						mCustomViewCallback = callback;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onHideCustomView() {
					super.onHideCustomView();
					try {
						if (mCustomView == null) {
							return;
						}

						// Hide the custom view.
						mCustomView.setVisibility(View.GONE);

						// Remove the custom view from its container.
						customViewContainer.setVisibility(View.GONE);
						customViewContainer.removeView(mCustomView);
						mCustomViewCallback.onCustomViewHidden();

						// Cleared so the next full-screen request is accepted.
						mCustomView = null;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Geolocation is allowed only for origins isAppOrigin accepts, and the grant is
				// never retained.
				public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
					super.onGeolocationPermissionsShowPrompt(origin, callback);
					callback.invoke(origin, isAppOrigin(origin), false);
				}

				@Override
				public void onPermissionRequest(final PermissionRequest request) {
					// Decided on the UI thread. All requested resources are granted to http/https
					// Facebook or Messenger origins; every other request is denied.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Uri origin = request.getOrigin();
							if (origin != null && isAppOrigin(origin.toString())) {
								request.grant(request.getResources());
							} else {
								request.deny();
							}
						}
					});
				}

		});

		final int sdkVersion = Build.VERSION.SDK_INT;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		// Overridden below by LOAD_DEFAULT on SDK levels above 16.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		if (Build.VERSION.SDK_INT > 16) webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
			webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		}
		webView.getSettings().setGeolocationEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		if (Build.VERSION.SDK_INT >= 21) CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		webView.clearCache(true);
		// On SDK 17 and up, enables DOM storage, databases and an app cache in the app's cache
		// directory. It also switches the cache mode back to LOAD_DEFAULT.
		if (Build.VERSION.SDK_INT > 16) {
			webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
			webView.getSettings().setDomStorageEnabled(true);
			webView.getSettings().setAllowFileAccess(true);
			webView.getSettings().setSaveFormData(true);
			webView.getSettings().setDatabaseEnabled(true);
			webView.getSettings().setAppCachePath(getActivity().getApplicationContext().getCacheDir().getAbsolutePath());
			webView.getSettings().setAppCacheEnabled(true);
			webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		}

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Uses a narrower photo pattern ("/photos/a") than the tap handler.
				if (url != null && (url.contains("/photos/a")
						|| url.contains("facebook.com/photo.php") || url.contains("photos/pcb.") || url.contains("posts/pcb.") || url.contains("2Fphotos%2Fviewer"))) {
					btnDownloadFB.show();
					if(!TextUtils.isEmpty(url) && (url.contains("photos/pcb.") || url.contains("posts/pcb.") )) {
						btnDownloadFB.setTag(url);
					}

				} else {
					btnDownloadFB.hide();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// With no activity attached, neither the button nor the scripts are touched.
				if (getActivity() == null) {
					return;
				} else if (url != null && (url.contains("/photos/a")
						|| url.contains("facebook.com/photo.php") || url.contains("photos/pcb.") || url.contains("posts/pcb.") || url.contains("2Fphotos%2Fviewer"))) {
					btnDownloadFB.show();
					if(!TextUtils.isEmpty(url) && (url.contains("photos/pcb.") || url.contains("posts/pcb."))) {
						btnDownloadFB.setTag(url);
					}

				} else {
					btnDownloadFB.hide();
				}
				// Reinjected 21 ms after every page finish. The script tags handled elements with
				// "lite_open_video", so repeated injection does not stack listeners.
				setupVideoDownloadJs(21);
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				// Some resource loads re-run the video script: stories pagination after 233 ms and
				// top-level post loads after 237 ms. For video resources, nextInt(10) gives 0 to 9
				// and only 5 to 9 pass, so about half inject after 13 ms.
				if (url != null && url.contains("stories.php?aftercursor")) {
					setupVideoDownloadJs(233);
				}
				if (url != null && url.startsWith("https://video")) {
					Random rand = new Random();
					int n = rand.nextInt(10);
					if (n > 4) setupVideoDownloadJs(13L);
				}
				if (url != null && url.startsWith("https://m.facebook.com/xti.php?xt=2.top_level_post")) {
					setupVideoDownloadJs(237);
				}
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				// A failed image or script leaves the page as it is.
				if (!request.isForMainFrame()) return;
				// Stops the failed main page. Offline it shows the bundled error page, which
				// onRefresh later recognises; online it reloads.
				view.stopLoading();

				final boolean connectToInternet = Utils.isConnectToInternet(getActivity());
				if (!connectToInternet) {
					view.loadUrl("file:///android_asset/error.html");
				} else {
					view.reload();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleOverridingUrl(view, url);
			}
			});

		loadDelayedUrl(webView, url);

		view.findViewById(R.id.btnBack).setOnClickListener(this);
		view.findViewById(R.id.btnNext).setOnClickListener(this);
		view.findViewById(R.id.btnHome).setOnClickListener(this);
		view.findViewById(R.id.btnCancel).setOnClickListener(this);
		progress = view.findViewById(R.id.progress);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btnBack:
				if (canGoBack()) { goback(); }
				break;

			case R.id.btnNext:
				goForward();
				break;

			case R.id.btnCancel:
				getActivity().finish();
				break;

			case R.id.btnHome:
				if (webView != null) {
					webView.clearCache(false);
					webView.clearHistory();
					loadDelayedUrl(webView, "https://m.facebook.com/");
				}
				break;
		}
	}

	/**
	 * Returns false to let the WebView load the URL itself and true when the fragment handled it.
	 * Checks run in order: unwrap l.php redirects, media files, Facebook/Messenger hosts, desktop
	 * rewrite, then any other http(s) link opened outside. An l.php link whose "u" parameter is an
	 * outside http address ends in an ACTION_VIEW intent.
	 */
	public boolean handleOverridingUrl(WebView view, String url) {
		if (getActivity() == null) return false;
		
		if (url != null && (url.startsWith("https://lm.facebook.com/l.php")
				|| url.startsWith("http://lm.facebook.com/l.php?u=")
				|| url.startsWith("https://m.facebook.com/l.php?u="))) {
			Map<String, String> params = Utils.getQueryParams(url);
			if (params != null && params.containsKey("u")) {
				url = params.get("u");
			}
		}

		numberGobackConsecutive = 0;

		// Only the part before '?' is tested, so "a.jpg?x=1" counts as a photo; it opens
		// PhotoViewerActivity with request code 777.
		if (getActivity() != null && url.split("\\?")[0].endsWith(".jpg") || url.split("\\?")[0].endsWith(".gif")) {
			final Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
			final ArrayList<String> photoUrls = new ArrayList<>();
			photoUrls.add(url);
			intent.putExtra("photo_url", photoUrls);
			intent.putExtra("title_key", getActivity().getTitle());
			startActivityForResult(intent, 777);
			return true;
		} else if (getActivity() != null && url.split("\\?")[0].endsWith(".mp4") || url.split("\\?")[0].endsWith(".mp3")) {
			final Intent intent = new Intent(getActivity(), PlayVideoActivity.class);
			intent.putExtra("video_url_key", url);
			startActivityForResult(intent, 12443);
			return true;
		} else if (url.startsWith("https://m.facebook.com") || url.contains("http://m.facebook.com")
				|| url.contains("l.facebook.com") || url.contains("0.facebook.com") || url.contains("mobile.facebook.com") || url.startsWith("https://mobile.facebook.com") || url.startsWith("http://h.facebook.com")
				|| url.contains("messenger.com") || url.startsWith("https://free.facebook.com") || url.startsWith("https://0.facebook.com")) {

			if (url.startsWith("https://m.facebook.com/dialog/return/close?#")) {
				loadDelayedUrl(webView, "https://m.facebook.com/");
				return true;
			} else return false;
		} else if ((url.startsWith("https://www.facebook.com/") || url.startsWith("http://www.facebook.com/")) && !url.startsWith("https://www.facebook.com/dialog/send")) {
			final String linkM = url.replace("www.facebook.com", "m.facebook.com");
			loadDelayedUrl(webView, linkM);
			return true;
		} else if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
			final String currentUrl = webView.getUrl();
			
			if (url.startsWith("#!")) url = url.substring(2);
			
			String hostUrl = "";
			if(!url.startsWith("http")) hostUrl = "https://m.facebook.com";

			try {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(hostUrl + url));
				startActivity(viewIntent);
			} catch (Exception ignored) {}
		}
		return true;
	}

	private static boolean isAppOrigin(String origin) {
		if (origin == null) return false;
		Uri uri = Uri.parse(origin);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		if (host == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) return false;
		host = host.toLowerCase(Locale.US);
		return host.equals("facebook.com") || host.endsWith(".facebook.com")
				|| host.equals("messenger.com") || host.endsWith(".messenger.com");
	}

	/**
	 * Prefers the stored script. The built-in one hooks inline video containers and bare video
	 * tags, reads src and videoID from the data-store JSON, and calls adv.openVideo. The delay is
	 * in milliseconds before loading the script.
	 */
	public void setupVideoDownloadJs(long delay) {
		final String js;
		if(!TextUtils.isEmpty(AppPreferences.getHandleVideoJs())) {
			js = AppPreferences.getHandleVideoJs();
		} else {
			js = "javascript: setTimeout(function() {\n" +
				"    var t = document.querySelectorAll('div[data-sigil=inlineVideo]');\n" +
				"    if (t && t.length > 0)\n" +
				"        for (var i = 0; i < t.length; i++) {\n" +
				"            var data_tag = JSON.parse(t[i].getAttribute('data-store'));\n" +
				"            if (!t[i].hasAttribute(\"lite_open_video\")) {\n" +
				"                (function(data_tag) {\n" +
				"                    t[i].addEventListener('click', function(event) {\n" +
				"                        adv.openVideo(data_tag.src, data_tag.videoID);\n" +
				"                    });\n" +
				"                })(data_tag);\n" +
				"                t[i].setAttribute(\"lite_open_video\", \"yes\");\n" +
				"                t[i].setAttribute('data-sigil', 'inlinedVideo');\n" +
				"                var divs = t[i].querySelectorAll('[data-sigil*=playInlineVideo]');\n" +
				"                [].forEach.call(divs, function(div) {\n" +
				"                    div.removeAttribute('data-sigil');\n" +
				"                });\n" +
				"            } else {\n" +
				"                console.log('video not found');\n" +
				"            }\n" +
				"        }\n" +
				"    var video_tags = document.querySelectorAll('video[src]:not([lite_open_video])');\n" +
				"    if (video_tags && video_tags.length > 0)\n" +
				"        for (var i = 0; i < video_tags.length; i++) {\n" +
				"            if (video_tags[i] && !video_tags[i].hasAttribute('lite_open_video')) {\n" +
				"                var video_tag = video_tags[i];\n" +
				"                var data_tag = JSON.parse(video_tag.parentNode.getAttribute('data-store'));\n" +
				"                console.log('video_tag', video_tag);\n" +
				"                (function(data_tag) {\n" +
				"                    video_tag.addEventListener('touchstart', function(event) {\n" +
				"                        adv.openVideo(data_tag.src, data_tag.videoID);\n" +
				"                    });\n" +
				"                })(data_tag);\n" +
				"                video_tag.setAttribute(\"lite_open_video\", \"yes\");\n" +
				"            }\n" +
				"        }\n" +
				"}, 37);";
		}

		if (TextUtils.isEmpty(js)) return;

		webView.postDelayed(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(js);
			}
		}, delay);
	}

	/**
	 * Each unmarked thumbnail gets a click listener. The listener collects every image src under
	 * the enclosing snowflake-root and the index of the clicked one, then calls openPhoto2;
	 * clicking the third of five gives position 2.
	 */
	void setUpJSCollectionPhotoViewer(long delay) {
		final String js;
		if(!TextUtils.isEmpty(AppPreferences.getPhtoCollectionOnclickJs()))
			js = AppPreferences.getPhtoCollectionOnclickJs();
		else
			js = "javascript: setTimeout(function() { " +
				"    var imgs = document.querySelectorAll('div[data-sigil*=\"snowflake-root\"]  div:not([added])._i81'); " +
				"    if (!imgs || imgs.length == 0) return; " +
				"    for (var idx = 0; idx < imgs.length; idx++) { " +
				"        var img = imgs[idx];       " +
				"\timg.setAttribute('added', 'added'); " +
				"        img.addEventListener('click', function(event) { " +
				"            var target = event.target; " +
				"            var curUrl = target.querySelector('img').src; " +
				"            var curPos = 0; " +
				"            var par = target.parentElement.parentElement.parentElement.parentElement.parentElement; " +
				"            par = par.querySelector('div[data-sigil*=\"snowflake-root\"]'); " +
				"            if (par) { " +
				"                console.log('updated one'); " +
				"                var imgs = par.querySelectorAll('div._i81 img'); " +
				"                var urls = []; " +
				"                for (var i = 0; i < imgs.length; i++) { " +
				"                    urls.push(imgs[i].src); " +
				"                    if (curUrl === imgs[i].src) curPos = i; " +
				"                } " +
				"                adv.openPhoto2(urls, curPos, ''); " +
				"            } " +
				"        }); " +
				"    } " +
				"}, 37);";
		if (Utils.isEmpty(js)) return;

		webView.postDelayed(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(js);
			}
		}, delay);
	}

	/**
	 * Container that hosts the page's full-screen view; mCustomView is the view shown and
	 * mCustomViewCallback its close notifier.
	 */
	FrameLayout customViewContainer;
	View mCustomView;
	WebChromeClient.CustomViewCallback mCustomViewCallback;
	/**
	 * The script takes the first full-size link or story image and passes its href, or its src
	 * when href is absent, to adv.openPhoto. evaluateJavascript is used from KitKat on; older
	 * levels fall back to loadUrl.
	 */
	void expandPhotoScript() {
		final String js;
		if(!TextUtils.isEmpty(AppPreferences.getPhotoSingleExpandJs()))
			js = AppPreferences.getPhotoSingleExpandJs();
		else
			js="javascript: setTimeout(function() { " +
				"var hrefs = document.querySelectorAll('#MPhotoUpperContent div.desc.attachment a[href*=jpg], #MPhotoUpperContent div.desc.attachment a[href^=\"/photo/view_full_size/\"], [data-sigil=m-stories-thread-media] img.picture'); " +
				"if (hrefs.length == 0) { " +
				"console.log('video container not found'); " +
				"} " +
				"else { " +
				"var url = hrefs[0].getAttribute('href') || hrefs[0].getAttribute('src'); " +
				"adv.openPhoto(url, 'Downloader'); } " +
				"}, 37);";
		if (Utils.isEmpty(js)) return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					webView.evaluateJavascript(js, null);
				} else {
					webView.loadUrl(js);
				}
			}
		});
	}

	/**
	 * Unlike the click hook, this opens the collection at once from the first thumbnail, whose own
	 * position in the list becomes the start index.
	 */
	void expandCollectionPhotoViewer(long delay) {
		final String js;
		if(!TextUtils.isEmpty(AppPreferences.getPhtoCollectionExpandJs()))
			js = AppPreferences.getPhtoCollectionExpandJs();
		else
			js="javascript: setTimeout(function() { " +
				"    var imgs = document.querySelectorAll('div[data-sigil*=\"snowflake-root\"]  div._i81'); " +
				"    if(!imgs || imgs.length == 0) return; " +
				"    var target=imgs[0]; " +
				"    var curUrl = target.querySelector('img').src; " +
				"    var curPos = 0; " +
				"    var par = target.parentElement.parentElement.parentElement.parentElement.parentElement; " +
				"    par = par.querySelector('div[data-sigil*=\"snowflake-root\"]'); " +
				"    if (par) { " +
				"        console.log('updated one'); " +
				"        var imgs = par.querySelectorAll('div._i81 img'); " +
				"        var urls = []; " +
				"        for (var i = 0; i < imgs.length; i++) { " +
				"            urls.push(imgs[i].src); " +
				"            if (curUrl === imgs[i].src) curPos = i; " +
				"        } " +
				"        adv.openPhoto2(urls, curPos, ''); " +
				"    } " +
				" }, 37);";
		if (Utils.isEmpty(js)) return;

		webView.postDelayed(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(js);
			}
		}, delay);
	}

	/**
	 * The WebView calls these methods on its JavaScript thread, not the main thread, so dialogs
	 * and fragments are shown through handler.
	 */
	public class WebViewJavaScriptInterface {

		private Context context;
		/*
		 * Instantiate the interface and set the context
		 */
		public WebViewJavaScriptInterface(Context c) {
			context = c;
		}

		@JavascriptInterface
		public void makeToast(String toast, boolean longTime) {
			Toast.makeText(context, toast, (longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)).show();
		}

		@JavascriptInterface
		public void openVideo(final String url, final String videoID) {
			// An empty URL is ignored; the dialog is shown on the main thread with the child
			// fragment manager.
			if (Utils.isEmpty(url)) return;
			handler.post(new Runnable() {
				@Override
				public void run() {
					DownloadVideoDialog.newInstance(videoID, url).show(getChildFragmentManager(), DownloadVideoDialog.class.getName());
				}
			});
		}
		
		@JavascriptInterface
		public boolean openPhoto(final String url, final String title) {
			if (Utils.isEmpty(url)) return false;
			// Relative full-size paths open in UrlFragment with everything from the first '&'
			// removed. "/photo/view_full_size/?fbid=1&ref=x" becomes the mobile host plus
			// "/photo/view_full_size/?fbid=1".
			if (url.startsWith("/photo/view_full_size/")) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						UrlFragment.newInstance(0, "https://m.facebook.com" + url.split("&")[0]).show(getChildFragmentManager(), "urlFragment");
					}
				});
				return false;
			}

			String hostUrl = "";
			// Relative URLs are prefixed with the mobile host before opening the viewer.
			if(!url.startsWith("http")) hostUrl = "https://m.facebook.com";

			return openPhoto(hostUrl + url, title, "", "");
		}
		
		@JavascriptInterface
		public boolean openPhoto(final String url, final String title, final String collectionUrl, final String description) {
			final Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
			final ArrayList<String> photoUrls = new ArrayList<>();
			photoUrls.add(url);
			intent.putStringArrayListExtra("photo_url", photoUrls);
			intent.putExtra("start_position", 0);
			intent.putExtra("title_key", title);
			startActivityForResult(intent, 777);
			return true;
		}

		@JavascriptInterface
		public boolean openPhoto2(final String[] urls, final int position, final String iTitle) {
			// Does nothing when the fragment URL is null or equals PhotoViewerActivity.photoUrl.
			// An out-of-range position falls back to 0: position 7 with 5 URLs starts at 0.
			if (WebviewFragment.this.url != null && !WebviewFragment.this.url.equalsIgnoreCase(PhotoViewerActivity.photoUrl)) {
				if (urls != null && urls.length > 0) {
					final int startPos = (position >= 0 && position < urls.length) ? position : 0;
					final ArrayList<String> photos = new ArrayList<>();
					for (String url : urls) {
						photos.add(url);
					}
					final Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
					// Passes the collection URL saved on the download button's tag, when present.
					if(btnDownloadFB != null && btnDownloadFB.getTag() != null && !TextUtils.isEmpty(btnDownloadFB.getTag().toString())) {
						intent.putExtra("collection_url", btnDownloadFB.getTag().toString());
					}
					intent.putExtra("photo_url", photos);
					intent.putExtra("start_position", startPos);
					intent.putExtra("title_key", iTitle);
					startActivityForResult(intent, 777);
				}
			}
			return true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The WebView is null if onResume runs before onViewCreated.
		if (webView != null) webView.onResume();
	}

	@Override
	public void onPause() {
		webView.onPause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		try {
			// Clears the cache, detaches the WebView, and destroys it; any exception is swallowed
			// so super.onDestroy still runs.
			if (webView != null) webView.clearCache(true);

			if (getView() != null)
				((ViewGroup) webView.getParent()).removeAllViews();

			webView.destroy();
		} catch (Exception ignore) {}

		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_WRITE_STORAGE: {
				// Only the first result is checked, which is the write permission because it comes
				// first in the request array.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(getActivity(), R.string.message_write_storage_satisfy, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), "No permission to write on storage!", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public void loadUrl(String url) {
		// Empty URLs and about:blank are ignored. Others are recorded in url so onRefresh can
		// reload them from the error page.
		if (Utils.isEmpty(url) || "about:blank".equals(url)) return;
		numberGobackConsecutive = 0;
		try {
			if (webView != null && url != null) {
				this.url = url;
				loadDelayedUrl(webView, url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void loadDelayedUrl(final WebView webView, final String url) {
		// Posting delays the load until the current callback returns, including when it is called
		// from inside shouldOverrideUrlLoading.
		webView.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(url);
			}
		});
	}

	/**
	 * Asks the WebView directly, unlike the cached canGoBack field.
	 */
	public boolean canGoBack() {
		if (webView == null) return false;
		return webView.canGoBack();
	}

	public void goback() {
		// Hidden because the previous page decides the button again when it loads.
		if (btnDownloadFB != null) btnDownloadFB.hide();
		if (canGoBack()) webView.goBack();
	}

	public boolean canGoForward() {
		if (webView == null) return false;
		return webView.canGoForward();
	}

	public void goForward() {
		if (canGoForward()) webView.goForward();
	}

	void validate() {
		// Back uses the cached flag set after each title; forward asks the WebView each time.
		btnBack.setEnabled(canGoBack);
		btnNext.setEnabled(canGoForward());
	}

	public void checkRefresh() {
		// Runs the stored refresh script when there is one; otherwise does a plain reload.
		final String js = AppPreferences.getRefreshingJs();
		if (Utils.isEmpty(js)) {
			webView.reload();
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					webView.evaluateJavascript(js, null);
				} else {
					webView.loadUrl(js);
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		// when there was error page bc no connection
		if (webView.getUrl() != null && webView.getUrl().contains("android_asset/error.html")) loadDelayedUrl(webView, url);
		else checkRefresh();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards activity results to SwiftWebView as well.
		webView.onActivityResult(requestCode,  resultCode,  data);
	}

	public boolean checkWriteExternalPermission(Context context)
	{
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
		int res = context.checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * Returns true only if the permission is already granted. Otherwise it shows a toast below SDK
	 * 23, a rationale dialog, or a direct request, and returns false, so callers must retry after
	 * the grant.
	 */
	public boolean checkWriteStoragePermission() {
		final boolean hasWritePermission = checkWriteExternalPermission(getActivity());
		if (!hasWritePermission) {
			if(Build.VERSION.SDK_INT < 23) Toast.makeText(getActivity(), "No permission to write on storage!", Toast.LENGTH_LONG).show();
			else if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.app_name).setMessage(R.string.storage_videos_permission_explanation).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_STORAGE);
					}
				}).show();

			} else {
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_WRITE_STORAGE);
			}
			return false;
		} else {
			return true;
		}
	}

	protected void showProgress() {
		// Changes visibility only when it differs, and does nothing before the view exists.
		if (progress != null && progress.getVisibility() != View.VISIBLE) progress.setVisibility(View.VISIBLE);
	}
	
	protected void hideProgress() {
		if (progress != null && progress.getVisibility() == View.VISIBLE) progress.setVisibility(View.GONE);
	}
}
