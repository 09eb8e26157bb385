/*
 * Routes every raw touch reaching this FrameLayout to a listener held by weak reference, so the
 * listener decides which views see each event instead of the normal child hierarchy.
 * dispatchTouchEvent, onInterceptTouchEvent and onTouchEvent each forward to the matching listener
 * method while the listener is still reachable. TouchLock keeps an ordered, lock-guarded list of
 * registered views with per-view enabled flags. ViewArrayTouchController walks a weakly held view
 * array filtered by clickability. Both hit-test down and up events topmost-first against view
 * rectangles, shift the event into that view's coordinates, and stop at the first view that
 * handles it, while move events go to every visible candidate.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A view that has a controller for handling all raw touch events directly rather than
 * through each individual view.
 */
public class GlobalTouchController extends FrameLayout {
	
	/**
	 * Held weakly so this view does not keep the listener alive; once it is collected, touches are
	 * reported as unhandled.
	 */
	private WeakReference<TouchEventListener> touchController;

	/**
	 * Passes on all touch events to the controller (if exists)
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With no listener set or the listener collected, returns false without calling super, so
		// children receive nothing through the normal dispatch path.
		TouchEventListener controller = touchController != null ? touchController.get() : null;
		if(controller != null){
			return controller.dispatchTouchEvent(ev);
		}
		return false;
	}
	
	/**
	 * Lets the controller decide whether touch events are intercepted
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		TouchEventListener controller = touchController.get();
		if(controller != null){
			return controller.interceptTouch(ev);
		}
		return false;
	}
	
	/**
	 * Passes touch events for this view to the controller, or handles them itself when there is none
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		TouchEventListener controller = touchController.get();
		if(controller != null){
			return controller.handleTouch(ev);
		}
		return super.onTouchEvent(ev);
	}

	public GlobalTouchController(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Each call replaces the previous reference; the caller must keep its own strong reference to
	 * the listener, or it can be collected and forwarding stops.
	 */
	public void setTouchController(TouchEventListener controller){
		touchController = new WeakReference<TouchEventListener>(controller);
	}

	/**
	 * An interface for receiving and handling all motion events before they reach their intended views
	 */
    public interface TouchEventListener {
		public boolean dispatchTouchEvent(MotionEvent ev);
		public boolean interceptTouch(MotionEvent ev);
		public boolean handleTouch(MotionEvent ev);
	}

	/**
	 * Dispatches touch events to the registered, enabled views, topmost first.
	 * A down or up event stops at the first view that handles it.
	 */
	public static class TouchLock implements TouchEventListener {
		
		/**
		 * Guards views and viewStates together; addView, insertView, removeView, setViewEnabled
		 * and dispatchTouchEvent synchronize on it so list order and flags change as one unit.
		 */
		private final Object lock = new Object();
		
		/**
		 * Order doubles as Z-order for hit testing: dispatch walks from the end, so the last
		 * element is treated as topmost.
		 */
		private List<View> views = new ArrayList<View>();
		/**
		 * Enabled flag per registered view; a view with no entry here is skipped during dispatch
		 * even if it is in the list.
		 */
		private Map<View, Boolean> viewStates = new HashMap<View, Boolean>(); 

		private AtomicBoolean enabled = new AtomicBoolean(true);

		@Override
		public boolean handleTouch(MotionEvent ev) {
			return false;
		}

		@Override
		public boolean interceptTouch(MotionEvent ev) {
			return true;
		}
		
		/**
		 * Appends the view as topmost and returns its index, size minus one; adding the same view
		 * twice leaves two list entries but only one map entry.
		 */
		public int addView(View view, boolean enabled){
			synchronized (lock) {				
				views.add(view);
				viewStates.put(view, enabled);
				return views.size() - 1;
			}
		}
		
		/**
		 * pos must be between 0 and the list size or List.add throws IndexOutOfBoundsException;
		 * the returned index is pos itself.
		 */
		public int insertView(View view, boolean enabled, int pos){
			synchronized (lock) {				
				views.add(pos, view);
				viewStates.put(view, enabled);
				return pos;
			}
		}

		public int addViewAfter(View new_item, View after_item, boolean new_enabled) {
			synchronized (lock) {				
				// The nested addView or insertView call re-enters the same monitor, which Java
				// allows, so lookup and insert happen as one step. Example: list [A,B,C] with
				// after_item B gives after_pos 1, so new_item lands at index 2 and C moves to 3.
				int after_pos = views.indexOf(after_item);
				if(after_pos == -1){
					// If after_item was not found then append new_item to the end
					return addView(new_item, new_enabled);
				}
				return insertView(new_item, new_enabled, after_pos + 1);
			}
		}

		public int addViewBefore(View new_item, View before_item, boolean new_enabled) {
			synchronized (lock) {				
				int before_pos = views.indexOf(before_item);
				if(before_pos == -1){
					// If before_item was not found then append new_item to the end
					return addView(new_item, new_enabled);
				}
				// Inserting at before_pos shifts before_item up by one, placing new_item directly
				// beneath it in Z-order.
				return insertView(new_item, new_enabled, before_pos);
			}
		}

		/**
		 * Removing then re-appending moves the view to the end of the list, making it topmost
		 * while keeping its enabled flag; unregistered views are ignored because the map lookup
		 * returns null.
		 */
		public synchronized void bringToFront(View v) {
			if(v != null){
				Boolean enabled = viewStates.get(v);
				if(enabled != null){
					removeView(v);
					addView(v, enabled);
				}
			}
		}
		
		public int getViewCount(){
			return views.size();
		}
		
		public int indexOfView(View v){
			if(v != null){
				return views.indexOf(v);
			}
			return -1;
		}

		public boolean removeView(View v){
			synchronized (lock) {
				viewStates.remove(v);
				// Only the first occurrence is removed from the list, while the map entry is
				// dropped entirely.
				return views.remove(v);
			}
		}
		
		public void setViewEnabled(View v, boolean enabled){
			synchronized (lock) {
				Boolean current = viewStates.get(v);
				// Views that were never registered are not added here; only an existing flag is
				// changed.
				if(current != null && enabled != current){
					viewStates.put(v, enabled);
				}
			}
		}

		/**
		 * Builds root-relative bounds by summing getX and getY of the view and each View ancestor,
		 * minus each ancestor's scroll offset, and returns false without touching to when the view
		 * itself is not VISIBLE. Example: a view at x 10 inside a parent at x 100 scrolled by 30
		 * gives left 10 + 100 - 30 = 80, and right is 80 plus the view width.
		 */
		private boolean computeVisibleBounds(View v, Rect to){
			if(v.getVisibility() == View.VISIBLE){
				to.left = (int) v.getX();
				to.top = (int) v.getY();
				ViewParent parent = v.getParent();
				while(parent != null && parent instanceof View){
					View parentView = (View) parent;
					to.left += ((int) parentView.getX()) - parentView.getScrollX();
					to.top += ((int) parentView.getY()) - parentView.getScrollY();
					parentView.getLayoutParams();
					parent = parentView.getParent();
				}
				to.right = to.left + v.getWidth();
				to.bottom = to.top + v.getHeight();
				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// While disabled, every event is reported unhandled and no view is called.
			if(!enabled.get())
				return false;
			
			synchronized(lock){
				
				if(views == null)
					return false;
				
				// Masking strips the pointer index bits so POINTER_DOWN and POINTER_UP match their
				// cases for any finger.
				int action = ev.getActionMasked();
				
				// One Rect is reused for all candidates; each hit test overwrites it.
				Rect tmpRect = new Rect();
				
				switch(action)
				{			
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_POINTER_DOWN:
					{
						 // Uses the pointer that changed rather than pointer 0, so a second finger
						 // is hit-tested where it landed.
						 final int x = (int) ev.getX(ev.getActionIndex());
						 final int y = (int) ev.getY(ev.getActionIndex());
						 
						 for(int i = views.size() - 1; i >= 0; --i){
					 
							 View v = views.get(i);
					 
							 if(v != null){
								
								 Boolean current = viewStates.get(v);
								 
								 if(current != null && current){
									 
									 boolean hit = false;
								    
									 // Views carrying this tag are measured by
									 // computeVisibleBounds, which follows their X and Y
									 // properties including translation; the rest use
									 // getGlobalVisibleRect.
									 if(v.getTag(R.integer.USE_VIEWHELPER_COORDS) != null){
							    		hit = computeVisibleBounds(v, tmpRect);
							    	}
									 else {
							    		hit = v.getGlobalVisibleRect(tmpRect);
							    	}
							    			
								    if( hit &&
								        		tmpRect.contains(x,y) ){
								
										// Shifts the event into the view's local coordinates and
										// restores it after dispatch, because the same MotionEvent
										// is reused for the next candidate and by the caller.
										// Example: a touch at (300,500) on a view with left 200
										// and top 400 arrives as (100,100).
										float offset_x = -tmpRect.left;
										float offset_y = -tmpRect.top;
										ev.offsetLocation(offset_x, offset_y);
										boolean handled = v.dispatchTouchEvent(ev);
										ev.offsetLocation(-offset_x, -offset_y);

										// This break leaves only the for loop, ending the search
										// at the first view that consumes the event.
										if(handled)
											break;
									}
								}
							}
						}
						
						break;
					}
				
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_POINTER_UP:
					{
						int x = (int) ev.getX(ev.getActionIndex());
						int y = (int) ev.getY(ev.getActionIndex());
						 
						for(int i = views.size() - 1; i >= 0; --i){
							 
							View v = views.get(i);
					 
							if(v != null){
								 
								 Boolean current = viewStates.get(v);

								 if(current != null && current){
									
									boolean hit = false;
								    
									if(v.getTag(R.integer.USE_VIEWHELPER_COORDS) != null){
									    		hit = computeVisibleBounds(v, tmpRect);
									}
									else {
									    		hit = v.getGlobalVisibleRect(tmpRect);
									}
									    			
									if( hit &&
											    tmpRect.contains(x,y) ){
									
										float offset_x = -tmpRect.left;
										float offset_y = -tmpRect.top;
										ev.offsetLocation(offset_x, offset_y);
										boolean handled = v.dispatchTouchEvent(ev);
										ev.offsetLocation(-offset_x, -offset_y);

										if(handled)
											break;
									}
								}
							}
						}

						break;
					 }
					
					case MotionEvent.ACTION_MOVE:
					{
						// Moves go to every visible enabled view
						for(int i = views.size() - 1; i >= 0; --i){
							 
							View v = views.get(i);
					 
							if(v != null){
									 
								Boolean current = viewStates.get(v);

								if(current != null && current){
									
									boolean hit = false;
								    
									if(v.getTag(R.integer.USE_VIEWHELPER_COORDS) != null){
									    		hit = computeVisibleBounds(v, tmpRect);
									}
									else {
									    		hit = v.getGlobalVisibleRect(tmpRect);
									}
									    			
									// No containment check here, so a view keeps getting moves
									// after the finger leaves it, and its return value is ignored.
									if( hit ){
											
											float offset_x = -tmpRect.left;
											float offset_y = -tmpRect.top;
											ev.offsetLocation(offset_x, offset_y);
											v.dispatchTouchEvent(ev);
											ev.offsetLocation(-offset_x, -offset_y);
									}
								}
							}
						}

						break;
					}
						
				}
				
				// Returns true for any event while enabled, even when no view handled it, so the
				// container keeps receiving the rest of the gesture.
				return true;
			}
		}		

	}
	
	/**
	 * Same routing as TouchLock, but candidates come from a weakly held array in array order, are
	 * filtered by isClickable instead of a flag map, and are handled without locking or tagged
	 * bounds.
	 */
	public static class ViewArrayTouchController implements TouchEventListener {
		
		public WeakReference<View[]> viewArray;

		/**
		 * Created only in setViews, so setViews must run before setEnabled or dispatchTouchEvent.
		 */
		private AtomicBoolean enabled;

		@Override
		public boolean interceptTouch(MotionEvent ev) {
			return true;
		}
		
		public boolean setEnabled(boolean value){
			// Returns the previous value so the caller can restore it later.
			return enabled.getAndSet(value);
		}
		
		public void setViews(View[] views){
			// The caller must keep a strong reference to the array; once it is collected, dispatch
			// returns false.
			viewArray = new WeakReference<View[]>(views);
			enabled = new AtomicBoolean(true);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			if(!enabled.get())
				return false;
			
			View[] views = viewArray.get();
			if(views == null)
				return false;
			
			int action = ev.getActionMasked();
			
			Rect tmpRect = new Rect();
			
			switch(action)
			{			
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
				{
					 final int x = (int) ev.getX(ev.getActionIndex());
					 final int y = (int) ev.getY(ev.getActionIndex());
					 
					 for(int i = views.length - 1; i >= 0; --i){
				 
						 View v = views[i];
				 
						 if(v != null){
							
							 // Non-clickable views are skipped even when they lie on top of the
							 // touch point.
							 if(v.isClickable()){
								 
								boolean hit = v.getGlobalVisibleRect(tmpRect);
							    			
							    if( hit &&
							        		tmpRect.contains(x,y) ){
							
									float offset_x = -tmpRect.left;
									float offset_y = -tmpRect.top;
									ev.offsetLocation(offset_x, offset_y);
									boolean handled = v.dispatchTouchEvent(ev);
									ev.offsetLocation(-offset_x, -offset_y);

									if(handled)
										break;
								}
							}
						}
					}
					
					break;
				}
			
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
				{
					int x = (int) ev.getX(ev.getActionIndex());
					int y = (int) ev.getY(ev.getActionIndex());
					 
					for(int i = views.length - 1; i >= 0; --i){
						 
						View v = views[i];
				 
						if(v != null){
							 
							 if(v.isClickable()){
								 
								boolean hit = v.getGlobalVisibleRect(tmpRect);
								    			
								if( hit &&
										    tmpRect.contains(x,y) ){
								
									float offset_x = -tmpRect.left;
									float offset_y = -tmpRect.top;
									ev.offsetLocation(offset_x, offset_y);
									boolean handled = v.dispatchTouchEvent(ev);
									ev.offsetLocation(-offset_x, -offset_y);

									if(handled)
										break;
								}
							}
						}
					}

					break;
				}
				
				case MotionEvent.ACTION_MOVE:
				{
					// Moves go to every visible clickable view
					for(int i = views.length - 1; i >= 0; --i){
						 
						View v = views[i];
				 
						if(v != null){
								 
							 if(v.isClickable()){
								
								boolean hit = v.getGlobalVisibleRect(tmpRect);
								    			
								if( hit ){

									float offset_x = -tmpRect.left;
									float offset_y = -tmpRect.top;
									ev.offsetLocation(offset_x, offset_y);
									v.dispatchTouchEvent(ev);
									ev.offsetLocation(-offset_x, -offset_y);
								}
							}
						}
					}

					break;
				}
					
			}
			
			return true;
		}

		@Override
		public boolean handleTouch(MotionEvent ev) {
			return false;
		}
		
	}
}
