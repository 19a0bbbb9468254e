package se.belbezo.newdb.gui.components;

import org.jdesktop.swingx.renderer.DefaultListRenderer;

/**
 * Shows a usability type by name, which is what its toString gives; null shows as empty text.
 */
public class UsabilityCellRenderer extends DefaultListRenderer
{
}
