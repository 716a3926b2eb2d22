package com.velsatia.asura;

import android.content.Context;
import android.opengl.GLSurfaceView;

/**
 * The platform's GLSurfaceView, under the name the engine's views extend. Its Renderer,
 * EGLConfigChooser and EGLContextFactory types are the platform's.
 */
public class AsuraGLSurfaceView extends GLSurfaceView
{
    public AsuraGLSurfaceView( Context xContext )
    {
        super( xContext );
    }
}
