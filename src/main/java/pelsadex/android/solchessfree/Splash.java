/*
 * Shows a splash layout for 3000 ms, then opens the next screen and finishes. It reads a
 * screen-size flag from text in the layout and stores it on the app, which sets the orientation
 * and picks the next activity: SolChess on xlarge screens, Titles otherwise. A delayed STOPSPLASH
 * message on splashHandler triggers the move, and onDestroy removes it if it is still pending.
 */
package pelsadex.android.solchessfree;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

public class Splash extends Activity {
      
	private static final int STOPSPLASH		= 0;
	private static final long SPLASHTIME	= 3000;

	private Handler splashHandler;

	private SCApp app;
	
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
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.splash);
		
		app = (SCApp)getApplicationContext();
		
		// First time through, check what screen type we're drawing on
		TextView splashTextFlag = (TextView)findViewById(R.id.splash_xlargescreen);
		// Only the exact text "Y" counts as xlarge; any other value selects the phone path.
		app.setXLarge(splashTextFlag.getText().equals("Y"));
			
		if (app.isXLarge()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	        
		splashHandler = new Handler() {
        	@Override
			public void handleMessage(Message msg) {
        		switch (msg.what) {
				case STOPSPLASH:
					Intent titlescreen;
					
					if (app.isXLarge()) {
						titlescreen = new Intent(Splash.this, SolChess.class);
					} else {
						titlescreen = new Intent(Splash.this, Titles.class);
					}
					
					startActivity(titlescreen);
					Splash.this.finish();
					break;
				}
        		// The message is passed on to the base handler after the switch.
        		super.handleMessage(msg);
        	}
        };
	        
		Message msg = new Message();
		msg.what = STOPSPLASH;
		splashHandler.sendMessageDelayed(msg, SPLASHTIME);
	}

	@Override
	protected void onDestroy() {
		// A splash destroyed before its time, as when the orientation lock restarts it, moves on
		// only from the new one.
		splashHandler.removeMessages(STOPSPLASH);
		super.onDestroy();
	}
	    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming back means only the timer leaves this screen.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Don't allow user to cancel the splash screen with back key
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
