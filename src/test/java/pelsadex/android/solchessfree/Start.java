package pelsadex.android.solchessfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start: does what Android's launcher does, with Robolectric as the host. It starts the
 * manifest's launcher activity, lets its delay pass, opens the screen it asks for and prints it.
 * Run by README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void phone() {
		show("phone");
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tablet() {
		show("tablet");
	}

	private void show(String device) {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("pelsadex.android.solchessfree");
		Activity splash = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
		System.out.println(device + ": " + splash.getClass().getSimpleName() + " -> "
				+ screen.getClass().getSimpleName() + " ("
				+ (splash.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : "portrait") + ")");
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
