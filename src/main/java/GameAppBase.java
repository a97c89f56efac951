import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet lifecycle wrapper; every lifecycle call is forwarded to the Random canvas it owns.
 */
public class GameAppBase extends MIDlet{
    public Random canvas;
    
    public GameAppBase() {
        canvas = new Random(this);
        canvas.running = true;
    }

    
     protected void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
        canvas = null;
    }
    
    protected void pauseApp() { 
        canvas.pause();
        // The sound players are static on GameScreen, so they are stopped here even though the canvas is per-instance.
        Random.currentScene.stopSounds();
        canvas.hideNotify();
        this.notifyPaused();
    }
    
    protected void startApp() {
        // destroyApp nulls canvas, so a restart builds a new one before it is shown and resumed.
        if(canvas == null){
            canvas = new Random(this);
        }
        
        Display display = Display.getDisplay(this);
        display.setCurrent(canvas);
        canvas.resume(); 
    }
    
}
