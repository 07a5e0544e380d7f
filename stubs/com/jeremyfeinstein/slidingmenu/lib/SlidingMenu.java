/*
 * Stand-in for the SlidingMenu library's SlidingMenu view, because no package registry serves that
 * library. Written from the app's calls (MMTSlidingMenu): a frame holding the menu ("behind")
 * under the content ("above"); opening slides the content aside so the menu shows, leaving the
 * behind offset of the content in view; closing slides it back.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	/** The menu comes in from the left edge and the content slides to the right. */
	public static final int LEFT = 0;
	/** Touches on the content never open the menu. */
	public static final int TOUCHMODE_NONE = 2;

	static final int SLIDE_DURATION = 250;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private final int touchSlop;
	private int mode = LEFT;
	/** Any mode but TOUCHMODE_NONE lets a swipe across the content open the menu. */
	private int touchModeAbove;
	private boolean slidingEnabled = true;
	private int behindOffset;
	private boolean open;
	private float downX;
	/** Whether the touch going on is one that moves the menu. */
	private boolean taken;
	private OnOpenListener onOpenListener;
	private OnCloseListener onCloseListener;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		behind = new FrameLayout(context);
		behind.setVisibility(INVISIBLE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		above = new FrameLayout(context);
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** The frame the activity's content goes in. */
	public FrameLayout getContent() {
		return above;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	/** Inflates the layout as the menu, replacing the one before. */
	public void setMenu(int layoutResId) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
	}

	public View getMenu() {
		return behind.getChildAt(0);
	}

	public void setSlidingEnabled(boolean slidingEnabled) {
		this.slidingEnabled = slidingEnabled;
	}

	/** The width of content left in view while the menu is open; the menu takes the rest. */
	public void setBehindOffsetRes(int dimenResId) {
		behindOffset = getResources().getDimensionPixelSize(dimenResId);
		LayoutParams params = (LayoutParams) behind.getLayoutParams();
		params.rightMargin = behindOffset;
		behind.setLayoutParams(params);
		if (open) {
			above.setTranslationX(openPosition());
		}
	}

	public void setOnOpenListener(OnOpenListener onOpenListener) {
		this.onOpenListener = onOpenListener;
	}

	public void setOnCloseListener(OnCloseListener onCloseListener) {
		this.onCloseListener = onCloseListener;
	}

	public void toggle(boolean animate) {
		slide(!open, animate);
	}

	/** Closes the menu at once. */
	public void showContent() {
		slide(false, false);
	}

	private float openPosition() {
		int width = getWidth() - behindOffset;
		return mode == LEFT ? width : -width;
	}

	private void slide(final boolean opening, boolean animate) {
		if (opening == open) {
			return;
		}
		open = opening;
		above.animate().cancel();
		if (opening) {
			behind.setVisibility(VISIBLE);
		}
		float target = opening ? openPosition() : 0;
		if (!animate) {
			above.setTranslationX(target);
			slid(opening);
			return;
		}
		above.animate().translationX(target).setDuration(SLIDE_DURATION)
				.setListener(new AnimatorListenerAdapter() {
					private boolean cancelled;

					@Override
					public void onAnimationCancel(Animator animation) {
						cancelled = true;
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						above.animate().setListener(null);
						if (!cancelled) {
							slid(opening);
						}
					}
				});
	}

	private void slid(boolean opened) {
		if (opened) {
			if (onOpenListener != null) {
				onOpenListener.onOpen();
			}
		} else {
			behind.setVisibility(INVISIBLE);
			if (onCloseListener != null) {
				onCloseListener.onClose();
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (open) {
			above.setTranslationX(openPosition());
		}
	}

	/**
	 * While the menu is open, a touch on the content in view closes it; while it is closed, a
	 * swipe across the content opens it unless the touch mode is TOUCHMODE_NONE. Neither happens
	 * while sliding is disabled.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return follow(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch no view of the content took may still become a swipe.
		return follow(event) || (event.getActionMasked() == MotionEvent.ACTION_DOWN && swipeOpens());
	}

	private boolean swipeOpens() {
		return slidingEnabled && !open && touchModeAbove != TOUCHMODE_NONE;
	}

	/** Follows a touch; true once it is one that moves the menu. */
	private boolean follow(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			taken = slidingEnabled && open && downX >= above.getLeft() + above.getTranslationX();
			break;
		case MotionEvent.ACTION_MOVE:
			float swiped = event.getX() - downX;
			if (swipeOpens() && (mode == LEFT ? swiped : -swiped) > touchSlop) {
				taken = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (taken) {
				taken = false;
				toggle(true);
				return true;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			taken = false;
			break;
		}
		return taken;
	}
}
