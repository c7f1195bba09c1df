/*
 * Builds a modal Swing dialog for setting up a graph report: the RTF template and output files, a
 * histogram bin size, automatic or manual KP limits, which span, exposure and long-profile graphs
 * to draw and their titles, and where bathymetry comes from. The constructor fills every control
 * from its arguments and places them all with one shared GridBagLayout and a single constraints
 * object that it changes between components. actionPerformed handles the buttons. Callers show the
 * dialog, which blocks because it is modal, then check okPressed() and read the choices through
 * the getters, which query the controls directly.
 */
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import utils.dvCore;

public class reportGraphDialog extends JDialog implements ActionListener
{
    /**
     * Set to true only in the OK branch. Cancel or closing the window leaves it false, so callers
     * must check it before using any getter value.
     */
    private boolean okPressed = false;
    private JButton okBtn;
    private JButton cancelBtn;
    private JButton browseBtn;
    private JButton browse2Btn;
    private JButton browseLPBtn;
    private JButton browseXPBtn;
    private JButton editRTFBtn;
    private JTextField fileTxt;
    private JTextField outputTxt;
    private JTextField binSizeTxt;
    private JTextField lpFileTxt;
    private JTextField xpFileTxt;

    private JCheckBox lpslopeChk;
    private JCheckBox supportChk;
    private JCheckBox spansChk;
    private JCheckBox expScatterChk;
    private JCheckBox exposureChk;

    private JCheckBox statoilChk;
    private JCheckBox dobChk;

    private JRadioButton useFileBtn;
    private JRadioButton useXPBtn;
    private JRadioButton useRepGenBtn;

  /**
   * Editable graph titles. Each starts with fixed default text rather than a constructor argument,
   * so other titles have to come through the setters at the end of the class.
   */
  private JTextField spanHistTitleTxt;
  private JTextField spanScatTitleTxt;
  private JTextField expHistTitleTxt;
  private JTextField expScatTitleTxt;
  private JTextField slopeTitleTxt;
  private JTextField dobTitleTxt;

  /**
   * Both buttons join one ButtonGroup further down. The min and max KP fields stay editable either
   * way and are parsed regardless, so callers use useCustomKPs() to decide whether the values
   * apply.
   */
  private JRadioButton autoKPsChk;
  private JRadioButton manualKPsChk;
  private JTextField minKPTxt;
  private JTextField maxKPTxt;

    /**
     * getStatoilCodes() returns its selected index, which matches the position in the options
     * array the box is built from.
     */
    private JComboBox statoilCodes;

    private JPanel topPanel;
    private JPanel btnsPanel;
    private JPanel bathyPanel;

  /** Creates a new instance of reportGraphDialog */
  reportGraphDialog(String templFile, String expFile, String bathyFile, String xpFile,
                       int binSize, double minKP, double maxKP,
                       boolean doSpanHist, boolean doSpanScatter,
                       boolean doExposureHist, boolean doExposureScatter,
                       boolean useStatoilCodes, boolean doLongProfile,
                       boolean doDoBProfile, boolean autoKPlimits,
                       boolean useBathyFile)
    {
        // The dialog and its panels share this one layout. setConstraints stores a copy of c for
        // each component, so c can keep changing afterwards. Each placement inherits every field
        // still left in c by earlier steps, though, so reordering these blocks can shift cells.
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        setLayout(gridBag);
        setResizable(false);
        setModal(true);
        setTitle("DataVerse");
        setSize(580, 510);
        setLocation(250,250);
        Insets margin = new Insets(0,0,0,0);

        // Starting values: components fill their cells and each takes a whole row. Most later
        // steps override gridwidth and weightx before placing the next component.
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = 1;

        topPanel = new JPanel();
        topPanel.setLayout(gridBag);
      btnsPanel = new JPanel();
      btnsPanel.setLayout(gridBag);
      bathyPanel = new JPanel();
      bathyPanel.setLayout(gridBag);

      JLabel l1 = new JLabel("RTF template ");
      // Template row: label, a text field spanning two columns, Browse, then View, which ends the
      // row with REMAINDER.
      c.gridwidth = 1;
      gridBag.setConstraints(l1,c);
        topPanel.add(l1);

      fileTxt = new JTextField(templFile);
      // Text fields get weightx 100 against 1 for labels and buttons, so almost all spare width
      // goes to the path fields. weightx must go back to 1 before the next button or it would
      // stretch too.
      c.weightx = 100;
      c.gridwidth = 2;
      gridBag.setConstraints(fileTxt,c);
        topPanel.add(fileTxt);

      browseBtn = new JButton("Browse");
      c.weightx = 1;
      browseBtn.addActionListener(this);
      browseBtn.setMargin(margin);
      gridBag.setConstraints(browseBtn,c);
        topPanel.add(browseBtn);

        editRTFBtn = new JButton("View");
        c.gridwidth = GridBagConstraints.REMAINDER;
        editRTFBtn.addActionListener(this);
        editRTFBtn.setMargin(margin);
        gridBag.setConstraints(editRTFBtn,c);
          topPanel.add(editRTFBtn);


      JLabel l2 = new JLabel("RTF output ");
      c.gridwidth = 1;
      gridBag.setConstraints(l2,c);
        topPanel.add(l2);

      outputTxt = new JTextField(expFile);
      c.weightx = 100;
      // The output field spans four columns because this row has no View button, so Browse alone
      // ends it.
      c.gridwidth = 4;
      gridBag.setConstraints(outputTxt,c);
        topPanel.add(outputTxt);

      browse2Btn = new JButton("Browse");
      c.weightx = 1;
      c.gridwidth = GridBagConstraints.REMAINDER;
      browse2Btn.addActionListener(this);
      browse2Btn.setMargin(margin);
      gridBag.setConstraints(browse2Btn,c);
        topPanel.add(browse2Btn);

      // c still holds REMAINDER from the Browse button, so the separator takes a full row. Its
      // minimum height of 12 gives the vertical gap.
      JSeparator js0 = new JSeparator();
      js0.setMinimumSize(new Dimension(100, 12));
      gridBag.setConstraints(js0,c);
        topPanel.add(js0);



      JLabel s1l = new JLabel("Histogram bin size ");
      c.gridwidth = 1;
      gridBag.setConstraints(s1l,c);
        topPanel.add(s1l);

      // The bin size is shown as plain integer text and parsed back only when getBinSize() is
      // called.
      binSizeTxt = new JTextField(""+binSize);
      binSizeTxt.setMargin(margin);
      c.gridwidth = 1;
      gridBag.setConstraints(binSizeTxt,c);
        topPanel.add(binSizeTxt);

      JLabel s12 = new JLabel("m");
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridBag.setConstraints(s12,c);
        topPanel.add(s12);


      autoKPsChk = new JRadioButton("Automatic KP limits");
        c.gridwidth = GridBagConstraints.REMAINDER;
      autoKPsChk.setMargin(margin);
      autoKPsChk.setSelected(autoKPlimits);
      gridBag.setConstraints(autoKPsChk,c);
        topPanel.add(autoKPsChk);


      manualKPsChk = new JRadioButton("Manual KPs from ");
      c.gridwidth = 1;
      manualKPsChk.setMargin(margin);
      // The two KP radio buttons start in opposite states from autoKPlimits, so exactly one is
      // selected at first.
      manualKPsChk.setSelected(!autoKPlimits);
      gridBag.setConstraints(manualKPsChk,c);
        topPanel.add(manualKPsChk);

      // Locale.US forces a dot as the decimal separator, and grouping is switched off. A KP of
      // 1234.5 therefore shows as "1234.50", not "1,234.50", which is text that the Double parsing
      // in getMinKP/getMaxKP can read back.
      NumberFormat form = NumberFormat.getInstance(Locale.US);
      form.setGroupingUsed(false);
      form.setMinimumFractionDigits(2);
      form.setMaximumFractionDigits(2);

      // gridwidth is still 1 from the manual radio button, so the min field, the " to " label and
      // the max field each take one cell of the same row.
      minKPTxt = new JTextField(form.format(minKP));
      minKPTxt.setMargin(margin);
      gridBag.setConstraints(minKPTxt,c);
        topPanel.add(minKPTxt);

      JLabel kpL1 = new JLabel(" to ");
      kpL1.setHorizontalAlignment(JLabel.CENTER);
      gridBag.setConstraints(kpL1,c);
        topPanel.add(kpL1);

      maxKPTxt = new JTextField(form.format(maxKP));
      maxKPTxt.setMargin(margin);
      gridBag.setConstraints(maxKPTxt,c);
        topPanel.add(maxKPTxt);

      // An empty label with REMAINDER closes the KP row.
      JLabel kpL2 = new JLabel(" ");
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridBag.setConstraints(kpL2,c);
        topPanel.add(kpL2);



      ButtonGroup btnGroupKP = new ButtonGroup();
      btnGroupKP.add(autoKPsChk);
      btnGroupKP.add(manualKPsChk);




      JSeparator js3 = new JSeparator();
      js3.setMinimumSize(new Dimension(100, 12));
      gridBag.setConstraints(js3,c);
        topPanel.add(js3);

      // An empty cell sits above the checkbox column so that " Title label" heads the column of
      // title fields.
      JLabel spacer1 = new JLabel("");
      c.gridwidth = 1;
      c.weightx = 1.0;
      gridBag.setConstraints(spacer1,c);
        topPanel.add(spacer1);

      JLabel titleLbl = new JLabel(" Title label");
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridBag.setConstraints(titleLbl,c);
        topPanel.add(titleLbl);

      // Each graph row pairs a one-cell checkbox, seeded from the matching constructor flag, with
      // its title field, which ends the row.
      supportChk = new JCheckBox("%age of pipe in span",doSpanHist);
      c.gridwidth = 1;
      supportChk.setMargin(margin);
      gridBag.setConstraints(supportChk,c);
        topPanel.add(supportChk);

      spanHistTitleTxt = new JTextField("Percentage in Span Histogram");
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridBag.setConstraints(spanHistTitleTxt,c);
        topPanel.add(spanHistTitleTxt);


        spansChk = new JCheckBox("Spans lengths & positions",doSpanScatter);
        c.gridwidth = 1;
        spansChk.setMargin(margin);
        gridBag.setConstraints(spansChk,c);
          topPanel.add(spansChk);

        spanScatTitleTxt = new JTextField("Span Scatter Graph");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(spanScatTitleTxt,c);
          topPanel.add(spanScatTitleTxt);


      exposureChk = new JCheckBox("%age of pipe in exposure",doExposureHist);
      c.gridwidth = 1;
      exposureChk.setMargin(margin);
        c.gridwidth = 1;
        gridBag.setConstraints(exposureChk,c);
          topPanel.add(exposureChk);

        expHistTitleTxt = new JTextField("Percentage in Exposure Histogram");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(expHistTitleTxt,c);
          topPanel.add(expHistTitleTxt);


        expScatterChk = new JCheckBox("Exposure lengths & positions",doExposureScatter);
        c.gridwidth = 1;
        expScatterChk.setMargin(margin);
        gridBag.setConstraints(expScatterChk,c);
          topPanel.add(expScatterChk);

        expScatTitleTxt = new JTextField("Exposure Scatter Graph");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(expScatTitleTxt,c);
          topPanel.add(expScatTitleTxt);

        // The Statoil code controls are created but not shown on the panel
        statoilChk = new JCheckBox("Use Statoil span codes ",useStatoilCodes);
        statoilChk.setMargin(margin);
        c.gridwidth = 1;
        gridBag.setConstraints(statoilChk,c);
        String[] options = {"FRCO / FRIN / external FRMS","FRCO / FRCL","all FRMS, no other codes"};
        statoilCodes = new JComboBox(options);
        c.gridwidth = 2;
        gridBag.setConstraints(statoilCodes,c);
        JSeparator js1 = new JSeparator();
        js1.setMinimumSize(new Dimension(100, 12));
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(js1,c);
          topPanel.add(js1);

        lpslopeChk = new JCheckBox("Long profile bathy & slope",doLongProfile);
        lpslopeChk.setMargin(margin);
        c.gridwidth = 1;
        gridBag.setConstraints(lpslopeChk,c);
        topPanel.add(lpslopeChk);

        slopeTitleTxt = new JTextField("Long Profile Slope / Bathy");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(slopeTitleTxt,c);
        topPanel.add(slopeTitleTxt);

        dobChk = new JCheckBox("Long profile bathy & DoB",doDoBProfile);
        dobChk.setMargin(margin);
        c.gridwidth = 1;
        gridBag.setConstraints(dobChk,c);
        topPanel.add(dobChk);

        dobTitleTxt = new JTextField("Long Profile DoB / Bathy");
        c.gridwidth = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(dobTitleTxt,c);
        topPanel.add(dobTitleTxt);

      // gridwidth is still REMAINDER from the DoB title field, so this radio button takes a row of
      // its own.
      useRepGenBtn = new JRadioButton("Get bathy from events");
        gridBag.setConstraints(useRepGenBtn,c);
        // It is seeded opposite to useFileBtn, so exactly one bathy source starts selected.
        useRepGenBtn.setSelected(!useBathyFile);
        topPanel.add(useRepGenBtn);


      useFileBtn = new JRadioButton("Use Bathy file (KP, Depth, optional DoB) ");
      useFileBtn.setSelected(useBathyFile);
      c.gridwidth = 1;
      gridBag.setConstraints(useFileBtn,c);
      topPanel.add(useFileBtn);

      lpFileTxt = new JTextField(bathyFile);
      c.weightx = 100;
      c.gridwidth = 4;
      gridBag.setConstraints(lpFileTxt,c);
        topPanel.add(lpFileTxt);

      browseLPBtn = new JButton("Browse");
      c.weightx = 1;
      c.gridwidth = GridBagConstraints.REMAINDER;
      browseLPBtn.addActionListener(this);
      browseLPBtn.setMargin(margin);
      gridBag.setConstraints(browseLPBtn,c);
        topPanel.add(browseLPBtn);

      // The group makes the bathy source buttons mutually exclusive. The chosen one is reported
      // through useLPFile(), useRepGen() and getUseBathyFile().
      ButtonGroup btnGroup = new ButtonGroup();
      btnGroup.add(useFileBtn);
      btnGroup.add(useXPBtn);
      btnGroup.add(useRepGenBtn);

      // The top panel takes weighty 100 so it absorbs spare height, with 20-pixel insets around
      // it. The insets are reset before the buttons below, or the buttons would inherit the same
      // padding.
      c.weighty = 100;
        c.gridheight = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(20, 20, 20, 20);
        gridBag.setConstraints(topPanel,c);
          add(topPanel);


        // The buttons go into btnsPanel with 2-pixel insets. gridheight REMAINDER makes the button
        // panel the last row of the dialog.
        okBtn = new JButton("  OK  ");
      c.weighty = 1;
      c.gridwidth = 1;
        c.insets = new Insets(2, 2, 2, 2);
        c.gridheight = GridBagConstraints.REMAINDER;
      gridBag.setConstraints(okBtn,c);
        okBtn.setMargin(margin);
        okBtn.addActionListener(this);
        btnsPanel.add(okBtn);


      cancelBtn = new JButton("Cancel");
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridBag.setConstraints(cancelBtn,c);
        cancelBtn.setMargin(margin);
        cancelBtn.addActionListener(this);
        btnsPanel.add(cancelBtn);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.gridheight = GridBagConstraints.REMAINDER;
        gridBag.setConstraints(btnsPanel,c);

        add(btnsPanel);

    }

    /**
     * Picks the action by comparing the event source with each button, and every branch returns.
     * OK and Cancel both hide and dispose the dialog, which ends the modal wait in the caller;
     * they differ only in setting okPressed. The browse branches change a text field only when the
     * chooser is approved and returns a file.
     */
    public void actionPerformed(ActionEvent evt)
    {
      if (evt.getSource() == cancelBtn)
      {
        setVisible(false);
        dispose();
        return;
      }
      else
      if (evt.getSource() == okBtn)
      {
        okPressed = true;
        setVisible(false);
        dispose();
        return;
      }
      else
      if (evt.getSource() == browseBtn)
      {
        // The chooser starts in the system folder under dvCore.codebase. A save dialog lets a new
        // file name be typed as well as an existing file chosen.
        JFileChooser jfc = new JFileChooser(dvCore.codebase+"/system");
        jfc.setDialogTitle("RTF Template");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("RTF files", "rtf");
        jfc.setFileFilter(filter);
        int retVal = jfc.showSaveDialog(null);
        if (retVal == JFileChooser.APPROVE_OPTION) {
          File fl = jfc.getSelectedFile();
          if (fl!=null) {
            String fStr = fl.getPath();
            // The suffix check ignores case: "C:/tpl/graphs" becomes "C:/tpl/graphs.rtf", while
            // "Graphs.RTF" stays as it is.
            if (!fStr.toLowerCase().endsWith(".rtf")) fStr += ".rtf";
            fileTxt.setText(fStr);
          }
        }
        return;
      }
      else
      if (evt.getSource() == browse2Btn)
      {
        JFileChooser jfc = new JFileChooser(dvCore.codebase+"/reports");
        jfc.setDialogTitle("RTF Output");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileNameExtensionFilter filter = new FileNameExtensionFilter("RTF files", "rtf");
        jfc.setFileFilter(filter);
        int retVal = jfc.showSaveDialog(null);
        if (retVal == JFileChooser.APPROVE_OPTION)
        {
          File fl = jfc.getSelectedFile();
          // Unlike the template path, no .rtf suffix is added here, so the output path is used
          // exactly as chosen.
          if (fl!=null) outputTxt.setText(fl.getPath());
        }
        return;
      }
      else
      if (evt.getSource() == browseLPBtn)
      {
        // The chooser opens from the path currently typed in the field. There is no extension
        // filter, so any file can be picked.
        JFileChooser jfc = new JFileChooser(lpFileTxt.getText());
        jfc.setDialogTitle("Bathy CSV File");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int retVal = jfc.showOpenDialog(null);
        if (retVal == JFileChooser.APPROVE_OPTION)
        {
          File fl = jfc.getSelectedFile();
          if (fl!=null) lpFileTxt.setText(fl.getPath());
        }
        return;
      }
      else
      if (evt.getSource() == browseXPBtn)
      {
        JFileChooser jfc = new JFileChooser(xpFileTxt.getText());
        jfc.setDialogTitle("Cross Profile File");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        int retVal = jfc.showOpenDialog(null);
        if (retVal == JFileChooser.APPROVE_OPTION)
        {
          File fl = jfc.getSelectedFile();
          if (fl!=null) xpFileTxt.setText(fl.getPath());
        }
        return;
      }
      else
      if (evt.getSource() == editRTFBtn)
      {
        // The typed template path is passed to dvCore.openFile exactly as entered, without
        // checking that the file exists.
        dvCore.openFile(fileTxt.getText());
        return;
      }

    }

    /**
     * Several query pairs read the same control. For example, doSlopeGraph and getLongProfile both
     * read lpslopeChk, and doSupportGraph and getSpanHist both read supportChk.
     */
    public boolean doSlopeGraph() { return lpslopeChk.isSelected(); }
    public boolean doDoBGraph() { return dobChk.isSelected(); }
    public boolean doSupportGraph() { return supportChk.isSelected(); }
    public boolean doSpansGraph() { return spansChk.isSelected(); }
    public boolean doExposureGraph() { return exposureChk.isSelected(); }
    public boolean doExpScatterGraph() { return expScatterChk.isSelected(); }
    public boolean statoilRules() { return statoilChk.isSelected(); }
    public boolean useCustomKPs() { return manualKPsChk.isSelected(); }
    public boolean useLPFile() { return useFileBtn.isSelected(); }
    public boolean useXPFile() { return useXPBtn != null && useXPBtn.isSelected(); }
    public boolean useRepGen() { return useRepGenBtn.isSelected(); }
    /**
     * The index follows the order of the options array, so it is 0, 1 or 2. It starts at 0 because
     * the combo box selects its first option.
     */
    public int getStatoilCodes() { return statoilCodes.getSelectedIndex(); }

    /**
     * Parses the field on every call. Any failure, such as empty text, "12.5" or a leading space,
     * gives 1000 instead of an error, so a bad entry silently becomes a 1000 m bin.
     */
    public int getBinSize()
    {
        try{
        Integer i = new Integer(binSizeTxt.getText());
            return i.intValue();
        } catch (Exception e) { return 1000;}
    }

    /**
     * Double parsing accepts the "12.50" form written by the constructor and ignores surrounding
     * spaces. Text it cannot parse returns 0.
     */
    public double getMinKP()
    {
        try{
        Double d = new Double(minKPTxt.getText());
            return d.doubleValue();
        } catch (Exception e) { return 0;}
    }

    /**
     * Parses the same way as getMinKP, but text it cannot parse returns 100. With min "abc" and
     * max empty, for example, the limits come back as 0 to 100.
     */
    public double getMaxKP()
    {
        try{
        Double d = new Double(maxKPTxt.getText());
            return d.doubleValue();
        } catch (Exception e) { return 100;}
    }

    public String getTemplate() { return fileTxt.getText(); }
    public String getOutput() { return outputTxt.getText(); }
    public String getBathyFile() { return lpFileTxt.getText(); }
    /**
     * Meaningful only after the dialog has closed. It is true only if the dialog was closed with
     * OK.
     */
    public boolean okPressed() { return okPressed; }

    public String getSpanHistTitleTxt() { return spanHistTitleTxt.getText(); }
    public String getSpanScatTitleTxt() { return spanScatTitleTxt.getText(); }
    public String getExpHistTitleTxt() { return expHistTitleTxt.getText(); }
    public String getExpScatTitleTxt() { return expScatTitleTxt.getText(); }
    public String getSlopeTitleTxt() { return slopeTitleTxt.getText(); }
    public String getDoBTitleTxt() { return dobTitleTxt.getText(); }

    /**
     * These mirror the constructor's boolean flags, so a caller can store them and pass them back
     * to reopen the dialog in the same state.
     */
    public boolean getSpanHist() { return supportChk.isSelected(); }
    public boolean getSpanScatter() { return spansChk.isSelected(); }
    public boolean getExposureHist() { return exposureChk.isSelected(); }
    public boolean getExposureScatter() { return expScatterChk.isSelected(); }
    public boolean getUseStatoilCodes() { return statoilChk.isSelected(); }
    public boolean getLongProfile() { return lpslopeChk.isSelected(); }
    public boolean getDoBProfile() { return dobChk.isSelected(); }
    public boolean getAutoKPlimits() { return autoKPsChk.isSelected(); }
    public boolean getUseBathyFile() { return useFileBtn.isSelected(); }

    /**
     * Titles are not constructor arguments, so saved titles come back through these setters. They
     * have to be called before the dialog is shown, because showing it blocks while it is modal.
     */
    public void setSpanHistTitleTxt(String str) { spanHistTitleTxt.setText(str); }
    public void setSpanScatTitleTxt(String str) { spanScatTitleTxt.setText(str); }
    public void setExpHistTitleTxt(String str) { expHistTitleTxt.setText(str); }
    public void setExpScatTitleTxt(String str) { expScatTitleTxt.setText(str); }
    public void setSlopeTitleTxt(String str) { slopeTitleTxt.setText(str); }
    public void setDoBTitleTxt(String str) { dobTitleTxt.setText(str); }
}
