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

  public ScrimInsetsFrameLayout(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    init(paramContext, paramAttributeSet, 0);
  }

  public ScrimInsetsFrameLayout(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
    init(paramContext, paramAttributeSet, paramInt);
  }

  private void init(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    TypedArray localTypedArray = paramContext.obtainStyledAttributes(paramAttributeSet, R.styleable.ScrimInsetsFrameLayout, paramInt, 0);
    if (localTypedArray == null)
      return;
    this.scrimDrawable = localTypedArray.getDrawable(0);
    localTypedArray.recycle();
    // Drawing stays off until fitSystemWindows supplies insets and turns it on when a scrim
    // drawable exists.
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas paramCanvas)
  {
    // Children are drawn first so the scrim covers them.
    super.draw(paramCanvas);
    int i = getWidth();
    int j = getHeight();
    if ((this.insets == null) || (this.scrimDrawable == null))
      return;
    int k = paramCanvas.save();
    int m = getScrollX();
    int n = getScrollY();
    // Shifting by the scroll offset keeps the bands on the visible edges instead of scrolling with
    // the content.
    paramCanvas.translate(m, n);
    this.tempRect.set(0, 0, i, this.insets.top);
    this.scrimDrawable.setBounds(this.tempRect);
    this.scrimDrawable.draw(paramCanvas);
    this.tempRect.set(0, j - this.insets.bottom, i, j);
    this.scrimDrawable.setBounds(this.tempRect);
    this.scrimDrawable.draw(paramCanvas);
    // Side bands run only between the top and bottom bands so no corner is painted twice, e.g.
    // height 1920 with insets top 63 and bottom 126 spans 63 to 1794.
    this.tempRect.set(0, this.insets.top, this.insets.left, j - this.insets.bottom);
    this.scrimDrawable.setBounds(this.tempRect);
    this.scrimDrawable.draw(paramCanvas);
    this.tempRect.set(i - this.insets.right, this.insets.top, i, j - this.insets.bottom);
    this.scrimDrawable.setBounds(this.tempRect);
    this.scrimDrawable.draw(paramCanvas);
    paramCanvas.restoreToCount(k);
  }

  @Override
  protected boolean fitSystemWindows(Rect paramRect)
  {
    Rect localRect = new Rect(paramRect);
    this.insets = localRect;
    setWillNotDraw(this.scrimDrawable == null);
    ViewCompat.postInvalidateOnAnimation(this);
    // Returning true consumes the insets, so they are not passed on to children.
    return true;
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    if (this.scrimDrawable == null)
      return;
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

  public void setOnInsetsCallback(OnInsetsCallback paramOnInsetsCallback)
  {
    this.insetsCallback = paramOnInsetsCallback;
  }

  public static abstract interface OnInsetsCallback
  {
  }
}
