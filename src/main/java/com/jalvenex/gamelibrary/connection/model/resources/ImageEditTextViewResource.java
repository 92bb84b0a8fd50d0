/*
 * Adds a text-field title to the image resource and overrides create, so this kind opens
 * ImageEditTextDialogFragment instead of the plain image dialog.
 */
package com.jalvenex.gamelibrary.connection.model.resources;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.jalvenex.gamelibrary.GameService;
import com.jalvenex.gamelibrary.ImageEditTextDialogFragment;

/**
 * An image view resource with a text field, shown in the ImageEditTextDialogFragment.
 */
public class ImageEditTextViewResource extends ImageViewResource {
    private String textTitle;

    public ImageEditTextViewResource() {
    }

    public String getTextTitle() {
        return textTitle;
    }

    @Override
    public void create(FragmentActivity activity, GameService gameService,
                       FragmentManager fragmentManager, String sourceId) {
        // Shown under the tag ImageEditTextDialog; the activity and game service are not used.
        ImageEditTextDialogFragment.getInstance(this, sourceId).show(fragmentManager, "ImageEditTextDialog");
    }
}
