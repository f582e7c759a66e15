// Stand-in for the OpenTK engine's game view (the engine and its renderer are not rebuilt): a
// plain SurfaceView with the constructors the game's view calls.
package opentk_1_0.platform.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class AndroidGameView extends SurfaceView {
	public AndroidGameView (Context context)
	{
		super (context);
	}

	public AndroidGameView (Context context, AttributeSet attrs)
	{
		super (context, attrs);
	}

	public AndroidGameView (Context context, AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}

	public AndroidGameView (Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super (context, attrs, defStyleAttr, defStyleRes);
	}
}
