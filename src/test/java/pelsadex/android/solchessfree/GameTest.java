/*
 * Plays the phone game screen while its game thread draws on GameSurface's host surface. Drags and
 * waits therefore take real time, with the main looper idled alongside. open builds a SolChess,
 * hands the board its surface and waits for the cover to lift. leave and tearDown destroy that
 * surface, and leave also takes the activity through pause, stop and destroy, after which the
 * mid-game save shows in the level table. Boards are 16-character strings read row by row, where
 * cell index is y*4+x. captures and replay use four-digit moves x, y, toX, toY.
 */
package pelsadex.android.solchessfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The game screen on a phone, with GameView's thread running the game on a host surface. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GameSurface.class)
public class GameTest {
	// Level 1: queen (3,0), rook (2,1), king (1,2), bishop (2,2).
	private static final String LEVEL1 = "---Q--R--KB-----";

	private ActivityController<SolChess> controller;
	private SolChess game;
	private SolChessView board;
	private SCApp app;

	@Before
	public void setUp() {
		// Every media source gets a 400 ms length and no preparation delay, so the game's players
		// can prepare under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		app = (SCApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Only a board still open is destroyed here; leave nulls the board after destroying its
		// surface itself.
		if (board != null) GameSurface.destroy(board);
	}

	private void open() {
		controller = Robolectric.buildActivity(SolChess.class).setup();
		game = controller.get();
		board = GameSurface.start(game);
	}

	/** A private field of the game's own code, where nothing else shows what it did. */
	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the owner's exact runtime class, not its superclasses, so
		// a name declared elsewhere throws NoSuchFieldException.
		java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private void drag(int x, int y, int toX, int toY, long holdMs) {
		// Squares are 77 px with a 6 px border and no top offset. So square (2,1) is pressed at
		// its centre, x = 6 + 77*2 + 38 = 198 and y = 6 + 77 + 38 = 121.
		GameSurface.drag(board, 77, 6, 0, x, y, toX, toY, holdMs);
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	private String levelColumn(String column, int level) {
		android.database.sqlite.SQLiteDatabase db = new SCDatabase(app, "SolChessDB", null, 1).getReadableDatabase();
		// Each call opens and closes its own connection. A level with no row leaves the cursor
		// empty, and getString then throws.
		android.database.Cursor c = db.rawQuery("select " + column + " from levels where level = ?", new String[] { "" + level });
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		db.close();
		return value;
	}

	@Test
	public void playsALevelToTheWinAndTheNextLevel() throws Exception {
		open();
		assertEquals("EASY #1", text(R.id.game_leveltext));
		assertEquals(View.INVISIBLE, game.findViewById(R.id.game_completedcheck).getVisibility());
		assertEquals(LEVEL1, board.getStringFromBoard());

		drag(3, 0, 0, 0, 100); // onto an empty square: the queen goes back
		drag(3, 0, 1, 2, 100); // the rook stands between queen and king: blocked
		assertEquals(LEVEL1, board.getStringFromBoard());
		// Both refused drops left nothing to undo, so undo stays disabled.
		assertFalse(game.findViewById(R.id.game_undo).isEnabled());

		drag(2, 1, 2, 2, 100); // rook takes bishop
		assertEquals("---Q-----KR-----", board.getStringFromBoard());
		assertTrue(game.findViewById(R.id.game_undo).isEnabled());
		assertTrue(game.findViewById(R.id.game_reset).isEnabled());
		// The board's private soundPool is read through field, and its shadow reports whether the
		// drop sound resource was played.
		assertTrue(shadowOf((android.media.SoundPool) field(board, "soundPool")).wasResourcePlayed(R.raw.dropsound));

		drag(2, 2, 1, 2, 100); // rook takes king
		drag(3, 0, 1, 2, 100); // queen takes rook: one piece left
		// Three captures leave one piece of four and win the level. The win arrives through the
		// game thread, so waitUntil polls for up to 10 s.
		GameSurface.waitUntil(() -> game.findViewById(R.id.game_winanimation).getVisibility() == View.VISIBLE);
		assertEquals("Y", levelColumn("completed", 1));
		assertEquals("N", levelColumn("hints_used", 1));
		assertTrue(field(game, "mp") != null); // the fanfare, music being on

		// Moving the main looper's clock on 3 s runs what the win left pending: level 2 loads and
		// the win frame is hidden again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(2, app.getLevel());
		assertEquals("EASY #2", text(R.id.game_leveltext));
		assertEquals(View.INVISIBLE, game.findViewById(R.id.game_winanimation).getVisibility());
	}

	@Test
	public void gameRunsOnWhenItsSurfaceGoesAndComesBack() {
		open();
		GameSurface.destroy(board); // mid-frame
		GameSurface.create(board);
		GameSurface.pass(1100); // the parked thread looks again each second
		// The press at (190, 113) and the move to (200, 123) both fall in square (2,1): (190 - 6)
		// / 77 and (200 - 6) / 77 give column 2, and (113 - 6) / 77 and (123 - 6) / 77 give row 1.
		// So the rook is held without leaving its square.
		GameSurface.touch(board, android.view.MotionEvent.ACTION_DOWN, 6 + 77 * 2 + 30, 6 + 77 + 30);
		GameSurface.touch(board, android.view.MotionEvent.ACTION_MOVE, 6 + 77 * 2 + 40, 6 + 77 + 40);
		GameSurface.hide(board); // the held rook asks for frames that the hidden window can't give
		GameSurface.pass(100);
		GameSurface.destroy(board);
		GameSurface.create(board);
		GameSurface.pass(1100);
		GameSurface.touch(board, android.view.MotionEvent.ACTION_UP, 6 + 77 * 2 + 40, 6 + 77 + 40);
		GameSurface.pass(400);
		// A normal capture after both surface losses shows the game kept running and the held rook
		// went back to its square.
		drag(2, 1, 2, 2, 100);
		assertEquals("---Q-----KR-----", board.getStringFromBoard());
	}

	private void click(int id) {
		game.findViewById(id).performClick();
		GameSurface.idle();
	}

	private Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ShadowDialog keeps returning the latest dialog even after it is dismissed, so one that
		// is no longer showing counts as none.
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	private void leave() {
		// The surface goes first, then the activity lifecycle. Clearing board makes tearDown skip
		// it.
		GameSurface.destroy(board);
		controller.pause().stop().destroy();
		board = null;
	}

	/** The captures SolChessView allows on a board, in its own search order. */
	private String captures(String position) throws Exception {
		// solveValidMoves is private to SolChessView. It returns every allowed capture as a run of
		// four-digit moves in its own order.
		java.lang.reflect.Method moves = SolChessView.class.getDeclaredMethod("solveValidMoves", String.class);
		moves.setAccessible(true);
		return (String) moves.invoke(board, position);
	}

	/** Replays moves, each a capture the game allows, and returns the final board. */
	private String replay(String position, String moves) throws Exception {
		for (int i = 0; i < moves.length(); i += 4) {
			String move = moves.substring(i, i + 4);
			// The pattern keeps the move on a four-character boundary. Without it, "2122" would
			// match inside "12212230", across the moves "1221" and "2230".
			assertTrue(position + " " + move, captures(position).matches("(....)*" + move + "(....)*"));
			// For move "2122", from = 1*4 + 2 = 6 and to = 2*4 + 2 = 10, the rook's and the
			// bishop's cells in LEVEL1.
			int from = (move.charAt(1) - '0') * 4 + move.charAt(0) - '0';
			int to = (move.charAt(3) - '0') * 4 + move.charAt(2) - '0';
			char[] squares = position.toCharArray();
			// The moving piece overwrites the captured one and its old cell is emptied, so each
			// move removes exactly one piece.
			squares[to] = squares[from];
			squares[from] = '-';
			position = new String(squares);
		}
		return position;
	}

	@Test
	public void trainerFadesInAfterASecondAndOutOnRelease() {
		open();
		TextView trainer = (TextView) game.findViewById(R.id.game_trainertext);
		GameSurface.touch(board, android.view.MotionEvent.ACTION_DOWN, 6 + 77 * 2 + 30, 6 + 77 + 30);
		// After half a second of holding, no trainer text shows. By 1300 ms it shows, naming the
		// held rook.
		GameSurface.pass(500);
		assertEquals(View.INVISIBLE, trainer.getVisibility());
		GameSurface.pass(800);
		assertEquals(View.VISIBLE, trainer.getVisibility());
		assertEquals("ROOK", trainer.getText().toString());
		GameSurface.touch(board, android.view.MotionEvent.ACTION_UP, 6 + 77 * 2 + 30, 6 + 77 + 30);
		// After release, 200 ms of real time and 600 ms of looper time let the text fade out.
		GameSurface.pass(200);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, trainer.getVisibility());

		SCDatabase.setProperty(app, "trainer", "N");
		// reloadSettings makes the board read the trainer setting just written, so a 1300 ms hold
		// no longer brings the text up.
		board.reloadSettings();
		GameSurface.touch(board, android.view.MotionEvent.ACTION_DOWN, 6 + 77 * 2 + 30, 6 + 77 + 30);
		GameSurface.pass(1300);
		assertEquals(View.INVISIBLE, trainer.getVisibility());
	}

	@Test
	public void undoTakesBackTheCaptureAndResetReloads() {
		open();
		drag(2, 1, 2, 2, 100);
		click(R.id.game_undo);
		// The undone capture gets 600 ms to move back before the board is read. With no moves
		// left, undo disables itself, and reset does the same after reloading.
		GameSurface.pass(600);
		assertEquals(LEVEL1, board.getStringFromBoard());
		assertFalse(game.findViewById(R.id.game_undo).isEnabled());

		drag(2, 1, 2, 2, 100);
		click(R.id.game_reset);
		GameSurface.pass(100);
		assertEquals(LEVEL1, board.getStringFromBoard());
		assertFalse(game.findViewById(R.id.game_reset).isEnabled());
	}

	@Test
	public void hintsPlayTheSolutionAndTheWinCountsAsWithHints() {
		open();
		// Level 1 needs three captures from four pieces, so three hints, each given 500 ms to
		// play, finish it. The win then records hints_used as "Y".
		for (int i = 0; i < 3; i++) {
			click(R.id.game_hint);
			GameSurface.pass(500);
		}
		GameSurface.waitUntil(() -> game.findViewById(R.id.game_winanimation).getVisibility() == View.VISIBLE);
		assertEquals("Y", levelColumn("completed", 1));
		assertEquals("Y", levelColumn("hints_used", 1));
	}

	@Test
	public void hintWithNoSolutionLeftUndoes() {
		open();
		drag(1, 2, 2, 1, 100); // king takes rook: off the stored path
		drag(2, 1, 2, 2, 100); // king takes bishop: the queen can't take the king now
		// Both king captures leave "---Q------K-----", which solve finds unsolvable below. The
		// hint therefore takes back the last capture, leaving the king on (2,1) beside the bishop.
		click(R.id.game_hint);
		GameSurface.pass(600);
		assertEquals("---Q--K---B-----", board.getStringFromBoard());
	}

	@Test
	public void solverFindsAWayOffTheStoredPathAndNoneWhereThereIsNone() throws Exception {
		open();
		String off = "---Q--K---B-----";
		// replay checks each returned move as allowed, and removing "-" from the final board
		// leaves one letter. From a queen on (3,0) and a king on (2,2), neither of which can reach
		// the other, solve returns null.
		String solution = board.solve(off, "");
		assertEquals(1, replay(off, solution).replace("-", "").length());
		assertNull(board.solve("---Q------K-----", ""));
	}

	@Test
	public void eachPieceCapturesByItsMoveWithThePathClear() throws Exception {
		open();
		// Results read in fours: "0020" is one capture, from (0,0) to (2,0).
		assertEquals("0020", captures("R-NP------------")); // rook along its row, not past the knight
		assertEquals("011010221322", captures("-N--B-----P--K--")); // bishop, knight jump, king
		assertEquals("021111003202", captures("N----P--P--Q----")); // pawns up a diagonal, queen
		assertEquals("12011221", captures("----P-P--P------")); // pawns never capture downward
	}

	@Test
	public void everyLevelReplaysLegallyToOnePiece() throws Exception {
		open();
		android.database.sqlite.SQLiteDatabase db = new SCDatabase(app, "SolChessDB", null, 1).getReadableDatabase();
		android.database.Cursor c = db.rawQuery("select difficulty, start_position, solution from levels order by level", null);
		// The array is indexed by the difficulty column, so a difficulty above 4 would throw.
		// Index 0 must stay empty, and each of 1 to 4 must hold 40 levels.
		int[] perDifficulty = new int[5];
		while (c.moveToNext()) {
			perDifficulty[c.getInt(0)]++;
			// Each stored solution is replayed from its start position through allowed captures
			// only and must end on one piece.
			assertEquals(1, replay(c.getString(1), c.getString(2)).replace("-", "").length());
		}
		c.close();
		db.close();
		assertEquals("[0, 40, 40, 40, 40]", java.util.Arrays.toString(perDifficulty));
	}

	@Test
	public void leavingMidGameSavesAndReturningAsks() {
		// Marking the intro as shown keeps its dialog from being the latest, so shownDialog finds
		// only the resume question.
		SCDatabase.setProperty(app, "introshown", "Y");
		open();
		drag(2, 1, 2, 2, 100);
		leave();
		assertEquals("---Q-----KR-----", levelColumn("save_position", 1));
		assertEquals("22B21", levelColumn("undo_string", 1));

		open();
		assertEquals("---Q-----KR-----", board.getStringFromBoard());
		assertTrue(game.findViewById(R.id.game_undo).isEnabled());
		// The reopened game already shows the saved board with undo enabled. Yes keeps it, and
		// undo works because the undo record came back too.
		shownDialog().findViewById(R.id.dialog_buttonyes).performClick();
		assertNull(shownDialog());
		assertEquals("---Q-----KR-----", board.getStringFromBoard());
		click(R.id.game_undo);
		GameSurface.pass(600);
		assertEquals(LEVEL1, board.getStringFromBoard());

		drag(2, 1, 2, 2, 100);
		leave();
		open();
		// No discards the save and restarts the level.
		shownDialog().findViewById(R.id.dialog_buttonno).performClick();
		assertEquals(LEVEL1, board.getStringFromBoard());

		drag(2, 1, 2, 2, 100);
		leave();
		// With suppressask set, the saved board comes back without any question.
		SCDatabase.setProperty(app, "suppressask", "Y");
		open();
		assertNull(shownDialog());
		assertEquals("---Q-----KR-----", board.getStringFromBoard());
	}

	@Test
	public void introShowsOnceAndCancelCountsAsSeen() {
		open();
		// On a first open, with introshown unset, the intro shows. Cancelling it, not only
		// pressing its button, records introshown as "Y", so the next open shows nothing.
		Dialog intro = shownDialog();
		assertTrue(intro.findViewById(R.id.dialog_button) != null);
		intro.cancel();
		assertEquals("Y", SCDatabase.getProperty(app, "introshown"));
		leave();
		open();
		assertNull(shownDialog());
	}

	@Test
	public void arrowsShowWhereALevelIsAndSaveFirst() {
		open();
		assertEquals(View.INVISIBLE, game.findViewById(R.id.game_prev).getVisibility());
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_next).getVisibility());
		drag(2, 1, 2, 2, 100);
		// Next saves level 1's board before moving to level 2, where the previous arrow appears.
		click(R.id.game_next);
		assertEquals(2, app.getLevel());
		assertEquals("---Q-----KR-----", levelColumn("save_position", 1));
		assertEquals(View.VISIBLE, game.findViewById(R.id.game_prev).getVisibility());

		// getLevelCount gives the last level, expert #40. loadLevel shows its name and hides the
		// next arrow.
		app.setLevel(SCDatabase.getLevelCount(app));
		board.loadLevel();
		GameSurface.idle();
		assertEquals("EXPERT #40", text(R.id.game_leveltext));
		assertEquals(View.INVISIBLE, game.findViewById(R.id.game_next).getVisibility());

		// With no level after it, the next-level message shows a one-button dialog and leaves the
		// level at the count.
		game.getHandler().sendEmptyMessage(SolChess.MSG_NEXT_LEVEL); // the last level won
		GameSurface.idle();
		assertTrue(shownDialog().findViewById(R.id.dialog_button) != null);
		assertEquals(SCDatabase.getLevelCount(app), app.getLevel());
	}

	@Test
	public void menuOpensByButtonAndKeyAndBackDoesNothing() {
		SCDatabase.setProperty(app, "introshown", "Y");
		open();
		click(R.id.game_menu);
		Dialog menu = shownDialog();
		menu.findViewById(R.id.dialog_gamemenu_exit).performClick();
		assertNull(shownDialog());

		// Back is consumed, returning true, and the game stays open.
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(game.isFinishing());

		// The menu key opens the same dialog. Its tutorial item starts Tutorial with exittogame
		// set, which ChallengeTutorialTest shows sends the tutorial's exit back here, and finishes
		// the game.
		game.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		shownDialog().findViewById(R.id.dialog_gamemenu_tutorial).performClick();
		android.content.Intent next = shadowOf(game).getNextStartedActivity();
		assertEquals(Tutorial.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("exittogame", false));
		assertTrue(game.isFinishing());
	}

	@Test
	public void menuSettingsAndHomeGoBackToTheTitleScreen() {
		SCDatabase.setProperty(app, "introshown", "Y");
		open();
		click(R.id.game_menu);
		shownDialog().findViewById(R.id.dialog_gamemenu_settings).performClick();
		// Settings finishes the game and flags the app to start on settings; home flags it to
		// start on the home screen.
		assertTrue(game.isFinishing());
		assertTrue(app.isStartSettings());
		leave();
		open();
		click(R.id.game_menu);
		shownDialog().findViewById(R.id.dialog_gamemenu_home).performClick();
		assertTrue(app.isStartHome());
	}
}
