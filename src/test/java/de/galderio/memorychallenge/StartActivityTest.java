/*
 * Checks the start screen: labels in the saved language, the first-run language choice, the
 * options and help dialogs, highscore bookkeeping at launch, the three game buttons and the
 * refusal of narrow screens. Each test writes DATA preferences first and then builds a fresh
 * StartActivity, because the screen reads them when created. LANGUAGE 1 gives German labels and 2
 * English; MODE 0 is the duel and 2 is solo.
 */
package de.galderio.memorychallenge;

import static de.galderio.memorychallenge.Screens.assertButtons;
import static de.galderio.memorychallenge.Screens.data;
import static de.galderio.memorychallenge.Screens.save;
import static de.galderio.memorychallenge.Screens.shown;
import static de.galderio.memorychallenge.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.RadioButton;

import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private static StartActivity startIn(int language) {
        // A nonzero LANGUAGE lets the screen open without the language dialog.
        data().edit().putInt("LANGUAGE", language).commit();
        return Screens.start();
    }

    @Test
    public void launchLabelsTheButtonsInTheSavedLanguage() {
        assertButtons(startIn(2), "Start game", "Continue", "Play solo", "Options");
    }

    @Test
    public void firstStartSavesTheChosenLanguageAndRelabelsAtOnce() {
        // With no LANGUAGE saved, the language dialog shows and the labels are German until a
        // choice is made.
        StartActivity start = Screens.start();
        Dialog languages = ShadowDialog.getLatestDialog();
        assertButtons(start, "Spiel starten", "Spiel fortsetzen", "Solo spielen", "Einstellungen");

        languages.findViewById(R.id.buttonEnglish).performClick();

        assertFalse(languages.isShowing());
        assertButtons(start, "Start game", "Continue", "Play solo", "Options");
        // Choosing English saves LANGUAGE 2 and TUTGAME 1, and a later start adds no new dialog.
        assertEquals(2, data().getInt("LANGUAGE", 0));
        assertEquals(1, data().getInt("TUTGAME", 0));
        Screens.start();
        assertEquals(languages, ShadowDialog.getLatestDialog());
    }

    @Test
    public void optionsArePresetAndOkSavesThemAndRelabels() {
        // The dialog is preset from SOUND true and LANGUAGE 1, so its title is German and both
        // controls start checked.
        data().edit().putBoolean("SOUND", true).commit();
        StartActivity start = startIn(1);
        start.findViewById(R.id.buttonOptions).performClick();
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals("Einstellungen", shadowOf(options).getTitle());
        CheckBox sound = options.findViewById(R.id.checkBoxSound);
        assertTrue(sound.isChecked());
        assertTrue(((RadioButton) options.findViewById(R.id.radioButtonGerman)).isChecked());

        sound.setChecked(false);
        options.findViewById(R.id.radioButtonEnglish).performClick();
        options.findViewById(R.id.buttonOptionsOk).performClick();

        assertFalse(data().getBoolean("SOUND", true));
        assertEquals(2, data().getInt("LANGUAGE", 0));
        assertButtons(start, "Start game", "Continue", "Play solo", "Options");
        // Reopened through the menu, the dialog has an English title and shows the values OK
        // saved.
        shadowOf(start).clickMenuItem(R.id.menuOptions);
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals("Options", shadowOf(again).getTitle());
        assertFalse(((CheckBox) again.findViewById(R.id.checkBoxSound)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.radioButtonEnglish)).isChecked());
    }

    @Test
    public void helpShowsTheTutorialOfTheLanguageAndItsButtonClosesIt() {
        StartActivity start = startIn(2);
        shadowOf(start).clickMenuItem(R.id.menuHelp);
        Dialog help = ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.help_english, shown(help.findViewById(R.id.tutImage)));
        help.findViewById(R.id.tutButton).performClick();
        assertFalse(help.isShowing());

        data().edit().putInt("LANGUAGE", 1).commit();
        shadowOf(Screens.start()).clickMenuItem(R.id.menuHelp);
        assertEquals(R.drawable.help_german,
                shown(ShadowDialog.getLatestDialog().findViewById(R.id.tutImage)));
    }

    @Test
    public void aBetterDuelScoreBecomesTheHighscoreWithTheWholeDate() {
        // A duel score of 40 beats the stored 10, so the launch copies score, level 5 and today's
        // date into the highscore.
        data().edit().putInt("MODE", 0).putInt("SCORE", 40).putInt("LEVEL", 5)
                .putInt("HIGHSCORE", 10).commit();
        StartActivity start = startIn(1);

        Calendar today = Calendar.getInstance();
        // The expected date is month abbreviation, day and four-digit year in the US locale, taken
        // from the same day.
        String date = String.format(Locale.US, "%tb %<te, %<tY", today);
        assertEquals("Highscore: 40", text(start, R.id.textHighscore));
        assertEquals("Level 5", text(start, R.id.textHighLevel));
        assertEquals(date, text(start, R.id.textHighDate));
        assertEquals(40, data().getInt("HIGHSCORE", 0));
        assertEquals(5, data().getInt("HIGHLEVEL", 0));
        assertEquals(date, data().getString("HIGHDATE", ""));
    }

    @Test
    public void aLowerScoreLeavesTheHighscore() {
        // A score of 20 below the stored 50 leaves highscore, level and date as they were.
        data().edit().putInt("MODE", 0).putInt("SCORE", 20).putInt("LEVEL", 3)
                .putInt("HIGHSCORE", 50).putInt("HIGHLEVEL", 7).putString("HIGHDATE", "Jan 2, 2026")
                .commit();
        StartActivity start = startIn(1);
        assertEquals("Highscore: 50", text(start, R.id.textHighscore));
        assertEquals("Level 7", text(start, R.id.textHighLevel));
        assertEquals("Jan 2, 2026", text(start, R.id.textHighDate));
        assertEquals(50, data().getInt("HIGHSCORE", 0));
    }

    @Test
    public void startGameSavesAFreshDuelAndOpensTheGame() {
        // The duel button saves mode 0 with 3 jokers.
        assertButtonStartsAFreshGame(R.id.buttonStartGame, 0, 3);
    }

    @Test
    public void soloSavesAFreshSoloGameAndOpensTheGame() {
        // The solo button saves mode 2 with 5 jokers.
        assertButtonStartsAFreshGame(R.id.buttonStartSolo, 2, 5);
    }

    @Test
    public void continueDealsTheSavedLevelWithTheSavedScoreAndJokers() {
        Screens.sounds();
        // Level 3 is dealt with 6 * 2 + 3 = 15 cards; with 2 jokers slot 2 shows a joker and slot
        // 3 is empty, and the save is left as it was.
        save(0, 3, 20, 2);
        data().edit().putBoolean("SOUND", false).commit();
        GameActivity game = Screens.open(startIn(1), R.id.buttonContinueGame).get();

        assertEquals("Level 3", text(game, R.id.textLevel));
        assertEquals(6 * 2 + 3, Screens.faceDown(game));
        assertEquals(R.drawable.joker, shown(game.joker[2]));
        assertEquals(R.drawable.joker_empty, shown(game.joker[3]));
        assertSaved(0, 3, 20, 2);
    }

    @Test
    public void continueWithoutAGameDoesNothing() {
        // LEVEL 0 counts as no saved game: Continue starts nothing and the score is not touched.
        data().edit().putInt("LEVEL", 0).putInt("SCORE", 5).commit();
        StartActivity start = startIn(1);
        start.findViewById(R.id.buttonContinueGame).performClick();
        assertNull(shadowOf(start).getNextStartedActivity());
        assertEquals(0, data().getInt("LEVEL", -1));
    }

    @Test
    @Config(qualifiers = "w240dp")
    public void aNarrowScreenIsRefusedAndOkClosesTheApp() {
        StartActivity start = startIn(1);
        AlertDialog sorry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry", shadowOf(sorry).getTitle());
        assertTrue(shadowOf(sorry).getMessage().toString().startsWith("Your screen density is not supported"));
        assertFalse(start.isFinishing());
        sorry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(100);
        assertTrue(start.isFinishing());
    }

    /** Over a saved game of the other mode, the button saves a new game and opens the game screen. */
    private static void assertButtonStartsAFreshGame(int button, int mode, int jokers) {
        // 2 - mode gives the other mode, 0 to 2 and 2 to 0, so the saved level 4, score 30 and 1
        // joker must all be overwritten.
        save(2 - mode, 4, 30, 1);
        StartActivity start = startIn(1);
        start.findViewById(button).performClick();
        assertSaved(mode, 0, 0, jokers);
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
    }

    private static void assertSaved(int mode, int level, int score, int jokers) {
        // A default of -1 makes a missing key fail the check instead of matching a saved 0.
        assertEquals(mode, data().getInt("MODE", -1));
        assertEquals(level, data().getInt("LEVEL", -1));
        assertEquals(score, data().getInt("SCORE", -1));
        assertEquals(jokers, data().getInt("JOKERS", -1));
    }
}
