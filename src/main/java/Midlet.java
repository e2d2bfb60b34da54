import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	GameCanvas canvas;
	Display display;
	public static int launchCount = 0;
	/**
	 * The first start builds a launcher canvas via startThread(); every later start, such as a resume
	 * after pauseApp, reuses or creates the shared canvas through showCanvas.
	 */
	protected void startApp() {
		if(launchCount == 0){
			new GameCanvas(this, 0).startThread();
			launchCount++;
		}else{
			showCanvas();
		}
	}
	public void pauseApp() {
		// Throws if pauseApp arrives before showCanvas has assigned canvas, because only
		// showCanvas sets this field.
		canvas.pauseGame();
	}
	public void onPausedHook() {
	}
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
	public void onResumeHook() {
	}
	public void showCanvas () {  
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);        
        } else {
            canvas.onShow();
            Display.getDisplay(this).setCurrent(canvas);
        }
	}
    public void pauseGame () {  
    	onPausedHook();        
    }   
    public void resumeGame () {          
        showCanvas();
    } 
}
