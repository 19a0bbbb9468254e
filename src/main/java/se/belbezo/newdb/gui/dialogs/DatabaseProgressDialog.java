/*
 * Shows a background worker's progress in a borderless dialog drawn over a background image.
 * createView places the inherited status label and progress bar beside an empty spacer, with a
 * cancel button below, inside a panel that paints the image. showDialog removes the window
 * decoration before the inherited display runs.
 */
package se.belbezo.newdb.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.util.ReportingSwingWorker;
import se.belbezo.facilialib.gui.util.dialogs.ProgressDialog;
import se.belbezo.facilialib.resources.Resources;

/**
 * Basic progressdialog which visualizes a SwingWorker in an undecorated dialog.
 * The SwingWorker MUST be a {@link ReportingSwingWorker}.
 * 
 */
public class DatabaseProgressDialog extends ProgressDialog {

    
    private ProgressPanel progressPanel;

    /**
     * Basic constructor.
     * 
     * @param owner
     * @param title
     * @param worker -
     *            The SwingWorker to run and its progress to visualize.
     */
    public DatabaseProgressDialog(Dialog owner, String title, ReportingSwingWorker<?, ?> worker) {
        super(owner, title, worker);
    }

    /**
     * Constructor if you don't need the dialog to issue a title or owner
     * 
     * @param worker
     */
    public DatabaseProgressDialog(ReportingSwingWorker<?, ?> worker) {
        // Passes null for both owner and title; once shown, the dialog has no title bar to display
        // a title.
        this(null, null, worker);
    }

    @Override
    public void showDialog() {
        // Has to come before the dialog becomes displayable, because AWT refuses to change
        // decoration on a displayable window.
        setUndecorated(true);
        super.showDialog();
    }
    
    
    protected java.awt.Dimension  getDefaultSize() {
        // Fixed size in pixels, 275 wide by 80 high.
        return new java.awt.Dimension(275,80);
    }

    public JPanel createView() {
        progressPanel = new ProgressPanel();
        progressPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        JLabel dummy = ComponentFactory.createLabel();
        
        // The empty label reserves an 80 by 80 pixel area on the left, with no visible component
        // in it.
        dummy.setPreferredSize(new Dimension(80,80));
        JPanel mainP = ComponentFactory.createPanel(new BorderLayout());
        // The child panels are non-opaque so the painted background image shows through behind
        // them.
        mainP.setOpaque(false);
        mainP.add(statusLabel, BorderLayout.CENTER);
        mainP.add(progressBar, BorderLayout.SOUTH);
        
        JPanel buttonP = ComponentFactory.createPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonP.setOpaque(false);
        buttonP.add(ComponentFactory.createButton(new CancelAction(this)));
        
        progressPanel.add(dummy, BorderLayout.WEST);
        progressPanel.add(mainP, BorderLayout.CENTER);
        progressPanel.add(buttonP, BorderLayout.SOUTH);
        
        return progressPanel;
    }
    
    /**
     * Holds the whole dialog layout and paints the background image. setText and setProgress only
     * store their value and request a repaint, because paintComponent draws neither value.
     */
    private class ProgressPanel extends JPanel {
        
        private final Image image = Resources.getImage("se/belbezo/facilialib/resources/images/db/ProgressBackground.png"); //$NON-NLS-1$
        String text;
        int progress;
        public ProgressPanel() {
            super(new BorderLayout());
        }
        
        public void setText(String text) {
            this.text = text;
            repaint();
        }
        
        public void setProgress(int i) {
            this.progress = i;
            repaint();
        }
        
        public void paintComponent(Graphics g) {
            // The image is drawn at its natural size from the top-left corner. Nothing else is
            // painted by the panel, since the superclass paint is not called.
            g.drawImage(image, 0,0, null);
        }
    }
}
