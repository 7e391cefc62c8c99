/*
 * A FrameLayout that paints a drawable over the system-window inset strips along its four edges,
 * on top of its children. fitSystemWindows records the insets and turns drawing on, draw paints
 * the four strips, and attach and detach connect the drawable's callback to this view.
 */
package net.calsazo.ShaikhAlzainMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	/**
	 * Read from insetForeground; when null nothing is painted.
	 */
	private Drawable scrimDrawable;
	/**
	 * Null until the first fitSystemWindows, and draw paints nothing before then.
	 */
	private Rect insets;
	private Rect scrimBounds = new Rect();
	private InsetsCallback insetsCallback;
	
	public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet) {
	    super(context, attributeSet);
	    this.initScrim(context, attributeSet, 0);
	}
	
	public ScrimInsetsFrameLayout(Context context, AttributeSet attributeSet, int defAttrStyle) {
	    super(context, attributeSet, defAttrStyle);
	    this.initScrim(context, attributeSet, defAttrStyle);
	}
	
	private void initScrim(Context context, AttributeSet attrs, int defAttrStyle) {
		// The styleable's insetForeground is the scrim drawable. The TypedArray must be recycled
		// once read.
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defAttrStyle, 0);
		if (styledAttrs == null) {
		    return;
		}
		this.scrimDrawable = styledAttrs.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		styledAttrs.recycle();
		// The view's own drawing stays off until insets arrive; fitSystemWindows turns it on only
		// if a drawable exists.
		this.setWillNotDraw(true);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int scrimWidth = this.getWidth();
		int scrimHeight = this.getHeight();
		if (insets != null && this.scrimDrawable != null) {
		    int saveCount = canvas.save();
		    // Translating by the scroll offset keeps the strips on the visible edges when the
		    // content is scrolled.
		    canvas.translate(this.getScrollX(), this.getScrollY());
		    // Top and bottom strips span the full width and the side strips run between them, so
		    // corners are painted once. Example: 1080 by 1920 with insets top 72, bottom 144, left
		    // and right 0 gives top (0,0,1080,72), bottom (0,1776,1080,1920) and two empty side
		    // strips.
		    scrimBounds.set(0, 0, scrimWidth, this.insets.top);
		    this.scrimDrawable.setBounds(this.scrimBounds);
		    this.scrimDrawable.draw(canvas);
		    this.scrimBounds.set(0, scrimHeight - this.insets.bottom, scrimWidth, scrimHeight);
		    this.scrimDrawable.setBounds(this.scrimBounds);
		    this.scrimDrawable.draw(canvas);
		    this.scrimBounds.set(0, this.insets.top, this.insets.left, scrimHeight - this.insets.bottom);
		    this.scrimDrawable.setBounds(this.scrimBounds);
		    this.scrimDrawable.draw(canvas);
		    this.scrimBounds.set(scrimWidth - this.insets.right, this.insets.top, scrimWidth, scrimHeight - this.insets.bottom);
		    this.scrimDrawable.setBounds(this.scrimBounds);
		    this.scrimDrawable.draw(canvas);
		    canvas.restoreToCount(saveCount);
		}
	}
	
	@Override
	protected boolean fitSystemWindows(Rect systemInsets) {
		// A copy, so later changes to the passed Rect do not alter the stored insets. super is not
		// called and true is returned, so no padding is applied from the insets and they count as
		// consumed here.
		this.insets = new Rect(systemInsets);
		this.setWillNotDraw(this.scrimDrawable == null);
		// Schedules a redraw on the next animation frame so the strips use the new insets.
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (this.scrimDrawable != null) {
		    // The callback lets the drawable invalidate this view; it is removed on detach so the
		    // drawable no longer refers to a detached view.
		    this.scrimDrawable.setCallback(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (this.scrimDrawable != null) {
		    this.scrimDrawable.setCallback(null);
		}
	}
	
	public void setOnInsetsCallback(InsetsCallback insetsCallback) {
	    this.insetsCallback = insetsCallback;
	}
	
	public static interface InsetsCallback {
	}
}
