package jp.galsarel.android.external.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 縦横にスクロールできるビューです。
 */
public class ScrollView extends FrameLayout{

    public ScrollView(Context context){
        super(context);
    }

    public ScrollView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    public ScrollView(Context context, AttributeSet attributeSet, int defStyle){
        super(context, attributeSet, defStyle);
    }

    /**
     * INVALID_POINTER_ID means no drag: findPointerIndex gives -1 for it, so the next move starts
     * a new drag.
     */
    private int ActivePointerID = MotionEvent.INVALID_POINTER_ID;
    private float LastX;
    private float LastY;

    /**
     * Scrolls to (x, y) at once, without holding it to the content's current size; the next
     * layout holds it within the content.
     */
    public void scrollToDirect(int x, int y){
        this.scrollTo(x, y);
    }

    /**
     * Forgets the drag in progress, so the next move starts a new drag from where the finger is.
     */
    public void resetScrolling(){
        this.ActivePointerID = MotionEvent.INVALID_POINTER_ID;
    }

    @Override
    protected void measureChildWithMargins(View child,
            int parentWidthMeasureSpec, int widthUsed,
            int parentHeightMeasureSpec, int heightUsed){
        // A child is not limited to the size of this view: what is larger than it is scrolled.
        int unlimited = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // widthUsed and heightUsed are not subtracted, as the space is unlimited anyway.
        child.measure(
                getChildMeasureSpec(unlimited, 0, child.getLayoutParams().width),
                getChildMeasureSpec(unlimited, 0, child.getLayoutParams().height));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        // Children stand at the top-left corner plus their margins, whatever their gravity, so
        // the margins alone say where they are.
        for(int index = 0; index < this.getChildCount(); index++){
            View child = this.getChildAt(index);
            // Every child must carry FrameLayout.LayoutParams, or this cast throws.
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)child.getLayoutParams();
            int childLeft = this.getPaddingLeft() + layout.leftMargin;
            int childTop = this.getPaddingTop() + layout.topMargin;
            child.layout(childLeft, childTop,
                    childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
        // The content may have shrunk, so the scroll is pulled back inside it; this also holds a
        // position set by scrollToDirect.
        this.scrollToInside(this.getScrollX(), this.getScrollY());
    }

    /**
     * Scrolls to (x, y), held within the content's edges.
     */
    private void scrollToInside(int x, int y){
        int contentRight = 0;
        int contentBottom = 0;
        for(int index = 0; index < this.getChildCount(); index++){
            View child = this.getChildAt(index);
            FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams)child.getLayoutParams();
            // The right and bottom margins count as content, so the scroll reaches past the child
            // by them.
            contentRight = Math.max(contentRight, child.getRight() + layout.rightMargin);
            contentBottom = Math.max(contentBottom, child.getBottom() + layout.bottomMargin);
        }
        // For example, content right 1200, no padding and width 320 give maxX 880; content
        // narrower than the view gives 0.
        int maxX = Math.max(0, contentRight + this.getPaddingRight() - this.getWidth());
        int maxY = Math.max(0, contentBottom + this.getPaddingBottom() - this.getHeight());
        // min before max: when maxX is 0, any x, negative too, ends at 0.
        this.scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
    }

    /**
     * The drag follows the finger at pointerIndex from where it is now.
     */
    private void startDrag(MotionEvent event, int pointerIndex){
        this.ActivePointerID = event.getPointerId(pointerIndex);
        this.LastX = event.getX(pointerIndex);
        this.LastY = event.getY(pointerIndex);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){
        // ACTION_POINTER_DOWN is not handled: a second finger does not take the drag over.
        switch(event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                // On ACTION_DOWN the only finger is at index 0.
                this.startDrag(event, 0);
                break;
            case MotionEvent.ACTION_MOVE:
                int index = event.findPointerIndex(this.ActivePointerID);
                if(index < 0){
                    // After resetScrolling a new drag starts where the finger is, with no jump.
                    this.startDrag(event, 0);
                }
                else{
                    // Only whole pixels are scrolled; the rest is kept for the next move.
                    int deltaX = (int)(this.LastX - event.getX(index));
                    int deltaY = (int)(this.LastY - event.getY(index));
                    // Taking off the whole delta keeps the fraction. For example, LastX 100.0 and
                    // x 97.4 give deltaX 2 and LastX 98.0, so 0.6 is carried on.
                    this.LastX -= deltaX;
                    this.LastY -= deltaY;
                    this.scrollToInside(this.getScrollX() + deltaX, this.getScrollY() + deltaY);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                int upIndex = event.getActionIndex();
                if(event.getPointerId(upIndex) == this.ActivePointerID){
                    // The dragging finger is lifted: a finger still down takes the drag on.
                    this.startDrag(event, upIndex == 0 ? 1 : 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.resetScrolling();
                break;
        }
        // true for every action, ACTION_DOWN too, so the rest of the gesture keeps coming here.
        return true;
    }
}
