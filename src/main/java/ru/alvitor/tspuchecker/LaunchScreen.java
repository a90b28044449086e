/*
 * Draws a full-screen launch overlay with a background, title, icon, version, percent text and
 * thin progress bar, all centred and placed by vertical offsets in dp. Callers drive it through
 * advance, which animates the percent from the last shown value to a new one and then runs the
 * next step. A newer advance call or detaching the view cancels the running animation along with
 * its pending step. When system animations are off, the fade-in is skipped and advance jumps
 * straight to the value.
 */
package ru.alvitor.tspuchecker;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

final class LaunchScreen extends FrameLayout {
    final ImageView icon;
    final TextView title, percent, version;
    final ProgressBar progress;
    ValueAnimator animator;
    float displayed;

    LaunchScreen(Context context) {
        super(context);
        // Being clickable, the overlay consumes touches, so views beneath it receive none while it
        // is shown.
        setClickable(true); setFocusable(true);
        addView(new MatrixBackground(context), new LayoutParams(-1, -1));
        title = label("ТСПУ-чекер", 23, 0xFF111827, true, -97);
        icon = new ImageView(context); icon.setImageResource(R.mipmap.ic_launcher); icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(icon, new LayoutParams(dp(88), dp(88), Gravity.CENTER));
        version = label(BuildConfig.VERSION_NAME, 13, 0xFF6B7280, false, 76);
        percent = label("0%", 20, 0xFFD96500, true, 119);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); progress.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFF48120));
        progress.setProgressBackgroundTintList(android.content.res.ColorStateList.valueOf(0xFFF2DFCA));
        // Children share the centre and are spread by translationY, from the title 97 dp above the
        // centre to the bar 148 dp below it.
        addView(progress, new LayoutParams(dp(140), dp(4), Gravity.CENTER)); progress.setTranslationY(dp(148));
        // Starts transparent and fades in over 260 ms only when animations are on; otherwise it
        // stays fully opaque.
        if (ValueAnimator.areAnimatorsEnabled()) { setAlpha(0); animate().alpha(1f).setDuration(260).start(); }
    }

    /**
     * Converts dp to pixels; for example, 88 dp at density 2.0 gives 176 px.
     */
    int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    TextView label(String text, int sizeSp, int color, boolean bold, int offsetDp) {
        TextView view = new TextView(getContext());
        view.setText(text); view.setTextSize(sizeSp); view.setTextColor(color); view.setGravity(Gravity.CENTER); view.setIncludeFontPadding(false);
        if (bold) view.setTypeface(null, android.graphics.Typeface.BOLD);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each label spans the width and is
        // centred.
        addView(view, new LayoutParams(-1, -2, Gravity.CENTER)); view.setTranslationY(dp(offsetDp)); return view;
    }

    /** Плавно доводит процент до target и затем вызывает next. */
    void advance(int target, Runnable next) {
        // Cancelling the previous animator also drops its pending next step, so only the latest
        // call continues.
        if (animator != null) animator.cancel();
        if (!ValueAnimator.areAnimatorsEnabled()) { displayed = target; showPercent(target); if (next != null) next.run(); return; }
        animator = ValueAnimator.ofFloat(displayed, target);
        // Allows 14 ms per percentage point with a 250 ms floor: 0 to 50 takes 700 ms, and 40 to
        // 45 takes 250 ms.
        animator.setDuration(Math.max(250, Math.round((target - displayed) * 14)));
        animator.setInterpolator(new DecelerateInterpolator());
        // displayed follows the animated value, so a later call starts from what is on screen.
        animator.addUpdateListener(value -> showPercent(Math.round(displayed = (float) value.getAnimatedValue())));
        // Android also calls onAnimationEnd after onAnimationCancel, so the flag is needed to tell
        // the two apart.
        if (next != null) animator.addListener(new android.animation.AnimatorListenerAdapter() {
            private boolean cancelled;
            @Override public void onAnimationCancel(android.animation.Animator unused) { cancelled = true; }

            @Override public void onAnimationEnd(android.animation.Animator unused) {
                // Отменённая анимация следующий шаг не запускает.
                if (!cancelled) next.run();
            }
        });
        animator.start();
    }

    void showPercent(int value) { percent.setText(value + "%"); progress.setProgress(value); }

    @Override protected void onDetachedFromWindow() {
        // Stops both the percent animation and the fade-in once the view leaves the window.
        if (animator != null) animator.cancel();
        animate().cancel();
        super.onDetachedFromWindow();
    }
}
