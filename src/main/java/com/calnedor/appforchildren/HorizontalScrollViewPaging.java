/*
 * Turns a HorizontalScrollView into a pager that consumes all touches itself and reports taps and
 * drags to a TouchDispatchListener. Down events record the scroll start and a tap candidate; move
 * events track each pointer's last x, scroll by the largest per-pointer change scaled by
 * scrollFactor, and accumulate dragDistance. On up, a pointer that barely moved the scroll
 * position is offered to the listener as a tap; otherwise snapToPage uses fling speed or the
 * accumulated drag to go one page forward, back or nowhere, animates scrollX there and blocks
 * input until the animation ends. setTapListener must be called before touches arrive, since down
 * events call the listener without a null check.
 */
package com.calnedor.appforchildren;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.HorizontalScrollView;

import java.util.concurrent.atomic.AtomicBoolean;

public class HorizontalScrollViewPaging extends HorizontalScrollView {

	private int currentPage = 0;
	private int pageCount = 0;
	private int pageWidth = 0;
	private int swipeThreshold = 0;

	private int scrollStartX;

	private VelocityTracker velocityTracker = null;
	private int minFlingVelocity;
	private int maxFlingVelocity;
	private int dragDistance;
	private int maxFlingOffset;
    public int scrollSlop;
    public int swipeSlop;
    private SparseIntArray lastPointerX;     
	private int doubleTapSlop;
    
	private TouchDispatchListener tapListener;
	private int tapPointerId  = -1;
	private long tapTime = -1;
	private long lastEventTime = 1000 + 1;
	
	private AtomicBoolean scrollEnabled;

	private AnimatorListenerAdapter animatorListener;

   public HorizontalScrollViewPaging(Context context, AttributeSet attrs) {
	   super(context, attrs);
	   init(context);
   }
   
   @Override
   public void fling(int velocityX) {

	   // Negates the velocity, then clamps its magnitude to maxFlingOffset before the stock fling
	   // runs. Example: velocity 5000 with a cap of 2800 becomes -2800.
	   int signVelocityX = -velocityX;
	   
	   if (signVelocityX > 0) {
		   signVelocityX = Math.min(maxFlingOffset, signVelocityX);
	   }
	   else {
		   signVelocityX = Math.max(-maxFlingOffset, signVelocityX);
	   }
	   
	   super.fling(signVelocityX);
   }
    
   public int getCurrentpage() {
	   return currentPage;
   }
   
   public void setCurrentPage(int page){
	   this.currentPage = page;
	   // Jumps without animation, and the page is not checked against pageCount.
	   scrollTo(currentPage * pageWidth, 0);
   }


   public void setPageMetrics(int pageCount, int pageWidth, int swipeThreshold) {
	   this.pageCount = pageCount;
	   this.pageWidth = pageWidth;
	   this.swipeThreshold = swipeThreshold;
   }
   
   public void setTapListener(TouchDispatchListener tapListener){
	   this.tapListener = tapListener;
   }

   @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	   // super is never called, so children of this view get no events from here.
	   return onTouchEvent(ev);
	}

   @Override
   public boolean onTouchEvent(MotionEvent ev) {

      // During a snap animation scrollEnabled is false, so events are refused until
      // animatorListener turns it back on.
      if(!scrollEnabled.get())
    	  return false;
      
      // The tracker is recycled after each fling check or cancel, so it is obtained again here on
      // demand.
      if(velocityTracker == null){
    	  velocityTracker = VelocityTracker.obtain();
      }

      velocityTracker.addMovement(ev);
      
      int action = ev.getActionMasked();
	  int activePointerIndex = ev.getActionIndex();
	  int activePointerId = ev.getPointerId(activePointerIndex);

      switch(action)
	   {

	       case MotionEvent.ACTION_POINTER_DOWN:
	       case MotionEvent.ACTION_DOWN: 
		   {	           
	           // Each new finger resets the scroll baseline that dispatchTapToListener compares
	           // against.
	           scrollStartX = getScrollX();
	           onPointerDown(ev, activePointerIndex, activePointerId);
	           return true;
		   }
	       
	       case MotionEvent.ACTION_POINTER_UP:
	       case MotionEvent.ACTION_UP:
		   {
	    	   onPointerUp(ev, activePointerIndex, activePointerId);
               return true;
		   }

	       case MotionEvent.ACTION_MOVE:
		   {          
	     	   // Track all pointers
	       
		       final int pointerCount = ev.getPointerCount();
		       
		       // Keeps the per-pointer change with the largest magnitude and its sign; dx is old x
		       // minus new x, so a finger moving right by 4 px gives -4 and one moving left by 9
		       // px gives 9, making maxDeltaX 9.
		       int maxDeltaX = 0;
	      
		       for (int index = 0; index < pointerCount; index++) {
		    	   
		           int pointerId = ev.getPointerId(index);
		           
		           // A pointer with no entry reads 0 from SparseIntArray, and a lifted pointer
		           // reads -1.
		           int x = lastPointerX.get(pointerId);
		           
		           int dx = x - (int) ev.getX(index);

		           if(Math.abs(dx) > Math.abs(maxDeltaX))
		        	   maxDeltaX = dx;

		           x = (int) ev.getX(index);
		           
		           lastPointerX.put(pointerId, x);
		       }
		      
		        // Acts only when the previous event came less than 3000 ms ago; after a longer
		        // pause this move does not scroll, but the timestamp is still updated.
		        if(ev.getEventTime() - lastEventTime < 3000){
				       
		        	if(Math.abs(maxDeltaX) > scrollSlop){
		        		
			        	// Example: a 10 px change scrolls 11 px at scrollFactor 1.10, and that
			        	// scaled amount is what dragDistance sums for the swipe threshold.
			        	int scroll_dx = (int) (maxDeltaX * scrollFactor);
			        	
				       	smoothScrollBy(scroll_dx, 0);
				       	dragDistance += scroll_dx;

				       	if(Math.abs(maxDeltaX) > swipeSlop){
				       		tapListener.onTouchDown(ev);
				       	}
		       		
		        	}
		        	else {
		        		tapListener.onTouchUp(ev);
		        	}
		       	}
		        lastEventTime = ev.getEventTime();

		        return true;
		   }

           case MotionEvent.ACTION_CANCEL:
		   {
		       resetTracking();
		       return true;
		   }
		   
		   default:
		   {
			   return false;
		   }

		}
   }

	private void computeMaxFlingOffset() {
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		// Caps what fling passes on at 35% of the device's scaled maximum fling velocity.
		maxFlingOffset = (int) (vc.getScaledMaximumFlingVelocity() * 0.35f);
	}


	private void onPointerUp(MotionEvent ev, int activePointerIndex, int activePointerId) {
    	   // A tap the listener consumes skips snapping; any other up snaps the page.
    	   if(!dispatchTapToListener(activePointerId, activePointerIndex, ev)){
	    	   snapToPage(activePointerId, ev);
	       }

           // Marks the pointer as lifted so its old position is not reused as a baseline.
           lastPointerX.put(activePointerId, -1);        
	}

	private void onPointerDown(MotionEvent ev, int activePointerIndex,
			int activePointerId) {
		// Only the most recent down pointer can count as a tap.
		resetTapState();
		recordTap(activePointerId, ev.getEventTime());
        lastEventTime = ev.getEventTime();
        lastPointerX.put(activePointerId, (int) ev.getX(activePointerIndex));        

        tapListener.onTouchMove(ev, activePointerIndex);
	}

	private void recordTap(int index,long time) {
		tapPointerId = index;
		tapTime = time;
	}

	private void resetTapState(){
		tapTime = -1;
		tapPointerId = -1;
	}
	
	private void init(Context context) {
		currentPage = 0;
		pageCount = 0;
		pageWidth = 0;
		
	    computeMaxFlingOffset();

	    dragDistance = 0;
	    scrollStartX = 0;
	    lastPointerX = new SparseIntArray();
	    
	    ViewConfiguration vc = ViewConfiguration.get(context);
	    // A fling must exceed six times the platform minimum to count as fast.
	    minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 6;
	    maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
	    final float scrollSlopSensitivity = 0.01f;
	    // Rounds to the nearest pixel: with a touch slop of 24, scrollSlop is 0.24 + 0.5, which
	    // truncates to 0, so any nonzero move scrolls, while swipeSlop at 25% is 6.5, which
	    // truncates to 6.
	    this.scrollSlop = (int) ((float)vc.getScaledTouchSlop() * scrollSlopSensitivity + 0.5f);
	    
	    final float swipeSlopSensitivity = 0.25f;
	    this.swipeSlop = (int) ((float)vc.getScaledTouchSlop() * swipeSlopSensitivity + 0.5f);	
	   
	    final float doubleTapSensitivity = 0.25f;
	    this.doubleTapSlop = (int) ((float)vc.getScaledDoubleTapSlop() * doubleTapSensitivity + 0.5f);	

		scrollEnabled = new AtomicBoolean(true);

		// Re-enables input when a snap animation ends, pairing with the disable at the start of
		// snapToPage.
		animatorListener = new AnimatorListenerAdapter() {
		  @Override
		  public void onAnimationEnd(Animator animation) {
		    super.onAnimationEnd(animation);
		    scrollEnabled.set(true);
		  }
		};

   }

	private boolean isFastFling(int pointerId) {
	     VelocityTracker velocityTracker = this.velocityTracker;
	     
	       // Velocity is in px per second, capped at maxFlingVelocity; the tracker is recycled
	       // right after, so it can be read only once per gesture end.
	       velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);    		       
	       boolean fast = Math.abs(velocityTracker.getXVelocity(pointerId)) > minFlingVelocity;
		   
		  if(this.velocityTracker != null){
			  
			  this.velocityTracker.recycle();
			  this.velocityTracker = null;
			  
		  }
		  
		  return fast;
	}

	private boolean exceedsSwipeThreshold() {
		// With swipeThreshold still 0, any up that is not a tap counts as a page change.
		return Math.abs(dragDistance) >= swipeThreshold;
	}
	
	private void resetTracking() {

		velocityTracker.recycle();
		velocityTracker = null;
		this.resetTapState();
	    lastPointerX.clear();
	}
	
	private boolean dispatchTapToListener(int activePointerId, int activePointerIndex, MotionEvent ev) {
		
		boolean validTap = false;
		
		// A tap needs the up to come from the last down pointer and the scroll to have moved less
		// than doubleTapSlop since that down.
		int delta = Math.abs(getScrollX() - scrollStartX);
		
		if(activePointerId == this.tapPointerId){
			if(delta < doubleTapSlop)
				validTap = true;
		}

       	if(tapListener != null && validTap){
       		resetTapState();
       		// The listener's return value decides whether snapping is skipped.
       		return tapListener.onTouchMove(ev,activePointerIndex);
       	}
       	else {
       		// A non-tap notifies onTouchDown and returns false so the caller snaps.
       		tapListener.onTouchDown(ev);
       		return false;
       	}
	}
    static final float scrollFactor = 1.10f;

	private void snapToPage(int activePointerId, MotionEvent ev) {
		// Blocks all touches until animatorListener sees the animation end.
		scrollEnabled.set(false);  
			
       	ObjectAnimator snapper = null;

		   // isFastFling runs first and recycles the tracker; when it returns true,
		   // exceedsSwipeThreshold is not evaluated.
		   if(isFastFling(activePointerId) || exceedsSwipeThreshold()){

	    	   int nextPage;

	    	   // A positive drag moves forward one page, unless it is already the last. Otherwise the
	    	   // page goes back one, unless it is already 0. currentPage changes before the animation
	    	   // starts.
	    	   if(dragDistance > 0 && currentPage < pageCount - 1){
	    		   nextPage = ++currentPage;
	    	   }
	    	   else if(dragDistance <= 0 && currentPage > 0){
	    		   nextPage = --currentPage;
	    	   }
	    	   else nextPage = currentPage;
	    	   
	    	   // Animates the scrollX property to the target page's left edge; example: page 2
	    	   // with width 720 targets 1440.
	    	   snapper = ObjectAnimator.ofInt(this, "scrollX", nextPage * pageWidth);
		   }
		   else {
	    	   snapper = ObjectAnimator.ofInt(this, "scrollX", currentPage * pageWidth);
		   }

		   snapper.addListener(animatorListener);
		   snapper.setDuration(150);
		   snapper.setInterpolator(new LinearInterpolator());

		   snapper.start();

	       tapListener.onTouchDown(ev);
	       // Resetting here starts the next gesture's drag sum from zero.
	       dragDistance = 0;
	}
}
