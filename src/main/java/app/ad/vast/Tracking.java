/*
 * One VAST tracking entry: an event name and its URL.
 */
package app.ad.vast;

public class Tracking {
    public String event;
    public String url;
}
