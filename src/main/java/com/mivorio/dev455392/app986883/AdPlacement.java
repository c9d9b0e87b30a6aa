package com.mivorio.dev455392.app986883;

/**
 * Stand-in for the ad service's placements (see AdLoader).
 */
public enum AdPlacement
{
	CONTENT
}
