/*
 * Holds one map target, either a house or a person, in a numbered color. Its image is loaded from
 * an asset named by kind and color, and gone marks it as finished.
 */
package ralnevia.swifttaxi;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;

class Objective {
	int color;
    boolean house;  // house or person
    boolean gone;	// person is home, or house visited
    Objective(Context ctx,int color,boolean house) throws IOException
    {
    	this.color=color;
    	this.house=house;
		if (house) {
    		// For example, color 3 with house set loads house3.png.
    		drawable=new BitmapDrawable(ctx.getAssets().open("house"+color+".png"));
    	}
		else {
	   		drawable=new BitmapDrawable(ctx.getAssets().open("person"+color+".png"));
    	}
    }
	Drawable drawable;
}
