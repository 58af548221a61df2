/*
 * The Builder collects the options, and build() makes the dialog, whose constructor inflates
 * dialog_rating, applies icon and colours, and registers the dialog as listener of the rating bar
 * and three buttons. A rating first goes to the rating listener, then either marks the app rated
 * and opens the store, or hides the stars and shows the feedback form. The dialog keeps the
 * builder itself and reads threshold, listeners and package name from it when events arrive.
 */
package easy.facebook.downloader.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import easy.facebook.downloader.R;
import easy.facebook.downloader.utils.AppPreferences;

/**
 * Asks for a star rating. A rating at or above the threshold opens the app's store page; a lower
 * one turns the dialog into a feedback form, whose text goes to the form listener.
 */
public class RatingDialog extends AppCompatDialog implements RatingBar.OnRatingBarChangeListener, View.OnClickListener {
    private final Builder builder;
    private View ratingGroup, feedbackGroup;
    private EditText feedbackText;

    private RatingDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        setContentView(R.layout.dialog_rating);
        ratingGroup = findViewById(R.id.dialog_rating_group);
        feedbackGroup = findViewById(R.id.dialog_rating_feedback_group);
        feedbackText = findViewById(R.id.dialog_rating_feedback);
        ImageView icon = findViewById(R.id.dialog_rating_icon);
        // Without a builder icon, the layout's own image stays.
        if (builder.icon != null) icon.setImageDrawable(builder.icon);
        RatingBar ratingBar = findViewById(R.id.dialog_rating_rating_bar);
        // The colour fields hold resource ids, which are turned into colour values here.
        ratingBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(getContext(), builder.ratingBarColor)));
        ratingBar.setOnRatingBarChangeListener(this);
        Button negative = findViewById(R.id.dialog_rating_button_negative);
        negative.setTextColor(ContextCompat.getColor(getContext(), builder.negativeButtonTextColor));
        negative.setOnClickListener(this);
        findViewById(R.id.dialog_rating_button_feedback_cancel).setOnClickListener(this);
        Button submit = findViewById(R.id.dialog_rating_button_feedback_submit);
        submit.setTextColor(ContextCompat.getColor(getContext(), builder.positiveButtonTextColor));
        submit.setOnClickListener(this);
    }

    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // With the default threshold of 4, a rating of 4 or 4.5 counts as thanks, while 3.5 opens
        // the form.
        boolean thanksToUser = rating >= builder.threshold;
        if (builder.ratingListener != null) builder.ratingListener.onRatingSelected(rating, thanksToUser);
        if (thanksToUser) {
            // The rated flag is stored before the store opens, so it is set even if leaving the
            // app ends this screen.
            AppPreferences.setUserAlreadyRated();
            openStore();
            dismiss();
        } else {
            ratingGroup.setVisibility(View.GONE);
            feedbackGroup.setVisibility(View.VISIBLE);
        }
    }

    private void openStore() {
        try {
            // The market URI is tried first. When no installed app can handle it, the same package
            // opens on the Play Store web page.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + builder.playstoreUrl)));
        } catch (ActivityNotFoundException e) {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + builder.playstoreUrl)));
        }
    }

    @Override
    public void onClick(View view) {
        // Any other view, the negative or the feedback cancel button, skips to dismiss without
        // calling a listener.
        if (view.getId() == R.id.dialog_rating_button_feedback_submit) {
            String feedback = feedbackText.getText().toString().trim();
            // Text that is blank after trimming shows an error and returns early, so the dialog
            // stays open for another try.
            if (TextUtils.isEmpty(feedback)) {
                feedbackText.setError(getContext().getString(R.string.rating_feedback_empty));
                return;
            }
            // With no form listener the feedback is dropped, but the dialog still closes.
            if (builder.formListener != null) builder.formListener.onFormSubmitted(feedback);
        }
        dismiss();
    }

    /**
     * The defaults are a threshold of 4 stars, black_60 button text and a rating bar in the news
     * colour.
     */
    public static class Builder {
        private final Context context;
        private float threshold = 4;
        private Drawable icon;
        private int negativeButtonTextColor = R.color.black_60;
        private int positiveButtonTextColor = R.color.black_60;
        private int ratingBarColor = R.color.news;
        /**
         * It holds a package name, which is placed after "id=" in both store URIs.
         */
        private String playstoreUrl;
        private RatingDialogListener ratingListener;
        private RatingDialogFormListener formListener;

        public interface RatingDialogListener {
            void onRatingSelected(float rating, boolean thanksToUser);
        }

        public interface RatingDialogFormListener {
            void onFormSubmitted(String feedback);
        }

        public Builder(Context context) {
            this.context = context;
        }

        public Builder threshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        public Builder icon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder negativeButtonTextColor(int color) {
            this.negativeButtonTextColor = color;
            return this;
        }

        public Builder positiveButtonTextColor(int color) {
            this.positiveButtonTextColor = color;
            return this;
        }

        public Builder ratingBarColor(int color) {
            this.ratingBarColor = color;
            return this;
        }

        public Builder playstoreUrl(String packageName) {
            this.playstoreUrl = packageName;
            return this;
        }

        public Builder onRatingChanged(RatingDialogListener listener) {
            this.ratingListener = listener;
            return this;
        }

        public Builder onRatingBarFormSumbit(RatingDialogFormListener listener) {
            this.formListener = listener;
            return this;
        }

        /**
         * Each call makes a new dialog tied to this builder, so later setter calls change what
         * that dialog reads on its next event.
         */
        public RatingDialog build() {
            return new RatingDialog(this);
        }
    }
}
