/*
 * Drives a fixed-rate update loop from display frames. Choreographer callbacks on the constructing
 * thread pass each frame time to a separate render thread. Its tick folds elapsed time into
 * 30-per-second steps, calling setAngle on every visitor and onFinished on the listener once per
 * step. It then posts the leftover fraction to a main-looper handler, which hands it to
 * onProgress. handleCommand maps START, PAUSE, UNPAUSE and the two release commands onto resume,
 * pause, softRelease and fullRelease; after either release the render thread is gone and nothing
 * here starts another.
 */
package com.calnedor.appforchildren;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Choreographer;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Choreographer is available from API level 16, the level this annotation declares.
 */
@TargetApi(16)
public class FrameLoop implements Choreographer.FrameCallback, ViewRegistry {
    // Fixed update step: 30 updates per second, in nanoseconds
    private static final double TIME_BETWEEN_UPDATES = 1000000000.0 / 30.0;
    /**
     * Used by every log call here except the one in resume; public and non-final, so other code
     * can reassign it.
     */
    public static String logTag = "dd";
    /**
     * The set is synchronized, yet every loop over it still locks it explicitly, because the
     * wrapper's lock does not cover iteration. A visitor added twice is held once.
     */
    private final Set<UpdateListener> visitors;
    /**
     * Serializes softRelease and fullRelease so their thread shutdown and visitor callbacks cannot
     * interleave.
     */
    private final Object lock = new Object();
    /**
     * Nanoseconds of frame time not yet spent on a whole update step; after each tick it is below
     * TIME_BETWEEN_UPDATES.
     */
    private double accumulator = 0.0;
    private AnimationCallback listener;
    /**
     * Set by the first pauseVisitors call; until then, pausing and full release send onStart to
     * each visitor before their other callback.
     */
    private boolean wasPaused;
    /**
     * Starts true in the constructor, so no frame callback is posted until START or UNPAUSE calls
     * resume.
     */
    private boolean paused;
    /**
     * Set true by the render thread once its handler exists and false by stopThread; it gates
     * frame delivery and the visitor loops.
     */
    private boolean running;
    private RenderThread renderThread;
    /**
     * Initialized at construction, so the first tick measures from here; Choreographer frame times
     * share the System.nanoTime base.
     */
    private long lastTime = System.nanoTime();        // time at last frame
    /**
     * getInstance returns the calling thread's Choreographer, so the constructor must run on a
     * thread with a Looper, and doFrame is called on that thread.
     */
    private Choreographer choreographer = Choreographer.getInstance();

    /**
     * Constructor.  Starts the render thread; the loop stays paused until started.
     */
    public FrameLoop(AnimationCallback listener, Context context) {
        this.listener = listener;
        visitors = Collections.synchronizedSet(new HashSet<UpdateListener>());
        wasPaused = false;
        paused = true;
        // The render thread creates its handler asynchronously, which is why later calls check
        // getHandler for null.
        renderThread = new RenderThread(context);
        renderThread.start();
    }

    /**
     * Called only from MainHandler, so the set grows on the main looper; null is ignored.
     */
    private void registerVisitor(UpdateListener visitor) {
        if (visitor != null) {
            synchronized (visitors) {
                visitors.add(visitor);
            }
        }
    }

    private void pauseVisitors() {
        if (visitors != null) {
            // Captured before the flag is set, so only the first call sends onStart: the first
            // pause gives each visitor onStart then onFinish, later ones only onFinish.
            boolean pause = wasPaused;
            wasPaused = true;
            synchronized (visitors) {
                for (UpdateListener visitor : visitors) {
                    if (!pause) {
                        visitor.onStart();
                    }
                    visitor.onFinish();
                }
            }
        }
    }

    private void stopThread() {
        if (running) {
            choreographer.removeFrameCallback(this);
            running = false;
            RenderHandler reh = renderThread.getHandler();
            if (reh != null) {
                reh.sendShutdown();
                try {
                    // Waits until the render looper has processed MSG_SHUTDOWN and quit, so no
                    // tick runs after this returns.
                    renderThread.join();
                } catch (InterruptedException ie) {
                    // not expected
                }
            }
            Log.d(logTag, "closeDownThread: done");
            // With renderThread null, addVisitor, removeVisitor and doFrame do nothing from now
            // on.
            renderThread = null;
        }
    }

    private void detachListener() {
        // Reads the field once so the null check and the call use the same reference.
        AnimationCallback listener = this.listener;
        if (listener != null) {
            listener.onFrameDetached(this);
        }
        pauseVisitors();
    }

    /**
     * Called from pause: each visitor gets onPause, the loop stops early if running turns false,
     * then the listener gets onFrameDetached.
     */
    private void updateVisitors() {
        if (running) {
            synchronized (visitors) {
                for (UpdateListener visitor : visitors) {
                    if (!running) break;
                    visitor.onPause();
                }
            }
            if (running) {
                listener.onFrameDetached(this);
            }
        }
    }

    /**
     * Called from resume: each visitor gets onStop, then the listener gets onFrameAttached, both
     * only while running.
     */
    private void drawVisitors() {
        if (running) {
            synchronized (visitors) {
                for (UpdateListener visitor : visitors) {
                    if (!running) break;
                    visitor.onStop();
                }
            }
            if (running) {
                listener.onFrameAttached(this);
            }
        }
    }


    private void unregisterVisitor(UpdateListener visitor) {
        synchronized (visitors) {
            // onReset is sent only when the visitor was present, so removing an unknown or
            // already-removed visitor does nothing.
            if (visitors.remove(visitor)) {
                visitor.onReset();
            }
        }
    }

    private void softRelease() {
        synchronized (lock) {
            stopThread();
            detachListener();
        }
    }

    private void resume() {
        // Acting only when paused means a second START while running posts no second
        // frame-callback chain.
        if (paused) {
            Log.d("thethread", "unpause innan syncronized i unpause");
            paused = false;
            drawVisitors();
            // handleCommand already holds this monitor; the lock is reentrant, so this does not
            // block there.
            synchronized (this) {
                choreographer.postFrameCallback(this);
            }
        }
    }

    @Override
    public synchronized boolean handleCommand(CarAction cmd, FocusStateTracker focusStateTracker) {
        // Synchronized on the instance, so commands run one at a time; any other CarAction returns
        // false.
        switch (cmd) {
            case START:
                Log.d(logTag, "gameLoopHandling: start");
                resume();
                return true;        // handled
            case PAUSE:
                pause();
                return true;        // handled
            case UNPAUSE:
                Log.d(logTag, "gameLoopHandling: unpause");
                // Unlike START, UNPAUSE resumes only when the focus tracker is not paused.
                if (!focusStateTracker.isPaused()) {
                    resume();
                }
                return true;        // handled
            case STOP_AND_SOFT_RELEASE:
                softRelease();
                return true;        // handled
            case STOP_AND_FULL_RELEASE:
                fullRelease();
                return true;        // handled
        }
        return false;
    }

    @Override
    public void removeVisitor(UpdateListener visitor) {
        // Local copy, because stopThread may set renderThread to null meanwhile.
        RenderThread rt = renderThread;
        if (rt != null) {
            RenderHandler reh = rt.getHandler();
            if (reh != null) {
                reh.sendRemoveVisitor(visitor);
            } else {
                // The render thread has no handler yet: the remove goes straight to the UI
                // thread, where the render handler would have relayed it.
                rt.sendToUi(MainHandler.FINAL_MSG_REMOVE_VISITOR, visitor);
            }
        }
    }

    @Override
    public void addVisitor(UpdateListener visitor) {
        RenderThread rt = renderThread;
        if (rt != null) {
            RenderHandler reh = rt.getHandler();
            if (reh != null && visitor != null) {
                reh.sendAddVisitor(visitor);
            } else if (visitor != null) {
                // A visitor added before the render thread has made its handler (scenes add theirs
                // right after creating the loop) goes straight to the UI thread instead of being
                // lost.
                rt.sendToUi(MainHandler.FINAL_MSG_ADD_VISITOR, visitor);
            }
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        RenderThread rt = renderThread;
        // Without this check a paused or released loop would keep reposting itself.
        if (rt != null && !paused) {
            // The Choreographer callback is one-shot, so it is reposted on every frame while
            // not paused, also before the render thread is ready. pause() removes it to stop
            // the chain.
            choreographer.postFrameCallback(this);
            RenderHandler reh = rt.getHandler();
            if (running && reh != null) {
                reh.sendFrame(frameTimeNanos);
            }
        }
    }

    /**
     * Removing the callback first ends the doFrame repost chain before visitors are told to pause.
     */
    public void pause() {
        choreographer.removeFrameCallback(this);
        paused = true;
        updateVisitors();
    }

    /**
     * Stops the thread, gives each visitor onReset (preceded by onStart if no pause ever
     * happened), empties the set, then drops the listener so tick and MainHandler skip it.
     */
    public void fullRelease() {
        synchronized (lock) {
            stopThread();
            if (visitors != null) {
                synchronized (visitors) {
                    for (UpdateListener visitor : visitors) {
                        if (!wasPaused) {
                            visitor.onStart();
                        }
                        visitor.onReset();
                    }
                }
                visitors.clear();
            }
            listener = null;
        }
    }

    /**
     * Bound to the main looper: it delivers progress to visitors and listener, and applies visitor
     * adds and removes there.
     */
    private class MainHandler extends Handler {
        private static final int FINAL_MSG_PROGRESS = 0;
        private static final int FINAL_MSG_REMOVE_VISITOR = 1;
        private static final int FINAL_MSG_ADD_VISITOR = 2;

        MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FINAL_MSG_PROGRESS:
                    // The fraction of a step left over after tick, from 0 up to but not including
                    // 1.
                    double animationProgress = ((Double) msg.obj).doubleValue();
                    obtainMessage();
                    synchronized (visitors) {
                        for (UpdateListener visitor : visitors) {
                            visitor.onProgress(animationProgress);
                        }
                    }
                    if (listener != null) {
                        listener.onProgress(animationProgress);
                    }
                    break;
                case FINAL_MSG_REMOVE_VISITOR:
                    obtainMessage();
                    Log.d(logTag, "handleMessage: remove visitor");
                    UpdateListener visitor = (UpdateListener) msg.obj;
                    unregisterVisitor(visitor);
                    break;
                case FINAL_MSG_ADD_VISITOR:
                    obtainMessage();
                    Log.d(logTag, "handleMessage: add visitor");
                    visitor = (UpdateListener) msg.obj;
                    registerVisitor(visitor);
                    break;
            }
        }
    }

    /**
     * Created inside run on the render thread, so the no-arg Handler constructor binds it to that
     * thread's looper. Messages are dropped once the thread behind the weak reference has been
     * collected.
     */
    private static class RenderHandler extends Handler {

        private static final int MSG_FRAME = 1;
        private static final int MSG_SHUTDOWN = 2;
        private static final int MSG_REMOVE_VISITOR = 3;
        private static final int MSG_ADD_VISITOR = 4;
        private WeakReference<RenderThread> threadRef;

        RenderHandler(RenderThread rt) {
            threadRef = new WeakReference<RenderThread>(rt);
        }

        public void sendAddVisitor(UpdateListener visitor) {
            Log.d(logTag, "handleMessage: MSG_ADD_VISITOR addVisitor");
            Message m = new Message();
            m.what = MSG_ADD_VISITOR;
            m.obj = visitor;
            sendMessage(m);
        }

        public void sendRemoveVisitor(UpdateListener visitor) {
            Message m = new Message();
            m.what = MSG_REMOVE_VISITOR;
            m.obj = visitor;
            Log.d(logTag, "handleMessage: MSG_REMOVE_VISITOR removeVisitor");
            sendMessage(m);
        }

        /**
         * A Message carries only two ints, so the 64-bit time is split: 0x180000000 becomes arg1 =
         * 1 (high half) and arg2 = 0x80000000 (low half, a negative int).
         */
        void sendFrame(long tv) {
            Message m = new Message();
            m.what = MSG_FRAME;
            int tick = (int) (tv >> 32);
            m.arg1 = tick;
            tick = (int) tv;
            m.arg2 = tick;
            sendMessage(m);
        }

        void sendShutdown() {
            Message m = new Message();
            m.what = MSG_SHUTDOWN;
            Log.d(logTag, "handleMessage: MSG_SHUTDOWN sendShutdown");
            sendMessage(m);
        }

        /**
         * Handles incoming messages.
         * <p/>
         * Frame messages drive the animation progress calculation.
         */
        @Override
        public void handleMessage(Message msg) {
            RenderThread rt = threadRef.get();
            if (rt == null) {
                Log.w(logTag, "RenderHandler.handleMessage: weak ref is null");
                return;
            }

            switch (msg.what) {
                case MSG_FRAME:
                    long tv = msg.arg1;
                    tv <<= 32;
                    // The mask stops sign extension: arg2 = 0x80000000 would otherwise widen to
                    // 0xFFFFFFFF80000000 and overwrite the high half restored from arg1.
                    long tmp = msg.arg2 & 0xffffffffL;
                    tv |= tmp;
                    rt.tick(tv);
                    break;
                case MSG_REMOVE_VISITOR: {
                    Log.d(logTag, "handleMessage: MSG_REMOVE_VISITOR");
                    Message nm = new Message();
                    nm.what = MainHandler.FINAL_MSG_REMOVE_VISITOR;
                    nm.obj = msg.obj;
                    // Adds and removes are relayed to the main looper, so set changes happen on
                    // the thread that delivers onProgress.
                    rt.uiHandler.sendMessage(nm);
                }
                break;
                case MSG_ADD_VISITOR: {
                    Log.d(logTag, "handleMessage: MSG_ADD_VISITOR");
                    Message nm = new Message();
                    nm.what = MainHandler.FINAL_MSG_ADD_VISITOR;
                    nm.obj = msg.obj;
                    rt.uiHandler.sendMessage(nm);
                }
                break;
                case MSG_SHUTDOWN:
                    rt.shutdown();
                    break;
                default:
                    // Only the four codes above are ever sent to this handler.
                    throw new RuntimeException("unknown message " + msg.what);
            }
        }
    }

    /**
     * This thread's job is to relay the doFrame() callback to all of its children.
     */
    private class RenderThread extends Thread {
        /**
         * Created on the constructing thread but bound to the main looper regardless, since it is
         * given getMainLooper explicitly.
         */
        private final MainHandler uiHandler = new MainHandler(Looper.getMainLooper());
        /**
         * Written by the render thread and read by other threads, hence volatile.
         */
        private volatile RenderHandler handler;

        RenderThread(Context context) {
        }

        /**
         * With accumulator 0 and a 50 ms gap, one 33.33 ms step runs, 16.67 ms remains and alpha
         * is 0.5. A 70 ms gap runs two steps.
         */
        private void tick(long tv) {
            long nanoTime = tv;
            long deltaTime = nanoTime - lastTime;
            // Gaps over one second count as zero, so after a long pause the loop does not replay
            // about 150 steps for every 5 seconds missed.
            if (deltaTime > 1000000000L) {
                deltaTime = 0;
            }
            lastTime = nanoTime;
            accumulator += deltaTime;
            synchronized (visitors) {
                while (accumulator >= TIME_BETWEEN_UPDATES) {
                    for (UpdateListener visitor : visitors) {
                        visitor.setAngle(1.0F);
                    }
                    accumulator -= TIME_BETWEEN_UPDATES;
                    if (listener != null) {
                        listener.onFinished();
                    }
                }
            }
            // tell the UI thread to update the screen
            double alpha = accumulator / TIME_BETWEEN_UPDATES;

            Message m = new Message();
            m.what = MainHandler.FINAL_MSG_PROGRESS;
            m.obj = Double.valueOf(alpha);
            uiHandler.sendMessage(m);
        }

        private void shutdown() {
            Log.d(logTag, "shutdown");
            // Runs on the render thread from MSG_SHUTDOWN, so this is the render looper; quitting
            // it makes run return and releases the join in stopThread.
            Looper looper = Looper.myLooper();
            looper.quit();
        }

        RenderHandler getHandler() {
            return handler;
        }

        /**
         * Posts an add or remove of a visitor to the UI thread directly, for use while the render
         * handler does not exist yet.
         */
        private void sendToUi(int what, UpdateListener visitor) {
            Message m = new Message();
            m.what = what;
            m.obj = visitor;
            uiHandler.sendMessage(m);
        }

        /**
         * Message loop and handler.
         */
        @Override
        public void run() {
            // The looper must exist before RenderHandler is constructed, or the handler would have
            // no looper to bind to.
            Looper.prepare();
            handler = new RenderHandler(this);
            // running is set only once this thread has its looper and handler. Until then,
            // doFrame skips its work, addVisitor and removeVisitor post straight to the UI thread,
            // and stopThread does nothing.
            running = true;
            Looper.loop();
            Log.d(logTag, "looper quit");
        }
    }
}
