/*
 * Shows a paged grid of 25 level buttons for one difficulty, lets the player move between pages
 * and difficulty tabs, and starts the game on the chosen level. The current page is held in
 * topLeft (the absolute level number of the first button) and difficulty; every navigation handler
 * changes these two fields and then calls updateScreen, which reads the page's rows from the
 * levels table and redraws the buttons. Picking a level stores it in the SCApp application object
 * before SolChess is started. The page state and the exitToGame flag survive recreation through
 * the instance-state bundle.
 */
package pelsadex.android.solchessfree;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

public class Challenge extends Activity
{
	/**
	 * The array length is the page size: every paging step moves topLeft by exactly 25 levels.
	 */
	private static final int BUTTON_IDS[] = new int[] {R.id.challenge_button0, R.id.challenge_button1, R.id.challenge_button2, R.id.challenge_button3, R.id.challenge_button4,
		R.id.challenge_button5, R.id.challenge_button6, R.id.challenge_button7, R.id.challenge_button8, R.id.challenge_button9,
		R.id.challenge_button10, R.id.challenge_button11, R.id.challenge_button12, R.id.challenge_button13, R.id.challenge_button14,
		R.id.challenge_button15, R.id.challenge_button16, R.id.challenge_button17, R.id.challenge_button18, R.id.challenge_button19,
		R.id.challenge_button20, R.id.challenge_button21, R.id.challenge_button22, R.id.challenge_button23, R.id.challenge_button24};
	/**
	 * Indexed by difficulty - 1, so difficulty is expected to run from 1 to 4.
	 */
	private static final int DIFFICULTY_TABS[] = new int[] {R.drawable.tabeasy, R.drawable.tabmedium, R.drawable.tabhard, R.drawable.tabexpert};
	private SCApp app;
	private int topLeft = 1;
	private int difficulty = 1;
	private boolean exitToGame = false;
	
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		setContentView(R.layout.challenge);
		app = (SCApp)getApplicationContext();
		
		// True only when the launching intent carries the flag set to true; it decides whether
		// leaving this screen reopens SolChess.
		exitToGame = getIntent().hasExtra ("exittogame") && getIntent().getExtras().getBoolean("exittogame");
		
		findViewById(R.id.challenge_previous).setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				topLeft = topLeft - BUTTON_IDS.length;
				// The difficulty found for the new topLeft is raised to at least 1 before it is
				// compared.
				int newDifficulty = Math.max(1, SCDatabase.getDifficultyFromLevel(Challenge.this, topLeft));
				if (newDifficulty != difficulty)
				{
					// Moved into the previous difficulty: jump to its last page
					topLeft = SCDatabase.getFirstLevelInDifficulty(Challenge.this, difficulty - 1);
					// From the first level of the previous difficulty, step forward a page at a
					// time while the next page still starts in that difficulty. For example, if
					// that difficulty held levels 1 to 60, topLeft goes 1, 26, 51 and stops
					// because level 76 lies elsewhere.
					difficulty = SCDatabase.getDifficultyFromLevel(Challenge.this, topLeft);
					while (SCDatabase.getDifficultyFromLevel(Challenge.this, topLeft + BUTTON_IDS.length) == difficulty)
					{
						topLeft = topLeft + BUTTON_IDS.length;
					}
				}
				updateScreen();
			}
		});
		
		findViewById(R.id.challenge_next).setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				topLeft = topLeft + BUTTON_IDS.length;
				int newDifficulty = SCDatabase.getDifficultyFromLevel(Challenge.this, topLeft);
				if (newDifficulty != difficulty)
				{
					// Crossing into a new difficulty always lands on its first level, not on the
					// page-aligned level.
					topLeft = SCDatabase.getLastLevelInDifficulty(Challenge.this, difficulty) + 1;
					difficulty = SCDatabase.getDifficultyFromLevel(Challenge.this, topLeft);
				}
				updateScreen();
			}
		});
		
		findViewById(R.id.challenge_easy).setOnClickListener(listenerTabs);
		findViewById(R.id.challenge_medium).setOnClickListener(listenerTabs);
		findViewById(R.id.challenge_hard).setOnClickListener(listenerTabs);
		findViewById(R.id.challenge_expert).setOnClickListener(listenerTabs);
		
		findViewById(R.id.challenge_home).setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				finish();
			}
		});
		
		findViewById(R.id.challenge_exit).setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				exitFromChallenge();
			}
		});

		for (int b = 0; b < BUTTON_IDS.length; b++)
		{
			findViewById(BUTTON_IDS[b]).setOnClickListener(listenerLevel);
		}
		
		// Opens on the page holding the current level: for example, with a first level of 1 and
		// current level 60, topLeft steps 1, 26, 51, and 76 > 60 stops the loop.
		difficulty = SCDatabase.getDifficultyFromLevel(this, app.getLevel());
		topLeft = SCDatabase.getFirstLevelInDifficulty(this, difficulty);
		
		while (topLeft + BUTTON_IDS.length <= app.getLevel())
		{
			topLeft = topLeft + BUTTON_IDS.length;
		}
		
		updateScreen();
		
	}

	private void exitFromChallenge()
	{
		if (exitToGame)
		{
			// Sets the "suppressask" property to "Y" before SolChess is relaunched.
			SCDatabase.setProperty(app, "suppressask", "Y");
			Intent intent = new Intent(this, SolChess.class);
			startActivity(intent);
		}
		finish();
	}
	
	private OnClickListener listenerLevel = new OnClickListener()
	{
		public void onClick(View view)
		{
			// The button's tag, parsed as an integer, is added to the page's first level to give
			// the absolute level chosen.
			app.setLevel(topLeft + Integer.parseInt((String)view.getTag()));
			Intent intent = new Intent(Challenge.this, SolChess.class);
			startActivity(intent);
			Challenge.this.finish();
		}
	};

	private OnClickListener listenerTabs = new OnClickListener()
	{
		public void onClick(View view)
		{
			// Each tab's tag holds its difficulty number, and the page resets to that difficulty's
			// first level only when the tab differs from the one shown.
			int newDifficulty = Integer.parseInt((String)view.getTag());
			if (newDifficulty != difficulty)
			{
				difficulty = newDifficulty;
				topLeft = SCDatabase.getFirstLevelInDifficulty(Challenge.this, difficulty);
				updateScreen();
			}
		}
	};
	
	private void updateScreen()
	{
		((ImageView)findViewById(R.id.challenge_tab)).setImageResource(DIFFICULTY_TABS[difficulty-1]);
		
		// Previous stays visible on any difficulty above 1 even on its first page, because that
		// handler can drop into the previous difficulty.
		findViewById(R.id.challenge_previous).setVisibility(topLeft - BUTTON_IDS.length >= 1 || difficulty > 1 ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.challenge_next).setVisibility(topLeft + BUTTON_IDS.length <= SCDatabase.getLevelCount(this) || difficulty < DIFFICULTY_TABS.length ? View.VISIBLE : View.INVISIBLE);
		
		// Difference between absolute level numbers and numbers within the difficulty
		int offset = this.topLeft - SCDatabase.getLevelNumberWithinDifficulty(this, this.topLeft);
		
		SQLiteDatabase readableDatabase = new SCDatabase(this, "SolChessDB", null, 1).getReadableDatabase();
		// Rows come back in level order, limited to this page and difficulty, so the cursor's nth
		// row is assumed to match button n.
		Cursor entryCursor = readableDatabase.rawQuery("select completed, hints_used, save_position from levels where level between " + topLeft + " and " + (topLeft + BUTTON_IDS.length - 1) + " and difficulty = " + difficulty + " order by level", null);
		entryCursor.moveToFirst();

		for (int b = 0; b < BUTTON_IDS.length; b++)
		{
			Button button = (Button)findViewById(BUTTON_IDS[b]);
			// Once the rows run out, the remaining buttons are hidden; a short last page shows
			// fewer buttons.
			if (entryCursor.isAfterLast())
			{
				button.setVisibility(View.INVISIBLE);
			}
			else
			{
				// An empty save_position means no saved game for that level, which picks the plain
				// button background.
				button.setBackgroundResource(entryCursor.getString(2).equals("") ? R.drawable.buttonlevelnotsaved : R.drawable.buttonlevelsaved);
				button.setVisibility(View.VISIBLE);
				button.setText("" + (topLeft + b - offset));

				// A completed level shows a check mark, with a hint variant when hints_used is
				// "Y"; uncompleted levels show a blank mark.
				if (entryCursor.getString(0).equals("Y"))
				{
					button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.blank), null, getResources().getDrawable(entryCursor.getString(1).equals("Y") ? R.drawable.challengecheckhint : R.drawable.challengecheck));
				}
				else
				{
					button.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.blank), null, getResources().getDrawable(R.drawable.challengeblank));
				}
				entryCursor.moveToNext();
			}
		}
		// Each redraw opens its own database helper, so the cursor and database are closed here.
		entryCursor.close();
		readableDatabase.close();
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		topLeft = savedInstanceState.getInt("topLeft");
		difficulty = savedInstanceState.getInt("difficulty");
		exitToGame = savedInstanceState.getBoolean("exitToGame");

		// Redraws because onCreate already drew the page computed from the current level, which
		// the restored values replace.
		updateScreen();

		super.onRestoreInstanceState(savedInstanceState);
	}
	
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("topLeft", topLeft);
		outState.putInt("difficulty", difficulty);
		outState.putBoolean("exitToGame", exitToGame);

		super.onSaveInstanceState(outState);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
	{
		boolean ret = true;
		switch (keyCode)
		{
			// Back runs the same exit path as the exit button, and true marks the key as handled.
			case KeyEvent.KEYCODE_BACK:
				exitFromChallenge();
				break;
			default:
				ret = super.onKeyDown(keyCode, keyEvent);
				break;
		}
		return ret;
	}
}
