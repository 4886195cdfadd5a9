/*
 * Defines three edit modes as shared instances, each with a label returned by toString and an
 * ordinal.
 */
package app.data;

public final class EditMode
{ 
  public final static EditMode NOT_USED = new EditMode("NOT_USED");
  public final static EditMode HIDDEN = new EditMode("HIDDEN");
  public final static EditMode EDIT = new EditMode("EDIT");

  public static EditMode[] VALUES = {NOT_USED, HIDDEN, EDIT};

  // boilerplate machinery
  public static int nextOrdinal = 0;
  public final String label;
  public final int ordinal;
  public EditMode (String label)
  {
    this.label = label;
    // The constants get ordinals 0, 1 and 2 in declaration order, matching their positions in
    // VALUES.
    this.ordinal = nextOrdinal++;
  }
  @Override
  public String toString ()
  {
    return this.label;
  }

}
