/*
 * Shows a rating as five star images inflated from view_evaluator, on a scale of two points per
 * star.
 */
package in.renvalio.Yuki.tablet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import in.renvalio.Yuki.tablet.R;

public class EvaluatorView extends LinearLayout {

  public EvaluatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.view_evaluator, this);
  }

  public void setEvaluator(float evaluator) {
    ImageView starView1 = (ImageView) findViewById(R.id.starView1);
    ImageView starView2 = (ImageView) findViewById(R.id.starView2);
    ImageView starView3 = (ImageView) findViewById(R.id.starView3);
    ImageView starView4 = (ImageView) findViewById(R.id.starView4);
    ImageView starView5 = (ImageView) findViewById(R.id.starView5);

    // Every star is reset to empty first, so a lower score set after a higher one leaves no stale
    // stars.
    starView1.setBackgroundResource(R.drawable.icon_star_empty);
    starView2.setBackgroundResource(R.drawable.icon_star_empty);
    starView3.setBackgroundResource(R.drawable.icon_star_empty);
    starView4.setBackgroundResource(R.drawable.icon_star_empty);
    starView5.setBackgroundResource(R.drawable.icon_star_empty);

    // The cast applies before dividing, so 7.9 counts as 7: three full stars and one half star.
    int countOfStar = (int) evaluator / 2;
    int hasHalf = (int) evaluator % 2;

    // Each stage paints a half star just past the full ones, and the next stage overwrites it with
    // a full one. For 7, stars one to three end full and star four half; for 10, all five are full
    // and no half shows.
    if (hasHalf > 0) {
      starView1.setBackgroundResource(R.drawable.icon_star_half);
    }
    if (countOfStar >= 1) {
      starView1.setBackgroundResource(R.drawable.icon_star_full);
      if (hasHalf > 0) {
        starView2.setBackgroundResource(R.drawable.icon_star_half);
      }
    }
    if (countOfStar >= 2) {
      starView2.setBackgroundResource(R.drawable.icon_star_full);
      if (hasHalf > 0) {
        starView3.setBackgroundResource(R.drawable.icon_star_half);
      }
    }
    if (countOfStar >= 3) {
      starView3.setBackgroundResource(R.drawable.icon_star_full);
      if (hasHalf > 0) {
        starView4.setBackgroundResource(R.drawable.icon_star_half);
      }
    }
    if (countOfStar >= 4) {
      starView4.setBackgroundResource(R.drawable.icon_star_full);
      if (hasHalf > 0) {
        starView5.setBackgroundResource(R.drawable.icon_star_half);
      }
    }
    if (countOfStar >= 5) {
      starView5.setBackgroundResource(R.drawable.icon_star_full);
    }
  }
}
