/*
 * Builds a non-modal Swing dashboard that sums up anomaly counts for each asset. The constructor
 * keeps only assets that have a dashboard image. It builds an overview panel of clickable asset
 * images, each with a red total, and a hidden detail panel holding two count tables. While the
 * overview is built, getTotalAnoms reads each asset's event files and adds to per-(asset, area)
 * stats records in anomStats; the detail tables later only read those records. Clicking an image,
 * or passing specificAsset, switches to that asset's detail view. Picking a table cell and
 * pressing View Anomalies opens an anomSheet on a background thread, filtered by area and by
 * status or risk colour.
 */
import data.anomList;
import data.anomaly;
import data.eventList;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import utils.dvCore;

/**
 * The dialog is its own listener: actionPerformed handles the Back and both View Anomalies
 * buttons, and mouseReleased handles clicks on overview images.
 */
public class dashboardDialog extends JDialog implements ActionListener, MouseListener {

    /**
     * Counter record for one (asset, area) pair; getStatsRecord finds or creates it, and
     * getTotalAnoms increments its fields in place.
     */
    private class stats {

        public String asset = "";
        public String area = "";

        /**
         * Status counters. numAction also takes anomalies whose status is empty, "not set" or "new
         * anomaly", and event anomalies that have no stored anomaly record.
         */
        public int numAction = 0;
        public int numMonitor = 0;
        public int numWaiting = 0;

        /**
         * numNoRisk counts an empty risk string; P5 to P1 count risks ending in :darkgreen,
         * :green, :yellow, :amber and :red in that order. A risk matching none of these, or a
         * missing anomaly record, adds to no risk counter.
         */
        public int numNoRisk = 0;
        public int numP5 = 0;
        public int numP1 = 0;
        public int numP2 = 0;
        public int numP3 = 0;
        public int numP4 = 0;
    }

    private mainScreen mainScr;
    private Vector<String> assetNames;
    /**
     * One entry per dashboard.txt line: element 0 is the area name and the rest are filename
     * substrings. loadAreaList reloads it for whichever asset is being processed, so it only
     * describes the last asset loaded.
     */
    private Vector<String[]> areaNames;
    private Vector<JPanel> panels;
    /**
     * Index-aligned with assetNames: mouseReleased finds the clicked label here and uses its index
     * to pick the asset.
     */
    private Vector<JLabel> pictures;

    /**
     * Accumulated across all assets and never cleared, so getTotalAnoms must run only once per
     * asset or its counts would be added twice.
     */
    private Vector<stats> anomStats;

    private JScrollPane scroller;

    /**
     * Width in pixels of each overview image; the height follows the image's aspect ratio.
     */
    private int picSize = 400;
    /**
     * -1 means no cell selected; the renderers overwrite these while painting, and actionPerformed
     * re-reads them from the table selection.
     */
    private int riskRowSel = -1, riskColSel = -1;
    private int actionRowSel = -1, actionColSel = -1;
    /**
     * Asset shown in the detail panel, and the asset whose event files callAnomsScreen loads.
     */
    private String selectedAsset = "";

    private JButton topBtn;
    private JPanel scrollBackground;
    private JPanel topBackground;
    private JPanel assetBackground;

    private JButton viewActionAnoms, viewRiskAnoms;

    private Font bigFont = new Font("Sans-serif", Font.BOLD, 14);
    private JTable actionTable, riskTable;
    private DefaultTableModel actionTableModel, riskTableModel;

    private JLabel assetImage;
    /**
     * Grey used for the Location column and for odd rows of the action table.
     */
    private Color backgCol = new Color(214, 217, 223);

    /**
     * A non-null specificAsset opens straight on that asset's detail panel with no Back button;
     * null starts on the overview.
     */
    public dashboardDialog(mainScreen main, String specificAsset) {
        mainScr = main;

        panels = new Vector<JPanel>();
        pictures = new Vector<JLabel>();
        areaNames = new Vector<String[]>();
        anomStats = new Vector<stats>();
        verifyAssets();
        // With no usable assets the constructor returns here, leaving the dialog with no layout,
        // size or content.
        if (assetNames.size() == 0) {
            JOptionPane.showMessageDialog(this, "No assets have structs/dashboard.jpg so no dashboard will be shown.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // Up to two assets share a single row; more are split over two rows with cols = ceil(n/2).
        // For example, 5 assets give rows 2 and cols 5/2 = 2, plus 1 for the odd one, so 3.
        int rows = 1;
        if (assetNames.size() > 2) {
            rows = 2;
        }
        int cols = assetNames.size();
        if (rows == 2) {
            cols = cols / 2;
            if (assetNames.size() % 2 == 1) {
                cols++;
            }
        }
        // set initial size
        int prefWidth = (picSize + 30) * cols;
        // Each image column gets picSize plus 30 pixels, so 3 columns ask for 1290 x 903, the
        // height being 70% of the width.
        int prefHeight = (int) ((double) prefWidth * 0.7);

        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridBag);

        setResizable(true);
        setModal(false);
        setTitle("DataVerse Dashboard");
        setSize(1020, 700);

        // initialise the 2 main panels for this window
        try {
            // makeTopPanel must run before fillAssetDetails, because building the overview is what
            // fills anomStats through getTotalAnoms.
            makeTopPanel(gridBag, rows, cols);
        } catch (Exception e) {
            dvCore.logger.severe("error make top panel " + e.getMessage());
        }
        try {
            // The Back button is shown only when the dialog starts on the overview.
            makeAssetPanel(gridBag, specificAsset == null);
        } catch (Exception e) {
            dvCore.logger.severe("error make asset panel " + e.getMessage());
        }

        // setup the overall scrollable reporting output view to the screen
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridheight = GridBagConstraints.REMAINDER; //end row
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        // Both views are stacked in this one scrolling panel, and only one of them is visible at a
        // time.
        scrollBackground = new JPanel();
        scrollBackground.setLayout(gridBag);
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.gridheight = GridBagConstraints.REMAINDER; //end row

        gridBag.setConstraints(scrollBackground, c);

        scroller = new JScrollPane(scrollBackground);
        scroller.setPreferredSize(new Dimension(prefWidth, prefHeight));

        c.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(scroller, c);
        add(scroller);

        // topBackground stays null only if makeTopPanel threw before creating it.
        if (topBackground != null) {
            scrollBackground.add(topBackground);
        }
        assetBackground.setVisible(false);
        scrollBackground.add(assetBackground);

        // Direct entry reuses the stats already gathered for every asset by makeTopPanel, then
        // hides the overview.
        if (specificAsset != null) {
            selectedAsset = specificAsset;
            fillAssetDetails();

            if (topBackground != null) {
                topBackground.setVisible(false);
            }
            assetBackground.setVisible(true);
        }
    }

    /**
     * Builds the overview: one sub-panel per asset with its name, its total of Action, Waiting and
     * Monitor anomalies, and its dashboard image. Two vertical spacers of weight 5, one above and
     * one below, share the spare height.
     */
    private void makeTopPanel(GridBagLayout gridBag, int rows, int cols) {
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;

        topBackground = new JPanel();
        topBackground.setLayout(gridBag);

        c.gridheight = GridBagConstraints.REMAINDER; //end row
        c.gridwidth = GridBagConstraints.REMAINDER; //end row

        gridBag.setConstraints(topBackground, c);

        JLabel vspacer1 = new JLabel();
        c.weighty = 5.0;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        gridBag.setConstraints(vspacer1, c);
        topBackground.add(vspacer1);
        c.weighty = 1.0;

        c.fill = GridBagConstraints.HORIZONTAL;

        for (int lp = 0; lp < assetNames.size(); lp++) {
            JPanel jp = new JPanel();
            panels.add(jp);
            jp.setLayout(gridBag);

            // A panel that ends a grid row takes REMAINDER; with cols 3, indexes 2 and 5 close
            // rows.
            if ((lp + 1) % (cols) == 0) {
                c.gridwidth = GridBagConstraints.REMAINDER; //end row
            } else {
                c.gridwidth = 1;
            }
            c.gridheight = 1;
            gridBag.setConstraints(jp, c);
            topBackground.add(jp);

            // title
            c.gridwidth = 1;
            JLabel spacer0 = new JLabel("     ");
            gridBag.setConstraints(spacer0, c);
            jp.add(spacer0);

            JLabel title = new JLabel(assetNames.elementAt(lp));
            title.setFont(bigFont);
            gridBag.setConstraints(title, c);
            jp.add(title);

            // anomaly count
            JLabel title2 = new JLabel(" " + getTotalAnoms(assetNames.elementAt(lp)));
            title2.setFont(bigFont);
            title2.setForeground(Color.red);

            gridBag.setConstraints(title2, c);
            jp.add(title2);

            JLabel spacer = new JLabel();
            c.gridwidth = GridBagConstraints.REMAINDER; //end row
            gridBag.setConstraints(spacer, c);
            jp.add(spacer);

            c.gridwidth = 1;
            JLabel spacer0a = new JLabel("     ");
            gridBag.setConstraints(spacer0a, c);
            jp.add(spacer0a);

            // map, clickable to open the asset details
            JLabel title3 = new JLabel();
            // Every image label gets the dialog as its mouse listener. It is added to pictures
            // even when the image fails to load, which keeps indexes aligned with assetNames.
            title3.addMouseListener(this);

            File fl = new File(dvCore.codebase + "structs/" + assetNames.elementAt(lp) + "/dashboard.jpg");

            Image fieldMap = null;
            try {
                fieldMap = ImageIO.read(fl);
                int width = fieldMap.getWidth(this);
                int height = fieldMap.getHeight(this);
                // Scales the image to picSize wide and keeps the aspect ratio: an 800 x 600 image
                // becomes 400 x 300.
                fieldMap = fieldMap.getScaledInstance(picSize, (int) ((double) picSize * height / width), Image.SCALE_FAST);

                title3.setIcon(new ImageIcon(fieldMap));
            } catch (Exception e) {
                e.printStackTrace();
            }

            c.gridwidth = 2;
            c.gridheight = GridBagConstraints.REMAINDER; //end row
            gridBag.setConstraints(title3, c);
            jp.add(title3);
            pictures.add(title3);

            JLabel spacer2 = new JLabel("     ");
            c.gridwidth = GridBagConstraints.REMAINDER; //end row
            gridBag.setConstraints(spacer2, c);
            jp.add(spacer2);
        }

        // With two rows and an odd count, the last row is one panel short, so an empty panel ends
        // it. For example, 3 assets in 2 columns leave the second row with one asset panel plus
        // this filler.
        if ((assetNames.size() % 2) == 1 && rows > 1) {
            JPanel jp = new JPanel();
            jp.setLayout(gridBag);
            c.gridheight = 1;
            c.gridwidth = GridBagConstraints.REMAINDER; //end row
            gridBag.setConstraints(jp, c);
            topBackground.add(jp);
        }

        c.fill = GridBagConstraints.BOTH;
        JLabel vspacer2 = new JLabel();
        c.weighty = 5.0;
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        c.gridheight = GridBagConstraints.REMAINDER; //end row
        gridBag.setConstraints(vspacer2, c);
        topBackground.add(vspacer2);
    }

    /**
     * Builds the detail view: a Back button row, then the asset image beside a panel with the
     * action table above the risk table, each with its own View Anomalies button. The tables start
     * empty; fillAssetDetails fills them.
     */
    private void makeAssetPanel(GridBagLayout gridBag, boolean doBackBtn) {

        GridBagConstraints c = new GridBagConstraints();
        assetBackground = new JPanel();
        assetBackground.setLayout(gridBag);

        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridheight = GridBagConstraints.REMAINDER; //end row
        c.gridwidth = GridBagConstraints.REMAINDER; //end row

        gridBag.setConstraints(assetBackground, c);

        // padding for the back button
        Insets margin = new Insets(0, -4, 0, -4);

        // back button to return to the overview
        topBtn = new JButton("Back");
        topBtn.addActionListener(this);
        topBtn.setMargin(margin);
        topBtn.setVisible(doBackBtn);
        c.gridwidth = 1;
        c.gridheight = 1;
        gridBag.setConstraints(topBtn, c);
        assetBackground.add(topBtn);

        JLabel spacerTop = new JLabel();
        // The large horizontal weight gives this spacer the spare width, so the Back button keeps
        // a narrow cell at the left.
        c.weightx = 200.0;
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        gridBag.setConstraints(spacerTop, c);
        assetBackground.add(spacerTop);

        JLabel spacerLeft = new JLabel(" ");
        c.weightx = 1.0;
        c.gridheight = 1;
        c.gridwidth = 1;
        gridBag.setConstraints(spacerLeft, c);
        assetBackground.add(spacerLeft);

        assetImage = new JLabel();
        gridBag.setConstraints(assetImage, c);
        assetBackground.add(assetImage);

        JLabel spacerMid = new JLabel("    ");
        gridBag.setConstraints(spacerMid, c);
        assetBackground.add(spacerMid);

        JPanel tablePanel = new JPanel();
        c.weighty = 100.0;
        c.weightx = 100.0;
        tablePanel.setLayout(gridBag);
        gridBag.setConstraints(tablePanel, c);
        assetBackground.add(tablePanel);

        JLabel spacerRight = new JLabel("      ");
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        c.gridheight = 3;
        gridBag.setConstraints(spacerRight, c);
        assetBackground.add(spacerRight);

        JLabel spacerBottom = new JLabel(" ");
        // The very large vertical weight gives this spacer nearly all spare height, which keeps
        // the content at the top.
        c.weighty = 1000.0;
        c.gridheight = GridBagConstraints.REMAINDER; //end row
        gridBag.setConstraints(spacerBottom, c);
        assetBackground.add(spacerBottom);

        // table panel
        actionTable = new JTable();
        // With cell selection and single selection mode, one cell is chosen, and its column picks
        // the status filter.
        actionTable.setCellSelectionEnabled(true);
        actionTable.getTableHeader().setReorderingAllowed(false);

        actionTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {

                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
                // The selected cell is written to actionRowSel/actionColSel while painting, and
                // actionPerformed refreshes both from the table selection. Every unselected cell painted afterwards
                // resets both to -1. Column 0 (Location) never counts as selected.
                if (isSelected && col != 0) {
                    actionRowSel = row;
                    actionColSel = col;
                    c.setForeground(Color.white);
                    c.setBackground(Color.black);
                } else {
                    c.setForeground(Color.black);
                    if (row % 2 == 0) {
                        c.setBackground(Color.white);
                    } else {
                        c.setBackground(backgCol);
                    }
                    actionColSel = -1;
                    actionRowSel = -1;
                }
                return c;
            }
        });

        JScrollPane actionScroll = new JScrollPane(actionTable);
        c.weighty = 5.0;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        gridBag.setConstraints(actionScroll, c);
        tablePanel.add(actionScroll);

        viewActionAnoms = new JButton("View Anomalies");
        viewActionAnoms.addActionListener(this);
        c.gridwidth = 1;
        c.weighty = 1.0;
        c.weightx = 1.0;
        gridBag.setConstraints(viewActionAnoms, c);
        tablePanel.add(viewActionAnoms);

        JLabel spacerMidH1 = new JLabel("     ");
        c.weightx = 10.0;
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        gridBag.setConstraints(spacerMidH1, c);
        tablePanel.add(spacerMidH1);

        JLabel spacerMidV = new JLabel("     ");
        c.weightx = 1.0;
        gridBag.setConstraints(spacerMidV, c);
        tablePanel.add(spacerMidV);

        riskTable = new JTable();
        riskTable.setCellSelectionEnabled(true);
        riskTable.getTableHeader().setReorderingAllowed(false);

        // Unselected cells are coloured by column to match the risk band: Location is grey and To
        // be defined is white. A selected Location cell keeps its grey look, while other selected
        // cells turn black. Like the action renderer, it records the painted selection in
        // riskRowSel/riskColSel and resets them for unselected cells.
        riskTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {

            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col) {

                Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);

                if (!isSelected) {
                    switch (col) {
                        case 0:
                            c.setBackground(backgCol);
                            break;
                        case 1:
                            c.setBackground(Color.WHITE);
                            break;
                        case 2:
                            c.setBackground(anomaly.darkGreenColour);
                            break;
                        case 3:
                            c.setBackground(anomaly.greenColour);
                            break;
                        case 4:
                            c.setBackground(anomaly.yellowColour);
                            break;
                        case 5:
                            c.setBackground(anomaly.amberColour);
                            break;
                        case 6:
                            c.setBackground(anomaly.redColour);
                            break;
                    }
                    riskColSel = -1;
                    riskRowSel = -1;
                } else {
                    riskRowSel = row;
                    riskColSel = col;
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

        JScrollPane riskScroll = new JScrollPane(riskTable);
        c.weighty = 5.0;
        gridBag.setConstraints(riskScroll, c);
        tablePanel.add(riskScroll);

        viewRiskAnoms = new JButton("View Anomalies");
        viewRiskAnoms.addActionListener(this);
        c.gridwidth = 1;
        c.weighty = 1.0;
        c.weightx = 1.0;
        c.gridheight = GridBagConstraints.REMAINDER; //end row
        gridBag.setConstraints(viewRiskAnoms, c);
        tablePanel.add(viewRiskAnoms);

        JLabel spacerMidH2 = new JLabel("     ");
        c.weightx = 10.0;
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        gridBag.setConstraints(spacerMidH2, c);
        tablePanel.add(spacerMidH2);

        c.weightx = 1.0;

        // set up action table model with 4 headers: location, action, waiting, monitor
        actionTable.setFillsViewportHeight(false);

        // Read-only model, so clicks only select cells and never start editing.
        actionTableModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        actionTable.setModel(actionTableModel);
        actionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // add headers
        actionTableModel.addColumn("Location");
        actionTableModel.addColumn("Action");
        actionTableModel.addColumn("Waiting");
        actionTableModel.addColumn("Monitor");

        // set prefered height
        Dimension d = actionTable.getPreferredSize();
        // The viewport is six row heights plus one pixel tall; with a 16-pixel row that is 97
        // pixels.
        actionScroll.setPreferredSize(new Dimension(d.width, actionTable.getRowHeight() * 6 + 1));

        // set up risk table model with 7 headers: location, to be defined, p5, p4, p3, p2, p1
        riskTable.setFillsViewportHeight(false);

        riskTableModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        riskTable.setModel(riskTableModel);
        riskTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // add headers
        riskTableModel.addColumn("Location");
        // This column order must match the colour switch in the renderer and the R: filter switch
        // in actionPerformed: index 1 is To be defined, and indexes 2 to 6 run from P5 darkgreen
        // to P1 red.
        riskTableModel.addColumn("To be defined");
        riskTableModel.addColumn("P5");
        riskTableModel.addColumn("P4");
        riskTableModel.addColumn("P3");
        riskTableModel.addColumn("P2");
        riskTableModel.addColumn("P1");

        // set prefered height
        d = riskTable.getPreferredSize();
        riskScroll.setPreferredSize(new Dimension(d.width, riskTable.getRowHeight() * 6 + 1));

    }

    @Override
    public void actionPerformed(ActionEvent evt) {

        // Back returns to the overview; the detail panel keeps its last contents until another
        // asset is opened.
        if (evt.getSource() == topBtn) {
            assetBackground.setVisible(false);
            topBackground.setVisible(true);
        }

        if (evt.getSource() == viewActionAnoms) {
            actionRowSel = actionTable.getSelectedRow();
            actionColSel = actionTable.getSelectedColumn();
            // Column 0 holds the Location name, so a valid pick needs a row >= 0 and a column >=
            // 1.
            if (actionRowSel < 0 || actionColSel < 1) {
                JOptionPane.showMessageDialog(this, "Invalid selection.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            } else {
                String area = ((String) actionTableModel.getValueAt(actionRowSel, 0));
                // The status filter is the column header, so column 1 gives "S:Action" and column
                // 3 gives "S:Monitor".
                String status = "S:" + actionTableModel.getColumnName(actionColSel);
                callAnomsScreen(area, status);
            }
        }

        if (evt.getSource() == viewRiskAnoms) {
            riskRowSel = riskTable.getSelectedRow();
            riskColSel = riskTable.getSelectedColumn();
            if (riskRowSel < 0 || riskColSel < 1) {
                JOptionPane.showMessageDialog(this, "Invalid selection.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            } else {
                String area = ((String) riskTableModel.getValueAt(riskRowSel, 0));
                String colour = "";
                // The column index selects the risk filter, for example column 4 gives "R:yellow";
                // column 1 gives "R:undefined".
                switch (riskColSel) {
                    case 1:
                        colour = "R:undefined";
                        break;
                    case 2:
                        colour = "R:darkgreen";
                        break;
                    case 3:
                        colour = "R:green";
                        break;
                    case 4:
                        colour = "R:yellow";
                        break;
                    case 5:
                        colour = "R:amber";
                        break;
                    case 6:
                        colour = "R:red";
                        break;
                }
                callAnomsScreen(area, colour);
            }
        }

    }

    /**
     * Loads every event file of selectedAsset into a new anomSheet on a separate thread so the
     * dialog keeps responding, then applies the area and status or risk filter and shows the
     * sheet.
     */
    private void callAnomsScreen(String area, String filter) {
        // load the event files in the background while showing progress
        Thread t = new Thread() {
            public void run() {
                File fl = new File(dvCore.getDirectory(selectedAsset, dvCore.filetypes.EVENT, -1, "", false));
                String[] files = fl.list();
                // File.list returns null when the path is not a readable directory; the thread
                // then shows an error and stops.
                if (files == null) {
                    JOptionPane.showMessageDialog(dashboardDialog.this, "No event files found for " + selectedAsset + ".", "DataVerse", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                int fileNum = files.length;
                anomSheet as = new anomSheet(selectedAsset);
                as.init();

                // Progress runs from 0 to the file count, with the monitor parented to the sheet;
                // files that are not event files still advance it.
                ProgressMonitor pm = new ProgressMonitor(as, "Loading anomaly files", null, 0, fileNum);
                pm.setMillisToPopup(50);

                for (int lp = 0; lp < fileNum; lp++) {
                    if (dvCore.isEventFile(files[lp])) {
                        as.addEventFile(files[lp]);
                    }
                    pm.setProgress(lp);
                }

                // The filter is set after all files are added and before populateTable, so the
                // table is built with the filter in place.
                as.setDashboardFilter(area, filter);
                as.populateTable();

                pm.close();

                as.setLocationRelativeTo(null);
                as.setVisible(true);
            }
        };

        t.start();
    }

    /**
     * Counts the anomalies in one asset's event files into per-area stats records and returns
     * Action + Waiting + Monitor for the All area. Each anomaly is keyed by the file identifier
     * plus "#" plus its anomaly value, so the same key in several files counts once. If no area is
     * named All, the All record is created empty at the end and the result is 0.
     */
    private int getTotalAnoms(String asset) {
        Vector<String> alist = new Vector<String>();

        String eventDir = dvCore.getDirectory(asset, dvCore.filetypes.EVENT, 2018, "", false);
        File evtDir = new File(eventDir);
        String[] files = evtDir.list();

        // Replaces areaNames with this asset's areas, which the area loop below walks.
        loadAreaList(asset);

        // The anomaly store, called through the class, is cleared and reloaded with this asset's
        // history before newest versions are looked up.
        anomList.clear();

        anomList.loadHistoricalAnomalies(asset);

        for (int fl = 0; fl < files.length; fl++) {
            if (dvCore.isEventFile(files[fl])) {
                // load it
                eventList el = new eventList(asset, files[fl]);
                if (el.hasAnomalies()) {
                    anomList anoms = anomList.getAnomDB(asset, el.getType(), el.getYear());
                    for (int lp = 0; lp < el.events.size(); lp++) {
                        if (el.item(lp).isAnomaly()) {
                            boolean added = false, filterPass;
                            String id = el.getIdentifier() + "#" + el.item(lp).anomaly;
                            // Linear search of the keys already counted during this call.
                            for (int ins = 0; ins < alist.size(); ins++) {
                                if (id.equals(alist.elementAt(ins))) {
                                    added = true;
                                    break;
                                }
                            }
                            if (!added) {
                                alist.addElement(id);
                                // which filters to update?
                                for (int areaLoop = 0; areaLoop < areaNames.size(); areaLoop++) {
                                    filterPass = false;
                                    String[] filterLine = areaNames.elementAt(areaLoop);
                                    String areaStr = filterLine[0];
                                    // An area matches when the event filename contains any one of
                                    // its filters, and All matches every file. For example, area
                                    // North with filters N1 and N2 passes file A_N1_x. One anomaly
                                    // can count in several areas.
                                    if (!areaStr.equals("All")) {
                                        // test if file contains any strings
                                        for (int part = 1; part < filterLine.length; part++) {
                                            if (el.getFilename().contains(filterLine[part])) {
                                                filterPass = true;
                                                break;
                                            }
                                        }
                                    } else {
                                        filterPass = true;
                                    }

                                    // if the records in this file match the filter in place
                                    if (filterPass) {
                                        stats st = getStatsRecord(asset, areaStr);
                                        // Counts use the newest stored version of the anomaly;
                                        // when none is found, only numAction is incremented.
                                        anomaly anom = anoms.getNewestVersion(el.getIdentifier(), el.item(lp).anomaly);
                                        if (anom != null) {
                                            if (anom.recommendedStatus.equalsIgnoreCase("Action")) {
                                                st.numAction++;
                                            } else if (anom.recommendedStatus.equalsIgnoreCase("Monitor")) {
                                                st.numMonitor++;
                                            } else if (anom.recommendedStatus.equalsIgnoreCase("Waiting")) {
                                                st.numWaiting++;
                                            } else if (anom.recommendedStatus.equals("")) {
                                                // no status set
                                                st.numAction++;
                                            } else if (anom.recommendedStatus.equalsIgnoreCase("not set")) {
                                                st.numAction++;
                                            } else if (anom.recommendedStatus.equalsIgnoreCase("new anomaly")) {
                                                st.numAction++;
                                            }
                                            if (!anom.risk.equals("")) {
                                                if (anom.risk.endsWith(":darkgreen")) {
                                                    st.numP5++;
                                                } else if (anom.risk.endsWith(":green")) {
                                                    st.numP4++;
                                                } else if (anom.risk.endsWith(":yellow")) {
                                                    st.numP3++;
                                                } else if (anom.risk.endsWith(":amber")) {
                                                    st.numP2++;
                                                } else if (anom.risk.endsWith(":red")) {
                                                    st.numP1++;
                                                }
                                            } else {
                                                st.numNoRisk++;
                                            }

                                        } else {
                                            // no anomaly record found
                                            st.numAction++;
                                        }
                                    }
                                }
                            }

                        }
                    }

                }
            }
        }
        alist.clear();

        // For example, if All holds 4 Action, 2 Waiting and 1 Monitor, this returns 7; the risk
        // counts are not part of the total.
        stats strec = getStatsRecord(asset, "All");
        return strec.numAction + strec.numWaiting + strec.numMonitor;
    }

    /**
     * Shows selectedAsset's image at 450 pixels wide and rebuilds both tables from the stats
     * records gathered by getTotalAnoms, one row per area in dashboard.txt order. Any exception is
     * logged, and the tables keep the rows added before it.
     */
    private void fillAssetDetails() {
        try {
            String dirName = dvCore.codebase + "structs/" + selectedAsset;

            File fl = new File(dirName + "/dashboard.jpg");
            Image fieldMap = null;
            try {
                fieldMap = ImageIO.read(fl);
                int width = fieldMap.getWidth(this);
                int height = fieldMap.getHeight(this);
                // If the image cannot be read, the error is ignored and the label keeps whatever
                // icon it already had.
                fieldMap = fieldMap.getScaledInstance(450, (int) (height * 450.0 / width), Image.SCALE_FAST);
                assetImage.setIcon(new ImageIcon(fieldMap));
            } catch (Exception e) {
            }

            // Clearing first stops rows of the previously shown asset from remaining.
            actionTableModel.setRowCount(0);
            riskTableModel.setRowCount(0);

            loadAreaList(selectedAsset);
            // show tables
            for (int lp = 0; lp < areaNames.size(); lp++) {
                // getStatsRecord returns a zero record for an area with no matching anomalies, so
                // every area still gets a row.
                stats st = getStatsRecord(selectedAsset, areaNames.elementAt(lp)[0]);

                Object[] data = new Object[5];// location, action, waiting, monitor
                data[0] = areaNames.elementAt(lp)[0];
                data[1] = st.numAction;
                data[2] = st.numWaiting;
                data[3] = st.numMonitor;
                actionTableModel.addRow(data);

                data = new Object[7];// location, no risk, p5, p4, p3, p2, p1
                data[0] = areaNames.elementAt(lp)[0];
                // The To be defined column shows numNoRisk, the anomalies with an empty risk.
                data[1] = st.numNoRisk;
                data[2] = st.numP5;
                data[3] = st.numP4;
                data[4] = st.numP3;
                data[5] = st.numP2;
                data[6] = st.numP1;
                riskTableModel.addRow(data);
            }
        } catch (Exception e) {
            dvCore.logger.severe("error filling asset panel " + e.getMessage());
        }
    }

    /**
     * Reads structs/<asset>/dashboard.txt into areaNames, one String[] per line: the area name
     * followed by its filename filters.
     */
    private void loadAreaList(String asset) {
        // Cleared first, because callers rely on it holding only this asset's areas.
        areaNames.clear();

        File fl = new File(dvCore.codebase + "structs/" + asset + "/dashboard.txt");
        if (fl.exists()) {
            try (FileReader fr = new FileReader(fl);
                    BufferedReader br = new BufferedReader(fr)) {

                String str = br.readLine();
                // The first line is read before the loop, and the do-while stops once readLine
                // returns null.
                do {
                    // line is area name, list of filters
                    String[] bits = str.split(",");
                    if (bits.length > 1) {
                        for (int lp = 1; lp < bits.length; lp++) {
                            bits[lp] = bits[lp].trim();
                        }
                    }
                    areaNames.addElement(bits); // entire list
                    str = br.readLine();
                } while (str != null);

                br.close();
                fr.close();
            } catch (Exception e) {
                dvCore.logger.severe("Error loading " + asset + " dashboard.txt");
            }
        } else {
            // Without dashboard.txt the asset has one area, All, with no filters, and it matches
            // every file.
            String[] bits = new String[1];
            bits[0] = "All";
            areaNames.addElement(bits);
        }
    }

    /**
     * Keeps only assets that have structs/<asset>/dashboard.jpg, in the order of the main tree.
     * The index in assetNames lines up with panels and pictures.
     */
    private void verifyAssets() {
        // get list of all assets in main tree
        String[] assets = mainScr.getAssetList();

        // Assets without the image are left out of the dashboard entirely.
        assetNames = new Vector<String>();
        for (int lp = 0; lp < assets.length; lp++) {
            File fl = new File(dvCore.codebase + "structs/" + assets[lp] + "/dashboard.jpg");
            if (fl.exists()) {
                assetNames.addElement(assets[lp]);
            }
        }
    }

    /**
     * Linear lookup by asset and area; when no record matches, a zero record is appended. The
     * returned object is the stored one, so the caller's increments change anomStats directly.
     */
    private stats getStatsRecord(String asset, String area) {
        for (int lp = 0; lp < anomStats.size(); lp++) {
            if (anomStats.elementAt(lp).asset.equals(asset) && anomStats.elementAt(lp).area.equals(area)) {
                return (anomStats.elementAt(lp));
            }
        }
        // not found, create a new one
        stats st = new stats();
        st.asset = asset;
        st.area = area;
        anomStats.addElement(st);
        return (anomStats.elementAt(anomStats.size() - 1));
    }

    /**
     * Only mouseReleased reacts to clicks; the other listener methods do nothing.
     */
    @Override
    public void mouseClicked(MouseEvent evt) {

    }

    @Override
    public void mouseEntered(MouseEvent evt) {

    }

    @Override
    public void mouseExited(MouseEvent evt) {

    }

    @Override
    public void mousePressed(MouseEvent evt) {

    }

    @Override
    public void mouseReleased(MouseEvent evt) {
        // Finds which overview image was clicked; its index in pictures is the asset's index in
        // assetNames.
        for (int lp = 0; lp < pictures.size(); lp++) {
            if (evt.getSource() == pictures.elementAt(lp)) {
                selectedAsset = assetNames.elementAt(lp);
                // Uses the stats counted while the overview was built; only the area list and the
                // image are read again.
                fillAssetDetails();
                topBackground.setVisible(false);
                assetBackground.setVisible(true);
                break;
            }
        }
    }
}
