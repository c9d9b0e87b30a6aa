package com.mivorio.dev455392.app986883;

import android.os.Environment;

/**
 * The audio cache lives on external storage, which can only be written while it is mounted.
 */
final class StorageState
{
	static boolean isWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
