/*
 * Stand-in for the Amazon purchasing SDK's offset into a user's purchase history: here the index
 * of the next receipt.
 */
package com.amazon.inapp.purchasing;

public class Offset
{
    public static final Offset BEGINNING = new Offset(0);

    final int m_iIndex;

    Offset(int index)
    {
        m_iIndex = index;
    }

    public static Offset fromString(String text)
    {
        return new Offset(Integer.parseInt(text));
    }

    @Override
    public String toString()
    {
        return Integer.toString(m_iIndex);
    }
}
