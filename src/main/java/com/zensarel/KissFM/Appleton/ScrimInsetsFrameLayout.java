/*
 * Draws a drawable over the system-window inset bands after drawing its children. fitSystemWindows
 * stores a copy of the insets, enables drawing only when a scrim drawable exists and requests a
 * redraw. draw then paints four bands: full-width top and bottom, and left and right bands between
 * them. The drawable's callback is attached only while the view is on a window.
 */
package com.zensarel.KissFM.Appleton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout
{
  private Drawable scrimDrawable;
  private Rect tempRect = new Rect();
  private OnInsetsCallback insetsCallback;
  private Rect insets;

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(context, attrs, defStyle);
  }

  private void init(Context context, AttributeSet attrs, int defStyle)
  {
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (attributes == null)
      return;
    this.scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    attributes.recycle();
    // Drawing stays off until fitSystemWindows turns it on, so the scrim isn't drawn before insets
    // are known.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas canvas)
  {
    super.draw(canvas);
    int width = getWidth();
    int height = getHeight();
    if ((this.insets == null) || (this.scrimDrawable == null))
      return;
    int saveCount = canvas.save();
    int scrollX = getScrollX();
    int scrollY = getScrollY();
    // Undoes the scroll offset so the bands stay on the view's visible edges while content
    // scrolls.
    canvas.translate(scrollX, scrollY);
    this.tempRect.set(0, 0, width, this.insets.top);
    this.scrimDrawable.setBounds(this.tempRect);
    this.scrimDrawable.draw(canvas);
    this.tempRect.set(0, height - this.insets.bottom, width, height);
    this.scrimDrawable.setBounds(this.tempRect);
    this.scrimDrawable.draw(canvas);
    // Side bands run between the top and bottom bands so corners aren't painted twice, e.g. height
    // 1920 with insets 72 and 126 spans 72 to 1794.
    this.tempRect.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
    this.scrimDrawable.setBounds(this.tempRect);
    this.scrimDrawable.draw(canvas);
    this.tempRect.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
    this.scrimDrawable.setBounds(this.tempRect);
    this.scrimDrawable.draw(canvas);
    canvas.restoreToCount(saveCount);
  }

  @Override
  protected boolean fitSystemWindows(Rect insets)
  {
    this.insets = new Rect(insets);
    setWillNotDraw(this.scrimDrawable == null);
    ViewCompat.postInvalidateOnAnimation(this);
    // Reports the insets as consumed; super is not called, so the layout's own padding isn't
    // changed by them.
    return true;
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    if (this.scrimDrawable == null)
      return;
    // Lets the drawable request redraws of this view; cleared again on detach.
    this.scrimDrawable.setCallback(this);
  }

  @Override
  protected void onDetachedFromWindow()
  {
    super.onDetachedFromWindow();
    if (this.scrimDrawable == null)
      return;
    this.scrimDrawable.setCallback(null);
  }

  public void setOnInsetsCallback(OnInsetsCallback callback)
  {
    this.insetsCallback = callback;
  }

  public interface OnInsetsCallback
  {
  }
}
