/*
 * Carries the advertising id that CollectionUtils.fetchAdvertisingId returns to DeviceIds.
 */
package ad.report;

public final class Tag {
  public final String id;

  public Tag(String id, boolean limitAdTrackingEnabled) {
    this.id = id;

  }
}
