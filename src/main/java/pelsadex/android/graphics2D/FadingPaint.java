package pelsadex.android.graphics2D;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * A Paint whose colour moves, each ARGB channel linearly, from the colour it has when fadeTo is
 * called to the target colour, as update is called with the time that has passed.
 */
public class FadingPaint extends Paint {
	private int fromColor;
	private int toColor;
	private long duration;
	private long elapsed;
	private boolean fading = false;

	public void fadeTo(int color, long durationMs) {
		fromColor = getColor();
		toColor = color;
		duration = durationMs;
		elapsed = 0;
		fading = true;
	}

	public void update(long elapsedMs) {
		if (!fading) return;
		elapsed += elapsedMs;
		if (elapsed >= duration) {
			// The fade ends on the target exactly, so callers may compare with it.
			setColor(toColor);
			fading = false;
		} else {
			float f = (float) elapsed / duration;
			setColor(Color.argb(channel(Color.alpha(fromColor), Color.alpha(toColor), f),
					channel(Color.red(fromColor), Color.red(toColor), f),
					channel(Color.green(fromColor), Color.green(toColor), f),
					channel(Color.blue(fromColor), Color.blue(toColor), f)));
		}
	}

	public boolean isFading() {
		return fading;
	}

	private static int channel(int from, int to, float f) {
		return Math.round(from + (to - from) * f);
	}
}
