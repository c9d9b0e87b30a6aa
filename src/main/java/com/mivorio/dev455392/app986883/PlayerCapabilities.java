package com.mivorio.dev455392.app986883;

/**
 * What a player can do; AudioService.Player reports which of these it offers at the moment.
 */
final class PlayerCapabilities
{
	enum Capability
	{
		SEEK_TO
	}
}
