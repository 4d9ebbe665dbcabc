/*
 * Draws a circular group avatar with optional overlays, delegating all geometry, paints and
 * bitmaps to one GroupCircleHelper. init loads the count format string, shim label, typeface and
 * XML attributes into the helper. calculate has the helper compute its points from the container
 * size, scale and the inherited one-dp value, and draw reads those points, so calculate must run
 * before draw. Drawing uses two canvas states: the main circle, shim arc with its label and the
 * right count badge go under the shader matrix, then the selected mark and the left mute badge go
 * without it.
 */
package com.ixsatro.android.commonlibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;

import com.ixsatro.android.commonlibrary.R;

public class GroupImageShader extends ShaderHelper {
    /**
     * Sole holder of the layout state; init, calculate and draw all read or write this one
     * instance, and getGroupCircleHelper exposes it so callers can change counts or flags between
     * draws.
     */
    private GroupCircleHelper mGroupCircleHelper = new GroupCircleHelper();

    @Override
    public void init(Context context, AttributeSet attrs, int defStyle) {
        // The base setup runs first so inherited state is ready before the helper is configured.
        super.init(context, attrs, defStyle);
        mGroupCircleHelper.setTripleDigitsCount(
                context.getString(R.string.triple_digits_count));
        mGroupCircleHelper.setShimmedText(context.getString(R.string.admin));
        mGroupCircleHelper.setTypeface(Typeface.createFromAsset(context.getAssets(),
                "fonts/ProximaNova-LightIt.otf"));
        // Load attributes
        if (attrs != null) {
            // Styled attributes are read only when XML attributes were supplied; a shader built
            // with null attrs keeps the helper's own defaults for these values.
            final TypedArray a = context.obtainStyledAttributes(
                    attrs, R.styleable.GroupCirCleImageView, defStyle, 0);
            // A missing size attribute is passed on as -1, not 0, so the helper receives -1
            // whenever the XML omits the size.
            mGroupCircleHelper.setCountTextSize(a.getDimensionPixelSize(
                    R.styleable.GroupCirCleImageView_countTextSize, -1));
            mGroupCircleHelper.setShimTextSize(a.getDimensionPixelSize(
                    R.styleable.GroupCirCleImageView_shimmedTextSize, -1));
            mGroupCircleHelper.setTextSizeStatic(a.getBoolean(
                    R.styleable.GroupCirCleImageView_textSizeStatic, false));
            mGroupCircleHelper.setLeftBottomDrawable(a.getDrawable(
                    R.styleable.GroupCirCleImageView_leftDrawable));
            mGroupCircleHelper.setSelectedDrawable(a.getDrawable(
                    R.styleable.GroupCirCleImageView_selectedDrawable));
            // The TypedArray is recycled only after every value has been copied into the helper.
            a.recycle();
        }
    }

    @Override
    public void draw(Canvas canvas, Paint imagePaint, Paint borderPaint) {
// ----------For main Circle
        canvas.save();
        // Under the shader matrix the helper's image-space points map onto the view, so the
        // circle, arc, label and badge need no manual scaling here.
        canvas.concat(matrix);
        canvas.drawCircle(mGroupCircleHelper.getImageCenter().x, // image center
                mGroupCircleHelper.getImageCenter().y,
                mGroupCircleHelper.getMainCircleImageRadius(),
                imagePaint);
        //Shim circle
        if (mGroupCircleHelper.shouldShowShimmedText()) {
            // Android measures angles clockwise from three o'clock, so a 120-degree sweep starting
            // at 30 covers 30 to 150 degrees, the lower part of the shim oval; useCenter false
            // draws only the arc.
            canvas.drawArc(mGroupCircleHelper.getShimRectF(), 30, 120, false,
                    mGroupCircleHelper.getShimBackgroundPaint());
            canvas.drawText(getGroupCircleHelper().getShimmedText(),
                    mGroupCircleHelper.getTextCenter().x,
                    mGroupCircleHelper.getTextCenter().y,
                    mGroupCircleHelper.getShimmedTextPaint());
        }
        // The count badge is drawn inside the matrixed state, after the shim, so it sits on top of
        // both the image and the shim band.
        if (mGroupCircleHelper.shouldShowCounts()) {
            drawRightCount(canvas);
        }
        // Restoring drops the shader matrix and the new save gives the selected mark and mute
        // badge a fresh state that the final restore discards.
        canvas.restore();
        canvas.save();
        Log.d("groupChatReady", "if(mGroupCircleHelper.shouldShowSelected()) { called");
        if( mGroupCircleHelper.shouldShowSelected() )
        {
            // The selected mark must come before drawLeftMute, which concatenates the helper's
            // matrix into this same canvas state; swapping the two calls would draw the mark
            // through that matrix too.
            drawCenterSelectedMark(canvas);
        }
        if( mGroupCircleHelper.shouldShowMute() )
            drawLeftMute( canvas );

        canvas.restore();
    }

    @Override
    public void reset() {

    }

    @Override
    public void calculate(int bitmapWidth, int bitmapHeight, float containerWidth, float containerHeight,
                          float scale, float translateX, float translateY) {
        Log.d("zzzz", "containerHeight" + containerHeight);
        Log.d("groupChatReady", "calculate{ called");
        // Only the container size, scale and one-dp value feed the helper; the bitmap size and
        // translation arguments are not used here.
        mGroupCircleHelper.generatePoints(containerWidth, containerHeight, scale, oneDpValue);
    }


    public GroupCircleHelper getGroupCircleHelper() {
        return mGroupCircleHelper;
    }


    /**
     * Draws the badge background chosen by the helper's mode, then the count text, which is drawn
     * for every mode, including one that matches no case and so gets no background.
     */
    private void drawRightCount(Canvas canvas) {
        switch (mGroupCircleHelper.getMode()) {
            // DOUBLE_DIGITS falls through to TRIPLE_DIGITS, so both modes share the rectangular
            // outline and fill paths.
            case DOUBLE_DIGITS:
            case TRIPLE_DIGITS:
                canvas.drawPath(mGroupCircleHelper.getRightRectangularPath(),
                        mGroupCircleHelper.getRightCirclePaint());
                canvas.drawPath(mGroupCircleHelper.getRightRectangularCountPath(),
                        mGroupCircleHelper.getRightCircleCountPaint());
                break;
            case CIRCLE:
                // Two circles share one center: the outer one at the right circle radius with the
                // circle paint, and the inner one at the paint radius with the count paint, so the
                // gap between the radii shows as a ring.
                canvas.drawCircle(mGroupCircleHelper.getRightCircleCenter().x,
                        mGroupCircleHelper.getRightCircleCenter().y,
                        mGroupCircleHelper.getRightCircleRadius(),
                        mGroupCircleHelper.getRightCirclePaint());
                canvas.drawCircle(mGroupCircleHelper.getRightCircleCenter().x,
                        mGroupCircleHelper.getRightCircleCenter().y,
                        mGroupCircleHelper.getRightCirclePaintRadius(),
                        mGroupCircleHelper.getRightCircleCountPaint());
                break;
        }

        canvas.drawText(mGroupCircleHelper.getCount(),
                mGroupCircleHelper.getCountCenter().x,
                mGroupCircleHelper.getCountCenter().y,
                mGroupCircleHelper.getRightCountTextPaint());
    }

    private void drawLeftMute(Canvas canvas) {
        // The helper's matrix stays concatenated until the restore in draw, and the concatenation
        // happens even when the null check below skips drawing.
        canvas.concat(mGroupCircleHelper.getMatrix());
        if (mGroupCircleHelper.getLeftCircleCenter() != null) {
            // Every coordinate is divided by the sub-circle scale; the ring is 2 dp wider than the
            // sub-circle, so radius 10 px, one dp 3 px and scale 2 give (10 + 6) / 2 = 8.
            canvas.drawCircle(
                    mGroupCircleHelper.getLeftCircleCenter().x / mGroupCircleHelper.getSubCircleScale(),
                    mGroupCircleHelper.getLeftCircleCenter().y / mGroupCircleHelper.getSubCircleScale(),
                    (mGroupCircleHelper.getSubCircleRadius() + oneDpValue * 2) / mGroupCircleHelper.getSubCircleScale(),
                    mGroupCircleHelper.getLeftCirclePaint());

            // The bitmap's left edge is fixed at 5 dp and its top lines up with the sub-circle's
            // top (center y minus radius), both divided by the same scale.
            canvas.drawBitmap(mGroupCircleHelper.getBitmap(),
                    5 * oneDpValue / mGroupCircleHelper.getSubCircleScale(),//left
                    (mGroupCircleHelper.getLeftCircleCenter().y
                            - mGroupCircleHelper.getSubCircleRadius()) / mGroupCircleHelper.getSubCircleScale(),
                    null);
        }
    }

    private void drawCenterSelectedMark(Canvas canvas) {
        // The shader matrix is no longer applied here, so image-space values are multiplied by the
        // main circle scale by hand; center (50, 50) with scale 2 is drawn at (100, 100).
        canvas.drawCircle(
                mGroupCircleHelper.getImageCenter().x * mGroupCircleHelper.getMainCircleScale(),
                mGroupCircleHelper.getImageCenter().y * mGroupCircleHelper.getMainCircleScale(),
                mGroupCircleHelper.getMainCircleImageRadius() * mGroupCircleHelper.getMainCircleScale(),
                mGroupCircleHelper.getSelectedPaint());

        // Without a selected point only the overlay circle is drawn and the bitmap is skipped.
        if(mGroupCircleHelper.getSelectedPointF() != null)
        {
            Log.d("groupChatReady", "drawCenterSelectedMark  called");
            canvas.drawBitmap(mGroupCircleHelper.getSelectedBitmap(),
                    mGroupCircleHelper.getSelectedPointF().x,
                    mGroupCircleHelper.getSelectedPointF().y, null);
        }
    }

}
