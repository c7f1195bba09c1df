/*
 * Shows a modal risk-matrix dialog: a five-by-five table whose headers, row labels, cell values
 * and cell colours all depend on which fixed substrings the client string contains. The
 * constructor builds the table from the client string and preselects the cell named by the given
 * risk string. The cell renderer colours unselected cells through setColour and records each
 * selected cell it paints in rowSel and colSel. After the dialog closes, getOK tells whether OK
 * was pressed and getRisk turns the recorded cell into a risk string in the same colon-separated
 * form that the constructor reads.
 */
import data.anomaly;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

public class riskDialog extends JDialog implements ActionListener {

    private JButton okBtn, cancelBtn;
    private JPanel topPanel, btnsPanel;
    private JTable table;
    private DefaultTableModel tableModel;
    /**
     * Only the OK button sets this; Cancel or closing the window leaves it false.
     */
    private boolean okPressed = false;
    /**
     * Set by the renderer while it paints a selected cell, so it holds the last selected cell
     * painted. With several cells selected, whichever was painted last wins. Both fields stay -1
     * until a selected cell has been painted or the given risk names a cell.
     */
    private int rowSel = -1;
    private int colSel = -1;
    /**
     * Every layout and colour choice is a substring test on this value, so one client string can
     * match more than one test, and the order of the if-chains decides which branch applies.
     */
    private String client;
    /**
     * Background for the label column and for the table itself, so column-0 cells look the same
     * whether or not they are selected.
     */
    private Color backgCol = new Color(214, 217, 223);

    /**
     * riskStr is expected as "<row prefix>:<column name>:..." (for example the output of getRisk);
     * an empty or colon-free string leaves nothing preselected.
     */
    public riskDialog(String riskStr, String clientStr) {
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridBag);
        setResizable(false);
        setModal(true);
        setTitle("Risk Determination");
        setSize(400, 330);
        setLocation(300, 330);
        client = clientStr;
        Insets margin = new Insets(0, 0, 0, 0);
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = 1;
        c.gridheight = 1;
        topPanel = new JPanel();
        topPanel.setLayout(gridBag);
        btnsPanel = new JPanel();
        btnsPanel.setLayout(gridBag);

        JLabel t1 = new JLabel(" Risk Matrix ");
        c.gridwidth = GridBagConstraints.REMAINDER;
        // Gives the title row twice the share of spare height that the header, table and spacer
        // rows get; the value is set back to 1 straight after.
        c.weighty = 2;
        gridBag.setConstraints(t1, c);
        topPanel.add(t1);
        c.weighty = 1;

        table = new JTable();
        tableModel = new DefaultTableModel();
        table.setFillsViewportHeight(true);
        table.setCellSelectionEnabled(true);
        table.getTableHeader().setReorderingAllowed(false);
        // Cells report themselves as not editable, so double-clicking selects a cell instead of
        // opening an editor.
        tableModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        // the renderer also records the currently selected cell
        table.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int col) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                // Unselected cells get the matrix colour; the colour name that setColour returns
                // is ignored here.
                if (!isSelected) {
                    setColour(row, col, c);
                } else {
                    // Painting a selected cell is what records the user's choice, so rowSel and
                    // colSel follow the selection only once the table repaints.
                    rowSel = row;
                    colSel = col;
                    // A selected label cell keeps the plain look, and getRisk ignores column 0, so
                    // selecting a label never yields a risk.
                    if (col == 0) {
                        c.setForeground(Color.black);
                        c.setBackground(backgCol);
                    } else {
                        c.setBackground(Color.black);
                    }
                }
                return c;
            }
        });

        // The model is attached before its columns are added, so the table builds its column model
        // as each column arrives, and columns 0 to 5 exist by the time their widths are set below.
        table.setModel(tableModel);
        table.setBackground(backgCol);
        if (client.contains("remier")) {
            tableModel.addColumn("Probability");
        } else {
            tableModel.addColumn("Rating");
        }
        // Header order matters to getRisk and to the preselection, both of which match a cell by
        // its column name; the final branch lists the letters from E down to A.
        if (client.contains("alfour") || client.contains("remier")) {
            tableModel.addColumn("1");
            tableModel.addColumn("2");
            tableModel.addColumn("3");
            tableModel.addColumn("4");
            tableModel.addColumn("5");
        } else if (client.contains("epsol")) {
            tableModel.addColumn("A");
            tableModel.addColumn("B");
            tableModel.addColumn("C");
            tableModel.addColumn("D");
            tableModel.addColumn("E");
        } else {
            tableModel.addColumn("E");
            tableModel.addColumn("D");
            tableModel.addColumn("C");
            tableModel.addColumn("B");
            tableModel.addColumn("A");
        }
        TableColumn tcol = table.getColumnModel().getColumn(0);
        tcol.setPreferredWidth(120);
        tcol = table.getColumnModel().getColumn(1);
        tcol.setPreferredWidth(60);
        tcol = table.getColumnModel().getColumn(2);
        tcol.setPreferredWidth(60);
        tcol = table.getColumnModel().getColumn(3);
        tcol.setPreferredWidth(60);
        tcol = table.getColumnModel().getColumn(4);
        tcol.setPreferredWidth(60);
        tcol = table.getColumnModel().getColumn(5);
        tcol.setPreferredWidth(60);
        // "remier" is tested first, so a client string that also contains "alfour" still gets the
        // numeric-label rows; each row label's text before its first colon is the prefix stored in
        // the risk string.
        if (client.contains("remier")) {
            tableModel.addRow(new Object[]{"5:5", 5, 10, 15, 20, 25});
            tableModel.addRow(new Object[]{"4:4", 4, 8, 12, 16, 20});
            tableModel.addRow(new Object[]{"3:3 Consequence", 3, 6, 9, 12, 15});
            tableModel.addRow(new Object[]{"2:2", 2, 4, 6, 8, 10});
            tableModel.addRow(new Object[]{"1:1", 1, 2, 3, 4, 5});
        } else if (client.contains("alfour")) {
            tableModel.addRow(new Object[]{"V: Certain", 5, 10, 15, 20, 25});
            tableModel.addRow(new Object[]{"IV: Probable", 4, 8, 12, 16, 20});
            tableModel.addRow(new Object[]{"III: Possible", 3, 6, 6, 12, 15});
            tableModel.addRow(new Object[]{"II: Unlikely", 2, 4, 6, 8, 10});
            tableModel.addRow(new Object[]{"I: Remote", 1, 2, 3, 4, 5});
        } else if (client.contains("nquest")) {
            tableModel.addRow(new Object[]{"V: Highly likely", 5, 10, 15, 20, 25});
            tableModel.addRow(new Object[]{"IV: Likely", 4, 8, 12, 16, 20});
            tableModel.addRow(new Object[]{"III: Possible", 3, 6, 6, 12, 15});
            tableModel.addRow(new Object[]{"II: Unlikely", 2, 4, 6, 8, 10});
            tableModel.addRow(new Object[]{"I: Very Unlikely", 1, 2, 3, 4, 5});
        } else if (client.contains("epsol")) {
            tableModel.addRow(new Object[]{"5: ", "Medium", "Medium", "High", "High", "High"});
            tableModel.addRow(new Object[]{"4: ", "Low", "Medium", "Medium", "High", "High"});
            tableModel.addRow(new Object[]{"3: ", "Low", "Low", "Medium", "Medium", "High"});
            tableModel.addRow(new Object[]{"2: ", "Very Low", "Low", "Low", "Medium", "Medium"});
            tableModel.addRow(new Object[]{"1: ", "Very Low", "Very Low", "Low", "Low", "Low"});
        } else {
            // In this layout the values fall from left to right, matching the E-to-A headers.
            tableModel.addRow(new Object[]{"V: Very low", 12, 9, 6, 3, 1});
            tableModel.addRow(new Object[]{"IV: Low", 10, 8, 5, 2, 1});
            tableModel.addRow(new Object[]{"III: Medium", 9, 7, 5, 2, 1});
            tableModel.addRow(new Object[]{"II: High", 8, 6, 4, 2, 1});
            tableModel.addRow(new Object[]{"I: Very high", 8, 6, 4, 2, 1});
        }
        // Row heights can only be set once the five rows exist, which is why this follows the
        // addRow calls.
        table.setRowHeight(0, 30);
        table.setRowHeight(1, 30);
        table.setRowHeight(2, 30);
        table.setRowHeight(3, 30);
        table.setRowHeight(4, 30);
        c.gridwidth = GridBagConstraints.REMAINDER;
        // The table is not inside a scroll pane, so its header is not shown automatically and is
        // added as a separate component above it.
        JTableHeader jhead = table.getTableHeader();
        gridBag.setConstraints(jhead, c);
        topPanel.add(jhead);
        gridBag.setConstraints(table, c);
        topPanel.add(table);

        JLabel t2 = new JLabel(" ");
        gridBag.setConstraints(t2, c);
        topPanel.add(t2);

        // The large weight makes the matrix panel take nearly all spare height, leaving the button
        // panel at its preferred size.
        c.weighty = 1000;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(10, 10, 10, 10);
        gridBag.setConstraints(topPanel, c);
        add(topPanel);

        // buttons panel ---------------------------------------------------
        okBtn = new JButton("  OK  ");
        c.weighty = 1;
        c.gridwidth = 1;
        c.insets = new Insets(2, 2, 2, 2);
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(okBtn, c);
        okBtn.setMargin(margin);
        okBtn.addActionListener(this);
        btnsPanel.add(okBtn);

        cancelBtn = new JButton("Cancel");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(cancelBtn, c);
        cancelBtn.setMargin(margin);
        cancelBtn.addActionListener(this);
        btnsPanel.add(cancelBtn);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(btnsPanel, c);
        add(btnsPanel);

        // The cell named by the given risk ("<row prefix>:<column>:...") starts selected.
        String[] bits = riskStr.split(":");
        // The length check skips the search when the risk string has no column part. Example with
        // an "alfour" client and risk "IV:2:8:amber": bits[0] is "IV" and bits[1] is "2", which
        // picks row 1 ("IV: Probable") and column 2.
        for (int r = 0; r < 5 && bits.length > 1; r++) {
            for (int col = 1; col < 6; col++) {
                // The colon is appended to the prefix, so "V" matches "V: Certain" but not "IV:
                // Probable".
                if (((String) tableModel.getValueAt(r, 0)).startsWith(bits[0] + ":") && tableModel.getColumnName(col).equals(bits[1])) {
                    table.changeSelection(r, col, false, false);
                    // Set directly as well, because the renderer only records the selection once
                    // the cell has been painted.
                    rowSel = r;
                    colSel = col;
                }
            }
        }
    }

    /**
     * Returns the colour name for a cell and, when c is not null, also paints it; getRisk passes
     * null to get just the name. Within each client branch a default colour is set first and each
     * later test overrides it, so the last matching rule wins and reordering the tests changes the
     * result.
     */
    private String setColour(int row, int col, Component c) {
        String colourStr = "";

        // Column 0 returns "" only when a component is given; with a null component it falls
        // through to the colour rules, which getRisk avoids by never asking about column 0.
        if (c != null) {
            c.setForeground(Color.black);
            if (col == 0) {
                c.setBackground(backgCol);
                return "";
            }
        }

        // Example for row 0, column 2: the default is yellow, the amber test matches (col 2, row
        // 0), the red test needs col > 3, and neither green test matches, so the result is
        // "amber".
        if (client.contains("remier")) {
            if (c != null) {
                c.setBackground(anomaly.yellowColour);
            }
            colourStr = "yellow";
            if (((col == 2) && (row == 0)) || ((col == 3) && (row <= 1)) || ((col == 4) && ((row == 1) || (row == 2)))
                    || ((col == 5) && ((row == 2) || (row == 3)))) {
                if (c != null) {
                    c.setBackground(anomaly.amberColour);
                }
                colourStr = "amber";
            }
            if (((col > 3) && (row == 0)) || ((col > 4) && (row == 1))) {
                if (c != null) {
                    c.setBackground(anomaly.redColour);
                }
                colourStr = "red";
            }
            if (((col == 1) && ((row == 1) || (row == 2))) || ((col == 2) && ((row == 2) || (row == 3)))
                    || ((col == 3) && ((row == 3) || (row == 4))) || ((col == 4) && (row == 4))) {
                if (c != null) {
                    c.setBackground(anomaly.greenColour);
                }
                colourStr = "green";
            }
            if (((col == 1) && ((row == 4) || (row == 3))) || ((col == 2) && (row == 4))) {
                if (c != null) {
                    c.setBackground(anomaly.darkGreenColour);
                }
                colourStr = "darkgreen";
            }

        } else if (client.contains("alfour")) {
            // Example for row 0, column 1: yellow, then amber (col 1, row 0); the red test needs
            // col > 1, so the result stays "amber".
            if (c != null) {
                c.setBackground(anomaly.yellowColour);
            }
            colourStr = "yellow";
            if (((col == 1) && (row == 0)) || ((col == 2) && (row == 1)) || ((col == 3) && (row == 1))) {
                if (c != null) {
                    c.setBackground(anomaly.amberColour);
                }
                colourStr = "amber";
            }
            if (((col > 1) && (row == 0)) || ((col > 3) && (row == 1))) {
                if (c != null) {
                    c.setBackground(anomaly.redColour);
                }
                colourStr = "red";
            }
            if (((col < 3) && (row == 3)) || ((col < 4) && (row == 4))) {
                if (c != null) {
                    c.setBackground(anomaly.greenColour);
                }
                colourStr = "green";
            }
        } else if (client.contains("nquest")) {
            // Example for row 2, column 4: the default is green, no yellow test matches, the amber
            // test matches (col > 3, row 2), and the red test does not, so the result is "amber".
            if (c != null) {
                c.setBackground(anomaly.greenColour);
            }
            colourStr = "green";
            if (((col == 2) && (row < 3)) || ((col == 3) && (row == 2)) || ((col > 2) && (row == 3))) {
                if (c != null) {
                    c.setBackground(anomaly.yellowColour);
                }
                colourStr = "yellow";
            }
            if (((col == 3) && (row < 2)) || ((col == 4) && (row == 1)) || ((col > 3) && (row == 2))) {
                if (c != null) {
                    c.setBackground(anomaly.amberColour);
                }
                colourStr = "amber";
            }
            if (((col > 3) && (row == 0)) || ((col > 4) && (row == 1))) {
                if (c != null) {
                    c.setBackground(anomaly.redColour);
                }
                colourStr = "red";
            }
        } else if (client.contains("epsol")) {
            // The yellow test comes last and overrides the others. Example for row 2, column 5:
            // amber, then red (col 5, row <= 2), and the yellow test needs col <= 2, so the result
            // is "red".
            if (c != null) {
                c.setBackground(anomaly.amberColour);
            }
            colourStr = "amber";
            if (((col == 1) && (row >= 3)) || ((col == 2) && (row == 4))) {
                if (c != null) {
                    c.setBackground(anomaly.greenColour);
                }
                colourStr = "green";
            }
            if (((col == 3) && (row == 0)) || ((col == 4) && (row <= 1)) || ((col == 5) && (row <= 2))) {
                if (c != null) {
                    c.setBackground(anomaly.redColour);
                }
                colourStr = "red";
            }
            if (((col == 1) && (row == 1)) || ((col <= 2) && (row == 2)) || (((col == 2) || (col == 3)) && (row == 3))
                    || ((col >= 3) && (row == 4))) {
                if (c != null) {
                    c.setBackground(anomaly.yellowColour);
                }
                colourStr = "yellow";
            }
        } else {
            // Example for row 4, column 5: green; neither the yellow test nor the amber test
            // matches; red matches (col 5, row 4), so the result is "red".
            if (c != null) {
                c.setBackground(anomaly.greenColour);
            }
            colourStr = "green";
            if (((col == 1) && (row == 4)) || ((col == 2) && (row == 4)) || ((col == 2) && (row == 3))
                    || ((col == 3) && (row == 2)) || ((col == 3) && (row == 1)) || ((col == 4) && (row == 0))
                    || ((col == 5) && (row == 0))) {
                if (c != null) {
                    c.setBackground(anomaly.yellowColour);
                }
                colourStr = "yellow";
            }
            if (((col == 3) && (row == 4)) || ((col == 3) && (row == 3)) || ((col == 4) && (row == 3))
                    || ((col == 4) && (row == 2)) || ((col == 4) && (row == 1)) || ((col == 5) && (row == 1))) {
                if (c != null) {
                    c.setBackground(anomaly.amberColour);
                }
                colourStr = "amber";
            }
            if (((col == 4) && (row == 4)) || ((col == 5) && (row == 4)) || ((col == 5) && (row == 3))
                    || ((col == 5) && (row == 2))) {
                if (c != null) {
                    c.setBackground(anomaly.redColour);
                }
                colourStr = "red";
            }
        }
        return colourStr;
    }

    /**
     * Builds "<row prefix>:<column name>:<cell value>:<colour>" from the recorded cell, or returns
     * "" when no value cell is recorded. Example for an "alfour" client at row 1, column 2: "IV" +
     * ":2:" + "8:" + "amber", giving "IV:2:8:amber".
     */
    public String getRisk() {
        if ((rowSel == -1) || (colSel < 1)) {
            return "";
        }
        String retVal = (String) tableModel.getValueAt(rowSel, 0);
        // Labels without a colon are kept whole as the prefix.
        if (retVal.indexOf(":") != -1) {
            retVal = retVal.substring(0, retVal.indexOf(":"));
        }
        retVal += ":" + tableModel.getColumnName(colSel) + ":";
        retVal += tableModel.getValueAt(rowSel, colSel) + ":";
        retVal += setColour(rowSel, colSel, null);
        return retVal;
    }

    public boolean getOK() {
        return okPressed;
    }

    /**
     * Both buttons hide and dispose the dialog; only OK sets the flag first, so getOK tells the
     * two apart afterwards.
     */
    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == cancelBtn) {
            setVisible(false);
            dispose();
        }
        if (evt.getSource() == okBtn) {
            okPressed = true;
            setVisible(false);
            dispose();
        }
    }
}
