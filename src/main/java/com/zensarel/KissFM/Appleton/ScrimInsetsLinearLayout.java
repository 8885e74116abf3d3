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

  public ScrimInsetsLinearLayout(Context paramContext, AttributeSet paramAttributeSet)
  {
    super(paramContext, paramAttributeSet);
    init(paramContext, paramAttributeSet, 0);
  }

  public ScrimInsetsLinearLayout(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    super(paramContext, paramAttributeSet, paramInt);
    init(paramContext, paramAttributeSet, paramInt);
  }

  private void init(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
  {
    // Reads the ScrimInsetsFrameLayout styleable, so both layouts accept the same scrim attribute
    // at index 0.
    TypedArray localTypedArray = paramContext.obtainStyledAttributes(paramAttributeSet, R.styleable.ScrimInsetsFrameLayout, paramInt, 0);
    if (localTypedArray == null)
      return;
    this.scrimDrawable = localTypedArray.getDrawable(0);
    localTypedArray.recycle();
    setWillNotDraw(true);
  }

  @Override
  public void draw(Canvas paramCanvas)
  {
    // The scrim is painted after the children so it lies on top of them.
    super.draw(paramCanvas);
    int i = getWidth();
    int j = getHeight();
    if ((this.insets == null) || (this.scrimDrawable == null))
      return;
    int k = paramCanvas.save();
    int m = getScrollX();
    int n = getScrollY();
    // Translating by the scroll offset pins the bands to the visible edges; restoreToCount undoes
    // it.
    paramCanvas.translate(m, n);
    this.tempRect.set(0, 0, i, this.insets.top);
    this.scrimDrawable.setBounds(this.tempRect);
    this.scrimDrawable.draw(paramCanvas);
    // The bottom band spans the full width from j minus the bottom inset, e.g. height 1920 and
    // bottom inset 126 cover 1794 to 1920.
    this.tempRect.set(0, j - this.insets.bottom, i, j);
    this.scrimDrawable.setBounds(this.tempRect);
    this.scrimDrawable.draw(paramCanvas);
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
    return true;
  }

  @Override
  protected void onAttachedToWindow()
  {
    super.onAttachedToWindow();
    if (this.scrimDrawable == null)
      return;
    // The callback is set only while attached, so the drawable can invalidate this view, and
    // cleared on detach.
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
