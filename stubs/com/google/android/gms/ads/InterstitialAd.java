// A plain stand-in for Google Mobile Ads' InterstitialAd, which no registry here serves.
// There is no ad server: an ad is never loaded, and show() has nothing to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
	public InterstitialAd(Context context)
	{
	}

	public boolean isLoaded()
	{
		return false;
	}

	public void show()
	{
	}
}
