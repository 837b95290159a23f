/*
 * Tablet variant of the level chooser: a paged grid of 35 level buttons for one difficulty, with
 * no title bar. The difficulty to open comes from the launching intent, and the page is moved to
 * the current level only when it belongs to that difficulty. As on the phone screen, topLeft and
 * difficulty hold the page, each handler updates them and calls updateScreen to reload rows from
 * the levels table. Choosing a level stores it and a game-reset flag in SCApp and simply closes
 * this activity, so control returns to the activity beneath it.
 */
package pelsadex.android.solchessfree;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;

public class ChallengeTablet extends Activity
{
	/**
	 * Page size is 35 here, so topLeft moves in steps of 35.
	 */
	private static final int BUTTON_IDS[] = new int[] {R.id.challenge_button0, R.id.challenge_button1, R.id.challenge_button2, R.id.challenge_button3, R.id.challenge_button4,
		R.id.challenge_button5, R.id.challenge_button6, R.id.challenge_button7, R.id.challenge_button8, R.id.challenge_button9,
		R.id.challenge_button10, R.id.challenge_button11, R.id.challenge_button12, R.id.challenge_button13, R.id.challenge_button14,
		R.id.challenge_button15, R.id.challenge_button16, R.id.challenge_button17, R.id.challenge_button18, R.id.challenge_button19,
		R.id.challenge_button20, R.id.challenge_button21, R.id.challenge_button22, R.id.challenge_button23, R.id.challenge_button24,
		R.id.challenge_button25, R.id.challenge_button26, R.id.challenge_button27, R.id.challenge_button28, R.id.challenge_button29,
		R.id.challenge_button30, R.id.challenge_button31, R.id.challenge_button32, R.id.challenge_button33, R.id.challenge_button34};
	private static final int DIFFICULTY_TABS[] = new int[] {R.drawable.tabeasy, R.drawable.tabmedium, R.drawable.tabhard, R.drawable.tabexpert};
	private SCApp app;
	private int topLeft = 1;
	private int difficulty = 1;
	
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
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.challenge);
		app = (SCApp)getApplicationContext();
		
		findViewById(R.id.challenge_previous).setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				topLeft = topLeft - BUTTON_IDS.length;
				// Moving back past the start of a difficulty jumps to the last page of the
				// previous one, found by stepping forward from its first level in pages of 35.
				int newDifficulty = Math.max(1, SCDatabase.getDifficultyFromLevel(ChallengeTablet.this, topLeft));
				if (newDifficulty != difficulty)
				{
					// Moved into the previous difficulty: jump to its last page
					topLeft = SCDatabase.getFirstLevelInDifficulty(ChallengeTablet.this, difficulty - 1);
					difficulty = SCDatabase.getDifficultyFromLevel(ChallengeTablet.this, topLeft);
					while (SCDatabase.getDifficultyFromLevel(ChallengeTablet.this, topLeft + BUTTON_IDS.length) == difficulty)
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
				int newDifficulty = SCDatabase.getDifficultyFromLevel(ChallengeTablet.this, topLeft);
				if (newDifficulty != difficulty)
				{
					// Going forward out of a difficulty lands on the first level after its last
					// one, and difficulty is recomputed from that level.
					topLeft = SCDatabase.getLastLevelInDifficulty(ChallengeTablet.this, difficulty) + 1;
					difficulty = SCDatabase.getDifficultyFromLevel(ChallengeTablet.this, topLeft);
				}
				updateScreen();
			}
		});
		
		findViewById(R.id.challenge_easy).setOnClickListener(listenerTabs);
		findViewById(R.id.challenge_medium).setOnClickListener(listenerTabs);
		findViewById(R.id.challenge_hard).setOnClickListener(listenerTabs);
		findViewById(R.id.challenge_expert).setOnClickListener(listenerTabs);
		
		findViewById(R.id.challenge_exit).setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				finish();
			}
		});

		for (int b = 0; b < BUTTON_IDS.length; b++)
		{
			findViewById(BUTTON_IDS[b]).setOnClickListener(listenerLevel);
		}
		
		// The starting difficulty is read from the intent extra rather than from the current
		// level.
		difficulty = getIntent().getExtras().getInt("difficulty");
		topLeft = SCDatabase.getFirstLevelInDifficulty(this, difficulty);

		// Only when the requested difficulty holds the current level does the page advance to it;
		// for example, with a first level of 1 and current level 40, topLeft goes 1, then 36.
		if (difficulty == SCDatabase.getDifficultyFromLevel(this, app.getLevel()))
		{
			while (topLeft + BUTTON_IDS.length <= app.getLevel())
			{
				topLeft = topLeft + BUTTON_IDS.length;
			}
		}
		
		updateScreen();
	}

	private OnClickListener listenerLevel = new OnClickListener()
	{
		public void onClick(View view)
		{
			// Sets the chosen level and the game-reset flag, then finishes instead of starting
			// SolChess.
			app.setLevel(topLeft + Integer.parseInt((String)view.getTag()));
			app.setGameReset(true);
			ChallengeTablet.this.finish();
		}
	};

	private OnClickListener listenerTabs = new OnClickListener()
	{
		public void onClick(View view)
		{
			// Tab tags carry the difficulty number; reselecting the shown tab leaves the page
			// unchanged.
			int newDifficulty = Integer.parseInt((String)view.getTag());
			if (newDifficulty != difficulty)
			{
				difficulty = newDifficulty;
				topLeft = SCDatabase.getFirstLevelInDifficulty(ChallengeTablet.this, difficulty);
				updateScreen();
			}
		}
	};
	
	private void updateScreen()
	{
		((ImageView)findViewById(R.id.challenge_tab)).setImageResource(DIFFICULTY_TABS[difficulty-1]);
		
		findViewById(R.id.challenge_previous).setVisibility(topLeft - BUTTON_IDS.length >= 1 || difficulty > 1 ? View.VISIBLE : View.INVISIBLE);
		// Next stays visible until the last difficulty, even on a difficulty's final page.
		findViewById(R.id.challenge_next).setVisibility(topLeft + BUTTON_IDS.length <= SCDatabase.getLevelCount(this) || difficulty < DIFFICULTY_TABS.length ? View.VISIBLE : View.INVISIBLE);
		
		// Difference between absolute level numbers and numbers within the difficulty
		int offset = this.topLeft - SCDatabase.getLevelNumberWithinDifficulty(this, this.topLeft);
		
		SQLiteDatabase readableDatabase = new SCDatabase(this, "SolChessDB", null, 1).getReadableDatabase();
		// Ordered rows for this page and difficulty map one to one onto buttons in order.
		Cursor entryCursor = readableDatabase.rawQuery("select completed, hints_used, save_position from levels where level between " + topLeft + " and " + (topLeft + BUTTON_IDS.length - 1) + " and difficulty = " + difficulty + " order by level", null);
		entryCursor.moveToFirst();

		for (int b = 0; b < BUTTON_IDS.length; b++)
		{
			Button button = (Button)findViewById(BUTTON_IDS[b]);
			// Buttons after the last returned row are hidden.
			if (entryCursor.isAfterLast())
			{
				button.setVisibility(View.INVISIBLE);
			}
			else
			{
				// An empty save_position means no saved game; a completed level gets a check, or
				// the hint variant when hints_used is "Y".
				button.setBackgroundResource(entryCursor.getString(2).equals("") ? R.drawable.buttonlevelnotsaved : R.drawable.buttonlevelsaved);
				button.setVisibility(View.VISIBLE);
				button.setText("" + (topLeft + b - offset));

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
		entryCursor.close();
		readableDatabase.close();
	}
	
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		topLeft = savedInstanceState.getInt("topLeft");
		difficulty = savedInstanceState.getInt("difficulty");

		// Repaints with the restored page, replacing the one onCreate drew.
		updateScreen();

		super.onRestoreInstanceState(savedInstanceState);
	}
	
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putInt("topLeft", topLeft);
		outState.putInt("difficulty", difficulty);

		super.onSaveInstanceState(outState);
	}
    
}
