/*
 * Static helpers shared by the Robolectric tests: they read and write the app's DATA preferences,
 * install a media info provider for sounds, build the start screen, follow a button's started
 * intent into a GameActivity, advance the main looper, and read labels and drawable resource ids
 * from views. Tests write preferences and call sounds before building a screen, since the screens
 * read them when they are created.
 */
package de.galderio.memorychallenge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Opens the app's screens in Robolectric as a user would, and reads what they show. */
final class Screens {

    private Screens() {}

    /** The app's private "DATA" preferences. */
    static SharedPreferences data() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DATA", Context.MODE_PRIVATE);
    }

    /** Saves a game as the game screen leaves it. */
    static void save(int mode, int level, int score, int jokers) {
        // commit writes synchronously, so the values are in place before the next screen is built.
        data().edit().putInt("MODE", mode).putInt("LEVEL", level).putInt("SCORE", score)
                .putInt("JOKERS", jokers).commit();
    }

    /** Robolectric's MediaPlayer.create returns null unless it is told what the sounds hold. */
    static void sounds() {
        // Every source gets a 100 ms duration and no preparation delay, so a started sound soon
        // reaches PLAYBACK_COMPLETED.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    static StartActivity start() {
        // setup drives the activity through create, start and resume, so its first dialogs are
        // already showing when this returns.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /** Taps a button of the start screen and opens the game screen that it starts. */
    static ActivityController<GameActivity> open(StartActivity start, int buttonId) {
        start.findViewById(buttonId).performClick();
        // The game is built from the intent the click recorded, so whatever the start screen put
        // into it reaches the game.
        return Robolectric.buildActivity(GameActivity.class, shadowOf(start).getNextStartedActivity())
                .setup();
    }

    /** Lets animations run and delayed posts fire. */
    static void idle(long millis) {
        // idleFor moves the main looper's clock forward and runs every post that falls due in that
        // time, in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Asserts the labels of the start screen's four buttons, from top to bottom. */
    static void assertButtons(Activity start, String... labels) {
        assertEquals(labels[0], text(start, R.id.buttonStartGame));
        assertEquals(labels[1], text(start, R.id.buttonContinueGame));
        assertEquals(labels[2], text(start, R.id.buttonStartSolo));
        assertEquals(labels[3], text(start, R.id.buttonOptions));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** How many cards of the game's board show their back. */
    static int faceDown(GameActivity game) {
        int n = 0;
        // Counts card views showing card_back, not cells of the board arrays.
        for (ImageView card : game.card) if (shown(card) == R.drawable.card_back) n++;
        return n;
    }

    static int shown(ImageView view) {
        // The resource id the drawable was loaded from, comparable with R.drawable values.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }
}
