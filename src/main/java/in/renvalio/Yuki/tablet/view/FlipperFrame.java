/*
 * Wraps an AdFling slideshow with a row of page dots in its lower right corner. setImageUrls hands
 * the URLs to the AdFling and builds one dot per URL, with the first one highlighted. The
 * view-switch listener then highlights the dot that matches the current position. startFlipping
 * and stopFlipping pass through to the AdFling.
 */
package in.renvalio.Yuki.tablet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import in.renvalio.Yuki.tablet.R;
import in.renvalio.peterson.misc.DensityUtil;

import org.taptwo.android.widget.AdFling;
import org.taptwo.android.widget.OnAdClick;
import org.taptwo.android.widget.ViewFlow;

public class FlipperFrame extends RelativeLayout {
  private AdFling fling;
  ImageView[] dotImgs;
  LinearLayout dotContainer;
  private Context context;

  public FlipperFrame(Context context) {
    super(context);
    init(context);
  }

  public FlipperFrame(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public FlipperFrame(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  /**
   * Delegates to the AdFling created in init, which every constructor calls, so it can be set any
   * time after construction.
   */
  public void setOnAdClick(OnAdClick onAdClick) {
    fling.setOnAdClick(onAdClick);
  }

  private void init(Context context) {
    this.context = context;
    // The slideshow fills the frame except for a 2-pixel bottom margin, where a 1-pixel
    // transparent line is pinned.
    RelativeLayout.LayoutParams lap = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
          LayoutParams.MATCH_PARENT);
    lap.setMargins(0, 0, 0, 2);
    fling = new AdFling(context);
    addView(fling, lap);
    RelativeLayout.LayoutParams imglp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
          1);
    imglp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    View bottomLine = new View(getContext());
    bottomLine.setBackgroundColor(context.getResources()
          .getColor(android.R.color.transparent));
    addView(bottomLine, imglp);

    // The dot row is 25 pixels tall, pinned to the bottom and right-aligned, with 20 pixels of
    // right margin and 5 of bottom margin; these are raw pixels, while the dots themselves are
    // 8dp.
    RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
          25);
    rlp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
    rlp1.setMargins(0, 0, 20, 5);
    dotContainer = new LinearLayout(context);
    dotContainer.setOrientation(LinearLayout.HORIZONTAL);
    dotContainer.setGravity(Gravity.RIGHT);
    addView(dotContainer, rlp1);

    fling.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
      @Override
      public void onSwitched(View view, int position) {
        // Before setImageUrls runs there are no dots and switches are ignored; the loop stops at
        // the first empty slot.
        if (dotImgs != null) {
          for (int i = 0; i < dotImgs.length; i++) {
            if (dotImgs[i] == null) {
              break;
            }
            if (position == i) {
              dotImgs[i].setImageResource(R.drawable.orange_round_btn);
            } else {
              dotImgs[i].setImageResource(R.drawable.white_round_btn);
            }
          }
        }
      }
    });
  }

  public void setImageUrls(String[] items) {
    // Old dots are removed before the array is replaced, so calling this again rebuilds the
    // indicator; three URLs give three dots, the first one orange.
    dotContainer.removeAllViewsInLayout();
    dotImgs = new ImageView[items.length];
    LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
          DensityUtil.dip2px(context, 8), DensityUtil.dip2px(context, 8));
    ip.setMargins(4, 3, 4, 3);
    fling.setResourceBitmap(items);
    int count = items.length;
    for (int i = 0; i < count; i++) {
      dotImgs[i] = new ImageView(context);
      dotImgs[i].setScaleType(ImageView.ScaleType.FIT_XY);
      dotImgs[i].setLayoutParams(ip);
      if (i == 0) {
        dotImgs[i].setImageResource(R.drawable.orange_round_btn);
      } else {
        dotImgs[i].setImageResource(R.drawable.white_round_btn);
      }
      dotContainer.addView(dotImgs[i], ip);
    }
  }

  public void startFlipping() {
    if (fling != null) {
      fling.startFlipping();
    }
  }

  public void stopFlipping() {
    if (fling != null) {
      fling.stopFlipping();
    }
  }

}
