// Stand-in for the streaming library's preview surface: a plain SurfaceView the camera preview is shown on.
package net.majorkernelpanic.streaming.gl;

import android.content.Context;
import android.util.AttributeSet;

public class SurfaceView extends android.view.SurfaceView {
    public SurfaceView(Context context) { super(context); }

    public SurfaceView(Context context, AttributeSet attrs) { super(context, attrs); }
}
