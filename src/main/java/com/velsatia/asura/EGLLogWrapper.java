package com.velsatia.asura;

import android.opengl.GLUtils;

class EGLLogWrapper
{
    /**
     * The name of an EGL error code, e.g. 0x3003 gives "EGL_BAD_ALLOC".
     */
    public static String getErrorString( int iError )
    {
        return GLUtils.getEGLErrorString( iError );
    }
}
