/*
 * Edits a reference's title and description, either as free text or through template fields
 * (authors, date, article, journal, volume, pages, link) that feed a live HTML preview.
 * createComponents builds the fields and attaches one document listener to them that regenerates
 * the preview on each edit. createView then lays out the fields, and the free-text tab shares the
 * title field's document. storeValues turns the current input into a name and a description,
 * choosing by the selected tab. The static generatePreview formats the parts both for the preview
 * and for the stored description.
 */
package se.belbezo.newdb.gui.components;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.belbezo.facilialib.gui.component.AbstractPanel;
import se.belbezo.facilialib.gui.component.ComponentFactory;
import se.belbezo.facilialib.gui.component.DescriptionPanel;
import se.belbezo.facilialib.gui.component.Labels;
import se.belbezo.facilialib.gui.util.DocumentAdapter;
import se.belbezo.facilialib.util.StringUtil;

public class CreateReferencePanel extends AbstractPanel
{

    /**
     * Sample values for the preview that is shown when readValues receives an empty name and
     * description.
     */
    private static final String EXAMPLE_TITLE = "Nordberg et al.";
    private static final String EXAMPLE_AUTHORS = "Nordberg et al.";
    private static final String EXAMPLE_DATE = "2011 Dec 24";
    private static final String EXAMPLE_ARTICLE = "How I killed Santa";
    private static final String EXAMPLE_JOURNAL = "iPsychopat";
    private static final String EXAMPLE_VOLUME = "12";
    private static final String EXAMPLE_PAGES = "134-182";
    private static final String EXAMPLE_LINK = "http://www.journal.example/";
    
    private JLabel previewL;

    private JTextField nameTF;

    private JTextField authorsTF;

    private JTextField dateTF;

    private JTextField articleTF;

    private JTextField journalTF;

    private JTextField volumeTF;

    private JTextField pagesTF;

    private JTextField linkTF;

    private DescriptionPanel descriptionP;

    private JTabbedPane pane;
    
    private String name;
    
    private String description;
    
    protected JComponent createView()
    {
        createTemplatePanel();
        descriptionP = new DescriptionPanel();
        pane = ComponentFactory.createTabbedPane();
        pane.addTab("Free text", createFreeTextPanel());
        return pane;
    }

    private JPanel createFreeTextPanel()
    {
        // A two-row form: row 2 holds the title label, field and hint, and the growing row 4 gives
        // the description editor all five columns.
        PanelBuilder builder = new PanelBuilder(new FormLayout(
                "pref,3dlu,150	dlu:grow,3dlu,pref", // columns
                "3dlu,pref,3dlu,150dlu:grow" // rows
        ));
        CellConstraints cc = new CellConstraints();
        JTextField secondNameTF=ComponentFactory.createTextField();
        // Sharing the document makes this second title field and nameTF edit one text, so typing
        // here also refreshes the preview through the listener on nameTF.
        secondNameTF.setDocument(nameTF.getDocument());
        builder.addLabel(Labels.TITLE, cc.xy(1, 2, "r,c"));
        builder.add(secondNameTF, cc.xy(3, 2, "f,c"));
        builder.addLabel("eg. 'Nordberg et al.'", cc.xy(5, 2, "l,c"));
        
        builder.add(descriptionP.getView(), cc.xyw(1, 4, 5, "f,f"));

        return builder.getPanel();
    }

    private JPanel createTemplatePanel()
    {
        // Labels sit in column 1, fields in columns 3 and 9 and hints in columns 5 and 11; wide
        // fields span columns 3 to 9 and the preview spans columns 3 to 11.
        PanelBuilder builder = new PanelBuilder(new FormLayout(
                "pref,3dlu,60dlu,3dlu,pref:grow,3dlu,pref,3dlu,40dlu,3dlu,pref", // columns
                "3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,pref,3dlu,50dlu:grow" // rows
        ));
        CellConstraints cc = new CellConstraints();
        builder.addLabel(Labels.TITLE, cc.xy(1, 2, "r,c"));
        builder.add(nameTF, cc.xyw(3, 2, 7, "f,c"));
        builder.addLabel("eg. 'Nordberg et al.'", cc.xy(11, 2, "l,c"));
        builder.addLabel(Labels.AUTHORS, cc.xy(1, 4, "r,c"));
        builder.add(authorsTF, cc.xy(3, 4, "f,c"));
        builder.addLabel("eg. 'Nordberg et al.'", cc.xy(5, 4, "l,c"));
        builder.addLabel(Labels.DATE, cc.xy(7, 4, "r,c"));
        builder.add(dateTF, cc.xy(9, 4, "f,c"));
        builder.addLabel("eg. '2011 Dec 24'", cc.xy(11, 4, "l,c"));
        builder.addLabel("Article", cc.xy(1, 6, "r,c"));
        builder.add(articleTF, cc.xyw(3, 6, 7, "f,c"));
        builder.addLabel("eg. 'How I killed Santa'", cc.xy(11, 6, "l,c"));
        builder.addLabel("Journal", cc.xy(1, 8, "r,c"));
        builder.add(journalTF, cc.xyw(3, 8, 7, "f,c"));
        builder.addLabel("eg. 'iPsychopat'", cc.xy(11, 8, "l,c"));
        builder.addLabel("Volume", cc.xy(1, 10, "r,c"));
        builder.add(volumeTF, cc.xy(3, 10, "f,c"));
        builder.addLabel("eg. '12'", cc.xy(5, 10, "l,c"));
        builder.addLabel("Pages", cc.xy(7, 10, "r,c"));
        builder.add(pagesTF, cc.xy(9, 10, "f,c"));
        builder.addLabel("eg. '134-182'", cc.xy(11, 10, "l,c"));
        builder.addLabel("Web link", cc.xy(1, 12, "r,c"));
        builder.add(linkTF, cc.xyw(3, 12, 7, "f,c"));
        builder.addLabel("eg. 'http://www.journal.example/'", cc.xy(11, 12,
                "l,c"));

        builder.addLabel(Labels.PREVIEW, cc.xy(1, 14, "r,t"));
        builder.add(previewL, cc.xyw(3, 14, 9, "f,t"));
        return builder.getPanel();
    }

    /**
     * Every template field gets the same PreviewHandler, so any edit rebuilds the preview; these
     * fields must exist before createView lays them out.
     */
    protected void createComponents()
    {
        PreviewHandler handler = new PreviewHandler();
        nameTF = ComponentFactory.createTextField();
        nameTF.getDocument().addDocumentListener(handler);
        authorsTF = ComponentFactory.createTextField();
        authorsTF.getDocument().addDocumentListener(handler);
        dateTF = ComponentFactory.createTextField();
        dateTF.getDocument().addDocumentListener(handler);
        articleTF = ComponentFactory.createTextField();
        articleTF.getDocument().addDocumentListener(handler);
        journalTF = ComponentFactory.createTextField();
        journalTF.getDocument().addDocumentListener(handler);
        volumeTF = ComponentFactory.createTextField();
        volumeTF.getDocument().addDocumentListener(handler);
        pagesTF = ComponentFactory.createTextField();
        pagesTF.getDocument().addDocumentListener(handler);
        linkTF = ComponentFactory.createTextField();
        linkTF.getDocument().addDocumentListener(handler);
        previewL = ComponentFactory.createLabel();
        // An opaque white background with a text field border makes the preview label look like an
        // input box.
        previewL.setBackground(Color.white);
        previewL.setOpaque(true);
        previewL.setBorder(UIManager.getBorder("TextField.border"));      
    }

    private class PreviewHandler extends DocumentAdapter
    {
        public void handleChange(DocumentEvent e)
        {
            String preview = generatePreview();
            // The preview is wrapped in HTML tags so the label renders the bold, italic and link
            // markup.
            previewL.setText("<HTML>" + preview + "</HTML>");
        }

    }

    /**
     * Both values are reset to null first. When a tab other than the first is selected, an empty
     * title falls back to the authors text, and the description becomes the generated preview
     * without the outer HTML tags. On the first tab, the title and the free description text are
     * taken as typed.
     */
    public void storeValues()
    {
    	name=null;
    	description=null;
    	if(pane.getSelectedIndex()!=0)
    	{
    		name=nameTF.getText();
    		if (StringUtil.isEmpty(name)) {
    			name=this.authorsTF.getText();
    		}
    		
    		description=generatePreview();
    	} else {
    		name=nameTF.getText();
    		description=descriptionP.getText();
    	}
    }
    
    /**
     * Reads the live title field rather than the value kept by storeValues.
     */
    public String getName() {
    	return nameTF.getText();
    }
    
    public String getDescription()
    {
    	return descriptionP.getText();	
    }

	/**
	 * Setting nameTF's text fires the preview handler; only when both values are empty is the
	 * preview then replaced by the sample reference.
	 */
	public void readValues(String name, String description) {
		nameTF.setText(name);
		descriptionP.setText(description);
		if (StringUtil.isEmpty(name) && StringUtil.isEmpty(description)) {
			previewL.setText("<HTML>"+generatePreview(EXAMPLE_TITLE, EXAMPLE_AUTHORS, EXAMPLE_DATE, EXAMPLE_ARTICLE, EXAMPLE_JOURNAL, EXAMPLE_VOLUME, EXAMPLE_PAGES, EXAMPLE_LINK)+"</HTML>");
			
		} 
	}

    private String generatePreview()
    {
    	return generatePreview(nameTF.getText(), authorsTF.getText(), dateTF.getText(), articleTF.getText(), journalTF.getText(), volumeTF.getText(), pagesTF.getText(), linkTF.getText());
    }
    
    /**
     * Builds the inner HTML of a reference and skips empty parts; an empty name falls back to the
     * authors. Example: name empty, authors "X", volume "12" and pages "3-9" give "<b>X</b> - X ,
     * 12, 3-9".
     */
    public static String generatePreview(String name, String authors, String date, String article, String journal, String volume, String pages, String link)
    {
        StringBuilder buffer = new StringBuilder();
        if(StringUtil.isEmpty(name))
        	name=authors;
        if (!StringUtil.isEmpty(name))
        {
            buffer.append("<b>").append(name).append("</b> - ");
        }
        if (!StringUtil.isEmpty(authors))
        {
            buffer.append(authors).append(" ");
        }
        if (!StringUtil.isEmpty(date))
        {
            buffer.append("(").append(date).append(").");
        }
        if (!StringUtil.isEmpty(article))
        {
            buffer.append(article).append(" ");
        }
        if (!StringUtil.isEmpty(journal))
        {
            buffer.append("<i>").append(journal).append("</i> ");
        }
        if (!StringUtil.isEmpty(volume))
        {
            // A separator is added only when something precedes it, so a lone volume gets no
            // leading comma.
            if (buffer.length() != 0)
            {
                buffer.append(", ");
            }
            buffer.append(volume);
        }
        if (!StringUtil.isEmpty(pages))
        {
            if (buffer.length() != 0)
            {
                buffer.append(", ");
            }
            buffer.append(pages);
        }
        if (!StringUtil.isEmpty(link))
        {
            buffer.append(" <a href=\"").append(link).append("\">link</a>");
        }
        return buffer.toString();
    }

    /**
     * Only title edits reach the given listener; the other fields do not notify it.
     */
    public void addDocumentListener(DocumentListener validHandler) {
        nameTF.getDocument().addDocumentListener(validHandler);
    }

}
