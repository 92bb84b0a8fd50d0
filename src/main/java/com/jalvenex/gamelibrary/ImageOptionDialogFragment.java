/*
 * Extends the image dialog with a radio group holding one button per resource option. The checked
 * option's position is sent with the left or right button response and as the value of an action.
 */
package com.jalvenex.gamelibrary;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jalvenex.gamelibrary.connection.model.GbClientState;
import com.jalvenex.gamelibrary.connection.model.MessageResponse;
import com.jalvenex.gamelibrary.connection.model.resources.ImageOptionViewResource;

public class ImageOptionDialogFragment extends ImageDialogFragment {
    private RadioGroup radioGroup;

    public ImageOptionDialogFragment() {
        // This is the same layout the base class uses by default, and it must contain the
        // radioGroup view looked up below.
        setLayoutId(R.layout.dialog_image_option);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        radioGroup = (RadioGroup) dialog.findViewById(R.id.radioGroup);

        //Add options
        ImageOptionViewResource r = (ImageOptionViewResource) getResource();

        // Options are appended in list order after any children the layout already gives the
        // group.
        for (String val : r.getOptions()) {
            RadioButton rb = new RadioButton(getActivity());
            rb.setText(val);
            rb.setTextColor(Color.BLACK);
            radioGroup.addView(rb);
        }

        return dialog;
    }

    public static ImageOptionDialogFragment getInstance(ImageOptionViewResource resource, String sendId) {
        ImageOptionDialogFragment f = new ImageOptionDialogFragment();
        f.setResource(resource);
        f.setSourceId(sendId);
        return f;
    }

    @Override
    public void onButtonClick(int button) {
        MessageResponse r = new MessageResponse();

        ImageOptionViewResource ir = (ImageOptionViewResource) getResource();

        // The left button sends only once an option is checked or when there are no options;
        // otherwise the click does nothing and the dialog stays open. The right button always
        // sends.
        if (radioGroup.getCheckedRadioButtonId() != -1 //Option is checked
                || ir.getOptions().size() == 0 //There is no option to check
                || button == 1) { //it´s the button number two

            r.setId(ir.getId());

            // With nothing checked the id is -1, no view is found and the index sent is -1; with
            // options a, b, c as the group's only children and b checked, the option sent is 1.
            View radio = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
            r.setOption(radioGroup.indexOfChild(radio));
            r.setSourceId(getSourceId());
            r.setResponse(button);

            getGameService().addCommand(r);

            dismiss();
        }
    }

    @Override
    public String getValue() {
        View radio = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
        return Integer.toString(radioGroup.indexOfChild(radio));
    }

    @Override
    public void onClientStateEvent(GbClientState clientState) {

    }
}
