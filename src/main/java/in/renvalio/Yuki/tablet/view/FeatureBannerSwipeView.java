/*
 * Lays banner images side by side in a row: the focused banner is shown wide and opaque, and the
 * others share a narrower strip at half opacity. setBanners stores the items and builds the views.
 * Tapping the focused banner opens its URL through the application. Tapping any other banner makes
 * it focused, and repaint then lays out the existing image views again with the new widths.
 */
package in.renvalio.Yuki.tablet.view;

import android.animation.AnimatorSet;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import in.renvalio.Yuki.tablet.YukiApplication;
import in.renvalio.Yuki.tablet.data.Activity;
import in.renvalio.Yuki.tablet.data.FeatureBannerItem;
import in.renvalio.peterson.misc.DensityUtil;

import java.util.ArrayList;
import java.util.List;

public class FeatureBannerSwipeView extends RelativeLayout {
  private FeatureBannerItem[] banners;
  private int currentIndex;
  private int focusWidth;
  private int width;
  private List<ImageView> bannerViews;
  private List<AnimatorSet> bannerAnimators;
  private int bannerCount;
  private Activity activity;

  public FeatureBannerSwipeView(Context context) {
    super(context);
  }

  public FeatureBannerSwipeView(Context context, AttributeSet attrs, Activity activity) {
    super(context, attrs);
    this.activity = activity;
  }

  public FeatureBannerSwipeView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void init() {
    currentIndex = 0;
    bannerViews = new ArrayList<ImageView>();
    bannerAnimators = new ArrayList<AnimatorSet>();
    // The focused width is half of the screen width minus 20dp, and each other banner gets that
    // width divided by their count. For example, 1080 pixels at density 2 with four banners gives
    // 520 for the focused one and 173 for each other.
    focusWidth = (getContext().getResources().getDisplayMetrics().widthPixels - DensityUtil.dip2px(getContext(), 20)) / 2;
    for (int i = 0; i < bannerCount; i++) {
      ImageView image = new ImageView(getContext());
      bannerViews.add(image);
      // Ids start at 1 and each image is placed right of the view with id i, which is the previous
      // image, so the images chain from left to right.
      image.setId(i + 1);
      Picasso.with(getContext()).load(banners[i].getImageUrl()).into(image);
      RelativeLayout.LayoutParams lapNarrow = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
      lapNarrow.addRule(RelativeLayout.RIGHT_OF, i);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      if (i == currentIndex) {
        lapNarrow.width = focusWidth;
      } else {
        lapNarrow.width = focusWidth / (bannerCount - 1);
        image.setAlpha(0.5f);
      }
      // Margins are raw pixels, leaving a 2-pixel gap to the right of and below each image.
      lapNarrow.setMargins(0, 0, 2, 2);
      addView(image, lapNarrow);
      final int index = i;
      // tapping the focused banner opens it, tapping another one moves the focus
      image.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (index == currentIndex) {
            YukiApplication.getInstance().openUrl(banners[currentIndex].getUrl());
          } else {
            currentIndex = index;
            repaint();
          }
        }
      });
    }
  }

  private void repaint() {
    this.removeAllViews();
    for (int i = 0; i < bannerCount; i++) {
      ImageView image = bannerViews.get(i);
      bannerViews.add(image);
      image.setId(i + 1);
      Picasso.with(getContext()).load(banners[i].getImageUrl()).into(image);
      RelativeLayout.LayoutParams lapNarrow = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
      lapNarrow.addRule(RelativeLayout.RIGHT_OF, i);
      image.setScaleType(ImageView.ScaleType.CENTER_CROP);
      if (i == currentIndex) {
        lapNarrow.width = focusWidth;
        // Alpha is set back to full here because the same image views are reused, and a banner
        // that was unfocused still has 0.5.
        image.setAlpha(1.0f);
      } else {
        lapNarrow.width = focusWidth / (bannerCount - 1);
        image.setAlpha(0.5f);
      }
      lapNarrow.setMargins(0, 0, 2, 2);
      addView(image, lapNarrow);
    }
  }

  private void calculateWidth() {
    focusWidth = getContext().getResources().getDisplayMetrics().widthPixels / 2;
    width = focusWidth / (bannerCount - 1);
  }

  public void setBanners(FeatureBannerItem[] items) {
    banners = items;
    bannerCount = banners.length;
    init();
  }
}
