/*
 * Drives the phone's challenge picker and tutorial through the real intents that the title screen
 * or the game's menu dialog starts, so any extras the opener sets reach the screen under test.
 * open stores that screen in the field that click, level, page, back and started all read. As a
 * result, every helper acts on the screen opened last. Picker checks cover paging, level choice
 * and the saved or completed marks, and tutorial checks read the flipper's displayed child.
 */
package pelsadex.android.solchessfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The phone's challenge picker and tutorial, opened from the title screen and from the game menu. */
@RunWith(RobolectricTestRunner.class)
public class ChallengeTutorialTest {
	private SCApp app;
	private Activity screen;

	@Before
	public void setUp() {
		app = (SCApp) RuntimeEnvironment.getApplication();
		// Every data source handed to the shadow media player is described as 400 ms long with no
		// preparation delay, so the screens' sounds have media info to prepare with.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
	}

	/** Opens the screen as a person does: from the title screen, or from the game's menu. */
	private <T extends Activity> T open(Class<T> cls, boolean fromGame) {
		boolean challenge = cls == Challenge.class;
		Activity from;
		if (fromGame) {
			from = Robolectric.buildActivity(SolChess.class).setup().get();
			from.findViewById(R.id.game_menu).performClick();
			ShadowDialog.getLatestDialog().findViewById(challenge ? R.id.dialog_gamemenu_challenge : R.id.dialog_gamemenu_tutorial).performClick();
		} else {
			from = Robolectric.buildActivity(Titles.class).setup().get();
			from.findViewById(challenge ? R.id.home_challenge : R.id.home_tutorial).performClick();
		}
		// The screen is built from the intent the opener actually started, not a fresh one, so
		// extras such as the game menu's reach onCreate.
		T activity = Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup().get();
		screen = activity;
		return activity;
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	private Button level(int b) {
		// Indices 0, 14, 15 and 24 carry labels 1, 15, 16 and 25 on a first page, so a page holds
		// 25 levels and these four are its first, two middle neighbours and its last.
		return (Button) screen.findViewById(new int[] { R.id.challenge_button0, R.id.challenge_button14, R.id.challenge_button15, R.id.challenge_button24 }[b]);
	}

	private String page() {
		StringBuilder s = new StringBuilder();
		// A button that is not VISIBLE prints as "-". So easy's second page reads "26 40 - -",
		// because labels 41 and 50 would pass easy's 40 levels.
		for (int b = 0; b < 4; b++) s.append(level(b).getVisibility() == View.VISIBLE ? level(b).getText() : "-").append(' ');
		return s.toString().trim();
	}

	private void back() {
		// The key goes straight to the activity's onKeyDown, so its own back handling is what gets
		// tested.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private Intent started() {
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void pickerPagesThroughDifficultiesAndPicksALevel() {
		// Level 30 lies among easy's levels 26 to 40, so the picker opens on easy's second page.
		app.setLevel(30);
		open(Challenge.class, false);
		assertEquals("26 40 - -", page());
		click(R.id.challenge_next);
		assertEquals("1 15 16 25", page()); // medium starts on its own first page
		click(R.id.challenge_next);
		assertEquals("26 40 - -", page());
		// Two steps back from medium's second page pass medium's first page and land on easy's
		// last, so previous crosses difficulties just as next does.
		click(R.id.challenge_previous);
		click(R.id.challenge_previous);
		assertEquals("26 40 - -", page()); // back into easy's last page
		click(R.id.challenge_previous);
		assertEquals("1 15 16 25", page());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.challenge_previous).getVisibility());
		// The expert tab opens on its first page, and one next reaches its last page, where the
		// next arrow is hidden as the previous arrow was on easy's first page.
		click(R.id.challenge_expert);
		assertEquals("1 15 16 25", page());
		click(R.id.challenge_next);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.challenge_next).getVisibility());

		click(R.id.challenge_hard);
		// Hard's first page puts label 15 on button 14, and with 40 levels to a difficulty that is
		// level 80 + 15 = 95. Choosing it stores the level, starts the game and finishes the
		// picker.
		level(1).performClick();
		assertEquals(95, app.getLevel());
		assertEquals(SolChess.class.getName(), started().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void pickerMarksSavedAndCompletedLevels() {
		// The rows are edited straight in the app's database before the picker is built, so the
		// marks come from what it reads when it opens.
		SQLiteDatabase db = new SCDatabase(app, "SolChessDB", null, 1).getWritableDatabase();
		db.execSQL("update levels set completed = 'Y', hints_used = 'Y' where level = 15");
		db.execSQL("update levels set save_position = 'R--------------P' where level = 16");
		db.close();
		open(Challenge.class, false);
		Button hinted = level(1), saved = level(2), plain = level(0);
		// getCompoundDrawables lists left, top, right and bottom, so index 3 is the bottom
		// drawable. It shows the hinted check for level 15 and stays blank for level 1, while
		// level 16's save shows in its background instead.
		assertEquals(R.drawable.challengecheckhint, shadowOf(hinted.getCompoundDrawables()[3]).getCreatedFromResId());
		assertEquals(R.drawable.challengeblank, shadowOf(plain.getCompoundDrawables()[3]).getCreatedFromResId());
		assertEquals(R.drawable.buttonlevelsaved, shadowOf(saved.getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.buttonlevelnotsaved, shadowOf(plain.getBackground()).getCreatedFromResId());
	}

	@Test
	public void pickerExitReturnsToTheGameOnlyWhenOpenedFromIt() {
		open(Challenge.class, true);
		// Back from a picker opened from the game returns there and sets suppressask to "Y".
		// GameTest shows that this setting skips the resume question when the game reopens.
		back();
		assertEquals(SolChess.class.getName(), started().getComponent().getClassName());
		assertEquals("Y", SCDatabase.getProperty(app, "suppressask"));
		assertTrue(screen.isFinishing());

		open(Challenge.class, true);
		// Unlike back above, the home button starts nothing, and neither does exit from a picker
		// opened from the title screen.
		click(R.id.challenge_home);
		assertNull(started());
		assertTrue(screen.isFinishing());

		open(Challenge.class, false);
		click(R.id.challenge_exit);
		assertNull(started());
		assertTrue(screen.isFinishing());
	}

	private void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private int tutorialView() {
		// Child indices seen here: 0 home, 1 how to play, 2 piece rules, 3 hint, reset and undo, 4
		// selecting a challenge, and 5 one piece's detail.
		return ((ViewFlipper) screen.findViewById(R.id.tutorial_flipper)).getDisplayedChild();
	}

	@Test
	public void tutorialSectionsAndPiecePagesStepBackUp() {
		open(Tutorial.class, false);
		click(R.id.tutorial_home_hintresetundo);
		assertEquals(3, tutorialView());
		back();
		click(R.id.tutorial_home_selectingachallenge);
		assertEquals(4, tutorialView());
		click(R.id.tutorial_frame_exit);
		click(R.id.tutorial_home_piecerules);
		assertEquals(2, tutorialView());
		click(R.id.tutorial_movement_home_knight);
		assertEquals(5, tutorialView());
		assertEquals("KNIGHT MOVEMENT RULES", ((TextView) screen.findViewById(R.id.tutorial_movement_detail_heading)).getText().toString());
		assertEquals(R.drawable.tutorialknightmoves, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.tutorial_movement_detail_moves)).getDrawable()).getCreatedFromResId());
		// Back goes up one step at a time, from detail to piece rules and then to home. Only back
		// at home finishes the tutorial, and it starts nothing because it came from the title
		// screen.
		back();
		assertEquals(2, tutorialView());
		back();
		assertEquals(0, tutorialView());
		assertFalse(screen.isFinishing());
		back();
		assertTrue(screen.isFinishing());
		assertNull(started());

		open(Tutorial.class, true);
		// When the tutorial was opened from the game, the frame's exit returns to the game and
		// sets suppressask, as the picker's back does.
		click(R.id.tutorial_frame_exit);
		assertEquals(SolChess.class.getName(), started().getComponent().getClassName());
		assertEquals("Y", SCDatabase.getProperty(app, "suppressask"));
	}

	@Test
	public void howToPlayDemoRunsToTheWinFrameAndCanBeReplayed() {
		open(Tutorial.class, false);
		click(R.id.tutorial_home_howtoplay);
		assertEquals(1, tutorialView());
		click(R.id.tutorial_howto_playdemo);
		// Each wait runs in 100 ms steps, at most 200 of them or 20 s of looper time, so a stalled
		// demo fails the asserts rather than hanging.
		View win = screen.findViewById(R.id.tutorial_howto_winanimation), demo = screen.findViewById(R.id.tutorial_howto_playdemo);
		// Robolectric moves its clock on with the view animations, so the steps are waited for.
		for (int i = 0; i < 200 && win.getVisibility() != View.VISIBLE; i++) idle(100);
		// While the demo runs, its button is hidden and the bishop carries an animation. After the
		// win frame, a second wait brings the button back and hides the frame, so the demo can be
		// replayed.
		assertEquals(View.INVISIBLE, demo.getVisibility());
		assertTrue(screen.findViewById(R.id.tutorial_howto_bishop).getAnimation() != null);
		assertEquals(View.VISIBLE, win.getVisibility());
		for (int i = 0; i < 200 && demo.getVisibility() != View.VISIBLE; i++) idle(100);
		assertEquals(View.INVISIBLE, win.getVisibility());
		assertEquals(View.VISIBLE, demo.getVisibility());
	}
}
