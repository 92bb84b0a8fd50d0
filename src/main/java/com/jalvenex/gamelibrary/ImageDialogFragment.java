/*
 * Shows a dialog built from a server resource, with a title, text, image, left and right buttons
 * and any number of extra action buttons, and turns each click into a command queued on the game
 * service before closing. A static getInstance stores the resource and source id. onCreateDialog
 * builds the views from them, and onSaveInstanceState writes both back so a recreated fragment can
 * rebuild. Subclasses pick their layout in their constructors, add input views after calling
 * super.onCreateDialog, and override getValue and onButtonClick to send what the user entered.
 * Camera actions run through an IntentHandler whose request code ties the activity result back to
 * this dialog.
 */
package com.jalvenex.gamelibrary;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvenex.gamelibrary.camera.CameraIntentHandler;
import com.jalvenex.gamelibrary.connection.model.ActionMessageResponse;
import com.jalvenex.gamelibrary.connection.model.GbClientState;
import com.jalvenex.gamelibrary.connection.model.MessageResponse;
import com.jalvenex.gamelibrary.connection.model.resources.ButtonView;
import com.jalvenex.gamelibrary.connection.model.resources.ImageViewResource;
import com.jalvenex.gamelibrary.connection.model.resources.ViewResource;

public class ImageDialogFragment extends GameDialogFragment {
    private ImageView imageView;
    private TextView textView;
    private Button buttonLeft;
    private Button buttonRight;
    private LinearLayout buttonLayout;
    private int layoutId;
    private ImageViewResource resource;
    private IntentHandler intentHandler;
    private String sourceId;

    public ImageDialogFragment() {
        // Subclass constructors run after this one and call setLayoutId again, so their layout
        // replaces this default before onCreateDialog reads layoutId.
        setLayoutId(R.layout.dialog_image_option);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment that the system recreates comes back without its resource, so it is restored.
        if (savedInstanceState != null) {
            resource = (ImageViewResource) savedInstanceState.getSerializable("resource");
            sourceId = savedInstanceState.getString("sourceId");
        }
        final Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
        dialog.setContentView(layoutId);
        // The dialog starts non-cancelable, so it is closed through one of its buttons or actions;
        // the catch at the end relaxes this if setup fails.
        setCancelable(false);

        try {
            if (resource.getTitle() != null) {
                dialog.setTitle(resource.getTitle());
                // Each title view gets its own try, so a missing view or font asset in one does
                // not stop the other; a failure leaves the default typeface.
                try {
                    TextView title = (TextView) dialog.findViewById(R.id.dialogTitle);
                    title.setTypeface(Typeface.createFromAsset(dialog.getContext().getAssets(), "cfont.ttf"));
                } catch (Exception ex) {
                }

                try {
                    TextView title = (TextView) dialog.findViewById(android.R.id.title);
                    title.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "cfont.ttf"));
                } catch (Exception ex) {
                }
            }

            textView = (TextView) dialog.findViewById(R.id.textView);
            imageView = (ImageView) dialog.findViewById(R.id.imageView);

            buttonLeft = (Button) dialog.findViewById(R.id.leftButton);
            buttonRight = (Button) dialog.findViewById(R.id.rightButton);
            buttonLayout = (LinearLayout) dialog.findViewById(R.id.buttonLayout);

            textView.setText(resource.getText());

            if (resource.getTitle() != null)
                dialog.setTitle(resource.getTitle());

            // A null or empty label hides the button; otherwise the left button sends response 0
            // and the right one response 1 through onButtonClick, which subclasses override.
            if (resource.getButtonLeftText() != null && !resource.getButtonLeftText().equals("")) {
                buttonLeft.setText(resource.getButtonLeftText());
                buttonLeft.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onButtonClick(0);
                    }
                });
            } else
                buttonLeft.setVisibility(View.GONE);

            if (resource.getButtonRightText() != null && !resource.getButtonRightText().equals("")) {
                buttonRight.setText(resource.getButtonRightText());
                buttonRight.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        onButtonClick(1);
                    }
                });
            } else
                buttonRight.setVisibility(View.GONE);

            // Extra buttons are added in the order the resource lists them, and each routes its
            // action string through openViewResource rather than sending a numbered response.
            if (resource.getButtons() != null) {
                for (final ButtonView b : resource.getButtons()) {
                    Button button = new Button(getActivity());
                    button.setText(b.getText());
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            openViewResource(b.getAction());
                        }
                    });
                    buttonLayout.addView(button);
                }
            }
        } catch (Exception ex) {
            // A dialog that could not be set up can at least be closed.
            setCancelable(true);
        }

        return dialog;
    }

    /**
     * Dispatches on the action string: "close" just dismisses, "camera" starts the handler's
     * activity and waits for onActivityResult, and "qrcamera" stores the resource id in
     * MapFragment.QId and closes. An action starting with a hash opens the client-state resource
     * named after it and closes only if it exists, so "#intro" looks up "intro" and stays open if
     * there is none. Anything else is sent as an ActionMessageResponse carrying getValue().
     */
    private void openViewResource(String action) {
        if (action.equals("close")) {
            //Close dialog
            dismiss();
        } else if (action.equals("camera")) {
            // The handler is kept in a field so the result in onActivityResult can be matched by
            // its request code.
            intentHandler = new CameraIntentHandler(getActivity(), getGameService(), this.resource.getId());
            startActivityForResult(intentHandler.getIntent(), intentHandler.getCode());
        } else if (action.equals("qrcamera")) {
            MapFragment.QId = resource.getId();
            dismiss();
        } else if (action.startsWith("#")) {
            String id = action.substring(1);
            ViewResource v = (ViewResource) getGameService().getClientState().getResource(id, 3);

            if (v != null) {
                v.create(getActivity(), getGameService(), getFragmentManager(), getSourceId());
                dismiss();
            }
        } else {
            //Send action to the game service
            ActionMessageResponse r = new ActionMessageResponse();
            r.setId(this.resource.getId());
            r.setSourceId(getSourceId());
            r.setAction(action);
            // getValue is empty here and the entered text or selected index in subclasses, so the
            // same action path carries their input.
            r.setValue(getValue());
            getGameService().addCommand(r);

            dismiss();
        }
    }

    /**
     * The handler decides from the result whether the dialog closes; a result with another request
     * code is ignored, and the handler is cleared in every case so a later result is not routed to
     * it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (intentHandler != null) {
            if (intentHandler.getCode() == requestCode) {
                if (intentHandler.handleIntent(resultCode, data))
                    dismiss();
            }
        }

        intentHandler = null;
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates a new instance for the given resource.
     *
     * @param resource the resource
     * @param sendId   the send id
     * @return the new instance
     */
    public static ImageDialogFragment getInstance(ImageViewResource resource, String sendId) {
        // The resource and source id are set on the instance rather than passed as arguments;
        // onSaveInstanceState is what keeps them across recreation.
        ImageDialogFragment f = new ImageDialogFragment();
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

    public ImageViewResource getResource() {
        return resource;
    }

    public void setResource(ImageViewResource resource) {
        this.resource = resource;
    }

    /**
     * Base dialogs have no input of their own, so action messages carry an empty value.
     */
    public String getValue() {
        return "";
    }

    /**
     * When the user clicks left or right button
     */
    public void onButtonClick(int button) {
        // Unlike the action path, the source id here is the resource's map object id rather than
        // the id passed to getInstance.
        MessageResponse r = new MessageResponse();
        r.setId(this.resource.getId());
        r.setSourceId(this.resource.getMapObjectId());
        r.setResponse(button);

        getGameService().addCommand(r);

        dismiss();
    }

    @Override
    public void onClientStateEvent(GbClientState clientState) {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back at the top of onCreateDialog.
        outState.putSerializable("resource", resource);
        outState.putString("sourceId", sourceId);
    }

    public int getLayoutId() {
        return layoutId;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }
}
