/*
 * Presents the remove-ads purchase sheet, choosing prices and product ids by whether a promotion
 * is active, and logs a begin-checkout analytics event when opened. onCreate reads the promotion
 * flag and expiry from AppPreferences and shows a countdown banner only when a promotion exists,
 * has not expired and ads are shown. Purchase buttons route through onClick to upgrade_remove_ads
 * with a sale or regular product id, restore runs GetPurchasedTask, and contact opens an email
 * chooser with device details. The displayed prices are fixed strings set here, not read from the
 * store.
 */
package easy.facebook.downloader;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import easy.facebook.downloader.utils.AppPreferences;
import easy.facebook.downloader.utils.ThemeHelper;
import easy.facebook.downloader.utils.Utils;

import java.util.Calendar;

public class InAppPurchase extends BaseActivity implements View.OnClickListener {
    TextView tv12Months, tvLifetime, tvOrigin12Months, tvOriginLifetime, tvSaleOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fullscreen flag and theme are applied before super.onCreate and setContentView
        // inflates the sheet.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        ThemeHelper.setTheme(this, 1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inapp_purchase_sheet);

        tvSaleOff = findViewById(R.id.tvSaleOff);

        long expiredTime = AppPreferences.getExpirePromotion();
        // Milliseconds left until the promotion ends; negative once it has passed, e.g. an expiry
        // 1000 ms ahead gives 1000 and a true isAvailablePromotion.
        long remainingExpireTime = expiredTime - Calendar.getInstance().getTimeInMillis();
        boolean isAvailablePromotion = expiredTime > Calendar.getInstance().getTimeInMillis();

        // The banner needs all three conditions: promotion flag set, not expired and ads shown;
        // the same test guards the text below.
        tvSaleOff.setVisibility(AppPreferences.getHasPromotion() && isAvailablePromotion && HQApplication.isShowAds ? View.VISIBLE : View.GONE);
        if (AppPreferences.getHasPromotion() && isAvailablePromotion && HQApplication.isShowAds) {
            String msg = "ONLY " + Utils.getExpireDays(remainingExpireTime) + " LEFT - SALE UP TO 40%! DON'T MISS OUT. Upgrade now!";
            tvSaleOff.setAllCaps(true);
            tvSaleOff.setText(msg);
        }

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tvOrigin12Months = findViewById(R.id.tvOrigin12Months);
        tv12Months = findViewById(R.id.tv12Months);
        tvOriginLifetime = findViewById(R.id.tvOriginLifetime);
        tvLifetime = findViewById(R.id.tvLifetime);

        // This branch tests the promotion flag alone, without the expiry used for the banner: with
        // a promotion the original prices are struck through and the lower sale prices shown.
        if (AppPreferences.getHasPromotion()) {
            tvOrigin12Months.setVisibility(View.VISIBLE);
            tvOriginLifetime.setVisibility(View.VISIBLE);
            tvOrigin12Months.setPaintFlags(tvOrigin12Months.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            tvOriginLifetime.setPaintFlags(tvOriginLifetime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            tvOrigin12Months.setText("$2.99");
            tvOriginLifetime.setText("$4.99");
            tv12Months.setText("$1.99");
            tvLifetime.setText("$2.99");
        } else {
            tvOrigin12Months.setVisibility(View.GONE);
            tvOriginLifetime.setVisibility(View.GONE);
            tv12Months.setText("$2.99");
            tvLifetime.setText("$4.99");
        }

        // The one-month, one-year and lifetime buttons share onClick with restore and contact.
        findViewById(R.id.btnOneMonth).setOnClickListener(this);
        findViewById(R.id.btnOneYear).setOnClickListener(this);
        findViewById(R.id.btnLifeTime).setOnClickListener(this);

        findViewById(R.id.btnRestore).setOnClickListener(this);
        findViewById(R.id.btnContactUs).setOnClickListener(this);

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, InAppPurchase.class.getSimpleName());
        HQApplication.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.BEGIN_CHECKOUT, bundle);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnContactUs: {
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps; the body ends
                // with device info for support.
                Intent sendEmail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "support@mail.example", null));
                sendEmail.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                sendEmail.putExtra(Intent.EXTRA_SUBJECT, "Feedback for Video Download");
                sendEmail.putExtra(Intent.EXTRA_TEXT, "Here is what you could improve:\n\n\n\n\n\n\n-----------\n" + Utils.getDeviceInfo(this));

                try {
                    startActivity(Intent.createChooser(sendEmail, "Send feedback..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
            break;
            // Lifetime and yearly use the sale product ids while the promotion flag is set,
            // matching the sale prices shown; the monthly plan has a single id.
            case R.id.btnLifeTime:
                upgrade_remove_ads(AppPreferences.getHasPromotion() ? HQApplication.UPGRADE_REMOVE_ADS_SKU_ID_SALE : HQApplication.UPGRADE_REMOVE_ADS_SKU_ID);
                break;
            case R.id.btnOneYear:
                upgrade_remove_ads(AppPreferences.getHasPromotion() ? HQApplication.UPGRADE_REMOVE_ADS_SKU_ID_12_SALE : HQApplication.UPGRADE_REMOVE_ADS_SKU_ID_12);
                break;
            case R.id.btnOneMonth:
                upgrade_remove_ads(HQApplication.UPGRADE_REMOVE_ADS_SKU_ID_1);
                break;
            case R.id.btnRestore:
                // Restore looks up past purchases in the background instead of starting a new
                // purchase.
                Utils.executeAsyncTask(new GetPurchasedTask());
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow acts like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
