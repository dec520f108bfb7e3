// Stand-in for Google Mobile Ads' banner AdView (an ad service: nothing is fetched;
// a loaded banner shows as a plain grey strip of the banner's height).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;

public class AdView extends View
{
	private String adUnitId;
	
	public AdView(Context context)
	{
		super(context);
	}
	
	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}
	
	public void setAdSize(AdSize adSize)
	{
		setMinimumHeight((int)(adSize.heightDp * getResources().getDisplayMetrics().density));
	}
	
	public void loadAd(AdRequest adRequest)
	{
		setBackgroundColor(Color.LTGRAY);
		Log.i("AdView", "Banner loaded: " + adUnitId);
	}
}
