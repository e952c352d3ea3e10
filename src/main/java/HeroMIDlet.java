import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class HeroMIDlet extends MIDlet{
    public static Display display;

    public static WarGameCanvas game;
    public static boolean threadStopped;
    public static boolean exitRequested;
   static {
        System.gc();
    }

    public HeroMIDlet(){
        threadStopped = true;
        exitRequested = false;
    }


    protected void pauseApp(){}

    protected void startApp() throws MIDletStateChangeException{
        display = Display.getDisplay(this);
        // The loop below holds startApp until exitRequested turns true and the game thread has
        // stopped.
        game = new WarGameCanvas(this);
        // Poll until both flags are set, then shut the MIDlet down
        while(!exitRequested || !threadStopped){
            try{
                Thread.sleep(200L);
            }
            catch(Exception e){}
        }
        destroyApp(true);
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException{
        // Clears the screen before the canvas reference is dropped and the MIDlet reports itself
        // destroyed.
        display.setCurrent(null);
        game = null;
        notifyDestroyed();
    }
}
