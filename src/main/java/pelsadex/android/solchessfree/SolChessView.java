/*
 * Runs a 4x4 solitaire chess puzzle in which every move must capture a piece, and the level is won
 * when one piece remains. The board lives in pieces[x][y] and is written row by row into a
 * 16-character string (index y*4+x, '-' for empty) that drives saving, the solver and the move
 * checks. update() advances animations, commits finished moves as captures, detects the win and
 * turns touch input into pick-up, drag and drop, while drawScaled() paints the layers. Both rely
 * on loadResources(), and the loadLevel() it calls, having filled pieceInfo and pieces first.
 * Level state is read from and written to the levels table, and UI changes go to the SolChess
 * activity as handler messages.
 */
package pelsadex.android.solchessfree;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Iterator;

import pelsadex.android.graphics2D.FadingPaint;
import pelsadex.android.state.GameView;

/**
 * Board coordinates run 0 to 3, with x as column and y as row; screen pixels map to them through
 * BOARD_BORDER, XLARGE_TOP_BORDER and PIECE_SIZE.
 */
public class SolChessView extends GameView {

  /** The # of milliseconds to wait before showing valid move trainer */
  private static final int TRAINER_DELAY = 1000;

  /** The # of milliseconds to fade the valid move trainer for */
  private static final int TRAINER_FADE_MS = 500;

  /**
   * Pixel inset of the grid from the screen edges; set to 0 on XLarge screens.
   */
  private int BOARD_BORDER = 6;
  /**
   * Extra pixels above the grid on XLarge screens, where the top surround image is drawn; 0
   * otherwise.
   */
  private int XLARGE_TOP_BORDER = 0;

  /**
   * Side of one board square in pixels: 77 normally, 150 on XLarge. Screen-to-board conversion
   * divides by it.
   */
  private int PIECE_SIZE = 77;

  /**
   * Countdown of calls that still report a redraw; forceDraw sets it to 5 and each update()
   * decrements it.
   */
  private int drawCycles;

  private Bitmap bitmapBoard;
  private Bitmap bitmapSurroundTop = null;
  private Bitmap borderBitmap;

  /**
   * Duration in milliseconds used for every piece move, fade-out, fade-in and snap-back.
   */
  private static final int ZIP_BACK = 200;

  /**
   * Per-type images, name and move table, keyed by the one-letter piece type (B, K, N, P, Q, R).
   */
  private HashMap<String, PieceInfo> pieceInfo;

  private boolean trainerOn = true;
  private boolean soundOn = true;
  /**
   * Fades the trainer overlay; whether its colour is transparent also decides whether the overlay
   * is drawn.
   */
  private FadingPaint trainerPaint;
  private Bitmap trainerImage;
  private Bitmap trainerLabel;

  /**
   * Piece currently held under the finger, or null; it stays stored in pieces at its square while
   * held.
   */
  private Piece pieceUser = null;
  /**
   * Time of pick-up, used to delay the trainer overlay.
   */
  private long pickedUpAtMs;
  /**
   * Distance from the piece's top-left corner to the touch point at pick-up, so dragging keeps the
   * grab point under the finger.
   */
  private float pieceUserOffsetX = 0.0f;
  private float pieceUserOffsetY = 0.0f;
  /**
   * Whether the finger was down on the previous update; pick-up only happens on the change from up
   * to down.
   */
  private boolean fingerDown = false;
  /**
   * Captured piece fading back in during an undo; it joins pieces only after its square is empty.
   */
  private Piece pieceUndo = null;

  /**
   * Indexed [x][y], column first, unlike the row-major board string.
   */
  private Piece[][] pieces;
  /**
   * Capture history as five-character records: destination x, destination y, captured type, start
   * x, start y. Example: "12R00" means the piece from (0,0) took a rook on (1,2).
   */
  private String undo;
  /**
   * Maps each board along the stored solution path to the moves still needed from it.
   */
  private HashMap<String, String> solutionBoards;
  /**
   * 16-character mask for the held piece, where 'Y' marks a square its table allows it to reach.
   */
  private String validMoves = "";

  /**
   * Kept in step with captures and undos; reaching 1 triggers the win.
   */
  private int piecesOnBoard;
  private SCApp app;

  private SoundPool soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
  /**
   * SoundPool id of the drop sound, loaded in loadResources.
   */
  private int soundDrop = 0;

  private boolean win;
  /**
   * Set by hint(); saved with an unfinished level and stored on completion.
   */
  private boolean hintsUsed;

  public SolChessView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Paints back to front: board, border and surround, resting pieces, trainer highlight, then
   * fading, undoing and moving pieces, and the held piece last so it stays on top.
   */
  @Override
  public void drawScaled(Canvas c) {
    c.drawBitmap(bitmapBoard, 0, XLARGE_TOP_BORDER, null);
    if (!app.isXLarge() && borderBitmap != null) {
      c.drawBitmap(borderBitmap, 0, 0, null);
    }

    if (bitmapSurroundTop != null) {
      c.drawBitmap(bitmapSurroundTop, 0, 0, null);
    }

    drawPiecesByState(c, Piece.STATE_NORMAL);

    // The highlight draws only once a mask has been computed and while the trainer paint is not
    // transparent; each 'Y' in the mask gets one overlay square.
    if (!validMoves.equals("") && trainerPaint.getColor() != Color.TRANSPARENT) {
      for (int x = 0; x < 4; x++) {
        for (int y = 0; y < 4; y++) {
          if (validMoves.charAt((y * 4) + x) == 'Y') {
            c.drawBitmap(trainerImage, getScreenXFromBoard(x), getScreenYFromBoard(y), trainerPaint);
          }
        }
      }
    }

    drawPiecesByState(c, Piece.STATE_FADING_IN);
    drawPiecesByState(c, Piece.STATE_FADING_OUT);
    if (pieceUndo != null) pieceUndo.draw(c);
    drawPiecesByState(c, Piece.STATE_MOVING);
    if (pieceUser != null) {
      pieceUser.draw(c);
      // On XLarge the piece name label sits just above the held piece, overlapping it by 5 pixels.
      if (app.isXLarge() && trainerPaint.getColor() != Color.TRANSPARENT) {
        c.drawBitmap(trainerLabel, pieceUser.getX(),
            pieceUser.getY() - trainerLabel.getHeight() + 5, trainerPaint);
      }
    }
  }

  /**
   * Left empty; all drawing is done in drawScaled.
   */
  @Override
  public void drawFull(Canvas c) {
  }

  /**
   * Draws every piece in the given state except the held one, which drawScaled paints separately
   * on top.
   */
  private void drawPiecesByState(Canvas c, int state) {
    for (int x = 0; x < 4; x++) {
      for (int y = 0; y < 4; y++) {
        if (pieces[x][y] != null && pieces[x][y].getState() == state
            && pieces[x][y].equals(pieceUser) == false) pieces[x][y].draw(c);
      }
    }

  }

  /**
   * Sizes switch to the XLarge values before any Piece is made, since a Piece takes its pixel
   * position from them. Each piece type gets its image, trainer overlay, move table and, on XLarge
   * only, a name label. loadLevel then builds the board, and the cover is removed.
   */
  @Override
  public void loadResources() {
    app = (SCApp) getContext().getApplicationContext();

    if (app.isXLarge()) {
      PIECE_SIZE = 150;
      BOARD_BORDER = 0;
      XLARGE_TOP_BORDER = 62;
      bitmapSurroundTop = BitmapFactory.decodeResource(getResources(), R.drawable.boardsurroundtop);
    }

    bitmapBoard = BitmapFactory.decodeResource(getResources(), R.drawable.board);
    pieceInfo = new HashMap<String, PieceInfo>();
    pieceInfo.put("B", new PieceInfo("Bishop",
        BitmapFactory.decodeResource(getResources(), R.drawable.piecebishop),
        BitmapFactory.decodeResource(getResources(), R.drawable.trainerbishop),
        getResources().getString(R.string.bishop_moves), !app.isXLarge() ? null
            : BitmapFactory.decodeResource(getResources(), R.drawable.trainerlabelbishop)));
    pieceInfo.put("K", new PieceInfo("King",
        BitmapFactory.decodeResource(getResources(), R.drawable.pieceking),
        BitmapFactory.decodeResource(getResources(), R.drawable.trainerking),
        getResources().getString(R.string.king_moves), !app.isXLarge() ? null
            : BitmapFactory.decodeResource(getResources(), R.drawable.trainerlabelking)));
    pieceInfo.put("N", new PieceInfo("Knight",
        BitmapFactory.decodeResource(getResources(), R.drawable.pieceknight),
        BitmapFactory.decodeResource(getResources(), R.drawable.trainerknight),
        getResources().getString(R.string.knight_moves), !app.isXLarge() ? null
            : BitmapFactory.decodeResource(getResources(), R.drawable.trainerlabelknight)));
    pieceInfo.put("P", new PieceInfo("Pawn",
        BitmapFactory.decodeResource(getResources(), R.drawable.piecepawn),
        BitmapFactory.decodeResource(getResources(), R.drawable.trainerpawn),
        getResources().getString(R.string.pawn_moves), !app.isXLarge() ? null
            : BitmapFactory.decodeResource(getResources(), R.drawable.trainerlabelpawn)));
    pieceInfo.put("Q", new PieceInfo("Queen",
        BitmapFactory.decodeResource(getResources(), R.drawable.piecequeen),
        BitmapFactory.decodeResource(getResources(), R.drawable.trainerqueen),
        getResources().getString(R.string.queen_moves), !app.isXLarge() ? null
            : BitmapFactory.decodeResource(getResources(), R.drawable.trainerlabelqueen)));
    pieceInfo.put("R", new PieceInfo("Rook",
        BitmapFactory.decodeResource(getResources(), R.drawable.piecerook),
        BitmapFactory.decodeResource(getResources(), R.drawable.trainerrook),
        getResources().getString(R.string.rook_moves), !app.isXLarge() ? null
            : BitmapFactory.decodeResource(getResources(), R.drawable.trainerlabelrook)));

    undo = "";
    // Settings are stored as "Y"/"N" strings; reloadSettings rereads the same two.
    trainerOn = SCDatabase.getProperty(app, "trainer").equals("Y");
    trainerPaint = new FadingPaint();
    trainerPaint.setColor(Color.TRANSPARENT);

    soundOn = SCDatabase.getProperty(app, "sound").equals("Y");
    soundDrop = soundPool.load(app, R.raw.dropsound, 1);

    loadLevel();
    messageToActivity(SolChess.MSG_REMOVE_COVER, 0, 0);
  }

  /**
   * Rereads the trainer and sound switches so changed settings apply without reloading the level.
   */
  protected void reloadSettings() {
    trainerOn = SCDatabase.getProperty(app, "trainer").equals("Y");
    soundOn = SCDatabase.getProperty(app, "sound").equals("Y");
  }

  /**
   * Returns whether a redraw is needed. Each call runs in order: trainer fade, undo animation,
   * finished moves and captures, win check, then touch handling.
   */
  @Override
  public boolean update(long elapsedTime) {

    if (trainerPaint.isFading()) {
      forceDraw();
    }
    trainerPaint.update(elapsedTime);

    // IF piece is undoing
    if (pieceUndo != null) {
      forceDraw();
      pieceUndo.update(elapsedTime);
      // The restored piece waits, even with its fade done, until the capturing piece has left its
      // square; only then is it put back into the array and reset to normal.
      if (pieceUndo.getState() == Piece.STATE_DONE
          && pieces[pieceUndo.getBoardX()][pieceUndo.getBoardY()] == null) {
        pieceUndo.reset();
        pieces[pieceUndo.getBoardX()][pieceUndo.getBoardY()] = pieceUndo;
        pieceUndo = null;
      }
    }

    // Process events hidden within all Pieces on the board
    for (int x = 0; x < 4; x++) {
      for (int y = 0; y < 4; y++) {
        Piece thisPiece = pieces[x][y];

        if (thisPiece != null) {
          if (thisPiece.update(elapsedTime)) forceDraw();

          // Only a finished move passes this check; pieces fading out keep their fading-out state
          // until the mover replaces them in the array.
          if (thisPiece.getState() == Piece.STATE_DONE
              && thisPiece.getPreviousState() == Piece.STATE_MOVING) {
            if (thisPiece.hasChangedSquare()) {
              // Whatever still sits on the destination is the captured piece, and it is
              // overwritten in the array below. A move with nothing underneath, such as an undo
              // zipping back, records no capture.
              Piece pieceUnder = pieces[thisPiece.getBoardX()][thisPiece.getBoardY()];
              if (pieceUnder != null) {
                // record the capture for undo
                undo +=
                    "" + thisPiece.getBoardX() + thisPiece.getBoardY() + pieceUnder.getType()
                        + thisPiece.getLastBoardX() + thisPiece.getLastBoardY();
                messageToActivity(SolChess.MSG_UNDO_ENABLE, 1, 0);

                piecesOnBoard--;
              }
              // The loop may reach the piece again at its new square, but reset() below returns it
              // to normal first, so it is not handled twice.
              pieces[thisPiece.getBoardX()][thisPiece.getBoardY()] = thisPiece;
              pieces[x][y] = null;
            }
            thisPiece.reset();
            forceDraw();
          }
        }
      }
    }

    // See if the player has won
    if (!win && piecesOnBoard == 1) {
      win = true;

      // If the level was already completed without hints, the hint flag is cleared so that
      // replaying with hints keeps the earlier clean result. The saved position is wiped because a
      // finished level restarts from its start.
      SQLiteDatabase db =
          new SCDatabase(app, "SolChessDB", null, 1).getReadableDatabase();
      Cursor c =
          db.rawQuery("select hints_used, completed from levels where level = " + app.getLevel(),
              null);
      c.moveToFirst();
      if (c.getString(1).equals("Y") && c.getString(0).equals("N")) {
        hintsUsed = false;
      }
      c.close();
      db.execSQL("update levels set save_position='', undo_string='', completed='Y', hints_used = '"
          + (hintsUsed ? "Y" : "N") + "' where level = " + app.getLevel());
      db.close();

      messageToActivity(SolChess.MSG_SHOW_WIN_ANIMATION, 0, 0);

      forceDraw();
    }

    // Continue drawing some for x cycles after winning to make sure background thread updates
    if (win) {
      // Touch handling below is skipped after a win.
      return drawCycles-- > 0;
    }

    // IF the user is still allowed to play
    int lastEvent = getTouchLastEvent();

    // IF the user isn't holding a Piece
    if (pieceUser == null) {
      // Not holding a piece: pick up the Piece under a newly pressed finger
      if (!fingerDown && (lastEvent == MotionEvent.ACTION_DOWN || lastEvent == MotionEvent.ACTION_MOVE)) {
        int boardX = getBoardXFromScreen(getTouchLastX());
        int boardY = getBoardYFromScreen(getTouchLastY());
        // getBoardXFromScreen never returns below 0, but a touch past the grid can give 4 or more,
        // hence the upper checks.
        if (boardX >= 0 && boardX <= 3 && boardY >= 0 && boardY <= 3) {
          pieceUser = pieces[boardX][boardY];

          if (pieceUser != null) {
            // Offset from the square's corner; with border 6 and size 77, a touch at x=100 on
            // column 1 gives 100 - 83 = 17.
            pieceUserOffsetX = getTouchLastX() - getScreenXFromBoard(boardX);
            pieceUserOffsetY = getTouchLastY() - getScreenYFromBoard(boardY);
            pickedUpAtMs = System.currentTimeMillis();
          }
        }
      }
      // Recorded every frame while empty-handed, so a finger that lands on an empty square and
      // then slides onto a piece does not pick it up.
      fingerDown = (lastEvent == MotionEvent.ACTION_DOWN || lastEvent == MotionEvent.ACTION_MOVE);

    } else {
      // Piece in hand: show the trainer after a delay
      if (trainerOn && trainerPaint.getColor() == Color.TRANSPARENT
          && System.currentTimeMillis() - pickedUpAtMs > TRAINER_DELAY) {
        // Starts once per pick-up: the paint must be transparent and the piece held longer than
        // TRAINER_DELAY. The mask for the held piece's current square is kept for drawScaled. On
        // smaller screens the activity gets the piece letter as a char code and fades in its own
        // trainer.
        trainerPaint.fadeTo(Color.argb(170, 0, 0, 0), TRAINER_FADE_MS);
        trainerImage = pieceInfo.get(pieceUser.getType()).getTrainerImage();
        if (app.isXLarge()) {
          trainerLabel = pieceInfo.get(pieceUser.getType()).getTrainerLabel();
        }
        validMoves = getValidMoves(pieceUser);
        if (!app.isXLarge()) messageToActivity(SolChess.MSG_FADE_TRAINER_IN, pieceUser.getType()
            .charAt(0), 0);
        forceDraw();
      }

      // User is dragging the piece; keep it within the screen
      if (lastEvent == MotionEvent.ACTION_MOVE) {
        // The top-left corner follows the finger minus the grab offset and is clamped inside the
        // borders; a 320-pixel-wide screen with border 6 and size 77 allows x from 6 to 237.
        pieceUser.setPosition(
            Math.min(
                getScreenWidth() - BOARD_BORDER - PIECE_SIZE,
                Math.max(BOARD_BORDER, getTouchLastX()
                    - pieceUserOffsetX)),
            Math.min(
                getScreenHeight() - BOARD_BORDER - PIECE_SIZE,
                Math.max(BOARD_BORDER
                    + XLARGE_TOP_BORDER,
                    getTouchLastY()
                        - pieceUserOffsetY)));
        forceDraw();
      }

      else if (lastEvent == MotionEvent.ACTION_UP) {
        // The drop square comes from the grab point on the clamped piece, so it matches where the
        // finger held the piece.
        int newBoardX = getBoardXFromScreen(pieceUser.getX() + pieceUserOffsetX);
        int newBoardY = getBoardYFromScreen(pieceUser.getY() + pieceUserOffsetY);

        // Every legal move is a capture, so a drop off the grid, an empty target square or a move
        // outside the piece's table sends the piece back to its own square.
        if (newBoardX <= 3 && newBoardY <= 3 && pieces[newBoardX][newBoardY] != null
            && isValidMove(pieceUser, newBoardX, newBoardY)) {
          // The captured piece fades out while the mover glides over it; the array changes in a
          // later update() once the move finishes.
          pieceUser.moveTo(newBoardX, newBoardY, ZIP_BACK);
          pieces[newBoardX][newBoardY].fadeOut(ZIP_BACK);
          playSound(soundDrop);
        } else {
          // moveTo animates from the current dragged position back to the original square.
          pieceUser.moveTo(pieceUser.getBoardX(), pieceUser.getBoardY(), ZIP_BACK);
        }
        pieceUser = null;
        // Fades out on every release while the setting is on, even if the delay had not yet shown
        // the trainer.
        if (trainerOn) {
          trainerPaint.fadeTo(Color.TRANSPARENT, TRAINER_FADE_MS);
          messageToActivity(SolChess.MSG_FADE_TRAINER_OUT, 0, 0);
        }
      }
    }

    // Continue drawing some for x cycles after a change to make sure background thread updates
    return drawCycles-- > 0;
  }

  /**
   * No animation runs while paused, so no redraw is reported.
   */
  @Override
  public boolean updatePaused(long elapsedTime) {
    return false;
  }

  /**
   * update() decrements the count on each call, so it returns true for the next five calls.
   */
  protected void forceDraw() {
    drawCycles = 5;
  }

  /**
   * Reverses the last capture: the capturer zips back to its start, and a new piece of the
   * captured type fades in at the destination, to be inserted into the array later by update().
   * Nothing happens while another undo is animating, with no history, or after a win. Digits are
   * decoded by subtracting 48, the code of '0'; record "12R00" gives end (1,2), type R, start
   * (0,0).
   */
  public void undo() {
    if (pieceUndo == null && undo != null && undo.length() > 0 && !win) {
      // Counted back at once, before the restored piece is in the array.
      piecesOnBoard++;
      int endX = undo.charAt(undo.length() - 5) - 48;
      int endY = undo.charAt(undo.length() - 4) - 48;
      String oldType = "" + undo.charAt(undo.length() - 3);
      int startX = undo.charAt(undo.length() - 2) - 48;
      int startY = undo.charAt(undo.length() - 1) - 48;
      pieces[endX][endY].moveTo(startX, startY, ZIP_BACK);
      pieceUndo = new Piece(oldType, endX, endY);
      pieceUndo.fadeIn(ZIP_BACK);
      // Drops the record just replayed.
      undo = undo.substring(0, undo.length() - 5);

      // Empty history disables the undo control through arg1 0.
      if (undo.length() == 0)
        messageToActivity(SolChess.MSG_UNDO_ENABLE, 0, 0);
    }
  }

  /**
   * Stores a game in progress only when a capture was made and more than one piece remains;
   * loadLevel restores it once and then clears it.
   */
  protected void saveLevel() {
    if (piecesOnBoard > 1 && !undo.equals("")) {
      SQLiteDatabase db =
          new SCDatabase(app, "SolChessDB", null, 1).getWritableDatabase();
      db.execSQL("update levels set save_position = '" + getStringFromBoard()
          + "', undo_string = '" + undo + "', save_hints = '" + (hintsUsed ? "Y" : "N")
          + "' where level = " + app.getLevel());
      db.close();
    }
  }

  /**
   * Releases bitmaps, tables and the sound pool; afterwards pieceInfo is null, so drawing or
   * loading must not run again on this view.
   */
  protected void cleanUp() {
    for (Iterator<String> iter = pieceInfo.keySet().iterator(); iter.hasNext();) {
      String key = iter.next();
      pieceInfo.get(key).trainerImage = null;
      pieceInfo.get(key).fullImage = null;
      pieceInfo.get(key).validMoves = null;
    }
    pieceInfo = null;
    bitmapBoard = null;
    soundPool.release();
  }

  /**
   * Resets all per-level state, then builds the board from the saved position if there is one,
   * else from the level's start.
   */
  protected void loadLevel() {
    String solution, startPosition, realStart;

    // The intro dialog is shown only the first time any level loads.
    if (SCDatabase.getProperty(app, "introshown").equals("N")) {
      messageToActivity(SolChess.MSG_SHOW_DIALOG, SolChess.DIALOG_INTRO, 0);
      SCDatabase.setProperty(app, "introshown", "Y");
    }

    messageToActivity(SolChess.MSG_RESET_SCREEN, 0, 0);
    pieceUser = null;
    pieceUndo = null;
    undo = "";
    hintsUsed = false;
    fingerDown = false;
    SQLiteDatabase db =
        new SCDatabase(app, "SolChessDB", null, 1).getWritableDatabase();
    Cursor c =
        db.rawQuery(
            "select start_position, solution, save_position, undo_string, save_hints from levels where level = "
                + app.getLevel(), null);
    c.moveToFirst();
    solution = c.getString(1);
    startPosition = realStart = c.getString(0);
    // A non-empty saved position resumes that game with its board, undo history and hint flag. The
    // save is cleared straight away, so it is restored only once.
    if (!c.getString(2).equals("")) {
      startPosition = c.getString(2);
      undo = c.getString(3);
      hintsUsed = c.getString(4).equals("Y");
      messageToActivity(SolChess.MSG_UNDO_ENABLE, 1, 0);
      db.execSQL("update levels set save_position = '', undo_string = '', save_hints = 'N' where level = "
          + app.getLevel());
      // Setting suppressask to anything but "N" skips the restart question for one load only,
      // since it is reset to "N" just after.
      if (SCDatabase.getProperty(app, "suppressask").equals("N"))
        messageToActivity(SolChess.MSG_SHOW_DIALOG, SolChess.DIALOG_RESTART, 0);
    }
    c.close();
    db.close();
    SCDatabase.setProperty(app, "suppressask", "N");

    pieces = new Piece[4][4];
    for (int x = 0; x < 4; x++) {
      for (int y = 0; y < 4; y++) {
        // Cell (x,y) is character y*4+x of the 16-character string.
        if (startPosition.charAt((y * 4) + x) != '-') {
          pieces[x][y] = new Piece("" + startPosition.charAt((y * 4) + x), x, y);
        }
      }
    }
    piecesOnBoard = countPieces(getStringFromBoard());

    // Walks the stored solution from the real start, keying each board on the way with the moves
    // still to play. Example: solution "00111122" maps the start board to the whole string and the
    // board after move 0011 to "1122". solve() stops early on any of these boards, even in a
    // resumed game.
    solutionBoards = new HashMap<String, String>();
    for (int i = 0; i < solution.length(); i += 4) {
      solutionBoards.put(realStart, solution.substring(i));
      realStart = solveMove(realStart, solution.substring(i, i + 4));
    }
    // Difficulties 2 to 4 get their own border image; any other value draws none.
    switch (SCDatabase.getDifficultyFromLevel(app, app.getLevel())) {
      case 2:
        borderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bordermedium);
        break;
      case 3:
        borderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.borderhard);
        break;
      case 4:
        borderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.borderexpert);
        break;
      default:
        borderBitmap = null;
    }

    win = false;
    forceDraw();
  }

  protected String getPieceName(String pieceType) {
    return pieceInfo.get(pieceType).getName();
  }

  /**
   * Counts the non-'-' characters of a board string.
   */
  private int countPieces(String board) {
    int retval = 0;
    for (int i = 0; i < board.length(); i++) {
      if (board.charAt(i) != '-') retval++;
    }
    return retval;
  }

  private String getValidMoves(Piece piece) {
    return getValidMoves(piece.getBoardX(), piece.getBoardY(), piece.getType());
  }

  /**
   * Each type's table holds 16 masks of 16 characters, one per start square in row-major order.
   * Example: start (1,2) is square 9, so its mask is characters 144 to 159.
   */
  private String getValidMoves(int pieceX, int pieceY, String pieceType) {
    int start = ((pieceY * 4) + pieceX) * 16;
    return pieceInfo.get(pieceType).getValidMoves().substring(start, start + 16);
  }

  private boolean isValidMove(Piece piece, int targetX, int targetY) {
    return isValidMove(getStringFromBoard(), piece.getType(), piece.getBoardX(), piece.getBoardY(),
        targetX, targetY);
  }

  private boolean isValidMove(String board, String type, int startX, int startY, int targetX,
      int targetY) {
    // Both the table and the path check must agree; with & instead of &&, moveAllowed is evaluated
    // even when the table says no.
    return getValidMoves(startX, startY, type).charAt((targetY * 4) + targetX) == 'Y'
        & moveAllowed(board, type, startX, startY, targetX, targetY);
  }

  /**
   * Knights skip the path check. The walk counts occupied squares from the start up to but not
   * including the target, and the mover's own square counts, so exactly one means nothing blocks.
   * Example: from (0,0) to (0,3) with a piece on (0,1) finds 2 and is refused. A start equal to
   * the target finds 0 and is refused too.
   */
  private boolean moveAllowed(String board, String type, int startX, int startY, int targetX,
      int targetY) {
    // No piece can move if another piece(s) are in the way
    int dx, dy;
    int piecesFound;

    if (type.equals("N")) return true; // Anything goes for a knight

    dx = (int) Math.signum(targetX - startX);
    dy = (int) Math.signum(targetY - startY);
    // Stepping by sign only reaches the target along a row, column or true diagonal, so any other
    // shape is refused here before the walk.
    if (dx != 0 && dy != 0 && Math.abs(targetX - startX) != Math.abs(targetY - startY))
      return false;
    piecesFound = 0;

    // Walk from the start square towards the target along a row, column or diagonal
    int posX = startX, posY = startY;
    while (posX != targetX || posY != targetY) {
      if (board.charAt((posY * 4) + posX) != '-') piecesFound++;
      posX += dx;
      posY += dy;
    }
    return (piecesFound == 1);
  }

  /**
   * Negative offsets clamp to column 0, but the upper clamp is the screen width, so points right
   * of the grid give 4 or more. Example: border 6, size 77, x=100 gives (100-6)/77 = 1.
   */
  private final int getBoardXFromScreen(float x) {
    return (Math.min(getScreenWidth(), Math.max(0, ((int) x - BOARD_BORDER)))) / PIECE_SIZE;
  }

  /**
   * As in the X version, with the top border added; on XLarge, y=300 gives (300-62)/150 = 1.
   */
  private final int getBoardYFromScreen(float y) {
    return (Math.min(getScreenHeight(), Math.max(0,
        ((int) y - BOARD_BORDER - XLARGE_TOP_BORDER)))) / PIECE_SIZE;
  }

  /**
   * Top-left pixel of a column; column 2 with border 6 and size 77 is 160.
   */
  private final float getScreenXFromBoard(int x) {
    return BOARD_BORDER + (PIECE_SIZE * x);
  }

  private final float getScreenYFromBoard(int y) {
    return BOARD_BORDER + XLARGE_TOP_BORDER + (PIECE_SIZE * y);
  }

  /**
   * Row-major: y is the outer loop, so each character lands at index y*4+x, matching the strings
   * from the database and the solver.
   */
  protected String getStringFromBoard() {
    String retval = "";
    for (int y = 0; y < 4; y++) {
      for (int x = 0; x < 4; x++) {
        if (pieces[x][y] == null)
          retval += "-";
        else
          retval += pieces[x][y].getType();
      }
    }
    return retval;
  }

  /**
   * Marks the level as hinted and searches from the current board. With no solution the last
   * capture is undone; otherwise the first move of the solution is animated, and update() then
   * commits it like a player's move.
   */
  protected void hint() {
    if (win) return;

    hintsUsed = true;
    String solution = solve(getStringFromBoard(), "");

    if (solution == null) {
      undo();
    } else {
      pieces[solution.charAt(0) - 48][solution.charAt(1) - 48].moveTo(solution.charAt(2) - 48,
          solution.charAt(3) - 48, ZIP_BACK);
    }
  }

  /**
   * Depth-first search returning the full move list from this board, with moves as the path so
   * far, or null when no sequence leaves one piece. A board on the stored solution path ends the
   * search at once with the remaining stored moves. Moves are tried in solveValidMoves order, and
   * the first success wins.
   */
  protected String solve(String board, String moves) {
    String tmpValidMoves;
    String solution = null;
    int i;

    if (solutionBoards.containsKey(board))
      solution = moves + solutionBoards.get(board);
    else if (countPieces(board) == 1)
      solution = moves;
    else {
      tmpValidMoves = solveValidMoves(board);
      for (i = 0; i < tmpValidMoves.length() && solution == null; i += 4) {
        solution = solve(solveMove(board, tmpValidMoves.substring(i, i + 4)), moves
            + tmpValidMoves.substring(i, i + 4));
      }
    }

    return solution;
  }

  /**
   * Applies a four-digit move xyXY to a board string: the mover's letter overwrites the target
   * square and its origin becomes '-'. Example: "0011" copies index 0 to index 5 and blanks index
   * 0.
   */
  private String solveMove(String board, String move) {

    int oldPos = ((move.charAt(1) - 48) * 4) + move.charAt(0) - 48;
    int newPos = ((move.charAt(3) - 48) * 4) + move.charAt(2) - 48;

    String retval = board.substring(0, newPos) + board.charAt(oldPos) + board.substring(newPos + 1);
    return retval.substring(0, oldPos) + "-" + retval.substring(oldPos + 1);
  }

  /**
   * Lists every capture on the board as concatenated four-digit moves: an occupied target, marked
   * in the mover's table, with a clear path. Pieces are scanned by column then row, which fixes
   * the order solve() tries them and so which solution hint() follows.
   */
  private String solveValidMoves(String board) {
    String retval = "";
    String validMoves;

    for (int xPiece = 0; xPiece < 4; xPiece++) {
      for (int yPiece = 0; yPiece < 4; yPiece++) {
        if (board.charAt((yPiece * 4) + xPiece) != '-') {
          validMoves = getValidMoves(xPiece, yPiece, "" + board.charAt((yPiece * 4) + xPiece));
          for (int xTarget = 0; xTarget < 4; xTarget++) {
            for (int yTarget = 0; yTarget < 4; yTarget++) {
              if (validMoves.charAt((yTarget * 4) + xTarget) == 'Y'
                  && board.charAt((yTarget * 4) + xTarget) != '-'
                  && moveAllowed(board, "" + board.charAt((yPiece * 4) + xPiece), xPiece, yPiece,
                      xTarget, yTarget)) {
                retval += xPiece + "" + yPiece + "" + xTarget + "" + yTarget;
              }
            }
          }
        }
      }
    }

    return retval;
  }

  // Play a sound at the music stream volume
  private void playSound(int sound) {
    // soundOn follows the setting read in loadResources or reloadSettings.
    if (soundOn) {
      AudioManager mgr = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
      int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
      soundPool.play(sound, streamVolume, streamVolume, 1, 0, 1f);
    }
  }

  /**
   * Requires the view's context to be the SolChess activity; the message goes through its handler,
   * so the activity acts on it on the handler's thread.
   */
  protected void messageToActivity(int what, int arg1, int arg2) {
    Message msg = ((SolChess) getContext()).getHandler().obtainMessage();
    msg.what = what;
    msg.arg1 = arg1;
    msg.arg2 = arg2;
    ((SolChess) getContext()).getHandler().sendMessage(msg);
  }

  /**
   * A board piece with its own animation state: moveTo and the fades start a timed change, and
   * update() advances it and ends it in STATE_DONE for the view to act on.
   */
  private class Piece {

    private static final int STATE_NORMAL = 0;
    private static final int STATE_FADING_OUT = 1;
    private static final int STATE_FADING_IN = 2;
    private static final int STATE_MOVING = 3;
    private static final int STATE_DONE = 4;

    private String type = "-"; // ie: B, K, N, P, Q, R
    private float x;
    private float y;
    /**
     * Speed in pixels per millisecond during a move.
     */
    private float velocityX;
    private float velocityY;
    /**
     * Milliseconds left in the current move.
     */
    private long moveTime;

    /**
     * Its alpha fades the piece in or out when drawn.
     */
    private FadingPaint paint;

    private int state = STATE_NORMAL;
    /**
     * State before the last setState; lets the view tell a finished move from a finished fade-in.
     */
    private int previousState = STATE_NORMAL;
    private int boardX;
    private int boardY;
    /**
     * Square held before the last board change; used for the undo record.
     */
    private int lastBoardX;
    private int lastBoardY;
    /**
     * Set when a move ends on a different square than it started from.
     */
    private boolean hasChangedSquare = false;

    public Piece(String type, int boardX, int boardY) {
      this.type = type;
      this.boardX = boardX;
      this.boardY = boardY;
      lastBoardX = boardX;
      lastBoardY = boardY;
      // Starts at its square's top-left pixel, so the view's sizes must already be set.
      setPosition(getScreenXFromBoard(boardX), getScreenYFromBoard(boardY));
      paint = new FadingPaint();
    }

    protected String getType() {
      return type;
    }

    protected float getX() {
      return x;
    }

    protected float getY() {
      return y;
    }

    public void setPosition(float x, float y) {
      this.x = x;
      this.y = y;
    }

    public int getBoardX() {
      return boardX;
    }

    public int getBoardY() {
      return boardY;
    }

    /**
     * Each setter keeps the old value as the last square, so each should be called once per
     * finished move.
     */
    protected void setBoardX(int boardX) {
      lastBoardX = this.boardX;
      this.boardX = boardX;
    }

    protected void setBoardY(int boardY) {
      lastBoardY = this.boardY;
      this.boardY = boardY;
    }

    protected int getLastBoardX() {
      return lastBoardX;
    }

    protected int getLastBoardY() {
      return lastBoardY;
    }

    protected boolean hasChangedSquare() {
      return hasChangedSquare;
    }

    public int getState() {
      return state;
    }

    /**
     * Keeps the outgoing state as the previous state.
     */
    public void setState(int state) {
      this.previousState = this.state;
      this.state = state;
    }

    public int getPreviousState() {
      return previousState;
    }

    /**
     * Returns to normal and forgets the finished transition, so the view does not handle it twice.
     */
    public void reset() {
      this.state = STATE_NORMAL;
      this.previousState = STATE_NORMAL;
      hasChangedSquare = false;
    }

    /**
     * Velocity runs from the current pixel position, which may be mid-drag, to the target square.
     * Example: from x=6 to column 2 (160) over 200 ms gives 0.77 px/ms.
     */
    public void moveTo(int destinationX, int destinationY, long duration) {
      velocityX = (getScreenXFromBoard(destinationX) - x) / duration;
      velocityY = (getScreenYFromBoard(destinationY) - y) / duration;
      moveTime = duration;
      setState(STATE_MOVING);
    }

    // Fade this Piece out
    public void fadeOut(long duration) {
      paint.fadeTo(Color.TRANSPARENT, duration);
      setState(STATE_FADING_OUT);
    }

    public void fadeIn(long duration) {
      paint.setColor(Color.TRANSPARENT);
      paint.fadeTo(Color.BLACK, duration);
      setState(STATE_FADING_IN);
    }

    /**
     * Returns whether the piece changed on screen this frame.
     */
    public boolean update(long elapsedTime) {
      if (state == STATE_MOVING) {
        // Steps by at most the remaining time so the last frame lands on the target; 200 ms over
        // frames of 150 and 80 ms moves for 150 and then 50.
        x += velocityX * Math.min(elapsedTime, moveTime);
        y += velocityY * Math.min(elapsedTime, moveTime);
        moveTime -= elapsedTime;
        if (moveTime <= 0) {
          velocityX = 0.0f;
          velocityY = 0.0f;
          // Rounding removes float drift before the square is recomputed from pixels, which
          // decides hasChangedSquare.
          x = Math.round(getX());
          y = Math.round(getY());

          int newBoardX = getBoardXFromScreen(x);
          int newBoardY = getBoardYFromScreen(y);
          hasChangedSquare = newBoardX != getBoardX() || newBoardY != getBoardY();
          setBoardX(newBoardX);
          setBoardY(newBoardY);
          setState(STATE_DONE);
        }
      }
      // Always update the paint in order for fades to work, even if paint.isFading() == false
      paint.update(elapsedTime);

      // Redraw while the Piece is moving or fading
      boolean isChanged = state == STATE_MOVING || paint.isFading();
      // A finished fade-in ends in STATE_DONE so the view's update() can place the undo piece.
      if (state == STATE_FADING_IN && !paint.isFading()) setState(STATE_DONE);
      return isChanged;
    }

    public void draw(Canvas c) {
      // The paint's alpha applies the fade.
      c.drawBitmap(pieceInfo.get(type).getFullImage(), x, y, paint);
    }

  }

  /**
   * Per-type assets and data; the move table is a 256-character string from resources, and the
   * label is loaded only on XLarge.
   */
  private class PieceInfo {
    private String name;
    private Bitmap fullImage;
    private Bitmap trainerImage;
    private Bitmap trainerLabel;
    private String validMoves;

    public PieceInfo(String name, Bitmap fullImage, Bitmap trainerImage, String validMoves,
        Bitmap trainerLabel) {
      this.name = name;
      this.fullImage = fullImage;
      this.trainerImage = trainerImage;
      this.validMoves = validMoves;
      this.trainerLabel = trainerLabel;
    }

    protected String getName() {
      return name;
    }

    protected Bitmap getFullImage() {
      return fullImage;
    }

    protected Bitmap getTrainerImage() {
      return trainerImage;
    }

    protected String getValidMoves() {
      return validMoves;
    }

    protected Bitmap getTrainerLabel() {
      return trainerLabel;
    }
  }

}
