/*
 * Base for dialogs that show an indeterminate, cancelable progress dialog while resources
 * download. The dialog message is replaced with each resource's name as the service reports it.
 */
package com.jalvenex.gamelibrary;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.jalvenex.gamelibrary.controller.MultiDownloadTask;

public abstract class DownloadResourcesDialogFragment extends GameDialogFragment implements GameService.OnResourceDownloadListener
{

	private ProgressDialog dialog;
	private boolean active = false;
	// task to download the resources
	private MultiDownloadTask downloadTask;
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new ProgressDialog(getActivity());
        
        dialog.setTitle("Downloadmanager");
        dialog.setMessage("Downloading resources...");
        dialog.setIndeterminate(true);
        
        setCancelable(true);
        
        return dialog;
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
    	super.onCancel(dialog);

    }
        
    @Override
    public void onResourceDownload(String name) {
        // Replaces the generic message, so the dialog shows only the latest resource name.
        dialog.setMessage("Downloading " + name);
    }
    
    @Override
    public void onResourcesDownloadReady() {

	}
    
}
