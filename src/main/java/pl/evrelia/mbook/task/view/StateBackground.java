/*
 * Builds a two-state drawable: the pressed image shows while the view's state matches stateSet,
 * and the default image shows otherwise.
 */
package pl.evrelia.mbook.task.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import java.io.IOException;

public class StateBackground extends StateListDrawable {

	/**
	 * Each path is either an asset path String or a resource id Integer; any other type fails on
	 * the Integer cast.
	 */
	public StateBackground(Context context, Object defaultStatePath, Object pressedStatePath, int[] stateSet) throws IOException{
		Drawable defaultState = null;
		
		if (defaultStatePath instanceof String) {
			defaultState = Utils.getBitmapDrawableFromAsset((String) defaultStatePath, context, true);
		} else {
			defaultState = context.getResources().getDrawable((Integer)defaultStatePath);
		}
		
		this.addState(
				stateSet, 
				(pressedStatePath instanceof String) ? Utils.getBitmapDrawableFromAsset((String) pressedStatePath, context, true) : context.getResources().getDrawable((Integer)pressedStatePath));
				// The wildcard entry must go last because a StateListDrawable picks the first
				// state that matches.
				this.addState(
		                StateSet.WILD_CARD, 	
		                defaultState);
	}
	
	
	
}
