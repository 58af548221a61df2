/*
 * Checks how RatingDialog routes a star rating. A rating at or above the threshold starts a store
 * intent for the package and dismisses the dialog. A lower rating reveals the feedback group and
 * starts nothing. The first test uses the dialog that the rate button shows. The second builds
 * dialogs itself to fix the threshold at 4 and to capture submitted feedback.
 */
package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import easy.facebook.downloader.view.RatingDialog;

public class RatingDialogTest extends AppTest {
    @Test
    public void highRatingsOpenTheStoreLowOnesTheFeedbackForm() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.btnRate).performClick();
        ((RatingBar) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rating_rating_bar)).setRating(5);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=easy.facebook.downloader", store.getDataString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second tap shows a new dialog, which is used for the low rating.
        main.findViewById(R.id.btnRate).performClick();
        RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.dialog_rating_rating_bar)).setRating(2);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_rating_feedback_group).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theThresholdItselfCountsAsHighAndFeedbackReachesTheListener() throws Exception {
        MainActivity main = startApp();
        // The one-element array lets the lambda record the submitted text.
        final String[] feedback = new String[1];
        RatingDialog dialog = new RatingDialog.Builder(main).threshold(4).playstoreUrl("easy.facebook.downloader")
                .onRatingBarFormSumbit(text -> feedback[0] = text).build();
        dialog.show();
        ((RatingBar) dialog.findViewById(R.id.dialog_rating_rating_bar)).setRating(4);
        assertEquals("market://details?id=easy.facebook.downloader", shadowOf(main).getNextStartedActivity().getDataString());

        // This dialog sets no store URL. Its rating of 3 is below the threshold, so the feedback
        // form appears.
        dialog = new RatingDialog.Builder(main).threshold(4).onRatingBarFormSumbit(text -> feedback[0] = text).build();
        dialog.show();
        ((RatingBar) dialog.findViewById(R.id.dialog_rating_rating_bar)).setRating(3);
        // Submitting with an empty field does not reach the listener.
        dialog.findViewById(R.id.dialog_rating_button_feedback_submit).performClick();
        assertNull(feedback[0]);
        ((EditText) dialog.findViewById(R.id.dialog_rating_feedback)).setText("More filters, please");
        // Non-empty text is passed to the listener and closes the dialog.
        dialog.findViewById(R.id.dialog_rating_button_feedback_submit).performClick();
        assertEquals("More filters, please", feedback[0]);
        assertFalse(dialog.isShowing());
    }
}
