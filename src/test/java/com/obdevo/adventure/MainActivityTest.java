/*
 * Robolectric tests that start MainActivity and check its window setup, the portal page in its
 * WebView, ad and store-link handling, the back key, the no-network dialog and sharing. Helpers
 * start the activity online or with the default network marked inactive, find the WebView, and
 * press a button on the newest alert dialog. Each test drives the WebView's clients, key events or
 * views directly. It then reads the results from Robolectric shadows: loaded URLs, started
 * intents, dialogs and logs.
 */
package com.obdevo.adventure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private MainActivity start()
	{
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}
	
	private MainActivity startOffline()
	{
		Context context = RuntimeEnvironment.getApplication();
		// The network must be marked inactive before start(), because the test expects the
		// activity to check it while starting up.
		shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		return start();
	}
	
	private WebView webView(MainActivity activity)
	{
		return (WebView)activity.findViewById(R.id.webView1);
	}
	
	private AlertDialog clickLatestDialog(int button)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Dialog button clicks reach their listeners through a posted message, so the main looper
		// must be idled before the click's effects can be checked.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}
	
	@Test
	public void startLoadsPortalFullScreenWithShareButtonAndBanner()
	{
		MainActivity activity = start();
		
		assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_FULLSCREEN));
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		WebView webView = webView(activity);
		assertEquals("http://games.example/", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertFalse(webView.getSettings().supportZoom());
		assertNotNull(activity.findViewById(R.id.btn_shareModeLight));
		ViewGroup content = (ViewGroup)activity.findViewById(android.R.id.content);
		// The banner's RelativeLayout is expected as the last child of the content view, added
		// after the main layout.
		RelativeLayout adLayout = (RelativeLayout)content.getChildAt(content.getChildCount() - 1);
		assertTrue(adLayout.getChildAt(0) instanceof AdView);
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams)adLayout.getChildAt(0).getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
		// The activity is expected to report to SessionTracker during start-up; any entry under
		// that tag counts.
		assertFalse(ShadowLog.getLogsForTag("SessionTracker").isEmpty());
	}
	
	@Test
	public void overlayLeavesAfterProgress65AndAlertsAreConfirmed()
	{
		MainActivity activity = start();
		WebChromeClient chromeClient = shadowOf(webView(activity)).getWebChromeClient();
		
		// 65 is the boundary: the loading overlay stays visible at 65 and is gone from 66 on.
		chromeClient.onProgressChanged(webView(activity), 65);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingLayout).getVisibility());
		chromeClient.onProgressChanged(webView(activity), 66);
		assertEquals(View.GONE, activity.findViewById(R.id.loadingLayout).getVisibility());
		
		// A one-element array lets the anonymous receiver record the result, since captured locals
		// must be effectively final.
		final boolean[] confirmed = { false };
		JsResult result = new JsResult(new JsResult.ResultReceiver()
		{
			@Override
			public void onJsResultComplete(JsResult result)
			{
				confirmed[0] = result.getResult();
			}
		});
		// onJsAlert is expected to handle the alert itself and confirm it at once, with no dialog
		// shown.
		assertTrue(chromeClient.onJsAlert(webView(activity), "http://games.example/", "hi", result));
		assertTrue(confirmed[0]);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
	
	@Test
	public void playStoreLinksOpenStoreAndEverySecondRequestsInterstitial()
	{
		MainActivity activity = start();
		WebView webView = webView(activity);
		WebViewClient viewClient = shadowOf(webView).getWebViewClient();
		// The interstitial from start-up is kept to tell whether a store link replaces it. The
		// first link keeps the same object and the second creates a new one.
		InterstitialAd startAd = activity.interstitialAd;
		
		String first = "https://play.google.com/store/apps/details?id=a.b";
		assertTrue(viewClient.shouldOverrideUrlLoading(webView, first));
		// Store links are expected to go straight to the Play Store app's AssetBrowserActivity,
		// with the link as the intent data.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.vending", started.getComponent().getPackageName());
		assertEquals("com.android.vending.AssetBrowserActivity", started.getComponent().getClassName());
		assertEquals(first, started.getDataString());
		// assertEquals on the flags checks that FLAG_ACTIVITY_NEW_TASK is the only flag set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
		assertSame(startAd, activity.interstitialAd);
		
		viewClient.shouldOverrideUrlLoading(webView, "https://play.google.com/store/apps/details?id=c.d");
		assertEquals("https://play.google.com/store/apps/details?id=c.d", shadowOf(activity).getNextStartedActivity().getDataString());
		assertNotSame(startAd, activity.interstitialAd);
		
		// A link outside the store is expected to load in the WebView itself and start no
		// activity.
		viewClient.shouldOverrideUrlLoading(webView, "http://games.example/game1");
		assertEquals("http://games.example/game1", shadowOf(webView).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
	
	@Test
	public void backGoesBackThenExitDialogEndsApp()
	{
		MainActivity activity = start();
		WebView webView = webView(activity);
		// Two history entries let the first back press go back in the WebView. The second press is
		// then expected to show the exit dialog instead of going back again.
		shadowOf(webView).pushEntryToHistory("http://games.example/");
		shadowOf(webView).pushEntryToHistory("http://games.example/game1");
		
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void noNetworkDialogOpensWirelessSettingsOrEndsApp()
	{
		Context context = RuntimeEnvironment.getApplication();
		MainActivity activity = startOffline();
		
		// The dialog shown at offline start-up uses the exit dialog's title and message. Its
		// positive button opens wireless settings, and no page has been loaded.
		AlertDialog dialog = clickLatestDialog(AlertDialog.BUTTON_POSITIVE);
		assertEquals(context.getString(R.string.exit_dialog_title), shadowOf(dialog).getTitle());
		assertEquals(context.getString(R.string.exit_dialog_message), shadowOf(dialog).getMessage());
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
		
		// The latest dialog is pressed again, this time with its negative button, which is
		// expected to finish the activity.
		clickLatestDialog(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void backWithoutNetworkEndsApp()
	{
		MainActivity activity = startOffline();
		
		// Both halves of the key press are sent because Activity handles back on key up, calling
		// onBackPressed after tracking the key down. The test therefore passes whichever of the
		// two the activity acts on.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void shareButtonSharesStoreLink()
	{
		MainActivity activity = start();
		
		activity.findViewById(R.id.btn_shareModeLight).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text is expected to be the Play Store page of the app's own package.
		assertEquals("https://play.google.com/store/apps/details?id=com.obdevo.adventure", share.getStringExtra(Intent.EXTRA_TEXT));
	}
	
	@Test
	public void interstitialIsShownOnceLoadedAndLogsWhenNotReady()
	{
		MainActivity activity = start();
		
		// Exactly one InterstitialAd entry means show() ran once. The load posted at start-up
		// completed during setup, and the ad was shown.
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
		// show() clears the loaded flag, so a second onAdLoaded finds no ready ad, and the
		// listener is expected to log that under the tag aa.
		new InterstitialAdListener(activity).onAdLoaded();
		assertEquals("Interstitial ad was not ready to be shown.", ShadowLog.getLogsForTag("aa").get(0).msg);
	}
}
