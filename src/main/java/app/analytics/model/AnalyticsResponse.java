/*
 * Gson model of the init reply; success decides how AnalyticsCallback logs message.
 */
package app.analytics.model;

public class AnalyticsResponse
{
    public boolean success;
    public String message;

    @Override public String toString()
    {
        return "AnalyticsResponse{" + "success=" + success + ", message='" + message + '\'' + '}';
    }
}
