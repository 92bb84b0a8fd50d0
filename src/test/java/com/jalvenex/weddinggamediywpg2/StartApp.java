package com.jalvenex.weddinggamediywpg2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.jalvenex.gamelibrary.AppHost;
import com.jalvenex.gamelibrary.GameMapActivity;
import com.jalvenex.gamelibrary.PublicGameStartActivity;
import com.jalvenex.gamelibrary.QuestSettingsActivity;
import com.jalvenex.gamelibrary.R;
import com.jalvenex.gamelibrary.connection.model.GameMessage;
import com.jalvenex.gamelibrary.connection.model.MapObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import gameserver.GameServer;

/**
 * The start: runs the app under Robolectric from the launcher that the manifest names, against the
 * game server stand-in, prints what the screen shows and saves it as target/start-screen.png. With
 * -Dcode=... -Dnick=... it then types them, presses Start and goes on into the screen that opens:
 * the phone walks from the meeting point to the treasure chest while a few updates pass, and the
 * map (target/map-screen.png) and its events are printed. -Dmode=public (or public_extra) runs it
 * as an app of the library's public mode, from the public start screen; a screen other than the map
 * that Start opens (game creation, the lobby) is printed and saved as target/next-screen.png.
 * -Dquest runs it as a quest app and opens the quest settings (target/quest-settings.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        GameServer server = AppHost.start();
        try {
            // The quest run returns early, but the finally block still stops the server.
            if (System.getProperty("quest") != null) {
                quest();
                return;
            }
            // -Dmode=public or public_extra stands in for an app of that mode, whose first screen is
            // the public start screen.
            String mode = System.getProperty("mode");
            // Used only with -Dmode; without it the manifest's launcher is run.
            Class<? extends Activity> type = PublicGameStartActivity.class;
            if (mode != null) {
                AppHost.setGameMode(mode);
            } else {
                Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
                // The first launcher activity of the package; get(0) throws if the manifest names
                // none.
                ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0).get(0);
                type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            }
            final Activity activity = Robolectric.buildActivity(type).setup().get();
            System.out.println("Started " + type.getName());
            // The two start screens name their Start buttons differently.
            final int startButton = mode == null ? R.id.buttonStart : R.id.startGameButton;
            // Waits until the screen is ready, or until it finishes at once, for example by
            // opening another screen.
            AppHost.waitFor(() -> activity.isFinishing() || (mode == null ? activity.findViewById(startButton).isEnabled()
                    : activity.findViewById(R.id.startMenuLayout).getVisibility() == View.VISIBLE));
            show(activity, "target/start-screen.png");

            String code = System.getProperty("code"), nick = System.getProperty("nick");
            // Nothing is typed into a start screen that already finished.
            if (code != null && nick != null && !activity.isFinishing()) {
                System.out.println("Typing code \"" + code + "\" and nickname \"" + nick + "\", pressing Start");
                ((EditText) activity.findViewById(R.id.editTextCode)).setText(code);
                ((EditText) activity.findViewById(R.id.editTextNickName)).setText(nick);
                ((Button) activity.findViewById(startButton)).performClick();
                AppHost.waitFor(() -> activity.isFinishing());
                Intent next = shadowOf(activity).getNextStartedActivity();
                System.out.println("The start screen finished and opened " + next.getComponent().getClassName());
                // Built with the started intent, so the next screen gets its extras.
                Activity map = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                // Moves the phone north along the way, one update per position. The last position
                // repeats, so one update passes at the end point.
                for (double north : new double[] {0, 1, 30, 50, 50}) {
                    AppHost.walkTo(north, 0);
                    AppHost.step();
                }
                if (!(map instanceof GameMapActivity)) {
                    show(map, "target/next-screen.png");
                    return;
                }
                show(map, "target/map-screen.png");
                // Reads the map fragment's markers field through AppHost.field.
                Map<MapObject, Marker> markers = AppHost.field(GameMapActivity.mapFragment, "markers");
                for (Map.Entry<MapObject, Marker> marker : markers.entrySet()) {
                    String snippet = marker.getValue().getSnippet();
                    System.out.println("  Marker " + marker.getKey().getName() + (snippet == null ? "" : ": " + snippet));
                }
                ListView events = GameMapActivity.chatFragment.getView().findViewById(R.id.message_list);
                System.out.println("Events:");
                for (int i = 0; i < events.getAdapter().getCount(); i++) {
                    System.out.println("  " + ((GameMessage) events.getAdapter().getItem(i)).getText());
                }
            }
        } finally {
            server.stop();
        }
    }

    /**
     * -Dquest: stands in for a quest app (QuestGameService first among its services) and opens the
     * quest settings: the password, then "download the maps" from the server stand-in.
     */
    @SuppressWarnings("deprecation")
    private static void quest() throws Exception {
        AppHost.questApp();
        System.out.println("Starting " + QuestSettingsActivity.class.getName() + " and typing its password");
        QuestSettingsActivity settings = AppHost.behindPassword(QuestSettingsActivity.class, "ghm");
        Preference sync = settings.findPreference("syncmaps");
        System.out.println("Pressing \"" + sync.getTitle() + "\"");
        // Calls the preference's click listener directly instead of clicking its view.
        sync.getOnPreferenceClickListener().onPreferenceClick(sync);
        ListPreference map = (ListPreference) settings.findPreference("map");
        // The map list fills only once the download from the server has finished.
        AppHost.waitFor(() -> map.getEntries() != null && map.getEntries().length > 0);
        show(settings, "target/quest-settings.png");
        for (CharSequence entry : map.getEntries()) {
            System.out.println("  Map: " + entry);
        }
    }

    private static void show(Activity activity, String fileName) throws Exception {
        System.out.println("Screen:");
        print(activity.getWindow().getDecorView(), "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only AlertDialogs are printed, since they are the ones with a message to show.
            if (dialog.isShowing() && dialog instanceof AlertDialog) {
                System.out.println("  Dialog: " + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        // The latest toast of the whole run, which may have come from an earlier screen.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("  Toast: " + ShadowToast.getTextOfLatestToast());
        }
        View root = activity.getWindow().getDecorView();
        // The decor view must be laid out already; a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory, whose target folder must exist.
        File file = new File(fileName);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String kind = view instanceof EditText ? "Field" : view instanceof Button ? "Button" : "Text";
            // The hint is shown, in parentheses, only when the field is empty.
            String hint = text.getText().length() == 0 && text.getHint() != null ? "(" + text.getHint() + ")" : "";
            System.out.println(indent + kind + " " + text.getText() + hint + (view.isEnabled() ? "" : " [disabled]"));
        } else if (view instanceof android.widget.ImageView) {
            System.out.println(indent + "Image");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Children keep the same indent, so the tree prints as a flat list.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
