/*
 * Stand-in for the Fuse SDK's FuseRejectFriendError, a type that its callback interface names; no job uses its content.
 */
package com.fusepowered.util;

public class FuseRejectFriendError
{
}
