package main;

/**
 * Opens the URL on its own thread, then finishes the link and exits; any exception is printed
 * only.
 */
final class LinkOpener
extends Thread
{
    
    private final String url;
    private final GameCanvas midlet;
    
    LinkOpener(final GameCanvas midlet, final String url)
    {
        this.midlet = midlet;
        this.url = url;
    }
    
    public final void run()
    {
        try
        {
            midlet.midlet.platformRequest(url);
            midlet.stopThread();
            midlet.midlet.notifyDestroyed();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
