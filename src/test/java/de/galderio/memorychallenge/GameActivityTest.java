/*
 * Drives GameActivity through Robolectric by tapping card views and advancing the main looper,
 * then checks what the board, the scores, the joker slots, the dialogs and the DATA preferences
 * show. Each test reaches the game through open or resume, which go through the start screen with
 * German and sound off unless the test stored other values first. The screen and game fields then
 * point at that activity until the next open. Helpers read the activity's package-visible arrays
 * to find cards, and tap or collect them with fixed idle times so that delayed closing, shaking
 * and the android's turn can run. Some tests overwrite androidSkill, cardAndroid or random so that
 * the android's moves can be predicted.
 */
package de.galderio.memorychallenge;

import static de.galderio.memorychallenge.Screens.data;
import static de.galderio.memorychallenge.Screens.faceDown;
import static de.galderio.memorychallenge.Screens.idle;
import static de.galderio.memorychallenge.Screens.shown;
import static de.galderio.memorychallenge.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

    /**
     * Controller and activity of the latest open; a second open in the same test replaces both,
     * and later helpers only see the new game.
     */
    private ActivityController<GameActivity> screen;
    private GameActivity game;

    /** Opens the game with a button of the start screen; German and no sound unless set before. */
    private void open(int button) {
        // Installed before any screen is built, so that the game's MediaPlayer fields are real
        // players that played can inspect.
        Screens.sounds();
        SharedPreferences prefs = data();
        // A missing or 0 LANGUAGE is replaced by 1, German, so the start screen opens without its
        // language dialog; a test that stored 2 beforehand keeps English.
        if (prefs.getInt("LANGUAGE", 0) == 0) prefs.edit().putInt("LANGUAGE", 1).commit();
        // Only an absent SOUND is set, so a test that committed true beforehand keeps sound on.
        if (!prefs.contains("SOUND")) prefs.edit().putBoolean("SOUND", false).commit();
        screen = Screens.open(Screens.start(), button);
        game = screen.get();
    }

    /** Continues a saved game of the given mode at the given level. */
    private void resume(int mode, int level, int score, int jokers) {
        // Continue reads these preferences when tapped, so they must be written before open; mode
        // 0 is the duel and 2 is solo.
        Screens.save(mode, level, score, jokers);
        open(R.id.buttonContinueGame);
    }

    /** The first closed card on the board that belongs to a group of the given size. */
    private int card(int groupSize) {
        // Cells whose icon is 0 count as empty, and open cards are skipped, so a card already
        // tapped in this turn is not picked again.
        for (int i = 0; i < game.maxCards; i++) {
            if (game.cardIcon[i] > 0 && game.cardGroup[i] == groupSize && !game.cardOpen[i]) return i;
        }
        // Fails the test with the group size when the board has no closed card of such a group.
        throw new AssertionError("no group of " + groupSize);
    }

    /** The cells on the board that hold the same icon as the given one. */
    private List<Integer> group(int cell) {
        // Includes the given cell itself and lists cells in board order, so get(0) is the lowest
        // cell of the icon; if the given cell's icon is 0, every empty cell matches.
        List<Integer> cells = new ArrayList<>();
        for (int i = 0; i < game.maxCards; i++) {
            if (game.cardIcon[i] == game.cardIcon[cell]) cells.add(i);
        }
        return cells;
    }

    /** A card on the board with another icon than the given one. */
    private int other(int cell) {
        for (int i = 0; i < game.maxCards; i++) {
            // Unlike card, open cards are not skipped here, so the result may already be face up.
            if (game.cardIcon[i] > 0 && game.cardIcon[i] != game.cardIcon[cell]) return i;
        }
        throw new AssertionError("one icon left");
    }

    private void tap(int cell) {
        game.card[cell].performClick();
        // 400 ms lets the work posted by the click run before the caller checks the board or taps
        // again.
        idle(400);
    }

    private void collect(int cell) {
        for (int c : group(cell)) tap(c);
        // The extra 1000 ms lets the completed pair or triple clear from the board, as the pair
        // test sees card_empty afterwards.
        idle(1000);
    }

    /** Opens a card of a pair and then one with another icon; returns the two cells. */
    private int[] openTwoThatDiffer() {
        // Because a is one card of a pair, a later tap on its partner can complete a pair while
        // two cards are open, which the joker test relies on.
        int a = card(2);
        int b = other(a);
        tap(a);
        tap(b);
        return new int[] {a, b};
    }

    /** Opens two cards that differ and waits until they are closed again. */
    private void miss() {
        openTwoThatDiffer();
        // 2000 ms covers the open time: the miss test still sees the second card at 400 + 1400 ms
        // after its tap and all cards face down by 400 + 1900 ms.
        idle(2000);
    }

    private int jokersShown() {
        int n = 0;
        // Joker slots are read from index 1 to 8; index 0 is never read, and any slot not showing
        // the joker drawable counts as empty.
        for (int i = 1; i <= 8; i++) if (shown(game.joker[i]) == R.drawable.joker) n++;
        return n;
    }

    /** What the android would know had it seen every card on the board. */
    private void androidRemembersBoard() {
        // With skill 0 and every cardIcon copied into cardAndroid, the android tests expect it to
        // clear the whole board once it has the turn.
        game.androidSkill = 0;
        System.arraycopy(game.cardIcon, 0, game.cardAndroid, 0, game.maxCards);
    }

    private static boolean played(MediaPlayer sound) {
        State state = shadowOf(sound).getState();
        // Both states mean start() was called; with the 100 ms duration from Screens.sounds a clip
        // may already have completed when it is checked.
        return state == State.STARTED || state == State.PLAYBACK_COMPLETED;
    }

    private static Dialog gameOver() {
        // The game-over dialog is recognized by being the latest dialog, showing, and having a Try
        // again button.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.buttonTryAgain));
        return dialog;
    }

    private static String label(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void theFirstDuelShowsTheTutorialOnceAndDealsSixPairsFaceDown() {
        // TUTGAME 1 requests the tutorial, and opening the duel resets it to 0.
        data().edit().putInt("TUTGAME", 1).commit();
        open(R.id.buttonStartGame);
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertEquals(R.drawable.help_german, shown(tutorial.findViewById(R.id.tutImage)));
        assertEquals(0, data().getInt("TUTGAME", 1));

        // Level 1 deals 12 cards, six pairs whose cells each share their icon with exactly one
        // other cell.
        assertEquals(12, faceDown(game));
        for (int i = 0; i < game.maxCards; i++) {
            if (game.cardIcon[i] > 0) assertEquals(2, group(i).size());
        }
        assertEquals("Level 1", text(game, R.id.textLevel));
        assertEquals("0", text(game, R.id.textPlayer));
        assertEquals("0", text(game, R.id.textAndroid));
        // A fresh duel shows three jokers, the value the start button saves for mode 0.
        assertEquals(3, jokersShown());

        open(R.id.buttonStartGame);
        // The second open finds TUTGAME at 0, so no new dialog replaces the tutorial as the
        // latest.
        assertSame(tutorial, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPairIsCollectedForTwoAndThePlayerPlaysOn() {
        open(R.id.buttonStartGame);
        int a = card(2);
        tap(a);
        assertEquals(game.iconId[game.cardIcon[a]], shown(game.card[a]));
        // card(2) scans from cell 0, so a is the lower cell of its pair and get(1) is always its
        // partner.
        int b = group(a).get(1);
        tap(b);
        idle(1000);

        assertEquals(R.drawable.card_empty, shown(game.card[a]));
        assertEquals(R.drawable.card_empty, shown(game.card[b]));
        assertEquals("2", text(game, R.id.textPlayer));
        // After a match aktPlayer stays true, and the next closed card can be turned at once.
        assertTrue(game.aktPlayer);
        int c = card(2);
        tap(c);
        assertEquals(game.iconId[game.cardIcon[c]], shown(game.card[c]));
    }

    @Test
    public void aMissClosesAfterTheOpenTimeOrAtOnceOnATapAndPassesTheTurn() {
        open(R.id.buttonStartGame);
        int b = openTwoThatDiffer()[1];
        // b was tapped 400 ms earlier, so at 1800 ms it still shows; another 500 ms closes both
        // cards and gives the android the turn.
        idle(1400);
        assertEquals(game.iconId[game.cardIcon[b]], shown(game.card[b]));
        idle(500);
        assertEquals(12, faceDown(game));
        assertFalse(game.aktPlayer);

        open(R.id.buttonStartGame);
        // Tapping a third card while two differing cards show closes them at once instead of
        // opening it, so all 12 are face down without waiting.
        tap(openTwoThatDiffer()[0]);
        assertEquals(12, faceDown(game));
        assertFalse(game.aktPlayer);

        data().edit().putBoolean("SOUND", true).commit();
        open(R.id.buttonStartGame);
        openTwoThatDiffer();
        // With sound on, the activity is paused, stopped and destroyed while two cards show; after
        // 5000 ms exactly those two are still face up, 10 of 12 face down.
        screen.pause().stop().destroy();
        idle(5000);
        assertEquals(10, faceDown(game));
    }

    @Test
    public void twoCardsOfATripleShakeAndWaitForTheThirdThatScoresThree() {
        // A duel resumed at level 2 deals 5 pairs and one triple, 13 cards.
        resume(0, 2, 0, 3);
        List<Integer> triple = group(card(3));
        tap(triple.get(0));
        tap(triple.get(1));
        // 2500 ms is longer than a miss stays open, yet both cards of the triple still show and
        // the first shakes: two cards of a triple do not count as a miss.
        idle(2500);
        assertEquals(game.iconId[game.cardIcon[triple.get(1)]], shown(game.card[triple.get(1)]));
        assertSame(game.shakeAnim, game.card[triple.get(0)].getAnimation());

        tap(triple.get(2));
        idle(1000);
        for (int c : triple) assertEquals(R.drawable.card_empty, shown(game.card[c]));
        assertEquals("3", text(game, R.id.textPlayer));
        // Collecting a triple scores 3 and leaves the joker count at the three a duel starts with.
        assertEquals(3, jokersShown());
    }

    @Test
    public void aJokerOpensAThirdCardAfterAMissInADuelButNotInSolo() {
        open(R.id.buttonStartGame);
        int[] open = openTwoThatDiffer();
        int a = open[0];
        int b = open[1];
        // While a and b show, tapping a's partner spends a joker (3 to 2), so a and its partner
        // are collected for 2 points and b goes face down.
        tap(group(a).get(1));
        assertEquals(2, jokersShown());
        idle(1000);
        assertEquals(R.drawable.card_empty, shown(game.card[a]));
        assertEquals(R.drawable.card_back, shown(game.card[b]));
        assertEquals("2", text(game, R.id.textPlayer));

        open(R.id.buttonStartSolo);
        int jokers = jokersShown();
        int c = group(openTwoThatDiffer()[0]).get(1);
        tap(c);
        // In solo the same third tap leaves its card face down and the joker count as it was.
        assertEquals(R.drawable.card_back, shown(game.card[c]));
        assertEquals(jokers, jokersShown());
    }

    @Test
    public void matchesInARowWinJokersUpToTheLevelsMaximum() {
        open(R.id.buttonStartGame);
        // Collecting pairs one after another: the first leaves 3 jokers, the second makes 4, and
        // after the fourth there are 5.
        collect(card(2));
        assertEquals(3, jokersShown());
        collect(card(2));
        assertEquals(4, jokersShown());
        collect(card(2));
        collect(card(2));
        assertEquals(5, jokersShown());

        open(R.id.buttonStartSolo);
        int jokers = jokersShown();
        collect(card(2));
        // In solo a single collected pair already adds one joker.
        assertEquals(jokers + 1, jokersShown());
    }

    @Test
    public void theAndroidCollectsWhatItRemembersOrFindsAndPlaysOnUntilItWins() {
        open(R.id.buttonStartGame);
        // The miss hands the turn to the android.
        miss();
        androidRemembersBoard();
        // it is to find the partners of three cards that it forgets
        for (int i = 0, forgotten = 0; i < game.maxCards && forgotten < 3; i++) {
            // Only the lowest cell of each icon passes this test, so the three forgotten cells
            // belong to three different pairs.
            if (game.cardIcon[i] > 0 && group(i).get(0) == i) {
                game.cardAndroid[i] = 0;
                forgotten++;
            }
        }
        // 15000 ms is enough for the android to take all six pairs: it scores 12, no card is left
        // and the game-over dialog shows.
        idle(15000);

        assertEquals("12", text(game, R.id.textAndroid));
        assertEquals(0, game.cardsLeft());
        gameOver();
    }

    @Test
    public void anAndroidMissPassesTheTurnBack() {
        open(R.id.buttonStartGame);
        miss();
        game.androidSkill = 0;
        Arrays.fill(game.cardAndroid, 0);
        // Both card(2) calls return the same cell, since the miss closed every card; picks holds
        // that cell and one with another icon.
        int[] picks = {card(2), other(card(2))};
        game.random = new Random() {
            int next;

            @Override
            public int nextInt(int bound) {
                // nextInt(maxCards) returns the picks in order and any other bound returns bound -
                // 1, so the android's two card choices are fixed.
                return bound == game.maxCards ? picks[next++] : bound - 1;
            }
        };
        idle(1000);
        // After 1000 ms the android's second pick is face up; 2000 ms more close both and give the
        // turn back with the android still at 0.
        assertEquals(game.iconId[game.cardIcon[picks[1]]], shown(game.card[picks[1]]));
        idle(2000);
        assertTrue(game.aktPlayer);
        assertEquals(12, faceDown(game));
        assertEquals("0", text(game, R.id.textAndroid));
    }

    @Test
    public void aClearedBoardDealsTheNextLevelAndSavesItWhenThePlayerHasAtLeastTheAndroidsScore() {
        open(R.id.buttonStartGame);
        // The player collects three pairs for 6 points and then misses, so the android, knowing
        // the board, takes the other three for 6.
        collect(card(2));
        collect(card(2));
        collect(card(2));
        miss();
        androidRemembersBoard();
        idle(10000);

        // The tie is enough to go on: level 2 is dealt with 13 cards and saved with SCORE 6 and
        // JOKERS 5.
        assertEquals("Level 2", text(game, R.id.textLevel));
        assertEquals(5 * 2 + 3, faceDown(game));
        assertEquals(2, data().getInt("LEVEL", 0));
        assertEquals(6, data().getInt("SCORE", 0));
        assertEquals(5, data().getInt("JOKERS", 0));
    }

    @Test
    public void soloHasNoAndroidAndEachMissCostsAJokerUntilTheGameIsLost() {
        open(R.id.buttonStartSolo);
        // Solo shows the empty player image and an empty score text in place of the android.
        assertEquals(R.drawable.player_empty, shown(game.imageAndroid));
        assertEquals("", text(game, R.id.textAndroid));
        // Each miss while jokers remain takes one and shows no dialog; the miss after the last
        // joker shows game over.
        for (int jokers = jokersShown(); jokers > 0; jokers--) {
            miss();
            assertEquals(jokers - 1, jokersShown());
            assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        }
        miss();
        gameOver();
    }

    @Test
    public void gameOverInEnglishTryAgainRedealsTheLevelAsSavedAndQuitCloses() {
        data().edit().putInt("LANGUAGE", 2).commit();
        // English labels, and a solo game resumed at level 3 with score 12 and 2 jokers, which two
        // misses end.
        resume(2, 3, 12, 2);
        miss();
        miss();
        Dialog lost = gameOver();
        assertEquals("You lose!", shadowOf(lost).getTitle());
        assertEquals("Try again", label(lost, R.id.buttonTryAgain));
        assertEquals("New game", label(lost, R.id.buttonNewGame));
        assertEquals("Quit", label(lost, R.id.buttonQuitGame));

        // Try again closes the dialog and redeals level 3 with 6 * 2 + 3 = 15 cards, leaving SCORE
        // 12 and JOKERS 1 in the preferences.
        lost.findViewById(R.id.buttonTryAgain).performClick();
        assertFalse(lost.isShowing());
        assertEquals("Level 3", text(game, R.id.textLevel));
        assertEquals(6 * 2 + 3, faceDown(game));
        assertEquals(12, data().getInt("SCORE", 0));
        assertEquals(1, data().getInt("JOKERS", 0));

        miss();
        // One more miss loses again, and Quit finishes the activity.
        gameOver().findViewById(R.id.buttonQuitGame).performClick();
        assertTrue(game.isFinishing());
    }

    @Test
    public void newGameAfterALostSoloGameDealsLevelOneWithTheJokersOfANewSoloGame() {
        open(R.id.buttonStartSolo);
        int jokers = jokersShown();
        int saved = data().getInt("JOKERS", 0);
        // jokers + 1 misses: one for each joker and a last one that ends the game.
        for (int i = 0; i <= jokers; i++) miss();
        gameOver().findViewById(R.id.buttonNewGame).performClick();
        idle(100);

        // The game-over dialog stays the only dialog shown, so New game deals without any other
        // dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Level 1", text(game, R.id.textLevel));
        assertEquals(12, faceDown(game));
        // Level 1 returns with 12 cards and the joker count of a fresh solo game, and the saved
        // JOKERS match what the solo button stored.
        assertEquals(jokers, jokersShown());
        assertEquals(1, data().getInt("LEVEL", 0));
        assertEquals(0, data().getInt("SCORE", -1));
        assertEquals(saved, data().getInt("JOKERS", 0));
    }

    @Test
    public void theMenuShowsHelpInTheSavedLanguageAndSavesOptions() {
        data().edit().putInt("LANGUAGE", 2).putBoolean("SOUND", true).commit();
        open(R.id.buttonStartGame);
        // The help image follows the saved LANGUAGE 2, English.
        shadowOf(game).clickMenuItem(R.id.menuHelp);
        assertEquals(R.drawable.help_english,
                shown(ShadowDialog.getLatestDialog().findViewById(R.id.tutImage)));

        shadowOf(game).clickMenuItem(R.id.menuOptions);
        Dialog options = ShadowDialog.getLatestDialog();
        assertEquals("Options", shadowOf(options).getTitle());
        ((CheckBox) options.findViewById(R.id.checkBoxSound)).setChecked(false);
        options.findViewById(R.id.radioButtonGerman).performClick();
        options.findViewById(R.id.buttonOptionsOk).performClick();
        assertEquals(1, data().getInt("LANGUAGE", 0));
        assertFalse(data().getBoolean("SOUND", true));
        assertFalse(game.sound);
    }

    @Test
    public void withSoundOnEachEventStartsItsSound() {
        data().edit().putBoolean("SOUND", true).commit();
        open(R.id.buttonStartGame);
        // Dealing the first level starts newLevelSound; each following check also makes sure the
        // next event's sound has not started early.
        assertTrue(played(game.newLevelSound));
        assertFalse(played(game.turnSound));
        int a = card(2);
        tap(a);
        assertTrue(played(game.turnSound));
        assertFalse(played(game.getSound));
        tap(group(a).get(1));
        idle(1000);
        assertTrue(played(game.getSound));
        assertFalse(played(game.jokerSound));
        collect(card(2));
        assertTrue(played(game.jokerSound));
        assertFalse(played(game.gameOverSound));
        miss();
        // After the miss the android clears the board, which ends the game and starts
        // gameOverSound.
        androidRemembersBoard();
        idle(10000);
        gameOver();
        assertTrue(played(game.gameOverSound));
    }

    @Test
    public void withSoundOffNoSoundPlays() {
        open(R.id.buttonStartGame);
        collect(card(2));
        collect(card(2));
        // With SOUND false from open, matches and a won joker start none of the five players.
        for (MediaPlayer sound : new MediaPlayer[] {game.turnSound, game.getSound, game.jokerSound,
                game.newLevelSound, game.gameOverSound}) {
            assertFalse(played(sound));
        }
    }

    /** Leaves one pair and one card of another pair on the board; returns a card of the pair. */
    private int leavePairAndOneCard() {
        int a = card(2);
        int lone = other(a);
        // Every cell except the lone card and a's pair gets icon 0, so of the 12 cells only 3 hold
        // cards and the lone card has no partner.
        for (int i = 0; i < game.maxCards; i++) {
            if (i != lone && game.cardIcon[i] != game.cardIcon[a]) game.cardIcon[i] = 0;
        }
        return a;
    }

    @Test
    public void aSingleCardLeftOrNoCardForTheAndroidShowsTheErrorAndOkClosesTheScreen() {
        open(R.id.buttonStartGame);
        collect(leavePairAndOneCard());
        // Collecting the pair leaves a single card, which shows the error alert; its OK finishes
        // the activity once the looper runs.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(game.getString(R.string.errorMessage), shadowOf(error).getMessage());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(game.isFinishing());

        open(R.id.buttonStartGame);
        int shown = ShadowDialog.getShownDialogs().size();
        leavePairAndOneCard();
        miss();
        androidRemembersBoard();
        // After the player's miss the android collects the pair for 2 points, and two more dialogs
        // have shown, the latest again the error alert.
        idle(3000);
        assertEquals("2", text(game, R.id.textAndroid));
        assertEquals(shown + 2, ShadowDialog.getShownDialogs().size());
        assertEquals(game.getString(R.string.errorMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void checkMatchCountsTheOpenCardsOfTheSameIcon() {
        resume(0, 2, 0, 3);
        int a = card(2);
        List<Integer> triple = group(card(3));
        game.cardOpen[a] = true;
        game.cardOpen[triple.get(0)] = true;
        // checkMatch counts open cards with the given cell's icon only once a group is complete or
        // partly matched: a alone gives 0, both of its pair 2, two of the triple 2, all three 3.
        assertEquals(0, game.checkMatch(a));
        game.cardOpen[group(a).get(1)] = true;
        assertEquals(2, game.checkMatch(a));
        game.cardOpen[triple.get(1)] = true;
        assertEquals(2, game.checkMatch(triple.get(1)));
        game.cardOpen[triple.get(2)] = true;
        assertEquals(3, game.checkMatch(triple.get(2)));
    }
}
