package pelsadex.android.state;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public abstract class GameView extends SurfaceView implements SurfaceHolder.Callback {
	protected GameThread gameThread;

	private SurfaceHolder holder;
	private float scale = 1;
	private boolean paused = false;
	
	private float touchLastX;
	private float touchLastY;
	/**
	 * -1 means no touch has been seen yet.
	 */
	private int touchLastEvent = -1;

	// Set up the surface view
	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gameThread = new GameThread(holder);
		holder = getHolder();
		holder.addCallback(this);
		setFocusableInTouchMode(true);
	}

	public abstract void loadResources();

	public abstract boolean update(long elapsedTime);
	public abstract boolean updatePaused(long elapsedTime);

	public abstract void drawScaled(Canvas canvas);
	
	/* implements SurfaceHolder.Callback */
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	/** Callback invoked when the surface is destroyed. */
	public void surfaceDestroyed(SurfaceHolder holder) {
		gameThread.setSurfaceAvailable(false);
		// The surface is released once this returns, so wait for the frame being drawn.
		synchronized (holder) {
		}
	}

	// This gets called when surfaceview is created
	// setRunning is our semaphore to turn on & off access to the Canvas
	public void surfaceCreated(SurfaceHolder holder) {
		this.holder = holder;
		gameThread.setSurfaceAvailable(true);
		// When the surface is recreated, the thread is already started, so only these flags
		// change.
		gameThread.setRunning(true);

		// If the thread is in a new state, we can start it.
		if (gameThread.getState() == Thread.State.NEW) {
			gameThread.start();
		}
	}

	public void clearTouchLastEvent () {
		// ACTION_CANCEL marks the last touch as consumed.
		touchLastEvent = MotionEvent.ACTION_CANCEL;
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent eventIn) {
		touchLastX = eventIn.getX();
		touchLastY = eventIn.getY();
		touchLastEvent = eventIn.getAction(); 
		
		// Returning true keeps the move and up events of the gesture coming to this view.
		return true;
	} 	
	
	public class GameThread extends Thread {

		
		private SurfaceHolder surfaceHolder;
		private boolean isRunning = false;
		private long lastTime = 0;
		private volatile boolean surfaceAvailable = false;

		public GameThread(SurfaceHolder surfaceHolder) {
			this.surfaceHolder = surfaceHolder;
		}

		public void setRunning(boolean run) {
			isRunning = run;
		}
		
		private void setSurfaceAvailable(boolean active) {
			surfaceAvailable = active;
		}

		@Override
		public void run() {
			Canvas canvas;
			// run() reads the view's holder at start-up, which surfaceCreated assigns before
			// calling start().
			surfaceHolder = holder;
			synchronized (surfaceHolder) {
				loadResources();
			}
			// Taken after loadResources so the first elapsedTime does not include loading time.
			lastTime = System.currentTimeMillis();
			while (isRunning) {
				if (!surfaceAvailable) {
					//We only get here if the surface is no longer available.
					//If for some reason there ARE problems with isRunning,
					//it can only cause a delay of 1 second if surfaceAvailable doesn't change.
					try {
						sleep(1000);
					} catch (Exception e) {}
					continue;
				}
				canvas = null;
				// The whole frame holds the holder, so surfaceDestroyed returns only after it is
				// posted, and no frame starts once the surface is gone.
				synchronized (surfaceHolder) {
					if (!surfaceAvailable) {
						continue;
					}
					try {
						canvas = surfaceHolder.lockCanvas();
						// The canvas is locked whether or not update asks for a redraw; the finally
						// block posts it in both cases. A surface that is not ready gives no canvas.
						if (updateThread() && canvas != null) {
							drawThread(canvas);
						}
					} finally {
						// do this in a finally so that if an exception is thrown
						// during the above, we don't leave the Surface in an
						// inconsistent state
						if (canvas != null) {
							surfaceHolder.unlockCanvasAndPost(canvas);
						}
					}
				}
			}
		}

		// Returns whether or not to redraw
		private boolean updateThread() {
			long now = System.currentTimeMillis();
			// Milliseconds since the previous frame, e.g. now 1016 and lastTime 1000 give 16.
			long elapsedTime = now - lastTime;
			lastTime = now;

			if (paused) {
				return updatePaused(elapsedTime);
			}

			return update(elapsedTime);
		}

		private void drawThread(Canvas canvas) {
			// save/restore limits the scale to drawScaled. With scale 2, a point drawn at (10,10)
			// lands at (20,20). drawFull then draws in unscaled surface pixels.
			canvas.save();
			canvas.scale(scale, scale);
			drawScaled(canvas);
			canvas.restore();
			drawFull(canvas);
		}

	} // end of GameThread

	/**
	 * Draws the current state of the game Canvas. Is called directly by
	 * GameThread, so it needs to be public.
	 */
	public abstract void drawFull(Canvas canvas);

	public int getScreenWidth() {
		return getHolder().getSurfaceFrame().width();
	}

	public int getScreenHeight() {
		return getHolder().getSurfaceFrame().height();
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public void setPaused(boolean newPaused) {
		this.paused = newPaused;
	}

	public boolean getPaused() {
		return this.paused;
	}

	public int getTouchLastEvent() {
		return touchLastEvent;
	}

	public float getTouchLastX() {
		return touchLastX;
	}

	public float getTouchLastY() {
		return touchLastY;
	}
}
