import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The program's start: shows one GameCanvas and runs its loop on a thread of its own. The loop
 * calls quit when it ends.
 */
public class GameMidlet extends MIDlet {
  private GameCanvas canvas;

  protected void startApp() {
    if (this.canvas == null) {
      this.canvas = new GameCanvas(this);
      Display.getDisplay(this).setCurrent(this.canvas);
      new Thread(this.canvas).start();
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }

  public void quit() {
    destroyApp(true);
    notifyDestroyed();
  }
}
