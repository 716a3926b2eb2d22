package com.velsatia.asura;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Our GLSurfaceView initialisation. This sets up an OpenGL ES 2.0 context and the EGL
 * configuration, and installs a renderer which drives the native library.
 * 
 */
public class AsuraView extends AsuraGLSurfaceView
{

// Debug switch
private static final boolean bDEBUG = false;

/**
 * The defaults are an opaque surface, at least a 16-bit depth buffer and no stencil.
 */
public AsuraView(Context xContext)
{
  super(xContext);
  init(false, 16, 0);
}

public AsuraView(Context xContext, boolean bTranslucent, int iDepth, int iStencil)
{
  super(xContext);
  init(bTranslucent, iDepth, iStencil);
}

/**
 * eglGetError returns and clears one error per call, so this loops until every pending error has
 * been logged.
 */
private static void checkEglError(String strPrompt, EGL10 egl)
{
  int error;
  while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
  {
    Asura.OutputToDebugger.error(String.format("%s: EGL error: 0x%x", strPrompt, error));
  }
}

private void init(boolean bTranslucent, int iDepth, int iStencil)
{
  // NOTE - setPreserveEGLContextOnPause is only available as of Android Honeycomb!
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
  {
    this.setPreserveEGLContextOnPause(true);
  }

  // If we want a translucent surface, we should change the surface's
  // format here, using PixelFormat.TRANSLUCENT for GL Surfaces
  // is interpreted as any 32-bit surface with alpha by SurfaceFlinger.
  if (bTranslucent)
  {
    this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
  }

  // Set the context factory.
  // This creates the GLES2.0 context necessary for the operation of our
  // renderer loop.
  setEGLContextFactory(new ContextFactory());

  // RGBA sizes are matched exactly (8888 here, 565 below), while depth and stencil are minimums.
  if (bTranslucent)
  {
    setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, iDepth, iStencil));
  }
  else
  {
    // Set the EGL configuration chooser.
    // This chooses a 16-bit RGB configuration without an alpha buffer and with a
    // depth buffer of at least the requested size.
    setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, iDepth, iStencil));
  }

  setRenderer(new Renderer());
}

/*
 * Renderer which forwards the GL surface callbacks to the equivalent methods in
 * {@link AsuraLib}.
 */

private static class Renderer implements AsuraGLSurfaceView.Renderer
{

/**
 * Steps the native code once per frame. When it reports that it is no longer running, the main
 * activity is finished.
 */
@Override
public void onDrawFrame(GL10 gl)
{
  // When the native side reports it has stopped, the main activity is finished from the GL thread.
  boolean running = AsuraLib.step();
  if (!running)
  {
    Asura.getMainActivity().finish();
  }
}

/**
 * Sets the viewport to the new surface size and passes the dimensions on to AsuraLib::init.
 */
@Override
public void onSurfaceChanged(GL10 gl, int width, int height)
{
  // This runs on every surface size change, so AsuraLib.init can be called more than once.
  gl.glViewport(0, 0, width, height);
  Asura.OutputToDebugger.info("onSurfaceChanged: " + width + " x " + height);
  AsuraLib.init(width, height);
}

@Override
public void onSurfaceCreated(GL10 gl, EGLConfig config)
{
  Asura.OutputToDebugger.info("onSurfaceCreated");
  AsuraLib.onSurfaceCreated();
}

}

/**
 * This is what we pass in as the configuration chooser when setting up EGL. It takes the
 * following parameters: red, green, blue, alpha, depth and stencil sizes.
 */
private static class ConfigChooser implements AsuraGLSurfaceView.EGLConfigChooser
{

protected int m_iRedSize, m_iGreenSize, m_iBlueSize, m_iAlphaSize, m_iDepthSize, m_iStencilSize;

private static int EGL_OPENGL_ES2_BIT = 0x0004;
/**
 * This is the minimal spec: at least 4 bits per colour channel, ES 2.0 renderable, and no config
 * caveat. The final EGL_NONE ends the list.
 */
private static int[] s_configAttribs2 = {
    EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4,
    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_CONFIG_CAVEAT,
    EGL10.EGL_NONE, EGL10.EGL_NONE
};

public ConfigChooser(int iRedSize, int iGreenSize, int iBlueSize, int iAlphaSize, int iDepthSize,
                     int iStencilSize)
{
  m_iRedSize = iRedSize;
  m_iGreenSize = iGreenSize;
  m_iBlueSize = iBlueSize;
  m_iAlphaSize = iAlphaSize;
  m_iDepthSize = iDepthSize;
  m_iStencilSize = iStencilSize;
}

/**
 * One scratch array is reused for every attribute query, so one chooser must not be queried from
 * two threads at once.
 */
private int[] m_aiValues = new int[1];

/**
 * When the query fails, iDefaultValue is returned instead of an error.
 */
private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int iAttribute,
                             int iDefaultValue)
{
  if (egl.eglGetConfigAttrib(display, config, iAttribute, m_aiValues))
  {
    return m_aiValues[0];
  }
  return iDefaultValue;
}

@Override
public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
{

  // Get the number of minimally matching EGL configurations
  int num_config[] = new int[1];
  // With a null array this call only counts the matching configs, which sizes the array for the
  // second call.
  egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

  int numConfigs = num_config[0];

  if (numConfigs <= 0)
  {
    // This is thrown when the device has no ES 2.0 config without a caveat.
    throw new IllegalArgumentException("No configs match configSpec");
  }

  // Allocate then read the array of minimally matching EGL configs
  EGLConfig[] configs = new EGLConfig[numConfigs];
  egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

  // Now return the "best" one
  return chooseConfig(egl, display, configs);
}

/**
 * Example: for 565 with depth 16, the candidates 565/d16, 565/d24 and 8888/d24 give 565/d24. On
 * equal depth the earlier config is kept, and null is returned when no RGBA size matches exactly.
 */
public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
{
  // Below any depth, so a matching config without a depth buffer is taken too.
  int iDepth = -1;
  EGLConfig result = null;
  for (EGLConfig config : configs)
  {
    int d_size = this.findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
    int s_size = this.findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

    // The DEPTH and STENCIL sizes need to be at least the requested sizes.
    if (d_size >= this.m_iDepthSize && s_size >= this.m_iStencilSize)
    {
      int r_size = this.findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
      int g_size = this.findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
      int b_size = this.findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
      int a_size = this.findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);

      // However, the RGBA size of the configuration must match the
      // requested amounts exactly.
      if (r_size == this.m_iRedSize && g_size == this.m_iGreenSize && b_size == this.m_iBlueSize
          && a_size == this.m_iAlphaSize)
      {
        // Of the configurations that are suitable, choose the one
        // with the deepest depth buffer.
        if (d_size > iDepth)
        {
          iDepth = d_size;
          result = config;
        }
      }
    }
  }
  return result;
}

/**
 * Outputs the attributes of the provided EGL configuration to the debugger. This has no effect on
 * the rendering window, but it may provide some insight into why the device has failed for a user.
 * 
 * @param egl
 *          The EGL instance which created the Config
 * @param display
 *          The Display which the Config implies.
 * @param config
 *          The Config to output.
 */
private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config)
{
  // This array and names are parallel, so they must keep the same length and order.
  int attribs[] = {
      EGL10.EGL_BUFFER_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_GREEN_SIZE,
      EGL10.EGL_RED_SIZE,
      EGL10.EGL_DEPTH_SIZE,
      EGL10.EGL_STENCIL_SIZE,
      EGL10.EGL_CONFIG_CAVEAT,
      EGL10.EGL_CONFIG_ID,
      EGL10.EGL_LEVEL,
      EGL10.EGL_MAX_PBUFFER_HEIGHT,
      EGL10.EGL_MAX_PBUFFER_PIXELS,
      EGL10.EGL_MAX_PBUFFER_WIDTH,
      EGL10.EGL_NATIVE_RENDERABLE,
      EGL10.EGL_NATIVE_VISUAL_ID,
      EGL10.EGL_NATIVE_VISUAL_TYPE,
      0x3030, // EGL_PRESERVED_RESOURCES
      EGL10.EGL_SAMPLES,
      EGL10.EGL_SAMPLE_BUFFERS,
      EGL10.EGL_SURFACE_TYPE,
      EGL10.EGL_TRANSPARENT_TYPE,
      EGL10.EGL_TRANSPARENT_RED_VALUE,
      EGL10.EGL_TRANSPARENT_GREEN_VALUE,
      EGL10.EGL_TRANSPARENT_BLUE_VALUE,
      0x3039, // EGL_BIND_TO_TEXTURE_RGB
      0x303A, // EGL_BIND_TO_TEXTURE_RGBA
      0x303B, // EGL_MIN_SWAP_INTERVAL
      0x303C, // EGL_MAX_SWAP_INTERVAL
      EGL10.EGL_LUMINANCE_SIZE,
      EGL10.EGL_ALPHA_MASK_SIZE,
      EGL10.EGL_COLOR_BUFFER_TYPE,
      EGL10.EGL_RENDERABLE_TYPE,
      0x3042 // EGL_CONFORMANT
  };
  String names[] = {
      "EGL_BUFFER_SIZE",
      "EGL_ALPHA_SIZE",
      "EGL_BLUE_SIZE",
      "EGL_GREEN_SIZE",
      "EGL_RED_SIZE",
      "EGL_DEPTH_SIZE",
      "EGL_STENCIL_SIZE",
      "EGL_CONFIG_CAVEAT",
      "EGL_CONFIG_ID",
      "EGL_LEVEL",
      "EGL_MAX_PBUFFER_HEIGHT",
      "EGL_MAX_PBUFFER_PIXELS",
      "EGL_MAX_PBUFFER_WIDTH",
      "EGL_NATIVE_RENDERABLE",
      "EGL_NATIVE_VISUAL_ID",
      "EGL_NATIVE_VISUAL_TYPE",
      "EGL_PRESERVED_RESOURCES",
      "EGL_SAMPLES",
      "EGL_SAMPLE_BUFFERS",
      "EGL_SURFACE_TYPE",
      "EGL_TRANSPARENT_TYPE",
      "EGL_TRANSPARENT_RED_VALUE",
      "EGL_TRANSPARENT_GREEN_VALUE",
      "EGL_TRANSPARENT_BLUE_VALUE",
      "EGL_BIND_TO_TEXTURE_RGB",
      "EGL_BIND_TO_TEXTURE_RGBA",
      "EGL_MIN_SWAP_INTERVAL",
      "EGL_MAX_SWAP_INTERVAL",
      "EGL_LUMINANCE_SIZE",
      "EGL_ALPHA_MASK_SIZE",
      "EGL_COLOR_BUFFER_TYPE",
      "EGL_RENDERABLE_TYPE",
      "EGL_CONFORMANT"
  };
  int value[] = new int[1];
  for (int i = 0; i < attribs.length; i++)
  {
    int attribute = attribs[i];
    String name = names[i];

    if (egl.eglGetConfigAttrib(display, config, attribute, value))
    {
      Asura.OutputToDebugger.info(String.format("  %s: %d\n", name, value[0]));
    }
    else
    {
      // The error from the failed query is drained so it is not reported by a later check.
      while (egl.eglGetError() != EGL10.EGL_SUCCESS)
        ;
    }
  }
}

private void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs)
{
  int numConfigs = configs.length;
  Asura.OutputToDebugger.info(String.format("%d configurations", numConfigs));
  for (int i = 0; i < numConfigs; i++)
  {
    Asura.OutputToDebugger.info(String.format("Configuration %d:\n", i));
    printConfig(egl, display, configs[i]);
  }
}
}

/*
 * EGLContextFactory which creates an OpenGL ES 2.0 context, and tells the native code when the
 * context is destroyed.
 */

private static class ContextFactory implements AsuraGLSurfaceView.EGLContextFactory
{
private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

@Override
public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
{
  Asura.OutputToDebugger.info("Creating OpenGL ES 2.0 context");
  // Stale errors are drained first, so the check after creation reports only this call's errors.
  checkEglError("Before eglCreateContext", egl);
  // This requests an ES 2.0 context, and EGL_NONE ends the list.
  int[] attrib_list = {
      EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE
  };
  EGLContext context = egl.eglCreateContext(display,
                                            config,
                                            EGL10.EGL_NO_CONTEXT,
                                            attrib_list);
  checkEglError("After eglCreateContext", egl);
  return context;
}

@Override
public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context)
{
  Asura.OutputToDebugger.info("Destroying OpenGL ES 2.0 context");
  if (!egl.eglDestroyContext(display, context))
  {
    Asura.OutputToDebugger.error("eglDestroyContext failed: "
        + EGLLogWrapper.getErrorString(egl.eglGetError()));
  }
  // The native side is notified even when eglDestroyContext fails.
  AsuraLib.onSurfaceDestroyed();
}
}
}
