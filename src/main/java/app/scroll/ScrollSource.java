/*
 * Declares no methods, so implementing it only marks a type as a scroll source.
 */
package app.scroll;

public interface ScrollSource
{
  // marker
}
