/*
 * Robolectric tests that enter the map screen against a local game server, tap a marker or
 * inventory item, and check both the dialog fragment that opens and the command the app sends
 * back. open taps a marker and hands over to opened, which waits until the fragment with the given
 * tag exists and has its game service. command polls the commands the server recorded for the game
 * "party" until one matches a message type and resource id. recreate rebuilds the map activity and
 * refreshes the activity and map fields, which tests must then use instead of earlier references.
 */
package com.jalvenex.gamelibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.jalvenex.gamelibrary.connection.model.PlayerInfo;
import com.jalvenex.gamelibrary.helper.InfoHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import gameserver.GameServer;

/** Tapping a map object or an inventory item opens what the server attached to it; answers go back. */
@RunWith(RobolectricTestRunner.class)
public class MapObjectActionsTest {
    private GameServer server;
    /**
     * Replaced by recreate, because the old instance is destroyed when the screen is rebuilt.
     */
    private GameMapActivity activity;
    private MapFragment map;

    @Before
    public void setUp() throws Exception {
        server = AppHost.start();
        activity = AppHost.enterMap();
        // The map fragment is read from a static field on GameMapActivity, not looked up through
        // the fragment manager.
        map = GameMapActivity.mapFragment;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the object's marker and returns the dialog fragment with the tag, once it has its service. */
    private <T extends GameDialogFragment> T open(String object, String tag) throws Exception {
        // A tap at the marker's own position is what triggers the object's action.
        AppHost.tap(map, AppHost.marker(map, object).getPosition());
        return opened(tag);
    }

    private <T extends GameDialogFragment> T opened(String tag) throws Exception {
        // The fragment can be found before it is bound to the game service, so the wait also
        // requires getGameService to be non-null. Otherwise button clicks could run before the
        // fragment can send.
        AppHost.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((GameDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getGameService() != null);
        // The cast is unchecked because of erasure. A fragment of the wrong type fails with
        // ClassCastException where the caller assigns the result.
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    /** The map screen is recreated, as a rotation does, and draws the next state. */
    private void recreate() throws Exception {
        ((ActivityController<?>) AppHost.field(shadowOf(activity), "controller")).recreate();
        // After recreation the new activity and fragment are taken from the static fields that the
        // rebuilt screen sets.
        activity = GameMapActivity.ActivityInstance;
        map = GameMapActivity.mapFragment;
        // One step brings the next state, so the rebuilt screen draws current data.
        AppHost.step();
    }

    private void click(View view) {
        view.performClick();
        // Idling the main looper runs whatever the click posted, such as dismissals and fragment
        // transactions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the command of the type that names the resource, as the stand-in server received it. */
    private JsonObject command(String type, String id) throws Exception {
        // A one-element array lets the polling lambda store its result, since lambdas cannot
        // assign local variables.
        JsonObject[] found = new JsonObject[1];
        AppHost.waitFor(() -> {
            // Every poll rescans all commands of game "party". If several match, the last one
            // wins.
            for (JsonObject command : server.getGame("party").commands) {
                if (command.get("MessageType").getAsString().equals(type) && command.get("id").getAsString().equals(id)) {
                    found[0] = command;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private Button extraButton(Dialog dialog, String text) {
        LinearLayout buttons = dialog.findViewById(R.id.buttonLayout);
        // Every child of buttonLayout is cast to Button, so a non-button child would throw. With
        // no match the method returns null and the caller's click fails.
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (((Button) buttons.getChildAt(i)).getText().equals(text)) {
                return (Button) buttons.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void imageDialogButtonsAnswerTheServerOrRunTheirAction() throws Exception {
        ImageDialogFragment letter = open("letter", "ImageDialog");
        assertEquals("Will you help us?", ((TextView) letter.getDialog().findViewById(R.id.textView)).getText());
        // The right button answers the message: the command must carry response 1 and the letter
        // as its source.
        click(letter.getDialog().findViewById(R.id.rightButton));
        JsonObject yes = command("MessageResponse", "letter");
        assertEquals(1, yes.get("response").getAsInt());
        assertEquals("letter", yes.get("sourceId").getAsString());

        // Each extra action is tried on a freshly opened dialog, since the previous action may
        // have closed it.
        letter = open("letter", "ImageDialog");
        click(extraButton(letter.getDialog(), "Cheer"));
        JsonObject cheer = command("ActionMessageResponse", "letter");
        assertEquals("cheer", cheer.get("action").getAsString());
        assertEquals("letter", cheer.get("sourceId").getAsString());

        letter = open("letter", "ImageDialog");
        click(extraButton(letter.getDialog(), "Scan a code"));
        // "Scan a code" records the resource id in the static MapFragment.QId and closes the
        // dialog.
        assertEquals("letter", MapFragment.QId);
        assertFalse(letter.getDialog() != null && letter.getDialog().isShowing());

        letter = open("letter", "ImageDialog");
        click(extraButton(letter.getDialog(), "Sign the guestbook"));
        // "Sign the guestbook" replaces the letter with an edit-text dialog that opens on its own.
        assertNotNull(opened("ImageEditTextDialog"));
        assertFalse(letter.getDialog() != null && letter.getDialog().isShowing());

        letter = open("letter", "ImageDialog");
        click(extraButton(letter.getDialog(), "Take a photo"));
        // "Take a photo" starts the camera for a result, seen as the next started-for-result
        // intent.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void editTextDialogSendsTheTypedText() throws Exception {
        ImageEditTextDialogFragment guestbook = open("guestbook", "ImageEditTextDialog");
        assertEquals("Your wish", ((TextView) guestbook.getDialog().findViewById(R.id.editTextTextView)).getText());
        ((EditText) guestbook.getDialog().findViewById(R.id.editText)).setText("Be happy");
        click(extraButton(guestbook.getDialog(), "Send"));
        // The typed text goes back as the value of an ActionMessageResponse with action "wish".
        JsonObject wish = command("ActionMessageResponse", "guestbook");
        assertEquals("wish", wish.get("action").getAsString());
        assertEquals("Be happy", wish.get("value").getAsString());
    }

    @Test
    public void optionDialogsSendTheChosenIndex() throws Exception {
        open("quiz", "ImageOptionDialog");
        // Recreated with the map screen, the dialog keeps its question.
        recreate();
        // The fragment is looked up again, because recreation replaced the instance that open
        // returned.
        ImageOptionDialogFragment quiz = opened("ImageOptionDialog");
        RadioGroup options = quiz.getDialog().findViewById(R.id.radioGroup);
        // Three radio buttons are expected. Checking index 2 and pressing the left button must
        // send option 2 with response 0.
        assertEquals(3, options.getChildCount());
        // The left button does nothing while no option is chosen.
        click(quiz.getDialog().findViewById(R.id.leftButton));
        assertTrue(quiz.getDialog().isShowing());
        ((RadioButton) options.getChildAt(2)).setChecked(true);
        click(quiz.getDialog().findViewById(R.id.leftButton));
        JsonObject answer = command("MessageResponse", "quiz");
        assertEquals(2, answer.get("option").getAsInt());
        assertEquals(0, answer.get("response").getAsInt());
        assertEquals("quiz", answer.get("sourceId").getAsString());

        // The server chose a spinner for the menu.
        ImageSpinnerDialogFragment menu = open("menu", "ImageSpinnerDialog");
        Spinner spinner = menu.getDialog().findViewById(R.id.spinner);
        assertEquals(3, spinner.getCount());
        // Selecting spinner position 1 must send option 1, the same field the radio group uses.
        spinner.setSelection(1);
        click(menu.getDialog().findViewById(R.id.leftButton));
        assertEquals(1, command("MessageResponse", "menu").get("option").getAsInt());
    }

    @Test
    public void htmlDialogShowsItsPageFromAMarkerOrAnInventoryItem() throws Exception {
        LinearLayout inventory = map.getView().findViewById(R.id.inventory);
        // The first inventory child opens the HTML dialog without any marker tap.
        click(inventory.getChildAt(0));
        HtmlDialogFragment program = opened("HtmlDialog");
        // Recreated with the map screen, the dialog shows its page again.
        recreate();
        program = opened("HtmlDialog");
        WebView web = program.getDialog().findViewById(R.id.wvManual);
        // The page loads after the dialog is shown, so the test waits for the WebView's last
        // loaded URL before comparing it.
        AppHost.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // The URL must carry this device's id and the current GameService.gameId as query
        // parameters.
        assertEquals("http://127.0.0.1:18080/manual.aspx?deviceid=phone-1&gameid=" + GameService.gameId,
                shadowOf(web).getLastLoadedUrl());
        Dialog dialog = program.getDialog();
        Button close = dialog.findViewById(R.id.button_close);
        assertEquals("Close", close.getText());
        click(close);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aMessageThatCarriesAViewOpensItAndScoresListThePlayers() throws Exception {
        // Moving the position and stepping twice brings a message that carries a view. The letter
        // dialog opens without a tap, and its resource id is checked.
        AppHost.walkTo(60, 0);
        AppHost.step();
        AppHost.step();
        ImageDialogFragment letter = opened("ImageDialog");
        assertEquals("letter", letter.getResource().getId());
        click(extraButton(letter.getDialog(), "Close"));

        ScoresDialogFragment scores = open("scoreboard", "ScoresDialog");
        ListView list = scores.getDialog().findViewById(R.id.listView);
        // Only "ann" is listed at first, with a score of 1.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("ann", ((PlayerInfo) list.getAdapter().getItem(0)).getName());
        assertEquals(1, ((PlayerInfo) list.getAdapter().getItem(0)).getScore());
        // A player who joins while the scores show is listed.
        AppHost.otherPhone("code:party,nickName:bob");
        AppHost.step();
        assertEquals(2, list.getCount());
    }

    /** Taps the photo booth and answers the capture intent as the camera app would. */
    private void takePhoto(int result) throws Exception {
        AppHost.tap(map, AppHost.marker(map, "photobooth").getPosition());
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        if (result == Activity.RESULT_OK) {
            // The app's capture intent names the output Uri. A 1600 by 1200 JPEG at quality 90 is
            // written there, as a camera app would.
            Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // The result Intent is empty because the photo sits at the output Uri. On cancel nothing
        // was written.
        shadowOf(activity).receiveResult(capture.intent, result, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPhotoFromTheCameraObjectIsQueuedAndUploaded() throws Exception {
        // A cancelled capture comes first, then a successful one. The count below shows that only
        // the second one was answered.
        takePhoto(Activity.RESULT_CANCELED);
        AppHost.step();
        takePhoto(Activity.RESULT_OK);
        AppHost.waitFor(() -> activity.getString(R.string.info_photo_success).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject camera = command("ActionMessageResponse", "photobooth");
        assertEquals("camera", camera.get("action").getAsString());
        // The cancelled capture sent nothing.
        long cameraCommands = server.getGame("party").commands.stream()
                .filter(c -> c.has("action") && c.get("action").getAsString().equals("camera")).count();
        assertEquals(1, cameraCommands);

        // Photos wait in cameraupload under the main directory, named gameId-objectId.jpg.
        File upload = new File(InfoHelper.getMainDirectory(activity), "cameraupload/" + GameService.gameId + "-photobooth.jpg");
        String key = GameService.gameId + "-photobooth";
        // The upload runs over several steps, so the test steps up to 12 times until the server
        // holds the photo under gameId-photobooth.
        for (int i = 0; i < 12 && !server.photos.containsKey(key); i++) {
            AppHost.step();
        }
        assertTrue(server.photos.containsKey(key));
        assertEquals("phone-1", server.photoDevices.get(key));
        // The queued file is deleted once the upload has succeeded.
        AppHost.waitFor(() -> !upload.exists());
    }

    @Test
    public void anUploadTheServerRefusesIsKept() throws Exception {
        File upload = new File(InfoHelper.getMainDirectory(activity), "cameraupload/" + GameService.gameId + "-broken.jpg");
        upload.getParentFile().mkdirs();
        // A queued file whose bytes are not an image, written directly into the upload folder.
        Files.write(upload.toPath(), "not a photo".getBytes());
        for (int i = 0; i < 12; i++) {
            AppHost.step();
        }
        // After 12 steps the file is still queued and the server stored no photo under its key.
        assertTrue(upload.exists());
        assertFalse(server.photos.containsKey(GameService.gameId + "-broken"));
    }
}
