/*
 * Settings screen with three two-position sliders for sound, music and trainer, and a button that
 * resets all progress. Each slider saves its choice to the properties table when released, storing
 * "Y" for the left end (progress 0), and updateSlider colours the matching on/off labels on every
 * progress change. onCreate wires the listeners first and then sets the sliders from stored
 * values, so that loading also recolours the labels. Exit and reset raise flags on the shared
 * SCApp object so the game reloads settings and levels. The reset confirmation and completion
 * dialogs are created on demand through onCreateDialog.
 */
package pelsadex.android.solchessfree;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class SettingsTablet extends Activity 
{
    /**
     * Ids passed to showDialog and matched in onCreateDialog.
     */
    private static final int DIALOG_RESET = 1;
    private static final int DIALOG_RESET_COMPLETE = 2;

	private SCApp app;
    
	@Override
    public void onStart()
    {
		super.onStart();
		// Starts an analytics session for the screen's visible lifetime; onStop ends it.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");        
    }

	@Override
    public void onStop()
    {
		super.onStop();
		FlurryAgent.onEndSession(this);
    }    
	
	
	@Override
	public void onCreate(Bundle icicle) {
		  super.onCreate(icicle);
		  
		  // Must come before setContentView, which Android requires for window features.
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
		  setContentView(R.layout.settings);
		  
		  // Requires the application class to be SCApp; the listeners use this reference to raise
		  // reload flags.
		  app = (SCApp) getApplicationContext();
		  
		  Button exitButton = (Button) findViewById(R.id.settings_exit);
		  exitButton.setOnClickListener(new OnClickListener() {
		      public void onClick(View v) {
		    	  // Reload the settings from the database
		    	  app.setReloadSettings(true);
		    	  finish();
		      }
		  });
		  
		  SeekBar soundSlider = (SeekBar) findViewById(R.id.settings_fx_slider);
		  soundSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		  {
			  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			  {
				  // Runs for drags and for programmatic setProgress alike, so the label colours
				  // always follow the slider.
				  updateSlider(R.id.settings_fx_slider, R.id.settings_fx_on, R.id.settings_fx_off);
			  }
		      public void onStartTrackingTouch(SeekBar seekBar) 
		      {
		      }
		      public void onStopTrackingTouch(SeekBar seekBar) 
		      {
		    	  // Make sure we're off or on
		    	  seekBar.setProgress((seekBar.getMax()*((seekBar.getProgress()/(seekBar.getMax()/2)))));
		    	  // The left end (0) means on, so it is saved as "Y".
		    	  SCDatabase.setProperty(SettingsTablet.this,"sound", (seekBar.getProgress() == 0) ? "Y" : "N");
		      }
		  });

		  SeekBar musicSlider = (SeekBar) findViewById(R.id.settings_music_slider);
		  musicSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		  {
			  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			  {
				  updateSlider(R.id.settings_music_slider, R.id.settings_music_on, R.id.settings_music_off);
			  }
		      public void onStartTrackingTouch(SeekBar seekBar) 
		      {
		      }
		      public void onStopTrackingTouch(SeekBar seekBar) 
		      {
		    	  // Make sure we're off or on
		    	  seekBar.setProgress((seekBar.getMax()*((seekBar.getProgress()/(seekBar.getMax()/2)))));
		    	  SCDatabase.setProperty(SettingsTablet.this,"music", (seekBar.getProgress() == 0) ? "Y" : "N");		      
		      }
		  });
		    
		  SeekBar trainerSlider = (SeekBar) findViewById(R.id.settings_trainer_slider);
		  trainerSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
		  {
			  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
			  {
				  updateSlider(R.id.settings_trainer_slider, R.id.settings_trainer_on, R.id.settings_trainer_off);
			  }
		      public void onStartTrackingTouch(SeekBar seekBar) 
		      {
		      }
		      public void onStopTrackingTouch(SeekBar seekBar) 
		      {
		    	  // Make sure we're off or on
		    	  seekBar.setProgress((seekBar.getMax()*((seekBar.getProgress()/(seekBar.getMax()/2)))));
		    	  SCDatabase.setProperty(SettingsTablet.this,"trainer", (seekBar.getProgress() == 0) ? "Y" : "N");		      
		      }
		  });
		    
		  Button resetButton = (Button) findViewById(R.id.settings_reset);
		  resetButton.setOnClickListener(new OnClickListener() {
		      public void onClick(View v) {
		    	  showDialog(DIALOG_RESET);
		      }
		  });		  

		  // Flip the on/off switches to the current position
		  ((SeekBar)findViewById(R.id.settings_fx_slider)).setProgress(SCDatabase.getProperty(this,"sound").equals("Y") ? 0 : 100);
		  updateSlider(R.id.settings_fx_slider, R.id.settings_fx_on, R.id.settings_fx_off);
		  ((SeekBar)findViewById(R.id.settings_music_slider)).setProgress(SCDatabase.getProperty(this,"music").equals("Y") ? 0 : 100);
		  updateSlider(R.id.settings_music_slider, R.id.settings_music_on, R.id.settings_music_off);
		  ((SeekBar)findViewById(R.id.settings_trainer_slider)).setProgress(SCDatabase.getProperty(this,"trainer").equals("Y") ? 0 : 100);
		  updateSlider(R.id.settings_trainer_slider, R.id.settings_trainer_on, R.id.settings_trainer_off);
	}

	private void updateSlider(int idSlider, int idOn, int idOff)
	{
		SeekBar sb = (SeekBar) findViewById(idSlider);
		// The lower half counts as on; with a max of 100, 49 is on and 50 is off.
		if (sb.getProgress() < sb.getMax()/2)
		{
			// On is red, off is faded
			((TextView) findViewById(idOn)).setTextColor(Color.RED);
			((TextView) findViewById(idOff)).setTextColor(0xFF58595B);
		}
		else
		{
			// On is faded, off is red
			((TextView) findViewById(idOff)).setTextColor(Color.RED);
			((TextView) findViewById(idOn)).setTextColor(0xFF58595B);
		}		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		case DIALOG_RESET:
			 {
				 // Create the dialog
				 final Dialog dialogReset = new Dialog(this, R.style.SCDialog);
				 
				 dialogReset.requestWindowFeature(Window.FEATURE_NO_TITLE);
				 dialogReset.setContentView(R.layout.dialogreset);
				 dialogReset.setCancelable(true);
				 
				 Button buttonYes = (Button)dialogReset.findViewById(R.id.dialog_buttonyes);
				 buttonYes.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						// Reset all levels, properties, everything
						((SCApp)SettingsTablet.this.getApplication()).setLevel(1);
						SCDatabase.setProperty(SettingsTablet.this,"sound", "Y");
						SCDatabase.setProperty(SettingsTablet.this,"music", "Y");
						SCDatabase.setProperty(SettingsTablet.this,"trainer", "Y");
						SCDatabase.setProperty(SettingsTablet.this,"introshown", "N");
						SQLiteDatabase db = new SCDatabase(SettingsTablet.this, "SolChessDB", null, 1).getWritableDatabase();
						// Clears saved progress on every level in every pack, keeping the start
						// positions and solutions.
						db.execSQL("update levels set save_position = '', undo_string = '', save_hints = 'N', hints_used = 'N', completed = 'N'");
						db.close();
						// The game reloads its level and settings when it next has focus, however the
						// completion dialog is closed.
						app.setGameReset(true);
						app.setReloadSettings(true);
						
						((SeekBar)SettingsTablet.this.findViewById(R.id.settings_fx_slider)).setProgress(0);
						((SeekBar)SettingsTablet.this.findViewById(R.id.settings_music_slider)).setProgress(0);
						((SeekBar)SettingsTablet.this.findViewById(R.id.settings_trainer_slider)).setProgress(0);
						dialogReset.dismiss();
						// showDialog keeps each created dialog by id, so onCreateDialog builds
						// this one only on its first use and later calls reuse it.
						showDialog(DIALOG_RESET_COMPLETE);
					}									 
				 });

				 Button buttonNo = (Button)dialogReset.findViewById(R.id.dialog_buttonno);
				 buttonNo.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						dialogReset.dismiss();
					}									 
				 });
				 
					dialog = dialogReset;
			 }
			 break;
		case DIALOG_RESET_COMPLETE:
			 {
				 // Create the dialog
				 dialog = new Dialog(this, R.style.SCDialog);
				 
				 dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				 dialog.setContentView(R.layout.dialogresetcomplete);
				 dialog.setCancelable(true);
				 
				 // OK closes the whole settings screen, not only the dialog.
				 final Button buttonOK = (Button)dialog.findViewById(R.id.dialog_button);
				 buttonOK.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						// The reset has raised the flags; OK closes settings.
						finish();
					}									 
				 });
				 
				 // Cancelling only dismisses the dialog. The activity stays open.
				 dialog.setOnCancelListener(new OnCancelListener(){
					 @Override
					 public void onCancel(DialogInterface dialog){
					}
				});
			 }
			
			break;
		default:
			dialog = null;
		}

		if(dialog != null) // if an unknown dialog id was passed, null is returned.
			return dialog;
		else
			return super.onCreateDialog(id);		
	}		
}
