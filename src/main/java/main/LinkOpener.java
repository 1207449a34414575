/*
 * Asks the MIDlet platform to open the URL, then stops the canvas thread and destroys the MIDlet;
 * if any step throws, the error is printed and the later steps are skipped.
 */
package main;

final class LinkOpener
extends Thread
{
    
    private final String url;
    private final GameCanvas canvas;
    
    LinkOpener(final GameCanvas canvas, final String url)
    {
        this.canvas = canvas;
        this.url = url;
    }
    
    public final void run()
    {
        try
        {
            canvas.midlet.platformRequest(url);
            canvas.stopThread();
            canvas.midlet.notifyDestroyed();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
