/*
 * Endless horizontal backdrop made of equal-width image tiles laid side by side. build makes one
 * tile per resource and keeps the tiles in a RingBuffer whose head is the leftmost tile and whose
 * tail is the rightmost. While running, each setAngle call moves every tile's target x by speed
 * times angle and moves any tile that passes an edge to the other end. onProgress then places each
 * tile between its previous and its new target. onReset stops the scroll and releases the tiles'
 * layers and backgrounds.
 */
package com.calnedor.appforchildren;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicBoolean;

class ScrollingStrip extends FrameLayout implements UpdateListener {

	/**
	 * tail always sits one step behind head around the circle, so rotating with next or previous
	 * keeps the tiles in order.
	 */
	static public class RingBuffer<T> {

		private int size;
		private int head;
		private int tail;
		public final T[] items;

		public RingBuffer(T... items) {
			super();
			this.items = items;
			this.size = items.length;
			this.head = 0;
			this.tail = this.size - 1;
		}

		public T last() {
			return items[tail];
		}

		public T first() {
			return items[head];
		}

		/**
		 * With three items, head 0 and tail 2 become head 1 and tail 0, so the former leftmost
		 * tile is now last.
		 */
		public T next() {
			T item = items[head];
			tail = head;
			head = (head + 1) % size;

			return item;
		}

		/**
		 * Does the inverse of next: the tail item becomes the head and tail steps back, wrapping
		 * from 0 to size - 1.
		 */
		public T previous() {
			T item = items[tail];
			head = tail;
			tail = tail - 1;
			if (tail < 0) tail = size - 1;

			return item;
		}

		public void releaseLayers() {
			if (items != null) {
				if (items instanceof View[]) {
					View[] v = (View[]) items;
					for (View n : v) {

						if (n != null) {
							n.setLayerType(View.LAYER_TYPE_NONE, null);
							DisplayUtil.recycleViewBackground(n);
						}
					}
				}
			}
		}
	}

	private RingBuffer<SelectableImageView> strips;

	private final int edgeMargin = DisplayUtil.scaleWidthRound(50);
	private AtomicBoolean running = new AtomicBoolean(false);
	public float speed;

	public ScrollingStrip(Context context) {
		super(context);
	}

	@Override
	public void onProgress(double time) {
		if (running.get()) {
			for (SelectableImageView strip : strips.items) {
				// Blends linearly from offsetY, the previous target, at time 0 to offsetX, the
				// current target, at time 1; previous 100, current 90 and time 0.5 give 95.
				strip.setX((int) (time * strip.offsetX + (1 - time) * strip.offsetY));
			}
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void setAngle(float angle) {
		if (running.get()) {
			// A positive distance scrolls left, and each tile saves its old target in offsetY
			// first.
			float dist = speed * angle;

			for (SelectableImageView strip : strips.items) {
				strip.offsetY = strip.offsetX;
				strip.offsetX -= dist;
			}

			// Moving left, the head tile is recycled once its right edge is edgeMargin past the
			// left side. It is placed right after the tail tile with both offsets equal, so it
			// jumps there instead of sliding across.
			if (dist >= 0) {
				SelectableImageView lastStrip = strips.first();
				if (lastStrip.offsetX + lastStrip.getWidth() + edgeMargin <= 0) {
					SelectableImageView firstStrip1 = strips.last();
					lastStrip =  strips.next();
					lastStrip.offsetY = firstStrip1.offsetX + firstStrip1.getWidth();
					lastStrip.offsetX = firstStrip1.offsetX + firstStrip1.getWidth();
				}
			} else {
				SelectableImageView firstStrip = strips.last();
				// Moving right, the tail tile is recycled once its left edge passes twice its
				// width plus edgeMargin, and it is put directly before the head tile.
				if (firstStrip.offsetX > 2 * firstStrip.getWidth() + edgeMargin) {
					SelectableImageView lastStrip = strips.first();
					firstStrip = strips.previous();
					firstStrip.offsetX = lastStrip.offsetX - firstStrip.getWidth();
					firstStrip.offsetY = firstStrip.offsetX;
				}
			}
		}
	}


	public void init(Context context, int[] resources, float speed) {
		build(context, resources, speed, 0);
	}

	@Override
	public void onStop() {
	}

	public void build(Context context, int[] resources, float speed, float offset) {
		SelectableImageView[] backgrounds = new SelectableImageView[resources.length];
		this.speed = speed;

		Resources res = context.getResources();
		int width, height;
		BitmapFactory.Options bounds;
		BitmapDrawable drawable;
		float xPos = 0;
		int i = 0;

		bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;

		// The first resource alone sets the size of every tile and of this layout, so all
		// resources need its dimensions; an empty array fails here.
		BitmapFactory.decodeResource(res, resources[0], bounds);

		width = DisplayUtil.scaleWidthRound(bounds.outWidth);
		height = DisplayUtil.scaleHeightRound(bounds.outHeight);

		setLayoutParams(new LayoutParams(width, height, Gravity.TOP | Gravity.START));

		for (int resId : resources) {
			SelectableImageView background = new SelectableImageView(context);
			FrameLayout.LayoutParams vlp = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.START);
			// Tile i starts at offset + width * i, and both stored offsets match that value, so
			// the first onProgress draws no motion.
			xPos = offset + (width * i++);
			background.setX(xPos);
			background.offsetX =
					background.offsetY = xPos;
			background.setLayoutParams(vlp);
			drawable = DisplayUtil.getCachedDrawable(res, resId);
			backgrounds[i -1] = background;

			background.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			DisplayUtil.setBackgroundDrawable(background, drawable);

			addView(background);
		}

		strips = new RingBuffer<>(backgrounds);
	}


	public void setRunning(boolean running) {
		this.running.set(running);
	}

	@Override
	public void onFinish() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onReset() {
		running.set(false);
		strips.releaseLayers();
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}
}
