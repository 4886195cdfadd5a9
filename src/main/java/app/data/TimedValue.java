/*
 * Holds no state, because the constructor accepts a long and discards it.
 */
package app.data;

public class TimedValue
{

  public TimedValue (long pointer)
  {
  }

}
