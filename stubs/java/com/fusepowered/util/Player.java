/*
 * Stand-in for the Fuse SDK's Player, a type that its callback interface names; no job uses its content.
 */
package com.fusepowered.util;

public class Player
{
}
