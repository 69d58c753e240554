/*
 * Tagged logger whose log calls synchronise on one lock shared by all instances, created by the
 * first constructor call.
 */
package settings;

public class Logger
{

    private static Object lock = null;
    private String tag;

    public Logger(String tag)
    {
        this.tag = tag;
        if(lock == null)
            lock = new Object();
    }

    public void log(String s, Object... args)
    {
        synchronized(lock)
        {
            // messages are not written anywhere
        }
    }

    public void logError(Throwable t)
    {
        String s = t.getMessage();
        // Prefixes the message with "Error: "; a null message appears as the text null.
        log((new StringBuilder()).append("Error: ").append(s).toString(), new Object[0]);
    }
}
