/*
 * Hosts one full-screen fragment at a time and swaps it through showFragment with slide animations
 * and a change counter. Lifecycle callbacks feed a FocusStateTracker, whose StateListener callback
 * onPaused restarts the app if the idle timer expired and otherwise shows any fragment that was
 * deferred while paused. Touches are forwarded by hand to the current fragment's content view, and
 * the change counter drops up events from pointers that went down on an earlier fragment. A timer
 * re-applies full-screen mode every five seconds.
 */
package com.calnedor.appforchildren;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/* Parent activity holding the current fragment and listening to lifecycle events.
 */
public class ParentActivity extends FragmentActivity implements FocusStateTracker.StateListener {
	private BaseFragment currentFragment;
	private Runnable hideNavigationRunnable;
	private Handler uiHandler;
	private IdleTimer idleTimer;
	/**
	 * Set when showFragment runs while paused; the stored fragment and direction are then shown
	 * when onPaused runs.
	 */
	private boolean createAnimationOrRewardOnResume;
	private Timer immersiveTimer;
	/**
	 * Maps each pointer id to the value of fragmentChangeCounter at the moment that pointer went
	 * down.
	 */
	private SparseIntArray pointerGeneration;
	private int fragmentChangeCounter;
	private FocusStateTracker stateMonitor;
	private FragmentManager fragmentManager;
	private AtomicBoolean purchasing;
	private int slideDirection;
	/**
	 * True only for the first fragment after a fresh start, which is added rather than replacing
	 * an existing one.
	 */
	private boolean replaceNextFragment;


	private void doOnResumeWhenFragmentRunning() {
		if (createAnimationOrRewardOnResume) {
			Log.d("fcrash","running doNextRoundInQuiz() in doOnresumeFragments: since createAnimationOrRewardOnResume " + createAnimationOrRewardOnResume);
			createAnimationOrRewardOnResume = false;
			showFragment(currentFragment, slideDirection);
		} else {
			Log.d("fcrash","WILL NOT run doNextRoundInQuiz() in doOnresumeFragments: since createAnimationOrRewardOnResume " + createAnimationOrRewardOnResume);
		}
	}

	private void finiFullScreenTimer() {
		if (immersiveTimer != null) {
			immersiveTimer.cancel();
			immersiveTimer = null;
			hideNavigationRunnable = null;
		}
	}

	/**
	 * Direction 0 uses the right-side slide animations and 1 the left-side ones; any other value,
	 * such as the 2 used for the splash, leaves the default transition.
	 */
	private void doAnimation(FragmentTransaction transaction, int d) {
		if (d == 0) {
			transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right);
		}
		if (d == 1) {
			transaction.setCustomAnimations(R.anim.slide_in_left,R.anim.slide_out_left);
		}
	}

	/**
	 * Locks landscape, choosing reverse landscape when DisplayUtil judges the current rotation
	 * reversed, and stores the choice in DisplayUtil.requestedOrientation.
	 */
	@TargetApi(9)
	private void handleOrientation() {
		int or = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		if (DisplayUtil.isReverseLandscape(windowManager.getDefaultDisplay().getRotation())) {
			or = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
		}
		DisplayUtil.requestedOrientation = or;
		setRequestedOrientation(or);
	}

	private void doFullScreenAndOrientation() {
		DisplayUtil.setFullScreen(getWindow());
		handleOrientation();
	}


	private void doFont() {
		DisplayUtil.setTypeface(Typeface.createFromAsset(getAssets(), "mtbold.ttf"));
	}

	/**
	 * Every 5000 ms, starting after 5000 ms, the timer thread removes any still-queued full-screen
	 * call and posts a new one to a Handler created on the thread running onCreate, so the window
	 * call runs there and calls don't pile up.
	 */
	@TargetApi(19)
	private void startImmersiveWindowSwitcher() {
		if (uiHandler == null) {
			uiHandler = new Handler();
		}
		hideNavigationRunnable = new Runnable(){			
			@Override
			public void run() {
				DisplayUtil.setFullScreen(getWindow());								
			}			
		};
		immersiveTimer = new Timer();
		TimerTask t = new TimerTask() {
			public void run() {
				uiHandler.removeCallbacks(hideNavigationRunnable);
				uiHandler.postDelayed(hideNavigationRunnable,0);
			}
		};

		immersiveTimer.scheduleAtFixedRate(t,5000L,5000L);
	}


	/**
	 * The fragment and direction are stored even when paused so a deferred show can replay them;
	 * when not paused, the transaction is committed and executed synchronously.
	 */
	private void showFragment(BaseFragment nextFragment, int direction) {
		currentFragment = nextFragment;
		slideDirection = direction;
		if (!stateMonitor.isPaused()) {
			Log.d("fcrash","not paused");
			currentFragment.attachParentActivity(this);
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			doAnimation(transaction,direction);
			if (replaceNextFragment) {
				replaceNextFragment = false;
				transaction.add(R.id.main_fragment, currentFragment,"FragID");
			} else {
				transaction.replace(R.id.main_fragment, currentFragment,"FragID");
			}
			// Bumping the counter marks pointers that went down on the old fragment, so their up
			// events are dropped.
			++fragmentChangeCounter;
			transaction.commit();
			fragmentManager.executePendingTransactions();
		} else {
			Log.d("fcrash","is puase dont start fragment");
			createAnimationOrRewardOnResume = true;
		}
	}
	
	public void setPurchasing(boolean purchasing) {
		this.purchasing.set(purchasing);		
	}

	public void showScreen(Screen screen, int animationType) {
		BaseFragment bf = Screen.createScreen(screen);
		showFragment(bf, animationType);
	}

	@Override
	public void onBackPressed() {
		
	}

	/**
	 * Events go straight to the current fragment's content view and false is always returned. Down
	 * events stamp the pointer with the current counter, and an up is forwarded only when the
	 * stamp matches: a finger placed at counter 3 and lifted after a switch to 4 is swallowed. A
	 * pointer with no stamp reads as 0, and cancel events are not forwarded.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int fragmentGeneration;
		int pointerId;
		int pi;
		int action = ev.getActionMasked();
		switch(action) {
		  case MotionEvent.ACTION_DOWN:
			pi = ev.getActionIndex();
			pointerId = ev.getPointerId(pi);
			pointerGeneration.put(pointerId,fragmentChangeCounter);
    		currentFragment.createContentView().dispatchTouchEvent(ev);
    		break;
		  case MotionEvent.ACTION_POINTER_DOWN:
		    pi = ev.getActionIndex();
  		    pointerId = ev.getPointerId(pi);
		    pointerGeneration.put(pointerId,fragmentChangeCounter);
  		    currentFragment.createContentView().dispatchTouchEvent(ev);
  		    break;
		  case MotionEvent.ACTION_MOVE:
    		currentFragment.createContentView().dispatchTouchEvent(ev);
    		break;
		  case MotionEvent.ACTION_POINTER_UP:
		  case MotionEvent.ACTION_UP:
  		    pi = ev.getActionIndex();
		    pointerId = ev.getPointerId(pi);
		    fragmentGeneration = pointerGeneration.get(pointerId);
		    // only forward the up event if the pointer went down on the current fragment
		    if (fragmentGeneration == fragmentChangeCounter) {
		    	pointerGeneration.delete(pointerId);

		    	currentFragment.createContentView().dispatchTouchEvent(ev);
  		        return false;
		    }
		}
		return false;
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the splash and menu fragments receive activity results.
		if (currentFragment != null && (currentFragment instanceof SplashFragment ||
									    currentFragment instanceof MenuFragment)) {
			currentFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		doFullScreenAndOrientation();

        Log.d("ddd","hit");

		// If setting the layout throws, the process is killed.
		try {
			setContentView(R.layout.parent_view);
			Log.d("ddd","hit 2");
		} catch (RuntimeException e) {
			Log.e("crash","Probably started in pause mode ",e);
		  	DisplayUtil.killProcess();
		}
		Log.d("ddd","hit 3");

		idleTimer = new IdleTimer();
		DisplayUtil.initResourcePrefix(this);
        PurchaseStore.resetPrefs(this,false);
    	PurchaseStore.incrementTimesStarted(this);

		doFont();
		startImmersiveWindowSwitcher();		
		this.purchasing = new AtomicBoolean(false);
		this.stateMonitor = new FocusStateTracker(this);
		pointerGeneration = new SparseIntArray();
		fragmentManager = getSupportFragmentManager();
		FrameLayout frag = findViewById(R.id.container);
		// On a fresh start the first screen waits for the container's first layout through
		// LayoutListener; on recreation the counter and deferred flag are restored and the
		// fragment the manager kept under its tag is re-attached.
		if (savedInstanceState==null) {
			fragmentChangeCounter = 0;
			replaceNextFragment = true;
        	createAnimationOrRewardOnResume = false;
			frag.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(this,frag));
		} else {
			fragmentChangeCounter = savedInstanceState.getInt("fragmentChangeCounter");
			replaceNextFragment = false;
			createAnimationOrRewardOnResume = savedInstanceState.getBoolean("createAnimationOrRewardOnResume");
			currentFragment = (BaseFragment)fragmentManager.findFragmentByTag("FragID");
			currentFragment.attachParentActivity(this);					
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		finiFullScreenTimer();
		fragmentManager = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		stateMonitor.onFocusEvent(FocusStateTracker.FocusState.pause);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("splash","parent onresume");
		stateMonitor.onFocusEvent(FocusStateTracker.FocusState.onresume_running);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the two values that onCreate restores on recreation.
		outState.putInt("fragmentChangeCounter", fragmentChangeCounter);
        outState.putBoolean("createAnimationOrRewardOnResume", createAnimationOrRewardOnResume);
      	super.onSaveInstanceState(outState);
	}


	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();		
		// Leaving the app starts the idle timer unless the activity is finishing or a purchase is
		// running; onPaused later checks whether it expired.
		if (!isFinishing() && !this.purchasing.get()) {
			Log.d("powerdown","root onUserLeaveHint start non foucused timer");
			idleTimer.start();
		} else {
			Log.d("powerdown","root onUserLeaveHint isfinishing() or purchasing");
			idleTimer.stop();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		FocusStateTracker.FocusState v = FocusStateTracker.FocusState.onWindowFocusChangedNotFocused;
		String message = "parent onWindowFocusChanged not focused";
		if (hasFocus) {
			v = FocusStateTracker.FocusState.onWindowFocusChangedFocused;
			message = "parent onWindowFocusChanged focused";
		}
		Log.d("parent",message);
		stateMonitor.onFocusEvent(v);

		if (currentFragment != null) {
			currentFragment.onWindowFocusChanged(hasFocus);
		}
	}

	@Override
	public void onPaused() {
		// Restarts the app if the idle timer expired while away, then stops the timer and shows
		// any fragment deferred while paused.
		if (idleTimer.isExpired()) {
			Log.d("splash","parent doonresume restart");
			DisplayUtil.restartApp(this);
		} 
		Log.d("splash","parent doonresume");
		idleTimer.stop();
		doOnResumeWhenFragmentRunning();		
	}
}
