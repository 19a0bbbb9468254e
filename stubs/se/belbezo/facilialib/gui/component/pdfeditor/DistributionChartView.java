/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component.pdfeditor;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.math.common.DistributionParser;
import se.belbezo.math.stat.samp.IDistribution;

/**
 * Shows the distribution of the model. No chart is drawn here: the panel shows the
 * distribution's text, kept up to date with the model.
 */
public class DistributionChartView extends AbstractPanel
{
  private JLabel textL;

  public DistributionChartView(DistributionModel model)
  {
    super(model);
  }

  @Override
  public DistributionModel getModel()
  {
    return (DistributionModel) super.getModel();
  }

  @Override
  protected void createComponents()
  {
    textL = new JLabel("", SwingConstants.CENTER);
    getModel().addPropertyChangeListener(evt -> update());
    update();
  }

  private void update()
  {
    IDistribution d = getModel().getDistribution();
    textL.setText(d != null ? DistributionParser.createStringNewStyle(d) : "");
  }

  @Override
  protected JComponent createView()
  {
    JPanel panel = new JPanel(new BorderLayout());
    panel.setBorder(BorderFactory.createEtchedBorder());
    panel.add(textL, BorderLayout.CENTER);
    return panel;
  }
}
