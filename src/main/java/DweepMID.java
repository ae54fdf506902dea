/*
 * Starts the app by building a canvas tied to this MIDlet and running it on a new thread.
 */
import javax.microedition.midlet.MIDlet;

/**
 * Creates and launches the FairyGameCanvas.
 */
public class DweepMID extends MIDlet
{

	protected void destroyApp(boolean unconditional)
  {
  }

	protected void pauseApp()
  {
  }

	protected void startApp()
  {
    FairyGameCanvas canvas = new FairyGameCanvas(this);
    // The canvas is Runnable; starting its thread lets startApp return right away.
    new Thread(canvas).start();
  }

}
