/*
 * Concrete PuckoRef that adds nothing beyond the stored reference list.
 */
package se.belbezo.newdb.gui.view.values;

import java.util.List;

class ReferencesRef extends PuckoRef
{
  public ReferencesRef(List<Integer> refs)
  {
    super(refs);
  }
}
