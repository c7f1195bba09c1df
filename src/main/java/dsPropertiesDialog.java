import data.dataSheet;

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

/**
* This class handles the data sheet properties dialog.
*
 */

public class dsPropertiesDialog extends JDialog implements ActionListener
{

	/**
	 * Stays false unless OK is clicked. Cancel or closing the window leaves it false, so callers
	 * should check okPressed() before using the getters.
	 */
	private boolean okPressed = false;

	private JButton okBtn, cancelBtn;
	private JTextField nameTxt, longNameTxt, descriptionTxt, datafileTxt, backgroundTxt, locationTxt, compassTxt;
	private JComboBox typeSel;
	private JPanel topPanel, btnsPanel;

	/* CONSTRUCTOR WITH NAME FIELD */
	public dsPropertiesDialog(dataSheet ds, boolean editable)
		{
		super();

		GridBagLayout	gridBag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();

		this.setLayout(gridBag);

		this.setResizable(true);
		// The dialog is modal, so a caller's setVisible(true) blocks until OK or Cancel hides it.
		// The fields are then read through the getters.
		this.setModal(true);

		this.setTitle("Data sheet Properties");
		this.setSize(450,360);
		this.setLocation(400,300);

		Insets margin = new Insets(0, 0, 0, 0);
        c.weightx = 1.0D;
        c.weighty = 1.0D;
        // Every cell fills its area in both directions.
        c.fill = GridBagConstraints.BOTH;
        c.gridheight = 1;
        c.gridwidth = 1;

		topPanel = new JPanel();
		topPanel.setLayout(gridBag);

		btnsPanel = new JPanel();
		btnsPanel.setLayout(gridBag);


		// NAME field
		JLabel nameLbl = new JLabel("Name");
		c.gridwidth = 1;
		c.weightx = 1;
		// setConstraints stores a copy of c, which is why the one constraints object can be
		// changed and reused for each following component.
		gridBag.setConstraints(nameLbl, c);
		topPanel.add(nameLbl);

		nameTxt = new JTextField(ds.name); // read the name
		// The name is never editable, whatever editable says.
		nameTxt.setEnabled(false);
		// Fields get weight 10 against the label's 1, so about 10/11 of any extra width goes to
		// the field.
		c.weightx = 10.0D;
		c.gridwidth = GridBagConstraints.REMAINDER; 	// that's the last element (e.g., rightmost or lowermost)
		gridBag.setConstraints(nameTxt, c);
		topPanel.add(nameTxt);

		// LONGNAME field
		JLabel longNameLbl = new JLabel("Long name");
		c.gridwidth = 1;
		c.weightx = 1;
		gridBag.setConstraints(longNameLbl, c);
		topPanel.add(longNameLbl);

		longNameTxt = new JTextField(ds.longname); // read the longname
		longNameTxt.setEnabled(editable);
		c.weightx = 10.0D;
		c.gridwidth = GridBagConstraints.REMAINDER; 	// that's the last element (e.g., rightmost or lowermost)
		gridBag.setConstraints(longNameTxt, c);
		topPanel.add(longNameTxt);

		// DESCRIPTION field
		JLabel descriptionLbl = new JLabel("Description");
		c.gridwidth = 1;
		c.weightx = 1;
		gridBag.setConstraints(descriptionLbl, c);
		topPanel.add(descriptionLbl);

		descriptionTxt = new JTextField(ds.description); // read the description
		descriptionTxt.setEnabled(editable);
		c.weightx = 10.0D;
		c.gridwidth = GridBagConstraints.REMAINDER; 	// that's the last element (e.g., rightmost or lowermost)
		gridBag.setConstraints(descriptionTxt, c);
		topPanel.add(descriptionTxt);

		// TYPE selector
		JLabel typeLbl = new JLabel("Type");
		c.gridwidth = 1;
		c.weightx = 1;
		gridBag.setConstraints(typeLbl, c);
		topPanel.add(typeLbl);

		typeSel = new JComboBox();
		typeSel.addItem("Data sheet");
		typeSel.addItem("Navigation screen");
		typeSel.addItem("360 camera view");
		// The 360 check comes first, so a sheet reporting both types shows as a 360 camera view.
		// Indices 0-2 follow the addItem order above and must match isNavScreen and is360Screen.
		if(ds.is360Screen()){
			typeSel.setSelectedIndex(2);
		}
		else if(ds.isNavScreen()){
			typeSel.setSelectedIndex(1);
		}
		else{
			typeSel.setSelectedIndex(0);
		}

		typeSel.setEnabled(editable);
		c.weightx = 10.0D;
		c.gridwidth = GridBagConstraints.REMAINDER; 	// that's the last element (e.g., rightmost or lowermost)
		gridBag.setConstraints(typeSel, c);
		topPanel.add(typeSel);

		// DATAFILE field
		JLabel datafileLbl = new JLabel("Event file");
		c.gridwidth = 1;
		c.weightx = 1;
		gridBag.setConstraints(datafileLbl, c);
		topPanel.add(datafileLbl);

		datafileTxt = new JTextField(ds.getEventFileName()); // read the event file name
		datafileTxt.setEnabled(editable);
		c.weightx = 10.0D;
		c.gridwidth = GridBagConstraints.REMAINDER; 	// that's the last element (e.g., rightmost or lowermost)
		gridBag.setConstraints(datafileTxt, c);
		topPanel.add(datafileTxt);

		// BACKGROUND image field
		JLabel backgroundLbl = new JLabel("Background");
		c.gridwidth = 1;
		c.weightx = 1;
		gridBag.setConstraints(backgroundLbl, c);
		topPanel.add(backgroundLbl);

		backgroundTxt = new JTextField(ds.picname); // read the background image name
		backgroundTxt.setEnabled(editable);
		c.weightx = 10.0D;
		c.gridwidth = GridBagConstraints.REMAINDER; 	// that's the last element (e.g., rightmost or lowermost)
		gridBag.setConstraints(backgroundTxt, c);
		topPanel.add(backgroundTxt);

		// LOCATION field
		JLabel locLbl = new JLabel("Locations");
		c.gridwidth = 1;
		c.weightx = 1;
		gridBag.setConstraints(locLbl, c);
		topPanel.add(locLbl);

		locationTxt = new JTextField(ds.locations); // read the locations
		locationTxt.setEnabled(editable);
		c.weightx = 10.0D;
		c.gridwidth = GridBagConstraints.REMAINDER; 	// that's the last element (e.g., rightmost or lowermost)
		gridBag.setConstraints(locationTxt, c);
		topPanel.add(locationTxt);

		// COMPASS field
		JLabel compLbl = new JLabel("Compass angle");
		c.gridwidth = 1;
		c.weightx = 1;
		gridBag.setConstraints(compLbl, c);
		topPanel.add(compLbl);

		compassTxt = new JTextField(""+ds.compassAngle); // read the compass data
		compassTxt.setEnabled(editable);
		c.weightx = 10.0D;
		c.gridwidth = GridBagConstraints.REMAINDER; 	// that's the last element (e.g., rightmost or lowermost)
		gridBag.setConstraints(compassTxt, c);
		topPanel.add(compassTxt);


		// Weight 100 against the buttons' 1 gives the field panel nearly all the extra height.
		c.weighty = 100.0D;
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER; 	// that's the last element (e.g., rightmost or lowermost)
		c.insets = new Insets(20,20,20,20);
		gridBag.setConstraints(topPanel, c);
		this.add(topPanel);

		okBtn = new JButton("  OK  ");
		c.weighty = 1.0D;
		c.gridwidth = 1;
		c.insets = new Insets(2,2,2,2);
		c.gridheight = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(okBtn, c);
		okBtn.setMargin(margin);
		okBtn.addActionListener(this);
		btnsPanel.add(okBtn);

		cancelBtn = new JButton("Cancel");
		c.gridwidth = GridBagConstraints.REMAINDER; 				// that's the last element (e.g., rightmost or lowermost)
		gridBag.setConstraints(cancelBtn, c);
		cancelBtn.setMargin(margin);
		cancelBtn.addActionListener(this);
		btnsPanel.add(cancelBtn);

		c.gridwidth = GridBagConstraints.REMAINDER; 	// that's the last element (e.g., rightmost or lowermost)
		c.gridheight = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(btnsPanel, c);
		this.add(btnsPanel);

		} /* constructor */


    /* button events */
    public void actionPerformed(ActionEvent evt)
        {
        // CANCEL
        if(evt.getSource() == cancelBtn)
            {
            // okPressed is left false on this path.
            this.setVisible(false);
            this.dispose();
            return;
            }

        // OK
        if(evt.getSource() == okBtn)
            {
            okPressed = true;
            this.setVisible(false);
            this.dispose();
            return;
            }

        /* END OF DEFAULT EVENT */
		}


	/* return the ok command status */
	public boolean okPressed(){
	    return okPressed;
		}

	/* check if this is a nav screen */
	public boolean isNavScreen(){
	    if(typeSel.getSelectedIndex()==1)
	        return true;
	    return false;
		}

	/* check if this is a 360 camera view */
	public boolean is360Screen(){
	    if(typeSel.getSelectedIndex()==2)
	        return true;
	    return false;
		}

	public String getLongName(){
	    // Commas become semicolons, so "a,b" returns "a;b" and the result never contains a comma.
	    return longNameTxt.getText().replace(",",";");
		}

	public String getDescription(){
	    return descriptionTxt.getText().replace(",",";");
		}

	public String getDatafile(){
	    return datafileTxt.getText();
		}

	public String getPicname(){
	    // An empty field returns null rather than an empty string.
	    if(backgroundTxt.getText().length()>0)
	        return backgroundTxt.getText();
	    return null;
		}


	public String getLocations(){
	    return locationTxt.getText();
		}

	public int getCompass(){
	    // The text is parsed as a double and truncated toward zero: "12.9" gives 12 and "-12.9"
	    // gives -12. Empty or non-numeric text gives 0, as does "NaN". Values beyond the int range
	    // clamp to Integer.MAX_VALUE or MIN_VALUE.
	    try{
	        String str = compassTxt.getText().trim();
	        Double d = new Double(str);
	        return (int)d.doubleValue();
			}
		catch(Exception e){
		    return 0;
			}
		}


	} /* fine classe */
