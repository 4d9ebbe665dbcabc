/*
 * Turns a view into a draggable card that follows the finger, tilts by the distance dragged, and
 * on release is either thrown off or snapped back, reporting to a Listener. ACTION_DOWN must start
 * each gesture, because it records the down points, start position and touch region that the move
 * and up branches read. Each move reclassifies the swipe into state and reports progress in
 * pixels. On release, a drag beyond a third of the view's width completes with the last state, and
 * a shorter one resets the view and cancels.
 */
package com.pelvonix.android.jottmessenger.util;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class SuggestionsTouchListener implements View.OnTouchListener {
  /**
   * DownPT is view-local and DownRawPT is in screen coordinates; because the view itself moves,
   * only the raw pair measures total finger travel.
   */
  private PointF DownPT = new PointF(); // Record Mouse Position When Pressed Down
  private PointF DownRawPT = new PointF();
  private PointF StartPT = new PointF(); // Record Start Position of 'img'

  private float rotation = 0;
  private int screenWidth;
  private int screenHeight;

  public enum SWIPE_STATE {UNKNOW, LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, BOTTOM_TO_TOP}

  ;

  /**
   * Which sixth of the view the gesture began in: columns are thirds of the width, rows are halves
   * of the height.
   */
  enum TouchMode {TOP_LEFT, TOP_RIGHT, TOP_MIDDLE, BOTTOM_RIGHT, BOTTOM_MIDDLE, BOTTOM_LEFT}

  public interface Listener {
    void onSwipeProgress(SWIPE_STATE state, int progress);

    void onSwipeCancelled();

    void onSwipeComplete(SWIPE_STATE result);
  }

  private Listener listener;
  private TouchMode touchMode;
  private SWIPE_STATE state;

  public SuggestionsTouchListener() {
  }

  public SuggestionsTouchListener(int screenWidth, int screenHeight, Listener listener) {
    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight;
    this.listener = listener;
  }

  private TouchMode getMode(View v, MotionEvent event) {
    float width = v.getWidth() / 3;
    float height = v.getHeight() / 2;

    TouchMode mode;

    float x = event.getX();
    float y = event.getY();

    // A point exactly on a boundary, such as x equal to width or y equal to height, fails every
    // strict comparison and becomes BOTTOM_MIDDLE.
    if (y < height && x < width) {
      mode = TouchMode.TOP_LEFT;
    } else if (y < height && x > width * 2) {
      mode = TouchMode.TOP_RIGHT;
    } else if (y > height && x > width * 2) {
      mode = TouchMode.BOTTOM_RIGHT;
    } else if (y > height && x < width) {
      mode = TouchMode.BOTTOM_LEFT;
    } else if (y < height && x > width && x < width * 2) {
      mode = TouchMode.TOP_MIDDLE;
    } else {
      mode = TouchMode.BOTTOM_MIDDLE;
    }
    return mode;
  }

  boolean swipeLetfToRight = false;

  @Override
  public boolean onTouch(View v, MotionEvent event) {

    v.bringToFront();

    int eid = event.getAction();
    switch (eid) {
      case MotionEvent.ACTION_DOWN:
        DownPT = new PointF(event.getX(), event.getY());
        DownRawPT = new PointF(event.getRawX(), event.getRawY());
        StartPT = new PointF(v.getX(), v.getY());
        touchMode = getMode(v, event);
        state = SWIPE_STATE.UNKNOW;
        break;

      case MotionEvent.ACTION_UP:
        float width = v.getWidth() / 3;
        float height = v.getHeight() / 2;

        // Both axes are compared against a third of the width, so on a 300 px wide view a release
        // 101 px away in x or y completes the swipe.
        if (Math.abs(DownRawPT.x - event.getRawX()) > width
            || Math.abs(DownRawPT.y - event.getRawY()) > width) {
          v.setTranslationX(screenWidth);
          v.setTranslationY(screenHeight);
          listener.onSwipeComplete(state);
        } else {
          rotation = 0;
          v.setTranslationX(0);
          v.setTranslationY(0);
          v.setRotation(rotation);
          listener.onSwipeCancelled();
        }
        break;

      case MotionEvent.ACTION_MOVE:
        // calculate distance transfer
        PointF mv = new PointF(event.getX() - DownPT.x, event.getY() - DownPT.y);
        // move to this position
        v.setX((int) (StartPT.x + mv.x));
        v.setY((int) (StartPT.y + mv.y));
        // getX and getY are relative to the view, so after the view moves the finger is back near
        // DownPT; each move therefore adds only the motion since the last event, and StartPT
        // accumulates the position.
        StartPT = new PointF(v.getX(), v.getY());
        setRotation(v, event);
        break;
    }

    // Returning true claims the gesture, so the later move and up events keep arriving here.
    return true;
  }

  /**
   * Tilts the view by the raw distance divided by 50, in degrees, and picks the swipe state; for
   * example, 150 px to the right gives a 3 degree tilt and LEFT_TO_RIGHT.
   */
  private void setRotation(View v, MotionEvent event) {
    swipeLetfToRight = DownRawPT.x - event.getRawX() < 0 ? true : false; // -ve for right
    boolean swipeDown = DownRawPT.y - event.getRawY() < 0 ? true : false;

    float yRang = Math.abs(event.getRawY() - DownRawPT.y);
    float xRang = Math.abs(event.getRawX() - DownRawPT.x);

    float angleX = (Math.abs(DownRawPT.x - event.getRawX()) / 50);
    float angleY = (Math.abs(DownRawPT.y - event.getRawY()) / 50);

    // A downward swipe overrides the start region when vertical travel exceeds three times
    // horizontal travel; 90 px down and 20 px across qualifies, since 90 > 60.
    if (swipeDown && (yRang > xRang * 3)) {
      v.setRotation(angleY);
      state = SWIPE_STATE.TOP_TO_BOTTOM;
      listener.onSwipeProgress(state, (int) Math.abs(DownRawPT.y - event.getRawY()));
    } else {
      switch (touchMode) {

        case TOP_LEFT:
        case TOP_RIGHT:
        case TOP_MIDDLE:
        case BOTTOM_RIGHT:
        case BOTTOM_LEFT:
          if (swipeLetfToRight) {
            v.setRotation(angleX);
            state = SWIPE_STATE.LEFT_TO_RIGHT;
          } else {
            // 360 minus the angle tilts the view by the same amount the other way.
            v.setRotation(360 - angleX);
            state = SWIPE_STATE.RIGHT_TO_LEFT;
          }
          listener.onSwipeProgress(state, (int) Math.abs(DownRawPT.x - event.getRawX()));
          break;

        // Drags that start in the bottom middle tilt opposite to the other regions for the same
        // horizontal direction.
        case BOTTOM_MIDDLE:
          if (swipeDown && (yRang > xRang * 3)) {
            v.setRotation(angleY);
            state = SWIPE_STATE.TOP_TO_BOTTOM;
            listener.onSwipeProgress(state, (int) Math.abs(DownRawPT.x - event.getRawX()));
          } else {
            if (swipeLetfToRight) {
              v.setRotation(360 - angleX);
              state = SWIPE_STATE.LEFT_TO_RIGHT;
            } else {
              v.setRotation(angleX);
              state = SWIPE_STATE.RIGHT_TO_LEFT;
            }
            listener.onSwipeProgress(state, (int) Math.abs(DownRawPT.x - event.getRawX()));
          }
          break;
      }
    }
  }
}
