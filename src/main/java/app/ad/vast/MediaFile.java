/*
 * One media rendition: its pixel size and the URL it loads from.
 */
package app.ad.vast;

public class MediaFile {
    public int width;
    public int height;
    public String url;
}
