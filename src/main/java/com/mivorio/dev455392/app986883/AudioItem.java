package com.mivorio.dev455392.app986883;

/**
 * One track of a playlist: where its sound is, and what the screen shows of it.
 */
final class AudioItem
{
	String url;
	String title;
	String description;
	String type;

	AudioItem(String url, String title, String description, String type)
	{
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
