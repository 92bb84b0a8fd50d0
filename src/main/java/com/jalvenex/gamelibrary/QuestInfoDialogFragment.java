/*
 * Shows a dialog titled "Informatie" whose text is the contents of info.txt in the app's main
 * directory, with a button that dismisses it. When reading the file throws an IOException, the
 * dialog opens with empty text.
 */
package com.jalvenex.gamelibrary;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvenex.gamelibrary.helper.InfoHelper;
import com.jalvenex.gamelibrary.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class QuestInfoDialogFragment extends DialogFragment {

	public QuestInfoDialogFragment() { }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A plain Dialog with a custom style, so its views are looked up on the dialog after
		// setContentView.
		Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
		dialog.setTitle("Informatie");
		dialog.setContentView(R.layout.dialog_info);
		Button closeButton = (Button) dialog.findViewById(R.id.closeButton);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		TextView textView = (TextView) dialog.findViewById(R.id.textView);
		String text = "";
		try {
			text = FileUtils.readFileToString(new File(InfoHelper.getMainDirectory(this.getActivity()), "/info.txt"));
		} catch (IOException e) { }
		textView.setText(text);
		return dialog;
	}
}
