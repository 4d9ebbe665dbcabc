/*
 * Base fragment that stops the activity window from taking touches while a custom transition
 * animator runs. With nextAnim 0 the framework default is returned unchanged. Otherwise the
 * animator resource is loaded, and a listener sets FLAG_NOT_TOUCHABLE when it starts and clears it
 * when it ends.
 */
package com.pelvonix.android.jottmessenger.fragment.base;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Fragment;
import android.view.WindowManager;

public abstract class AbstractBaseFragment extends Fragment {

  @Override
  public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
    Animator result;
    if (nextAnim == 0) {
      result = super.onCreateAnimator(transit, enter, nextAnim);
    } else {
      result = AnimatorInflater.loadAnimator(getActivity(), nextAnim);
      if (result != null) {
        result.addListener(new Animator.AnimatorListener() {

          @Override
          public void onAnimationStart(Animator animator) {
            // Passing the flag as its own mask changes only FLAG_NOT_TOUCHABLE and leaves the
            // other window flags as they were.
            getActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
          }

          @Override
          public void onAnimationEnd(Animator animator) {
            getActivity().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
          }

          @Override
          public void onAnimationCancel(Animator animator) {
            // do nothing
          }

          @Override
          public void onAnimationRepeat(Animator animator) {
            // do nothing
          }
        });
      }
    }
    return result;
  }
}
