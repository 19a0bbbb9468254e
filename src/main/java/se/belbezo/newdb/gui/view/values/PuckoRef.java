/*
 * Holds a list of integer references exactly as passed and counts them, treating a null list as
 * empty.
 */
package se.belbezo.newdb.gui.view.values;

import java.util.List;

abstract class PuckoRef
{
  List<Integer> refs;

  public PuckoRef(List<Integer> refs)
  {
    this.refs = refs;
  }

  public int getCount()
  {
    return refs != null ? refs.size() : 0;
  }

  public List<Integer> getRefs()
  {
    return refs;
  }
  
}
