/*
 * Holds one splash screen's image, text, spinner flag and timings as values fixed at construction.
 */
package com.velsatia.asura;

class ScreenInfo
{

public final int m_iImageResourceID;
public final int m_iTextID;
/**
 * A negative value blocks touch skipping; -1 also makes the default minimum duration apply.
 */
public final long m_liInputDisabledDuration;
/**
 * -1 keeps the screen up until a valid touch.
 */
public final long m_liDisplayDuration;
public final boolean m_bDisplaySpinner;

public ScreenInfo(int iImageResourceID, int uiInputDisabledDuration,
                  int uiDisplayDuration, int iTextID, boolean bDisplaySpinner)
{
  m_iImageResourceID = iImageResourceID;
  m_liInputDisabledDuration = uiInputDisabledDuration;
  m_liDisplayDuration = uiDisplayDuration;
  m_iTextID = iTextID;
  m_bDisplaySpinner = bDisplaySpinner;
}
}
