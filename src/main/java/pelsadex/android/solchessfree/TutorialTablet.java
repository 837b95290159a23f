/*
 * Runs the tablet version of the chess tutorial: one ViewFlipper whose screens are switched by
 * child index from button listeners and the back key, with the window title bar removed. onCreate
 * builds the tutorialInfo table of per-piece text and move images, then wires every button; the
 * piece buttons share one listener that fills the detail screen from that table by the button's
 * tag. The How to Play demo is a timed chain from the demo button's fade-out listener to the
 * handler, which shows a win frame, may play a sound and later resets the screen. The current
 * screen and piece key survive recreation through the saved-state bundle.
 */
package pelsadex.android.solchessfree;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class TutorialTablet extends Activity {

	//Used to save/restore state
	private ViewFlipper tutFlipper;	
	/**
	 * Key of the piece last shown on the detail screen, stored on save; it stays empty until a
	 * piece button is pressed.
	 */
	private String tutorialPieceTag = "";
	
	/**
	 * MSG_SHOW_WIN_ANIMATION is posted 5000 ms after the demo animations start; MSG_RESET follows
	 * 3000 ms after the win frame appears.
	 */
	protected static final int MSG_SHOW_WIN_ANIMATION = 1;
	protected static final int MSG_RESET = 2;
	
	protected Handler getHandler() {
		return handler;
	}
	// Handler.
	private Handler handler = new Handler() {
		@Override
		public void handleMessage (Message msg) {
			Animation animation;
			switch (msg.what) {
			case MSG_SHOW_WIN_ANIMATION:
				// If the user has left How to Play by the time the delay ends, the win frame is
				// skipped and the screen is reset right away.
				if (tutFlipper.getDisplayedChild() == VIEW_TUT_HOWTO) {
					ImageView winFrame = (ImageView) findViewById(R.id.tutorial_howto_winanimation);
					animation = AnimationUtils.loadAnimation(TutorialTablet.this, R.anim.alphain2000);
					winFrame.startAnimation(animation);
					winFrame.setVisibility(ImageView.VISIBLE);
					// The sound plays only when the "music" property equals "Y"; mp holds the
					// player until MSG_RESET releases it.
					if (SCDatabase.getProperty(app, "music").equals("Y")) {
						mp = MediaPlayer.create(app, R.raw.wineasy);
						mp.start();
					}
					// Total demo cycle: 500 ms fade, 5000 ms of piece animations and 3000 ms of
					// win frame, after which the demo button returns.
					sendMessageDelayed (this.obtainMessage (MSG_RESET,0,0),3000);
				} else {
					// Left the How to Play screen - reset.
					sendMessage(this.obtainMessage (MSG_RESET));
				}
				break;
			case MSG_RESET:
				// Frees the player if a sound was started and clears the field, so a reset with no
				// sound does nothing to it.
				if (mp != null) mp.release();
				mp = null;
				findViewById(R.id.tutorial_howto_winanimation).setVisibility(ImageView.INVISIBLE);
				findViewById(R.id.tutorial_howto_playdemo).setVisibility(Button.VISIBLE);
				break;
			}
		}
	};
	
	/**
	 * A piece's display name, rule text and move-diagram drawable id, as read by
	 * updateTutorialPieceDetail.
	 */
	private class TutorialInfo {
		protected String name;
		protected String tutorialText;
		protected int tutorialMoves;
		
		public TutorialInfo(String n, String tt, int tm) {
			name = n;
			tutorialText = tt;
			tutorialMoves = tm;
		}
	}
	
	/**
	 * Keys B, K, N, P, Q, R must equal the String tags set on the six piece buttons.
	 */
	private HashMap<String, TutorialInfo> tutorialInfo;
	
	private SCApp app;
	private MediaPlayer mp;
	
	/**
	 * Child positions in tutorial_flipper; they must match the order of the flipper's children in
	 * the layout.
	 */
	private static final int VIEW_TUT_HOME = 0;
	private static final int VIEW_TUT_HOWTO = 1;
	private static final int VIEW_TUT_MOVEMENT = 2;
	private static final int VIEW_TUT_HINT = 3;
	private static final int VIEW_TUT_SELECTING = 4;
	private static final int VIEW_TUT_DETAIL = 5;
	
	@Override
    public void onStart() {
		super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
			
	@SuppressWarnings("deprecation")
	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
    
	@SuppressWarnings("static-access")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the platform throws an
		// exception.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tutorial);

        // Built before any click listener or state restore can look up a piece.
        tutorialInfo = new HashMap<String, TutorialInfo>();
        
        tutorialInfo.put("B", 
        	new TutorialInfo(
        		"Bishop",
        		"\nBishops capture by moving diagonally across any number of squares.\n\nBishops always remain on their original square color.",
        		R.drawable.tutorialbishopmoves));
        
        tutorialInfo.put("K", 
                new TutorialInfo(
                	"King",
                	"\nThe King captures by moving one square horizontally, vertically or diagonally.",
                	R.drawable.tutorialkingmoves));
        
        tutorialInfo.put("N", 
                new TutorialInfo(
                	"Knight",
                	"\nKnights capture my moving two steps in one direction, turning 90\u00b0 and taking one more step.  Knights are the only pieces that can jump over other pieces.  They only capture the piece occupying the final square.",
                	R.drawable.tutorialknightmoves));
        
        tutorialInfo.put("P", 
                new TutorialInfo(
               		"Pawn",
               		"\nPawns capture by moving diagonally upward, one space at a time.\n\nUnlike regular chess, pawns may not be exchanged upon reaching the top row.",
                	R.drawable.tutorialpawnmoves));
        
        tutorialInfo.put("Q", 
                new TutorialInfo(
                	"Queen",
                	"\nThe Queen captures by moving horizontally, vertically, or diagonally across any number of vacant squares.",
                	R.drawable.tutorialqueenmoves));
        
        tutorialInfo.put("R", 
                new TutorialInfo(
                	"Rook",
                	"\nRooks capture by moving vertically or horizontally across any number of vacant squares.",
                	R.drawable.tutorialrookmoves));      
        
        // The application context cast to SCApp, used for SCDatabase property reads and for
        // creating the sound player.
        app = ((SCApp)getApplicationContext());
		
        tutFlipper = (ViewFlipper) findViewById(R.id.tutorial_flipper);
        
        // Title bar home button.
        Button b = (Button) findViewById(R.id.tutorial_frame_home);
        b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Finishes from any screen, unlike the exit button, which steps back one level.
				tutFlipper.setDisplayedChild(VIEW_TUT_HOME);
				finish();
			}        	
        });
        
        // Title bar exit button.
        b = (Button) findViewById(R.id.tutorial_frame_exit);
        b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exitFromTutorial();
			}
        });

        // Home screen - How to Play button.
        b = (Button) findViewById(R.id.tutorial_home_howtoplay);
        b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tutFlipper.setDisplayedChild(VIEW_TUT_HOWTO);
			}        	
        });
              
        // Home screen - Piece Rules button.
		b = (Button) findViewById(R.id.tutorial_home_piecerules);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tutFlipper.setDisplayedChild(VIEW_TUT_MOVEMENT);
			}
		});
		
		// Piece Rules - King.
		b = (Button) findViewById(R.id.tutorial_movement_home_king);
		// One shared listener serves all six piece buttons and tells them apart by tag.
		b.setOnClickListener(listenerTutorialPieces);

		// Piece Rules - Queen.
		b = (Button) findViewById(R.id.tutorial_movement_home_queen);
		b.setOnClickListener(listenerTutorialPieces);

		// Piece Rules - Bishop.
		b = (Button) findViewById(R.id.tutorial_movement_home_bishop);
		b.setOnClickListener(listenerTutorialPieces);

		// Piece Rules - Knight.
		b = (Button) findViewById(R.id.tutorial_movement_home_knight);
		b.setOnClickListener(listenerTutorialPieces);

		// Piece Rules - Rook.
		b = (Button) findViewById(R.id.tutorial_movement_home_rook);
		b.setOnClickListener(listenerTutorialPieces);

		// Piece Rules - Pawn.
		b = (Button) findViewById(R.id.tutorial_movement_home_pawn);
		b.setOnClickListener(listenerTutorialPieces);
		
        // Home screen - Selecting a Challenge button.
        b = (Button) findViewById(R.id.tutorial_home_selectingachallenge);
        b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tutFlipper.setDisplayedChild(VIEW_TUT_SELECTING);
			}        	
        });

        // Home screen - Hints/Reset/Undo button.
        b = (Button) findViewById(R.id.tutorial_home_hintresetundo);
        b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tutFlipper.setDisplayedChild(VIEW_TUT_HINT); 
			}        	
        });

        // How to Play - Play Demo
        b = (Button) findViewById(R.id.tutorial_howto_playdemo);
        b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Fade out the demo button animation.
				Animation ad = AnimationUtils.loadAnimation(TutorialTablet.this, 
						R.anim.alphaout500);
				// Resetting this animation and clearing the button's current one makes a repeat
				// tap restart the fade cleanly.
				ad.reset();
				ad.setAnimationListener(fadeOutListener);
				
		        Button b = (Button) findViewById(R.id.tutorial_howto_playdemo);
		        b.clearAnimation();
		        b.startAnimation(ad);
			}
        });
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	  // Saves only the flipper index and piece key; everything else is rebuilt on create.
	  outState.putInt("tutFlipper", tutFlipper.getDisplayedChild());
	  outState.putString("tutorialPieceTag", tutorialPieceTag);
	  super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	  tutFlipper.setDisplayedChild(savedInstanceState.getInt("tutFlipper"));
	  // The detail views get their content only from code, so they are refilled from the saved key
	  // when that screen is restored.
	  if (tutFlipper.getDisplayedChild() == VIEW_TUT_DETAIL) {
		  updateTutorialPieceDetail(savedInstanceState.getString("tutorialPieceTag"));
	  }
	  super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		tutorialInfo = null;
		
		System.gc();
		
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		
		super.onPause();
	}

	private void exitFromTutorial() {
		// Steps back one level: detail goes to the piece list, other sub-screens go home, and home
		// finishes the activity without opening the game.
		switch (tutFlipper.getDisplayedChild()) {
		case VIEW_TUT_HOME:
			tutFlipper.setDisplayedChild(VIEW_TUT_HOME);
			finish();
			break;
		case VIEW_TUT_DETAIL:
			tutFlipper.setDisplayedChild(VIEW_TUT_MOVEMENT);
			break;
		default:
			tutFlipper.setDisplayedChild(VIEW_TUT_HOME);		
		}		
	}
	
	/**
	 * @param piece should be one of: B, K, N, P, Q, R
	 */
	private void updateTutorialPieceDetail(String piece) {
		// Recorded first for saving. piece must be a tutorialInfo key; any other value makes get
		// return null and the lookup below throw a NullPointerException.
		tutorialPieceTag = piece;
		TextView tv = (TextView) findViewById(R.id.tutorial_movement_detail_heading);
		// For example, "Q" yields the heading "QUEEN MOVEMENT RULES".
		tv.setText(tutorialInfo.get(piece).name.toUpperCase()+" MOVEMENT RULES");
		tv = (TextView) findViewById(R.id.tutorial_movement_detail_text);
		tv.setText(tutorialInfo.get(piece).tutorialText);
		ImageView iv = (ImageView) findViewById(R.id.tutorial_movement_detail_moves);
		iv.setImageResource(tutorialInfo.get(piece).tutorialMoves);
	}
	
	private View.OnClickListener listenerTutorialPieces = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The button tag must be a String piece key; the details are filled before the detail
			// screen is shown.
			updateTutorialPieceDetail((String) view.getTag());
			tutFlipper.setDisplayedChild(VIEW_TUT_DETAIL);
		}
	};
	
	private Animation.AnimationListener fadeOutListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
	        // Called when the 500 ms fade ends; the demo button stays hidden until MSG_RESET, so
	        // the demo can't be restarted while it runs.
	        findViewById(R.id.tutorial_howto_playdemo).setVisibility(Button.INVISIBLE);

	        // Begin animation sequence 1.
			Animation ad;
			View iv;
	        
	        // All six views start their own animation resources together; the relative timing
	        // lives inside those resources.
	        iv = findViewById(R.id.tutorial_howto_bishop);
			ad = AnimationUtils.loadAnimation(TutorialTablet.this, R.anim.tutorial_bishop);
			iv.startAnimation(ad);
	        
			iv = findViewById(R.id.tutorial_howto_piece1);
			ad = AnimationUtils.loadAnimation(TutorialTablet.this, R.anim.tutorial_fade1);
			iv.startAnimation(ad);

			iv = findViewById(R.id.tutorial_howto_piece2);
			ad = AnimationUtils.loadAnimation(TutorialTablet.this, R.anim.tutorial_fade2);
			iv.startAnimation(ad);

			iv = findViewById(R.id.tutorial_howto_piece3);
			ad = AnimationUtils.loadAnimation(TutorialTablet.this, R.anim.tutorial_fade3);
			iv.startAnimation(ad);

			iv = findViewById(R.id.tutorial_howto_piece4);
			ad = AnimationUtils.loadAnimation(TutorialTablet.this, R.anim.tutorial_fade4);
			iv.startAnimation(ad);

			iv = findViewById(R.id.tutorial_howto_piece5);
			ad = AnimationUtils.loadAnimation(TutorialTablet.this, R.anim.tutorial_fade5);
			iv.startAnimation(ad);
			
			// Set timer to show the win animation.
			handler.sendMessageDelayed(handler.obtainMessage (MSG_SHOW_WIN_ANIMATION), 5000);
		}	
	};
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean result;
    	
    	switch (keyCode) {
    	// Back is routed to exitFromTutorial and consumed with true, so the activity finishes only
    	// from the home screen; other keys fall through to the superclass.
    	case KeyEvent.KEYCODE_BACK:
        	exitFromTutorial();
        	result = true;
    		break;
    	default:
    		result = super.onKeyDown(keyCode, event);
    	}
    	
    	return result;
    }

}
