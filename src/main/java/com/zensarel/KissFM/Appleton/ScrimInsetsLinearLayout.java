/*
 * Gives a LinearLayout the same scrim over system-window insets: fitSystemWindows keeps a copy of
 * the insets, turns drawing on only when the drawable exists and schedules a redraw. draw paints
 * the drawable over the top and bottom bands at full width and over the left and right bands
 * between them. The drawable's callback is set on attach and cleared on detach.
 */
package com.zensarel.KissFM.Appleton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout
{
  private Drawable scrimDrawable;
  private Rect tempRect = new Rect();
  private OnInsetsCallback insetsCallback;
  private Rect insets;

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    init(context, attrs, 0);
  }

  public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    init(context, attrs, defStyle);
  }

  private void init(Context context, AttributeSet attrs, int defStyle)
  {
    // Reads the ScrimInsetsFrameLayout styleable, so both layouts accept the same scrim attribute.
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
    if (attributes == null)
      return;
    this.scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
    attributes.recycle();
    // Drawing stays off until fitSystemWindows turns it on when a scrim drawable exists.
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
    // Undoes the scroll offset, keeping the bands fixed to the visible edges.
    canvas.translate(scrollX, scrollY);
    this.tempRect.set(0, 0, width, this.insets.top);
    this.scrimDrawable.setBounds(this.tempRect);
    this.scrimDrawable.draw(canvas);
    // The bottom band spans the full width from height minus the bottom inset, e.g. height 1920
    // and bottom inset 126 cover 1794 to 1920.
    this.tempRect.set(0, height - this.insets.bottom, width, height);
    this.scrimDrawable.setBounds(this.tempRect);
    this.scrimDrawable.draw(canvas);
    // The left band runs from the top inset to the start of the bottom band; a left inset of 0
    // makes it an empty rectangle, as is common in portrait.
    this.tempRect.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
    this.scrimDrawable.setBounds(this.tempRect);
    this.scrimDrawable.draw(canvas);
    // The right band starts at width minus the right inset, e.g. width 1080 and inset 0 give an
    // empty band at 1080.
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
    // Reports the insets consumed without calling super, so they change no padding here.
    return true;
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    if (this.scrimDrawable == null)
      return;
    // Lets the drawable invalidate this view; cleared on detach.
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
