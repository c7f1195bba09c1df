/*
 * Builds a modal dialog for choosing which anomalies get flagged: up to four numeric column
 * conditions, a minimum risk colour, an anomaly status, a recommended status and an And/Or
 * combiner. The constructor lays out every control up front. A caller may then prefill the
 * controls with setFilterParams, show the dialog, and after it closes check okPressed before
 * reading the getters. OK and Cancel both hide and dispose the dialog, but only OK sets the flag.
 * The risk and status lists offered depend on the client string from eCodes.getClient().
 */
import data.anomList;
import data.anomaly;
import data.eCodes;

import java.awt.Color;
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

import utils.riskRenderer;

/*
 * Allows the user to select the comparator to determine which potential anomalies get flagged
 * to the user for inspection.
 * Has a JComboBox for each column filter.
 */

public class reportSetupDialog extends JDialog implements ActionListener
{
    /**
     * Set only by the OK button; Cancel or closing the window leaves it false.
     */
    private boolean okPressed=false;
    private String [] filterColumns;

    private JPanel topPane;
    private JPanel bottomPane;

    private JButton okBtn;
    private JButton cancelBtn;

    /**
     * Four condition rows, indexed 0-3; the same index in fieldChoice, typeChoice and valText
     * forms one condition such as column > 5.
     */
    private JComboBox [] fieldChoice = new JComboBox[4];
    private JComboBox [] typeChoice = new JComboBox[4];
    private JTextField [] valText = new JTextField[4];
    private JComboBox andOrChoice;
    private JComboBox riskFilter;
    private JComboBox statusChoice;
    private JComboBox recstatusChoice;

    /**
     * fCols supplies the column names offered in every condition row. riskFilterLevel is the
     * starting index into the risk colour list and must lie within it: 0-5 for the six-colour
     * palette or 0-3 for the four-colour one.
     */
    reportSetupDialog(String [] fCols, int riskFilterLevel)
    {
	// One GridBagLayout serves the dialog and both panels, because it records constraints per
	// component. c is reused and changed as it goes, so each field set before setConstraints
	// carries over to later components until it is reset.
	GridBagLayout gridBag = new GridBagLayout();
	GridBagConstraints c = new GridBagConstraints();
	setLayout (gridBag);
	setResizable(false);
	setModal(true);
	setTitle ("DataVerse");
	setSize (340,360);

	Insets margin = new Insets (0,0,0,0);

	filterColumns=fCols;

    
	topPane = new JPanel();
	topPane.setLayout (gridBag);
	
	bottomPane = new JPanel();
	bottomPane.setLayout (gridBag);

	c.weightx=1.0;
	c.weighty = 1.0;
	c.fill = GridBagConstraints.BOTH;
	c.gridheight = 1;
	c.weightx=1.0;
	c.weighty = 1.0;
	c.fill = GridBagConstraints.BOTH;
	c.gridheight = 1;
	JLabel l0 = new JLabel(" ");
	// REMAINDER ends the row, so this blank label forms a spacer row above the conditions.
	c.gridwidth = GridBagConstraints.REMAINDER; 
	gridBag.setConstraints(l0, c);
	topPane.add(l0);

	// add a ComboBox for each selectable column
	filterColumns = fCols;
	for(int lp=0;lp<4;lp++)
	    {
		fieldChoice[lp] = new JComboBox();
		// Lets the drop-down show every column name without scrolling.
		fieldChoice[lp].setMaximumRowCount(filterColumns.length);
		for(int col=0;col<filterColumns.length;col++) fieldChoice[lp].addItem (filterColumns[col]);
		// Each row splits spare width 100:1:50 between column, comparator and value, so the column
		// list gets most of it.
		c.weightx=100.0;
		c.gridwidth= 1;
		gridBag.setConstraints (fieldChoice[lp],  c);
		topPane.add (fieldChoice[lp]);
		typeChoice[lp] = new JComboBox();
		typeChoice[lp].addItem(">");
		typeChoice[lp].addItem("<");
		c.weightx=1.0;
		gridBag.setConstraints (typeChoice[lp],  c);
		topPane.add (typeChoice[lp]);
		valText[lp] = new JTextField("0");
		// REMAINDER after the value field closes the row, so the next iteration starts a new one.
		c.gridwidth= GridBagConstraints.REMAINDER; 
		c.weightx=50.0;
		gridBag.setConstraints (valText[lp],  c);
		topPane.add (valText[lp]);
	    }

	JLabel l5 = new JLabel(" ");
	c.gridwidth = GridBagConstraints.REMAINDER; 
	gridBag.setConstraints(l5, c);
	topPane.add(l5);

	JLabel l5c = new JLabel(" Risk at or above ");
	c.gridwidth = 1; 
	gridBag.setConstraints(l5c, c);
	topPane.add(l5c);

	// Entry 0 (light grey) is the lowest level. getRiskLevel returns the selected index, so in
	// this six-colour list index 5 is red.
	Color[] colours = {Color.lightGray, anomaly.darkGreenColour,anomaly.greenColour,anomaly.yellowColour,anomaly.amberColour,anomaly.redColour};
	Color[] coloursPremier = {Color.lightGray, anomaly.premierLowColour, anomaly.premierMedColour, anomaly.premierHighColour};

	// The client check picks a four-entry palette instead of six, which changes what each risk
	// index refers to.
	if(eCodes.getClient().contains("remier")) riskFilter=new JComboBox(coloursPremier);
	else riskFilter = new JComboBox(colours);

	c.gridwidth= GridBagConstraints.REMAINDER;
	gridBag.setConstraints (riskFilter,  c);
	riskFilter.addActionListener(this);
	// The items are Color objects, so riskRenderer is what draws them in the list.
	riskFilter.setRenderer(new riskRenderer());
	riskFilter.setSelectedIndex(riskFilterLevel);
	topPane.add (riskFilter);

	JLabel l5b = new JLabel(" ");
	c.gridwidth = GridBagConstraints.REMAINDER; 
	gridBag.setConstraints(l5b, c);
	topPane.add(l5b);

	JLabel l2 = new JLabel(" Anomaly Status ");
	c.gridwidth = 1; 
	gridBag.setConstraints(l2, c);
	topPane.add(l2);
	statusChoice = new JComboBox();
	// The same client check picks the status names. In the other branch, "New anomaly" is added
	// only when anomList.useNewAnomStatus() is true, so that status can be selected only then.
	if(eCodes.getClient().contains("remier"))
	    {
		statusChoice.addItem("not set");
		statusChoice.addItem("New anomaly");
		statusChoice.addItem("Closed");
		statusChoice.addItem("Monitor");
		statusChoice.addItem("Waiting");
		statusChoice.addItem("Accept");
		statusChoice.addItem("Action");
		statusChoice.addItem("Historical");
	    }
	else
	    { 
		statusChoice = new JComboBox();
		statusChoice.addItem("not set");
		statusChoice.addItem("Closed"); 
		statusChoice.addItem("Monitor"); 
		statusChoice.addItem("Assess"); 
		statusChoice.addItem("Remedial"); 
		if(anomList.useNewAnomStatus())statusChoice.addItem("New anomaly");
	    }
	c.gridwidth = GridBagConstraints.REMAINDER; 
	gridBag.setConstraints(statusChoice, c);
	topPane.add (statusChoice);

	JLabel l3 = new JLabel(" Recommended Status ");
	c.gridwidth = 1; 
	gridBag.setConstraints(l3, c);
	topPane.add(l3);

	// Built by the same rules as statusChoice, so both lists offer the same entries.
	if(eCodes.getClient().contains("remier"))
	    {
		recstatusChoice = new JComboBox();
		recstatusChoice.addItem("not set");
		recstatusChoice.addItem("New anomaly");
		recstatusChoice.addItem("Closed");
		recstatusChoice.addItem("Monitor");
		recstatusChoice.addItem("Waiting");
		recstatusChoice.addItem("Accept");
		recstatusChoice.addItem("Action");
		recstatusChoice.addItem("Historical");
	    }
	else
	    { 
		recstatusChoice=new JComboBox() ;
		recstatusChoice.addItem("not set");
		recstatusChoice.addItem("Closed"); 
		recstatusChoice.addItem("Monitor"); 
		recstatusChoice.addItem("Assess"); 
		recstatusChoice.addItem("Remedial"); 
		if(anomList.useNewAnomStatus())recstatusChoice.addItem("New anomaly");
	    }
	c.gridwidth = GridBagConstraints.REMAINDER; 
	gridBag.setConstraints(recstatusChoice, c);
	topPane.add (recstatusChoice);

	// must use constraints height/width properly or the items below don't appear (they are on 
	// top of existing items!
	JLabel l4 = new JLabel(" Combine using ");
	c.gridwidth = 1; 
	gridBag.setConstraints(l4, c);
	topPane.add(l4);
	andOrChoice = new JComboBox();
	andOrChoice.addItem("And");
	andOrChoice.addItem("Or");
	c.gridwidth = GridBagConstraints.REMAINDER; 
	gridBag.setConstraints(andOrChoice, c);
	topPane.add (andOrChoice);
	JLabel s4 = new JLabel("");
	// An empty label with a very large weighty that takes the remaining height absorbs spare
	// vertical space, keeping the controls above packed at the top.
	c.weighty=1000;
	c.gridheight=GridBagConstraints.REMAINDER;
	gridBag.setConstraints(s4, c);
	topPane.add(s4);

	okBtn = new JButton ("  OK  ");
	// Resets the weight and height left over from the spacer, so the buttons get normal sizing.
	c.weighty = 1.0;
	c.weightx=1.0;
	c.gridheight=1;
	c.gridwidth= 1;
	gridBag.setConstraints (okBtn, c);
	okBtn.setMargin(margin);
	okBtn.addActionListener(this);
	bottomPane.add (okBtn); 

	cancelBtn = new JButton ("Cancel");
	c.gridwidth= GridBagConstraints.REMAINDER;
	c.gridheight=GridBagConstraints.REMAINDER;
	gridBag.setConstraints (cancelBtn, c);
	cancelBtn.setMargin(margin);
	cancelBtn.addActionListener(this);
	bottomPane.add (cancelBtn); 

	// The top panel takes almost all the vertical weight (100 against 1), so the button row stays
	// short.
	c.weighty = 100.0;
	c.weightx=1.0;
	c.gridheight = 1;
	c.gridwidth = GridBagConstraints.REMAINDER; 
	gridBag.setConstraints(topPane, c);
	add (topPane);
	c.weighty = 1.0;
	c.gridheight = GridBagConstraints.REMAINDER; 
	gridBag.setConstraints (bottomPane, c);
	add (bottomPane);
    }


    /**
     * Both buttons hide and dispose the dialog, which for a modal dialog returns control to the
     * caller that showed it. Other sources, such as the risk combo, fall through with no effect.
     */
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
		okPressed=true;
		setVisible(false); 
		dispose();
		return;
	    }
    }

    public boolean okPressed()
    {
	return okPressed;
    }

    /**
     * Prefills the controls; cols, type and vals must each hold at least four entries. A
     * non-editable combo ignores setSelectedItem for a value not in its list, so an unknown status
     * keeps the current choice. Values are shown by string concatenation, so 5 appears as "5.0".
     */
    public void setFilterParams(String andOr, String status, String recStatus, String [] cols, String [] type, double [] vals)
    {
	andOrChoice.setSelectedItem(andOr);
	statusChoice.setSelectedItem(status);
	recstatusChoice.setSelectedItem(recStatus);
	for(int lp=0;lp<4;lp++)
	    {
		fieldChoice[lp].setSelectedItem(cols[lp]);
		typeChoice[lp].setSelectedItem(type[lp]);
		valText[lp].setText(""+vals[lp]);
	    }
    }


    // The getters from the filter PopUpdialog
    public String getStatus()
    {
	return (String)statusChoice.getSelectedItem();
    }
    public String getRecStatus()
    {
	return (String)recstatusChoice.getSelectedItem();
    }

    /**
     * Returns the index, not the colour; for example, 3 means the fourth entry.
     */
    public int getRiskLevel()
    {
	return riskFilter.getSelectedIndex();
    }

    /**
     * fld must be 0-3; the same holds for getType and getValue.
     */
    public String getField(int fld)
    {
	return (String)fieldChoice[fld].getSelectedItem();
    }
    public String getType(int fld)
    {
	return (String)typeChoice[fld].getSelectedItem();
    }
    public double getValue(int fld)
    {
	// Parses the field text as a double. Any failure, such as "abc" or an empty field, returns 0,
	// so an unreadable entry is treated as a threshold of zero.
	try
	    {
		Double d = new Double(valText[fld].getText());
		return d.doubleValue();
	    }
	catch (Exception e) {return 0;}
    }
    public String getAndOr()
    {
	return (String)andOrChoice.getSelectedItem();
    }
}
