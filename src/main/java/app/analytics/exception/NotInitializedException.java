/*
 * Unchecked exception that GalroVo.loadConfig throws when either key is still null, as before
 * init.
 */
package app.analytics.exception;

public class NotInitializedException extends RuntimeException
{
    public NotInitializedException(String message)
    {
        super(message);
    }
}
