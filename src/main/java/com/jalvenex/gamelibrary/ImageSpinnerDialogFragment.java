/*
 * Extends the image dialog with a spinner filled from the resource's options. The selected
 * position is reported with the left or right button response and as the value of action messages.
 */
package com.jalvenex.gamelibrary;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.jalvenex.gamelibrary.connection.model.GbClientState;
import com.jalvenex.gamelibrary.connection.model.MessageResponse;
import com.jalvenex.gamelibrary.connection.model.resources.ImageOptionViewResource;

public class ImageSpinnerDialogFragment extends ImageDialogFragment {
    private Spinner spinner;
    private ArrayAdapter<String> spinnerAdapter;

    public ImageSpinnerDialogFragment() {
        setLayoutId(R.layout.dialog_image_spinner);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        spinner = (Spinner) dialog.findViewById(R.id.spinner);
        // The adapter is attached empty and filled afterwards; notifyDataSetChanged makes the
        // spinner show the added items.
        spinnerAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(spinnerAdapter);

        // The spinner reuses ImageOptionViewResource, the same option list type as the radio
        // version.
        ImageOptionViewResource r = (ImageOptionViewResource) getResource();
        for (String val : r.getOptions()) {
            spinnerAdapter.add(val);
        }
        spinnerAdapter.notifyDataSetChanged();

        return dialog;
    }

    /**
     * Creates a new instance for the given resource.
     *
     * @param resource the resource
     * @param sendId   the send id
     * @return the new instance
     */
    public static ImageSpinnerDialogFragment getInstance(ImageOptionViewResource resource, String sendId) {
        ImageSpinnerDialogFragment f = new ImageSpinnerDialogFragment();
        f.setResource(resource);
        f.setSourceId(sendId);
        return f;
    }

    @Override
    public void onGameServiceConnected(GameService gameService) {

    }

    @Override
    public void onGameServiceDisconnected(GameService gameService) {

    }

    /**
     * Unlike the radio version, both buttons always send and close with no selection check, since
     * a spinner with items keeps one selected; with no options the position is the spinner's
     * invalid position, -1.
     */
    @Override
    public void onButtonClick(int button) {
        ImageOptionViewResource ir = (ImageOptionViewResource) getResource();
        MessageResponse r = new MessageResponse();
        r.setId(ir.getId());
        // Position follows list order, so with options x, y, z and y shown the option sent is 1.
        r.setOption(spinner.getSelectedItemPosition());
        r.setResponse(button);
        r.setSourceId(getSourceId());

        getGameService().addCommand(r);

        dismiss();
    }

    @Override
    public String getValue() {
        return Integer.toString(spinner.getSelectedItemPosition());
    }

    @Override
    public void onClientStateEvent(GbClientState clientState) {

    }
}
