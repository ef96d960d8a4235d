/*
 * Shows a finished game's result as three lines and sends it to the score server on Submit.
 * showScore must run first, because it stores the score and country that submit sends; the name
 * and email are read from ScoreForm.info at send time. Both commands set state 2. Submit then does
 * the network work on a new thread and shows the reply in an Alert that leads back to the menu
 * canvas, while Back goes there at once.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

/**
 * Shows the player's name, score and country (state 11), and submits them to the score server.
 */
public final class ResultForm extends Form implements CommandListener, Runnable
{
    private BigGameSafari2 game;
    final Command submitCommand = new Command("Submit", Command.OK, 1);
    final Command backCommand = new Command("Back", Command.BACK, 1);
    private int score;
    private String country;
    
    public ResultForm(BigGameSafari2 game)
    {
        super("Your Score");
        this.game = game;
        this.addCommand(this.submitCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }
    
    final void showScore(final int score, final String country)
    {
        this.score = score;
        this.country = country;
        // Clears the lines of the previous game, so repeated calls don't stack up.
        this.deleteAll();
        this.append(new StringItem("Name: ", this.game.form.info[0]));
        this.append(new StringItem("Score: ", String.valueOf(score)));
        this.append(new StringItem("Country: ", country));
    }
    
    public void commandAction(final Command command, final Displayable displayable)
    {
        // Both commands leave the form, so state 2 is set before either path runs.
        BigGameSafari2.state = 2;
        if (command == this.submitCommand)
        {
            new Thread(this).start();
            return;
        }
        this.game.display.setCurrent(this.game.canvas);
    }
    
    /** Submits away from the command's event, which must not wait on the network. */
    public void run()
    {
        final Alert alert = new Alert("Global Scorecard", this.submit(), null, AlertType.INFO);
        // FOREVER keeps the reply shown until it is dismissed, and the second setCurrent argument
        // is the screen shown after that.
        alert.setTimeout(Alert.FOREVER);
        this.game.display.setCurrent(alert, this.game.canvas);
    }
    
    /**
     * Sends the entry and reads the whole reply one byte at a time, as the scorecard is read.
     */
    private String submit()
    {
        HttpConnection connection = null;
        InputStream stream = null;
        try
        {
            // The name, email and country are escaped with SafariCanvas.encodeParam; the score is
            // a number and goes in as it is.
            connection = (HttpConnection) Connector.open("http://www.kestrelgames.example/backend/submitscore.asp?game=BigGameSafari2&name=" + SafariCanvas.encodeParam(this.game.form.info[0]) + "&email=" + SafariCanvas.encodeParam(this.game.form.info[1]) + "&country=" + SafariCanvas.encodeParam(this.country) + "&score=" + this.score);
            stream = connection.openInputStream();
            final StringBuffer reply = new StringBuffer();
            for (int read = stream.read(); read != -1; read = stream.read())
            {
                // Each byte becomes one char, so multi-byte characters in the reply are not
                // combined.
                reply.append((char) read);
            }
            return reply.toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // Any failure, from opening the connection to reading the reply, yields this fixed
            // text for the alert instead of an exception.
            return "The submission failed.";
        }
        finally
        {
            // Each close has its own guard, so a failure closing the stream still lets the
            // connection close; when the failure came early, the null references throw here and
            // are ignored.
            try
            {
                stream.close();
            }
            catch (Exception ex) { }
            try
            {
                connection.close();
            }
            catch (Exception ex) { }
        }
    }
}
