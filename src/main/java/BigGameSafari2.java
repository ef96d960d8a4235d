/*
 * Sets up the shared objects that every screen reaches through this MIDlet: the display, the small
 * proportional font, the two text helpers, the screen size, both canvases and both forms. Screens
 * are switched by writing the static state and calling display.setCurrent. A single Loader thread,
 * started at launch, keeps the screens ticking until destroyApp clears its running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class BigGameSafari2 extends MIDlet
{
    /**
     * Global screen state shared by every screen: startApp sets it to 0, and PlayCanvas and both
     * forms overwrite it to hand control back to the menu canvas.
     */
    static int state;
    Display display;
    SafariCanvas canvas;
    PlayCanvas gameCanvas;
    Font font;
    int width;
    int height;
    FontHelper fontHelper;
    FontHelper arrowFont;
    int soundState;
    ScoreForm form;
    ResultForm resultForm;
    Loader loader;
    String extraInfo = "";
    
    /**
     * Creates the screens once, reads the saved scores back, and starts the loader on the loading
     * bar (state 0).
     */
    public void startApp()
    {
        // startApp runs again when the MIDlet resumes, so returning here keeps the screens, the
        // saved scores and the running loader instead of building a second set and a second
        // thread.
        if (this.canvas != null)
        {
            return;
        }
        this.display = Display.getDisplay(this);
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fontHelper = new FontHelper(this);
        this.arrowFont = new FontHelper(this);
        this.canvas = new SafariCanvas(this);
        // Full-screen mode is set before the size is read, so width and height cover the whole
        // screen; PlayCanvas places its figures and clamps the sight within them.
        this.canvas.setFullScreenMode(true);
        this.width = this.canvas.getWidth();
        this.height = this.canvas.getHeight();
        this.gameCanvas = new PlayCanvas(this);
        this.form = new ScoreForm(this);
        this.resultForm = new ResultForm(this);
        try
        {
            // The saved data is always record 1, as ScoreForm.save writes it; a failure here is
            // only logged, and the game then starts without restored scores.
            final RecordStore store = RecordStore.openRecordStore(ScoreForm.STORE, true);
            if (store.getNumRecords() > 0)
            {
                this.canvas.parseSaveData(new String(store.getRecord(1)));
            }
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        state = 0;
        this.display.setCurrent(this.canvas);
        this.loader = new Loader(this);
        new Thread(this.loader).start();
    }
    
    public void pauseApp()
    {
    }
    
    public void destroyApp(final boolean unconditional)
    {
        if (this.loader != null)
        {
            // The loader's loop ends after its current sleep once this flag is false.
            this.loader.running = false;
        }
    }
}
