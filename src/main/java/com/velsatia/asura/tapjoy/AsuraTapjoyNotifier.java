package com.velsatia.asura.tapjoy;

import com.velsatia.asura.Asura;
import com.tapjoy.TapjoyEarnedPointsNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

public class AsuraTapjoyNotifier implements TapjoyNotifier, TapjoyEarnedPointsNotifier, TapjoySpendPointsNotifier
{
	public AsuraTapjoyNotifier()
	{
	}
	
	@Override
	public void earnedTapPoints(int iAmount)
	{
		// Unused; new points are picked up by polling with getTapPoints.
	}
	
	@Override
	public void getSpendPointsResponse(String currencyName, int pointTotal)
	{
		// The points are spent, so native code is credited with them now
		AsuraTapjoy.onPointsSpent(true);
	}
	
	@Override
	public void getSpendPointsResponseFailed(String error)
	{
		Asura.OutputToDebugger.error("Tapjoy SpendPoints error: " + error);
		AsuraTapjoy.onPointsSpent(false);
	}
	
	/**
	 * pointTotal is the whole balance, and awardPoints spends all of it; crediting follows the spend.
	 */
	@Override
	public void getUpdatePoints(String currencyName, int pointTotal)	
	{
		// Award the point total reported by Tapjoy
		AsuraTapjoy.awardPoints(pointTotal);
	}
	
	@Override
	public void getUpdatePointsFailed(String error)
	{
		Asura.OutputToDebugger.error("Tapjoy UpdatePoints error: " + error);
		// Zero awards nothing but clears the pending flag so checkForNewPoints can poll again.
		AsuraTapjoy.awardPoints(0);
	}
}
