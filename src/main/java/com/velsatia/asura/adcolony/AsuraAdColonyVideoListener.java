/*
 * Base video listener that stores the ad zone it was built for and returns it through getAdZone.
 */
package com.velsatia.asura.adcolony;

import com.jirbo.adcolony.AdColonyVideoListener;

abstract class AsuraAdColonyVideoListener implements AdColonyVideoListener
{
	private String m_xZone;
	
	AsuraAdColonyVideoListener(String xZone)
	{
		m_xZone = xZone;
	}
	
	public String getAdZone() { return m_xZone; }
}
