/*
 * LayoutInflater factory that steps in only for the framework's internal icon menu item view. It
 * inflates that view itself and posts a BlackBackgroundTask for it to run later on the handler.
 * For every other name it returns null, so the default inflation goes ahead.
 */
package com.lantavia.smartbattery.logic;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;

class IconMenuInflaterFactory implements LayoutInflater.Factory
{
	BatterySaverMain	activity;
	
	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs)
	{
		if (name.equalsIgnoreCase("com.android.internal.view.menu.IconMenuItemView"))
		{
			try
			{
				View view = activity.getLayoutInflater().createView(name, null, attrs);

				// The task is posted rather than run at once, so it runs later instead of during
				// inflation.
				new Handler().post(new BlackBackgroundTask(this, view));
				
				return view;
			}
			catch (InflateException  e)
			{			
			}
			catch (ClassNotFoundException e)
			{
			}				
		}
		// Inflation failures are swallowed and also end here, so the normal inflater handles the
		// view.
		return null;
	}
}
