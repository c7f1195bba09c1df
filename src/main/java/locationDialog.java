/*
 * Shows a modal dialog listing comma-separated location names in a read-only, one-column table,
 * with a position choice beneath it. The constructor splits the input string into table rows and
 * places the table and combo in a top panel above OK/Cancel. When the modal display returns, the
 * caller checks okPressed and calls getLoc, which joins the selected location with the chosen
 * position.
 */
import java.awt.Dimension;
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
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

public class locationDialog extends JDialog implements ActionListener
{
    private boolean			okPressed = false;
    private JTable			locTable;
    private DefaultTableModel locModel;
    private JButton			okBtn, cancelBtn;
    private JPanel			topPanel, btnsPanel;
    private JComboBox		posnSel;

    /**
     * locations is split on commas with no limit, and each piece becomes a row.
     */
    locationDialog(String locations)
    {
        GridBagLayout	gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        setLayout(gridBag);
        setResizable(false);
        setModal(true);
        setLocationRelativeTo(null);
        setTitle("Select Location");
        setSize(350, 400);

        Insets margin = new Insets(0,0,0,0);

        c.weightx = 1.0; c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;			// rows/cols
        c.gridheight = 1;

        // top panel
        topPanel = new JPanel();
        topPanel.setLayout(gridBag);

        btnsPanel = new JPanel();
        btnsPanel.setLayout(gridBag);

        c.weighty = 1.0;
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;			// rows/cols
        c.insets = new Insets(2, 2, 2, 2);			// top,left,bot,right
        c.gridheight = 1;	
		
        locTable = new JTable();
        locTable.setFillsViewportHeight(true);
        locTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
        // This anonymous model overrides isCellEditable so that no cell can be edited in place,
        // and the table serves for selection only.
        locModel = new DefaultTableModel()
        {
            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                return false;
            }
        };
        locTable.setModel(locModel);

        locModel.addColumn("Locations");

        locTable.selectAll();

        // Each piece becomes one trimmed row, so "Roof, Pump room" gives the rows "Roof" and "Pump
        // room". An empty string still yields one row holding "". String.split drops trailing
        // empty pieces, so "A,B," gives two rows.
        String bits[] = locations.split(",");
        String row[] = new String[1];
        for(int lp = 0; lp < bits.length; lp++)
        {
            row[0] = bits[lp].trim();
            locModel.addRow(row);
        }

        JScrollPane scrollPane2 = new JScrollPane(locTable);
        // A 1x1 preferred size keeps the table's own preferred size from driving the grid. The
        // weighty of 1000 then hands the scroll pane almost all spare height.
        scrollPane2.setPreferredSize(new Dimension(1, 1));
        c.weightx = 1.0; c.weighty = 1000.0;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;			// rows/cols
        gridBag.setConstraints(scrollPane2, c);
        topPanel.add(scrollPane2);

        JLabel lbl = new JLabel("Position ");
        c.weighty = 1.0;
        c.gridwidth = 1;			// col
        gridBag.setConstraints(lbl, c);
        topPanel.add(lbl);
        posnSel = new JComboBox<String>();
        // Index 0, "n/a", means no position; getLoc appends the position only for indexes above 0.
        posnSel.addItem("n/a");
        posnSel.addItem("Above");
        posnSel.addItem("Below");
        posnSel.addItem("Left");
        posnSel.addItem("Right");
        posnSel.addItem("In front");
        posnSel.addItem("Behind");
        c.weighty = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;			// row
        gridBag.setConstraints(posnSel, c);
        topPanel.add(posnSel);

        c.weightx = 40.0; c.weighty = 100.0; c.gridheight = 1;			// row
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(10, 10, 10, 10);			// top,left,bot,right
        gridBag.setConstraints(topPanel, c);
        add(topPanel);

        // bottom panel

        okBtn = new JButton("  OK  ");
        c.weighty = 1.0; c.weightx = 1.0;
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
    }

    public boolean okPressed()
    {
        return(okPressed);
    }

    public String getLoc()
    {
        // Returns null when nothing is selected, including when the list is empty. When several
        // rows are selected, only the first selected row is used.
        if(locTable.getSelectedRow() == -1)
            return null;

        String retStr = (String) locTable.getValueAt(locTable.getSelectedRow(), 0);
        // For example, row "Roof" with "Above" returns "Roof : Above", while with "n/a" it returns
        // just "Roof".
        if(posnSel.getSelectedIndex() > 0)
            retStr+= " : "+(String) posnSel.getSelectedItem();
        return retStr;
    }
}
