/*
 * Decides when to ask the user to rate the app by keeping a launch counter, a last-check timestamp
 * and a do-not-show flag in the "USERAPPRATER" preferences. checkAndPrompt updates these values on
 * each call and opens the dialog once enough launches and time have passed, passing along its
 * editor. The dialog's button handlers write back through that same editor: rating or the neutral
 * choice set the flag that stops all later checks, while the negative choice restarts the wait.
 */
package com.brimetia.librarycomponent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Enables an Activity to check and optionally display a dialog asking the user to rate this application
 */
public class AppRater
{

	private String   title;
	private String   packageName;
	private Context  context;

	public AppRater(Context context, String title, String packageName)
	{
		this.context = context;
		this.title = title;
		this.packageName = packageName;
	}

	private void showRatingDialog(final SharedPreferences.Editor editor)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(title);
		dialog.setMessage(ResourceIds.StringIds.strAppRater);
		dialog.setCancelable(false);
		dialog.setIcon(android.R.drawable.ic_dialog_info);
		dialog.setPositiveButton(ResourceIds.StringIds.strAppRaterPos, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + packageName)));
				// Setting this flag makes checkAndPrompt return at its first test from now on.
				editor.putBoolean("APPRATEDONOTSHOW", true);
				editor.commit();
				dialog.dismiss();
			}
		});
		dialog.setNegativeButton(ResourceIds.StringIds.strAppRaterNeg, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Waits for another 5 days before checking again
				Long now = Long.valueOf(System.currentTimeMillis());
				// Only the date is reset; the launch count stays at its cap, so the dialog comes
				// back on the first call after another full wait.
				editor.putLong("APPRATELASTCHECKDATE", now);
				editor.commit();
				dialog.dismiss();
			}
		});
		dialog.setNeutralButton(ResourceIds.StringIds.strAppRaterNeu, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (editor != null)
				{
					editor.putBoolean("APPRATEDONOTSHOW", true);
					editor.commit();
				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	public void checkAndPrompt()
	{
		// 432000000 ms divided by 86400000 ms per day gives 5 days.
		Long waitTime = 432000000L;
		SharedPreferences pref = context.getSharedPreferences("USERAPPRATER", 0);
		if (pref.getBoolean("APPRATEDONOTSHOW", false))
		{
			return;
		}
		SharedPreferences.Editor editor = pref.edit();
		int launchCount = pref.getInt("APPRATELAUNCHCOUNT", 0);
		// The stored count stops growing once it passes 5, so it stays between 0 and 6.
		if (launchCount <= 5)
		{
			editor.putInt("APPRATELAUNCHCOUNT", (launchCount + 1));
		}
		Long lastCheckDate = pref.getLong("APPRATELASTCHECKDATE", -1);
		// On the first call there is no stored date, so the wait is counted from now.
		if (lastCheckDate < 0)
		{
			lastCheckDate = Long.valueOf(System.currentTimeMillis());
			editor.putLong("APPRATELASTCHECKDATE", lastCheckDate);
		}
		editor.commit();
		// launchCount holds the value read before the increment, so a fresh install needs at least
		// six calls spread over five days. For example, the sixth call reads 5, and shows the
		// dialog if 432000000 ms have passed since the first call.
		if (((System.currentTimeMillis() >= (waitTime + lastCheckDate)) && (launchCount >= 5)))
		{
			showRatingDialog(editor);
		}
	}

}
