/*
 * Runs the menus, info screens, sound prompt, loading steps and score screens of a J2ME game as
 * one state machine keyed on the static BigGameSafari2.state. paint draws the screen for the
 * current state, and many cases also move to another state: they release and reload images, change
 * the state, or switch the Display to the game canvas or a form. keyPressed and handleSelect turn
 * key presses into selection changes and state changes. A MIDI player plays menu music while the
 * game's soundState is 0. Local high scores live in the parallel arrays playerInfo and scores,
 * which parseSaveData fills, and a background thread started from handleSelect fetches the global
 * scorecard over HTTP, parses it into scoreEntries and shows it in state 255.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements Runnable only so that handleSelect can run the global scorecard fetch on its own
 * thread in states 24 and 240.
 */
public final class SafariCanvas extends Canvas implements Runnable
{
    /**
     * Owning game object; it supplies the Display, the screen width and height, the fonts, the
     * game canvas and the forms that this canvas switches between.
     */
    private BigGameSafari2 game;
    private Image loadingImage;
    private Image introImage;
    private Image menuBackground;
    private Image soundIcon;
    private Image volumeOnIcon;
    private Image volumeOffIcon;
    private Image[] menuButtons;
    /**
     * Width in pixels of the red loading bar in state 0. It grows by 5 on each paint up to 120,
     * which still fits in a byte.
     */
    private byte loadProgress;
    /**
     * Menu music: one MIDI player built from /intro.mid. The constructor builds it, releaseImages
     * closes it and loadResources builds a new one; volumeControl belongs to the player created
     * last.
     */
    private InputStream midiStream;
    private Player player;
    private VolumeControl volumeControl;
    /**
     * Volume step from 0 to 5. The player level is volume * 20, so it ranges over 0..100, and the
     * menu's volume bar shows 5 * volume pixels of the full icon.
     */
    int volume = 5;
    /**
     * Rows for the country picker, one per initial letter A to Z, so there are 26 rows and
     * letterIndex runs 0..25. Every row ends with "other", so no row is empty and itemIndex 0 is
     * always valid.
     */
    private String[][] countries;
    /**
     * Row in countries that the picker shows; changing it always resets itemIndex to 0, which
     * keeps itemIndex inside the new, possibly shorter, row.
     */
    private int letterIndex;
    private int itemIndex;
    /**
     * Cycles through 0..2 on up and down in state 7777, wrapping at both ends.
     */
    private int optionIndex;
    /**
     * Highlighted main-menu row (state 2), an index into menuItems that wraps at both ends.
     */
    private int menuSelection;
    /**
     * Page that drawPagedText shows, 1-based once drawPagedText has clamped it. Up and down change
     * it without bounds, the next paint clamps it, and handleSelect resets it to 0.
     */
    public int currentPage;
    private int pageCount;
    /**
     * Highlighted row of the pause menu (state 100), an index into pauseItems.
     */
    private int pauseSelection;
    /**
     * handleSelect compares the text of slots 0 and 2 to decide what the Start and Sound items do,
     * and paint draws slots 1, 3, 4 and 5 as screen titles, so changing these strings changes
     * behaviour. Slot 0 is switched between Start Game, Continue and Play Again.
     */
    private String[] menuItems = {"Start Game", "Instructions", "Sound On", "Top Score", "Global Scorecard", "About Kestrel Games", "Exit"};
    private String[] pauseItems = {"Continue", "New Game", "Main Menu", "Exit"};
    /**
     * Set to 2 just before the game canvas is shown and to 0 when the game returns to this canvas.
     */
    int nextScreen;
    private HttpConnection connection;
    private String requestUrl;
    /**
     * Raw reply of the scorecard request; parseScores consumes it by cutting entries off its
     * front.
     */
    private String responseBody;
    private String playerName;
    private String playerEmail;
    /**
     * maxEntries caps the global list at ten; rawScoreEntries holds each reply segment still
     * escaped, and scoreEntries holds the decoded text that state 255 shows.
     */
    private int maxEntries;
    private String[] rawScoreEntries;
    private String[] scoreEntries;
    /**
     * Lines of the current info screen; paint rebuilds them and passes them to drawPagedText.
     */
    String[] textLines;
    /**
     * First global entry shown in state 255, kept in 0..5 so that the five visible rows reach
     * entry 9 at most.
     */
    private int scrollOffset;
    /**
     * Set when the player chose to submit (star in states 11 or 13) and cleared on declining; the
     * country picker reads it to choose between the result form and the menu.
     */
    boolean submitPending;
    /**
     * Set by state 15 so that state 20 skips the story and goes straight back to the game canvas;
     * New Game and Play Again clear it.
     */
    private boolean continued;
    /**
     * Local high-score table, in parallel with scores: slots 0..4 are the five ranked entries
     * shown in state 23, and slot 5 holds the last game's country.
     */
    String[] playerInfo;
    /**
     * Scores matching playerInfo; slot 5 always receives the last game's score before any save
     * check.
     */
    int[] scores;
    /**
     * Set from the final digit of the save string.
     */
    int level;
    
    public SafariCanvas(BigGameSafari2 game)
    {
    	// Placeholder names and zero scores stand in the table until parseSaveData fills it.
    	this.playerInfo = new String[] {"A", "B", "C", "D", "E", "F"};
    	this.scores = new int[] {0, 0, 0, 0, 0, 0};
        this.game = game;
        this.countries = new String[][] { { "Algeria", "Argentina", "Armenia", "Australia", "Austria", "Azerbaijan", "other" }, { "Bahrain", "Bangladesh", "Belgium", "Bolivia", "Bosnia", "Botswana", "Brazil", "Brunei", "Bulgaria", "other" }, { "Cambodia", "Canada", "Chile", "China", "Colombia", "Croatia", "Cuba", "Cyprus", "Czech Republic", "other" }, { "Denmark", "other" }, { "Ecuador", "Egypt", "Estonia", "Ethiopia", "other" }, { "Finland", "France", "other" }, { "Germany", "Ghana", "Greece", "other" }, { "Hong Kong", "Hungary", "other" }, { "India", "Indonesia", "Iran", "Ireland", "Israel", "Italy", "other" }, { "Jamaica", "Japan", "Jordan", "other" }, { "Kazakhstan", "Kenya", "Kuwait", "other" }, { "Latvia", "Lebanon", "Libya", "Lithuania", "other" }, { "Macao", "Macedonia", "Malaysia", "Mauritius", "Mexico", "Morocco", "other" }, { "Namibia", "Nepal", "Netherlands", "New Zealand", "Nigeria", "Norway", "other" }, { "Oman", "other" }, { "Pakistan", "Paraguay", "Peru", "Philippines", "Poland", "Portugal", "other" }, { "Qatar", "other" }, { "Romania", "Russia", "other" }, { "Saudi Arabia", "Serbia", "Singapore", "Slovakia", "Slovenia", "South Africa", "Spain", "Sri Lanka", "Sweden", "Switzerland", "Syria", "other" }, { "Taiwan", "Tanzania", "Thailand", "Turkey", "other" }, { "Uganda", "Ukraine", "United Arab Emirates", "United Kingdom", "United States", "Uruguay", "other" }, { "Venezuela", "Vietnam", "other" }, { "other" }, { "other" }, { "Yemen", "other" }, { "Zambia", "Zimbabwe", "other" } };
        // Only the intro-stage images and the music load here. The menu background, buttons and
        // volume icons stay null until loadResources runs in state 11112, which is why the menu
        // states come after it.
        try
        {
            this.loadingImage = Image.createImage("/loading.png");
            this.introImage = Image.createImage("/intro.png");
            this.soundIcon = Image.createImage("/sound.png");
            this.midiStream = this.getClass().getResourceAsStream("/intro.mid");
            this.player = Manager.createPlayer(this.midiStream, "audio/midi");
            this.player.prefetch();
            this.player.realize();
            this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            // Applies the current volume step at once, so with the default of 5 the player starts
            // at level 100.
            this.volumeControl.setLevel(volume * 20);
        }
        catch (Exception ex)
        {
            // A failure is only printed, and any field not yet assigned keeps its null value.
            ex.printStackTrace();
        }
    }
    
    /**
     * Closes the player and drops it and the image references so the memory can be reclaimed. The
     * canvas must call loadResources before anything draws or plays them again.
     */
    public final void releaseImages()
    {
        this.loadingImage = null;
        this.introImage = null;
        this.menuBackground = null;
        this.midiStream = null;
        if (this.player != null)
        {
            this.player.close();
        }
        this.player = null;
        this.soundIcon = null;
        this.volumeOnIcon = null;
        this.volumeOffIcon = null;
        this.menuButtons = null;
        System.gc();
    }
    
    private void loadResources()
    {
        // Loads the game canvas first. ready is set even when load threw; that failure is only
        // printed.
        final PlayCanvas gameCanvas = this.game.gameCanvas;
        try
        {
            gameCanvas.load();
        }
        catch (Exception ex)
        {
            System.out.println("Error in image loading" + ex);
        }
        gameCanvas.ready = true;
        try
        {
            // There are two button images: index 0 is the normal button and index 1 the
            // highlighted one, as the menu painting picks them.
            this.menuButtons = new Image[2];
            for (int i = 0; i < this.menuButtons.length; ++i)
            {
                this.menuButtons[i] = Image.createImage("/mbtn" + i + ".png");
            }
            this.volumeOnIcon = Image.createImage("/vol1.png");
            this.volumeOffIcon = Image.createImage("/vol0.png");
            // A new player is created because releaseImages closed the previous one; the current
            // volume step carries over through volume.
            this.midiStream = this.getClass().getResourceAsStream("/intro.mid");
            this.player = Manager.createPlayer(this.midiStream, "audio/midi");
            this.player.prefetch();
            this.player.realize();
            this.volumeControl = (VolumeControl) this.player.getControl("VolumeControl");
            this.volumeControl.setLevel(volume * 20);
            this.menuBackground = Image.createImage("/menubg.png");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public final void paint(final Graphics graphics)
    {
        graphics.setFont(this.game.font);
        graphics.setColor(0, 0, 0);
        // Each frame starts by clearing a fixed 320 by 320 area to black, and the case for the
        // current state then draws over it.
        graphics.fillRect(0, 0, 320, 320);
        // Several cases change the state, reload assets or switch the Display from inside paint,
        // so a transition happens on the repaint that reaches its case, and the next repaint shows
        // the result.
        switch (BigGameSafari2.state)
        {
            // Loading splash: loadProgress grows by 5 on each paint, so after 24 paints the bar
            // fills its 120-pixel frame and the sound prompt (state 101) follows. The bar only
            // advances while something keeps repainting.
            case 0:
            	graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.game.width, 320);
                // Anchor 3 is HCENTER | VCENTER, which centres the loading image on the screen.
                graphics.drawImage(this.loadingImage, this.game.width / 2, this.game.height / 2, 3);
                graphics.setColor(255, 255, 255);
                graphics.fillRect(this.game.width / 2 - 60, this.game.height - 20, 120, 10);
                graphics.setColor(255, 0, 0);
                graphics.fillRect(this.game.width / 2 - 60, this.game.height - 20, this.loadProgress, 10);
                graphics.setColor(0, 0, 0);
                graphics.drawRect(this.game.width / 2 - 60, this.game.height - 20, 120, 10);
                this.loadProgress += 5; 
                if (this.loadProgress >= 120)
                {
                    this.loadProgress = 0;
                    BigGameSafari2.state = 101;
                    break;
                }
                break;
            // Intro picture, with music while sound is on; FIRE moves on to state 11112.
            case 1:
                if (this.game.soundState == 0) {
                    try
                    {
                        this.player.start();
                    }
                    catch (Exception ex) { }
                }
                graphics.drawImage(this.introImage, 0, 0, 20);
                break;
            // Background only; FIRE moves from here to the submit prompt, state 13.
            case 9:
            	graphics.drawImage(this.menuBackground, 0, 0, 20);
                break;
            // Leaves the intro: the music stops, the intro assets are dropped and the menu assets
            // are loaded, and the main menu (state 2) is painted next.
            case 11112:
                if (this.game.soundState == 0) {
                    try
                    {
                        this.player.stop();
                    }
                    catch (Exception ex) { }
                }
                this.loadProgress = 0;
                this.releaseImages();
                this.loadResources();
                BigGameSafari2.state = 2;
                break;
            // Submit prompt: the left soft key or star sets submitPending and opens the entry
            // form, while the right soft key or pound clears it and returns to the menu.
            case 13:
            	graphics.setColor(0, 0, 0);
            	graphics.fillRect(0, 0, this.game.width, this.game.height);
                graphics.drawImage(this.menuBackground, 0, 0, 20);
                this.textLines = new String[] {
                "Submit your score",
        		"to compete with",
        		"gamers from all", 
        		"around the globe", 
        		"(This feature", 
        		"will depend on", 
        		"carrier networks", 
        		"and handset", 
        		"compatibility.)"
                };
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, this.game.height - 15, this.game.width, 15);
                this.game.fontHelper.setStyle(1);
                this.game.fontHelper.drawText(graphics, "Yes(*)", 5, this.game.height - 15 + 1, 20);
                this.game.fontHelper.drawText(graphics, "No(#)", this.game.width - 5, this.game.height - 15 + 1, 24);
                // Nine lines per page fit the nine-line message onto a single page, so no arrow
                // hints appear.
                this.drawPagedText(graphics, this.textLines, this.game.width / 2, 40, 9, 15, 2);
                break;
            // Back from the game to resume it: the assets are reloaded, the first item becomes
            // Continue, and continued is set so that the story is skipped next time.
            case 15:
                this.drawLoading(graphics);
                this.releaseImages();
                this.loadResources();
                this.menuItems[0] = "Continue";
                continued = true;
                this.pauseSelection = 0;
                BigGameSafari2.state = 2;
                this.nextScreen = 0;
                this.game.display.setCurrent(this.game.canvas);
                break;
            // Game over with a submit prompt: the last score goes to slot 5, and the country and
            // table are saved when the score reaches one of the ranked scores; then the submit
            // prompt (13) appears.
            case 16:
                this.drawLoading(graphics);
                this.releaseImages();
                this.loadResources();
                this.menuItems[0] = "Play Again";
                this.scores[5] = this.game.gameCanvas.score;
                // Passes when the score ties or beats at least one of the five ranked scores. For
                // example, with ranked scores 50, 40, 30, 20 and 10, a score of 10 passes and a
                // score of 9 does not.
                if (this.game.gameCanvas.score >= this.scores[0] || this.game.gameCanvas.score >= this.scores[1] || this.game.gameCanvas.score >= this.scores[2] || this.game.gameCanvas.score >= this.scores[3] || this.game.gameCanvas.score >= this.scores[4])
                {
                    this.scores[5] = this.game.gameCanvas.score;
                    this.playerInfo[5] = this.game.form.country;
                    this.game.form.save();
                }
                BigGameSafari2.state = 13;
                this.nextScreen = 0;
                this.game.display.setCurrent(this.game.canvas);
                break;
            // Same score handling as state 16, but returns to the main menu instead of the submit
            // prompt.
            case 17:
                this.drawLoading(graphics);
                this.releaseImages();
                this.loadResources();
                this.menuItems[0] = "Play Again";
                this.scores[5] = this.game.gameCanvas.score;
                if (this.game.gameCanvas.score >= this.scores[0] || this.game.gameCanvas.score >= this.scores[1] || this.game.gameCanvas.score >= this.scores[2] || this.game.gameCanvas.score >= this.scores[3] || this.game.gameCanvas.score >= this.scores[4])
                {
                    this.scores[5] = this.game.gameCanvas.score;
                    this.playerInfo[5] = this.game.form.country;
                    this.game.form.save();
                }
                BigGameSafari2.state = 2;
                this.nextScreen = 0;
                this.game.display.setCurrent(this.game.canvas);
                break;
            // Back from the game with Continue as the first item, then the submit prompt, without
            // any score check.
            case 18:
                this.drawLoading(graphics);
                this.releaseImages();
                this.loadResources();
                this.menuItems[0] = "Continue";
                this.nextScreen = 0;
                BigGameSafari2.state = 13;
                this.game.display.setCurrent(this.game.canvas);
                break;
            // Back from the game with Play Again as the first item, then the submit prompt,
            // without any score check.
            case 19:
                this.drawLoading(graphics);
                this.releaseImages();
                this.loadResources();
                this.menuItems[0] = "Play Again";
                this.nextScreen = 0;
                BigGameSafari2.state = 13;
                this.game.display.setCurrent(this.game.canvas);
                break;
            // Story screen before a new game: FIRE, the left soft key or pound leads to state
            // 7778, which starts play.
            case 20:
            	if (!continued) {
                if (this.game.soundState == 0) {
                    try
                    {
                        this.player.start();
                    }
                    catch (Exception ex) { }
                }
                graphics.drawImage(this.menuBackground, 0, 0, 20);
                this.textLines = new String[] {
                "Your past exploits",
                "in the previous",
                "Safari Season have",
                "gained you a permanent",
                "position as the Chief",
                "Photographer for the",
                "International Geographic",
                "magazine. With your",
                "trusty camera in",
                "hand and a high",
                "powered rifle slung",
                "over your shoulders,",
                "your mission is to",
                "penetrate the deepest",
                "jungles and grasslands",
                "for a set of perfect",
                "photographs of the",
                "elusive wildlife to",
                "be found. However,",
                "beware the band of",
                "greedy poachers that",
                "you will come across,",
                "use your rifle to",
                "give them what they",
                "deserve."            
                };
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, this.game.height - 15, this.game.width, 15);
                this.game.fontHelper.setStyle(1);
                this.game.fontHelper.drawText(graphics, "Next(#)", this.game.width - 5, this.game.height - 15 + 1, 24);
                // At ten lines per page the 25 story lines make three pages, and page 3 holds the
                // last five lines.
                this.drawPagedText(graphics, this.textLines, this.game.width / 2, 40, 10, 14, 2);
            	} else {
                    // With continued set, the story is skipped and the game canvas is shown
                    // straight away.
                    this.nextScreen = 2;
                    this.game.display.setCurrent(this.game.gameCanvas);
            	}
                break;
            // Main menu: one button every 22 pixels from y 40, drawn with anchor 17 (TOP |
            // HCENTER); the selected row uses the highlighted image.
            case 2:
                if (this.game.soundState == 0) {
                    try
                    {
                        this.player.start();
                    }
                    catch (Exception ex) { }
                }
                graphics.drawImage(this.menuBackground, 0, 0, 20);
                for (int i = 0; i < this.menuItems.length; ++i)
                {
                    if (i != this.menuSelection)
                    {
                        graphics.drawImage(this.menuButtons[0], this.game.width / 2, 40 + i * 22, 17);
                    }
                    else
                    {
                        graphics.drawImage(this.menuButtons[1], this.game.width / 2, 40 + i * 22, 17);
                    }
                    this.game.fontHelper.setStyle(2);
                    this.game.fontHelper.drawText(graphics, this.menuItems[i], this.game.width / 2, 40 + i * 22 + 3, 17);
                }
                // While sound is on and the Sound item is selected, a volume bar appears. The off
                // icon is drawn in full, then the on icon is clipped to 5 * volume pixels, so
                // volume 3 shows 15 pixels of it. The clip is reset afterwards so that later
                // drawing is not cut off.
                if (this.game.soundState == 0 && this.menuSelection == 2)
                {
                    graphics.drawImage(this.volumeOffIcon, this.game.width / 2 + 32, 40 + 22 * this.menuSelection, 20);
                    graphics.setClip(this.game.width / 2 + 32 + 9, 40 + 22 * this.menuSelection + 1, 5 * volume, 15);
                    graphics.drawImage(this.volumeOnIcon, this.game.width / 2 + 32 + 9, 40 + 22 * this.menuSelection + 1, 20);
                    graphics.setClip(0, 0, 320, 320);
                }
                break;
            // Pause menu, laid out like the main menu but with pauseItems.
            case 100:
                graphics.drawImage(this.menuBackground, 0, 0, 20);
                for (int i = 0; i < this.pauseItems.length; ++i)
                {
                    graphics.drawImage(this.menuButtons[i == this.pauseSelection ? 1 : 0], this.game.width / 2, 40 + i * 22, 17);
                    this.game.fontHelper.setStyle(2);
                    this.game.fontHelper.drawText(graphics, this.pauseItems[i], this.game.width / 2, 40 + i * 22 + 3, 17);
                }
                break;
            case 99999:
                // The country picker: left and right change the letter, up and down the country.
                graphics.drawImage(this.menuBackground, 0, 0, 20);
                // The single highlighted button carries the current country name.
                graphics.drawImage(this.menuButtons[1], this.game.width / 2, 40, 17);
                this.game.fontHelper.setStyle(2);
                this.game.fontHelper.drawText(graphics, this.countries[this.letterIndex][this.itemIndex], this.game.width / 2, 40 + 3, 17);
                break;
            // Instructions: at five lines per page starting at y 70, the ten lines make two pages
            // that up and down flip between.
            case 21:
                if (this.game.soundState == 0) {
                    try
                    {
                        this.player.start();
                    }
                    catch (Exception ex) { }
                }
                graphics.drawImage(this.menuBackground, 0, 0, 20);
                this.game.fontHelper.setStyle(2);
                graphics.drawImage(this.menuButtons[1], this.game.width / 2, 40, 17);
                this.game.fontHelper.drawText(graphics, this.menuItems[1], this.game.width / 2, 40 + 3, 17);
                this.textLines = new String[] {
                "You are armed with a",
                "gun as well as a camera",
                "(use 0 key to toggle",
                "between gun and camera).",
                "Use your mobile keypad",
                "to navigate and shoot",
                "down poachers (press 5",
                "in gun mode) and take",
                "pictures of animals",
                "(press 5 in camera mode)"
                };
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, this.game.height - 15, this.game.width, 15);
                this.game.fontHelper.setStyle(1);
                this.game.fontHelper.drawText(graphics, "Back(#)", this.game.width, this.game.height - 15 + 1, 24);
                this.drawPagedText(graphics, this.textLines, this.game.width / 2, 40 + 30, 5, 15, 2);
                break;
            // Top scores: one row per ranked slot. The loop stops at length - 1, so slot 5, the
            // last game, is not listed. Rows start at y 85 and step 20 pixels, with the headers 20
            // pixels above them.
            case 23:
                if (this.game.soundState == 0) {
                    try
                    {
                        this.player.start();
                    }
                    catch (Exception ex) { }
                }
                graphics.drawImage(this.menuBackground, 0, 0, 20);
                this.game.fontHelper.setStyle(2);
                graphics.drawImage(this.menuButtons[1], this.game.width / 2, 40, 17);
                this.game.fontHelper.drawText(graphics, this.menuItems[3], this.game.width / 2, 40 + 3, 17);
                int rowY = 45 + 40;
                this.game.fontHelper.setStyle(2);
                this.game.fontHelper.drawText(graphics, "Rank", 25, rowY - 20, 20);
                this.game.fontHelper.drawText(graphics, "Score", this.game.width / 2, rowY - 20, 20);
                for (int rank = 0; rank < this.scores.length - 1; ++rank)
                {
                    this.game.fontHelper.drawText(graphics, String.valueOf(rank + 1), 25, rowY + 3, 20);
                    this.game.fontHelper.drawText(graphics, String.valueOf(this.scores[rank]), this.game.width / 2, rowY + 3, 20);
                    graphics.setColor(0, 0, 0);
                    graphics.drawLine(10, rowY - 2, this.game.width - 10, rowY - 2);
                    rowY += 20;
                }
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, this.game.height - 15, this.game.width, 15);
                this.game.fontHelper.setStyle(1);
                this.game.fontHelper.drawText(graphics, "Back(#)", this.game.width, this.game.height - 15 + 1, 24);
                break;
            // Notice shown before the online fetch: the left soft key, star or FIRE goes through
            // handleSelect, which starts the fetch thread, and the right soft key or pound goes
            // back.
            case 24:
                if (this.game.soundState == 0) {
                    try
                    {
                        this.player.start();
                    }
                    catch (Exception ex) { }
                }
                graphics.drawImage(this.menuBackground, 0, 0, 20);
                this.game.fontHelper.setStyle(2);
                graphics.drawImage(this.menuButtons[1], this.game.width / 2, 40, 17);
                this.game.fontHelper.drawText(graphics, this.menuItems[4], this.game.width / 2, 40 + 3, 17);
                this.textLines = new String[] {
                "Retrieval of",
                "Global Scorecard",
                "will depend on", 
                "carrier networks", 
                "and handset", 
                "compatibility"
                };
                this.drawPagedText(graphics, this.textLines, this.game.width / 2, 40 + 30, 10, 15, 2);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, this.game.height - 15, this.game.width, 15);
                this.game.fontHelper.setStyle(1);
                this.game.fontHelper.drawText(graphics, "Continue(*)", 5, this.game.height - 15 + 1, 20);
                this.game.fontHelper.drawText(graphics, "Back(#)", this.game.width - 5, this.game.height - 15 + 1, 24);
                break;
            // About screen: five lines per page, with Back on the right soft key or pound.
            case 25:
                graphics.drawImage(this.menuBackground, 0, 0, 20);
                this.game.fontHelper.setStyle(2);
                graphics.drawImage(this.menuButtons[1], this.game.width / 2, 40, 17);
                this.game.fontHelper.drawText(graphics, this.menuItems[5], this.game.width / 2, 40 + 3, 17);
                this.textLines = new String[] {
                "Did you know that",
                "Fugu is a fatal",
                "delicacy? Now",
                "experience the same",
                "heart pounding but",
                "yet deliciously",
                "prepared menu of games",
                "@ www.kestrelgames.example.",
                "What are you waiting",
                "for? Get Hooked!"
                };
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, this.game.height - 15, this.game.width, 15);
                this.game.fontHelper.setStyle(1);
                this.game.fontHelper.drawText(graphics, "Back(#)", this.game.width, this.game.height - 15 + 1, 24);
                this.drawPagedText(graphics, this.textLines, this.game.width / 2, 40 + 35, 5, 15, 2);
                break;
            // Background only; select from here leads to the submit prompt, state 13.
            case 910:
                graphics.drawImage(this.menuBackground, 0, 0, 20);
                break;
            // Exit: stops the music, then calls destroyApp and notifyDestroyed, which tells the
            // platform that the MIDlet has finished.
            case 26:
                if (this.game.soundState == 0) {
                    try
                    {
                        this.player.stop();
                    }
                    catch (Exception ex) { }
                }
                this.game.destroyApp(false);
                this.game.notifyDestroyed();
                break;
            // Sound prompt: Yes goes to the intro with soundState unchanged, and No first sets
            // soundState to 1 and shows Sound Off.
            case 101:
                graphics.setColor(255, 255, 255);
                graphics.fillRect(0, 0, this.game.width, 320);
                graphics.drawImage(this.soundIcon, this.game.width / 2, this.game.height / 2, 3);
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, this.game.height - 15, this.game.width, 15);
                this.game.fontHelper.setStyle(1);
                this.game.fontHelper.drawText(graphics, "Yes(*)", 5, this.game.height - 15 + 1, 20);
                this.game.fontHelper.drawText(graphics, "No(#)", this.game.width - 5, this.game.height - 15 + 1, 24);
                break;
            case 999:
                this.drawLoading(graphics);
                break;
            // Starts play: draws the loading text, stops the music, counts one more load in the
            // loader, sets the game canvas countdown to 20 and shows the game canvas.
            case 7778:
            	graphics.setColor(0, 0, 0);
            	graphics.fillRect(0, 0, this.game.width, this.game.height);
                graphics.setColor(255, 255, 255);
            	graphics.drawString("LOADING...", this.game.width / 2, this.game.height / 2 - 15, 17);
                if (this.game.soundState == 0) {
                    try
                    {
                        this.player.stop();
                    }
                    catch (Exception ex) { }
                }
                ++this.game.loader.loadCount;
                this.game.gameCanvas.countdown = 20;
                this.nextScreen = 2;
                this.game.display.setCurrent(this.game.gameCanvas);
                break;
            // Global scorecard, filled by parseScores; up and down scroll it by one entry.
            case 255:
                if (this.game.soundState == 0) {
                    try
                    {
                        this.player.start();
                    }
                    catch (Exception ex) { }
                }
                graphics.drawImage(this.menuBackground, 0, 0, 20);
                this.game.fontHelper.setStyle(2);
                graphics.drawImage(this.menuButtons[1], this.game.width / 2, 40, 17);
                this.game.fontHelper.drawText(graphics, this.menuItems[4], this.game.width / 2, 40 + 3, 17);
                int entryY = 45 + 40;
                for (int entry = 0; entry < 5; ++entry)
                {
                    // Shows five entries starting at scrollOffset. The 0..5 scroll range is sized
                    // for 10 entries, so fewer parsed entries leave blank rows.
                    this.game.fontHelper.drawText(graphics, String.valueOf(this.scoreEntries[entry + this.scrollOffset]), 40, entryY + 3, 20);
                    graphics.setColor(0, 0, 0);
                    graphics.drawLine(30, entryY - 2, this.game.width - 30, entryY - 2);
                    entryY += 20;
                }
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, this.game.height - 15, this.game.width, 15);
                this.game.fontHelper.setStyle(1);
                this.game.fontHelper.drawText(graphics, "Back(#)", this.game.width - 5, this.game.height - 15 + 1, 24);
                this.game.arrowFont.setStyle(1);
                // The up hint appears once the list is scrolled down, and the down hint appears
                // while scrollOffset is below 5.
                if (this.scrollOffset > 0) {
                    this.game.arrowFont.drawText(graphics, "{", this.game.width / 2, this.game.height - 12, 17);
                }
                if (this.scrollOffset < 5) {
                    this.game.arrowFont.drawText(graphics, "}", this.game.width / 2, this.game.height - 12, 17);
                }
                break;
            // Back from the game with Play Again as the first item, then the background-only state
            // 910.
            case 9999:
                this.drawLoading(graphics);
                this.releaseImages();
                this.loadResources();
                this.menuItems[0] = "Play Again";
                this.nextScreen = 0;
                BigGameSafari2.state = 910;
                this.game.display.setCurrent(this.game.canvas);
                break;
        }
        // After every state has drawn, everything from y 240 down is blanked.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 240, 320, 100);
    }
    
    /**
     * Repaints the fixed 320 by 320 area. Transitions that live in paint only advance when this or
     * another repaint runs.
     */
    public final void refresh()
    {
        this.repaint(0, 0, 320, 320);
    }
    
    /**
     * Game actions are tried first. Keys that map to no handled action fall to default, where soft
     * keys, star and pound are matched by their raw codes. Most branches return early, so each
     * press has a single effect.
     */
    public final void keyPressed(final int keyCode)
    {
        switch (this.getGameAction(keyCode))
        {
            case UP:
                if (BigGameSafari2.state == 2)
                {
                    // At the top item the selection wraps to the last one: 0 + (7 - 1) = 6 for the
                    // seven menu items.
                    if (this.menuSelection <= 0)
                    {
                        this.menuSelection += this.menuItems.length - 1;
                        return;
                    }
                    --this.menuSelection;
                    return;
                }
                else if (BigGameSafari2.state == 100)
                {
                    if (this.pauseSelection <= 0)
                    {
                        this.pauseSelection += this.pauseItems.length - 1;
                        return;
                    }
                    --this.pauseSelection;
                    return;
                }
                else if (BigGameSafari2.state == 99999)
                {
                    if (this.itemIndex <= 0)
                    {
                        this.itemIndex += this.countries[this.letterIndex].length - 1;
                        return;
                    }
                    --this.itemIndex;
                    return;
                } else if (BigGameSafari2.state == 255)
                {
                    // Scrolls only while the offset is above 0; at 0 the press falls through to
                    // break.
                    if (this.scrollOffset > 0)
                    {
                        --this.scrollOffset;
                        return;
                    }
                }
                else if (BigGameSafari2.state == 7777)
                {
             	 	if (optionIndex > 0) { optionIndex--; } else { optionIndex = 2; }
              	 	return;
                }
                else if (BigGameSafari2.state == 20||BigGameSafari2.state == 21
                         ||BigGameSafari2.state == 25||BigGameSafari2.state == 213
                         ||BigGameSafari2.state == 214)
                {
             	 	// The page is not bounded here; drawPagedText clamps it to 1..pageCount on the
             	 	// next paint.
             	 	currentPage--; return;
                }
                break;
            case LEFT:
                if (BigGameSafari2.state == 99999)
                {
                    // The letter wraps from A (0) to Z (25) and back. itemIndex is reset so that
                    // it is valid in the new row.
                    if (this.letterIndex <= 0)
                    {
                        this.letterIndex += 25;
                        this.itemIndex = 0;
                        return;
                    }
                    --this.letterIndex;
                    this.itemIndex = 0;
                    return;
                }
                else if (BigGameSafari2.state == 2 && this.game.soundState == 0 && this.menuSelection == 2 && this.volume > 0)
                {
                    --this.volume;
                    this.volumeControl.setLevel(volume * 20);
                    return;
                }
                break;
            case RIGHT:
                if (BigGameSafari2.state == 99999)
                {
                    if (this.letterIndex >= 25)
                    {
                        this.letterIndex = 0;
                        this.itemIndex = 0;
                        return;
                    }
                    ++this.letterIndex;
                    this.itemIndex = 0;
                    return;
                }
                else if (BigGameSafari2.state == 2 && this.game.soundState == 0 && this.menuSelection == 2 && this.volume < 5)
                {
                    ++this.volume;
                    this.volumeControl.setLevel(volume * 20);
                    return;
                }
                break;
            case DOWN:
                if (BigGameSafari2.state == 2)
                {
                    if (this.menuSelection >= this.menuItems.length - 1)
                    {
                        this.menuSelection = 0;
                        return;
                    }
                    ++this.menuSelection;
                    return;
                }
                else if (BigGameSafari2.state == 100)
                {
                    if (this.pauseSelection >= this.pauseItems.length - 1)
                    {
                        this.pauseSelection = 0;
                        return;
                    }
                    ++this.pauseSelection;
                    return;
                }
                else if (BigGameSafari2.state == 255)
                {
                    // Stops at 5, the offset that shows entries 5 to 9.
                    if (this.scrollOffset < 5)
                    {
                        ++this.scrollOffset;
                        return;
                    }
                }
                else if (BigGameSafari2.state == 99999)
                {
                    // Past the last country of the row the selection wraps back to 0; above, it
                    // wraps from 0 to the last.
                    if (this.itemIndex >= this.countries[this.letterIndex].length - 1)
                    {
                        this.itemIndex = 0;
                        return;
                    }
                    ++this.itemIndex;
                    return;
                }
                else if (BigGameSafari2.state == 7777)
                {
             	 	if (optionIndex < 2) { optionIndex++; } else { optionIndex = 0; }
              	 	return;
                }
                else if (BigGameSafari2.state == 20
                     ||BigGameSafari2.state == 21||BigGameSafari2.state == 25
                     ||BigGameSafari2.state == 213||BigGameSafari2.state == 214)
                {
             	 	currentPage++;
              	 	return;
                }
                break;
            case FIRE:
                // In these states FIRE does not select: state 9 moves to the submit prompt and the
                // others ignore the press.
                if (BigGameSafari2.state == 10 || BigGameSafari2.state == 7 || BigGameSafari2.state == 13 || BigGameSafari2.state == 11 || BigGameSafari2.state == 9)
                {
                	if (BigGameSafari2.state == 9)
                    {
                		BigGameSafari2.state = 13;
                		this.game.display.setCurrent(this.game.canvas);
                		return;
                    }
                	
                	break;
                }
                this.handleSelect();
                return;
            default:
                // Left soft key or star. Raw codes are matched because soft keys have no standard
                // game action.
                if (keyCode == -21 || keyCode == KEY_STAR || keyCode == 21 || keyCode == -6)
                {
                    // State 11 opens the result form and state 13 the entry form, and
                    // submitPending records the choice; these states, together with 10 and 7, then
                    // stop without handleSelect.
                    if (BigGameSafari2.state == 11)
                    {
                        this.submitPending = true;
                        this.game.display.setCurrent(this.game.resultForm);
                    }
                    else if (BigGameSafari2.state == 13)
                    {
                        this.submitPending = true;
                        this.game.display.setCurrent(this.game.form);
                    }
                    if (BigGameSafari2.state == 10 || BigGameSafari2.state == 7 || BigGameSafari2.state == 13 || BigGameSafari2.state == 11)
                    {
                    	break;
                    }
                    this.handleSelect();
                }
                // Right soft key or pound acts as Back or No.
                if (keyCode == -22 || keyCode == KEY_POUND || keyCode == 22 || keyCode == -7)
                {
                    // Every info and score screen returns to the main menu.
                    if (BigGameSafari2.state == 24 || BigGameSafari2.state == 21 || BigGameSafari2.state == 23 || BigGameSafari2.state == 25 || BigGameSafari2.state == 255)
                    {
                        BigGameSafari2.state = 2;
                        return;
                    }
                    if (BigGameSafari2.state == 101)
                    {
                        this.menuItems[2] = "Sound Off";
                        this.game.soundState = 1;
                        BigGameSafari2.state = 1;
                        return;
                    }
                    if (BigGameSafari2.state == 13)
                    {
                        this.submitPending = false;
                        BigGameSafari2.state = 2;
                        this.game.display.setCurrent(this.game.canvas);
                        return;
                    }
                    // Pound on the story screen starts the game in the same way as select does.
                    if (BigGameSafari2.state == 20)
                    {
                   	 	BigGameSafari2.state = 7778;
                    }
                }
                break;
        }
    }
    
    /**
     * Performs the select action for the current state. Every path ends by resetting scrollOffset
     * and currentPage, so the next scrolled or paged screen opens at its start.
     */
    private void handleSelect()
    {
        // Select on an info screen also returns to the menu, so these screens have two ways out.
        if (BigGameSafari2.state == 23 || BigGameSafari2.state == 21 || BigGameSafari2.state == 25 || BigGameSafari2.state == 211 || BigGameSafari2.state == 212 || BigGameSafari2.state == 213 || BigGameSafari2.state == 214||BigGameSafari2.state == 255)
        {
            BigGameSafari2.state = 2;
        }
        else if (BigGameSafari2.state == 101)
        {
            BigGameSafari2.state = 1;
            
        }
        else if (BigGameSafari2.state == 1)
        {
            BigGameSafari2.state = 11112;
        }
        else if (BigGameSafari2.state == 20)
        {
            BigGameSafari2.state = 7778;            
        }
        else if (BigGameSafari2.state == 2)
        {
            if (this.menuSelection > 0)
            {
                // The Sound item's text flips between Sound On and Sound Off, together with
                // soundState (0 for on, 1 for off) and the player.
                if (this.menuSelection == 2)
                {
                    if (this.menuItems[2].equals("Sound On"))
                    {
                        this.menuItems[2] = "Sound Off";
                        try
                        {
                            this.player.stop();
                        }
                        catch (Exception ex){}
                        this.game.soundState = 1;
                    }
                    else if (this.menuItems[2].equals("Sound Off"))
                    {
                        this.menuItems[2] = "Sound On";
                        try
                        {
                            this.player.start();
                        }
                        catch (Exception ex){}
                        this.game.soundState = 0;
                    }
                }
                else
                {
                    // The other items map to states by adding 20: item 1 becomes 21, item 3
                    // becomes 23, and item 6 becomes 26, the exit.
                    BigGameSafari2.state = this.menuSelection + 20;                    
                }
            }
            else
            {
                // The first item's text chooses the action. Play Again and Start Game open the
                // story (20), and Play Again also clears continued. Continue stops the music,
                // resets the game canvas with restart false and returns to it.
                if (this.menuItems[0].equals("Play Again"))
                {
                	continued = false;
                    BigGameSafari2.state = 20;
                    this.game.display.setCurrent(this.game.canvas);
                }
                if (this.menuItems[0].equals("Start Game"))
                {
                    BigGameSafari2.state = 20;
                    this.game.display.setCurrent(this.game.canvas);
                }
                if (this.menuItems[0].equals("Continue"))
                {
                    if (this.game.soundState == 0)
                    {
                        try
                        {
                            this.player.stop();
                        }
                        catch (Exception ex){}
                    }
                    this.game.gameCanvas.restart = false;
                    this.game.gameCanvas.reset();
                    this.nextScreen = 2;
                    this.game.display.setCurrent(this.game.gameCanvas);
                }                
            }
        }
        else if (BigGameSafari2.state == 24)
        {
            // The network fetch runs on its own thread, so key handling is not blocked; the thread
            // sets the next state itself when it is done.
            new Thread(this).start();
        }
        else if (BigGameSafari2.state == 240)
        {
            new Thread(this).start();
        }
        else if (BigGameSafari2.state == 100)
        {
            // Pause items: resume the game, start a new game through the story, open the main
            // menu, or exit through state 26.
            switch (this.pauseSelection)
            {
                case 0:
                    if (this.game.soundState == 0)
                    {
                        try
                        {
                            this.player.stop();
                        }
                        catch (Exception ex) { }
                    }
                    this.nextScreen = 2;
                    this.game.display.setCurrent(this.game.gameCanvas);
                    break;
                case 1:
                	continued = false;
                    BigGameSafari2.state = 20;
                    this.game.display.setCurrent(this.game.canvas);
                    break;
                case 2:
                    BigGameSafari2.state = 2;
                    this.game.display.setCurrent(this.game.canvas);
                    break;
                case 3:
                    BigGameSafari2.state = 26;
                    break;
            }
        }
        else if (BigGameSafari2.state == 910)
        {
            BigGameSafari2.state = 13;
            this.game.display.setCurrent(this.game.canvas);
        }
        else if (BigGameSafari2.state == 99999)
        {
            // Stores the chosen country in the form, puts the last score into slot 5 and saves
            // when it reaches a ranked score; then it shows the result form if a submission is
            // pending, and the menu otherwise.
            this.game.form.country = this.countries[this.letterIndex][this.itemIndex];
            this.scores[5] = this.game.gameCanvas.score;
            if (this.game.gameCanvas.score >= this.scores[0] || this.game.gameCanvas.score >= this.scores[1] || this.game.gameCanvas.score >= this.scores[2] || this.game.gameCanvas.score >= this.scores[3] || this.game.gameCanvas.score >= this.scores[4])
            {
                this.scores[5] = this.game.gameCanvas.score;
                this.playerInfo[5] = this.game.form.country;
                this.game.form.save();
            }
            if (this.submitPending)
            {
                BigGameSafari2.state = 11;
                this.game.resultForm.showScore(this.game.gameCanvas.score, this.game.form.country);
                this.game.display.setCurrent(this.game.resultForm);
            }
            else
            {
                BigGameSafari2.state = 2;
                this.game.display.setCurrent(this.game.canvas);
            }
        }
        this.scrollOffset = 0;
        this.currentPage = 0;
    }
    
    /**
     * Black screen with centred white LOADING... text, drawn before the slow asset reload in the
     * transition states.
     */
    private void drawLoading(final Graphics graphics)
    {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.game.width, this.game.height);
        graphics.setColor(255, 255, 255);
        graphics.drawString("LOADING...", this.game.width / 2, this.game.height / 2 - 15, 17);
    }
    
    public final void drawPagedText(final Graphics graphics, final String[] lines, final int x, final int y, final int linesPerPage, final int lineHeight, final int style)
    {
        if (lines.length % linesPerPage == 0)
        {
            this.pageCount = lines.length / linesPerPage;
        }
        else
        {
            this.pageCount = lines.length / linesPerPage + 1;
        }
        if (this.currentPage < 1)
        {
            this.currentPage = 1;
        }
        if (this.currentPage > this.pageCount)
        {
            this.currentPage = this.pageCount;
        }
        this.game.fontHelper.setStyle(2);
        // The y offset is the line's position within its page. Setting i to 100 ends the loop
        // after the last line, so a short final page stops before reading past the array.
        for (int i = this.currentPage * linesPerPage - linesPerPage; i < this.currentPage * linesPerPage; ++i)
        {
            this.game.fontHelper.drawText(graphics, lines[i], x, y + (i - this.currentPage * linesPerPage + linesPerPage) * lineHeight, 17);
            if (i == lines.length - 1)
            {
                i = 100;
            }
        }
        // Page hints: } appears only on the first page, { only on the last, and both on a middle
        // page; a single page shows none.
        this.game.arrowFont.setStyle(1);
        if (this.currentPage == 1 && this.pageCount != 1)
        {
            this.game.arrowFont.drawText(graphics, "}", x, this.game.height - 12, 17);
            return;
        }
        if (this.currentPage == this.pageCount && this.pageCount != 1)
        {
            this.game.arrowFont.drawText(graphics, "{", x, this.game.height - 12, 17);
            return;
        }
        if (this.pageCount > 1)
        {
            this.game.arrowFont.drawText(graphics, "}", x, this.game.height - 12, 17);
            this.game.arrowFont.drawText(graphics, "{", x, this.game.height - 12, 17);
        }
    }
    
    /**
     * Expects name0 @ score0 / name1 * score1 ~ name2 ^ score2 ( name3 ) score3 ! name4 # score4 %
     * name5 & score5, then an optional $ extra, then one level digit. Each delimiter is found by
     * its first occurrence, so a name that contains one of these characters shifts every later
     * field. For example, Ann@50/Bo*40~Cy^30(Di)20!Ed#10%Fay&25$x3 gives scores 50 to 10, slot 5 =
     * 25, extraInfo x and level 3.
     */
    final void parseSaveData(final String s)
    {
    	try
        {
        	playerInfo[0] = s.substring(0, s.indexOf('@'));
        	scores[0] = Integer.parseInt(s.substring(s.indexOf('@') + 1, s.indexOf('/')));
        	playerInfo[1] = s.substring(s.indexOf('/') + 1, s.indexOf('*'));
        	scores[1] = Integer.parseInt(s.substring(s.indexOf('*') + 1, s.indexOf('~')));        	
        	playerInfo[2] = s.substring(s.indexOf('~') + 1, s.indexOf('^'));
        	scores[2] = Integer.parseInt(s.substring(s.indexOf('^') + 1, s.indexOf('(')));
        
        	playerInfo[3] = s.substring(s.indexOf('(') + 1, s.indexOf(')'));
        	scores[3] = Integer.parseInt(s.substring(s.indexOf(')') + 1, s.indexOf('!')));
        	
        	playerInfo[4] = s.substring(s.indexOf('!') + 1, s.indexOf('#'));
        	scores[4] = Integer.parseInt(s.substring(s.indexOf('#') + 1, s.indexOf('%')));            	
        	
        	playerInfo[5] = s.substring(s.indexOf('%') + 1, s.indexOf('&'));
        	
        	if(s.indexOf("$")!=-1){   
        	scores[5] = Integer.parseInt(s.substring(s.indexOf('&') + 1, s.indexOf('$')));
        	// extraInfo runs from '$' to the trailing level digit.
        	game.extraInfo = s.substring(s.indexOf('$') + 1, s.length()-1);
        	}
        	else{
            // Without '$', the last score runs up to the trailing level digit.
            scores[5] = Integer.parseInt(s.substring(s.indexOf('&') + 1, s.length()-1));
        	}
         
            level = Integer.parseInt(s.substring(s.length()-1));
        }
        catch (Exception ex)
        {
            // On a malformed string, the fields parsed before the failure keep their new values
            // and the rest stay as they were.
            ex.printStackTrace();
        }
    }
    
    // Percent-encodes a value for use inside a URL query string
    static String encodeParam(final String value)
    {
        final String hexDigits = "0123456789ABCDEF";
        byte[] bytes;
        // Encodes the UTF-8 bytes, falling back to the platform default charset if UTF-8 is
        // unsupported.
        try
        {
            bytes = value.getBytes("UTF-8");
        }
        catch (Exception ex)
        {
            bytes = value.getBytes();
        }
        final StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i)
        {
            // Masking gives 0..255, so negative bytes are not sign-extended. Unreserved characters
            // pass through and any other byte becomes %XX in uppercase hex; for example, a space
            // becomes %20 and é (C3 A9) becomes %C3%A9.
            final int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b == '-' || b == '_' || b == '.' || b == '~')
            {
                encoded.append((char) b);
            }
            else
            {
                encoded.append('%');
                encoded.append(hexDigits.charAt(b >> 4));
                encoded.append(hexDigits.charAt(b & 0xF));
            }
        }
        return encoded.toString();
    }
    
    /** Fetches the global scorecard away from the key events, which must not wait on the network. */
    public void run()
    {
        this.fetchGlobalScores();
    }
    
    /**
     * Sends the player's name and email from the form as query parameters, reads the whole reply
     * into responseBody and hands it to parseScores. Any failure returns to the main menu, and
     * finally closes the stream and the connection.
     */
    private void fetchGlobalScores()
    {
        InputStream stream = null;
        try
        {
            // A missing name or email is sent as an empty parameter.
            if (this.game.form.info[0] != null && this.game.form.info[0]!="") { playerName = this.game.form.info[0]; } else { playerName = ""; }
            if (this.game.form.info[1] != null && this.game.form.info[1]!="") { playerEmail = this.game.form.info[1]; } else { playerEmail = ""; }
            this.responseBody = "";
            // The name and email are percent-encoded so that spaces or & characters stay inside
            // their own parameters.
            this.requestUrl = "http://www.kestrelgames.example/backend/globalhighscore1.asp?game=BigGameSafari2&name=" + encodeParam(this.playerName) + "&email=" + encodeParam(this.playerEmail);
            this.connection = (HttpConnection)Connector.open(this.requestUrl);
            stream = this.connection.openInputStream();
            this.connection.getLength();
            this.connection.getResponseCode();
            while (true)
            {
                final int read = stream.read();
                if (read == -1) {
                    break;
                }
                // Each byte becomes one char without charset decoding; escapes inside entries are
                // decoded later by parseScores.
                this.responseBody += (char) read;
            }
            parseScores();
        }
        catch (Exception ex)
        {
            BigGameSafari2.state = 2;
            ex.printStackTrace();
        }
        finally
        {
            try
            {
                if (stream != null)
                {
                    stream.close();
                }
                this.connection.close();
                this.connection = null;
                System.gc();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Cuts responseBody at each ~~ into up to ten entries, decodes the backslash-u escapes in each
     * one and shows state 255. Text after the last ~~ is dropped; for example, a~~b~~ gives the
     * entries a and b and leaves eight blank slots.
     */
    private void parseScores()
    {
        try
        {
            this.maxEntries = 10;
            this.rawScoreEntries = new String[this.maxEntries];
            this.scoreEntries = new String[] {"", "", "", "", "", "", "", "", "", ""};
            int entryIndex = 0;
            while (this.responseBody.indexOf("~~") != -1)
            {
                this.rawScoreEntries[entryIndex] = this.responseBody.substring(0, this.responseBody.indexOf("~~"));
                final String raw = this.rawScoreEntries[entryIndex];
                final StringBuffer decoded = new StringBuffer();
                // Replaces backslash-u escapes (four hex digits) with the characters they encode
                int start = -2;
                // Starting from -2 keeps start unequal to next before the first pass; a negative
                // fromIndex searches from 0.
                int next = raw.indexOf("\\u", -2);
                // Each pass copies raw from start up to next, which is the following escape or the
                // end of raw. For x, then the escape for 0041, then y, the chunks are x and then
                // the escape with y, which give xAy. The loop ends when start reaches next at the
                // end.
                while (start != next)
                {
                    if (next == -1)
                    {
                        decoded.append(raw);
                        break;
                    }
                    if (start < 0)
                    {
                        start = 0;
                    }
                    // If the escape is at index 0, the search looks for the next escape, and if
                    // there is none, next becomes 0. The first chunk is then empty, and the
                    // following pass takes the whole string as one escaped chunk.
                    if (next == 0)
                    {
                        next = raw.indexOf("\\u", start + 2);
                    }
                    if (next == -1)
                    {
                        next = 0;
                    }
                    final String chunk = raw.substring(start, next);
                    if (chunk.indexOf("\\u") >= 0)
                    {
                        // Four hex digits are taken after the backslash-u; a shorter escape
                        // throws, and the catch returns to the menu.
                        final String hex = chunk.substring(2, 6);
                        final String rest = chunk.substring(6, chunk.length());
                        decoded.append((char) Integer.parseInt(hex, 16));
                        decoded.append(rest);
                    }
                    else
                    {
                        decoded.append(chunk);
                    }
                    start = next;
                    if ((next = raw.indexOf("\\u", start + 2)) == -1)
                    {
                        next = raw.length();
                    }
                }
                this.scoreEntries[entryIndex] = decoded.toString();
                this.responseBody = this.responseBody.substring(this.responseBody.indexOf("~~") + 2);
                // The index stops at the last slot, so any further entries keep overwriting slot
                // 9.
                if (entryIndex < this.maxEntries - 1)
                {
                    ++entryIndex;
                }
            }
            // The scorecard screen is shown once the whole reply is read, however many entries
            // it had; unfilled slots stay blank.
            BigGameSafari2.state = 255;
            this.game.display.setCurrent(this.game.canvas);
        }
        catch (Exception ex)
        {
            // A reply that cannot be read returns to the main menu, as a failed fetch does.
            BigGameSafari2.state = 2;
            ex.printStackTrace();
        }
    }
}
