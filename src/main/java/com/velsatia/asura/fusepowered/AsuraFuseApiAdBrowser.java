/*
 * Overrides the Fuse ad browser's back button. Pressing back finishes the activity with an
 * ad-displayed result and first tells the current ad callback, if any, that the ad is closing.
 */
package com.velsatia.asura.fusepowered;

import android.content.Intent;
import android.net.Uri;

import com.fusepowered.fuseactivities.FuseApiAdBrowser;
import com.fusepowered.fuseapi.FuseAPI;
import com.fusepowered.util.ActivityResults;
import com.fusepowered.util.FuseAdCallback;

public class AsuraFuseApiAdBrowser extends FuseApiAdBrowser
{
	@Override public void onBackPressed()
	{
		// Report the ad as displayed, notify the callback and close.
		Intent xResultsIntent = new Intent();
		Uri xReturnCode = Uri.parse(ActivityResults.AD_DISPLAYED.name());
		xResultsIntent.setData(xReturnCode);
		setResult(RESULT_OK, xResultsIntent);

		if ((FuseAPI.fuseAdCallback != null) && (FuseAPI.fuseAdCallback instanceof FuseAdCallback))
			FuseAPI.fuseAdCallback.adWillClose();

		finish();
	}
}
