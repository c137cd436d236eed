/*
 * Prints each message to standard output, prefixed with the source object's string form and a
 * colon.
 */
package unnamed;

public final class Logger
{
    private Object source;

    public static Logger forSource(Object source)
    {
        Logger logger = new Logger();
        logger.source = source;
        return logger;
    }

    public void log(String message)
    {
        System.out.println(new StringBuffer().append(source).append(": ").append(message).toString());
    }
}
