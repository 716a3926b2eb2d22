/*
 * Stand-in for the Fuse SDK's session callback: the events its stand-in service sends.
 */
package com.fusepowered.util;

public abstract class FuseCallback extends FuseAdCallback
{
    public abstract void sessionStartReceived();

    public abstract void sessionLoginError(FuseLoginError error);

    public abstract void gameConfigurationReceived();
}
