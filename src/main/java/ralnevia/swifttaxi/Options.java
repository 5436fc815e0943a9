/*
 * Runs the game's front screen: a ViewFlipper holding the options, play, about and help pages, a
 * spinner of player names, the trial and registration check, and the saving and restoring of each
 * player's game in SharedPreferences. create() loads state and builds the views. Continue and New
 * Game switch to the play page and then either rebuild a board from per-player keys
 * (playerContinue) or reset it (newGame). stop() writes the board back under keys prefixed with
 * the player name and halts the timers. Most state is in static fields shared with the Play view,
 * so create() must run before anything touches prefs, editor, play or switcher.
 */
package ralnevia.swifttaxi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.zip.Adler32;

import ralnevia.taxirun.trial.R;

/**
 * Listens for the option-screen buttons, the names spinner and MediaPlayer errors, and owns the
 * menu and back-key handling for every page of the flipper.
 */
public class Options extends Activity implements View.OnClickListener, 
AdapterView.OnItemSelectedListener, MediaPlayer.OnErrorListener 
{
	/**
	 * The four sound players are static so other classes can reach them; onError swaps in a fresh
	 * player for whichever one fails, and onDestroy releases and nulls all four.
	 */
	static MediaPlayer carstart;
	static MediaPlayer carhorn;
	static MediaPlayer carstop;
	static MediaPlayer cashregister;

	/**
	 * Obtained with getPreferences(0), so the store is private to this activity; it holds the
	 * trial date, the key, the name list, the high scores and every player's saved board.
	 */
	static SharedPreferences prefs;
 	/**
 	 * One shared editor for all writes; each writer calls commit() itself, and stop() locks on
 	 * prefs while it writes.
 	 */
 	static SharedPreferences.Editor editor;
 
	static View mainView;
	
	boolean menuSelected; // flag for onOptionsMenuClosed
	/**
	 * The Register menu item is added only when this is true and the device is not registered.
	 */
	protected boolean doreg;
	// options screen
	static ViewFlipper switcher;

	/**
	 * The Play view inflated into flipper child 1; newGame, playerContinue and stop read and write
	 * its board, taxi and timers directly.
	 */
	static Play play;
	/**
	 * Static handle to the live activity, so static code such as gameEnd() can call stop() and
	 * viewHighScores(), which are instance methods.
	 */
	static Options options;
	
	/**
	 * Name whose saved board is loaded and saved; an empty string means no player is chosen, and
	 * stop() then saves nothing.
	 */
	static String player; // current player on options panel;
	static boolean playing = false; // saved game for player exists?
	/**
	 * Set in create() from the stored key, and in registration() when a typed key matches.
	 */
	static boolean registered;
	
	// set of names of players listed in options panel
	static TreeSet names = new TreeSet();
	
	// if playind 3 day trial, marks whether currently expired or not
	static boolean expired = true;
	/**
	 * True only until the first splash delay finishes; afterwards onCreate builds at once and
	 * onResume shows the options page.
	 */
	static boolean created = true;
	
	/**
	 * On the first launch the splash layout shows for 250 ms before create() replaces it with the
	 * main layout; later launches build at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		final Options me = this;
		
	  	if (created)
	  	{
	  		// show splash screen
	  		setContentView(R.layout.splash);
	  		
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					// Runs on the UI thread after the delay; showOptions is called here because
					// onResume skips it while created is still true.
					me.create();
					if (expired == false) showOptions();  // we don't get up options screen automatically on resume!!
					created = false;
				}
			}, 250);
	  	}
	  	else
	  		create();
	}
	
	/**
	 * Rebuilds all shared state: the trial date, registration and expiry, the last player, the
	 * four flipper pages, the names spinner, the button states and the sound players. Statics from
	 * an earlier instance are replaced, not reused.
	 */
	public void create()
	{
		names = new TreeSet();
		
		// init static vars
		options = this;
		// open dbase file
		prefs = this.getPreferences(0);
		editor = prefs.edit();
		
		// check first run, set date and save if not set
		long date = prefs.getLong("date", -1);
		// No date stored means the first run, so the current time is saved as the trial start.
		if (date == -1) 
		{
			date = System.currentTimeMillis();
			editor.putLong("date", date);
			editor.commit();
			Toast.makeText(getBaseContext(), "3 day trial started", Toast.LENGTH_SHORT).show();
		}
	
		// compute hardware id
		String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id != null)
		{
			// The stored key must equal the decimal Adler32 checksum of the device's ANDROID_ID
			// bytes followed by a fixed suffix; if the id is null, registered keeps whatever value
			// it already had.
			String key = prefs.getString("key", "");
			Adler32 adler = new Adler32();
			adler.update(id.getBytes());
			adler.update("taxirun".getBytes());
			String val = String.valueOf(adler.getValue());
			registered = (val.equals(key));	
		}
		
		if (!registered)
		{
			// check if full version, then no time limit
			// -- if 3 days expired, no new games allowed
			long now = System.currentTimeMillis();
			// 259200000 ms is 3 × 86400000, three days since the stored start date.
			if (now - date > 259200000) // 3 days
			{
				expired = true;
				Toast.makeText(getBaseContext(), "Trial expired!", Toast.LENGTH_LONG).show();
			}
			else // allow but tell how many days left (round up)
			{
				// get number of days remaining
				long daysLeft = 3 - (int)((now - date) / 86400000);
				Toast.makeText(getBaseContext(), String.valueOf(daysLeft) + " days left in trial", 
						Toast.LENGTH_LONG).show();
				expired = false;
			}
		}
		else  // registered
			expired = false;

		// load up last player (if any)
		player = prefs.getString("player", "");
		// The saved-game flag is keyed by the player name, so "" + "playing" is read when there is
		// no player and defaults to false.
		playing = prefs.getBoolean(player+"playing", false);
		
		// load main view
	  	setContentView(R.layout.main);
	  	
	  	// setup view switcher
	  	switcher = (ViewFlipper)findViewById(R.id.ViewSwitcher01);
	  	
	  	// setup views
	  	LayoutInflater inf = getLayoutInflater();
	  	
	  	// and options first, until we get any movement...
	  	View v = inf.inflate(R.layout.options, null);
	  	// Child order matters, because the other methods use these indexes: 0 options, 1 play, 2
	  	// about (also used for the high scores), 3 help.
	  	switcher.addView(v);
	  	switcher.setDisplayedChild(0);
	  	v =  inf.inflate(R.layout.play, null);
	  	switcher.addView(v);
	  	v = inf.inflate(R.layout.about, null);
	  	switcher.addView(v);
	  	v = inf.inflate(R.layout.help, null);
	  	switcher.addView(v);
	  	
	  	play = (Play)findViewById(R.id.play);

	  	// create names and add to dropdown list 
		String[] values;
	  	int selection = 0;
	  	int n;
	  
	  	// get names from preferences
	  	n = prefs.getInt("numberNames", 0);
	  	// Stored names are an unordered numbered list; the TreeSet re-sorts them. Names starting
	  	// with a space or empty are skipped, so only the fixed " New name" entry starts with a
	  	// space.
	  	for (int i = 0; i < n; i++)
	  	{
	  		String p = prefs.getString("name"+i, "(none)");
	  		if (!p.startsWith(" ") && !p.equals(""))
	  			names.add(p);
	  	}
	  	
	  	// always add new name blank option
	  	if (names.contains(" New name") == false) names.add(" New name");
	  	
	  	// set selected option to be on proper player
	  	Iterator i = names.iterator();
	  	// Finds the index of the saved player in sorted order; if the player is absent, selection
	  	// stays 0, the " New name" entry.
	  	for (int k = 0; k < names.size(); k++)
	  	{
	  		String p = (String)i.next();
	  		if (p.equals(player))
	  		{
	  			selection = k;
	  			break;
	  		}	
	  	}
	  	
	  	// squirt names into control and display them
 		values = new String[names.size()];
		values = (String[])names.toArray(values);
		ArrayAdapter aa = new ArrayAdapter(this,
	              android.R.layout.simple_spinner_item, values);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner)findViewById(R.id.NamesSpinner);
		spinner.setAdapter(aa);
		spinner.setOnItemSelectedListener(this);
		
		// select current player
		spinner.setSelection(selection);

		// delete player
	  	Button b = (Button)findViewById(R.id.DeletePlayer);
	  	b.setOnClickListener(this);
	  	
	  	// new game
	  	b = (Button)findViewById(R.id.NewGame);
	  	b.setOnClickListener(this);
	  	// Both game buttons are disabled once the trial has expired; onItemSelected and the New
	  	// Game click re-check expired before enabling Continue.
	  	if (expired == true) b.setEnabled(false);
	  	
		// continue game
	  	Button bcontinue = (Button)findViewById(R.id.ContinueGame);
	  	bcontinue.setOnClickListener(this);
	  	if (expired == true) bcontinue.setEnabled(false);
	    
	  	carstart = MediaPlayer.create(getBaseContext(), R.raw.carstart);
	  	carstart.setOnErrorListener(this);
	  	carhorn = MediaPlayer.create(getBaseContext(), R.raw.carhorn);
	  	carhorn.setOnErrorListener(this);
	  	carstop = MediaPlayer.create(getBaseContext(), R.raw.carstopping);
	  	carstop.setOnErrorListener(this);
	  	cashregister = MediaPlayer.create(getBaseContext(), R.raw.cashregister);
	  	cashregister.setOnErrorListener(this);
	}
	
	/**
	 * Releases the failed player and recreates the matching sound with this listener attached
	 * again. Returning true tells MediaPlayer the error was handled.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) 
	{
		mp.release();
		if (mp == carstart)
		{
			carstart = MediaPlayer.create(getBaseContext(), R.raw.carstart);
			carstart.setOnErrorListener(this);
		}
		else if (mp == carstop)
		{
			carstop = MediaPlayer.create(getBaseContext(), R.raw.carstopping);
			carstop.setOnErrorListener(this);
		}
		else if (mp == carhorn)
		{
			carhorn = MediaPlayer.create(getBaseContext(), R.raw.carhorn);
			carhorn.setOnErrorListener(this);
		}
		else if (mp == cashregister)
		{
			cashregister = MediaPlayer.create(getBaseContext(), R.raw.cashregister);
			cashregister.setOnErrorListener(this);
		}
		return true;
	}

	/**
	 * Called when a game finishes: records the score, clears the playing flag, saves the board
	 * through stop() and shows the score table. It relies on create() having set options.
	 */
	public static void gameEnd()
	{
		updateHighScores();
		playing = false;
		options.stop();
		options.viewHighScores();
	}
	
	@Override
	protected void onDestroy()
	{
		// Releases the sound players and nulls every static reference to this activity and its
		// views, so a later instance starts from create() with fresh state.
		super.onDestroy();
		if (carstart != null) carstart.release();
		if (carstop != null) carstop.release();
		if (carhorn != null) carhorn.release();
		if (cashregister != null) cashregister.release();
		
		prefs = null; 
	 	editor = null;
		carstart = null;
		carstop = null;
		carhorn = null;
		cashregister = null;
		play = null;
		mainView = null;
		switcher = null;
		names = null;
		options = null;
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		// Saves the board and stops the timers whenever the activity leaves the foreground; onStop
		// calls stop() again, which rewrites the same values.
		stop();
	} 
	
	@Override
	protected void onRestart() 
	{
		super.onRestart();
	}
  
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Returns to the options page on resume, which also kills the game timers; the game then
		// carries on only through Continue.
		if (!created) showOptions();
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();
	}
	
	/**
	 * Resets the board for level 0 with four tire images (an image whose asset fails to load is
	 * skipped with a toast), clears the count, the time and the carried object, then asks Play to
	 * lay out the level.
	 */
	void newGame()
	{
		play.tire.clear();
		BitmapDrawable b = null;
		for (int k = 0; k < 4; k++)
		{
			try 
			{
				b = new BitmapDrawable(play.getContext().getAssets().open("tire.png"));
				play.tire.add(b);
			} catch (IOException e) {
				Toast.makeText(getBaseContext(), "Error in newGame " + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}	
		play.level = 0;
		play.count = 0;
		play.stopwatch.reset();
		play.levelCleared = false;
		play.pickedUp = null;
		play.totalTime = 0;

		play.startLevel();
	}
	
	/**
	 * Rebuilds the saved board for the stored player, but only when the player is set and playing
	 * is true. A saved row and column of 0,0 counts as no game in progress and starts a new one
	 * instead.
	 */
	void playerContinue()
	{
		prefs.getInt("view", 0);
		player = prefs.getString("player", "");
		
		if (player.equals("") == false && playing == true)
		{
			int r, c;
			r = prefs.getInt(player+"row", 0);
			c = prefs.getInt(player+"col", 0);
			
			if (r == 0 && c == 0) 
			{
				// start a new game
				newGame();
				return;
			}
	
			// determine if level in progress or not
			play.stopwatch.seconds = prefs.getInt(player+"stopwatchSeconds", 0);
			// The stopwatch keeps both whole seconds and milliseconds, so the elapsed milliseconds
			// are derived from the saved seconds.
			play.stopwatch.elapsed = play.stopwatch.seconds*1000;

			play.totalTime = prefs.getInt(player+"totalTime", play.totalTime);
			play.taxi.rotation = prefs.getFloat(player+"rotation", play.taxi.rotation); 
			play.taxi.rotationTotal = prefs.getFloat(player+"rotationTotal", play.taxi.rotationTotal);
			
			// get tires
			int n = prefs.getInt(player+"tires", play.tire.size());
			play.tire.clear();
			BitmapDrawable b = null;
			for (int k = 0; k < n; k++)
			{
				try 
				{
					b = new BitmapDrawable(play.getContext().getAssets().open("tire.png"));
					play.tire.add(b);
				} catch (IOException e) {
					Toast.makeText(getBaseContext(), "Error in playerContinue " + e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}	

			play.count = prefs.getInt(player+"count", play.count);
			play.emptyX = prefs.getInt(player+"emptyX", play.emptyX);
			play.emptyY = prefs.getInt(player+"emptyY", play.emptyY);
			play.level = prefs.getInt(player+"level", play.level);
			play.levelCleared = prefs.getBoolean(player+"levelCleared", play.levelCleared);
			
			// get track pieces
			for (int i = 1; i <= 4; i++)
				for (int j = 1; j <= 4; j++)
				{
					// The key is the name followed by two numbers appended as text. For example
					// i=2, j=3 gives "track" + "4" + "2" = "track42". The numbers 0, 4, 8, 12 with
					// 0–3 never produce the same key twice. The grid is indexed from 1 to 4, and
					// -1 marks an empty cell.
					n = prefs.getInt(player+"track"+((i - 1)*4)+(j - 1), 0);
					try 
					{
						if (n != -1)
							play.track[i][j] = play.makeTrack(n);
						else
							play.track[i][j] = null;
					} catch (IOException e) {
						Toast.makeText(getBaseContext(), "Error in playerContinue 2 " + e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			
			// get objects
			int pu = prefs.getInt(player+"pickedUp", -1);
			play.pickedUp = null;
			for (int i = 0; i < 8; i++)
			{
				boolean h = prefs.getBoolean(player+"objhouse"+i, false);
				boolean g = prefs.getBoolean(player+"objgone"+i, false);
				int color = prefs.getInt(player+"objcolor"+i, 0);
				try 
				{
					play.objs[i] = play.makeObj(play.getContext(), color, h);
					play.objs[i].gone = g;
					if (pu != -1 && pu == i)
					{
						play.pickedUp = play.objs[i];
						Rect box = new Rect();
						box.left = 124;
						box.top = 375;
						box.right = box.left + play.pickedUp.drawable.getIntrinsicWidth();
						box.bottom = box.top + play.pickedUp.drawable.getIntrinsicHeight();
						play.pickedUp.drawable.setBounds(box);
					}
				} catch (IOException e) {}
			}
			
			play.taxi.row = prefs.getInt(player+"row", 0);
			play.taxi.col = prefs.getInt(player+"col", 0);
			play.taxi.facing = prefs.getInt(player+"facing", play.taxi.facing);
			
			// put taxi in place
			play.taxi.rotation = play.taxi.facing*90;
			play.taxi.lastBox = new Rect();
			play.taxi.lastBox.left = prefs.getInt(player+"lastBoxLeft", 0);
			play.taxi.lastBox.top = prefs.getInt(player+"lastBoxTop", 0);
			play.taxi.posx = play.taxi.lastBox.left;
			play.taxi.posy = play.taxi.lastBox.top;
			
			Matrix m = new Matrix();
			m.postRotate(play.taxi.rotation);
			play.taxi.drawable = new BitmapDrawable(Bitmap.createBitmap(play.taxi.bitmap, 0,0, 
					play.taxi.bitmap.getWidth(), play.taxi.bitmap.getHeight(), m, false));

			play.taxi.drawable.setBounds((int)play.taxi.posx, (int)play.taxi.posy, 
					(int)play.taxi.posx + 21, 
					(int)play.taxi.posy + 21);
			play.taxi.computeRotationCenter();

			play.taxi.rotationTotal = 0;

			// A cleared level stays still; otherwise play resumes, and a new DelayTimer shows the
			// taxi standing before it moves.
			if (play.levelCleared == false)
			{
				play.start();
				play.taxi.delay = new DelayTimer(play); // show taxi sitting still as quickly as possible
			}
			return;
		}
	}
	
	// call when view is exiting 
	void killTimers()
	{
		// make all "timers" stop
		if (play != null && play.stopwatch != null)
			play.stopwatch.pause();
		Timer.pause();
		if (play.taxi.delay != null)
		{
			play.taxi.delay.timer.timer.cancel(); 
		}
		play.taxi.delay = null;
		if (play.taxi.timer != null)
		{
			play.taxi.timer.timer.cancel(); 
		}
		play.taxi.timer = null;
		Timer.cancelAll();
		play.stopwatch.work = null;
	}
	
	// suspend game or exit whatever
	void stop()
	{
		if (playing) 
		{
			play.stopwatch.pause();
			Timer.pause();
		}
		
		if (player == null || player.equals("") || (play.track[1][1] == null && play.track[1][2] == null)) return;	
		
		// save for currently running player (selected on prefs panel) the state of the board
		synchronized(prefs) // make sure only 1 thread changing anything
		{
			editor.putString("player", player);
			
			// Records which flipper page was showing along with the board.
			int v = switcher.getDisplayedChild();
			editor.putInt("view", v);
			editor.putBoolean(player+"playing", playing);
			editor.putBoolean(player+"stopwatchPaused", play.stopwatch.paused);
			editor.putInt(player+"stopwatchSeconds", play.stopwatch.seconds);
			editor.putInt(player+"totalTime", play.totalTime);
			editor.putFloat(player+"rotation", play.taxi.rotation);
			editor.putFloat(player+"rotationTotal", play.taxi.rotationTotal);
			editor.putInt(player+"tires", play.tire.size());
			editor.putInt(player+"count", play.count);
			editor.putInt(player+"emptyX", play.emptyX);
			editor.putInt(player+"emptyY", play.emptyY);
			editor.putInt(player+"level", play.level);
			editor.putBoolean(player+"levelCleared", play.levelCleared);
			editor.putInt(player+"lastBoxLeft", play.taxi.lastBox.left);
			editor.putInt(player+"lastBoxTop", play.taxi.lastBox.top);
			for (int i = 0; i < 8; i++)
			{
				editor.putBoolean(player+"objhouse"+i, play.objs[i].house);
				editor.putBoolean(player+"objgone"+i, play.objs[i].gone);
				editor.putInt(player+"objcolor"+i, play.objs[i].color);
				if (play.pickedUp != null && play.pickedUp == play.objs[i])
					editor.putInt(player+"pickedUp", i);
			}
			// Without this, a stale index from an earlier save would survive and be restored as
			// the carried object.
			if (play.pickedUp == null) editor.putInt(player+"pickedUp", -1);
			for (int i = 1; i <= 4; i++)
				for (int j = 1; j <= 4; j++)
					editor.putInt(player+"track"+((i - 1)*4)+(j - 1), (play.track[i][j] == null) ? -1 : play.track[i][j].num);
			editor.putInt(player+"facing", play.taxi.facing);
			editor.putBoolean(player+"delay", play.taxi.delay != null);
			editor.putInt(player+"row", play.taxi.row);
			editor.putInt(player+"col", play.taxi.col);
			editor.commit();
		
			killTimers();
		}
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		stop();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}
	
	/**
	 * Position 0 opens a dialog for adding a player; any other position makes that name the
	 * current player and enables Continue only if the player has a saved game and the trial has
	 * not expired.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) 
	{
		final Spinner c = (Spinner)parent;
		if (c.getId() == R.id.NamesSpinner)
		{
			// if item # 0 selected, load new players name
			if (c.getSelectedItemPosition() == 0)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle("New player");
				alert.setMessage("Enter your name");

				// Set an EditText view to get user input 
				final EditText input = new EditText(this);
				alert.setView(input);

				alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
				{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				  String value = input.getText().toString();
				  
				  // see if name exists or not
				  if (names.contains(value) == false && !value.startsWith(" ") && !value.equals(""))
				  {
					  // different name, add new name to list
					  Options.player = value;
					  Options.names.add(value);

					  String[] values = new String[Options.names.size()];
					  values = (String[])Options.names.toArray(values);
					  ArrayAdapter aa = new ArrayAdapter(Options.this,
				              android.R.layout.simple_spinner_item, values);
					  aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					  c.setAdapter(aa);
					  // set selection
					  Iterator i = names.iterator();
					  for (int k = 0; k < names.size(); k++)
					  {
					  	String p = (String)i.next();
					  	if (p.equals(player))
					  	{
					  		c.setSelection(k);
					  		break;
					  	}	
					  }
					  // put after saving stuff for previous player, add this name as last name
					  Options.editor.putString("playerName", player);
					  // The count excludes the " New name" entry, and the new name is written at
					  // the last numbered slot. With 3 real names the set has 4 entries, so count
					  // 3 and slot "name2" are written. The slot order does not matter because
					  // create() re-sorts.
					  Options.editor.putInt("numberNames", Options.names.size()-1); // start at 0, not 1
					  Options.editor.putString("name"+(Options.names.size()-2), value);
					  Options.editor.commit();
					  
					  // turn off continue for new non-saved player, in case diff from last
					  Button continueGame = (Button)findViewById(R.id.ContinueGame);
					  // The new player has no save yet, so Continue is turned off even when the
					  // previous player had a game.
					  playing = false;
					  continueGame.setEnabled(false);
				  }
				  dialog.cancel();
				  }
				});

				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
				{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				  dialog.cancel();
				  }
				});

				alert.show();
			}
			// if item # >= 1, load new players name
			else if (c.getSelectedItemPosition() >= 1)
			{
				// save as current player name
				player = (String)c.getSelectedItem();
				Options.editor.putString("player", player);
				// Rewrites the count from the current set, leaving out the " New name" entry.
				Options.editor.putInt("numberNames", names.size()-1);
				Options.editor.commit();
				
				// read save game flag
				playing = prefs.getBoolean(player+"playing", false);
				
				Button b = (Button)findViewById(R.id.ContinueGame);
				b.setEnabled(playing && !expired);
			}
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// do nothing
	}
	
	// options screen clicks
	@Override
	public void onClick(View view) 
	{
		// Continue and New Game both set playing and show the play page before building the board.
		// Delete works only when a real name, not position 0, is selected.
		if (view.getId() == R.id.ContinueGame)
		{
			playing = true;
			
			// switch to playing
			switcher.setDisplayedChild(1);
			playerContinue();
		}
		else if (view.getId() == R.id.NewGame)
		{
			playing = true;
			
			// allow continuing from this saved game... just in case I guess.
			Button b = (Button)findViewById(R.id.ContinueGame);
			if (!expired) b.setEnabled(true);
			
			// switch to main view
			switcher.setDisplayedChild(1);
	
			// start player at level 1
			newGame();
		}
		else if (view.getId() == R.id.DeletePlayer)
		{
			Spinner spinner = (Spinner)findViewById(R.id.NamesSpinner);
			String name = (String)spinner.getSelectedItem();
			
			// see if at list top = " New name", if not let delete
			if (spinner.getSelectedItemPosition() != 0)
			{
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setTitle("Confirm delete name");
				alert.setMessage("Delete " + name + "?");

				alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						// remove string
						String n = (String)spinner.getSelectedItem();
						// Only the name list changes; the player's saved board keys stay in the
						// preferences.
						names.remove(n);
	
						// delete data too (but only from list???)
					  
						String[] values = new String[names.size()];
						values = (String[])names.toArray(values);
						ArrayAdapter aa = new ArrayAdapter(Options.this,
					    android.R.layout.simple_spinner_item, values);
						aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner.setAdapter(aa);
						// Index 0 is " New name", so the first real name, if any, is selected
						// after the delete.
						if (values.length > 1) spinner.setSelection(1); // because we toss first position (new player)
						
						// simply save entire list over old one?
						for (int j = 1; j < values.length; j++)
						{
							Options.editor.putString("name"+(j - 1), values[j]);
						}
						Options.editor.putInt("numberNames", Options.names.size() - 1); // (and a blank line at the top)
						Options.editor.commit();
					}
				});

				alert.setNegativeButton("No", new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton) 
					{
						dialog.cancel();
					}
				});

				alert.show();
			}
		}
	}
	
	/**
	 * Returns to flipper child 0 and stops all game timers; Continue is disabled when no saved
	 * game is flagged for the current player.
	 */
	public void showOptions()
	{
	  	Button b = (Button)findViewById(R.id.ContinueGame);
	  	if (playing == false) b.setEnabled(false);
		switcher.setDisplayedChild(0);
		killTimers();
	}
	
	// main menu
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) 
	 {
	     // Item ids 1–5 are the cases handled in onOptionsItemSelected; Register is added last and
	     // only when it applies.
	     menu.add(0, 1, 1, "Help").setIcon(android.R.drawable.ic_menu_help);
	     menu.add(0, 2, 2, "About").setIcon(android.R.drawable.ic_menu_info_details );
	     menu.add(0, 3, 3, "Quit").setIcon(android.R.drawable.ic_menu_close_clear_cancel);
	     menu.add(0, 4, 4, "Scores").setIcon(android.R.drawable.ic_menu_view);
	     if (registered == false && doreg) menu.add(0, 5, 5, "Register").setIcon(android.R.drawable.ic_menu_edit);
	     return true;
	 }
	 
	 /**
	  * Shows the device's ANDROID_ID and checks the typed key against the same checksum create()
	  * uses. A match is stored under "key", so later launches start registered, and it lifts the
	  * expiry for this session.
	  */
	 public void registration()
	 {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		 alert.setTitle("Enter Registration Key");
		 String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		 alert.setMessage("ID#: " + id);
	 
		// Set an EditText view to get user input 
		 final EditText input = new EditText(this);
		 alert.setView(input);

		 alert.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		 {
			 public void onClick(DialogInterface dialog, int whichButton) 
			 {
				 // compute key as checksum value
				 
				 // first get hardware id
				 String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
				 String key = input.getText().toString();
				 Adler32 adler = new Adler32();
				 adler.update(id.getBytes());
				 adler.update("taxirun".getBytes());
				 String val = String.valueOf(adler.getValue());
				 dialog.cancel();
				 if (val.equals(key)) 
				 {
					 editor.putString("key", key);
					 editor.commit();
					 registered = true;
					 expired = false;
					 Toast.makeText(getBaseContext(), "Thanks for supporting Taxi Run!", Toast.LENGTH_LONG).show();					
				 }
				 else
				 {
					 registered = false;
					 Toast.makeText(getBaseContext(), "Invalid key, try again!", Toast.LENGTH_LONG).show();
				 }
			 }
		 });

		 alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
		 {
			 public void onClick(DialogInterface dialog, int whichButton) 
			 {
				 dialog.cancel();
			 }
		 });

		 alert.show();
	 }
	
	/**
	 * menuSelected tells onOptionsMenuClosed that an item was chosen, so it does not resume the
	 * game that onPrepareOptionsMenu paused.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		menuSelected = true;
		switch (item.getItemId()) 
		{
		case 1: // Help
			WebView webview = (WebView)findViewById(R.id.HelpView);
			webview.loadUrl("file:///android_asset/help.html");
			switcher.setDisplayedChild(3);
			break;
		case 2: // About
			webview = (WebView)findViewById(R.id.AboutView);
			webview.loadUrl("file:///android_asset/about.html");
			switcher.setDisplayedChild(2);
			break;
		case 3: // Quit
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle("Confirm Quit");
			alert.setMessage("Quit game, are you sure?");
			 
			// Yes saves and leaves to the options page; No restarts the stopwatch and the Timer
			// that were paused when the menu opened.
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					stop();
					showOptions();
				}
			});
			 
			alert.setNegativeButton("No", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int whichButton) 
				{
					play.stopwatch.start();
					Timer.unpause();
					dialog.cancel();
				}
			});
			 
			alert.show();
			break;
		}
		case 4: // high scores
			viewHighScores();
			break;
		case 5:
			registration();
			break;
		}
		return true;
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) 
	{
		// The menu was dismissed without a choice, so the pause from onPrepareOptionsMenu is
		// undone: the stopwatch resumes, or the taxi's pending delay restarts if one exists.
		if (menuSelected == false)
		{
			if (playing == true && play.levelCleared == false)
			{
				if (play.taxi.delay == null) play.stopwatch.start();
				if (play.taxi.delay != null) play.taxi.delay.restart();
			}
			Timer.unpause();
		}
		menuSelected = false;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Opening the menu pauses a running game. Otherwise a fifth item (index 4, Register) is
		// enabled when it is present.
		if (playing == true) 
		{
			play.stopwatch.pause();
			Timer.pause();
		}
		else if (menu.size() >= 5)
		{
			MenuItem mi = menu.getItem(4);
			if (mi != null) mi.setEnabled(true);
		}
		return true;
	}

	/**
	 * Reads up to the stored number of scores into a TreeSet, adds the finished game's score, and
	 * writes back at most the first 20 in the set's order. Entries that compare equal under
	 * Score's ordering collapse into one.
	 */
	static void updateHighScores()
	{
		// get current scores'
		int n = prefs.getInt("numhighscores", 0); // max is 20
		
		// sort them in set, adding new score, and then store again
		TreeSet scores = new TreeSet();
		int i;
		for (i = 0; i < n; i++)
		{
			Score s = new Score();
			s.score = prefs.getInt("score"+i, 0);
			s.seconds = prefs.getInt("scoreseconds"+i, 0);
			s.name = prefs.getString("scorename"+i, "");
			s.date = prefs.getString("scoredate"+i, "");
			scores.add(s);
		}
		
		// add new score
		Score s = new Score();
		s.score = play.count;
		// The score time is the time from earlier levels plus the current stopwatch seconds.
		s.seconds = play.totalTime + play.stopwatch.seconds;
		s.name = player;
		s.date = new Date().toString();
		scores.add(s);
		
		// loop through
		i = 0;
		Iterator it = scores.iterator();
		while (it.hasNext() && i < 20)
		{
			Score s1 = (Score)it.next();
			editor.putInt("score"+i, s1.score);
			editor.putInt("scoreseconds"+i, s1.seconds);
			editor.putString("scorename"+i, s1.name);
			editor.putString("scoredate"+i, s1.date);
			i++;
		}
		// The count limits later reads, so any numbered entries past it are ignored.
		editor.putInt("numhighscores", i);
		editor.commit();
	}
	
	/**
	 * Loads the stored scores into a TreeSet ordered by Score's own ordering; it returns an empty
	 * set when none are stored.
	 */
	static TreeSet getHighScores()
	{
		// get current scores'
		int n = prefs.getInt("numhighscores", 0); // max is 20
		
		// sort them in set
		TreeSet scores = new TreeSet();
		int i;
		for (i = 0; i < n; i++)
		{
			Score s = new Score();
			s.score = prefs.getInt("score"+i, 0);
			s.seconds = prefs.getInt("scoreseconds"+i, 0);
			s.name = prefs.getString("scorename"+i, "");
			s.date = prefs.getString("scoredate"+i, "");
			scores.add(s);
		}
		
		return scores;
	}

	// post string of data and return result
	public static String post(String us, String p) throws Exception
	{
	      BufferedInputStream s = null;
	      PrintStream os = null;
	      
	      URL u = new URL(us);
	      StringBuffer b = new StringBuffer();
	      try
	      {
	    	  byte[] buf = new byte[8192];
	    	  
	    	  // get connection and convert to input stream
	    	  URLConnection urlc = u.openConnection();
	    	  urlc.setDoOutput(true);
	    	  urlc.setDoInput(true);
	    	  
	    	  // write out post
	    	  os = new PrintStream(urlc.getOutputStream());
	    	  os.println(p);
	    	  
	    	  InputStream is = urlc.getInputStream();
	    	  s = new BufferedInputStream(is, 8192);
	    	  int l = 0;
	    	  while ((l = s.read(buf)) != -1) 
	    	  {
	    		  String d = new String(buf, 0, l);
	    		  b.append(d);
	    	  }
	      }
	      catch (Exception e)
	      {
	    	  if (os != null) os.close();
	    	  if (s != null) s.close();
	    	  e.printStackTrace();
	    	  throw e;
	      }
	      if (os != null) os.close();
	      if (s != null) s.close();
	      return b.toString();
	}

	// get from server
	static TreeSet getRemoteHighScores()
	{
		TreeSet set = new TreeSet();
		
		// post for game id and get back high scores
		try
		{
			String buf = post("http://www.gamescores.example/tf/android/getHighScores.jsp", "Taxi Run");
			
			// got back name\nscore\ntimeinseconds\ndate\n
			StringTokenizer st = new StringTokenizer(buf, "\n");
			while (st.hasMoreTokens())
			{
				String name = st.nextToken();
				String score = st.nextToken();
				String seconds = st.nextToken();
				String date = st.nextToken();
				
				Score s = new Score();
				s.name = name;
				s.score = Integer.parseInt(score);
				s.seconds = Integer.parseInt(seconds);
				s.date = date;
				
				set.add(s);
			}
			return set;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return set;
	}
	
	/**
	 * Builds the time right to left, two digits for each unit except the leftmost. Example: 3725
	 * gives "05", then 62 gives "02:05", then 1 gives "1:02:05"; 0 gives "00".
	 */
	String convertToTime(int seconds)
	{
		StringBuffer sb = new StringBuffer(50);
		do {
			int n = seconds % 60;
			if (n < 10)
			{
				sb.insert(0, n);
				sb.insert(0, 0);
			}
			else
				sb.insert(0, n);
			seconds /= 60;
			if (seconds == 0) break;
			sb.insert(0, ":");
		} while (true);
		return sb.toString();
	}
  
	// put up high scores page
	void viewHighScores()
	{
		StringBuffer buf = new StringBuffer(1000);
		
		buf.append("<html><head><title>Taxi Run High Scores</title>");
		buf.append("<style>\nbody {background-color: black;color: #00ff00;width: 100%;font-size: 14pt;}\n");
		buf.append("h1 {color: #ffff80;}\n");
		buf.append("h2 {color: #ffff80;}\n");
		buf.append("i {font-style: normal;color: #00ffff;}\n");
		buf.append(".even {background-color: #303030;}\n");
		buf.append(".odd {background-color: #000000;}\n");
		buf.append("</style></head><body>");
		buf.append("<div style=\"text-align: center\"><h2>Taxi Run High Scores</h2></div>");
		buf.append("<table><tr><th>#</th><th>Name</th><th>Score</th><th>Time</th><th>Date</th></tr>");
		
		TreeSet set = getHighScores();
		
		Iterator it = set.iterator();
		int row = 0;
		while (it.hasNext())
		{
			Score s = (Score)it.next();
			if ((row%2) == 0)
				buf.append("<tr class=\"even\">");
			else
				buf.append("<tr class=\"odd\">");
			row++;
			buf.append("<td>");
			buf.append(row);
			buf.append("</td>");
			buf.append("<td>");
			buf.append(TextUtils.htmlEncode(String.valueOf(s.name)));
			buf.append("</td>");
			buf.append("<td>");
			buf.append(s.score);
			buf.append("</td>");
			buf.append("<td>");
			buf.append(convertToTime(s.seconds));
			buf.append("</td>");
			buf.append("<td>");
			buf.append(s.date);
			buf.append("</td></tr>");
		}
		buf.append("</table></body></html>");
	    
		WebView webview = (WebView)findViewById(R.id.AboutView);
		webview.loadDataWithBaseURL("fake:content", buf.toString(), "text/html", "utf-8", "");
		// so it can exit from here, use runnable to set it to about screen once again..
		switcher.post(new Runnable() 
		{
			@Override
			public void run() 
			{
				switcher.setDisplayedChild(2);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean b = false;
		
		// Children 2 and 3 are the web pages; back clears the help page, returns to options and
		// consumes the key.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && switcher.getDisplayedChild() > 1) // webview shown
		{
			// hide the web view
			WebView webview = (WebView)findViewById(R.id.HelpView);
			webview.loadUrl("file:///android_asset/none.html");
			showOptions();
			b = true;
		}
		else 
			b = super.onKeyDown(keyCode, event);
		
		return b;
	}
	
	/**
	 * Sends the game's title line followed by four lines for each local score; the reply is
	 * discarded and any failure is ignored.
	 */
	static void updateRemoteHighScores()
	{
		// build up string of scores. separated by new lines of course
		// string will be gameid, playername, score
		StringBuffer buf = new StringBuffer(1000);
		
		TreeSet scores = getHighScores();
		
		// loop through
		Iterator it = scores.iterator();
		buf.append("Taxi Run\n");
		while (it.hasNext())
		{
			Score s = (Score)it.next();
			
			buf.append(s.name);
			buf.append("\n");
			buf.append(s.score);
			buf.append("\n");
			buf.append(s.seconds);
			buf.append("\n");
			buf.append(s.date);
			buf.append("\n");
		}
		
		try
		{
			post("http://www.gamescores.example/tf/android/submitScores", buf.toString());
			// might still need to do something with this... it is list of scores sent back
		}
		catch (Exception e){}
	}
}
