/*
 * Unchecked exception carrying only a message, which is passed unchanged to RuntimeException.
 */
package app.analytics.exception;

public class ResponseException extends RuntimeException
{
    public ResponseException(String message)
    {
        super(message);
    }
}
