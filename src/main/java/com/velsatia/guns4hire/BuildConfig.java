package com.velsatia.guns4hire;

public final class BuildConfig 
{
	  public static final boolean DEBUG = false;
}
