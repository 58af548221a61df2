/*
 * Plays slide-and-fade animations that show or hide a view, vertically by its height or
 * horizontally by its width. Hide methods fade from opaque to clear while sliding away, then set
 * the view GONE when the fade ends. Show methods make the view visible first and, if it has not
 * been measured yet, wait for one layout pass so the slide distance is not zero. Every animation
 * uses an accelerate-decelerate curve.
 */
package easy.facebook.downloader.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;

public class AnimationUtil {

    /**
     * Slides the view from its place by its height, upward when up is true, over 400 ms; with
     * height 120 and up true, translationY runs from 0 to -120.
     */
    public static void hide(final View view, boolean up) {
        view.setY(1);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        alpha.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Nothing to do here
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Setting GONE after the fade stops the clear view from still taking space and
                // touches.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // Nothing to do here
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // Nothing to do here
            }
        });
        ObjectAnimator translationY = ObjectAnimator.ofFloat(view, "translationY", 0, (up ? -1 : 1) * view.getHeight());
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(alpha, translationY);
        animSet.setDuration(400);
        animSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animSet.start();
    }

    public static void show(final View view, final boolean isDown) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1F);
        // Before the first layout the height is 0, which would make the slide distance zero, so
        // the animation waits for a layout pass.
        if (view.getHeight() > 0) {
            internalShow(view, isDown);
        } else {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself so the animation starts once, not on every later
                    // layout; API levels below KITKAT_WATCH use the older method name.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    internalShow(view, isDown);
                }
            });
        }
    }

    private static void internalShow(View view, boolean isDown) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        // With isDown true the view starts one height above its place and slides down to 0 in 300
        // ms, shorter than hide's 400 ms.
        ObjectAnimator translationY = ObjectAnimator.ofFloat(view, "translationY", (isDown ? -1 : 1) * view.getHeight(), 0);
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(alpha, translationY);
        animSet.setDuration(300);
        animSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animSet.start();
    }

    /**
     * Uses a view Animation that fades from the given value to full opacity and keeps the end
     * state; the view's alpha property itself stays unchanged.
     */
    public static void setAlpha(View view, float from, long duration) {
        AlphaAnimation anim = new AlphaAnimation(from, 1.0F);
        anim.setDuration(duration);
        anim.setFillAfter(true);
        view.startAnimation(anim);
    }

    public static void hideHorizontal(final View view, boolean left) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
        alpha.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                // Nothing to do here
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // Nothing to do here
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // Nothing to do here
            }
        });
        // With left true the view moves right by its width, so width 200 gives translationX from 0
        // to 200; false moves it left.
        ObjectAnimator translationX = ObjectAnimator.ofFloat(view, "translationX", 0, (left ? 1 : -1) * view.getWidth());
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(alpha, translationX);
        animSet.setDuration(400);
        animSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animSet.start();
    }

    /**
     * Mirrors show with width instead of height, making the view visible and waiting for layout
     * when the width is still 0.
     */
    public static void showHorizontal(final View view, final boolean left) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1F);
        if (view.getWidth() > 0) {
            internalShowHorizontal(view, left);
        } else {
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    internalShowHorizontal(view, left);
                }
            });
        }
    }

    private static void internalShowHorizontal(View view, boolean left) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        // With left true the view enters from one width to the right, matching where
        // hideHorizontal sends it, and slides back to 0 in 400 ms.
        ObjectAnimator translationX = ObjectAnimator.ofFloat(view, "translationX", (left ? 1 : -1) * view.getWidth(), 0);
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(alpha, translationX);
        animSet.setDuration(400);
        animSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animSet.start();
    }

}
