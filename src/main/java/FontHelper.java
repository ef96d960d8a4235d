import javax.microedition.lcdui.Graphics;

/**
 * Draws text in the game font: style 1 white (labels on the black bar), style 2 black (text on
 * the menu background and buttons).
 */
public class FontHelper
{
    private BigGameSafari2 game;
    private int color;
    
    public FontHelper(BigGameSafari2 game)
    {
        this.game = game;
    }
    
    public void setStyle(final int style)
    {
        // Any style other than 1 draws in black.
        this.color = style == 1 ? 0xFFFFFF : 0x000000;
    }
    
    public void drawText(final Graphics graphics, final String text, final int x, final int y, final int anchor)
    {
        // The game font is set on every call, so the text does not depend on the font the Graphics
        // was last left with.
        graphics.setFont(this.game.font);
        graphics.setColor(this.color);
        graphics.drawString(text, x, y, anchor);
    }
}
