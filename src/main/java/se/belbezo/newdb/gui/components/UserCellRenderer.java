package se.belbezo.newdb.gui.components;

import org.jdesktop.swingx.renderer.DefaultListRenderer;

/**
 * Shows a user by name, which is what its toString gives; null shows as empty text.
 */
public class UserCellRenderer extends DefaultListRenderer
{
}
