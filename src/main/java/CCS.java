/*
 * Runs the game as a MIDlet. The first startApp builds and shows a GameCanvas, and pauseApp
 * records the current screen. A later startApp shows that screen again instead of building a new
 * canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class CCS extends MIDlet {
	public static CCS instance = null;
	Displayable previousDisplayable = null;
	GameCanvas gameCanvas;
	
	public CCS() {
		super();
		instance = this;
	}
	
	public void startApp() {
		if (previousDisplayable != null) {
			//Resume on the screen shown before pausing
			Display.getDisplay(this).setCurrent( previousDisplayable );
		} else {
			//Initialize the game
			instance = this;
			
			gameCanvas = new GameCanvas();
			Display.getDisplay(this).setCurrent( gameCanvas );
		}
	}
	
	public void pauseApp() {
		//Remember the current screen
		previousDisplayable = Display.getDisplay(this).getCurrent();
	}
	
	public void destroyApp(boolean unconditional) {
		instance.notifyDestroyed();
		

		instance = null;
	}
}
