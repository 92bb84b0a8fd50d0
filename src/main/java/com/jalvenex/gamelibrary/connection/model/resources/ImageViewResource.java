/*
 * Shows itself by building an ImageDialogFragment from this resource and the source id; the image
 * subclasses in this package override create to open their own fragments.
 */
package com.jalvenex.gamelibrary.connection.model.resources;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.jalvenex.gamelibrary.ImageDialogFragment;
import com.jalvenex.gamelibrary.GameService;

/**
 * A view resource shown in the ImageDialogFragment.
 */
public class ImageViewResource extends ViewResource {

    public ImageViewResource() {
    }

    @Override
    public void create(FragmentActivity activity, GameService gameService,
                       FragmentManager fragmentManager, String sourceId) {
        // The tag ImageDialog names the shown fragment; the activity and game service are not
        // used.
        ImageDialogFragment.getInstance(this, sourceId).show(fragmentManager, "ImageDialog");
    }
}
