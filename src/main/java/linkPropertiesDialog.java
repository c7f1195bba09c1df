/*
 * Shows a modal dialog that displays a linkSpot's destination, shape type, icon file, colour and
 * description, and lets the user edit them when editable is true. The constructor copies the
 * linkSpot's fields into the controls and lays them out in a top panel above an OK/Cancel panel,
 * all with one shared GridBagLayout. actionPerformed closes the dialog on OK or Cancel and, for
 * Browse, fills the icon field from a file chooser. After the modal display returns, the caller
 * checks okPressed and reads the getters, which read the controls rather than the linkSpot.
 */
import data.linkSpot;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.dvCore;

public class linkPropertiesDialog extends JDialog implements ActionListener
{
    private boolean			okPressed=false;
    private JButton			okBtn, cancelBtn, browseBtn;
    private JTextField		destinationTxt, descTxt, iconTxt;
    private JComboBox		typeSel, colourSel;
    private JLabel			destinationLbl, typeLbl, colourLbl, descLbl; 
    private JPanel			topPanel, btnsPanel;


    /**
     * hs only supplies initial values here. When editable is false every input control, Browse
     * included, is disabled, but OK and Cancel stay enabled, so OK can still be pressed on a
     * read-only view.
     */
    public linkPropertiesDialog(linkSpot hs,
                                boolean editable)
    {
        // The same layout serves the dialog and both panels; setConstraints keeps a copy of c per
        // component, so c is reused and changed between components.
        GridBagLayout	gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        setLayout(gridBag);
        setResizable(true);
        setModal(true);
        setTitle("Link Properties");
        setSize(500, 360);
        setLocationRelativeTo(null);

        Insets margin = new Insets(0,0,0,0);
		
        c.weightx = 1.0; c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridheight = 1;
        c.gridwidth = 1;

        // top panel
        topPanel = new JPanel();
        topPanel.setLayout(gridBag);

        btnsPanel = new JPanel();
        btnsPanel.setLayout(gridBag);

        destinationLbl = new JLabel("Destination");
        c.gridwidth = 1;			// col    	REMAINDER,RELATIVE,RELATIVE
        c.weightx = 1;
        gridBag.setConstraints(destinationLbl, c);
        topPanel.add(destinationLbl);

        destinationTxt = new JTextField(hs.destination);
        destinationTxt.setEnabled(editable);
        c.weightx = 10.0;
        // A REMAINDER width ends the row after the field. The label and field pairs below repeat
        // this pattern, with weightx 1 for labels and 10 for fields, so the fields take most of
        // the spare width.
        c.gridwidth = GridBagConstraints.REMAINDER;			// row
        gridBag.setConstraints(destinationTxt, c);
        topPanel.add(destinationTxt);
        JLabel spc1 = new JLabel(" ");
        c.gridwidth = 1;			// col    	REMAINDER,RELATIVE,RELATIVE
        c.weightx = 1;
        gridBag.setConstraints(spc1, c);
        topPanel.add(spc1);
        JLabel spc2 = new JLabel("<html>Format abcde_21.dsh<br>or directory: &lt;dirname&gt;<br>or event file name<br>or L:\\mydir\\myfile.doc document such as PDF<br>or myfile.doc, document in &lt;DataVerse&gt;\\structs\\&lt;asset&gt;\\myfile.doc</html>");
        c.gridwidth = GridBagConstraints.REMAINDER;			// col
        c.weightx = 0;
        gridBag.setConstraints(spc2, c);
        topPanel.add(spc2);


        typeLbl = new JLabel("Type");
        c.gridwidth = 1;			// col
        c.weightx = 1;
        gridBag.setConstraints(typeLbl, c);
        topPanel.add(typeLbl);

        typeSel = new JComboBox<String>();
        typeSel.addItem("Rectangle");
        typeSel.addItem("Line");
        typeSel.addItem("Circle");
        typeSel.addItem("Icon");
        typeSel.addItem("Button");
        typeSel.addItem("Label");     
        
	// Maps the enum onto the item positions added just above, and gettype applies the reverse
	// mapping: LINE selects index 1, and index 1 comes back as LINE. A type with no case here
	// keeps the first item, Rectangle, which the combo selected when it was added.
	switch(hs.type)
        {
            case LINE:
                typeSel.setSelectedIndex(1);
                break;

            case BOX:
                typeSel.setSelectedIndex(0);
                break;

            case CIRCLE:
                typeSel.setSelectedIndex(2);
                break;

            case ICON:
                typeSel.setSelectedIndex(3);
                break;

            case BUTTON:
                typeSel.setSelectedIndex(4);
                break;

            case LABEL:
                typeSel.setSelectedIndex(5);
                break;
        }
        typeSel.setEnabled(editable);
        c.weightx = 10.0;
        c.gridwidth = GridBagConstraints.REMAINDER;			// row
        gridBag.setConstraints(typeSel, c);
        topPanel.add(typeSel);

        JLabel l1 = new JLabel("Icon file ");
        c.gridwidth = 1;			// col
        gridBag.setConstraints(l1, c);
        topPanel.add(l1);

        iconTxt = new JTextField(hs.iconName);
        iconTxt.setEnabled(editable);
        c.weightx = 100.0;
        // Spans three columns with the heaviest weightx, so the text field stretches while Browse
        // takes the rest of the row.
        c.gridwidth = 3;
        gridBag.setConstraints(iconTxt, c);
        topPanel.add(iconTxt);

        browseBtn = new JButton("Browse");
        browseBtn.setEnabled(editable);
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;			// row
        browseBtn.addActionListener(this);
        browseBtn.setMargin(margin);
        gridBag.setConstraints(browseBtn, c);
        topPanel.add(browseBtn);

        colourLbl = new JLabel("Colour");
        c.gridwidth = 1;			// col    	REMAINDER,RELATIVE,RELATIVE
        c.weightx = 1;
        gridBag.setConstraints(colourLbl, c);
        topPanel.add(colourLbl);

        colourSel = new JComboBox<String>();
        colourSel.addItem("Green");
        colourSel.addItem("Red");
        colourSel.addItem("Blue");
        colourSel.addItem("Black");
        colourSel.addItem("White");
        // hs.colour is used directly as a list index, 0 for Green through 4 for White. JComboBox
        // throws IllegalArgumentException for any value below -1 or above 4.
        colourSel.setSelectedIndex(hs.colour);
        colourSel.setEnabled(editable);
        c.weightx = 10.0;
        c.gridwidth = GridBagConstraints.REMAINDER;			// row
        gridBag.setConstraints(colourSel, c);
        topPanel.add(colourSel);

        descLbl = new JLabel("Description");
        c.gridwidth = 1;			// col    	REMAINDER,RELATIVE,RELATIVE
        c.weightx = 1;
        gridBag.setConstraints(descLbl, c);
        topPanel.add(descLbl);

        descTxt = new JTextField(hs.desc);
        descTxt.setEnabled(editable);
        c.weightx = 10.0;
        c.gridwidth = GridBagConstraints.REMAINDER;			// row
        gridBag.setConstraints(descTxt, c);
        topPanel.add(descTxt);

        JLabel spcr = new JLabel("");
        c.gridwidth = 1;			// col    	REMAINDER,RELATIVE,RELATIVE
        c.weightx = 1;
        gridBag.setConstraints(spcr, c);
        topPanel.add(spcr);

        JLabel annotLbl = new JLabel("                    (use a ^ for line break)");
        c.weightx = 10.0;
        c.gridwidth = GridBagConstraints.REMAINDER;			// row
        gridBag.setConstraints(annotLbl, c);
        topPanel.add(annotLbl);

        c.weighty = 100.0; c.gridheight = 1;			// row
        c.gridwidth = GridBagConstraints.REMAINDER;
        // The 20-pixel insets pad the field panel inside the dialog. The buttons below reset
        // c.insets to 2 because c is still shared.
        c.insets = new Insets(20, 20, 20, 20);			// top,left,bot,right
        gridBag.setConstraints(topPanel, c);
        add(topPanel);

        // bottom panel
        okBtn = new JButton("  OK  ");
        c.weighty = 1.0;
        c.gridwidth = 1;			// col
        c.insets = new Insets(2, 2, 2, 2);			// top,left,bot,right
        c.gridheight = GridBagConstraints.REMAINDER;			// col
        gridBag.setConstraints(okBtn, c);
        okBtn.setMargin(margin);
        okBtn.addActionListener(this);
        btnsPanel.add(okBtn);

        cancelBtn = new JButton("Cancel");
        c.gridwidth = GridBagConstraints.REMAINDER;			// row
        gridBag.setConstraints(cancelBtn, c);
        cancelBtn.setMargin(margin);
        cancelBtn.addActionListener(this);
        btnsPanel.add(cancelBtn);


        c.gridwidth = GridBagConstraints.REMAINDER;			// rows
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(btnsPanel, c);
        add(btnsPanel);

    }

    // action events
    public void actionPerformed(ActionEvent evt)
    {
        if(evt.getSource() == cancelBtn)
        {
            setVisible(false);
            dispose();

            return;
        }

        if(evt.getSource() == okBtn)
        {
            okPressed = true;
            setVisible(false);
            dispose();

            return;
        }

        if(evt.getSource() == browseBtn)
        {
            // Opens in the system directory under dvCore.codebase and accepts files only.
            JFileChooser jfc = new JFileChooser(dvCore.codebase+"/system");
            jfc.setDialogTitle("Icon file (must be in system dir)");
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);


            // A save-style chooser is used, so a name that does not exist yet can also be typed
            // and accepted.
            int retVal = jfc.showSaveDialog(null);
            if(retVal != JFileChooser.APPROVE_OPTION)
                return;

            File fl = jfc.getSelectedFile();
            if(fl == null)
                return;

            // Only the bare file name is kept and the directory is dropped, so a file picked
            // elsewhere is still stored by name alone. Cancelling or an empty choice leaves the
            // field unchanged.
            iconTxt.setText(fl.getName());

            return;
        }
    }

    public linkSpot.hstype gettype()
    {
        // Index 0 and -1 (no selection) both fall to the default and give BOX.
        switch(typeSel.getSelectedIndex())
        {
            case 1:
                return linkSpot.hstype.LINE;

            case 2:
                return linkSpot.hstype.CIRCLE;

            case 3:
                return linkSpot.hstype.ICON;

            case 4:
                return linkSpot.hstype.BUTTON;

            case 5:
                return linkSpot.hstype.LABEL;

            default:
                return linkSpot.hstype.BOX;
        }
    }

    public boolean okPressed()
    {
        return(okPressed);
    }

    public String getDestination()
    {
        // Returned as typed, untrimmed; the HTML label in the constructor lists the forms it may
        // take.
        return destinationTxt.getText();
    }

    public String getDescription()
    {
        // Commas become semicolons, so "pump, main" comes back as "pump; main"; other text is left
        // as typed.
        return(descTxt.getText().replace(",", ";"));
    }

    public String getIconName()
    {
        return iconTxt.getText();
    }

    public int getColour()
    {
        // The index follows the same 0 to 4 order the constructor used when it selected hs.colour.
        return(colourSel.getSelectedIndex());
    }
}
