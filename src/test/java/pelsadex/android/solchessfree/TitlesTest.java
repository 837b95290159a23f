/*
 * Exercises the phone's Titles activity, which switches among home, about and settings as children
 * 0, 1 and 2 of one ViewFlipper instead of opening new screens. Each test builds a fresh Titles in
 * setUp, clicks views directly, and reads either the displayed child or the next intent Titles
 * started. The sliders and the reset write through SCDatabase, so tests check the stored
 * properties and the levels table. One test reopens Titles to see stored values restored.
 */
package pelsadex.android.solchessfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The phone's title screen: home, about and settings, and the reset of all progress. */
@RunWith(RobolectricTestRunner.class)
public class TitlesTest {
	/**
	 * Kept so that a test can pause and resume the same activity, which makes Titles act on the
	 * page the app asks for.
	 */
	private ActivityController<Titles> controller;
	private Titles titles;
	private SCApp app;

	@Before
	public void setUp() {
		app = (SCApp) RuntimeEnvironment.getApplication();
		controller = Robolectric.buildActivity(Titles.class).setup();
		titles = controller.get();
	}

	private void click(int id) {
		titles.findViewById(id).performClick();
	}

	private int view() {
		return ((ViewFlipper) titles.findViewById(R.id.title_flipper)).getDisplayedChild();
	}

	private String started() {
		Intent next = shadowOf(titles).getNextStartedActivity();
		// An intent without a component, such as the store link, is described by its action and
		// data; any other by its short class name, such as ".SolChess".
		return next.getComponent() == null ? next.getAction() + " " + next.getData() : next.getComponent().getShortClassName();
	}

	private void back() {
		// Calls onKeyDown directly, so only the activity's own back handling runs.
		titles.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** A person drags the slider to progress and lets go. */
	private void slide(int id, int progress) {
		SeekBar slider = (SeekBar) titles.findViewById(id);
		slider.setProgress(progress);
		shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
	}

	@Test
	public void homeButtonsGoWhereTheySay() {
		click(R.id.home_quickplay);
		assertEquals(".SolChess", started());
		click(R.id.home_challenge);
		assertEquals(".Challenge", started());
		click(R.id.home_tutorial);
		assertEquals(".Tutorial", started());
		click(R.id.home_buyfullversion);
		assertEquals("android.intent.action.VIEW market://details?id=pelsadex.android.solchess", started());

		click(R.id.home_about);
		assertEquals(1, view());
		click(R.id.about_goback);
		assertEquals(0, view());
		click(R.id.home_about);
		back();
		assertEquals(0, view());
		// Back on home neither leaves home nor finishes Titles; only quit does.
		back();
		assertEquals(0, view());
		assertTrue(!titles.isFinishing());
		click(R.id.home_quit);
		assertTrue(titles.isFinishing());
	}

	@Test
	public void slidersSnapToOnOrOffAndAreStored() {
		click(R.id.home_settings);
		assertEquals(2, view());
		slide(R.id.settings_music_slider, 50);
		// 50 is the lowest value that snaps to the right end: it becomes 100 and stores N. The 49
		// below snaps to 0 and stores Y.
		assertEquals(100, ((SeekBar) titles.findViewById(R.id.settings_music_slider)).getProgress());
		assertEquals("N", SCDatabase.getProperty(app, "music"));
		// The chosen side's label takes the highlight color and the other side keeps its base
		// color.
		assertEquals(0xffff0000, ((TextView) titles.findViewById(R.id.settings_music_off)).getCurrentTextColor());
		assertEquals(0xff58595b, ((TextView) titles.findViewById(R.id.settings_music_on)).getCurrentTextColor());
		slide(R.id.settings_music_slider, 49);
		assertEquals(0, ((SeekBar) titles.findViewById(R.id.settings_music_slider)).getProgress());
		assertEquals("Y", SCDatabase.getProperty(app, "music"));
		assertEquals(0xffff0000, ((TextView) titles.findViewById(R.id.settings_music_on)).getCurrentTextColor());
		slide(R.id.settings_fx_slider, 80);
		assertEquals("N", SCDatabase.getProperty(app, "sound"));
		slide(R.id.settings_trainer_slider, 70);
		assertEquals("N", SCDatabase.getProperty(app, "trainer"));

		// A new Titles reads the stored N and places the trainer slider at 100.
		Titles again = Robolectric.buildActivity(Titles.class).setup().get();
		assertEquals(100, ((SeekBar) again.findViewById(R.id.settings_trainer_slider)).getProgress());
	}

	@Test
	public void settingsExitGoesHomeOrBackToTheGame() {
		click(R.id.home_settings);
		click(R.id.settings_exit);
		assertEquals(0, view());

		app.startSettings();
		controller.pause().resume();
		// Asking the app for settings takes effect on resume, which switches the flipper to child
		// 2.
		assertEquals(2, view());
		back();
		assertEquals(".SolChess", started());
		// Back from settings opened this way starts the game and stores suppressask as Y.
		assertEquals("Y", SCDatabase.getProperty(app, "suppressask"));

		app.startSettings();
		controller.pause().resume();
		click(R.id.settings_home);
		assertEquals(0, view());
		app.startHome();
		click(R.id.home_about);
		controller.pause().resume();
		// After startHome, the about page opened by the click gives way to home on resume.
		assertEquals(0, view());
	}

	@Test
	public void resetClearsAllProgressAfterConfirming() {
		app.setLevel(7);
		SCDatabase.setProperty(app, "sound", "N");
		SCDatabase.setProperty(app, "introshown", "Y");
		SQLiteDatabase db = new SCDatabase(app, "SolChessDB", null, 1).getWritableDatabase();
		// Marks every level as completed with saved state, so the reset has something to clear.
		db.execSQL("update levels set completed = 'Y', hints_used = 'Y', save_position = 'R--------------P', undo_string = '00P11', save_hints = 'Y'");
		db.close();
		click(R.id.home_settings);
		click(R.id.settings_reset);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_buttonno).performClick();
		// Declining leaves the level untouched.
		assertEquals(7, app.getLevel());

		click(R.id.settings_reset);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_buttonyes).performClick();
		assertEquals(1, app.getLevel());
		assertEquals("Y", SCDatabase.getProperty(app, "sound"));
		assertEquals("N", SCDatabase.getProperty(app, "introshown"));
		// Reset restores the defaults: sound back to Y, the intro due to show again, and the fx
		// slider at 0 to match.
		assertEquals(0, ((SeekBar) titles.findViewById(R.id.settings_fx_slider)).getProgress());
		db = new SCDatabase(app, "SolChessDB", null, 1).getReadableDatabase();
		Cursor c = db.rawQuery("select count(*) from levels where completed = 'N' and hints_used = 'N' and save_position = '' and undo_string = '' and save_hints = 'N'", null);
		c.moveToFirst();
		// Every levels row must be back in its empty state, so the count equals the total number
		// of levels.
		assertEquals(SCDatabase.getLevelCount(app), c.getInt(0));
		c.close();
		db.close();

		Dialog complete = ShadowDialog.getLatestDialog();
		complete.cancel();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Cancelling the completion dialog returns the flipper to home.
		assertEquals(0, view());
	}
}
