package generated.outline.string.concat;

/**
 * String joining helpers shared by Utils and FileUploader.
 */
public final class StringConcat
{
  private StringConcat() {}

  public static String concat(String first, String second)
  {
    return first + second;
  }

  /**
   * A builder that already holds the given text, ready for further appends.
   */
  public static StringBuilder builderWith(String start)
  {
    return new StringBuilder(start);
  }
}
