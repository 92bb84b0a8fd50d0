/*
 * Shows itself by handing this resource and its source id to HtmlDialogFragment.getInstance and
 * showing the fragment that comes back.
 */
package com.jalvenex.gamelibrary.connection.model.resources;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.jalvenex.gamelibrary.HtmlDialogFragment;
import com.jalvenex.gamelibrary.GameService;

/**
 * A view resource shown in the HtmlDialogFragment.
 */
public class HtmlViewResource extends ViewResource {

    public HtmlViewResource() {
    }

    @Override
    public void create(FragmentActivity activity, GameService gameService,
                       FragmentManager fragmentManager, String sourceId) {
        // Only the fragment manager is used here; the tag HtmlDialog names the shown fragment.
        HtmlDialogFragment.getInstance(this, sourceId).show(fragmentManager, "HtmlDialog");
    }
}
