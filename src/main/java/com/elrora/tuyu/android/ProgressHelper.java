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
		// The id is the index at creation time. Removed dialogs leave an empty slot, so ids don't
		// shift.
		return this.progress_list_standard.size() - 1;
	}

	public void removeStandardProgressDialog(Context context, int id) 
	{
		// A null context or an id past the end dismisses every tracked dialog.
		if (context == null) this.removeAllProgressDialogs();
		else if ( id >= this.progress_list_standard.size() ) this.removeAllProgressDialogs();
		else 
		{
			ProgressDialog progress_dialog = this.progress_list_standard.set(id, null);
			if (progress_dialog != null) progress_dialog.dismiss();
		}
	}

	public ProgressDialog getProgressDialog(Context context, int id) 
	{
		return this.progress_list_standard.get(id);
	}

	public void removeAllProgressDialogs() 
	{
		if ( this.progress_list_standard != null && !this.progress_list_standard.isEmpty() ) 
		{
			// Walk backwards over every slot
			for (int i = this.progress_list_standard.size() - 1; i >= 0; i--) 
			{
				// The entry is emptied first, so an exception on one dialog is swallowed and the
				// loop moves on.
				try 
				{
					ProgressDialog progress_dialog = this.progress_list_standard.set(i, null);
					if (progress_dialog != null) progress_dialog.dismiss();
				}
				catch (Exception e) { }
			}
		}
	}
}
