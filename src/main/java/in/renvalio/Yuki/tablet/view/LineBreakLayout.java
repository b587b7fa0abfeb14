/*
 * Measures and places children in rows. Both passes walk the visible children in order with the
 * same wrap rule, so onLayout rebuilds the rows onMeasure counted as long as the width it is given
 * matches the measured width. Setting either gap asks for a new layout.
 */
package in.renvalio.Yuki.tablet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next child would not fit.
 * dividerCol is the gap between children on a line and dividerLine the gap between lines, both in
 * pixels (0 by default).
 */
public class LineBreakLayout extends ViewGroup {
  private int dividerCol;
  private int dividerLine;

  public LineBreakLayout(Context context) {
    super(context);
  }

  public LineBreakLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setDividerCol(int dividerCol) {
    this.dividerCol = dividerCol;
    requestLayout();
  }

  public void setDividerLine(int dividerLine) {
    this.dividerLine = dividerLine;
    requestLayout();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // An UNSPECIFIED width means no limit, so every child stays on one line.
    int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
    int x = 0, lineHeight = 0, height = 0, width = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }
      measureChild(child, widthMeasureSpec, heightMeasureSpec);
      // The x > 0 test keeps a child wider than maxWidth on a line of its own instead of adding an
      // empty line before it. Example: maxWidth 100, dividerCol 10, widths 40, 40, 40: x goes 0,
      // 50, 100, and 100 + 40 > 100 starts a second line.
      if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
        height += lineHeight + dividerLine;
        x = 0;
        lineHeight = 0;
      }
      // Counted without the trailing gap: in the example the widest line is 40 + 10 + 40 = 90.
      width = Math.max(width, x + child.getMeasuredWidth());
      x += child.getMeasuredWidth() + dividerCol;
      lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
    }
    // The last line is added here, with no dividerLine below it.
    height += lineHeight;
    setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
        resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Same walk as onMeasure, over the width the layout was given.
    int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
    int x = 0, y = 0, lineHeight = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }
      // Wraps where onMeasure did only if r - l equals the measured width; otherwise the rows can
      // differ from the measured height.
      if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
        y += lineHeight + dividerLine;
        x = 0;
        lineHeight = 0;
      }
      int left = getPaddingLeft() + x;
      int top = getPaddingTop() + y;
      child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
      x += child.getMeasuredWidth() + dividerCol;
      lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
    }
  }
}
