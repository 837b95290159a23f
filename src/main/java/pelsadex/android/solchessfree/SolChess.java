/*
 * Runs the puzzle game screen: it hosts the board view (gameView), wires buttons to its undo,
 * hint, save and load methods, and keeps the level header, trainer caption, win animation and
 * dialogs in step with the current level held by the app object. Messages posted to the Handler
 * returned by getHandler drive these UI changes one at a time, in the order they arrive. A win
 * runs MSG_SHOW_WIN_ANIMATION, which may start a fanfare and then schedules MSG_NEXT_LEVEL to
 * advance and reload. app.isXLarge() selects between tablet buttons and a phone menu dialog with
 * its own key handling. The fanfare player mp is shared by the handler and lifecycle code, and is
 * released on screen reset or focus loss.
 */
package pelsadex.android.solchessfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class SolChess extends Activity {
  
	/**
	 * Values of msg.what for the handler. For some of them arg1 carries data: a piece character
	 * code for trainer fade-in, 1 or 0 for undo enable, and a dialog id for show dialog.
	 */
	protected static final int MSG_FADE_TRAINER_IN 		= 1;
	protected static final int MSG_FADE_TRAINER_OUT 	= 2;
	protected static final int MSG_UNDO_ENABLE		   	= 3;
	protected static final int MSG_RESET_SCREEN		   	= 4;
	protected static final int MSG_SHOW_DIALOG		   	= 5;
	protected static final int MSG_SHOW_WIN_ANIMATION	= 6;
	protected static final int MSG_NEXT_LEVEL		   	= 7;
	protected static final int MSG_REMOVE_COVER		   	= 8;
	protected static final int MSG_RESET_SURE		   	= 9;
  
	/**
	 * Ids passed to showDialog and built in onCreateDialog.
	 */
	protected static final int DIALOG_INTRO	   			= 1;
	protected static final int DIALOG_COMPLETE 			= 2;
	protected static final int DIALOG_RESTART  			= 3;
	protected static final int DIALOG_MENU	   			= 4;
	protected static final int DIALOG_TABLET_ABOUT		= 5;
	
	/**
	 * Indexed by difficulty minus one, so difficulty is taken as 1 to 4; for example, difficulty 2
	 * gives "MEDIUM".
	 */
	private static final String[] DIFFICULTY_NAMES = 
		{
			"EASY", "MEDIUM", "HARD", "EXPERT"
		}; 
	
	/**
	 * Uses the same 1-based difficulty index as DIFFICULTY_NAMES.
	 */
	private static final int[] WIN_FANFARES = 
	{
		R.raw.wineasy, R.raw.winmedium, R.raw.winhard, R.raw.winexpert
	}; 
	
	/**
	 * On tablets the drawable is shown on the left of the board, and a mirrored copy of it on the
	 * right.
	 */
	private static final int[] FLOURISHES = 
	{
		R.drawable.flourisheasy, R.drawable.flourishmedium, R.drawable.flourishhard, R.drawable.flourishexpert
	}; 

	
	/**
	 * Set by fade-in and cleared by fade-out, so a fade-out message only animates when a fade-in
	 * came before it, and repeated fade-outs do nothing.
	 */
	private boolean trainerFadingIn = false;
	private SolChessView gameView;
	/**
	 * Current win fanfare, or null when none is playing.
	 */
	private MediaPlayer mp;
	private SCApp app;
	
	protected Handler getHandler() {
		return handler;
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			// arg1 is a character code. It is turned into a one-character string to look up the
			// piece name from gameView, and the name is shown in upper case.
			case MSG_FADE_TRAINER_IN:
				trainerFadingIn = true;
				Animation fadeIn = AnimationUtils.loadAnimation(SolChess.this, R.anim.alphain500);
				fadeIn.reset();
		
				TextView trainerText = (TextView)findViewById(R.id.game_trainertext);

				trainerText.setText(gameView.getPieceName("" + (char) msg.arg1).toUpperCase());
				trainerText.clearAnimation();
				trainerText.startAnimation(fadeIn);
				trainerText.setVisibility(View.VISIBLE);
				break;
					
			case MSG_FADE_TRAINER_OUT:
				// The text is hidden only when the animation ends, through fadeOutListener, so it
				// stays visible while it fades.
				if (trainerFadingIn) {
					trainerFadingIn = false;
					
					Animation fadeOut = AnimationUtils.loadAnimation(SolChess.this, R.anim.alphaout500);
					fadeOut.reset();
			
					trainerText = (TextView)findViewById(R.id.game_trainertext);
					trainerText.clearAnimation();
					fadeOut.setAnimationListener(fadeOutListener);
					trainerText.startAnimation(fadeOut);
				}
				break;
							
			// Undo and reset are enabled together when arg1 is 1 and disabled for any other value.
			case MSG_UNDO_ENABLE:
				findViewById(R.id.game_undo).setEnabled(msg.arg1 == 1);
				findViewById(R.id.game_reset).setEnabled(msg.arg1 == 1);
				break;
						
			case MSG_RESET_SCREEN:
				resetGameScreen();
				// Releases a fanfare still playing so it does not carry over into the reset
				// screen.
				if (mp != null) {
					mp.release();
					mp = null;
				}
				break;
						
			case MSG_SHOW_DIALOG:
				showDialog(msg.arg1);
				break;
									
			case MSG_SHOW_WIN_ANIMATION:
				ImageView win = (ImageView)findViewById(R.id.game_winanimation);
				Animation winanimation = AnimationUtils.loadAnimation(SolChess.this, R.anim.alphain2000);
				win.startAnimation(winanimation);
				win.setVisibility(View.VISIBLE);
				
				// The wait before the next level is the fanfare length plus 900 ms when music is
				// on, but never less than 3000 ms. For example, a 2500 ms fanfare gives 3400 ms,
				// and a 1500 ms fanfare gives 2400 ms, raised to 3000.
				int delay = 0;
				if (SCDatabase.getProperty(app, "music").equals("Y")) {
					// The fanfare is chosen by the difficulty of the current level, from 1 to 4.
					mp = MediaPlayer.create(app, WIN_FANFARES[SCDatabase.getDifficultyFromLevel(app, app.getLevel()) - 1]);
					delay = mp.getDuration() + 900;
					mp.start();
				}
				sendMessageDelayed(obtainMessage(MSG_NEXT_LEVEL, 0, 0), Math.max(delay, 3000));
				break;
									
			case MSG_NEXT_LEVEL:
				findViewById(R.id.game_winanimation).setVisibility(View.INVISIBLE);
				// On the last level the level number is not advanced: the completion dialog shows
				// and the same level is reloaded. Otherwise the level goes up by one before
				// loadLevel.
				if (app.getLevel() == SCDatabase.getLevelCount(app))
					showDialog(DIALOG_COMPLETE);
				else
					app.setLevel(app.getLevel() + 1);
						
				gameView.loadLevel();
				break;
					
			case MSG_REMOVE_COVER:
				findViewById(R.id.game_boardcover).setVisibility(View.INVISIBLE);
				break;
				
			}
		}
	};
	
	/**
	 * Shared by the four tablet challenge buttons. Each button's tag must be a numeric string,
	 * which is parsed as the difficulty extra for ChallengeTablet. The current level is saved
	 * before the new screen opens.
	 */
	private OnClickListener listenerChallenge = new OnClickListener() {
		public void onClick(View v) {
			gameView.saveLevel();
			
			Intent challenge = new Intent(SolChess.this, ChallengeTablet.class);
			challenge.putExtra("difficulty", Integer.parseInt((String) v.getTag()));
			startActivity(challenge);
		}
	};
	
	// Hide the trainer after fade-out
	private Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {
    	public void onAnimationStart(Animation animation) {}

    	public void onAnimationRepeat(Animation animation) {}

    	public void onAnimationEnd(Animation animation) {
    		TextView trainerText = (TextView)findViewById(R.id.game_trainertext);
    		trainerText.setVisibility(View.INVISIBLE);
    	}
	};

    /**
     * The analytics session is opened here and closed in onStop, so it spans the time the screen
     * is visible.
     */
    @Override
	public void onStart() {
	    super.onStart();
	    FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The application object holds the state shared across screens: the current level, the
        // screen-size flag and the reload flags.
        app = (SCApp)getApplicationContext();
        
        // Tablets are locked to landscape before the layout is set.
        if (app.isXLarge())
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        setContentView(R.layout.game);
        
        // Runs before gameView is assigned, which works because resetGameScreen reads only the app
        // object and the layout views.
        resetGameScreen();
              
        gameView = (SolChessView)findViewById(R.id.game_board);
                
        // Register listeners for buttons

		Button btn = (Button)findViewById(R.id.game_undo);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gameView.undo();
			}	
		});
        
		btn = (Button)findViewById(R.id.game_reset);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gameView.loadLevel();
			}	
		});
	
		btn = (Button)findViewById(R.id.game_hint);
		btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gameView.hint();
			}	
		});

		// Only phones have a menu button; tablets instead get the about, tutorial, settings and
		// challenge buttons below.
		if (!app.isXLarge()) {
	        btn = (Button)findViewById(R.id.game_menu);
	        btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showDialog(DIALOG_MENU);
				}	
			});
		}
        
        // Next and prev save the current level before changing the number and loading.
        // resetGameScreen hides them at the last and first levels.
        btn = (Button)findViewById(R.id.game_next);
        btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gameView.saveLevel();
				app.setLevel(app.getLevel() + 1);
				gameView.loadLevel();
			}	
		});
  
        btn = (Button)findViewById(R.id.game_prev);
        btn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				gameView.saveLevel();
				app.setLevel(app.getLevel() - 1);
				gameView.loadLevel();
			}	
		});
		
		if (app.isXLarge()) {
			btn = (Button)findViewById(R.id.game_about);
			btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showDialog(DIALOG_TABLET_ABOUT);
				}	
			});

			btn = (Button)findViewById(R.id.game_tutorial);
			btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(SolChess.this, TutorialTablet.class);
					startActivity(i);
				}	
			});
    
			btn = (Button)findViewById(R.id.game_settings);
			btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(SolChess.this, SettingsTablet.class);
					startActivity(i);
				}	
			});
				
			// Opens a store details page through an ACTION_VIEW intent.
			btn = (Button)findViewById(R.id.game_buyfullversion);
			btn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://details?id=pelsadex.android.solchess"));
					startActivity(i);
				}	
			});
    
			btn = (Button)findViewById(R.id.game_challenge_easy);
			btn.setOnClickListener(listenerChallenge);
			
			btn = (Button)findViewById(R.id.game_challenge_medium);
			btn.setOnClickListener(listenerChallenge);
			
			btn = (Button)findViewById(R.id.game_challenge_hard);
			btn.setOnClickListener(listenerChallenge);
			
			btn = (Button)findViewById(R.id.game_challenge_expert);
			btn.setOnClickListener(listenerChallenge);
		}
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		gameView.update(10000L);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Suppress the ask prompt after a restore
		SCDatabase.setProperty(app, "suppressask", "Y");
		super.onRestoreInstanceState(savedInstanceState);
	}

    /**
     * Tablet: Force a refresh of the view when the screen gets focus
     */
	@Override
    public void onWindowFocusChanged(boolean hasFocus){
		// On tablets, settings and tutorial are separate activities. When focus returns, the view
		// re-reads settings or reloads the level if the app flags ask for it.
		if (hasFocus && app.isXLarge()) {
			if (app.isReloadSettings()) {
				gameView.reloadSettings();
			}
			
			if (app.isGameReset()) {
				gameView.loadLevel();
			}
		}
		
		// Losing focus releases any fanfare, so it does not keep playing behind another window.
		if (hasFocus == false && mp != null) {
			mp.release();
			mp = null;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onDestroy() {
		// The level is saved while gameView is still usable, before cleanUp.
		gameView.saveLevel();
		
		// Clears the win image background so its drawable is dropped along with the view
		// resources.
		findViewById(R.id.game_winanimation).setBackgroundResource(0);

		gameView.cleanUp();
		System.gc();
		
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		gameView.forceDraw();
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Rebuilds the header and controls for the app's current level, including the completed check
	 * read from the database.
	 */
	private void resetGameScreen() {
		// Level 
		int difficulty = SCDatabase.getDifficultyFromLevel(app, app.getLevel());
		// For example, the fifth level of difficulty 3 shows "HARD #5".
		String leveltext = DIFFICULTY_NAMES[difficulty - 1] + " #";
		leveltext += SCDatabase.getLevelNumberWithinDifficulty(app, app.getLevel());
		((TextView)findViewById(R.id.game_leveltext)).setText(leveltext);

		SQLiteDatabase db = new SCDatabase(app, "SolChessDB", null, 1).getReadableDatabase(); 
		// Reads the completed column of the current level's row; the check mark is shown only when
		// it is "Y". The cursor and database are closed right after.
		Cursor c = db.rawQuery("select completed from levels where level = " + app.getLevel(), null);
		c.moveToFirst();
		findViewById(R.id.game_completedcheck).setVisibility(c.getString(0).equals("Y") ? View.VISIBLE : View.INVISIBLE);
		c.close();
		db.close();
		
		// Hide trainer
		findViewById(R.id.game_trainertext).setVisibility(View.INVISIBLE);
		
		findViewById(R.id.game_winanimation).setVisibility(View.INVISIBLE);
		
		// Disable undo and reset
		findViewById(R.id.game_undo).setEnabled(false);
		findViewById(R.id.game_reset).setEnabled(false);
		
		// Show next and prev only where such a level exists
		findViewById(R.id.game_prev).setVisibility(app.getLevel() > 1 ? View.VISIBLE : View.INVISIBLE);
		findViewById(R.id.game_next).setVisibility(app.getLevel() < SCDatabase.getLevelCount(app) ? View.VISIBLE : View.INVISIBLE);
		
		if (app.isXLarge()) {
			// Flourishes
			Bitmap leftflourish = BitmapFactory.decodeResource(getResources(), FLOURISHES[difficulty - 1]);	
			((ImageView)findViewById(R.id.game_flourishleft)).setImageBitmap(leftflourish);
	
			// An x scale of -1 mirrors the image horizontally. createBitmap applies this matrix to
			// the left flourish to build the right one.
			Matrix flip = new Matrix();
			float values[] = new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 }; // flipped horizontal
			flip.setValues(values);
			
			Bitmap rightflourish = Bitmap.createBitmap(leftflourish, 0, 0, leftflourish.getWidth(), leftflourish.getHeight(), flip, true);
			((ImageView)findViewById(R.id.game_flourishright)).setImageBitmap(rightflourish);
		}
	}
  
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// showDialog calls this only the first time an id is used and reuses the dialog after
		// that, so the listeners set here are set once per dialog.
		switch(id) {
		case DIALOG_INTRO:
			final Dialog introDialog = new Dialog(SolChess.this, R.style.SCDialog);
       	    introDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
       	    introDialog.setContentView(R.layout.dialogintro);

       	    // Closing by cancel also records "introshown", so the intro counts as shown whether it
       	    // is dismissed by its button or cancelled.
       	    introDialog.setCancelable(true);

       	    final Button introButton = (Button)introDialog.findViewById(R.id.dialog_button);
       	    introButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
		       	    // Flag dialog intro shown
		    		SCDatabase.setProperty(app, "introshown", "Y");
					introDialog.dismiss();
				}	
			});
       	    
       	    introDialog.setOnCancelListener(new OnCancelListener() {
  				public void onCancel(DialogInterface dialogInterface) {
  		       	    // Flag dialog intro shown
  		    		SCDatabase.setProperty(app, "introshown", "Y");
  				}	
      	    });
       	    
       	    dialog = introDialog;
			break;
              
		case DIALOG_COMPLETE:
			final Dialog dialogComplete = new Dialog(SolChess.this, R.style.SCDialog);
       	    dialogComplete.requestWindowFeature(Window.FEATURE_NO_TITLE); 
       	    dialogComplete.setContentView(R.layout.dialogcomplete);

       	    dialogComplete.setCancelable(true);

       	    final Button buttonComplete = (Button)dialogComplete.findViewById(R.id.dialog_button);
       	    buttonComplete.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogComplete.dismiss();
				}	
			});
       	    
       	    dialog = dialogComplete;
			break;

		case DIALOG_RESTART:
			final Dialog dialogRestart = 
				new Dialog(SolChess.this, app.isXLarge() ? R.style.SCDialog : R.style.SCDialogPopup);
       	    dialogRestart.requestWindowFeature(Window.FEATURE_NO_TITLE); 
       	    dialogRestart.setContentView(R.layout.dialogresetsure);

       	    // Align the dialog to the bottom of the screen
       	    if (!app.isXLarge())
       	    	dialogRestart.getWindow().setGravity(Gravity.BOTTOM);
       	    
       	    dialogRestart.setCancelable(true);

       	    // Yes only dismisses; no reloads the level and then dismisses.
       	    final Button buttonYes = (Button)dialogRestart.findViewById(R.id.dialog_buttonyes);
       	    buttonYes.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogRestart.dismiss();
				}	
			});

       	    final Button buttonNo = (Button)dialogRestart.findViewById(R.id.dialog_buttonno);
       	    buttonNo.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					gameView.loadLevel();
					dialogRestart.dismiss();
				}	
			});

       	    dialog = dialogRestart;
			break;
			
		case DIALOG_MENU:
			final Dialog dialogMenu = new Dialog(SolChess.this, R.style.SCGameMenuPopup); 
       	    dialogMenu.requestWindowFeature(Window.FEATURE_NO_TITLE); 
       	    dialogMenu.setContentView(R.layout.dialoggamemenu);

			// Align the dialog to the bottom of the screen
       	    dialogMenu.getWindow().setGravity(Gravity.BOTTOM);
       	    
       	    dialogMenu.setCancelable(true);

       	    // Exit only dismisses the menu, while home, tutorial, challenge and settings each
       	    // start another screen and finish this one.
       	    final Button gamemenuExit = (Button)dialogMenu.findViewById(R.id.dialog_gamemenu_exit);
       	    gamemenuExit.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogMenu.dismiss();
				}	
			});

       	    final Button gamemenuHome = (Button)dialogMenu.findViewById(R.id.dialog_gamemenu_home);
       	    gamemenuHome.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					app.startHome();
					finish();
				}	
			});

       	    final Button gamemenuTutorial = (Button)dialogMenu.findViewById(R.id.dialog_gamemenu_tutorial);
       	    gamemenuTutorial.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogMenu.dismiss();
					Intent i = new Intent(SolChess.this, Tutorial.class);
					// Tutorial and challenge receive "exittogame" set to true.
					i.putExtra("exittogame", true);
					
					startActivity(i);
					finish();
				}	
			});
       	    
       	    final Button gamemenuChallenge = (Button)dialogMenu.findViewById(R.id.dialog_gamemenu_challenge);
       	    gamemenuChallenge.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogMenu.dismiss();
					Intent i = new Intent(SolChess.this, Challenge.class);
					i.putExtra("exittogame", true);
					
					startActivity(i);
					finish();
				}	
			});

       	    final Button gamemenuSettings = (Button)dialogMenu.findViewById(R.id.dialog_gamemenu_settings);
       	    gamemenuSettings.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogMenu.dismiss();
					app.startSettings();
					finish();
				}	
			});

       	    dialog = dialogMenu;
			break;

		case DIALOG_TABLET_ABOUT:
			final Dialog dialogTabletAbout = new Dialog(SolChess.this, R.style.SCGameMenuPopup);
       	    dialogTabletAbout.requestWindowFeature(Window.FEATURE_NO_TITLE); 
       	    dialogTabletAbout.setContentView(R.layout.about);
       	    dialogTabletAbout.setCancelable(true);
       	    
       	    Button back = (Button)dialogTabletAbout.findViewById(R.id.about_goback);
       	    back.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					dialogTabletAbout.dismiss();
				}
			});

       	    dialog = dialogTabletAbout;
			break;
			
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Tablets keep the default key handling. On phones the menu key opens the game menu and
		// the back key is consumed.
		if (app.isXLarge()) {
			return super.onKeyDown(keyCode, event);
		} else {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
				showDialog(DIALOG_MENU);
				return true;

			case KeyEvent.KEYCODE_BACK:
				// Don't allow back key to go back to last activity (title screen)
				// If they want to exit the app, they can press home key.
				return true;
			}
			
			return super.onKeyDown(keyCode, event);
		}
	}
}
