import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the game in MicroEmulator's headless mode, as a player would, and presses its keys. */
final class Safari
{
    /**
     * Arrows and fire are the negative codes MicroEmulator gives for them; 42 and 35 are the
     * character codes of '*' and '#'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;

    static
    {
        // MicroEmulator keeps its settings and file record stores under user.home: a new one a JVM.
        final File home = new File("target/home-" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
    }

    /** Starts the MIDlet from scratch, its record stores in memory unless "--rms file" is given. */
    static BigGameSafari2 start(final String... options) throws Exception
    {
        // Lets a MIDlet destroyed just before finish the paints it had asked for.
        Thread.sleep(500);
        // The caller's options go first, then the class-loader flag, with the MIDlet class name
        // last.
        final String[] args = new String[options.length + 2];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--usesystemclassloader";
        args[options.length + 1] = "BigGameSafari2";
        Headless.main(args);
        return (BigGameSafari2) MIDletBridge.getCurrentMIDlet();
    }

    /** From the start through the sound prompt (Yes or No) and the intro to the main menu. */
    static BigGameSafari2 toMenu(final int soundKey, final String... options) throws Exception
    {
        final BigGameSafari2 game = start(options);
        await(101);
        press(soundKey);
        await(1);
        press(FIRE);
        await(2);
        return game;
    }

    /** From the main menu, with "Start Game" or "Play Again" selected, through the story into play. */
    static void play() throws InterruptedException
    {
        press(FIRE);
        await(20);
        press(POUND);
        await(10);
    }

    /** Ends the game on time with the given score: the submit prompt follows. */
    static void timeUp(final BigGameSafari2 game, final int score) throws InterruptedException
    {
        // The score is set before the countdown so the end of the game carries it; state 13 is the
        // submit prompt.
        game.gameCanvas.score = score;
        game.gameCanvas.countdown = 1;
        await(13);
    }

    static void press(final int... keys) throws InterruptedException
    {
        for (int i = 0; i < keys.length; ++i)
        {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keys[i]);
            // Gives the game time to take each key before the next one is sent.
            Thread.sleep(150);
        }
    }

    /** Fires a command of the screen shown, as its soft key in MicroEmulator's window does. */
    static void command(final Command command) throws InterruptedException
    {
        final DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.commandAction(command, display.getCurrent());
        Thread.sleep(150);
    }

    static void await(final int state) throws InterruptedException
    {
        // Polls every 50 ms for at most 200 rounds, about 10 s, then waits 200 ms more so the new
        // state can run. The assertion fails if the state never came.
        for (int i = 0; i < 200 && BigGameSafari2.state != state; ++i)
        {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        assertEquals(state, BigGameSafari2.state);
    }

    /** The menu music's player, which the canvas keeps to itself. */
    static Player player(final BigGameSafari2 game) throws Exception
    {
        // getDeclaredField looks only at SafariCanvas itself, not at its superclasses.
        final Field field = SafariCanvas.class.getDeclaredField("player");
        field.setAccessible(true);
        return (Player) field.get(game.canvas);
    }

    /** The texts that one paint of the menu canvas draws, in order, each followed by '|'. */
    static String screen(final BigGameSafari2 game)
    {
        final StringBuffer texts = new StringBuffer();
        final Thread reader = Thread.currentThread();
        final FontHelper shown = game.fontHelper;
        game.fontHelper = new FontHelper(game)
        {
            public void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor)
            {
                // Counts only the texts drawn by this paint call, not those from the emulator's
                // own paint thread at the same time.
                if (Thread.currentThread() == reader)
                {
                    texts.append(text).append('|');
                }
                super.drawText(graphics, text, x, y, anchor);
            }
        };
        game.canvas.paint(Image.createImage(game.width, game.height).getGraphics());
        // Puts the real helper back so later paints are not recorded.
        game.fontHelper = shown;
        return texts.toString();
    }
}
