package com.jalvenex.gamelibrary.connection.model.resources;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.jalvenex.gamelibrary.GameService;
import com.jalvenex.gamelibrary.ImageOptionDialogFragment;
import com.jalvenex.gamelibrary.ImageSpinnerDialogFragment;

import java.util.ArrayList;

/**
 * An image view resource with options to choose from, shown in the ImageOptionDialogFragment or,
 * when the server asks for a spinner, the ImageSpinnerDialogFragment.
 */
public class ImageOptionViewResource extends ImageViewResource {
    /**
     * Starts empty, so a dialog gets a non-null list even when there are no options.
     */
    private ArrayList<String> options = new ArrayList<>();
    /** The server's choice: the options in a spinner instead of radio buttons. */
    private boolean spinner;

    public ImageOptionViewResource() {
    }

    public ArrayList<String> getOptions() {
        return options;
    }

    @Override
    public void create(FragmentActivity activity, GameService gameService,
                       FragmentManager fragmentManager, String sourceId) {
        // Both dialogs receive this resource and sourceId, and only the fragment and the tag
        // differ. spinner defaults to false, which gives the radio-button dialog.
        if (spinner) {
            ImageSpinnerDialogFragment.getInstance(this, sourceId).show(fragmentManager, "ImageSpinnerDialog");
        } else {
            ImageOptionDialogFragment.getInstance(this, sourceId).show(fragmentManager, "ImageOptionDialog");
        }
    }
}
