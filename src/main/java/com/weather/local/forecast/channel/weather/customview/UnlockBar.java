/*
 * Draws a rounded track, a centred label and a round thumb, and turns horizontal drags of the
 * thumb into an unlock callback. The float offset is the shared state: touch handling, the hint
 * animation and the snap-back animation all write it, and onDraw reads it to place the thumb.
 * Thumb radius and travel are worked out again from the current size and padding on each use, so
 * they follow layout changes. Only one ValueAnimator is kept; starting a new animation or touching
 * the thumb cancels the previous one.
 */
package com.weather.local.forecast.channel.weather.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slide-to-unlock bar: a track with a round thumb at its left end. Dragging the thumb past
 * three quarters of the track calls the unlock listener; the thumb then goes back to the start.
 */
public class UnlockBar extends View {
    /**
     * Share of the travel the thumb must reach at release; on a 300 px travel the unlock point is
     * 225 px.
     */
    private static final float UNLOCK_FRACTION = 0.75f;

    public interface OnUnlockListener {
        void onUnlock();
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private OnUnlockListener unlockListener;
    /**
     * The running hint or snap-back animation, kept so it can be cancelled; null until the first
     * animation starts.
     */
    private ValueAnimator animator;
    /** Thumb offset from the start of the track, in px. */
    private float offset;
    /**
     * Touch x minus the offset at ACTION_DOWN, so later moves keep the finger's grip point on the
     * thumb instead of jumping the thumb centre to the finger.
     */
    private float touchStartX;
    private boolean dragging;

    public UnlockBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UnlockBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        trackPaint.setColor(0x66000000);
        thumbPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.unlockListener = listener;
    }

    /** Nudges the thumb to the right and back twice, to show that it slides. */
    public void startHintAnimation() {
        // Posted so that getTravel reads the laid-out width; before layout the width is 0, travel
        // would be 0 and the nudge would not move.
        post(() -> {
            if (!dragging) {
                animateOffset(0, getTravel() * 0.3f, 2);
            }
        });
    }

    private float getThumbRadius() {
        // Half the inner height, so the track ends are semicircles the size of the thumb; a 48 px
        // height with 4 px top and bottom padding gives 20.
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    private float getTravel() {
        // Distance the thumb centre can move: inner width minus one thumb diameter, floored at 0
        // when the view is too narrow.
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * getThumbRadius());
    }

    private void animateOffset(float from, float to, int repeats) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(400);
        // In REVERSE mode each repeat is one leg, so n round trips need 2n−1 repeats after the
        // first leg: 2 gives 3 (out, back, out, back), and 0 gives max(0, −1) = 0, a single
        // one-way run as the snap-back uses.
        animator.setRepeatCount(Math.max(0, repeats * 2 - 1));
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.addUpdateListener(a -> {
            offset = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for 48 dp of height; resolveSize keeps it unless the parent's spec is exact or
        // smaller.
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = getThumbRadius();
        track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawRoundRect(track, r, r, trackPaint);
        // Baseline that centres the text vertically: ascent is negative and descent positive, so
        // their half-sum is the offset from the centre.
        float textY = track.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        // Centred on the track but shifted right by one thumb radius.
        canvas.drawText("Slide to unlock  >>", track.centerX() + r, textY, textPaint);
        // Drawn at 85% of the radius so a rim of the track shows around the thumb.
        canvas.drawCircle(track.left + r + offset, track.centerY(), r * 0.85f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float r = getThumbRadius();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float thumbX = getPaddingLeft() + r + offset;
                // A touch more than 1.5 radii to either side of the thumb centre is refused, so
                // the rest of the bar starts no drag and the gesture goes to other views.
                if (Math.abs(event.getX() - thumbX) > r * 1.5f) {
                    return false;
                }
                if (animator != null) {
                    animator.cancel();
                }
                dragging = true;
                touchStartX = event.getX() - offset;
                if (getParent() != null) {
                    // Stops a scrolling parent, such as a pager, from taking the gesture over
                    // while the thumb is dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // Clamped to [0, travel]; with a grip of 10 px and the finger at 400 px on a
                    // 300 px travel, the offset stays 300.
                    offset = Math.max(0, Math.min(getTravel(), event.getX() - touchStartX));
                    invalidate();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!dragging) {
                    return false;
                }
                dragging = false;
                // Only a real release counts; a cancel never unlocks, and the travel check keeps a
                // zero travel, where offset 0 would meet 0 × 0.75, from unlocking.
                boolean unlocked = event.getActionMasked() == MotionEvent.ACTION_UP
                        && getTravel() > 0 && offset >= getTravel() * UNLOCK_FRACTION;
                // The thumb slides back to 0 whether or not it unlocked, and the animation starts
                // before the listener runs.
                animateOffset(offset, 0, 0);
                if (unlocked && unlockListener != null) {
                    unlockListener.onUnlock();
                }
                return true;
            default:
                // Other actions, such as a second pointer, are consumed only while a drag is in
                // progress.
                return dragging;
        }
    }
}
