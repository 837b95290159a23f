/*
 * Runs the title screen: a ViewFlipper switches between home, about and settings panels, home
 * buttons start other activities, and three on/off settings are stored as "Y"/"N" properties
 * through SCDatabase. Each settings slider snaps to one end when released; progress 0 means "Y".
 * onResume reads flags from SCApp to choose the starting panel, and when it opens settings it sets
 * exitSettingsToGame, so leaving settings starts SolChess instead of returning home. The panel
 * index and that flag are kept across instance-state saves. A reset dialog puts the settings back
 * to "Y", clears saved progress in the levels table, then chains to a confirmation dialog.
 */
package pelsadex.android.solchessfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;

public class Titles extends Activity {
	
	/**
	 * Children are addressed by the VIEW_HOME, VIEW_ABOUT and VIEW_SETTINGS indices, so the child
	 * order in the layout must match those values.
	 */
	private ViewFlipper vf;
	/**
	 * Set in onResume when SCApp asks to start at settings; cleared by the settings home button,
	 * by exitFromSettings and by the reset, and carried through saved instance state.
	 */
	private boolean exitSettingsToGame = false;
	
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Opens an analytics session for the time the activity is visible; onStop closes it with
	    // onEndSession.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Must come before every findViewById below, which would otherwise find no views.
		setContentView(R.layout.titles);
		
		vf = (ViewFlipper)findViewById(R.id.title_flipper);
		
		//Set up ABOUT button on TitleDisplay
		Button homeAboutButton = (Button)findViewById(R.id.home_about);
		homeAboutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The outgoing panel stays still while the new one slides up from the bottom, so
				// About appears to cover home.
				vf.setOutAnimation(AnimationUtils.loadAnimation(Titles.this, R.anim.translatedonothing750));
				vf.setInAnimation(AnimationUtils.loadAnimation(Titles.this, R.anim.translateinfrombottom750));
				
				vf.setDisplayedChild(VIEW_ABOUT);
			}
		});
		
		//Set up SETTINGS button on TitleDisplay
		Button homeSettingsButton = (Button)findViewById(R.id.home_settings);
		homeSettingsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				vf.setOutAnimation(AnimationUtils.loadAnimation(Titles.this, R.anim.translatedonothing750));
				vf.setInAnimation(AnimationUtils.loadAnimation(Titles.this, R.anim.translateinfrombottom750));
				
				vf.setDisplayedChild(VIEW_SETTINGS);
			}
		});

		//Set up TUTORIAL button on TitleDisplay
		Button homeTutorialButton = (Button)findViewById(R.id.home_tutorial);
		homeTutorialButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Titles.this, Tutorial.class);
				startActivity(i);
			}
		});

		//Set up QUIT button on TitleDisplay
		Button homeQuitButton = (Button)findViewById(R.id.home_quit);
		homeQuitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		//Set up QUICKPLAY button on TitleDisplay
		Button homeQuickplayButton = (Button)findViewById(R.id.home_quickplay);
		homeQuickplayButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Titles.this, SolChess.class);
				startActivity(i);
			}
		});

		//Set up CHALLENGE button on TitleDisplay
		Button homeChallengeButton = (Button)findViewById(R.id.home_challenge);
		homeChallengeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Titles.this, Challenge.class);
				startActivity(i);
			}
		});

		//Set up BUY BUTTON on TitleDisplay
		Button homeBuyButton = (Button)findViewById(R.id.home_buyfullversion);
		homeBuyButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=pelsadex.android.solchess"));
				startActivity(intent);
			}
		});
		

		// One listener shared by both the go-back and home buttons of the About panel.
		View.OnClickListener listenerHomeExit = new View.OnClickListener() {
			public void onClick(View v) {
				Titles.this.exitFromAbout();
			}
		};
		
		//Set up "go back" button on the "About" view
		findViewById(R.id.about_goback).setOnClickListener(listenerHomeExit);

		//Set up "home" button on the "About" view
		findViewById(R.id.about_home).setOnClickListener(listenerHomeExit);

		//Set up "home" button on the "Settings" view
		findViewById(R.id.settings_home).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reverses the entry animation: settings slides down and away while home stays
				// still.
				Titles.this.vf.setOutAnimation(AnimationUtils.loadAnimation(Titles.this, R.anim.translateouttobottom750));
				Titles.this.vf.setInAnimation(AnimationUtils.loadAnimation(Titles.this, R.anim.translatedonothing750));
				
				Titles.this.vf.setDisplayedChild(VIEW_HOME);
				// Cleared so that a later exit from settings goes home rather than into the game.
				Titles.this.exitSettingsToGame = false;
			}
		});
		
		//Set up "exit" button on the "Settings" view
		findViewById(R.id.settings_exit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Titles.this.exitFromSettings();
			}
		});
		
		//Sound effects slider
		((SeekBar)findViewById(R.id.settings_fx_slider)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Runs on every progress change, including the setProgress calls in onCreate and
				// in the reset dialog, so the label colors follow those as well.
				Titles.this.updateSlider(R.id.settings_fx_slider, R.id.settings_fx_on, R.id.settings_fx_off);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				//Snap the slider to either end
				seekBar.setProgress(seekBar.getMax()*(seekBar.getProgress()/(seekBar.getMax()/2)));			
				// Written after the snap, so the stored value matches the slider's final end: left
				// end (0) gives "Y", anything else "N".
				SCDatabase.setProperty(Titles.this, "sound", (seekBar.getProgress()==0) ? "Y" : "N");
			}
		});

		//Music slider
		((SeekBar)findViewById(R.id.settings_music_slider)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Titles.this.updateSlider(R.id.settings_music_slider, R.id.settings_music_on, R.id.settings_music_off);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// Integer division picks the nearer end; for a max of 100: progress 49 gives
				// 49/50=0, so 0; progress 70 gives 70/50=1, so 100; progress 100 gives 2, so 200,
				// which SeekBar clamps to the max.
				seekBar.setProgress(seekBar.getMax()*(seekBar.getProgress()/(seekBar.getMax()/2)));
				SCDatabase.setProperty(Titles.this, "music", (seekBar.getProgress()==0) ? "Y" : "N");
			}
		});
		
		//Trainer slider
		((SeekBar)findViewById(R.id.settings_trainer_slider)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Titles.this.updateSlider(R.id.settings_trainer_slider, R.id.settings_trainer_on, R.id.settings_trainer_off);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				seekBar.setProgress(seekBar.getMax()*(seekBar.getProgress()/(seekBar.getMax()/2)));
				SCDatabase.setProperty(Titles.this, "trainer", (seekBar.getProgress()==0) ? "Y" : "N");
			}
		});
		
		//Set up RESET/RESTART button on Settings view
		Button settingsResetButton = (Button)findViewById(R.id.settings_reset);
		settingsResetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// showDialog builds the dialog through onCreateDialog on first use and reuses that
				// instance afterwards.
				Titles.this.showDialog(DIALOG_RESET);
			}
		});


		//Set up initial slider positions
		if (SCDatabase.getProperty(Titles.this, "sound").equals("Y")) {
			((SeekBar)findViewById(R.id.settings_fx_slider)).setProgress(0);
		} else {
			((SeekBar)findViewById(R.id.settings_fx_slider)).setProgress(100);
		}
		// Called directly because setProgress fires no change callback when the slider already
		// holds that value, which would leave the labels uncolored.
		updateSlider(R.id.settings_fx_slider, R.id.settings_fx_on, R.id.settings_fx_off);

		// Same pattern as the sound slider: "Y" puts the slider at 0, any other value at 100.
		if (SCDatabase.getProperty(Titles.this, "music").equals("Y")) {
			((SeekBar)findViewById(R.id.settings_music_slider)).setProgress(0);
		} else {
			((SeekBar)findViewById(R.id.settings_music_slider)).setProgress(100);
		}
		updateSlider(R.id.settings_music_slider, R.id.settings_music_on, R.id.settings_music_off);

		if (SCDatabase.getProperty(Titles.this, "trainer").equals("Y")) {
			((SeekBar)findViewById(R.id.settings_trainer_slider)).setProgress(0);
		} else {
			((SeekBar)findViewById(R.id.settings_trainer_slider)).setProgress(100);
		}
		updateSlider(R.id.settings_trainer_slider, R.id.settings_trainer_on, R.id.settings_trainer_off);

	}

	/**
	 * Returns from About to home with the slide-down animation.
	 */
	private void exitFromAbout() {
		vf.setOutAnimation(AnimationUtils.loadAnimation(Titles.this, R.anim.translateouttobottom750));
		vf.setInAnimation(AnimationUtils.loadAnimation(Titles.this, R.anim.translatedonothing750));
		
		vf.setDisplayedChild(VIEW_HOME);
	}
	
	private void exitFromSettings() {
		// True only when this activity was resumed straight into settings, so exiting returns to
		// the game after setting "suppressask" to "Y".
		if (exitSettingsToGame) {
			exitSettingsToGame = false;
			SCDatabase.setProperty(getApplication(), "suppressask", "Y");
			Intent i = new Intent(Titles.this, SolChess.class);
			startActivity(i);
		} else {
			vf.setOutAnimation(AnimationUtils.loadAnimation(Titles.this, R.anim.translateouttobottom750));
			vf.setInAnimation(AnimationUtils.loadAnimation(Titles.this, R.anim.translatedonothing750));
			
			vf.setDisplayedChild(VIEW_HOME);
		}
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed on every panel; on the home panel no case matches, so the key does
		// nothing there.
		boolean retval = true;
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			switch (vf.getDisplayedChild()) {			
				case VIEW_ABOUT: 
					exitFromAbout();
					break;
					
				case VIEW_SETTINGS:
					exitFromSettings();
					break;
			}
		} else {
			// Keys other than Back get the default Activity handling.
			retval = super.onKeyDown(keyCode, event);
		}
		
		return retval;
	}

	
	@Override
	protected void onResume() {
		// Assumes the application object is an SCApp.
		SCApp app = (SCApp)getApplication();
		
		// Animations are removed so the panel jump on resume is instant rather than sliding.
		vf.setInAnimation(null);
		vf.setOutAnimation(null);
		
		//If coming from the game, start up at settings
		if (app.isStartSettings()) {
			vf.setDisplayedChild(VIEW_SETTINGS);
			// Marks that leaving settings should start SolChess instead of showing home.
			exitSettingsToGame = true;
		} else if (app.isStartHome()) {
			// With neither flag set the panel stays as it was, for example one restored from saved
			// state.
			vf.setDisplayedChild(VIEW_HOME);
		}
		
		super.onResume();
	}
	
	
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		// Runs before onResume in the Activity lifecycle, so onResume's SCApp flags can still
		// override the restored panel.
		vf.setDisplayedChild(savedInstanceState.getInt("view"));
		exitSettingsToGame = savedInstanceState.getBoolean("exitSettingsToGame");
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState (Bundle outState) {
		// Saves the panel index and the exit flag so onRestoreInstanceState can put both back
		// after the activity is recreated.
		outState.putInt("view", vf.getDisplayedChild());
		outState.putBoolean("exitSettingsToGame", exitSettingsToGame);
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Highlights the "on" label in red while progress is below half the max and the "off" label
	 * otherwise; with a max of 100, progress 49 marks on and progress 50 marks off, and the other
	 * label gets the dim color.
	 */
	private void updateSlider(int idSlider, int idOn, int idOff) {
		SeekBar sb = (SeekBar)findViewById(idSlider);
		if (sb.getProgress() < (sb.getMax()/2)) {
			((TextView)findViewById(idOn)).setTextColor(Color.RED);
			((TextView)findViewById(idOff)).setTextColor(0xff58595b);
		} else {
			((TextView)findViewById(idOff)).setTextColor(Color.RED);
			((TextView)findViewById(idOn)).setTextColor(0xff58595b);
		}		
	}
	
	/**
	 * Child indices into the ViewFlipper, also the values stored under "view" in saved state.
	 */
	private static final int VIEW_HOME = 0;
	private static final int VIEW_ABOUT = 1;
	private static final int VIEW_SETTINGS = 2;
	
	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int DIALOG_RESET = 1;
	private static final int DIALOG_RESET_COMPLETE = 2;
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
		case DIALOG_RESET:
			// Uses the custom dialog style with no title bar, and the dialog is cancelable.
			final Dialog dialogReset = new Dialog(this, R.style.SCDialog);

			dialogReset.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogReset.setContentView(R.layout.dialogreset);

			dialogReset.setCancelable(true);
			
			dialogReset.findViewById(R.id.dialog_buttonyes).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SCApp app = (SCApp)getApplication();
					// Resets to level 1 and sets sound, music and trainer back to "Y" and
					// introshown to "N".
					app.setLevel(1);
					
					SCDatabase.setProperty(Titles.this, "sound", "Y");
					SCDatabase.setProperty(Titles.this, "music", "Y");
					SCDatabase.setProperty(Titles.this, "trainer", "Y");
					SCDatabase.setProperty(Titles.this, "introshown", "N");
					
					// Opens the database through a new SCDatabase helper named "SolChessDB" at
					// version 1; the update has no WHERE clause, so it clears saved positions,
					// undo strings, hints and completion on every row of levels.
					SQLiteDatabase db = (new SCDatabase(Titles.this, "SolChessDB", null, 1)).getWritableDatabase();
					db.execSQL("update levels "+
							"set save_position = '', "+ 
							"undo_string = '', "+
							"save_hints = 'N', "+
							"hints_used = 'N', "+
							"completed = 'N'");
					// Closed right after the single update.
					db.close();
					
					((SeekBar)findViewById(R.id.settings_fx_slider)).setProgress(0);
					((SeekBar)findViewById(R.id.settings_music_slider)).setProgress(0);
					((SeekBar)findViewById(R.id.settings_trainer_slider)).setProgress(0);
					
					dialogReset.dismiss();
					// Cleared so that leaving settings after a reset goes home rather than into
					// the game.
					exitSettingsToGame = false;
					// Chains to the confirmation dialog once the reset dialog is dismissed.
					showDialog(DIALOG_RESET_COMPLETE);
				}
			});
			
			dialogReset.findViewById(R.id.dialog_buttonno).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialogReset.dismiss();
				}
			});
			
			return dialogReset;
						
		case DIALOG_RESET_COMPLETE:
			final Dialog dialogResetComplete = new Dialog(this, R.style.SCDialog);
			dialogResetComplete.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialogResetComplete.setContentView(R.layout.dialogresetcomplete);

			dialogResetComplete.setCancelable(true);
			
			dialogResetComplete.findViewById(R.id.dialog_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The OK button slides settings away to home and then dismisses the dialog.
					Titles.this.vf.setOutAnimation(AnimationUtils.loadAnimation(Titles.this, R.anim.translateouttobottom750));
					Titles.this.vf.setInAnimation(AnimationUtils.loadAnimation(Titles.this, R.anim.translatedonothing750));

					Titles.this.vf.setDisplayedChild(Titles.VIEW_HOME);
					
					dialogResetComplete.dismiss();
				}
			});
			
			// Cancel via Back takes the same route to home, because dismiss alone does not fire
			// this listener and the OK button has to do it itself.
			dialogResetComplete.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					Titles.this.vf.setOutAnimation(AnimationUtils.loadAnimation(Titles.this, R.anim.translateouttobottom750));
					Titles.this.vf.setInAnimation(AnimationUtils.loadAnimation(Titles.this, R.anim.translatedonothing750));

					Titles.this.vf.setDisplayedChild(Titles.VIEW_HOME);
				}
			});
			
			return dialogResetComplete;
			
		default:
			// Unknown ids go to the Activity default, which returns null.
			dialog = super.onCreateDialog(id);
			
			break;
		}

		return dialog;
	}

}
