/**
 * Drives the screens about every 100 ms: the menu canvas while it is shown, else one step of play
 * and a repaint of the game canvas.
 */
public final class Loader implements Runnable
{
    private BigGameSafari2 game;
    int loadCount;
    boolean running = true;
    
    public Loader(BigGameSafari2 game)
    {
        this.game = game;
    }
    
    public void run()
    {
        while (this.running)
        {
            // nextScreen 2 means play is on. Any other value keeps refreshing the menu canvas.
            if (this.game.canvas.nextScreen != 2)
            {
                this.game.canvas.refresh();
            }
            else if (this.game.gameCanvas.ready)
            {
                this.game.gameCanvas.step();
                this.game.gameCanvas.repaint();
            }
            try
            {
                // Each tick is 100 ms, and PlayCanvas counts ten ticks as one second of countdown.
                Thread.sleep(100);
            }
            catch (InterruptedException ex) { }
        }
    }
}
