/*
 * Slides a drawable in a straight line from its current top-left corner to (x, y) over secs
 * seconds, taking one step every 50 ms. When the move ends and clearPickup is set, it drops the
 * picked-up objective. If none of the eight objectives is still pending, it ends the level: it
 * advances the level, adds the stopwatch time to the total and stops the taxi's timer.
 */
package ralnevia.swifttaxi;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;

// move from current location to pickup location
class DestinationMover implements TimedWorkListener {
	View view;
	Drawable drawable;
	float posX,posY,moveVectorX,moveVectorY;
	int destX,destY;
	boolean clearPickup;
	DestinationMover(View view,Drawable taxi,int x,int y,int secs,boolean clearPickup)
	{
		int milli=secs*1000;
		drawable=taxi;
		this.view=view;
		Rect b=drawable.copyBounds();
		posX=b.left;
		posY=b.top;
		destX=x;
		destY=y;
		// Distance divided by the tick count: 2 secs gives 2000/50 = 40 ticks, so a 100 px gap
		// moves 2.5 px per tick.
		moveVectorX=(destX-posX)/(float)(milli/50);
		moveVectorY=(destY-posY)/(float)(milli/50);
		this.clearPickup=clearPickup;
		TimedWork.addWork(this,milli,50);
	}
	public void	doWork()
	{
		synchronized(Options.prefs) {
			Rect b=drawable.copyBounds();
			posX+=moveVectorX;
			posY+=moveVectorY;
			// The float position keeps fractional steps, and the bounds move only when the
			// whole-pixel part changes.
			int dx=(int)posX;
			int dy=(int)posY;
			dx-=b.left;
			dy-=b.top;
			if (dx!=0 || dy!=0) {
				Rect old=drawable.copyBounds();
				b.left+=dx;
				b.right+=dx;
				b.top+=dy;
				b.bottom+=dy;
				drawable.setBounds(b);
				// Both the vacated and the new rectangle are repainted, so no stale image is left
				// behind.
				view.postInvalidate(old.left,old.top,old.right,old.bottom);
				view.postInvalidate(b.left,b.top,b.right,b.bottom);
			}
		}
	}
	public void	workEnded()
	{
		if (clearPickup) {
			Play v=(Play)view;
			v.pickedUp=null;
			boolean done=true;
			// The level is done only when each of the first eight objects is either a house or
			// gone.
			for (int i=0;i<8;i++) {
				if (!v.objs[i].house && !v.objs[i].gone) {
					done=false;
					break;
				}
			}
			if (done) {
				v.levelCleared=true;
				v.level++;
				// Every fifth level adds another tire image.
				if (v.level%5==0) {
					try {
						BitmapDrawable b=new BitmapDrawable(view.getContext().getAssets().open("tire.png"));
						v.tire.add(b);
					}
					catch(IOException e) {
	                    Toast.makeText(Options.play.getContext(),
	                            "Error in workEnded "+e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
				v.stopwatch.pause();
				v.totalTime+=v.stopwatch.seconds;
				v.taxi.timer.timer.cancel();
				view.postInvalidate();
			}
		}
	}
	public void workStarting()
	{
	}
}
