/*
 * A horizontal pager that lays its children side by side, each sized to the full view, and shows
 * one as a page. Finger drags scroll the content directly; on release snapToScreen picks the
 * nearest page and starts a Scroller animation. computeScroll drives that animation frame by
 * frame, and once it finishes it commits current_page, notifies the switch listener and, in repeat
 * mode, jumps back into the first half of the children. The enabled flag gates both touch handling
 * and the re-alignment done in onMeasure.
 */
package com.valrenia.outfrontfree.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

public class PageScroller extends ViewGroup {

    /**
     * Marks nextScreen as having no pending snap target, so computeScroll does nothing after an
     * animation.
     */
    private static final int INVALID_SCREEN = -1; // Screen state
    private static final int TOUCH_STATE_REST = 0; // Touch state. No finger on screen
    private static final int TOUCH_STATE_SCROLLING = 1; //Touch state. User is scrolling

    /**
     * Page index; onMeasure and setCurrentScreen turn it into a scroll offset of current_page *
     * width.
     */
    public int current_page; //current page to display
    public boolean enabled = true;

    public interface OnScreenSwitchListener { // Screen switch listener interface.
        void onScreenSwitched(int screen);
    }

    private OnScreenSwitchListener mOnScreenSwitchListener; //Screen switch listener
    public interface OnScreenScrollingListener { // Screen scroll listener interface.
        void onScreenScrolling(boolean scrolling);
    }

    private OnScreenScrollingListener mOnScreenScrollingListener; //Screen scroll listener

    private Scroller  scroller; //Value for scrolling
    private int       touchSlop; //Scaled touch slop of this device
    private int       touchState = TOUCH_STATE_REST; //Current touch state
    private float     lastMotionX; //Last position on screen touched
    /**
     * Set by snapToScreen and consumed by computeScroll once the scroll animation ends.
     */
    private int       nextScreen = INVALID_SCREEN; //Next screen scrolled to

    /**
     * When true, computeScroll treats the children as a list whose second half repeats the first
     * and wraps the page index.
     */
    boolean repeat = false;
    boolean half_page = false;

    /*
        Constructor
    */
    public PageScroller(Context context) {
        super(context);
        init();
    }

    public PageScroller(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        scroller = new Scroller(getContext());
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);

        // Page width is taken straight from the spec size, so both dimensions must be fixed; each
        // child then gets the same specs and becomes exactly one page in size.
        if ( MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");

        if ( MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY)
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");

        final int count = getChildCount();

        for (int i = 0; i < count; i++)
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);

        // Re-applying the scroll after every measure keeps the current page aligned when the
        // view's width changes.
        if (enabled)
            scrollTo(current_page * width, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childLeft = 0;

        final int childCount = getChildCount();

        // Pages sit left to right at childLeft, and GONE children take no slot; snap offsets use
        // page * getWidth(), which matches because every child was measured to this view's width.
        for (int i = 0; i < childCount; i++){

            final View child = getChildAt(i);

            if ( child.getVisibility() != View.GONE ){
                final int childWidth = child.getMeasuredWidth();
                child.layout(childLeft, 0, childLeft + childWidth, child.getMeasuredHeight());
                childLeft += childWidth;
            }
        }
    }

    /**
     * The repeat and half_page flags are stored before the views are appended.
     */
    public void addViews(ArrayList<View> views, boolean repeat, boolean half_page){
        this.repeat = repeat;
        this.half_page = half_page;

        for (int i = 0; i < views.size(); i++)
            addView(views.get(i));
    }

    public void enable(boolean b){ enabled = b; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (enabled){
            final int action = event.getAction();
            final float x = event.getX();

            switch (action)

            {
                case MotionEvent.ACTION_DOWN:

                    if ( scroller.isFinished() == false ){
                        scroller.abortAnimation();
                    }

                    // lastMotionX is the reference from which each following move computes its
                    // drag distance.
                    lastMotionX = x;
                    touchState = scroller.isFinished() ? TOUCH_STATE_REST: TOUCH_STATE_SCROLLING;

                    if ( mOnScreenScrollingListener != null)
                        mOnScreenScrollingListener.onScreenScrolling(true);

                    break;

                case MotionEvent.ACTION_MOVE:
                    touchState = TOUCH_STATE_SCROLLING;

                    // Scroll to follow the motion event
                    final int deltaX = (int) (lastMotionX - x);
                    // deltaX is positive when the finger moves left: from 300 to 280 gives 20,
                    // scrolling the content 20 px right.
                    lastMotionX = x;
                    final int scrollX = getScrollX();

                    if (deltaX < 0) { // scroll the page to left

                        // The clamp stops the scroll at the first page: with scrollX 15 and deltaX
                        // -40 it scrolls by -15, landing on 0.
                        if (scrollX > 0)
                            scrollBy(Math.max(-scrollX, deltaX), 0);

                    } else if (deltaX > 0) { // scroll the page to right
                        // Space left before the last child's right edge: three 1080 px pages at
                        // scrollX 2000 give 3240 - 2000 - 1080 = 160, so a drag of 200 is cut to
                        // 160.
                        final int availableToScroll = getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth();

                        if (availableToScroll > 0)
                            scrollBy(Math.min(availableToScroll, deltaX), 0);

                    }

                    break;

                case MotionEvent.ACTION_UP:
                // A gesture cancelled mid-drag, as when a parent takes it over, settles the same way.
                case MotionEvent.ACTION_CANCEL:

                    // Only a real drag snaps; a tap without movement leaves touchState at rest and
                    // the position unchanged.
                    if ( touchState == TOUCH_STATE_SCROLLING) {

                        final int screenWidth = getWidth();
                        // Adding half a width rounds to the nearest page: with width 1080, scrollX
                        // 1700 gives 2240/1080 = 2 and scrollX 1500 gives 2040/1080 = 1.
                        final int whichScreen = (getScrollX() + (screenWidth / 2)) / screenWidth;

                        snapToScreen(whichScreen);
                    }

                    touchState = TOUCH_STATE_REST;

                    if ( mOnScreenScrollingListener != null)
                        mOnScreenScrollingListener.onScreenScrolling(false);

                    break;
            }
        } else

            return false;

        return true;
    }

    private void snapToScreen(int whichScreen) {

        // A request made while an animation is still running is dropped rather than queued.
        if ( scroller.isFinished() == false)
            return;

        // The target is clamped to a valid child, so with 4 children a request for page 5 becomes
        // 3 and -1 becomes 0.
        nextScreen = Math.max( 0, Math.min(whichScreen, getChildCount() - 1));
        final int newX = (int) (nextScreen * (double) getWidth());
        final int delta = newX - getScrollX();
        // The duration is half the distance in milliseconds: a 1080 px move lasts 540 ms, and a
        // zero move lasts 0.
        scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta / 2));
        invalidate();
    }

    public void nextScreen() {

        // At the last page this asks for one past the end, which snapToScreen clamps back, so it
        // simply stays put.
        snapToScreen(current_page + 1);
    }

    public void previousScreen() {

        snapToScreen(current_page - 1);
    }

    @Override
    public void computeScroll() {

        // While the animation runs, each frame moves to the computed offset and requests another
        // frame.
        if ( scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }

        else if ( nextScreen != INVALID_SCREEN) {
            // Reached once the animation is over with a pending target; the listener gets the
            // index before any repeat wrap.
            current_page = Math.max(0, Math.min(nextScreen, getChildCount() - 1));

            if (mOnScreenSwitchListener != null)
                mOnScreenSwitchListener.onScreenSwitched(current_page);

            // Check for start or end of repeating list.
            if (repeat && nextScreen >= getChildCount() / 2 + 1) {
                // With 6 children, half is 3: landing on page 4 or later subtracts 3, so page 4
                // becomes 1, and landing on 0 moves to page 3; both jumps are instant, with no
                // animation.
                nextScreen = nextScreen - getChildCount() / 2;
                current_page = nextScreen;
                scrollTo(getWidth() * nextScreen, 0);
            } else if (repeat && nextScreen == 0) {
                nextScreen = getChildCount() / 2;
                current_page = nextScreen;
                scrollTo(getChildCount() / 2 * getWidth(), 0);
            }

            // Clearing the target keeps later computeScroll calls from notifying or wrapping
            // again.
            nextScreen = INVALID_SCREEN;
        }
    }

    public int getCurrentScreen() { return current_page; }

    public void setCurrentScreen(int currentScreen) {
        current_page = currentScreen;
        // Jumps without animation; the zero-distance snap that follows lets computeScroll report
        // the page and apply the repeat wrap, unless an animation is already running.
        scrollTo(current_page * getWidth(), 0);
        snapToScreen(current_page);
        invalidate();
    }

    public void setOnScreenSwitchListener(OnScreenSwitchListener onScreenSwitchListener) {
        mOnScreenSwitchListener = onScreenSwitchListener;
    }

    public void setOnScrollListener(OnScreenScrollingListener onScreenScrollingListener ){
        mOnScreenScrollingListener = onScreenScrollingListener;
    }
}
