package com.melnolin.hasansadik;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

final class NetworkUtils
{
	private NetworkUtils()
	{
	}
	
	// True when a network interface other than loopback is up.
	static boolean isAvailable()
	{
		try
		{
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (ni.isUp() && !ni.isLoopback())
					return true;
		}
		catch (SocketException e)
		{
			// no interfaces
		}
		return false;
	}
	
	/**
	 * Allowed whenever any network is up; there is no other condition.
	 */
	static boolean isDownloadAllowed()
	{
		return isAvailable();
	}
}
