package com.jalvenex.gamelibrary.connection.model.resources;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.jalvenex.gamelibrary.GameService;
import com.jalvenex.gamelibrary.ImageOptionDialogFragment;

import java.util.ArrayList;

/**
 * An image view resource with options to choose from, shown in the ImageOptionDialogFragment.
 */
public class ImageOptionViewResource extends ImageViewResource {
    private ArrayList<String> options = new ArrayList<>();

    public ImageOptionViewResource() {
    }

    public ArrayList<String> getOptions() {
        return options;
    }

    @Override
    public void create(FragmentActivity activity, GameService gameService,
                       FragmentManager fragmentManager, String sourceId) {
        ImageOptionDialogFragment.getInstance(this, sourceId).show(fragmentManager, "ImageOptionDialog");
    }
}
