package pelsadex.android.solchessfree;

import android.app.Application;

/**
 * This class maintains variables that can be used globally in the application.
 * onCreate reads the level we have progressed to from the database.
 */

public class SCApp extends Application {
    private int level=1;
    private boolean gotoSettings=false;
    private boolean gotoHome=false;
    /**
     * Not persisted, so this stays false after a restart until setXLarge is called.
     */
    private boolean xlarge=false;
    private boolean reloadSettings=false;
    private boolean gameReset=false;

    @Override
    public void onCreate() {
        super.onCreate();

        // Every process start resets "suppressask" to "N", so a value stored in an earlier run
        // never survives a restart.
        SCDatabase.setProperty(this, "suppressask", "N");
        // The stored level must be a decimal integer string; a missing or non-numeric value makes
        // Integer.parseInt throw during startup. No range check is applied here, unlike setLevel.
        level=Integer.parseInt(SCDatabase.getProperty(this,"level"));
    }

    /**
     * Get what level we have progressed to.
     * @return the current level
     */
    public int getLevel() {
        return level;
    }

    /**
     * Set the level that we have progressed to. Levels outside 1..level count
     * are ignored; valid levels are stored in the database.
     * @param level the new level
     */
    public void setLevel(int level) {
        // Valid levels run from 1 to the level count inclusive. With 20 levels, 20 is accepted but
        // 0 and 21 are ignored, leaving both the field and the database unchanged.
        if (level>0 && level<=SCDatabase.getLevelCount(this)) {
            this.level = level;
            // Saved as a decimal string so that onCreate can parse it back.
            SCDatabase.setProperty(this, "level", this.level+"");
        }
    }

    /**
     * Is this running on a device with XLarge. Tablet type device.
     * @return true if on an XLarge device.
     */
    public boolean isXLarge() {
        return xlarge;
    }

    /**
     * Flag whether settings have changed and need to be reloaded.
     * @param reloadSettings True or False
     */
    public void setReloadSettings(boolean reloadSettings) {
        this.reloadSettings=reloadSettings;
    }

    /**
     * Has a setting been changed. Reading the flag clears it.
     * @return true or false
     */
    public boolean isReloadSettings() {
        // Read-and-clear means only the first caller after a request sees true.
        boolean retval=this.reloadSettings;
        this.reloadSettings=false;
        return retval;
    }

    /**
     * Flag whether the game has been reset.
     * @param gameReset true if the game has been reset
     */
    public void setGameReset(boolean gameReset) {
        this.gameReset=gameReset;
    }

    /**
     * Has the game been reset. Reading the flag clears it.
     * @return true or false
     */
    public boolean isGameReset() {
        boolean retval=gameReset;
        gameReset=false;
        return retval;
    }

    /**
     * Mark whether we are running on a Tablet (XLarge screen size).
     * @param xlarge true if on an XLarge device
     */
    public void setXLarge(boolean xlarge) {
        this.xlarge=xlarge;
    }

    /**
     * Has a return to the home screen been requested. Reading the flag clears it.
     * @return true or false
     */
    public boolean isStartHome() {
        boolean retval=gotoHome;
        gotoHome=false;
        return retval;
    }

    /**
     * Request a return to the home screen.
     */
    public void startHome() {
        gotoHome=true;
    }

    /**
     * Has a switch to the settings activity been requested. Reading the flag clears it.
     * @return true or false
     */
    public boolean isStartSettings() {
        boolean retval=gotoSettings;
        gotoSettings=false;
        return retval;
    }

    /**
     * Request a switch to the settings activity.
     */
    public void startSettings() {
        gotoSettings=true;
    }
}
