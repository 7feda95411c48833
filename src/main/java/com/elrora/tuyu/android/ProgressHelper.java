package com.elrora.tuyu.android;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.ArrayList;

/**
 * A process-wide list of progress dialogs, where an id is a list index.
 */
public class ProgressHelper 
{
	private static final String DEBUG_NAME = "[ProgressHelper]";
	private static ProgressHelper instance;
	public boolean busy;
	private ArrayList<ProgressDialog> progress_list_standard;

	private ProgressHelper() 
	{
		this.busy = false;
		this.progress_list_standard = new ArrayList<ProgressDialog>();
	}

	public static ProgressHelper getInstance() 
	{
		// Created on first use.
		if ( instance == null ) instance = new ProgressHelper( );
		return instance;
	}

	public int createStandardProgressDialog(Context context, String title, String message) 
	{
		ProgressDialog progress_dialog = ProgressDialog.show(context, title, message, true);
		this.progress_list_standard.add(progress_dialog);
		// The id is the index at creation time. Removing an earlier dialog shifts later ids down
		// by one.
		return this.progress_list_standard.size() - 1;
	}

	public void removeStandardProgressDialog(Context context, int id) 
	{
		// A null context or an id past the end dismisses every tracked dialog.
		if (context == null) this.removeAllProgressDialogs();
		else if ( id >= this.progress_list_standard.size() ) this.removeAllProgressDialogs();
		else 
		{
			ProgressDialog progress_dialog = (ProgressDialog)(this.progress_list_standard.get(id));
			progress_dialog.dismiss();
			this.progress_list_standard.remove(id);
		}
	}

	public ProgressDialog getProgressDialog(Context context, int id) 
	{
		return (ProgressDialog)(this.progress_list_standard.get(id));
	}

	public void removeAllProgressDialogs() 
	{
		if ( this.progress_list_standard != null && !this.progress_list_standard.isEmpty() ) 
		{
			// Walk backwards so removing an entry does not skip the next one
			for (int i = this.progress_list_standard.size() - 1; i >= 0; i--) 
			{
				// An exception on one dialog is swallowed, its entry stays in the list, and the
				// loop moves on.
				try 
				{
					ProgressDialog progress_dialog = (ProgressDialog)(this.progress_list_standard.get(i));
					progress_dialog.dismiss();
					this.progress_list_standard.remove(i);
				}
				catch (Exception e) { }
			}
		}
	}
}
