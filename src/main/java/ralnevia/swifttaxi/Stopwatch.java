/*
 * Tracks play time as milliseconds and whole seconds, driven by a 100 ms repeating task with no
 * tick limit. While paused, ticks do nothing. Otherwise update adds the time since lastUpdate and
 * repaints the display only when the whole-second count grows. The drawing methods render mm:ss or
 * hh:mm:ss from digit bitmaps 12 px wide, spaced 14 px apart, with a colon drawable in its own
 * slot.
 */
package ralnevia.swifttaxi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.IOException;

//
// Stopwatch for displaying time elapsed
//
public class Stopwatch implements TimedWorkListener {

	public Stopwatch(View view,Point drawloc) throws IOException
	{
		super();
		this.view=view;
		this.drawloc=drawloc;
		Context ctx=view.getContext();
		
		// Digit bitmaps are indexed by their value, so digits[d] draws the digit d.
		for (int i=0;i<10;i++) {
			digits[i] = BitmapFactory.decodeStream(ctx.getAssets().open(""+i+".png"));
		}
		colon = new BitmapDrawable(ctx.getAssets().open("colon.png"));
		dot = new BitmapDrawable(ctx.getAssets().open("dot.png"));
		work = TimedWork.addWork(this, -1, 100);  // the timer doesnt actually start till game play
	}

	View view;
	TimedWork work;
	/**
	 * Time of the last accumulation; start resets it so that time spent paused is not counted.
	 */
	long lastUpdate;
	Point drawloc;
	Bitmap [] digits = new Bitmap[10];
	Drawable colon, dot;
	boolean paused = true;
	long elapsed = 0;
	int seconds = 0;
	/**
	 * Dropping work makes the next start register a fresh task. The counts are zeroed, but paused
	 * is left as it is.
	 */
	public synchronized void reset() {
		if (work != null && work.timer != null)
		    work.timer.cancel();
		work = null;
		elapsed = 0;
		seconds = 0;
	}
	
	public synchronized void start()
	{
		// Setting the baseline before unpausing makes the first update count from this moment.
		lastUpdate = System.currentTimeMillis();
		paused = false;
		if (work == null) {
			work = TimedWork.addWork(this, -1, 100);
		}
	}
 
	public synchronized void pause() {
		// add elapsed time since last checked, unless already paused
		if (!paused)
		    update();
		paused = true;
	}
	
	/**
	 * Shifts the time by amt seconds. For example, seconds 5 and amt -8 give -3, which clamps both
	 * counts to 0. Seconds 5 and amt 10 give 15 and add 10000 ms to elapsed.
	 */
	public synchronized void add(int amt) {
		seconds +=amt;
		if (seconds < 0) {
		    seconds = 0;
		    elapsed = 0;
		} else
		    elapsed += amt * 1000;
	}
	
	public void doWork()
	{
		// Locks on the same monitor as the synchronized methods, so a tick never interleaves with
		// pause, add or reset.
		synchronized (this) {
			if (!paused)
			    update();
		}
	}
	
	public synchronized void update() {
		long now = System.currentTimeMillis();
		long period = now - lastUpdate;
		lastUpdate = now;
		elapsed += period;
		// Seconds only rise here. Elapsed 2999 gives 2 and 3000 gives 3, so a repaint happens once
		// per whole second.
		int i = (int) (elapsed / 1000);
		if (i > seconds) {
			seconds = i;
			// 70 px is five 14 px slots, which is the width of mm:ss.
			view.postInvalidate(drawloc.x, drawloc.y, drawloc.x + 70, drawloc.y+20);
		}
	}
	
	/**
	 * Draws digits from least significant leftward, so the last digit ends at x-2. For example,
	 * 305 at x=100 puts 5 at 86, 0 at 72 and 3 at 58. The first flag makes 0 draw a single digit.
	 */
	public void drawNumberRightAligned(int number, Canvas canvas, int x, int y) {
		
		x -= 14;
		Rect r = new Rect(x,y,x+12,y+20);
		boolean first = true;
		while (number>0 || first) {
			first = false;
			int digit = number % 10;
			number /= 10;
			canvas.drawBitmap(digits[digit], null, r, null);
			r.left -= 14; r.right -= 14;
		}
	}
	
	public void drawTime(Canvas canvas) {
		drawTime(canvas, false);
	}

	public void drawTime(Canvas canvas, boolean showhours) {
		int x = drawloc.x;
		int y = drawloc.y;
		
		// The colon goes in the third slot, x+28. With hours, it is later moved to x+70, between
		// minutes and seconds.
		int l = x+28;
		colon.setBounds(l,y,l+12,y+20);
		int hours = seconds/3600;
		// minutes within the hour when hours are shown, total minutes otherwise
		int min = showhours ? (seconds-hours*3600)/60 : seconds/60;
		// Slots with hours are hh at x and x+14, a colon at x+28, mm at x+42 and x+56, a colon at
		// x+70, and ss at x+84 and x+98.
		int secs = seconds%60;
		Rect r = new Rect(x,y,x+12,y+20);
		if (showhours)
		{
			if (hours<10) {
				canvas.drawBitmap(digits[0], null, r, null);
				r.left += 14; r.right += 14;
				canvas.drawBitmap(digits[hours], null, r, null);
				r.left += 14; r.right += 14;
			} else {
				int hours10 = hours / 10;
				int hours1 = hours % 10;				
				canvas.drawBitmap(digits[hours10], null, r, null);
				r.left += 14; r.right += 14;
				canvas.drawBitmap(digits[hours1], null, r, null);
				r.left += 14; r.right += 14;
			}
			colon.draw(canvas);
			colon.setBounds(l+42,y,l+42+12,y+20);
			r.left += 14; r.right += 14;
		}
		if (min<10) {
		    canvas.drawBitmap(digits[0], null, r, null);
		    r.left += 14; r.right += 14;
		    canvas.drawBitmap(digits[min], null, r, null);
		    r.left += 14; r.right += 14;
		} else {
			int min10 = min / 10;
			int min1 = min %10;
			canvas.drawBitmap(digits[min10], null, r, null);
			r.left += 14; r.right += 14;
			canvas.drawBitmap(digits[min1], null, r, null);
			r.left += 14; r.right += 14;
        }
		colon.draw(canvas);
		r.left += 14; r.right += 14;
		if (secs<10) {
		    canvas.drawBitmap(digits[0], null, r, null);
		    r.left += 14; r.right += 14;
		    canvas.drawBitmap(digits[secs], null, r, null);
		    r.left += 14; r.right += 14;
		} else {
			int secs10 = secs / 10;
			int secs1 = secs %10;
			canvas.drawBitmap(digits[secs10], null, r, null);
			r.left += 14; r.right += 14;
			canvas.drawBitmap(digits[secs1], null, r, null);
			r.left += 14; r.right += 14;
		}
	}

	public void drawTimeRightAligned(int seconds, Canvas canvas, int x, int y) {
		drawTimeRightAligned(seconds, canvas, x, y, false);
	}

	/**
	 * Lays out the same slots as drawTime, but ends at right.
	 */
	public void drawTimeRightAligned(int seconds, Canvas canvas, int right, int y,
			boolean showhours) {
		
		int l = right-42;
		if (showhours) l -= 42;
		colon.setBounds(l,y,l+12,y+20);
		int hours = seconds/3600;
		// Minutes are always taken within the hour. Without showhours the hours are dropped, so
		// 3725 s shows as 02:05.
		int min = (seconds-hours*3600)/60;
		int secs = seconds%60;
		// For example, right=200 puts minute digits at 130 and 144, the colon at 158, and second
		// digits at 172 and 186, ending at 198.
		int x = right-70;
		if (showhours) x -= 42;
		Rect r = new Rect(x,y,x+12,y+20);
		if (showhours)
		{
			if (hours<10) {
				canvas.drawBitmap(digits[0], null, r, null);
				r.left += 14; r.right += 14;
				canvas.drawBitmap(digits[hours], null, r, null);
				r.left += 14; r.right += 14;
			} else {
				int hours10 = hours / 10;
				int hours1 = hours % 10;				
				canvas.drawBitmap(digits[hours10], null, r, null);
				r.left += 14; r.right += 14;
				canvas.drawBitmap(digits[hours1], null, r, null);
				r.left += 14; r.right += 14;
			}
			colon.draw(canvas);
			colon.setBounds(l+42,y,l+42+12,y+20);
			r.left += 14; r.right += 14;
		}
		if (min<10) {
		    canvas.drawBitmap(digits[0], null, r, null);
		    r.left += 14; r.right += 14;
		    canvas.drawBitmap(digits[min], null, r, null);
		    r.left += 14; r.right += 14;
		} else {
			int min10 = min / 10;
			int min1 = min %10;
			canvas.drawBitmap(digits[min10], null, r, null);
			r.left += 14; r.right += 14;
			canvas.drawBitmap(digits[min1], null, r, null);
			r.left += 14; r.right += 14;
        }
		colon.draw(canvas);
		r.left += 14; r.right += 14;
		if (secs<10) {
		    canvas.drawBitmap(digits[0], null, r, null);
		    r.left += 14; r.right += 14;
		    canvas.drawBitmap(digits[secs], null, r, null);
		    r.left += 14; r.right += 14;
		} else {
			int secs10 = secs / 10;
			int secs1 = secs %10;
			canvas.drawBitmap(digits[secs10], null, r, null);
			r.left += 14; r.right += 14;
			canvas.drawBitmap(digits[secs1], null, r, null);
			r.left += 14; r.right += 14;
		}
	}

	@Override
	public void workStarting() {
	}

	/**
	 * Work never ends this task, because its limit is -1.
	 */
	@Override
	public void workEnded() {
	}
	
}
