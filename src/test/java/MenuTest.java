/*
 * Each test starts the game afresh and checks one part of the menu canvas: the sound question, the
 * item list, wrap-around selection, the sound item's volume, the text pages and Back, Top Score,
 * and Exit. The After step stops each game's loader thread.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The start-up and the main menu's items, each from the start. */
public class MenuTest
{
    private BigGameSafari2 game;

    @After
    public void stop()
    {
        this.game.destroyApp(true);
    }

    @Test
    public void startUpAsksForSoundThenShowsTheIntroAndTheMenu() throws Exception
    {
        this.game = Safari.toMenu(Safari.POUND);
        // Answering # at start-up turns the sound on (soundState 1), so the item offers Sound Off;
        // answering * leaves it off.
        assertEquals(1, this.game.soundState);
        assertEquals("Start Game|Instructions|Sound Off|Top Score|Global Scorecard|About Kestrel Games|Exit|", Safari.screen(this.game));
        // Stops the first game's loader before the second start in the same test.
        this.game.destroyApp(true);
        this.game = Safari.toMenu(Safari.STAR);
        assertEquals(0, this.game.soundState);
        assertTrue(Safari.screen(this.game).indexOf("|Sound On|") > 0);
    }

    @Test
    public void menuSelectionWrapsAtBothEnds() throws Exception
    {
        this.game = Safari.toMenu(Safari.STAR);
        // Two UPs from Start Game wrap past the top to About, state 25. From the About page, #
        // returns to the menu, where two DOWNs wrap past Exit back to Start Game, state 20.
        Safari.press(Safari.UP, Safari.UP, Safari.FIRE);
        Safari.await(25);
        Safari.press(Safari.POUND, Safari.DOWN, Safari.DOWN, Safari.FIRE);
        Safari.await(20);
    }

    @Test
    public void soundItemTogglesSoundAndSetsTheVolume() throws Exception
    {
        this.game = Safari.toMenu(Safari.STAR);
        // LEFT and RIGHT change the volume: two LEFTs give 3, and three RIGHTs from there give
        // only 5. Once FIRE turns the sound on, LEFT leaves the volume at 5.
        Safari.press(Safari.DOWN, Safari.DOWN, Safari.LEFT, Safari.LEFT);
        assertEquals(3, this.game.canvas.volume);
        Safari.press(Safari.RIGHT, Safari.RIGHT, Safari.RIGHT);
        assertEquals(5, this.game.canvas.volume);
        Safari.press(Safari.FIRE);
        assertEquals(1, this.game.soundState);
        assertTrue(Safari.screen(this.game).indexOf("|Sound Off|") > 0);
        Safari.press(Safari.LEFT);
        assertEquals(5, this.game.canvas.volume);
        Safari.press(Safari.FIRE);
        assertEquals(0, this.game.soundState);
    }

    @Test
    public void instructionsAndAboutTurnPagesAndGoBack() throws Exception
    {
        this.game = Safari.toMenu(Safari.STAR);
        Safari.press(Safari.DOWN, Safari.FIRE);
        Safari.await(21);
        assertTrue(Safari.screen(this.game).indexOf("|You are armed with a|") > 0);
        // Two DOWNs scroll the instruction text so that one line leaves the screen and another
        // enters; two UPs bring the first page back.
        Safari.press(Safari.DOWN, Safari.DOWN);
        String page = Safari.screen(this.game);
        assertTrue(page.indexOf("|between gun and camera).|") < 0 && page.indexOf("|(press 5 in camera mode)|") > 0);
        Safari.press(Safari.UP, Safari.UP);
        assertTrue(Safari.screen(this.game).indexOf("|You are armed with a|") > 0);
        Safari.press(Safari.POUND);
        Safari.await(2);
        Safari.press(Safari.DOWN, Safari.DOWN, Safari.DOWN, Safari.DOWN, Safari.FIRE);
        Safari.await(25);
        assertTrue(Safari.screen(this.game).indexOf("|Did you know that|") > 0);
        Safari.press(Safari.POUND);
        Safari.await(2);
    }

    @Test
    public void topScoreListsTheFiveBestInRankOrder() throws Exception
    {
        this.game = Safari.toMenu(Safari.STAR);
        // Six slots are set, but the screen lists only the first five.
        this.game.canvas.scores = new int[] {90, 70, 50, 30, 10, 5};
        Safari.press(Safari.DOWN, Safari.DOWN, Safari.DOWN, Safari.FIRE);
        Safari.await(23);
        assertEquals("Top Score|Rank|Score|1|90|2|70|3|50|4|30|5|10|Back(#)|", Safari.screen(this.game));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        this.game = Safari.toMenu(Safari.STAR);
        Safari.press(Safari.UP, Safari.FIRE);
        // Polls for up to about 5 s until the emulator's current MIDlet is no longer this game.
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == this.game; ++i)
        {
            Thread.sleep(100);
        }
        assertNotSame(this.game, MIDletBridge.getCurrentMIDlet());
        // Exit must also stop the loader, through destroyApp.
        assertFalse(this.game.loader.running);
    }
}
