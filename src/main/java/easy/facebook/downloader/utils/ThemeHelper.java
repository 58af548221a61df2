package easy.facebook.downloader.utils;

import android.app.Activity;

import easy.facebook.downloader.R;

/**
 * Applies a screen's theme before its views are inflated: 1 is the theme without an action bar,
 * any other value (-1: the default) the app theme.
 */
public class ThemeHelper {
    public static void setTheme(Activity activity, int theme) {
        activity.setTheme(theme == 1 ? R.style.AppTheme_NoActionBar : R.style.AppTheme);
    }
}
