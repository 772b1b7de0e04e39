/*
 * MIDlet lifecycle shell: the constructor publishes itself and a new GameCanvas statically; start
 * requests a repaint, pause marks the display lost, and destroy hides the canvas.
 */
import javax.microedition.midlet.MIDlet;

public class GTSMIDlet extends MIDlet
{
    public static GTSMIDlet instance;
	public static GameCanvas game;

    public GTSMIDlet()
    {
        instance = this;
		game = new GameCanvas();
    }

    public final void startApp()
    {
		game.requestRepaint();
    }

    public final void pauseApp()
    {
		GameCanvas.markDisplayLost();
    }

    public final void destroyApp(boolean unconditional)
    {
		GameCanvas.hideCanvas();
        notifyDestroyed();
    }
}
