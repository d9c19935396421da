/*
 * An ImageView that draws through its own Matrix and changes it from touch input: pinch zoom,
 * drag, animated double-tap zoom and a single tap that toggles MainActivity's bars. On the first
 * global layout with a drawable, it scales the image to the view width, which becomes minScale,
 * derives maxScale and centres the image. Each change edits imageMatrix and then calls
 * setImageMatrix. fitToBounds and clampTranslation keep the image's edges against the view or
 * centre it, measuring height with getAdjust's offset when hosted in MainActivity.
 */
package com.calrevo.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.calrevo.android.activities.MainActivity;

public class ScalableImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener,
        View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * The default of 2.0 applies until the first layout with a drawable replaces both bounds.
     */
    private float maxScale = 2.0f;
    private float minScale = 1.0f;
    /**
     * Scale at which the drawable's height equals the view's height; stays 0 until that first
     * layout.
     */
    private float fitHeightScale = 0.0f;
    private boolean firstLayout = true;

    /**
     * Reused buffer so getScale allocates nothing on each touch event.
     */
    private final float[] matrixValues = new float[9];
    private ScaleGestureDetector scaleDetector = null;
    private final Matrix imageMatrix = new Matrix();

    /**
     * Centroid of all pointers at the previous event, the reference point for drag deltas.
     */
    private float lastTouchX;
    private float lastTouchY;
    private boolean dragging;
    /**
     * When the number of fingers changes, the drag restarts from the new centroid, so adding or
     * lifting a finger does not make the image jump.
     */
    private int lastPointerCount;
    /**
     * With a slop of 0, exceedsTouchSlop is true for any distance, so the first move event starts
     * a drag.
     */
    private int touchSlop = 0;
    /**
     * Both flags are reset on each drag step and cleared for an axis where the image is smaller
     * than the view, so clampTranslation leaves that axis alone.
     */
    private boolean clampVertical = true;
    private boolean clampHorizontal = true;

    /**
     * Drawable height at the initial fit-to-width scale, which getAdjust compares with the space
     * left between the bars.
     */
    private int scaledHeight = 0;

    private Context context;
    private GestureDetector gestureDetector;

    public ScalableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        this.context = context;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Both bars take their new visibility from topBar's current state, so they toggle
                // together.
                if (context instanceof MainActivity) {
                    if (((MainActivity) context).topBar.getVisibility() == View.VISIBLE) {
                        ((MainActivity) context).topBar.setVisibility(View.INVISIBLE);
                        ((MainActivity) context).controlLayout.setVisibility(View.INVISIBLE);
                    } else {
                        ((MainActivity) context).topBar.setVisibility(View.VISIBLE);
                        ((MainActivity) context).controlLayout.setVisibility(View.VISIBLE);
                    }
                }

                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The animating flag stops a second double tap from starting another ZoomAnimator
                // before the first one finishes and clears it.
                if (!animating) {
                    float tapX = e.getX();
                    float tapY = e.getY();
                    // Below maxScale the tap zooms in to maxScale around the tap point; at or
                    // above it, it zooms back out to minScale.
                    if (getScale() < maxScale) {
                        postDelayed(new ZoomAnimator(maxScale, tapX, tapY), 8);
                        animating = true;
                    } else {
                        postDelayed(new ZoomAnimator(minScale, tapX, tapY), 8);
                        animating = true;
                    }
                }
                return true;
            }
        });

        scaleDetector = new ScaleGestureDetector(context, this);
        setOnTouchListener(this);
    }

    public ScalableImageView(Context context) {
        this(context, null);
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = getScale();
        float scaleFactor = detector.getScaleFactor();

        // With no drawable the event is still reported as handled, but nothing changes.
        if (getDrawable() == null)
            return true;

        // A factor is applied only when it moves the scale toward a bound not yet reached. It is
        // then trimmed to land on that bound: at scale 1.8 with max 2.0, a factor of 1.2 would
        // give 2.16, so it becomes 2.0 / 1.8 ≈ 1.111.
        if ((scale < maxScale && scaleFactor > 1.0f)
                || (scale > minScale && scaleFactor < 1.0f)) {
            if (scaleFactor * scale < minScale) {
                scaleFactor = minScale / scale;
            }

            if (scaleFactor * scale > maxScale) {
                scaleFactor = maxScale / scale;
            }

            imageMatrix.postScale(scaleFactor, scaleFactor,
                    detector.getFocusX(), detector.getFocusY());
            fitToBounds();
            setImageMatrix(imageMatrix);
        }
        return true;
    }

    /**
     * On an axis where the image is at least as large as the view, any gap at an edge is closed by
     * shifting that edge to the view's edge. On an axis where it is smaller, the image is centred:
     * with a view 1000 wide and an image spanning 200 to 700, deltaX = 500 − 700 + 250 = 50, which
     * moves the image to 250 to 750.
     */
    private void fitToBounds() {
        RectF rect = getMatrixRectF();

        float deltaX = 0;
        float deltaY = 0;

        final int viewWidth = getWidth();
        // Height includes getAdjust, so vertical edges and centring use the bar-adjusted height,
        // as onGlobalLayout does.
        final int viewHeight = getHeight() + getAdjust();

        // Fit horizontal
        if (rect.width() >= viewWidth) {
            if (rect.left > 0) {
                deltaX = -rect.left;
            }
            if (rect.right < viewWidth) {
                deltaX = viewWidth - rect.right;
            }
        }

        if (rect.height() >= viewHeight) {
            if (rect.top > 0) {
                deltaY = -rect.top;
            }
            if (rect.bottom < viewHeight) {
                deltaY = viewHeight - rect.bottom;
            }
        }

        if (rect.width() < viewWidth) {
            deltaX = viewWidth * 0.5f - rect.right + 0.5f * rect.width();
        }

        if (rect.height() < viewHeight) {
            deltaY = viewHeight * 0.5f - rect.bottom + 0.5f * rect.height();
        }

        imageMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * Maps the drawable's intrinsic bounds through the current matrix to get its on-screen
     * rectangle; with no drawable it returns an empty rectangle at the origin.
     */
    private RectF getMatrixRectF() {
        RectF rect = new RectF();
        Drawable d = getDrawable();
        if (null != d) {
            rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            imageMatrix.mapRect(rect);
        }
        return rect;
    }

    /**
     * Each 8 ms frame multiplies the scale by 1.07 or 0.93 around the tap point until the target
     * is passed, then rescales by target / current to land exactly. From 1.0 to 2.0: 1.07^10 ≈
     * 1.967 is still short, 1.07^11 ≈ 2.105 overshoots, and a final factor of ≈ 0.950 brings it to
     * 2.0.
     */
    private class ZoomAnimator implements Runnable {
        private float pivotX;
        private float pivotY;
        private float targetScale;
        private float scaleStep;

        public ZoomAnimator(float targetScale, float x, float y) {
            this.targetScale = targetScale;
            this.pivotX = x;
            this.pivotY = y;

            // The step's direction is fixed once, from the scale at construction time.
            if (getScale() < this.targetScale) {
                scaleStep = 1.07f;
            } else {
                scaleStep = 0.93f;
            }
        }

        @Override
        public void run() {
            imageMatrix.postScale(scaleStep, scaleStep, pivotX, pivotY);
            fitToBounds();
            setImageMatrix(imageMatrix);

            float currentScale = getScale();

            if ((scaleStep > 1f && currentScale < targetScale)
                    || (scaleStep < 1f && targetScale < currentScale)) {
                postDelayed(this, 8);
            } else {
                float fixScale = targetScale / currentScale;
                imageMatrix.postScale(fixScale, fixScale, pivotX, pivotY);
                fitToBounds();
                setImageMatrix(imageMatrix);
                animating = false;
            }
        }
    }

    /**
     * Shared by the double-tap handler, which sets it, and ZoomAnimator, which clears it when
     * done.
     */
    private boolean animating;

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // When the gesture detector reports the event as handled, as with a confirmed tap, the
        // scale detector and drag logic skip that event.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        scaleDetector.onTouchEvent(event);

        float x = 0, y = 0;

        // The drag follows the average position of all fingers: with two fingers at x = 100 and x
        // = 300, the reference x is 200.
        final int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            x += event.getX(i);
            y += event.getY(i);
        }

        x = x / pointerCount;
        y = y / pointerCount;

        if (pointerCount != lastPointerCount) {
            dragging = false;
            lastTouchX = x;
            lastTouchY = y;
        }

        lastPointerCount = pointerCount;

        RectF rectF = getMatrixRectF();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Once the image is more than 1% wider than the view, the parent is asked not to
                // intercept, so horizontal pans stay with this view; at fit width the parent can
                // still take swipes.
                if (rectF.width() > getWidth() * 1.01f) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (rectF.width() > getWidth() * 1.01f) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }

                final float dx = x - lastTouchX;
                final float dy = y - lastTouchY;

                if (!dragging) {
                    dragging = exceedsTouchSlop(dx, dy);
                }

                if (dragging) {
                    if (getDrawable() != null) {
                        clampVertical = true;
                        clampHorizontal = true;
                        float moveX = dx;
                        float moveY = dy;

                        // An axis where the image is smaller than the view gets no movement and no
                        // clamping, so fitToBounds' centring there is kept.
                        if (rectF.width() < getWidth()) {
                            moveX = 0;
                            clampHorizontal = false;
                        }

                        if (rectF.height() < getHeight() + getAdjust()) {
                            moveY = 0;
                            clampVertical = false;
                        }

                        imageMatrix.postTranslate(moveX, moveY);
                        clampTranslation();

                        setImageMatrix(imageMatrix);
                    }
                }

                lastTouchX = x;
                lastTouchY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Resetting the count makes the next event restart the drag reference.
                lastPointerCount = 0;
                break;
        }

        return true;
    }

    /**
     * Reads only the X scale, which stands for the whole zoom because every scale applied here is
     * uniform.
     */
    public final float getScale() {
        imageMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is added on each attach and removed on detach, so onGlobalLayout runs only
        // while the view is in a window.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        // The flag is cleared only once a drawable is there, so a drawable set after the first
        // layout still gets the initial fit.
        if (firstLayout) {
            Drawable drawable = getDrawable();
            if (drawable == null)
                return;
            firstLayout = false;

            Log.e("ZoomImageView", drawable.getIntrinsicWidth() + " , "
                    + drawable.getIntrinsicHeight());

            int width = getWidth();
            int height = getHeight();

            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();

            // Example: a 1080×1920 view and a 2160×540 drawable give minScale 0.5 and
            // fitHeightScale ≈ 3.556. Since 0.5 × 1.5 < 3.556, maxScale becomes 3.556 and a double
            // tap fills the height. For a 540×2000 drawable, minScale 2.0 exceeds fitHeightScale
            // 0.96, so maxScale is 4.0.
            float scale = width * 1.0f / drawableWidth;
            scaledHeight = (int) (drawableHeight * scale);
            minScale = scale;

            fitHeightScale = height * 1.0f / drawableHeight;

            if (minScale * 1.5f < fitHeightScale) {
                maxScale = fitHeightScale;
            } else {
                maxScale = minScale * 2;
            }

            imageMatrix.postScale(scale, scale);
            // Centres horizontally, and vertically within the height plus getAdjust's offset.
            imageMatrix.postTranslate(
                    (width - drawableWidth * scale) / 2.0f,
                    (getAdjust() + height - drawableHeight * scale) / 2.0f);

            setImageMatrix(imageMatrix);
        }

    }

    /**
     * Unlike fitToBounds, this never centres; it only closes edge gaps on axes whose clamp flag is
     * set. When both edges of an axis show a gap, the bottom or right correction wins because it
     * is assigned last.
     */
    private void clampTranslation() {
        RectF rect = getMatrixRectF();

        float deltaX = 0;
        float deltaY = 0;

        final float viewHeight = getHeight() + getAdjust();
        final float viewWidth = getWidth();

        if (rect.top > 0
                && clampVertical) {
            deltaY = -rect.top;
        }

        if (rect.bottom < viewHeight
                && clampVertical) {
            deltaY = viewHeight - rect.bottom;
        }

        if (rect.left > 0
                && clampHorizontal) {
            deltaX = -rect.left;
        }

        if (rect.right < viewWidth
                && clampHorizontal) {
            deltaX = viewWidth - rect.right;
        }

        imageMatrix.postTranslate(deltaX, deltaY);
    }

    private boolean exceedsTouchSlop(float dx, float dy) {
        // Compares the straight-line distance of the move with the slop.
        return Math.sqrt((dx * dx) + (dy * dy)) >= touchSlop;
    }

    // Extra vertical offset for MainActivity's bars: the bars' height difference at the
    // minimum scale, shrinking linearly to zero at the fit-height scale.
    private int getAdjust() {
        int adjust = 0;
        if (context instanceof MainActivity) {
            // The offset applies only while the image's height at the initial fit-to-width scale
            // fits between the two bars; otherwise it is 0.
            if (scaledHeight <= getHeight()
                    - ((MainActivity) context).topBarLayout.getHeight()
                    - ((MainActivity) context).controlLinearLayout.getHeight()) {
                double initAdjust = ((MainActivity) context).topBarLayout.getHeight() - ((MainActivity) context).controlLinearLayout.getHeight();
                // Example: with bar heights 150 and 100, initAdjust is 50. With minScale 1.0 and
                // fitHeightScale 2.0, k is −50, so at scale 1.5 the offset is 25; the int cast
                // truncates fractions.
                double k = -initAdjust / (fitHeightScale - minScale);
                adjust = (int) (k * (getScale() - minScale) + initAdjust);
            }
        }
        return adjust;
    }
}
