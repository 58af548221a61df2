/*
 * Base activity holding in-app billing and ad-visibility logic, plus shared helpers for dialogs, a
 * progress bar and a video lookup task. onCreate binds the billing service. Once connected, and
 * while ads are on, GetPurchasedTask queries owned items and hides the ad fragment if an upgrade
 * item is found. upgrade_remove_ads launches the purchase flow with request code 232, and
 * onActivityResult records a successful purchase the same way. HQApplication.isShowAds is the
 * shared flag these paths read and clear, and AppPreferences persists the upgrade.
 */
package easy.facebook.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.facebook.downloader.apidownload.FacebookPhotoDownloader;
import android.facebook.downloader.apidownload.models.VideoDetailsData;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.vending.billing.IInAppBillingService;

import easy.facebook.downloader.utils.AppPreferences;
import easy.facebook.downloader.utils.Utils;
import easy.facebook.downloader.view.RatingDialog;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity {
    /**
     * Request code linking the purchase flow started in upgrade_remove_ads to its result in
     * onActivityResult.
     */
    public static final int UPGRADE_REMOVEADS_INAPP_REQUEST = 232;
    /**
     * Null until onServiceConnected and set back to null on disconnect.
     */
    IInAppBillingService mService;
    protected AlertDialog rateDialog, feedbackDialog;
    AlertDialog alertDialog;
    /**
     * Both progress helpers do nothing while this is null.
     */
    ProgressBar progressBar;
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            // The purchase query runs only while ads are still on in this process.
            if (HQApplication.isShowAds) {
                Utils.executeAsyncTask(new GetPurchasedTask());
            }
        }
    };

    void showInterAds(int counter, int showAdsMin) {
        if (HQApplication.isShowAds && AppPreferences.getShowAds()) {
            if (counter > 0) {
                boolean showIfAvailable = counter % showAdsMin == 0 ? true : false;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Binds by explicit package. Any exception is swallowed, so the activity still starts
            // without billing and mService stays null.
            Intent serviceIntent = new Intent(
                    "com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (Exception exception) {
        }
    }

    /**
     * Builds 15 characters, each drawn with SecureRandom from the 26 lowercase letters, giving
     * 26^15 possible payloads.
     */
    public static String randomPayloadString() {
        String devPayload = "";
        SecureRandom secureRandom = new SecureRandom();
        String alphabet = "qwertyuiopasdfghjklzxcvbnm";

        char[] result = new char[15];
        for (int i = 0; i < result.length; i++) {
            int randomCharIndex = secureRandom.nextInt(alphabet.length());
            result[i] = alphabet.charAt(randomCharIndex);
        }
        devPayload = new String(result);
        return devPayload;
    }

    protected void removeAdsFragment() {
        hideAds();
    }

    public void upgrade_remove_ads(String SKU) {
        //Check if already upgrade
        if (AppPreferences.isUpgraded()) {
            HQApplication.isShowAds = false;
            removeAdsFragment();
            Toast.makeText(this, R.string.upgraded_message, Toast.LENGTH_LONG).show();
            return;
        }
        String payload = randomPayloadString();

        try {
            Bundle buyIntentBundle = null;
            // Requests a buy intent for billing API version 3, item type "inapp", with the random
            // payload. The PendingIntent comes back under "BUY_INTENT".
            buyIntentBundle = mService.getBuyIntent(3, getPackageName(), SKU,
                "inapp", payload);

            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            // The result comes back to onActivityResult under UPGRADE_REMOVEADS_INAPP_REQUEST. The
            // three zeros are the fill-in mask, flag values and extra flags.
            startIntentSenderForResult(
                    pendingIntent.getIntentSender(),
                    UPGRADE_REMOVEADS_INAPP_REQUEST,
                    new Intent(),
                    Integer.valueOf(0),
                    Integer.valueOf(0),
                    Integer.valueOf(0));
        } catch (RemoteException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.cannot_send_request, Toast.LENGTH_SHORT).show();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.cannot_send_request, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.cannot_send_request, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //Check if this is result for payment

        if (UPGRADE_REMOVEADS_INAPP_REQUEST == requestCode) {
            // Without result data, the purchase is not recorded.
            if (data == null) return;

            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            if (resultCode == RESULT_OK) {
                try {
                    // The purchase JSON's productId must contain "upgrade_remove_ads". A JSON
                    // parse failure is only logged, and the upgrade is not recorded.
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    if (sku != null && sku.contains("upgrade_remove_ads")) {
                        Bundle params = new Bundle();
                        params.putString("sku", sku);
                        // Logs an analytics event carrying the sku, then thanks the user and
                        // persists the upgrade before hiding the ads.
                        HQApplication.mFirebaseAnalytics.logEvent("ecommerce_purchase", params);
                        displayDialogMessage(getString(R.string.thank_support_message));
                        AppPreferences.setUpgradedRemovedAds();
                        HQApplication.isShowAds = false;
                        removeAdsFragment();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The dialog cannot be cancelled; only its OK button dismisses it. It is also kept in
     * alertDialog.
     */
    public void displayDialogMessage(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Unbinds only while mService is non-null. After a disconnect it is null and unbinding
            // is skipped. Any exception is only logged.
            if (mService != null)
                unbindService(mServiceConn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void hideAds() {
        // Hides the fragment in R.id.adFragment. commitAllowingStateLoss lets this run even after
        // state is saved, such as from a task callback. An absent fragment is only logged.
        Fragment fg = getSupportFragmentManager().findFragmentById(R.id.adFragment);
        if (fg != null) {
            try {
                getSupportFragmentManager().beginTransaction().hide(fg).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e("hide", "fragmen ads null");
        }
    }

    public void showAds() {
        // Does nothing once ads are off. Otherwise it shows the ad fragment only if it is hidden.
        if (!HQApplication.isShowAds)
            return;
        Fragment fg = getSupportFragmentManager().findFragmentById(R.id.adFragment);
        if (fg != null) {
            try {
                if (fg.isHidden()) {
                    getSupportFragmentManager().beginTransaction().show(fg).commitAllowingStateLoss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void showProgress() {
        if (progressBar != null) {
            int visibility = progressBar.getVisibility();
            // Visibility changes only when it differs, so repeated calls leave the bar as it is.
            if (View.VISIBLE != visibility) progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void hideProgress() {
        if (progressBar != null) {
            int visibility = progressBar.getVisibility();
            if (View.VISIBLE == visibility) progressBar.setVisibility(View.GONE);
        }
    }

    public class GetPurchasedTask extends AsyncTask<Void, String, Boolean> {

        @Override
        protected void onProgressUpdate(String... values) {
            // Shows the first progress value as a short toast.
            Toast.makeText(getApplicationContext(), values[0], Toast.LENGTH_SHORT).show();
            super.onProgressUpdate(values);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean isPurchased = false;
            try {
                if (mService == null) {
                    // If the service is not yet bound, waits once for 5 seconds before querying.
                    Thread.sleep(5000L);
                }
                // Queries owned "inapp" items with API version 3 and a null continuation token. A
                // RESPONSE_CODE of 0 is the billing API's success code.
                Bundle items = mService.getPurchases(3,
                        getPackageName(), "inapp", null);
                int response = items.getInt("RESPONSE_CODE");
                if (response == 0) {
                    ArrayList<String> ownedSkus = items.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    if (purchaseDataList.size() != 0) {
                        // The item list and data list are parallel, so index i is read from both.
                        // Any SKU containing "upgrade_remove_ads" marks the purchase, persists it
                        // and clears the ad flag.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {
                            String sku = ownedSkus.get(i);
                            if (sku.contains("upgrade_remove_ads")) {
                                isPurchased = true;
                                AppPreferences.setUpgradedRemovedAds();
                                HQApplication.isShowAds = false;
                            }
                        }
                    }
                }
            } catch (RemoteException e) {
                // Exceptions return the current isPurchased, so a match found before the failure
                // still counts.
                e.printStackTrace();
                return isPurchased;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return isPurchased;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return isPurchased;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A found purchase refreshes the options menu and shows thanks. The ad fragment is
            // hidden whenever the ad flag is off, even if this query found nothing.
            if (result) {
                supportInvalidateOptionsMenu();
                Toast.makeText(BaseActivity.this, BaseActivity.this.getString(R.string.thank_support_message), Toast.LENGTH_LONG).show();
            }
            if (!HQApplication.isShowAds) removeAdsFragment();
            super.onPostExecute(result);
        }
    }

    /**
     * strings[0] is passed to getVideoDetailMobile and strings[1] is kept as the album name. The
     * progress bar shows from onPreExecute until onPostExecute.
     */
    public class GetVideoUrlTask extends AsyncTask<String, Void, VideoDetailsData> {
        String albumName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
        }

        @Override
        protected VideoDetailsData doInBackground(String... strings) {
            try {
                // Set on the background thread and read in onPostExecute for the intent extra.
                albumName = strings[1];
                FacebookPhotoDownloader downloader = HQApplication.getDownloader();
                return downloader.getVideoDetailMobile(strings[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(VideoDetailsData videoDetails) {
            super.onPostExecute(videoDetails);
            hideProgress();
            // Missing details, or no HD URL from Utils.getHdVideoUrl, show a toast instead of
            // opening the player.
            if (null == BaseActivity.this || videoDetails == null || TextUtils.isEmpty(Utils.getHdVideoUrl(videoDetails))) {
                Toast.makeText(BaseActivity.this, "Videos don't exist!", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(BaseActivity.this, PlayVideoActivity.class);
                intent.putExtra("videoId", videoDetails.getId());
                intent.putExtra("album_url_key", albumName);
                // When both the HD and audio sources are present, both are passed separately.
                // Otherwise only src goes in as the video URL, and every URL is unescaped first.
                if (!TextUtils.isEmpty(videoDetails.getHd_src()) && !TextUtils.isEmpty(videoDetails.getAudio_src())) {
                    intent.putExtra("video_url_key", Utils.unescapeThumbFacebook(videoDetails.getHd_src()));
                    intent.putExtra("audio_url_key", Utils.unescapeThumbFacebook(videoDetails.getAudio_src()));
                } else {
                    intent.putExtra("video_url_key", Utils.unescapeThumbFacebook(videoDetails.getSrc()));
                }
                BaseActivity.this.startActivity(intent);
            }
        }
    }

    public void showRateDialog() {
        final String packageName = getPackageName();
        // The threshold is 4, and the package name is passed to the builder's store link.
        RatingDialog ratingDialog = new RatingDialog.Builder(this)
                .threshold(4)
                .icon(getResources().getDrawable(R.drawable.ic_like))
                .negativeButtonTextColor(R.color.black_60)
                .positiveButtonTextColor(R.color.black_60)
                .ratingBarColor(R.color.news)
                .playstoreUrl(packageName)
                .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
                    @Override
                    public void onRatingSelected(float rating, boolean thanksToUser) {
                    }
                })
                .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String feedback) {
                    }
                })
                .build();

        ratingDialog.show();
    }

}
