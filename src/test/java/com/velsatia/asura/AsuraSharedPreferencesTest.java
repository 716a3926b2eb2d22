/*
 * Checks that each value type in AsuraSharedPreferences reads back what was written: boolean,
 * float, int and String. It checks both the default preferences file and a file named by an extra
 * first argument. Reading the default file straight from the Context, under "Asura", shows where
 * the calls without a file name write.
 */
package com.velsatia.asura;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;

public class AsuraSharedPreferencesTest extends AsuraTestCase
{
    @Test
    public void eachTypeReadsBackInTheDefaultFileAndInANamedOne()
    {
        AsuraSharedPreferences.setBooleanValue("b", true);
        AsuraSharedPreferences.setFloatValue("f", 2.5f);
        AsuraSharedPreferences.setIntValue("i", 7);
        AsuraSharedPreferences.setStringValue("s", "text");
        assertEquals(true, AsuraSharedPreferences.getBooleanValue("b", false));
        assertEquals(2.5f, AsuraSharedPreferences.getFloatValue("f", 0), 0);
        assertEquals(7, AsuraSharedPreferences.getIntValue("i", 0));
        assertEquals("text", AsuraSharedPreferences.getStringValue("s", null));
        // The default file is the private preferences named "Asura".
        assertEquals(7, m_xActivity.getSharedPreferences("Asura", Context.MODE_PRIVATE).getInt("i", 0));

        AsuraSharedPreferences.setBooleanValue("Other", "b", false);
        // A negative float is stored and read back as written.
        AsuraSharedPreferences.setFloatValue("Other", "f", -1f);
        AsuraSharedPreferences.setIntValue("Other", "i", 9);
        AsuraSharedPreferences.setStringValue("Other", "s", "other");
        // Each read passes a default unlike the stored value, so a lost write would fail the
        // assert.
        assertEquals(false, AsuraSharedPreferences.getBooleanValue("Other", "b", true));
        assertEquals(-1f, AsuraSharedPreferences.getFloatValue("Other", "f", 0), 0);
        assertEquals(9, AsuraSharedPreferences.getIntValue("Other", "i", 0));
        assertEquals("other", AsuraSharedPreferences.getStringValue("Other", "s", null));
        // The named file does not touch the default one, and a missing key gives the default.
        assertEquals(7, AsuraSharedPreferences.getIntValue("i", 0));
        // "missing" was never written to "Other", so the supplied default comes back.
        assertEquals("none", AsuraSharedPreferences.getStringValue("Other", "missing", "none"));
    }
}
