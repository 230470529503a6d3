/*
 * One VAST creative, whose linear part stays null until set.
 */
package app.ad.vast;

public class VastCreative {
    public VastLinear linear;
}
