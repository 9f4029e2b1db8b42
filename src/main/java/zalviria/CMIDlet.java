/*
 * Drives the MIDlet lifecycle: the first start builds one shared game canvas, runs it on its own
 * thread and shows it, while pause and destroy only reset canvas flags.
 */
package zalviria;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
    static CMIDlet instance;
    
    public CMIDlet() { }

    public void destroyApp(boolean unconditional) 
    {
        Display.getDisplay(this).setCurrent(null);
        MoominGameCanvas.started = false;
        notifyDestroyed();
    }

    public void pauseApp() 
    {
        MoominGameCanvas.firstFrame = true;
    }

    public void startApp() 
    {
        instance = this;
        // startApp also runs on resume, so this check stops a second canvas and thread from being
        // made; the existing canvas is just shown again.
        if(MoominGameCanvas.instance == null)
        {
            MoominGameCanvas.instance = new MoominGameCanvas();
            (new Thread(MoominGameCanvas.instance)).start();
        }
        
        Display.getDisplay(this).setCurrent(MoominGameCanvas.instance);
    }
}
