/*
 * Lets the user draw freehand strokes over the image and exports the image with a caption banner.
 * While drawing mode is on, a touch builds currentPath. On release, a copy of that path and a
 * snapshot of the current paint are added to the parallel lists paths and paints, which onDraw
 * replays in order before the live stroke. A long press, posted on touch down and cancelled by any
 * move or release, asks the listener to toggle drawing mode. The caption is not drawn by onDraw;
 * getImageBitmap renders the view into a new bitmap and stamps the text banner there.
 */
package com.pelvonix.android.jottmessenger.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.pelvonix.android.jottmessenger.R;
import com.pelvonix.android.jottmessenger.util.CameraUtil;
import com.pelvonix.android.jottmessenger.util.ViewUtil;

import icepick.Icepick;
import icepick.Icicle;

import java.util.ArrayList;
import java.util.List;

public class DrawableImageView extends ImageView {

    /**
     * Callbacks from this view; didDraw and undidDraw receive the number of finished strokes after
     * the change.
     */
    public interface Listener {
        void didDraw(int drawCount);

        void undidDraw(int drawCount);

        void toggleDrawableMode();
    }

    @Icicle
    private List<Path> paths = new ArrayList<>();

    @Icicle
    private Path currentPath = new Path();

    /**
     * Parallel to paths: entry i styles stroke i, and every add, undo and clear touches both lists
     * so their sizes match.
     */
    @Icicle
    private List<Paint> paints = new ArrayList<>();

    private Listener listener;

    /**
     * Live paint for the stroke in progress; setColor changes only future strokes because each
     * finished stroke keeps its own copy.
     */
    private Paint drawPaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint textBgPaint = new Paint();

    private boolean drawable = false;
    /**
     * True from a drawable touch down until its release; onDraw shows currentPath only while it is
     * set.
     */
    private boolean drawing = false;

    private String mText = "";
    /**
     * Only the y value is read when exporting, where it sets the top edge of the caption banner.
     */
    private float[] textPosition = new float[2];

    public DrawableImageView(Context context) {
        super(context);
        init();
    }

    public DrawableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setDrawingCacheEnabled(true);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(16);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);

        textBgPaint.setAntiAlias(true);
        textBgPaint.setColor(Color.argb(60, 0, 0, 0));
        textBgPaint.setStyle(Paint.Style.FILL);

        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.font_size_medium));
    }

    public void setColor(int color) {
        drawPaint.setColor(color);
    }

    public void setText(String mText, float x, float y) {
        this.mText = mText;
        textPosition[0] = x;
        textPosition[1] = y;
        invalidate();
    }

    public void removeText() {
        this.mText = "";
        invalidate();
    }

    /**
     * Drops the newest stroke and its paint, then reports the remaining count; does nothing when
     * there are no strokes.
     */
    public void undo() {
        if (paths.size() > 0) {
            paths.remove(paths.size() - 1);
            paints.remove(paints.size() - 1);
            invalidate();
            if (listener != null) {
                listener.undidDraw(paths.size());
            }
        }
    }

    public boolean isUndoAvailable() {
        if (paths.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Resets strokes and caption but neither invalidates nor notifies the listener, so the screen
     * updates on the next redraw.
     */
    public void clearDraws() {
        paths.clear();
        paints.clear();
        currentPath = new Path();
        this.mText = "";
        this.drawing = false;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDrawable(boolean isDrawable) {
        this.drawable = isDrawable;
    }

    public boolean isDrawable() {
        return this.drawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int i = 0;
        for (Path path : paths) {
            // Relies on paths and paints having the same size, which is why strokes are always
            // added and removed in pairs.
            canvas.drawPath(path, paints.get(i++));
        }

        if (drawing) {
            canvas.drawPath(currentPath, drawPaint);
        }
    }

    final Handler handler = new Handler();

    // Fired on a long press to switch drawing mode on or off.
    Runnable mLongPressed = new Runnable() {
        public void run() {
            if (listener != null) {
                listener.toggleDrawableMode();
            }
        }
    };


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float eventX = event.getX();
        float eventY = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Posted in both modes, so a long press can switch drawing on as well as off.
                handler.postDelayed(mLongPressed, ViewConfiguration.getLongPressTimeout());
                if (isDrawable()) {
                    currentPath = new Path();
                    currentPath.moveTo(eventX, eventY);
                    drawing = true;
                } else {
                    // Returning true claims the gesture, so later move and up events still arrive
                    // and cancel the long-press timer.
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                handler.removeCallbacks(mLongPressed);
                if (isDrawable()) {
                    currentPath.lineTo(eventX, eventY);
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(mLongPressed);
                if (isDrawable()) {
                    // Copies are stored so that replacing currentPath or changing the colour later
                    // leaves saved strokes unchanged.
                    paths.add(new Path(currentPath));
                    paints.add(new Paint(drawPaint));
                    drawing = false;
                    if (listener != null) {
                        listener.didDraw(paths.size());
                    }
                } else {
                    return false;
                }
                break;
            default:
                return false;
        }

        invalidate();
        return true;
    }

    public Bitmap getImageBitmap() {
        Bitmap bmp = null;

        int width = getWidth(), height = getHeight();
        if (width > 0 && height > 0) {
            bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // Renders the image and all finished strokes into the bitmap before the caption is
            // added on top.
            draw(canvas);
            if (mText.length() > 0) {
                Rect bounds = new Rect();
                textPaint.getTextBounds(mText, 0, mText.length(), bounds);
                int h = bounds.height();
                int w = bounds.width();
                // Average glyph width, used to turn overflow pixels into a character count: w=300
                // over 10 characters gives 30, so a 95-pixel overflow drops 95/30 = 3 characters
                // from the end.
                int charWidth = w / mText.length();
                float y = textPosition[1];
                // The banner runs from y down past the text height plus 20dp, and the baseline
                // sits 10dp above its bottom edge.
                float bgHeight = y + h + CameraUtil.dpToPx(getContext(), 20);
                float fullTextViewWidth = ViewUtil.getDeviceWidth() - CameraUtil.dpToPx(getContext(), 20);
                float x = CameraUtil.dpToPx(getContext(), 10);
                int excessCharLength = 0;
                // Center text that fits; otherwise cut off the characters that overflow.
                if (w <= fullTextViewWidth) {
                    // Centres the text within the device width minus 20dp, offset by the 10dp
                    // margin: with 1060 pixels available and w=300, x grows by 380.
                    x += (fullTextViewWidth - w) / 2;
                } else {
                    int excessWidth = w - (int) fullTextViewWidth;
                    excessCharLength = excessWidth / charWidth;
                }
                canvas.drawRect(0, y, ViewUtil.getDeviceWidth(), bgHeight, textBgPaint);
                canvas.drawText(mText, 0, mText.length() - excessCharLength, x, bgHeight - CameraUtil.dpToPx(getContext(), 10), textPaint);
            }
        }

        return bmp;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Icepick bundles the annotated path and paint fields alongside the parent's saved state.
        return Icepick.saveInstanceState(this, super.onSaveInstanceState());
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(Icepick.restoreInstanceState(this, state));
    }
}
