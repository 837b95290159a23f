/*
 * Stores the game's settings as name/value rows and its puzzle levels in an SQLite database,
 * creating and filling both tables the first time the database is opened. onCreate is invoked by
 * the open helper only when the database file does not yet exist; it uses the stored context to
 * read the raw levels resource and then drops the context. Each static helper builds its own
 * helper on "SolChessDB" version 1, runs one query, closes cursor and database, and returns a
 * default when no row comes back. getLevelNumberWithinDifficulty calls getDifficultyFromLevel, so
 * it opens the database twice.
 */
package pelsadex.android.solchessfree;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class SCDatabase extends SQLiteOpenHelper 
{

	/**
	 * Held only so onCreate can reach the raw levels resource; set to null once seeding ends.
	 */
	private Context context;
	
	public SCDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) 
	{
		super(context, name, factory, version);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		db.execSQL("CREATE TABLE properties (name TEXT PRIMARY KEY, " +
				   "value TEXT)");
		
		db.execSQL("INSERT INTO properties (name, value) VALUES ('level','1')");
		db.execSQL("INSERT INTO properties (name, value) VALUES ('sound','Y')");
		db.execSQL("INSERT INTO properties (name, value) VALUES ('music','Y')");
		db.execSQL("INSERT INTO properties (name, value) VALUES ('trainer','Y')");
		db.execSQL("INSERT INTO properties (name, value) VALUES ('introshown','N')");
		db.execSQL("INSERT INTO properties (name, value) VALUES ('suppressask','N')");
		
		db.execSQL("CREATE TABLE levels (pack_id INTEGER, level INTEGER, difficulty INTEGER, start_position TEXT, solution TEXT, save_position TEXT, undo_string TEXT, save_hints TEXT, hints_used INTEGER, completed INTEGER," +
			"PRIMARY KEY (pack_id,level))");
		
		// Add in the default SolChess levels from the raw resource file
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(this.context.getResources().openRawResource(R.raw.levels)));
			String line = reader.readLine();
			// Level numbers follow line order in the resource, starting at 1, all under pack 1.
			int level = 1;
			while (line != null)
			{
				// Each line holds the difficulty in its first character, a 16-character start
				// position, then the solution; a line starting with '3' gets difficulty 3. A line
				// shorter than 17 characters throws, which the catch absorbs, keeping the rows
				// already inserted and skipping the rest.
				db.execSQL("INSERT INTO levels(pack_id, level, difficulty, start_position, solution, save_position, undo_string, save_hints, completed, hints_used) VALUES (1," + level + "," + line.substring(0,1) + ",'" + line.substring(1,17) + "','" + line.substring(17) + "','','','N','N','N')");
				line = reader.readLine();
				level++;
			}
			reader.close();
		}
		catch (Exception e)
		{
		
		}

		this.context = null;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Nothing to migrate
	}

	public static String getProperty(Context context, String name)
	{
		SQLiteDatabase db = new SCDatabase(context, "SolChessDB", null, 1).getReadableDatabase();
		String retval = null;
		Cursor c = db.rawQuery("SELECT value FROM properties WHERE name=?", new String[] { String.valueOf(name) });
		// Returns null when no row has that name.
		if (c.moveToFirst()) retval = c.getString(0);
		c.close();
		db.close();
		return retval;
	}
	
	public static void setProperty(Context context, String name, String value)
	{
		SQLiteDatabase db = new SCDatabase(context, "SolChessDB", null, 1).getWritableDatabase();
		// Only updates an existing row, so an unknown name changes nothing; String.valueOf turns a
		// null value into the text "null".
		db.execSQL("UPDATE properties SET value=? WHERE name=?", new Object[] { String.valueOf(value), String.valueOf(name) });
		db.close();
	}
	
	public static int getLevelCount(Context context)
	{
		int retval = 0;
		SQLiteDatabase db = new SCDatabase(context, "SolChessDB", null, 1).getReadableDatabase();
		Cursor c = db.rawQuery("select count(*) from levels", null);
		if (c.moveToFirst()) retval = c.getInt(0);
		c.close();
		db.close();
		return retval;
	}

	public static int getDifficultyFromLevel(Context context, int level)
	{
		int retval = 0;
		SQLiteDatabase db = new SCDatabase(context, "SolChessDB", null, 1).getReadableDatabase();
		Cursor c = db.rawQuery("select difficulty from levels where level = " + level, null);
		if (c.moveToFirst()) retval = c.getInt(0);
		c.close();
		db.close();
		return retval;
	}
	
	public static int getFirstLevelInDifficulty(Context context, int difficulty)
	{
		int retval = 0;
		SQLiteDatabase db = new SCDatabase(context, "SolChessDB", null, 1).getReadableDatabase();
		// The aggregate always yields one row, even when no level has this difficulty, so
		// moveToFirst succeeds.
		Cursor c = db.rawQuery("select min(level) from levels where difficulty = " + difficulty, null);
		if (c.moveToFirst()) retval = c.getInt(0);
		c.close();
		db.close();
		return retval;
	}
	
	public static int getLastLevelInDifficulty(Context context, int difficulty)
	{
		int retval = 0;
		SQLiteDatabase db = new SCDatabase(context, "SolChessDB", null, 1).getReadableDatabase();
		Cursor c = db.rawQuery("select max(level) from levels where difficulty = " + difficulty, null);
		if (c.moveToFirst()) retval = c.getInt(0);
		c.close();
		db.close();
		return retval;
	}
	
	public static int getLevelNumberWithinDifficulty(Context context, int level)
	{
		// Subtracts the number of levels in easier difficulties; if difficulty 1 holds 10 levels
		// and level 13 has difficulty 2, the result is 13 - 10 = 3, which holds when the file
		// lists levels in difficulty order.
		int retval = level;
		SQLiteDatabase db = new SCDatabase(context, "SolChessDB", null, 1).getReadableDatabase();
		Cursor c = db.rawQuery("select count(*) from levels where difficulty < " + getDifficultyFromLevel(context,level), null);
		if (c.moveToFirst()) retval -= c.getInt(0);
		c.close();
		db.close();
		return retval;
	}
}
