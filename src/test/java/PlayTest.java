/*
 * Plays the game through the menu canvas and the play canvas together. Each test presses keys,
 * then checks the play canvas's fields, the menu canvas's level and scores, or the screen text.
 * take moves the figures so that only the chosen one is under the sight when it fires, which makes
 * each hit independent of the random layout. The remaining tests cover how play ends: level
 * cleared, time up, the pause and star menus, and the top-five insertion called directly.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The game itself, from the menu's Start Game, and the rules that play rests on. */
public class PlayTest
{
    private BigGameSafari2 game;

    @After
    public void stop()
    {
        this.game.destroyApp(true);
    }

    private PlayCanvas startPlaying() throws Exception
    {
        this.game = Safari.toMenu(Safari.POUND);
        Safari.play();
        return this.game.gameCanvas;
    }

    /** Puts figure i alone under the sight, with the given tool in hand, and presses 5. */
    private void take(final int i, final int tool) throws InterruptedException
    {
        final PlayCanvas play = this.game.gameCanvas;
        // Key 0 toggles the tool, so one press switches to the other tool.
        if (play.tool != tool)
        {
            Safari.press('0');
        }
        // Every figure is moved to x = 0, more than 10 pixels from the sight (which starts at
        // width / 2), so only figure i can be hit.
        java.util.Arrays.fill(play.figureX, 0);
        play.figureX[i] = play.sightX;
        play.figureY[i] = play.sightY;
        Safari.press('5');
    }

    @Test
    public void startGameShowsTheStoryAPageAtATimeThenPlays() throws Exception
    {
        this.game = Safari.toMenu(Safari.POUND);
        Safari.press(Safari.FIRE);
        Safari.await(20);
        assertTrue(Safari.screen(this.game).indexOf("|Your past exploits|") > 0);
        Safari.press(Safari.DOWN);
        String page = Safari.screen(this.game);
        assertTrue(page.indexOf("|Your past exploits|") < 0 && page.indexOf("|photographs of the|") > 0);
        Safari.press(Safari.FIRE);
        // PlayCanvas.showNotify sets state 10, so reaching it means the play canvas is shown;
        // level 1 then has 4 figures.
        Safari.await(10);
        assertSame(this.game.gameCanvas, this.game.display.getCurrent());
        assertEquals(0, this.game.gameCanvas.score);
        assertEquals(1, this.game.canvas.level);
        assertEquals(4, this.game.gameCanvas.kinds.length);
    }

    @Test
    public void cameraTakesAnimalsAndGunPoachersAndTheWrongOneScoresNothing() throws Exception
    {
        final PlayCanvas play = this.startPlaying();
        final int x = play.sightX, y = play.sightY;
        // RIGHT and '2' each move the sight 6 pixels, checked against its starting point.
        Safari.press(Safari.RIGHT, '2');
        assertEquals(x + 6, play.sightX);
        assertEquals(y - 6, play.sightY);
        Safari.press('4', Safari.DOWN);
        assertEquals(x, play.sightX);
        assertEquals(y, play.sightY);
        // The camera does not take the poacher at index 3, and the gun does not take the animal at
        // index 0, so the score stays 0.
        this.take(3, 0);
        this.take(0, 1);
        assertEquals(0, play.score);
        assertEquals(1, play.tool);
        // The gun on a poacher scores 20 and marks it 0; the camera on an animal adds 10 and
        // leaves the other animals in place.
        this.take(3, 1);
        assertEquals(20, play.score);
        assertEquals(0, play.kinds[3]);
        this.take(0, 0);
        assertEquals(30, play.score);
        assertEquals(0, play.kinds[0]);
        assertEquals(1, play.kinds[1]);
    }

    @Test
    public void levelClearedOffersContinueIntoTheNextLevelWithTheScoreKept() throws Exception
    {
        final PlayCanvas play = this.startPlaying();
        // Three animals at 10 and one poacher at 20 make 50. The last shot reports state 18 and
        // raises the level to 2.
        this.take(0, 0);
        this.take(1, 0);
        this.take(2, 0);
        this.take(3, 1);
        Safari.await(13);
        assertEquals(2, this.game.canvas.level);
        Safari.press(Safari.POUND);
        Safari.await(2);
        // Continue starts level 2 with 6 figures and keeps the score of 50.
        assertTrue(Safari.screen(this.game).startsWith("Continue|"));
        Safari.press(Safari.FIRE);
        Safari.await(10);
        assertEquals(50, play.score);
        assertEquals(6, play.kinds.length);
    }

    @Test
    public void timeUpPutsTheScoreInTopScoreAndOffersPlayAgain() throws Exception
    {
        this.startPlaying();
        this.game.canvas.scores = new int[] {90, 70, 50, 30, 10, 0};
        // The menu music player is captured before time runs out, so the test can check that game
        // over closes it.
        final Player menuMusic = Safari.player(this.game);
        Safari.timeUp(this.game, 60);
        assertEquals(Player.CLOSED, menuMusic.getState());
        assertTrue(Safari.screen(this.game).indexOf("Submit your score|") >= 0);
        Safari.press(Safari.POUND);
        Safari.await(2);
        assertTrue(Safari.screen(this.game).startsWith("Play Again|"));
        Safari.press(Safari.DOWN, Safari.DOWN, Safari.DOWN, Safari.FIRE);
        Safari.await(23);
        // A score of 60 beats 50, so it takes third place and 10 drops off the list.
        assertTrue(Safari.screen(this.game).indexOf("|1|90|2|70|3|60|4|50|5|30|") > 0);
        // # returns to the menu, and three UPs move from Top Score back to Start Game for a new
        // game whose score starts at 0.
        Safari.press(Safari.POUND, Safari.UP, Safari.UP, Safari.UP);
        Safari.play();
        assertEquals(0, this.game.gameCanvas.score);
    }

    @Test
    public void pauseMenuContinuesStartsAgainGoesToTheMenuAndExits() throws Exception
    {
        final PlayCanvas play = this.startPlaying();
        play.score = 40;
        // # pauses in state 100. Continue reuses the same kinds array, so no reset ran, and the
        // score is kept.
        Safari.press(Safari.POUND);
        Safari.await(100);
        assertEquals("Continue|New Game|Main Menu|Exit|", Safari.screen(this.game));
        final int[] kinds = play.kinds;
        Safari.press(Safari.FIRE);
        Safari.await(10);
        assertSame(kinds, play.kinds);
        assertEquals(40, play.score);
        // New Game goes to the story pages (state 20) and then into play with the score reset.
        Safari.press(Safari.POUND, Safari.DOWN, Safari.FIRE);
        Safari.await(20);
        Safari.press(Safari.POUND);
        Safari.await(10);
        assertEquals(0, play.score);
        // Key -7 pauses like #. The pause menu keeps its selection: one DOWN after New Game
        // reaches Main Menu (state 2), and later one more DOWN reaches Exit.
        Safari.press(-7, Safari.DOWN, Safari.FIRE);
        Safari.await(2);
        Safari.play();
        Safari.press(Safari.POUND, Safari.DOWN, Safari.FIRE);
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == this.game; ++i)
        {
            Thread.sleep(100);
        }
        assertNotSame(this.game, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void starDuringPlayOpensTheMenuWhoseContinueResumesScoreAndLevel() throws Exception
    {
        final PlayCanvas play = this.startPlaying();
        this.game.canvas.level = 3;
        play.score = 70;
        final Player menuMusic = Safari.player(this.game);
        // * goes straight to a menu offering Continue and closes the menu music. Continue lays out
        // level 3 afresh with 8 figures and keeps both score and level.
        Safari.press(Safari.STAR);
        Safari.await(2);
        assertEquals(Player.CLOSED, menuMusic.getState());
        assertTrue(Safari.screen(this.game).startsWith("Continue|"));
        Safari.press(Safari.FIRE);
        Safari.await(10);
        assertEquals(70, play.score);
        assertEquals(3, this.game.canvas.level);
        assertEquals(8, play.kinds.length);
    }

    @Test
    public void topFiveTakesTheScoreAboveTheFirstItTiesOrBeats() throws Exception
    {
        final PlayCanvas play = this.startPlaying();
        // 50 ties third place and goes above it; 5 beats none of the five and changes nothing; 100
        // goes first and pushes the others down.
        this.game.canvas.scores = new int[] {90, 70, 50, 30, 10, 0};
        play.score = 50;
        play.gameOver();
        assertArrayEquals(new int[] {90, 70, 50, 50, 30}, java.util.Arrays.copyOf(this.game.canvas.scores, 5));
        play.score = 5;
        play.gameOver();
        assertArrayEquals(new int[] {90, 70, 50, 50, 30}, java.util.Arrays.copyOf(this.game.canvas.scores, 5));
        play.score = 100;
        play.gameOver();
        assertArrayEquals(new int[] {100, 90, 70, 50, 50}, java.util.Arrays.copyOf(this.game.canvas.scores, 5));
    }

    @Test
    public void clearingLevelNineEndsTheGame() throws Exception
    {
        final PlayCanvas play = this.startPlaying();
        this.game.canvas.level = 9;
        // Only the poacher at index 2 is left, so taking it clears level 9. The level stays 9, and
        // the 20 points head the list.
        play.kinds = new int[] {0, 0, 2};
        this.take(2, 1);
        Safari.await(13);
        assertEquals(9, this.game.canvas.level);
        assertEquals(20, this.game.canvas.scores[0]);
    }
}
