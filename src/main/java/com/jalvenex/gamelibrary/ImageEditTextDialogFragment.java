/*
 * Adds a text field to the image dialog and reports what the user typed as the value of action
 * messages.
 */
package com.jalvenex.gamelibrary;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvenex.gamelibrary.connection.model.GbClientState;
import com.jalvenex.gamelibrary.connection.model.resources.ImageEditTextViewResource;

/**
 * Creates a DialogFragment with Image and edit text resource.
 */
public class ImageEditTextDialogFragment extends ImageDialogFragment {
    private TextView editTextTextView;
    private EditText editText;

    public ImageEditTextDialogFragment(){
        setLayoutId(R.layout.dialog_image_edittext);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The base builds the dialog from this class's edit text layout first, so the extra views
        // can be looked up in it afterwards.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        editText = (EditText)dialog.findViewById(R.id.editText);
        editTextTextView = (TextView)dialog.findViewById(R.id.editTextTextView);

        // The cast requires the resource to be an ImageEditTextViewResource, which getInstance
        // guarantees for new instances.
        ImageEditTextViewResource r = (ImageEditTextViewResource)getResource();
        editTextTextView.setText(r.getTextTitle());
        return dialog;
    }

    /**
     * Creates a new instance for the given resource.
     *
     * @param resource the resource
     * @param sendId   the send id
     * @return the new instance
     */
    public static ImageEditTextDialogFragment getInstance(ImageEditTextViewResource resource, String sendId){
        ImageEditTextDialogFragment f = new ImageEditTextDialogFragment();
        f.setResource(resource);
        f.setSourceId(sendId);

        return f;
    }

    @Override
    public String getValue() {
        // Reads the field set in onCreateDialog, so it works only once the dialog has been built.
        return editText.getText().toString();
    }

    @Override
    public void onClientStateEvent(GbClientState clientState) {

    }
}
