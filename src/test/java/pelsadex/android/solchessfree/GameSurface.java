package pelsadex.android.solchessfree;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's part that Robolectric leaves out: a display surface of the view's size whose canvas is
 * handed out once a display frame, and the surface callbacks Android makes. Also the waits and
 * touches a person's play takes.
 */
@Implements(SurfaceView.class)
public class GameSurface extends ShadowSurfaceView {
	@RealObject
	private SurfaceView view;
	private final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	private class Holder extends FakeSurfaceHolder {
		private Bitmap bitmap;
		/** A hidden window gives no canvas; a released surface gives none and takes no frame. */
		private volatile boolean hidden, released;

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, view.getWidth(), view.getHeight());
		}

		@Override
		public Canvas lockCanvas() {
			if (hidden || released) return null;
			if (bitmap == null) bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
			return new Canvas(bitmap);
		}

		/** The display takes the frame at its next refresh. */
		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			sleep(16);
			if (released) throw new IllegalStateException("Surface has already been released.");
		}
	}

	/** Android creates the surface once the view is laid out; GameView's thread then starts. */
	static void create(SurfaceView view) {
		idle();
		GameSurface surface = Shadow.extract(view);
		surface.holder.hidden = surface.holder.released = false;
		for (SurfaceHolder.Callback callback : surface.holder.getCallbacks()) {
			callback.surfaceCreated(surface.holder);
			callback.surfaceChanged(surface.holder, 0, view.getWidth(), view.getHeight());
		}
	}

	/** Gives the game its surface and waits until its thread has loaded and lifted the cover. */
	static SolChessView start(SolChess game) {
		SolChessView board = (SolChessView) game.findViewById(R.id.game_board);
		create(board);
		waitUntil(() -> game.findViewById(R.id.game_boardcover).getVisibility() == android.view.View.INVISIBLE);
		return board;
	}

	/** Android releases the surface once surfaceDestroyed returns. */
	static void destroy(SurfaceView view) {
		GameSurface surface = Shadow.extract(view);
		for (SurfaceHolder.Callback callback : surface.holder.getCallbacks()) {
			callback.surfaceDestroyed(surface.holder);
		}
		surface.holder.released = true;
		pass(50);
	}

	/** The window is hidden: the surface gives no canvas until it is destroyed. */
	static void hide(SurfaceView view) {
		((GameSurface) Shadow.extract(view)).holder.hidden = true;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets real time pass for the game thread while the main thread handles its messages. */
	static void pass(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			idle();
			sleep(10);
		} while (System.currentTimeMillis() < end);
		idle();
	}

	static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			idle();
			sleep(10);
		}
	}

	static void touch(SurfaceView view, int action, float x, float y) {
		view.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** A finger takes the piece at square (x,y), holds it holdMs, and drops it on (toX,toY). */
	static void drag(SurfaceView view, int square, int border, int top, int x, int y, int toX, int toY, long holdMs) {
		touch(view, MotionEvent.ACTION_DOWN, border + square * x + square / 2, top + border + square * y + square / 2);
		pass(holdMs);
		touch(view, MotionEvent.ACTION_MOVE, border + square * toX + square / 2, top + border + square * toY + square / 2);
		pass(100);
		touch(view, MotionEvent.ACTION_UP, border + square * toX + square / 2, top + border + square * toY + square / 2);
		pass(400);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
