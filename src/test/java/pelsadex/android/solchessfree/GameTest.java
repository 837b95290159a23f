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
import org.robolectric.shadows.util.DataSource;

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
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
		app = (SCApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (board != null) GameSurface.destroy(board);
	}

	private void open() {
		controller = Robolectric.buildActivity(SolChess.class).setup();
		game = controller.get();
		board = (SolChessView) game.findViewById(R.id.game_board);
		GameSurface.create(board);
		GameSurface.waitUntil(() -> game.findViewById(R.id.game_boardcover).getVisibility() == View.INVISIBLE);
	}

	private void drag(int x, int y, int toX, int toY, long holdMs) {
		GameSurface.drag(board, 77, 6, 0, x, y, toX, toY, holdMs);
	}

	private String text(int id) {
		return ((TextView) game.findViewById(id)).getText().toString();
	}

	private String levelColumn(String column, int level) {
		android.database.sqlite.SQLiteDatabase db = new SCDatabase(app, "SolChessDB", null, 1).getReadableDatabase();
		android.database.Cursor c = db.rawQuery("select " + column + " from levels where level = ?", new String[] { "" + level });
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		db.close();
		return value;
	}

	@Test
	public void playsALevelToTheWinAndTheNextLevel() {
		open();
		assertEquals("EASY #1", text(R.id.game_leveltext));
		assertEquals(View.INVISIBLE, game.findViewById(R.id.game_completedcheck).getVisibility());
		assertEquals(LEVEL1, board.getStringFromBoard());

		drag(3, 0, 0, 0, 100); // onto an empty square: the queen goes back
		drag(3, 0, 2, 2, 100); // the rook stands between: blocked
		assertEquals(LEVEL1, board.getStringFromBoard());
		assertFalse(game.findViewById(R.id.game_undo).isEnabled());

		drag(2, 1, 2, 2, 100); // rook takes bishop
		assertEquals("---Q-----KR-----", board.getStringFromBoard());
		assertTrue(game.findViewById(R.id.game_undo).isEnabled());
		assertTrue(game.findViewById(R.id.game_reset).isEnabled());

		drag(2, 2, 1, 2, 100); // rook takes king
		drag(3, 0, 1, 2, 100); // queen takes rook: one piece left
		GameSurface.waitUntil(() -> game.findViewById(R.id.game_winanimation).getVisibility() == View.VISIBLE);
		assertEquals("Y", levelColumn("completed", 1));
		assertEquals("N", levelColumn("hints_used", 1));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(2, app.getLevel());
		assertEquals("EASY #2", text(R.id.game_leveltext));
		assertEquals(View.INVISIBLE, game.findViewById(R.id.game_winanimation).getVisibility());
	}
}
