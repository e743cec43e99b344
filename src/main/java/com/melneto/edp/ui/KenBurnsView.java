/*
 * Plays a slideshow of drawables in which each image slowly pans and zooms while fading in over
 * the one before. onDraw drives everything: each frame it calls postNextAnimationFrame, which
 * starts the next image once duration minus overlap has passed, then draws every queued image and
 * finally the overlay. Images come from the images array attribute or addDrawable and are taken in
 * cyclic order by next(). Each image gets the next pan direction and its own animation set.
 * mCurrentIndex is shared by next(), setCurrentIndex and the saved state, and the listener is told
 * the new index each time an image starts.
 */
package com.melneto.edp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import com.melneto.edp.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class KenBurnsView extends View {

    private final static String KEY_SUPER = "super";
    private final static String KEY_CURRENT_INDEX = "current";

    private Drawable mOverlayDrawable;

    /**
     * nextDirection steps three ordinals at a time, so the order of these constants sets the order
     * of the pans.
     */
    private enum Direction {
        UP, RIGHT, DOWN, LEFT, LEFT_UP, LEFT_DOWN, RIGHT_UP, RIGHT_DOWN
    }

    public interface onImageChangedListener {
        void onImageChanged(int index);
    }

    private onImageChangedListener mImageChangedListener;

    private ArrayList<Drawable> mDrawables = new ArrayList<>(5);

    /**
     * -1 means no image has started yet, so the first next() lands on 0.
     */
    private int mCurrentIndex = -1;
    /**
     * Wall-clock time in milliseconds at which the newest image started; 0 makes the next frame
     * start an image at once.
     */
    private long mLastFrame;
    /**
     * mDuration is how long each image pans and zooms. mOverlap is its fade-in time and how early
     * the next image starts. With the defaults a new image starts every 8000 ms, so two images
     * share the screen for about 2000 ms.
     */
    private int mDuration = 10000;
    private int mOverlap = 2000;
    private Direction mCurrentDirection = Direction.UP;
    /**
     * Images still animating, oldest first; onDraw paints them in this order, so the newest is
     * drawn on top.
     */
    private LinkedList<KenBurnsImage> mDrawingQueue = new LinkedList<>();

    public KenBurnsView(Context context) {
        super(context);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public KenBurnsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    public void setOverlayDrawable(Drawable overlayDrawable) {
        mOverlayDrawable = overlayDrawable;
        // A view already laid out gets no onSizeChanged, so the bounds are set here too.
        if (mOverlayDrawable != null) {
            mOverlayDrawable.setBounds(0, 0, getWidth(), getHeight());
        }
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    public void setCurrentIndex(int index) {
        // Stores the index before the requested one, because the next frame calls next() before
        // drawing. For example, index 0 with 5 images stores 4, and next() returns 0. Needs at
        // least one drawable, or the modulo divides by zero. Clearing the queue drops any images
        // still on screen, and the cleared frame time lets the next frame start the requested
        // image at once.
        mCurrentIndex = (index - 1 + mDrawables.size()) % mDrawables.size();
        mDrawingQueue.clear();
        mLastFrame = 0;
        invalidate();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        // onRestoreInstanceState casts the state back to a Bundle and reads these two keys, so
        // both methods must keep this shape.
        state.putInt(KEY_CURRENT_INDEX, mCurrentIndex);
        state.putParcelable(KEY_SUPER, super.onSaveInstanceState());
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle restore = (Bundle) state;
        // setCurrentIndex stores the saved index minus one, so the view resumes on the image it
        // was showing. A view whose images are added later has none to index yet and starts from
        // the first.
        if (hasImages()) {
            setCurrentIndex(restore.getInt(KEY_CURRENT_INDEX));
        }
        super.onRestoreInstanceState(restore.getParcelable(KEY_SUPER));
    }

    /**
     * Drawables that fail to load are logged and skipped, so indices count only the loaded images.
     */
    private void applyAttributes(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.KenBurnsView, 0, 0);
        // The images attribute is an array resource of drawables. The array is not loaded in the
        // layout editor.
        int arrayResourceId = ta.getResourceId(R.styleable.KenBurnsView_images, 0);
        if (arrayResourceId != 0 && !isInEditMode()) {
            TypedArray drawables = getResources().obtainTypedArray(arrayResourceId);
            int size = drawables.length();
            for (int i = 0; i < size; i++) {
                Drawable image = drawables.getDrawable(i);
                if (image != null) {
                    mDrawables.add(image);
                } else {
                    Log.d("SlideShow", "Unable to load drawable " + drawables.getResourceId(i, 0));
                }
            }
            drawables.recycle();
        }
        mOverlayDrawable = ta.getDrawable(R.styleable.KenBurnsView_overlay);
        ta.recycle();
    }


    /**
     * Valid only after the first image has started; while the index is still -1 the list lookup
     * throws.
     */
    public Drawable getCurrentDrawable() {
        return mDrawables.get(mCurrentIndex);
    }

    /**
     * Advances cyclically: with 3 images, index 2 becomes 0. Needs at least one drawable, or the
     * modulo divides by zero.
     */
    public Drawable next() {
        mCurrentIndex++;
        mCurrentIndex %= mDrawables.size();
        return mDrawables.get(mCurrentIndex);
    }

    public void onImageChanged() {
        if (mImageChangedListener != null) {
            mImageChangedListener.onImageChanged(mCurrentIndex);
        }
    }

    public void addDrawable(Drawable drawable) {
        mDrawables.add(drawable);
        // The redraw runs onDraw, which starts the slideshow once an image exists.
        invalidate();
    }

    public void setImageChangedListener(onImageChangedListener imageChangedListener) {
        mImageChangedListener = imageChangedListener;
    }

    public boolean hasImages() {
        return mDrawables.size() > 0;
    }

    /**
     * Starts a new image once more than mDuration - mOverlap ms have passed, 8000 by default. A
     * cleared mLastFrame of 0 passes at once. The next redraw is scheduled on every call, every 33
     * ms (1000 / 30 in integers), even with no images, so the loop keeps running.
     */
    private void postNextAnimationFrame() {
        if (System.currentTimeMillis() - mLastFrame > mDuration - mOverlap && hasImages()) {
            mLastFrame = System.currentTimeMillis();
            addNextImage();
            onImageChanged();
        }
        postInvalidateDelayed(1000 / 30);
    }

    private void addNextImage() {
        KenBurnsImage kenBurnsImage = new KenBurnsImage(next(), nextDirection());
        mDrawingQueue.add(kenBurnsImage);
        kenBurnsImage.start(mDuration);
    }

    private Direction nextDirection() {
        // Adding 3 modulo 8 visits all eight directions before repeating. Starting from UP the
        // order is LEFT, RIGHT_UP, RIGHT, LEFT_UP, RIGHT_DOWN, DOWN, LEFT_DOWN, UP.
        mCurrentDirection = Direction.values()[(mCurrentDirection.ordinal() + 3) % Direction.values().length];
        return mCurrentDirection;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Runs before drawing, so an image queued on this frame is drawn on this same frame.
        postNextAnimationFrame();
        Iterator<KenBurnsImage> iterator = mDrawingQueue.iterator();
        while (iterator.hasNext()) {
            KenBurnsImage image = iterator.next();
            if (!image.draw(canvas)) {
                // Removing through the iterator drops an image whose animation has ended without
                // breaking the loop.
                iterator.remove();
            }
        }
        if (mOverlayDrawable != null) {
            // Drawn last, so the overlay stays above every image.
            mOverlayDrawable.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mOverlayDrawable != null) {
            mOverlayDrawable.setBounds(0, 0, w, h);
        }
    }

    /**
     * One image in the slideshow, holding its own pan direction and its own animation.
     */
    private class KenBurnsImage {
        private final float mScaleAmount = 0.05f;
        /**
         * The view is enlarged by this fraction per axis, and the pan moves by at most the same
         * amount, so the image always covers the view.
         */
        private final float mMoveRatio = 0.07f;
        private Drawable mDrawable;
        private Direction mDirection;
        /**
         * All three animations read this in prepareAnimation, so setInterpolator only has an
         * effect if it is called before start().
         */
        private Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
        private Animation mAnimation;

        public KenBurnsImage(Drawable drawable, Direction direction) {
            mDrawable = drawable;
            mDirection = direction;
        }

        public void setInterpolator(Interpolator interpolator) {
            mInterpolator = interpolator;
        }

        /**
         * Returns false once the animation has ended. start() must have run first. concat adds
         * the animation to the canvas matrix, so the view's own offset is kept.
         */
        public boolean draw(Canvas canvas) {
            long currentTime = System.currentTimeMillis();
            boolean isRunning = false;
            Matrix matrix = new Matrix();
            Transformation t = new Transformation();
            // Fills t with the combined translate, scale and alpha of the set at the current time.
            // Once the set has ended it returns false and the image is no longer drawn.
            if (mAnimation.getTransformation(currentTime, t)) {
                matrix.postConcat(t.getMatrix());
                mDrawable.setAlpha((int) (255 * t.getAlpha()));
                canvas.save();
                canvas.concat(matrix);
                mDrawable.draw(canvas);
                canvas.restore();
                isRunning = true;
            }
            return isRunning;
        }

        public void start(long duration) {
            // The measured view size is read now, so an image started before layout gets a
            // zero-sized area.
            mAnimation = prepareAnimation(duration);
            mAnimation.start();
        }

        private Animation prepareAnimation(long duration) {

            // false lets each child animation keep its own duration and interpolator.
            AnimationSet set = new AnimationSet(false);
            float fromXDelta = 0;
            float toXDelta = 0;
            float fromYDelta = 0;
            float toYDelta = 0;

            // Example: a 1000x600 view gives moves of 70x42 and a desired area of 1070x642. A
            // 2000x1000 drawable, with ratio 2, gets bounds max(1070, 642*2) by max(642, 1070/2),
            // which is 1284x642: it keeps its shape and covers the area.
            float translateXAmount = getMeasuredWidth() * mMoveRatio;
            float translateYAmount = getMeasuredHeight() * mMoveRatio;
            float desiredWidth = getMeasuredWidth() + translateXAmount;
            float desiredHeight = getMeasuredHeight() + translateYAmount;
            float ratio = (float) mDrawable.getIntrinsicWidth() / mDrawable.getIntrinsicHeight();
            // An intrinsic width of 0 gives a ratio of 0, and the bounds are then left unchanged.
            if (ratio != 0) {
                mDrawable.setBounds(0, 0, (int) Math.max(desiredWidth, desiredHeight * ratio), (int) Math.max(desiredHeight, desiredWidth / ratio));
            }

            // Diagonal pans divide each axis by √2, so in a square view they travel the same
            // distance as a straight pan.
            float sqrtTwo = (float) Math.sqrt(2);
            switch (mDirection) {
                // Every offset is zero or negative, so the image's left and top edges never move
                // past the view's edges. LEFT ends at -70 and RIGHT starts at -70 and returns to
                // 0.
                case LEFT:
                    toXDelta = -translateXAmount;
                    break;
                case RIGHT:
                    fromXDelta = -translateXAmount;
                    break;
                case UP:
                    toYDelta = -translateYAmount;
                    break;
                case DOWN:
                    fromYDelta = -translateYAmount;
                    break;
                case LEFT_DOWN:
                    toXDelta = -translateXAmount / sqrtTwo;
                    fromYDelta = -translateYAmount / sqrtTwo;
                    break;
                case LEFT_UP:
                    toXDelta = -translateXAmount / sqrtTwo;
                    toYDelta = -translateYAmount / sqrtTwo;
                    break;
                case RIGHT_DOWN:
                    fromXDelta = -translateXAmount / sqrtTwo;
                    fromYDelta = -translateYAmount / sqrtTwo;
                    break;
                case RIGHT_UP:
                    fromXDelta = -translateXAmount / sqrtTwo;
                    toYDelta = -translateYAmount / sqrtTwo;
                    break;
            }
            TranslateAnimation translateAnimation = new TranslateAnimation(
                    fromXDelta, toXDelta, fromYDelta, toYDelta);
            translateAnimation.setDuration(duration);
            translateAnimation.setInterpolator(mInterpolator);
            translateAnimation.initialize((int) (desiredWidth), (int) (desiredHeight),
                    (int) (desiredWidth), (int) (desiredHeight));

            // Zooms from 1 to 1.05 about the centre of the drawable's bounds; for 1284x642 the
            // pivot is (642, 321).
            ScaleAnimation scaleAnimation = new ScaleAnimation(
                    1, (mScaleAmount + 1),
                    1, (mScaleAmount + 1),
                    mDrawable.getBounds().width() / 2,
                    mDrawable.getBounds().height() / 2);
            scaleAnimation.setInterpolator(mInterpolator);
            scaleAnimation.setDuration(duration);

            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            // Fades in over mOverlap rather than the full duration, while the previous image still
            // shows underneath.
            alphaAnimation.setDuration(mOverlap);
            alphaAnimation.setInterpolator(mInterpolator);

            set.addAnimation(translateAnimation);
            set.addAnimation(scaleAnimation);
            set.addAnimation(alphaAnimation);
            return set;
        }
    }
}
