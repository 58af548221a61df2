/*
 * Checks the upgrade screen: prices with and without a promotion, the purchase, restore and
 * contact buttons, and the upgrade menu entry on the pages and groups screen. Promotion state is
 * written through AppPreferences after the app starts and before the screen opens, so the screen
 * reads it as it is built.
 */
package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import easy.facebook.downloader.utils.AppPreferences;

public class InAppPurchaseTest extends AppTest {
    private static String text(InAppPurchase screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void buyingAndRestoringStayUnpaidAndContactSendsAnEmail() throws Exception {
        InAppPurchase upgrade = tapAndOpen(startApp(), R.id.btnUpgrade);
        assertEquals("$2.99", text(upgrade, R.id.tv12Months));
        assertEquals("$4.99", text(upgrade, R.id.tvLifetime));
        // Each of the three purchase buttons ends in the same toast rather than a purchase.
        for (int button : new int[]{R.id.btnOneMonth, R.id.btnOneYear, R.id.btnLifeTime}) {
            upgrade.findViewById(button).performClick();
            assertEquals("Cannot send the request to the store.", ShadowToast.getTextOfLatestToast());
        }
        // Restore finds nothing owned, so ads stay on and the upgrade flag stays false.
        upgrade.findViewById(R.id.btnRestore).performClick();
        settle();
        assertTrue(HQApplication.isShowAds);
        assertFalse(AppPreferences.isUpgraded());

        upgrade.findViewById(R.id.btnContactUs).performClick();
        // Contact wraps an ACTION_SENDTO mailto intent in a chooser, read back from its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(upgrade).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support%40mail.example", email.getDataString());
    }

    @Test
    public void aRunningPromotionShowsSalePricesAndItsBanner() throws Exception {
        MainActivity main = startApp();
        AppPreferences.setHasPromotion(true);
        // The end is one second short of three days from now, yet the banner reads 3 days, so a
        // part day counts as a whole one.
        AppPreferences.setExpirePromotion(Calendar.getInstance().getTimeInMillis() + 3 * 86400000L - 1000);
        InAppPurchase upgrade = tapAndOpen(main, R.id.btnUpgrade);
        // Under the promotion the 12-month price drops from $2.99 to $1.99, and $4.99 is shown as
        // the original lifetime price.
        assertEquals("$1.99", text(upgrade, R.id.tv12Months));
        assertEquals("$4.99", text(upgrade, R.id.tvOriginLifetime));
        assertEquals("ONLY 3 DAYS LEFT - SALE UP TO 40%! DON'T MISS OUT. Upgrade now!", text(upgrade, R.id.tvSaleOff));
        assertEquals(View.VISIBLE, upgrade.findViewById(R.id.tvSaleOff).getVisibility());
    }

    @Test
    public void anExpiredPromotionHidesTheBannerButKeepsSalePrices() throws Exception {
        MainActivity main = startApp();
        AppPreferences.setHasPromotion(true);
        // The promotion ended one second ago: the banner is gone, but lifetime shows $2.99 instead
        // of the $4.99 shown without a promotion.
        AppPreferences.setExpirePromotion(Calendar.getInstance().getTimeInMillis() - 1000);
        InAppPurchase upgrade = tapAndOpen(main, R.id.btnUpgrade);
        assertEquals(View.GONE, upgrade.findViewById(R.id.tvSaleOff).getVisibility());
        assertEquals("$2.99", text(upgrade, R.id.tvLifetime));
    }

    @Test
    public void pagesAndGroupsOfferTheUpgradeWhileUnpaid() throws Exception {
        PageGroupTabActivity tabs = tapAndOpen(startApp(), R.id.btnPagesLiked);
        // The menu is built by hand and passed to onCreateOptionsMenu to read the upgrade entry's
        // visibility, and the click then goes through the activity's own menu.
        Menu menu = new MenuBuilder(tabs);
        tabs.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.upgrade).isVisible());
        shadowOf(tabs).clickMenuItem(R.id.upgrade);
        assertEquals(InAppPurchase.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }
}
