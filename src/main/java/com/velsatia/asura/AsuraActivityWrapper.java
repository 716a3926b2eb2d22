package com.velsatia.asura;

import android.content.Intent;
import android.util.SparseArray;

/**
 * Keeps the Intent of the last activity result for each request code, so that the API the
 * engine routes the result to can read it.
 */
public class AsuraActivityWrapper
{
    private static final SparseArray<Intent> s_xResultIntents = new SparseArray<Intent>();

    static synchronized void storeIntentForAPI( int iRequestCode, Intent xData )
    {
        s_xResultIntents.put( iRequestCode, xData );
    }

    public static synchronized Intent retrieveIntentForAPI( int iRequestCode )
    {
        return s_xResultIntents.get( iRequestCode );
    }
}
