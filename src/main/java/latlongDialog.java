/*
 * Shows a modal dialog in which the user picks a geodetic datum and types a WGS84 latitude zone
 * letter and a longitude zone number, which start as "U" and "30". The constructor builds a field
 * panel above an OK/Cancel panel with one shared GridBagLayout and wires both buttons to
 * actionPerformed. Because the dialog is modal, showing it blocks the caller until a button or the
 * window close hides it. The caller then checks okPressed and reads getDatum, getLat and getLong,
 * which convert the raw field contents.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class latlongDialog extends JDialog implements ActionListener
{
    /**
     * Set only by the OK button, so cancelling or closing the window from its title bar leaves it
     * false.
     */
    private boolean			okPressed = false;
    private JPanel			topPane, bottomPane;
    private JButton			okBtn, cancelBtn;
    private JTextField		latTxt, longTxt;
    private JComboBox		geoSel;

    latlongDialog()
    {
        // One layout instance serves the dialog and both panels. setConstraints stores a copy of c
        // for each component, so c can be changed freely for the next one.
        GridBagLayout	gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        setLayout(gridBag);
        setResizable(false);
        setModal(true);
        setTitle("DataVerse");
        setSize(400, 160);
        setLocationRelativeTo(null);

        Insets margin = new Insets(0,0,0,0);

        topPane = new JPanel();
        topPane.setLayout(gridBag);
        bottomPane = new JPanel();
        bottomPane.setLayout(gridBag);

        // top panel
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridheight = 1;

        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridheight = 1;

        JLabel s1 = new JLabel(" ");
        // A REMAINDER width ends the current grid row, so each blank label placed this way closes
        // a row of the form.
        c.gridwidth = GridBagConstraints.REMAINDER;			// row
        gridBag.setConstraints(s1, c);
        topPane.add(s1);
        JLabel l4 = new JLabel(" Geodetic datum ");
        c.gridwidth = 1;			// col
        gridBag.setConstraints(l4, c);
        topPane.add(l4);
        // Item order fixes what getDatum returns: 0 is UK Ordnance Survey, 1 is Eire Grid and 2 is
        // UTM/WGS84.
        geoSel = new JComboBox<String>();
        geoSel.addItem("UK Ordnance Survey");
        geoSel.addItem("Eire Grid");
        geoSel.addItem("UTM/WGS84 rest of world");
        c.gridwidth = 4;
        gridBag.setConstraints(geoSel, c);
        topPane.add(geoSel);
        JLabel l5 = new JLabel(" ");
        c.gridwidth = GridBagConstraints.REMAINDER;			// row
        gridBag.setConstraints(l5, c);
        topPane.add(l5);

        JLabel l7 = new JLabel(" WGS84 Lat zone ");
        c.gridwidth = 1;			// col
        gridBag.setConstraints(l7, c);
        topPane.add(l7);
        latTxt = new JTextField("U");
        gridBag.setConstraints(latTxt, c);
        topPane.add(latTxt);
        JLabel l8 = new JLabel(" ");
        c.gridwidth = GridBagConstraints.REMAINDER;			// row
        gridBag.setConstraints(l8, c);
        topPane.add(l8);

        JLabel l7b = new JLabel(" Long zone ");
        c.gridwidth = 1;			// col
        gridBag.setConstraints(l7b, c);
        topPane.add(l7b);
        longTxt = new JTextField("30");
        gridBag.setConstraints(longTxt, c);
        topPane.add(longTxt);
        JLabel l8b = new JLabel(" ");
        c.gridwidth = GridBagConstraints.REMAINDER;			// row
        gridBag.setConstraints(l8b, c);
        topPane.add(l8b);
        
        
        // gridwidth is still REMAINDER here, so this blank label takes a whole row of its own
        // under the zone fields.
        JLabel s4 = new JLabel(" ");
        gridBag.setConstraints(s4, c);
        topPane.add(s4);


        okBtn = new JButton("  OK  ");
        c.weighty = 1.0; c.weightx = 1.0;
        c.gridheight = 1;
        c.gridwidth = 1;			// col
        gridBag.setConstraints(okBtn, c);
        okBtn.setMargin(margin);
        okBtn.addActionListener(this);
        bottomPane.add(okBtn);

        cancelBtn = new JButton("Cancel");
        c.gridwidth = GridBagConstraints.REMAINDER;			// row
        c.gridheight = GridBagConstraints.REMAINDER;			// col
        gridBag.setConstraints(cancelBtn, c);
        cancelBtn.setMargin(margin);
        cancelBtn.addActionListener(this);
        bottomPane.add(cancelBtn);


        // The much larger weighty gives nearly all spare vertical height to the field panel, which
        // keeps the button panel near its preferred height.
        c.weighty = 100.0; c.weightx = 1.0;
        c.gridheight = 1;			// row
        c.gridwidth = GridBagConstraints.REMAINDER;			// row
        gridBag.setConstraints(topPane, c);
        add(topPane);

        c.weighty = 1.0;
        c.gridheight = GridBagConstraints.REMAINDER;			// row
        gridBag.setConstraints(bottomPane, c);
        add(bottomPane);

    }
	
    public void actionPerformed(ActionEvent evt)
    {
        // Both branches hide and dispose the dialog, which releases the caller blocked on the
        // modal display; only OK records acceptance first.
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
    }

    public boolean okPressed()
    {
        return(okPressed);
    }

    public int getDatum()
    {
        // The combo always holds three items with the first selected from the start, so this is 0,
        // 1 or 2.
        return geoSel.getSelectedIndex();
    }

    public String getLat()
    {
        // Trims and upper-cases the text, so " u " becomes "U"; an empty field yields "".
        return latTxt.getText().trim().toUpperCase();
    }

    public int getLong()
    {
        // Parses the trimmed text as a decimal integer, so " 31 " gives 31, while "", "abc" or any
        // other unparsable text ends in the catch and gives -1.
        try
        {
            return new Integer(longTxt.getText().trim());
        }
        catch(Exception e)
        {
            return -1;
        }
    }

}
