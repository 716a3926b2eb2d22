package com.velsatia.asura;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * This class handles SplashScreens within Asura. The screens are collected with
 * {@link #addToSequence(String, int, int, int, boolean) addToSequence} and displayed one after
 * another on a separate thread once {@link #startSequence() startSequence} is called.
 */
public class AsuraSplashScreen
{

/**
 * Screens stay in this list after a sequence ends, so a later startSequence shows them again
 * unless clearSequence is called.
 */
private static LinkedList <ScreenInfo> s_xScreenList;
private static DisplaySequence         s_xSequence;
private static Thread                  s_xDisplayThread;
private static long                    s_liDefaultMinimumDuration;

static
{
  s_xScreenList = new LinkedList <ScreenInfo>();
  s_xSequence = null;
  s_xDisplayThread = null;
  // The default minimum in ms, used only for screens whose input-disabled duration is -1.
  s_liDefaultMinimumDuration = 3000L;
}

/**
 * Runs on its own thread and shows each queued screen in list order. Dialog work is posted to the
 * UI thread, and this thread only polls timers and flags.
 */
private static class DisplaySequence implements Runnable
{
  private Dialog m_xSplashDialog = null;
  private boolean m_bCanBeEnded = false;
  private boolean m_bForceEnd = false;
  private long m_liCurrentTimer = 0;
  private boolean m_bTouchDetected = false;
  ScreenInfo m_xCurrentScreen = null;
  // The screens as they stand when the sequence is created; later changes wait for the next start.
  private final LinkedList<ScreenInfo> m_xScreens = new LinkedList<ScreenInfo>(s_xScreenList);

  class AsuraSplashDialog extends Dialog
  {

    public AsuraSplashDialog(Context xContext, int iTheme)
    {
      super(xContext, iTheme);
    }

    /**
     * Touches go to the static current sequence. Returning false reports the event as not handled.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
      if (isSequenceActive())
      {
        s_xSequence.onTouchInput();
      }
      return false;
    }
  }

  public boolean canBeEnded()
  {
    return m_bCanBeEnded;
  }

  public void forceEnd()
  {
    m_bForceEnd = true;
  }

  public boolean isDialogActive()
  {
    return m_xSplashDialog != null;
  }

  public boolean onTouchInput()
  {
    // Valid input is one which arrives after the required input-disabled time.
    // A negative input-disabled time means touch input is never accepted.
    // Treat any valid input as if it were instructing the splash to finish.
    boolean bValidInput = m_xCurrentScreen.m_liInputDisabledDuration >= 0
        && m_liCurrentTimer >= m_xCurrentScreen.m_liInputDisabledDuration;
    if (bValidInput)
    {
      m_bTouchDetected = true;
    }
    return bValidInput;
  }

  private void closeCurrentDialog()
  {
    if (m_xSplashDialog != null)
    {
      m_xSplashDialog.dismiss();
    }
    m_xSplashDialog = null;
  }

  /**
   * This returns before the dialog exists, because m_xSplashDialog is assigned later on the UI
   * thread. isDialogActive can therefore stay false for a short time after this call.
   */
  private void displayDialog(final ScreenInfo xScreen)
  {
    Asura.getMainActivity().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        if (m_xSplashDialog != null)
        {
          closeCurrentDialog();
        }
        m_xSplashDialog = new AsuraSplashDialog(Asura.getMainActivity(),
                                                AsuraConfig
                                                    .getResource("style",
                                                                 "splash_dialog"));
        m_xSplashDialog.setContentView(AsuraConfig.getResource("layout",
                                                               "splash_dialog"));
        // Back presses and outside touches cannot dismiss the dialog. Only the display loop closes
        // it.
        m_xSplashDialog.setCancelable(false);
        m_xSplashDialog.setCanceledOnTouchOutside(false);

        ImageView iv = (ImageView)m_xSplashDialog.findViewById(AsuraConfig
            .getResource("id", "splash_image"));
        // A layout without the image view still shows its text and spinner.
        if (iv != null)
        {
          iv.setImageResource(xScreen.m_iImageResourceID);
        }
        TextView txt = (TextView)m_xSplashDialog.findViewById(AsuraConfig
            .getResource("id", "splash_message"));
        // A text ID of 0 means no text, so the message is set to an empty string.
        txt.setText(xScreen.m_iTextID == 0 ? "" : AsuraLib.getLocalisedString(
            Asura.s_iTEXTPAGE_MENU, xScreen.m_iTextID));

        View spinner = m_xSplashDialog.findViewById(AsuraConfig.getResource(
            "id", "splash_spinner"));
        // INVISIBLE keeps the spinner's layout space, so the layout does not shift between
        // screens.
        spinner.setVisibility(xScreen.m_bDisplaySpinner ? View.VISIBLE : View.INVISIBLE);
        m_xSplashDialog.show();
      }
    });
  }

  /**
   * For each screen, this shows it and then polls in slices until a valid touch, the display
   * duration, or forceEnd ends it. After the last screen it closes the dialog and clears the
   * static sequence state.
   */
  public void run()
  {
    Iterator<ScreenInfo> iter = m_xScreens.iterator();
    while (iter.hasNext() && !m_bForceEnd)
    {
      m_xCurrentScreen = iter.next();
      if (isDialogActive())
      {
        closeCurrentDialog();
      }
      displayDialog(m_xCurrentScreen);
      // Now block until enough time has passed
      long liStartTime = SystemClock.elapsedRealtime();
      // Example: an input-disabled duration of -1 gives the default (3000 ms), and 500 gives 500
      // ms.
      long liMinimumDuration = m_xCurrentScreen.m_liInputDisabledDuration == -1 ? s_liDefaultMinimumDuration
          : m_xCurrentScreen.m_liInputDisabledDuration;
      boolean bFinished = false;
      m_liCurrentTimer = 0;
      m_bTouchDetected = false;
      while (!bFinished && !m_bForceEnd)
      {
        try
        {
          // Slices are at most 100 ms, so touches and forceEnd are seen quickly. The last slice is
          // shorter so the screen ends near its duration. Example: duration 250 and timer 200 give
          // a 50 ms sleep. A touch-only screen (-1) sleeps full slices.
          long sleepTime = m_xCurrentScreen.m_liDisplayDuration == -1 ? 100 : Math.min(100, (m_xCurrentScreen.m_liDisplayDuration - m_liCurrentTimer));
          if (sleepTime > 0)
          {
            Thread.sleep(sleepTime);
          }
        }
        catch (InterruptedException e)
        {}
        // The timer is measured from the clock, not summed from sleeps, so an interrupted or early
        // wake causes no drift.
        m_liCurrentTimer = SystemClock.elapsedRealtime() - liStartTime;
        // A display duration of -1 means only a touch or forceEnd ends the screen. A duration of 0
        // ends it after the first pass.
        bFinished = m_bTouchDetected | (m_xCurrentScreen.m_liDisplayDuration == -1 ? false
            : m_liCurrentTimer >= m_xCurrentScreen.m_liDisplayDuration);
        // This is set only while the last screen is shown, once that screen alone has lasted the
        // minimum. It is never reset for this sequence.
        if (!m_bCanBeEnded && !iter.hasNext() && m_liCurrentTimer >= liMinimumDuration)
        {
          m_bCanBeEnded = true;
        }
      }
    }
    // Finished displaying all the contents of the sequence! The dialog is closed on the UI thread,
    // after any dialog that displayDialog has posted there.
    Asura.getMainActivity().runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        closeCurrentDialog();
      }
    });
    // This clears the static references, so isSequenceActive turns false only here, after the
    // thread has finished.
    AsuraSplashScreen.onSequenceFinished(this);
  }
}

/**
 * Add a graphic to the current series of screens. The call will silently fail if the graphic
 * cannot be found. The calls are stacked until
 * {@link AsuraSplashScreen#startSequence() AsuraSplashScreen::startSequence} is called, at which
 * point the stack gives the order of graphic to display as splashes.
 * 
 * @param strKey
 *          The Asura resource key for the graphic. Currently this key is limited to an Asura
 *          drawable layer.
 * @param uiMinimumTouchEnableTime
 *          The time (in ms) before the user can ignore this graphic. (-1 to use the minimum
 *          default; touch input is then not accepted)
 * @param uiMinimumDisplayTime
 *          The time (in ms) to display this graphic. A zero value will immediately skip over this
 *          graphic. (-1 to display forever until touch input)
 * @param iTextID The resource ID of the localised text to be displayed underneath
 *          the graphic, 0 for no text.
 * @param bDisplaySpinner Display the progress spinner during this display.
 */

public static void addToSequence(String strKey, int uiMinimumTouchEnableTime,
                                 int uiMinimumDisplayTime, int iTextID, boolean bDisplaySpinner)
{
  // A result of -1 means the drawable was not found, and the screen is dropped without notice.
  int iResourceID = AsuraConfig.getResource("drawable", strKey);
  if (iResourceID != -1)
  {
    // Resource is valid
    s_xScreenList.add(new ScreenInfo(iResourceID, uiMinimumTouchEnableTime,
                                     uiMinimumDisplayTime, iTextID, bDisplaySpinner));
  }
}

/**
 * Check the current sequence's status. If the last graphic in the current series has been shown
 * for its minimum time, or no sequence is running, this will return {@code true}, otherwise
 * {@code false} is returned.
 * 
 * @return {@code true} if the sequence can be ended, {@code false} if not.
 */
public static boolean canSequenceBeEnded()
{
  // With no sequence running there is nothing to wait for, so the result is true.
  boolean bResult = true;
  if (s_xSequence != null)
  {
    bResult = s_xSequence.canBeEnded();
  }
  return bResult;
}

/**
 * Clear the stack of screens, ending the current sequence first if one is active.
 * 
 */
public static void clearSequence()
{
  if (isSequenceActive())
  {
    endSequence();
  }
  s_xScreenList.clear();
}

/**
 * End the current series of screens. This call will do nothing if no screens are currently active.
 * 
 */
public static void endSequence()
{
  if (s_xSequence != null)
  {
    // This only sets a flag. The display thread notices it within about 100 ms, and until then
    // isSequenceActive stays true.
    s_xSequence.forceEnd();
  }
}

/**
 * Checks whether a splash sequence is currently active.
 * 
 * @return {@code true} if the screen sequence is active, {@code false} if not.
 */
public static boolean isSequenceActive()
{
  return s_xSequence != null;
}

private static void onSequenceFinished(DisplaySequence xSequence)
{
  // A sequence started after this one was ended keeps the static references.
  if (s_xSequence == xSequence)
  {
    s_xSequence = null;
    s_xDisplayThread = null;
  }
}

/**
 * Sets the default minimum duration for all graphics. This will be the time in ms before the
 * sequence can be ended (although the sequence itself may well be ended early by user touch
 * input). The default value for this entry before the first call to this method is 3000ms (3s).
 * 
 * @param uiDefaultDuration
 *          The time in ms.
 */
public static void setDefaultMinimumDuration(int uiDefaultDuration)
{
  // The value is read as each screen starts, so a change affects later screens of a running
  // sequence.
  s_liDefaultMinimumDuration = uiDefaultDuration;
}

/**
 * Start displaying the current series of screens on a new thread. A sequence that is already
 * running is ended first.
 * 
 */
public static void startSequence()
{
  Thread xRunningThread = s_xDisplayThread;
  if (xRunningThread != null)
  {
    endSequence();
    // Wait until the running sequence's thread has ended
    try
    {
      xRunningThread.join();
    }
    catch (InterruptedException e)
    {}
  }
  // The new sequence copies s_xScreenList as it is created, so screens added before this call are
  // included.
  s_xSequence = new DisplaySequence();
  s_xDisplayThread = new Thread(s_xSequence);
  s_xDisplayThread.start();
}

}
