/*
 * Orders search results by comparing their experiment names with compareTo. Arguments of any other
 * type cause a ClassCastException.
 */
package app.data;

import com.pririvio.mnl.SearchResultData;

import java.util.Comparator;

public class SearchResultComparator
  implements Comparator
{
  @Override
  public int compare (Object a, Object b)
  {
    SearchResultData aa = (SearchResultData)a;
    SearchResultData bb = (SearchResultData)b;
    return aa.getExperimentName().compareTo(bb.getExperimentName());
  }
}
