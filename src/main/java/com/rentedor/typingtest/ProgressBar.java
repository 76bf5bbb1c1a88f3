/*
 * A view that fills from the bottom as time runs over a duration counted in seconds. A background
 * thread steps frame once a second and asks for a redraw. onDraw sizes a black rectangle to
 * frame/duration of the height. setDuration restarts the thread. start and stop are synchronized,
 * and stop waits for the old thread to exit before a new one is made.
 */
package com.rentedor.typingtest;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

public class ProgressBar extends View {
	
	private RectF rect;
	private Paint barPaint;
	private int duration;
	private int frame;
	private AnimationThread animationThread;

	public ProgressBar(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		
		rect = new RectF(0,0,0,0);
		
		barPaint = new Paint();
		barPaint.setColor(Color.BLACK);
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
		start();
	}
	
	public synchronized void start() {
		stop();
		System.out.println("ProgressBar START THREAD");
		animationThread = new AnimationThread();
		animationThread.start();
	}
	
	public synchronized void stop() {
		System.out.println("ProgressBar STOP THREAD");
		if (animationThread != null) {
			animationThread.stopRunning();
			try {
				// stopRunning does not interrupt, so the join can wait for the thread's current
				// sleep, up to a second.
				animationThread.join();
			} catch (Exception e) {}
			animationThread = null;
		}
	}
	
	class AnimationThread extends Thread {
		
		private volatile boolean running;

		public AnimationThread() {
			running = true;
		}
	
		public void run() {
			try {
				int frameDuration = 100; // frame duration in 10 ms units
				int shift = 1;
				long start = now();
		
				long next, spin;
				for (frame = shift; running && frame <= duration; frame++) {
					// calculate when the frame is to be next drawn, relative to the start (in 10 ms units)
					// find out how long is left until then (in 10 ms units)
					next = start + frame * frameDuration;
					spin = next - now();
					// Converts from 10 ms units back to milliseconds for sleep.
					if (spin > 0) sleep(spin * 10);
					postInvalidate();
				}
			} catch (InterruptedException e) {
				// Child thread was stopped
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		public void stopRunning() {
			running = false;
		}
	}
	
	private static long now() {
		return AnimationUtils.currentAnimationTimeMillis() / 10; // time in 10 ms units
	}
	
	public void onDraw(Canvas canvas) {
		int width = getWidth(), height = getHeight();
		// Integer math needs a nonzero duration: with duration 60 and frame 15, a 400-pixel view
		// fills 100 pixels.
		int barHeight = frame * height / duration;
		rect.set(0, height - barHeight, width, height);
		canvas.drawRect(rect, barPaint);
	}

}
