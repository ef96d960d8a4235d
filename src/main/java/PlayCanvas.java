/*
 * Runs one level of play on its own canvas. reset lays out the figures; the Loader thread calls
 * step and repaint about every 100 ms while the menu canvas has nextScreen 2 and ready is set; key
 * events move the sight, switch between camera and gun, or shoot. The figures live in four
 * parallel arrays with matching indexes, and a kind of 0 marks a figure already taken. Every exit
 * (pause, menu, level cleared or game over) goes through handOver, which sets the global state and
 * shows the menu canvas again; the level and the top scores live on that canvas.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The safari itself: animals to photograph and poachers to shoot before the countdown runs out.
 * It hands back to the menu canvas through the global state: 100 pause, 15 menu, 16 game over,
 * 18 level cleared.
 */
public final class PlayCanvas extends Canvas
{
    /**
     * Each kind doubles as an index into figures and equals tool + 1 for the tool that takes it:
     * camera 0 takes ANIMAL and gun 1 takes POACHER.
     */
    private static final int ANIMAL = 1;
    private static final int POACHER = 2;
    private static final int STEP = 6;
    private BigGameSafari2 game;
    private Random random = new Random();
    private Image scene;
    private Image[] figures;
    private Image[] sights;
    /**
     * Both paint and the loader wait for this flag, so nothing is drawn or moved until it is set.
     */
    boolean ready;
    int score;
    int countdown;
    boolean restart;
    /**
     * Starts empty, so step, shoot and paint loop over nothing before the first reset.
     */
    int[] kinds = new int[0];
    int[] figureX;
    int[] figureY;
    private int[] speeds;
    int sightX;
    int sightY;
    int tool;
    private int ticks;
    
    public PlayCanvas(BigGameSafari2 game)
    {
        this.game = game;
        this.setFullScreenMode(true);
    }
    
    final void load() throws IOException
    {
        this.scene = Image.createImage("/scene.png");
        this.figures = new Image[] {null, Image.createImage("/animal.png"), Image.createImage("/poacher.png")};
        this.sights = new Image[] {Image.createImage("/camera.png"), Image.createImage("/gun.png")};
    }
    
    /**
     * Lays out the level: level + 2 animals and level poachers walking across the scene, the sight
     * in the middle with the camera in hand. A restart also starts a new game at level 1.
     */
    final void reset()
    {
        if (this.restart)
        {
            this.score = 0;
            this.game.canvas.level = 1;
        }
        final int level = this.game.canvas.level;
        // Level 1 gives 4 figures, with indexes 0 to 2 as animals (level + 2 = 3) and index 3 as a
        // poacher; level 3 gives 8 figures, 5 animals and 3 poachers.
        this.kinds = new int[2 * level + 2];
        this.figureX = new int[this.kinds.length];
        this.figureY = new int[this.kinds.length];
        this.speeds = new int[this.kinds.length];
        for (int i = 0; i < this.kinds.length; ++i)
        {
            this.kinds[i] = i < level + 2 ? ANIMAL : POACHER;
            this.figureX[i] = this.random.nextInt(this.game.width);
            // Figures are placed from y = 30 to height - 21, which keeps them below the 15-pixel
            // status bar.
            this.figureY[i] = 30 + this.random.nextInt(this.game.height - 50);
            this.speeds[i] = this.random.nextInt(2) == 0 ? -2 : 2;
        }
        this.sightX = this.game.width / 2;
        this.sightY = this.game.height / 2;
        this.tool = 0;
        // 20 seconds at 10 ticks per second.
        this.countdown = 20;
        this.ticks = 0;
    }
    
    protected void showNotify()
    {
        // State 7778 asks for a fresh game from level 1; any other state leaves the current
        // layout, score and level as they are.
        if (BigGameSafari2.state == 7778)
        {
            this.restart = true;
            this.reset();
        }
        // step runs only in state 10, so play resumes only once this canvas is shown.
        BigGameSafari2.state = 10;
    }
    
    /**
     * Moves the figures, turning them at the edges, and counts down one second in ten steps.
     */
    final void step()
    {
        // Freezes the figures and the clock under any other state, such as after handOver.
        if (BigGameSafari2.state != 10)
        {
            return;
        }
        for (int i = 0; i < this.kinds.length; ++i)
        {
            this.figureX[i] += this.speeds[i];
            // A figure can pass the edge by up to 2 pixels before it turns: x = width - 1 with
            // speed 2 moves to width + 1, flips its speed, then walks back.
            if (this.figureX[i] < 0 || this.figureX[i] > this.game.width)
            {
                this.speeds[i] = -this.speeds[i];
            }
        }
        // Because the && short-circuits, the countdown drops only on every tenth tick, and the
        // game ends when it reaches 0.
        if (++this.ticks % 10 == 0 && --this.countdown <= 0)
        {
            this.gameOver();
        }
    }
    
    protected void keyPressed(final int keyCode)
    {
        // Each branch checks the digit first and then the game action, so both the keypad and the
        // arrow keys work.
        final int action = this.getGameAction(keyCode);
        if (keyCode == KEY_NUM2 || action == UP)
        {
            // Clamped so that the sight's centre stays between 0 and the screen's height or width.
            this.sightY = Math.max(0, this.sightY - STEP);
        }
        else if (keyCode == KEY_NUM8 || action == DOWN)
        {
            this.sightY = Math.min(this.game.height, this.sightY + STEP);
        }
        else if (keyCode == KEY_NUM4 || action == LEFT)
        {
            this.sightX = Math.max(0, this.sightX - STEP);
        }
        else if (keyCode == KEY_NUM6 || action == RIGHT)
        {
            this.sightX = Math.min(this.game.width, this.sightX + STEP);
        }
        else if (keyCode == KEY_NUM0)
        {
            this.tool = 1 - this.tool;
        }
        else if (keyCode == KEY_NUM5 || action == FIRE)
        {
            this.shoot();
        }
        else if (keyCode == KEY_POUND || keyCode == -7)
        {
            this.handOver(100);
        }
        else if (keyCode == KEY_STAR || keyCode == -6)
        {
            this.handOver(15);
        }
    }
    
    /**
     * The camera takes an animal under the sight (10 points), the gun a poacher (20 points). The
     * last figure taken clears the level; level 9 cleared ends the game.
     */
    final void shoot()
    {
        for (int i = 0; i < this.kinds.length; ++i)
        {
            // Only the first matching figure within 10 pixels in both x and y is taken. Two
            // overlapping figures therefore need two shots, and the wrong tool takes nothing.
            if (this.kinds[i] == this.tool + 1 && Math.abs(this.figureX[i] - this.sightX) <= 10 && Math.abs(this.figureY[i] - this.sightY) <= 10)
            {
                this.kinds[i] = 0;
                // The camera gives 10 points and the gun 20.
                this.score += 10 * (this.tool + 1);
                break;
            }
        }
        // Runs after every shot, hit or miss, so the level ends as soon as all kinds are 0.
        for (int i = 0; i < this.kinds.length; ++i)
        {
            if (this.kinds[i] != 0)
            {
                return;
            }
        }
        // Clearing levels 1 to 8 raises the level and reports state 18.
        if (this.game.canvas.level < 9)
        {
            ++this.game.canvas.level;
            this.handOver(18);
            return;
        }
        this.gameOver();
    }
    
    /**
     * Puts the score into the top five above the first score it ties or beats, then ends the game.
     */
    final void gameOver()
    {
        final int[] scores = this.game.canvas.scores;
        // Scans from rank 1 downward. With {90,70,50,30,10}, a score of 50 ties at index 2: 50 and
        // 30 shift down one place, 10 falls out, and the result is {90,70,50,50,30}. A score below
        // all five changes nothing, and only the first five slots are touched.
        for (int i = 0; i < 5; ++i)
        {
            if (this.score >= scores[i])
            {
                for (int j = 4; j > i; --j)
                {
                    scores[j] = scores[j - 1];
                }
                scores[i] = this.score;
                break;
            }
        }
        this.handOver(16);
    }
    
    private void handOver(final int state)
    {
        BigGameSafari2.state = state;
        // nextScreen 0 switches the loader from stepping play back to refreshing the menu canvas.
        this.game.canvas.nextScreen = 0;
        this.game.display.setCurrent(this.game.canvas);
    }
    
    protected void paint(final Graphics graphics)
    {
        if (!this.ready)
        {
            return;
        }
        // Anchor 20 is TOP|LEFT. Anchor 3, used below, is HCENTER|VCENTER, so figures and the
        // sight are centred on the coordinates that shoot's 10-pixel test compares.
        graphics.drawImage(this.scene, 0, 0, 20);
        for (int i = 0; i < this.kinds.length; ++i)
        {
            if (this.kinds[i] != 0)
            {
                graphics.drawImage(this.figures[this.kinds[i]], this.figureX[i], this.figureY[i], 3);
            }
        }
        graphics.drawImage(this.sights[this.tool], this.sightX, this.sightY, 3);
        graphics.setColor(0, 0, 0);
        // A black bar 15 pixels high, drawn under the white style-1 text.
        graphics.fillRect(0, 0, this.game.width, 15);
        this.game.fontHelper.setStyle(1);
        // Anchors 20, 17 and 24 place the score at the left, the time centred and the level with
        // its tool at the right, all at the top.
        this.game.fontHelper.drawText(graphics, "Score " + this.score, 2, 1, 20);
        this.game.fontHelper.drawText(graphics, "Time " + this.countdown, this.game.width / 2, 1, 17);
        this.game.fontHelper.drawText(graphics, "L" + this.game.canvas.level + (this.tool == 0 ? " Camera" : " Gun"), this.game.width - 2, 1, 24);
    }
}
