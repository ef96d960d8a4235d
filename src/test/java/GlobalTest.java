/*
 * Runs stubs/ScoreServer.java as a separate Java process on a free local port and makes it the
 * HTTP proxy, so requests to the game's score host reach it. Each test drives the game either
 * through a finished game to the result form and Submit, or through the menu to the Global
 * Scorecard. It then checks the alert, the server's stored entries or the screen text. A test can
 * point the proxy at an unused or silent port to check failure and waiting.
 */
import static org.junit.Assert.*;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Scanner;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The result form's Submit and the Global Scorecard, against the score server's stand-in. */
public class GlobalTest
{
    private BigGameSafari2 game;
    private Process server;

    /**
     * Binding port 0 lets the OS pick a free port; the socket is then closed so the server can
     * bind that port.
     */
    private static int freePort() throws Exception
    {
        final ServerSocket socket = new ServerSocket(0);
        final int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Starts stubs/ScoreServer.java and points the game's HTTP at it, as the README does. */
    @Before
    public void startServer() throws Exception
    {
        final int port = freePort();
        // Runs the source file directly with the JVM the tests use, and inheritIO mixes the
        // server's output into the test output.
        this.server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", String.valueOf(port)).inheritIO().start();
        // Tries up to 300 times, 100 ms apart (about 30 s), until the server accepts a connection;
        // if it never does, the loop just ends.
        for (int i = 0; i < 300; ++i)
        {
            try
            {
                new Socket("127.0.0.1", port).close();
                break;
            }
            catch (Exception notYet)
            {
                Thread.sleep(100);
            }
        }
        // HTTP requests that honour these properties go to the local server, whatever host their
        // URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void stop()
    {
        // Stops the game's loader thread before it kills the server process.
        this.game.destroyApp(true);
        this.server.destroy();
    }

    private static String get(final String pathAndQuery) throws Exception
    {
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://www.kestrelgames.example/backend/" + pathAndQuery).openConnection();
        final Scanner in = new Scanner(connection.getInputStream(), "UTF-8");
        // \A matches only at the start of input, so next() returns the whole body.
        final String body = in.useDelimiter("\\A").next();
        in.close();
        return body;
    }

    /** After a game with the given score: Yes(*), a name and email, OK, the first country. */
    private void toResultForm(final int score, final String name) throws Exception
    {
        this.game = Safari.toMenu(Safari.POUND);
        Safari.play();
        Safari.timeUp(this.game, score);
        Safari.press(Safari.STAR);
        this.game.form.nameField.setString(name);
        this.game.form.emailField.setString("player@example.com");
        Safari.command(this.game.form.okCommand);
        // The await calls check each state on the way: 99999 after OK, 11 once FIRE picks the
        // first country, and 2 after Submit.
        Safari.await(99999);
        Safari.press(Safari.FIRE);
        Safari.await(11);
        Safari.command(this.game.resultForm.submitCommand);
        Safari.await(2);
        // The alert comes from the submit thread, so this polls for up to about 10 s.
        for (int i = 0; i < 100 && !(this.game.display.getCurrent() instanceof Alert); ++i)
        {
            Thread.sleep(100);
        }
    }

    @Test
    public void submitSendsTheEntryAndShowsTheReply() throws Exception
    {
        this.toResultForm(120, "J\u00f6rg");
        assertEquals("Score 120 received. Thank you!", ((Alert) this.game.display.getCurrent()).getString());
        // The server lists the stored name with a Unicode escape and shows the empty second place
        // as -.
        assertTrue(get("globalhighscore1.asp?game=BigGameSafari2&name=&email=").startsWith("1 J\\u00f6rg 120 Algeria~~2 -~~"));
    }

    @Test
    public void globalScorecardListsTheTenBestAndScrolls() throws Exception
    {
        // The first name goes in already percent-encoded, and the scorecard assert expects it
        // decoded; the scores run from 90 down to 40.
        final String[] names = {"Zo%C3%AB", "Ann", "Bo", "Cy", "Di", "Ed"};
        for (int i = 0; i < names.length; ++i)
        {
            get("submitscore.asp?game=BigGameSafari2&email=&country=Kenya&name=" + names[i] + "&score=" + (90 - 10 * i));
        }
        this.game = Safari.toMenu(Safari.POUND);
        // Four DOWNs from Start Game reach Global Scorecard (state 24); * then leads to state 255,
        // whose screen shows places 1 to 5.
        Safari.press(Safari.DOWN, Safari.DOWN, Safari.DOWN, Safari.DOWN, Safari.FIRE);
        Safari.await(24);
        Safari.press(Safari.STAR);
        Safari.await(255);
        assertEquals("Global Scorecard|1 Zo\u00eb 90 Kenya|2 Ann 80 Kenya|3 Bo 70 Kenya|4 Cy 60 Kenya|5 Di 50 Kenya|Back(#)|", Safari.screen(this.game));
        // Six DOWNs show places 6 to 10, with empty places as -, and one UP then moves back a
        // single place.
        Safari.press(Safari.DOWN, Safari.DOWN, Safari.DOWN, Safari.DOWN, Safari.DOWN, Safari.DOWN);
        assertEquals("Global Scorecard|6 Ed 40 Kenya|7 -|8 -|9 -|10 -|Back(#)|", Safari.screen(this.game));
        Safari.press(Safari.UP);
        assertTrue(Safari.screen(this.game).startsWith("Global Scorecard|5 Di 50 Kenya|"));
        Safari.press(Safari.POUND);
        Safari.await(2);
    }

    @Test
    public void withNoServerScorecardAndSubmitReturnToTheMenu() throws Exception
    {
        // Points the proxy at a port with no listener, so the submission fails.
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        this.toResultForm(50, "Ann");
        assertEquals("The submission failed.", ((Alert) this.game.display.getCurrent()).getString());
        Safari.command(Alert.DISMISS_COMMAND);
        assertSame(this.game.canvas, this.game.display.getCurrent());
        Safari.await(2);
        // The menu keeps its selection. Four DOWNs from Start Game reach the scorecard, which
        // falls back to state 2 with no server, and one more DOWN reaches state 25.
        Safari.press(Safari.DOWN, Safari.DOWN, Safari.DOWN, Safari.DOWN, Safari.FIRE);
        Safari.await(24);
        Safari.press(Safari.STAR);
        Safari.await(2);
        assertSame(this.game.canvas, this.game.display.getCurrent());
        Safari.press(Safari.DOWN, Safari.FIRE);
        Safari.await(25);
    }

    @Test
    public void keysStillWorkWhileTheServerKeepsTheScorecardWaiting() throws Exception
    {
        // This socket is bound, but the test never accepts or answers it, so the scorecard request
        // waits; # must still return to the menu meanwhile.
        final ServerSocket silent = new ServerSocket(0);
        System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
        this.game = Safari.toMenu(Safari.POUND);
        Safari.press(Safari.DOWN, Safari.DOWN, Safari.DOWN, Safari.DOWN, Safari.FIRE);
        Safari.await(24);
        Safari.press(Safari.STAR, Safari.POUND);
        Safari.await(2);
        // Closing the socket releases the waiting request.
        silent.close();
    }
}
