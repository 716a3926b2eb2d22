/*
 * Stand-in for the Tapjoy SDK's connection to its offer server, in memory with no network. A
 * connection needs an app ID and a secret key. It keeps the user's points balance that the host
 * gives it (m_iPoints; m_szFailure makes the next answer fail), answers balance requests with it,
 * takes spent points off it, and opens the offer wall as an activity intent. Answers come later,
 * as a server's would: each request is answered in turn from the main looper.
 */
package com.tapjoy;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class TapjoyConnect
{
    public static final String ACTION_OFFERS = "com.tapjoy.SHOW_OFFERS";
    public static final String CURRENCY = "points";

    private static TapjoyConnect s_xInstance = null;

    private final Context m_xContext;
    public String m_szUserID = null;
    public int m_iPoints = 0;
    public String m_szFailure = null;
    public TapjoyEarnedPointsNotifier m_xEarnedNotifier = null;
    private final Handler m_xAnswers = new Handler(Looper.getMainLooper());

    private TapjoyConnect(Context context)
    {
        m_xContext = context;
    }

    public static void requestTapjoyConnect(Context context, String appID, String secretKey)
    {
        boolean valid = appID != null && !appID.isEmpty() && secretKey != null && !secretKey.isEmpty();
        s_xInstance = valid ? new TapjoyConnect(context) : null;
    }

    public static TapjoyConnect getTapjoyConnectInstance()
    {
        return s_xInstance;
    }

    public void setUserID(String userID)
    {
        m_szUserID = userID;
    }

    public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier)
    {
        m_xEarnedNotifier = notifier;
    }

    private String takeFailure()
    {
        String error = m_szFailure;
        m_szFailure = null;
        return error;
    }

    public void getTapPoints(TapjoyNotifier notifier)
    {
        m_xAnswers.post(() ->
        {
            String error = takeFailure();
            if (error != null)
            {
                notifier.getUpdatePointsFailed(error);
            }
            else
            {
                notifier.getUpdatePoints(CURRENCY, m_iPoints);
            }
        });
    }

    public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier)
    {
        m_xAnswers.post(() ->
        {
            String error = amount > m_iPoints ? "Balance too low" : takeFailure();
            if (error != null)
            {
                notifier.getSpendPointsResponseFailed(error);
            }
            else
            {
                m_iPoints -= amount;
                notifier.getSpendPointsResponse(CURRENCY, m_iPoints);
            }
        });
    }

    public void showOffers()
    {
        m_xContext.startActivity(new Intent(ACTION_OFFERS).putExtra("USER_ID", m_szUserID));
    }
}
