package com.velsatia.asura.unittests;

import static org.junit.Assert.assertTrue;

import com.velsatia.asura.AsuraTestCase;

import org.junit.Test;

public class AsuraJNIUnitTestTest extends AsuraTestCase
{
    @Test
    public void stringsCrossTheJNIBoundaryIntact()
    {
        assertTrue(AsuraJNIUnitTest.testJavaUTF8String());
        assertTrue(AsuraJNIUnitTest.testJavaUnicodeString());
        assertTrue(AsuraJNIUnitTest.testReturnedJavaString());
    }
}
