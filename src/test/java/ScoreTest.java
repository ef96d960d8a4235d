/*
 * Drives the headless game with Safari's key presses and state waits, then checks how a finished
 * game reaches the saved top scores, the submit prompt, the score form, the country picker and the
 * result form. Each test keeps its MIDlet in game, and stop destroys it after every test,
 * including one that fails midway.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Saved scores, the submit prompt, the form and the country picker. */
public class ScoreTest
{
    private BigGameSafari2 game;

    @After
    public void stop()
    {
        // Safari.start sleeps half a second before the next test's MIDlet starts, so paints this
        // one still has queued can finish first.
        this.game.destroyApp(true);
    }

    @Test
    public void topScoresOutliveARestart() throws Exception
    {
        // With "--rms file" the record stores are kept on disk under Safari's per-JVM user.home,
        // so the MIDlet started again below can read what this one saved.
        this.game = Safari.toMenu(Safari.POUND, "--rms", "file");
        Safari.play();
        Safari.timeUp(this.game, 60);
        // Pound answers No at the submit prompt, which leads back to the main menu (state 2).
        Safari.press(Safari.POUND);
        Safari.await(2);
        Safari.play();
        Safari.timeUp(this.game, 80);
        // The game is destroyed at the submit prompt without an answer, yet the table below still
        // holds 80, so the score has been saved by the time the prompt shows.
        this.game.destroyApp(true);
        this.game = Safari.toMenu(Safari.POUND, "--rms", "file");
        Safari.press(Safari.DOWN, Safari.DOWN, Safari.DOWN, Safari.FIRE);
        Safari.await(23);
        // The table is drawn as rank, then score, so 80 ranks above 60 and the three unused places
        // show 0; indexOf must exceed 0, so some text is drawn before the table.
        assertTrue(Safari.screen(this.game).indexOf("|1|80|2|60|3|0|4|0|5|0|") > 0);
    }

    @Test
    public void submitPromptYesOpensTheFormAndNoReturnsToTheMenu() throws Exception
    {
        this.game = Safari.toMenu(Safari.POUND);
        Safari.play();
        Safari.timeUp(this.game, 30);
        // Star answers Yes, which shows the form and marks a submission as pending.
        Safari.press(Safari.STAR);
        assertSame(this.game.form, this.game.display.getCurrent());
        assertTrue(this.game.canvas.submitPending);
        // Going back from the form clears the pending submission and returns to the menu.
        Safari.command(this.game.form.backCommand);
        Safari.await(2);
        assertFalse(this.game.canvas.submitPending);
        assertSame(this.game.canvas, this.game.display.getCurrent());
        Safari.play();
        Safari.timeUp(this.game, 30);
        Safari.press(Safari.POUND);
        Safari.await(2);
    }

    @Test
    public void formThenPickerSetTheCountryAndOpenTheResultForm() throws Exception
    {
        this.game = Safari.toMenu(Safari.POUND);
        Safari.play();
        Safari.timeUp(this.game, 60);
        Safari.press(Safari.STAR);
        this.game.form.nameField.setString("Anna");
        this.game.form.emailField.setString("anna@example.com");
        Safari.command(this.game.form.okCommand);
        // 99999 is the state the picker is in once OK has taken the form's fields.
        Safari.await(99999);
        assertArrayEquals(new String[] {"Anna", "anna@example.com"}, this.game.form.info);
        assertEquals("Algeria|", Safari.screen(this.game));
        // Left from the first country wraps round to the last one.
        Safari.press(Safari.LEFT);
        assertEquals("Zambia|", Safari.screen(this.game));
        Safari.press(Safari.RIGHT, Safari.UP);
        assertEquals("other|", Safari.screen(this.game));
        // Up and Down follow another order than Left and Right, so this path ends on Bangladesh.
        Safari.press(Safari.DOWN, Safari.RIGHT, Safari.DOWN);
        assertEquals("Bangladesh|", Safari.screen(this.game));
        Safari.press(Safari.FIRE);
        Safari.await(11);
        assertEquals("Bangladesh", this.game.form.country);
        // Index 5, after the five table places, holds the submitting player's country and score.
        assertEquals("Bangladesh", this.game.canvas.playerInfo[5]);
        assertEquals(60, this.game.canvas.scores[5]);
        assertSame(this.game.resultForm, this.game.display.getCurrent());
        assertEquals("Anna", ((StringItem) this.game.resultForm.get(0)).getText());
        assertEquals("60", ((StringItem) this.game.resultForm.get(1)).getText());
        assertEquals("Bangladesh", ((StringItem) this.game.resultForm.get(2)).getText());
    }

    @Test
    public void saveWritesWhatParseSaveDataReadsBack() throws Exception
    {
        // Only start is needed, because the test calls save and parseSaveData itself.
        this.game = Safari.start();
        final SafariCanvas canvas = this.game.canvas;
        canvas.playerInfo = new String[] {"Ann", "Bo", "Cy", "Di", "Ed", "Kenya"};
        canvas.scores = new int[] {90, 70, 50, 30, 10, 60};
        canvas.level = 4;
        this.game.extraInfo = "x";
        this.game.form.save();
        // Every field is cleared first, so the values asserted below can come only from the stored
        // record.
        canvas.playerInfo = new String[6];
        canvas.scores = new int[6];
        canvas.level = 0;
        this.game.extraInfo = null;
        final RecordStore store = RecordStore.openRecordStore(ScoreForm.STORE, false);
        canvas.parseSaveData(new String(store.getRecord(1)));
        store.closeRecordStore();
        assertArrayEquals(new String[] {"Ann", "Bo", "Cy", "Di", "Ed", "Kenya"}, canvas.playerInfo);
        assertArrayEquals(new int[] {90, 70, 50, 30, 10, 60}, canvas.scores);
        assertEquals(4, canvas.level);
        assertEquals("x", this.game.extraInfo);
    }
}
