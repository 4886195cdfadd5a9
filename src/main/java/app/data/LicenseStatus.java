/*
 * Defines four license states as shared instances, each carrying a label returned by toString and
 * an ordinal counted from a static counter.
 */
package app.data;

public final class LicenseStatus
{
  public final static LicenseStatus NO_LICENSE = new LicenseStatus("NO_LICENSE");
  public final static LicenseStatus BEFORE = new LicenseStatus("BEFORE");
  public final static LicenseStatus CURRENT = new LicenseStatus("CURRENT");
  public final static LicenseStatus EXPIRED = new LicenseStatus("EXPIRED");

  public static LicenseStatus[] VALUES = {NO_LICENSE, BEFORE, CURRENT, EXPIRED};

  // boilerplate machinery
  public static int nextOrdinal = 0;
  public final String label;
  public final int ordinal;
  public LicenseStatus (String label)
  {
    this.label = label;
    // The constants get ordinals 0 to 3 in declaration order, matching their positions in VALUES.
    this.ordinal = nextOrdinal++;
  }
  @Override
  public String toString ()
  {
    return this.label;
  }

}
