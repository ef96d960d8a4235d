/*
 * Collects the name and email on OK and keeps them in info for ResultForm, then hands back to the
 * menu canvas: state 99999 after OK, or state 2 with submitPending cleared after Back. save packs
 * the menu canvas's six player names and scores, extraInfo and the level into one string and
 * writes it as record 1, the record startApp reads.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

/**
 * Asks for the player's name and email before the country picker (state 99999), and keeps the
 * scores in the record store.
 */
public final class ScoreForm extends Form implements CommandListener
{
    static final String STORE = "BigGameSafari2";
    private BigGameSafari2 game;
    final TextField nameField = new TextField("Name", "", 20, TextField.ANY);
    final TextField emailField = new TextField("Email", "", 40, TextField.EMAILADDR);
    final Command okCommand = new Command("OK", Command.OK, 1);
    final Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * Index 0 holds the name and index 1 the email; both keep their earlier values until OK is
     * pressed.
     */
    String[] info = {"", ""};
    String country;
    
    public ScoreForm(BigGameSafari2 game)
    {
        super("Submit Score");
        this.game = game;
        this.append(this.nameField);
        this.append(this.emailField);
        this.addCommand(this.okCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }
    
    public void commandAction(final Command command, final Displayable displayable)
    {
        if (command == this.okCommand)
        {
            this.info[0] = this.nameField.getString();
            this.info[1] = this.emailField.getString();
            BigGameSafari2.state = 99999;
        }
        else
        {
            this.game.canvas.submitPending = false;
            BigGameSafari2.state = 2;
        }
        this.game.display.setCurrent(this.game.canvas);
    }
    
    /**
     * Writes the six names and scores, extraInfo and the level as one record, in the format that
     * SafariCanvas.parseSaveData reads.
     */
    final void save()
    {
        final SafariCanvas canvas = this.game.canvas;
        // Twelve markers, two for each entry: entry i puts marker 2i after its name and marker 2i
        // + 1 after its score, so entry 0 reads name@score/ and entry 5 reads name&score$.
        final String markers = "@/*~^()!#%&$";
        final StringBuffer data = new StringBuffer();
        for (int i = 0; i < 6; ++i)
        {
            data.append(canvas.playerInfo[i]).append(markers.charAt(2 * i)).append(canvas.scores[i]).append(markers.charAt(2 * i + 1));
        }
        // getBytes uses the platform's default encoding, and startApp decodes the record with new
        // String in the same way.
        final byte[] bytes = data.append(this.game.extraInfo).append(canvas.level).toString().getBytes();
        try
        {
            final RecordStore store = RecordStore.openRecordStore(STORE, true);
            // The first save adds the record, which gets id 1 in a new store; later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(bytes, 0, bytes.length);
            }
            else
            {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
