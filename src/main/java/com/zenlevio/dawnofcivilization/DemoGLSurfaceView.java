package com.zenlevio.dawnofcivilization;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * The game's GL view (id demogl in the activity's layout). The engine's renderer is not rebuilt
 * here, so none is set.
 */
public class DemoGLSurfaceView extends GLSurfaceView {

    public DemoGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
