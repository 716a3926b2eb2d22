/*
 * Stand-in for Amazon GameCircle's features.
 */
package com.amazon.ags.api;

public enum AmazonGamesFeature
{
    Achievements, Leaderboards, Whispersync
}
