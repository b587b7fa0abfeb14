package in.renvalio.Yuki.tablet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root layout that reports the soft keyboard. With adjustResize the window shrinks when the
 * keyboard shows and grows back when it hides, so a change in height tells the state.
 */
public class KeyboardLayout extends RelativeLayout {
  public static final int KEYBOARD_STATE_HIDE = -2;
  public static final int KEYBOARD_STATE_SHOW = -3;

  private onKybdsChangeListener listener;

  public KeyboardLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnkbdStateListener(onKybdsChangeListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The first size (oldh 0) is the initial layout, not a keyboard change.
    if (listener == null || oldh == 0) {
      return;
    }
    if (h < oldh) {
      listener.onKeyBoardStateChange(KEYBOARD_STATE_SHOW);
    } else if (h > oldh) {
      listener.onKeyBoardStateChange(KEYBOARD_STATE_HIDE);
    }
  }

  public interface onKybdsChangeListener {
    void onKeyBoardStateChange(int state);
  }
}
