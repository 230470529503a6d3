/*
 * A VAST static resource entry; it declares no fields.
 */
package app.ad.vast;

public class StaticResource {
}
