/* Stand-in for the maker's facilialib class, written from its callers in this project. */
package se.belbezo.facilialib.gui.component;

import javax.swing.JButton;
import javax.swing.JOptionPane;

import se.belbezo.facilialib.domain.common.DefaultSymbol;
import se.belbezo.facilialib.domain.common.ISymbol;

/**
 * A button that shows a symbol; pressing it asks for the symbol in its plain form ("T_air",
 * "x^2"). An empty answer removes the symbol.
 */
public class SymbolButton extends JButton
{
  private ISymbol symbol;

  public SymbolButton()
  {
    setToolTipText("Symbol, e.g. T_air or x^2");
    addActionListener(e -> edit());
  }

  private void edit()
  {
    Object answer = JOptionPane.showInputDialog(this, "Symbol (e.g. T_air or x^2)", "Symbol",
        JOptionPane.PLAIN_MESSAGE, null, null, symbol != null ? symbol.toString() : "");
    if (answer != null)
    {
      setSymbol(DefaultSymbol.createSymbol(answer.toString()));
    }
  }

  public ISymbol getSymbol()
  {
    return symbol;
  }

  /** Shows the symbol; null shows nothing. */
  public void setSymbol(ISymbol symbol)
  {
    this.symbol = symbol;
    setText(symbol != null ? symbol.toHTML(true) : "");
  }
}
