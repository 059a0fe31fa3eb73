/*
 * Starts whichever activity the package manager's launch intent names, as the device launcher
 * would, and answers its first-run language dialog with German. It then checks the German button
 * labels and follows the start button into the game, which must deal level 1 with 12 cards face
 * down.
 */
package de.galderio.memorychallenge;

import static de.galderio.memorychallenge.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app from its manifest's launcher entry; the README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensStartScreenWhoseStartButtonDealsTheFirstBoard() throws Exception {
        // Installed before the game screen is built, so its sound players are created.
        Screens.sounds();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity start = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonGerman).performClick();

        Screens.assertButtons(start, "Spiel starten", "Spiel fortsetzen", "Solo spielen", "Einstellungen");

        GameActivity game = Screens.open((StartActivity) start, R.id.buttonStartGame).get();
        assertEquals(12, Screens.faceDown(game));
        assertEquals("Level 1", text(game, R.id.textLevel));
    }
}
