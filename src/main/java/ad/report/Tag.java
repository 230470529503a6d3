package ad.report;

public final class Tag {
  public final String label;

  public Tag(String label, boolean enabled) {
    this.label = label;

  }
}
