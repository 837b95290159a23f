/*
 * Drives the tablet layout through Robolectric with the GameSurface shadow, so board touches and
 * the passing of time can be simulated. Each test opens Splash and lets three seconds pass so that
 * Splash starts the game, then builds that game and attaches a board to it. Screens the game opens
 * are read from the next started intent and built by hand. focusBack then mimics their closing,
 * because the tests expect the game to apply changed settings when it regains window focus.
 * Settings go through SCDatabase, so setUp records the intro as shown, and the tests read stored
 * values back.
 */
package pelsadex.android.solchessfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Tablet screens: the game as Splash opens it, its settings, challenge picker and tutorial. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land", shadows = GameSurface.class)
public class TabletTest {
	private SCApp app;
	private SolChess game;
	/**
	 * Set only by openGame; tearDown relies on it staying null in any test that stops before then.
	 */
	private SolChessView board;

	@Before
	public void setUp() {
		app = (SCApp) RuntimeEnvironment.getApplication();
		// Written before any activity is built, so every test starts with the intro already marked
		// as shown.
		SCDatabase.setProperty(app, "introshown", "Y");
	}

	@After
	public void tearDown() {
		// Only a test that reached openGame has a board to tear down.
		if (board != null) GameSurface.destroy(board);
	}

	/** Splash, then the game it opens, with its surface. */
	private void openGame() {
		Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Advances the main looper's clock by three seconds so that Splash's delayed work runs and
		// it starts its next activity. The assert then checks that this activity is the game.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(SolChess.class.getName(), next.getComponent().getClassName());
		// Built from Splash's own intent, so the game starts with whatever Splash put in it.
		game = Robolectric.buildActivity(SolChess.class, next).setup().get();
		// Later touch, pass and idle calls act on the board returned here.
		board = GameSurface.start(game);
	}

	private Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Runs the work the click posted before reading the started intent. The result is null
		// when the click started nothing, which the tutorial test relies on.
		GameSurface.idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	private String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// Fails early if the click opened a different screen from the one expected, rather than
		// building the wrong class.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** The game gets the focus back when a screen it opened closes. */
	private void focusBack() {
		// Losing and then regaining focus is how the game is told another screen has closed;
		// idling afterwards runs whatever the game posts in response.
		game.onWindowFocusChanged(false);
		game.onWindowFocusChanged(true);
		GameSurface.idle();
	}

	private int trainerColor() throws Exception {
		// Reads the private paint by reflection. The tests treat a transparent color as the
		// trainer hidden and any other color as the trainer shown.
		return ((android.graphics.Paint) GameTest.field(board, "trainerPaint")).getColor();
	}

	/** A person drags the trainer slider to Off and lets go. */
	private void trainerOff(SettingsTablet settings) {
		SeekBar trainer = (SeekBar) settings.findViewById(R.id.settings_trainer_slider);
		// 90 is past the midpoint, so the slider's handler snaps it to Off. The listener is called
		// directly because setProgress alone does not simulate the finger lifting.
		trainer.setProgress(90);
		shadowOf(trainer).getOnSeekBarChangeListener().onStopTrackingTouch(trainer);
	}

	private void holdRook() {
		// Presses at one fixed board point and holds it for 1300 milliseconds of simulated time,
		// long enough for the trainer to appear.
		GameSurface.touch(board, MotionEvent.ACTION_DOWN, 150 * 2 + 70, 62 + 150 + 70);
		GameSurface.pass(1300);
	}

	@Test
	public void gameScreenShowsFlourishesAndOpensItsScreens() {
		openGame();
		// No level has been set, so the game opens on level one.
		assertEquals("EASY #1", text(game, R.id.game_leveltext));
		BitmapDrawable left = (BitmapDrawable) ((ImageView) game.findViewById(R.id.game_flourishleft)).getDrawable();
		BitmapDrawable right = (BitmapDrawable) ((ImageView) game.findViewById(R.id.game_flourishright)).getDrawable();
		// Only the two bitmaps' widths are compared, not their contents.
		assertEquals(left.getBitmap().getWidth(), right.getBitmap().getWidth());

		game.findViewById(R.id.game_about).performClick();
		// The tablet about box is a dialog with no home button; go-back is its only way out.
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.about_home));
		ShadowDialog.getLatestDialog().findViewById(R.id.about_goback).performClick();
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());

		assertEquals(TutorialTablet.class.getName(), click(game, R.id.game_tutorial).getComponent().getClassName());
		assertEquals(SettingsTablet.class.getName(), click(game, R.id.game_settings).getComponent().getClassName());
		// Buying opens the store page of the paid package rather than an activity, so the data
		// string is checked instead of a class.
		assertEquals("market://details?id=pelsadex.android.solchess", click(game, R.id.game_buyfullversion).getDataString());
	}

	@Test
	public void trainerShowsOverThePieceAndSettingsTakeEffectOnFocus() throws Exception {
		openGame();
		holdRook();
		assertNotEquals(Color.TRANSPARENT, trainerColor());
		// While the piece is held, the trainer paint is visible but the trainer text view stays
		// invisible.
		assertEquals(View.INVISIBLE, game.findViewById(R.id.game_trainertext).getVisibility());
		GameSurface.touch(board, MotionEvent.ACTION_UP, 150 * 2 + 70, 62 + 150 + 70);
		// 700 milliseconds after release the trainer is gone, which shows as the transparent
		// paint.
		GameSurface.pass(700);
		assertEquals(Color.TRANSPARENT, trainerColor());

		SettingsTablet settings = start(SettingsTablet.class, click(game, R.id.game_settings));
		trainerOff(settings);
		// The choice is stored as soon as the finger lifts, before settings exits.
		assertEquals("N", SCDatabase.getProperty(app, "trainer"));
		click(settings, R.id.settings_exit);
		assertTrue(settings.isFinishing());
		focusBack();
		holdRook();
		// The same hold now leaves the paint transparent, which shows the game picked up the
		// stored setting after focusBack.
		assertEquals(Color.TRANSPARENT, trainerColor());
	}

	@Test
	public void settingsResetMakesTheGameReloadLevelOneAndItsSettings() throws Exception {
		app.setLevel(3);
		openGame();
		assertEquals("EASY #3", text(game, R.id.game_leveltext));
		SettingsTablet settings = start(SettingsTablet.class, click(game, R.id.game_settings));
		// The tablet settings screen has no home button.
		assertNull(settings.findViewById(R.id.settings_home));
		trainerOff(settings);
		click(settings, R.id.settings_exit);
		focusBack();

		settings = start(SettingsTablet.class, click(game, R.id.game_settings));
		click(settings, R.id.settings_reset);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_buttonyes).performClick();
		// This first reset is confirmed, but its follow-up dialog is cancelled instead of
		// acknowledged, and settings must stay open. Only pressing the follow-up's button, further
		// down, finishes the screen.
		ShadowDialog.getLatestDialog().cancel();
		GameSurface.idle();
		assertTrue(!settings.isFinishing());
		click(settings, R.id.settings_reset);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_buttonyes).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button).performClick();
		assertTrue(settings.isFinishing());
		focusBack();
		// After the reset the game is back on level one, and the trainer that was turned off
		// earlier shows again.
		assertEquals("EASY #1", text(game, R.id.game_leveltext));
		holdRook();
		assertNotEquals(Color.TRANSPARENT, trainerColor());
	}

	@Test
	public void challengeOpensOnTheDifficultyGivenAndThePickLoads() {
		// Set before the game opens, so the medium picker opens on the page that contains this
		// level.
		app.setLevel(80);
		openGame();
		ChallengeTablet picker = start(ChallengeTablet.class, click(game, R.id.game_challenge_medium));
		assertEquals("36", text(picker, R.id.challenge_button0)); // the page holding level 80
		// Button 5 is hidden, so this page holds fewer than six levels.
		assertEquals(View.INVISIBLE, picker.findViewById(R.id.challenge_button5).getVisibility());
		picker.finish();

		picker = start(ChallengeTablet.class, click(game, R.id.game_challenge_hard));
		assertEquals("1", text(picker, R.id.challenge_button0));
		// A page holds 35 buttons, numbered 0 to 34. The hard picker's first page therefore runs
		// from 1 to 35, and next shows 36 onward.
		assertEquals("35", text(picker, R.id.challenge_button34));
		click(picker, R.id.challenge_next);
		assertEquals("36", text(picker, R.id.challenge_button0));
		click(picker, R.id.challenge_button2);
		// The third button on that second page is hard #38, which the app stores as level 118;
		// choosing it also finishes the picker.
		assertEquals(118, app.getLevel());
		assertTrue(picker.isFinishing());
		focusBack();
		assertEquals("HARD #38", text(game, R.id.game_leveltext));
	}

	@Test
	public void tutorialClosesFromItsHomeWithoutTheGame() {
		openGame();
		TutorialTablet tutorial = start(TutorialTablet.class, click(game, R.id.game_tutorial));
		ViewFlipper pages = (ViewFlipper) tutorial.findViewById(R.id.tutorial_flipper);
		click(tutorial, R.id.tutorial_home_piecerules);
		click(tutorial, R.id.tutorial_movement_home_queen);
		assertEquals("QUEEN MOVEMENT RULES", text(tutorial, R.id.tutorial_movement_detail_heading));
		click(tutorial, R.id.tutorial_frame_exit);
		// Exit steps back one page at a time, so from the queen detail it returns to flipper child
		// 2.
		assertEquals(2, pages.getDisplayedChild());
		click(tutorial, R.id.tutorial_frame_exit);
		// The third exit, from the tutorial's home, finishes it without starting any activity, so
		// the game is not opened again.
		assertNull(click(tutorial, R.id.tutorial_frame_exit));
		assertTrue(tutorial.isFinishing());
	}
}
