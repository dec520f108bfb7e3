// Stand-in for Google Mobile Ads' AdSize (an ad service: nothing is fetched).
package com.google.android.gms.ads;

public final class AdSize
{
	public static final AdSize BANNER = new AdSize(50);
	
	final int heightDp;
	
	private AdSize(int heightDp)
	{
		this.heightDp = heightDp;
	}
}
