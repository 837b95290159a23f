/*
 * Checks launch routing and timing on the main looper's clock. afterSplash requires the splash to
 * have started nothing by 2900 ms and to have finished and started its next screen by 3000 ms. A
 * phone gets portrait and Titles, an xlarge landscape screen gets landscape and the game, and a
 * recreated splash still moves on only once. The log under "FlurryAgent" shows one session per
 * screen, from start to stop.
 */
package pelsadex.android.solchessfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Launch: the splash, then the title screen on a phone or the game on a tablet. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	private Intent afterSplash(Splash splash) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		// Reading the next started activity also removes it, so this null read leaves the later
		// read unaffected.
		assertNull(shadowOf(splash).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void phoneGoesToTitlesInPortraitAndBackIsIgnored() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, splash.getRequestedOrientation());
		// Back on the splash returns true and does not finish it.
		assertTrue(splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(splash.isFinishing());
		assertEquals(Titles.class.getName(), afterSplash(splash).getComponent().getClassName());
	}

	@Test
	public void splashRestartedByItsOrientationLockMovesOnOnce() {
		ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// After 1000 ms the splash is recreated. The new instance still starts nothing until 2900
		// ms after its creation, then starts Titles once, and no second start follows.
		Splash splash = controller.recreate().get();
		assertEquals(Titles.class.getName(), afterSplash(splash).getComponent().getClassName());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletGoesToTheGameInLandscape() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, splash.getRequestedOrientation());
		assertTrue(((SCApp) splash.getApplication()).isXLarge());
		assertEquals(SolChess.class.getName(), afterSplash(splash).getComponent().getClassName());
	}

	@Test
	public void analyticsSessionRunsFromStartToStop() {
		ActivityController<Titles> titles = Robolectric.buildActivity(Titles.class).setup();
		titles.pause().stop();
		ActivityController<Challenge> challenge = Robolectric.buildActivity(Challenge.class).setup();
		challenge.pause().stop();
		StringBuilder log = new StringBuilder();
		// Messages under the tag "FlurryAgent" are joined with ";" so the order of starts and ends
		// is compared in one string.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) log.append(item.msg).append(';');
		assertEquals("session start: Titles;session end: Titles;session start: Challenge;session end: Challenge;", log.toString());
	}
}
