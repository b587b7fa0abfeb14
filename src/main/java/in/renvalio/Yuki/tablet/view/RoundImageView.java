/*
 * Clips the normal ImageView drawing to a rounded rectangle that covers the whole view, rebuilt on
 * each draw from the current size and radius.
 */
package in.renvalio.Yuki.tablet.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView with rounded corners. The radius is in pixels and starts at 0, which draws square
 * corners.
 */
public class RoundImageView extends ImageView {
  private final Path clipPath = new Path();
  private final RectF bounds = new RectF();
  private float radius;

  public RoundImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setRectAdius(float radius) {
    this.radius = radius;
    // Only a redraw is needed, because the size doesn't change.
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    bounds.set(0, 0, getWidth(), getHeight());
    clipPath.reset();
    clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
    // save and restore keep the clip from reaching anything drawn on this canvas after the image.
    canvas.save();
    canvas.clipPath(clipPath);
    super.onDraw(canvas);
    canvas.restore();
  }
}
