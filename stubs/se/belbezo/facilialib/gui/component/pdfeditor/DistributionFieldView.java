/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component.pdfeditor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.math.common.DistributionParser;
import se.belbezo.math.common.FunctionDistributionMetadata;
import se.belbezo.math.common.FunctionParameterMetadata;
import se.belbezo.math.stat.samp.AbstractDistribution;
import se.belbezo.math.stat.samp.IDistribution;

/**
 * Edits the distribution of the model: its kind, chosen from the parser's catalogue (or none),
 * one field per parameter and the two truncation limits. Each accepted edit goes into the model
 * at once; a field whose text does not fit its parameter is marked red and changes nothing.
 */
public class DistributionFieldView extends AbstractPanel
{
  private static final String NONE = "(none)";
  private static final Border ERROR_BORDER = BorderFactory.createLineBorder(Color.RED);

  private JComboBox<Object> kindCB;
  private JPanel fieldsP;
  private boolean updating;

  public DistributionFieldView(DistributionModel model)
  {
    super(model);
    model.addPropertyChangeListener(this::modelChanged);
    refresh();
  }

  @Override
  public DistributionModel getModel()
  {
    return (DistributionModel) super.getModel();
  }

  @Override
  protected void createComponents()
  {
    DefaultComboBoxModel<Object> kinds = new DefaultComboBoxModel<Object>();
    kinds.addElement(NONE);
    for (FunctionDistributionMetadata metadata : DistributionParser.getInstance().getAvailableMetadata())
    {
      kinds.addElement(metadata);
    }
    kindCB = new JComboBox<Object>(kinds);
    kindCB.addActionListener(e -> kindChosen());
    fieldsP = new JPanel(new GridBagLayout());
  }

  @Override
  protected JComponent createView()
  {
    JPanel top = new JPanel(new BorderLayout(5, 0));
    top.add(new JLabel("Distribution"), BorderLayout.WEST);
    top.add(kindCB, BorderLayout.CENTER);
    JPanel panel = new JPanel(new BorderLayout(0, 5));
    panel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
    panel.add(top, BorderLayout.NORTH);
    panel.add(fieldsP, BorderLayout.CENTER);
    return panel;
  }

  private void modelChanged(PropertyChangeEvent evt)
  {
    if (!updating)
    {
      refresh();
    }
  }

  /** Shows the model's distribution: its kind and a field for each parameter. */
  private void refresh()
  {
    updating = true;
    try
    {
      IDistribution d = getModel().getDistribution();
      Object kind = NONE;
      for (int i = 1; d != null && i < kindCB.getItemCount(); i++)
      {
        if (((FunctionDistributionMetadata) kindCB.getItemAt(i)).getGroupKey().equals(d.getMetadata().getGroupKey()))
          kind = kindCB.getItemAt(i);
      }
      kindCB.setSelectedItem(kind);
      kindCB.setEnabled(getModel().isEditable());

      fieldsP.removeAll();
      if (d != null)
      {
        int row = 0;
        for (FunctionParameterMetadata<?> param : d.getMetadata().getParameterMetadata())
        {
          addField(row++, param, text(d.getPar(param.getKey())));
        }
        addField(row++, AbstractDistribution.TR_MIN_METADATA, text(d.getTrMin()));
        addField(row++, AbstractDistribution.TR_MAX_METADATA, text(d.getTrMax()));
      }
      fieldsP.revalidate();
      fieldsP.repaint();
    }
    finally
    {
      updating = false;
    }
  }

  private void addField(int row, FunctionParameterMetadata<?> param, String value)
  {
    JLabel label = new JLabel(param.getName());
    label.setToolTipText(param.getDescription());
    JTextField field = new JTextField(value, 12);
    field.setToolTipText(param.getKey() + (param.getDescription() != null ? ": " + param.getDescription() : ""));
    field.setEditable(getModel().isEditable());
    Border normal = field.getBorder();
    field.getDocument().addDocumentListener(new DocumentListener()
    {
      public void insertUpdate(DocumentEvent e)
      {
        edited(param, field, normal);
      }

      public void removeUpdate(DocumentEvent e)
      {
        edited(param, field, normal);
      }

      public void changedUpdate(DocumentEvent e)
      {
      }
    });

    GridBagConstraints c = new GridBagConstraints();
    c.gridy = row;
    c.insets = new Insets(1, 0, 1, 5);
    c.anchor = GridBagConstraints.WEST;
    fieldsP.add(label, c);
    c.gridx = 1;
    c.weightx = 1;
    c.fill = GridBagConstraints.HORIZONTAL;
    fieldsP.add(field, c);
  }

  private static String text(Object value)
  {
    if (value == null)
      return "";
    if (value instanceof double[])
      return DistributionParser.createValuesArgumentString((double[]) value);
    if (value instanceof Double && ((Double) value).isInfinite())
      return "";
    return value.toString();
  }

  /** Puts the text of a field into the distribution and tells the model. */
  private void edited(FunctionParameterMetadata<?> param, JTextField field, Border normal)
  {
    IDistribution d = getModel().getDistribution();
    if (updating || d == null)
      return;
    String text = field.getText().trim();
    try
    {
      if (param == AbstractDistribution.TR_MIN_METADATA)
        d.setTrMin(text.isEmpty() ? Double.NEGATIVE_INFINITY : Double.parseDouble(text));
      else if (param == AbstractDistribution.TR_MAX_METADATA)
        d.setTrMax(text.isEmpty() ? Double.POSITIVE_INFINITY : Double.parseDouble(text));
      else
        d.setPar(text.isEmpty() ? null : text, param.getKey());
      field.setBorder(normal);
    }
    catch (IllegalArgumentException e)
    {
      field.setBorder(ERROR_BORDER);
      return;
    }
    push(() -> getModel().fireDistributionChanged());
  }

  /** A new kind was chosen: a new distribution of it keeps the values that still fit. */
  private void kindChosen()
  {
    if (updating)
      return;
    Object kind = kindCB.getSelectedItem();
    IDistribution old = getModel().getDistribution();
    IDistribution d = null;
    if (kind instanceof FunctionDistributionMetadata)
    {
      if (old != null && old.getMetadata().getGroupKey().equals(((FunctionDistributionMetadata) kind).getGroupKey()))
        return;
      d = ((FunctionDistributionMetadata) kind).createDistribution();
      if (old != null)
      {
        for (FunctionParameterMetadata<?> param : d.getMetadata().getParameterMetadata())
        {
          try
          {
            Object value = old.getPar(param.getKey());
            if (value != null)
              d.setPar(value, param.getKey());
          }
          catch (IllegalArgumentException e)
          {
            // the old value does not fit the new kind: the default stays
          }
        }
        if (old.getTrMin() != null)
          d.setTrMin(old.getTrMin());
        if (old.getTrMax() != null)
          d.setTrMax(old.getTrMax());
      }
    }
    else if (old == null)
    {
      return;
    }
    getModel().setDistribution(d);
  }

  private void push(Runnable change)
  {
    updating = true;
    try
    {
      change.run();
    }
    finally
    {
      updating = false;
    }
  }
}
