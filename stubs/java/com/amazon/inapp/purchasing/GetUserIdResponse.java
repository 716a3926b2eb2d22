/*
 * Stand-in for the Amazon purchasing SDK's answer to a user id request.
 */
package com.amazon.inapp.purchasing;

public class GetUserIdResponse
{
    public enum GetUserIdRequestStatus
    {
        SUCCESSFUL, FAILED
    }

    private final String m_szRequestID;
    private final String m_szUserID;

    GetUserIdResponse(String requestID, String userID)
    {
        m_szRequestID = requestID;
        m_szUserID = userID;
    }

    public String getRequestId()
    {
        return m_szRequestID;
    }

    public GetUserIdRequestStatus getUserIdRequestStatus()
    {
        return m_szUserID != null ? GetUserIdRequestStatus.SUCCESSFUL : GetUserIdRequestStatus.FAILED;
    }

    public String getUserId()
    {
        return m_szUserID;
    }
}
