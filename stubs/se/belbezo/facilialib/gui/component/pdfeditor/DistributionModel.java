/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component.pdfeditor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import se.belbezo.math.stat.samp.IDistribution;

/**
 * Holds the distribution being edited and whether it may be edited. Every change is told to the
 * property change listeners: "distribution" (also when the parameters of the same distribution
 * changed) and "editable".
 */
public class DistributionModel
{
  public static final String PROPERTY_DISTRIBUTION = "distribution";
  public static final String PROPERTY_EDITABLE = "editable";

  private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
  private IDistribution distribution;
  private boolean editable = true;

  public IDistribution getDistribution()
  {
    return distribution;
  }

  public void setDistribution(IDistribution distribution)
  {
    IDistribution old = this.distribution;
    this.distribution = distribution;
    changeSupport.firePropertyChange(PROPERTY_DISTRIBUTION, old, distribution);
  }

  /** Tells the listeners that the parameters of the distribution were changed. */
  public void fireDistributionChanged()
  {
    changeSupport.firePropertyChange(PROPERTY_DISTRIBUTION, null, distribution);
  }

  public boolean isEditable()
  {
    return editable;
  }

  public void setEditable(boolean editable)
  {
    boolean old = this.editable;
    this.editable = editable;
    changeSupport.firePropertyChange(PROPERTY_EDITABLE, old, editable);
  }

  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    changeSupport.addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    changeSupport.removePropertyChangeListener(listener);
  }
}
