/*
 * Displays pipeline cross-section profiles read from survey files in two panes. The top pane draws
 * the selected profile's seabed points, pipe, trench, seabed and cover markers and its heading.
 * The lower pane draws a long section of top of pipe, mean seabed, trench bottom and cover along
 * KP. A background thread fills profiles[activeSet], sets the scrollbar ranges and snaps to a
 * start KP; after that, buttons, text fields, scrollbars and mouse gestures all lead to
 * setSnappedProfile, drawLPpane and drawXPpane. Both panes share the zoom fields, first_kp, the
 * scrollbar values and the snapped index, and the long section is cached in offscreen until one of
 * its cache keys changes. The viewer can also write event lists from the loaded profiles and
 * render a standalone image of one profile for a given KP.
 */
import data.SitrasHeader;
import data.dataFile;
import data.dataFileList;
import data.ecode;
import data.event;
import data.eventList;
import data.xprofile;
import data.xprofileList;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import utils.dvCore;


public class xpViewer extends JFrame implements ActionListener, AdjustmentListener, MouseMotionListener, MouseListener, MouseWheelListener, PropertyChangeListener
{
   /**
    * kpScroll's value is the left edge of the long section in metres past first_kp. depthScroll's
    * value is the depth in whole metres shown at the top of the long section in normal bathy mode.
    */
   private JScrollBar kpScroll,depthScroll;
   private Color background = new Color(118,134,232);
   private Color seabed = new Color(165,118,5);
   /**
    * xpCanvas shows one cross-section and lpCanvas shows the long section. lpPanel holds the
    * toolbar, lpCanvas and both scrollbars, and sits below xpCanvas in splitPane.
    */
   private JPanel xpCanvas,lpCanvas,lpPanel;
   private JSplitPane splitPane;
   private JButton zoomInBtn,zoomOutBtn,nextBtn,prevBtn,exportBtn,threeDBtn,eventsBtn;
   private JTextField diamTxt,kpTxt,depthTxt,DoBTxt;
   private JProgressBar progress;
   private Font bigFont,normalFont;
   private JComboBox datumChoice;
   private JCheckBox seabedChk;

   /**
    * Only the slot at activeSet is ever read or written by this class, and activeSet is never
    * changed, so the other four entries stay null. The active slot itself is null until a loadXPs
    * call creates its list.
    */
   private xprofileList[] profiles;
   /**
    * Cached long-section image used by drawLPpane. Setting it to null forces a full rebuild on the
    * next draw, which is needed whenever something other than the cache keys changes.
    */
   private Image offscreen = null;
   private String xpfile,directoryName;

   private double TOPm = 3.0; // Assumed ToP in metres for the top of pipe datum
   private double first_kp;     // KP of first profile, allows for different starting KP
   /**
    * Pipe outside diameter in inches, converted to metres with *25.4/1000 wherever it is drawn. A
    * value of -1 means not yet known, so the loaders derive it from the profile list.
    */
   private double diameter = -1.0;
   /**
    * -999 marks no requested KP, which the loaders treat as snapping to the first profile.
    */
   private float startKP;
   /**
    * lpXpixm is long-section pixels per kilometre of KP (6250, which is 6.25 px per metre).
    * lpYpixm is long-section pixels per metre of depth, and xpPixm is cross-section pixels per
    * metre. Profile offsets are in centimetres and are scaled by xpPixm/100.
    */
   private int year,lpXpixm = 250*25,lpYpixm = 50,xpPixm = 50,activeSet=0;
   private final int maxXPfiles=5;
   /**
    * Index of the selected profile in profiles[activeSet], or -1 when none is selected.
    */
   private int snapped = -1;
   /**
    * Pixel position where a left-button drag began, or -1 when no drag is in progress.
    * mouseDragged sets it and mouseReleased consumes it.
    */
   private int dragStartx=-1,dragStarty=-1;
   /**
    * Button held since mousePressed, reset to 0 on release. mouseWheelMoved uses it to choose
    * between stepping through profiles and zooming.
    */
   private int mouseButton = 0;
   /**
    * Cache keys for offscreen: the canvas size, the KP offset and the depth offset the cached
    * image was drawn with.
    */
   private int oldLPwidth=-1,oldLPheight=-1,oldYoff=-1;
   private double oldLPkp=-1.0;
   private Date startDate;
   /**
    * loadThreadRunning stays true until a load thread finishes, and makeShadedRelief waits on it.
    * loadSpecifiedFile makes loadXPs(boolean) read xpfile as one TPDS file instead of probing
    * numbered ones.
    */
   private boolean loadThreadRunning = true,loadSpecifiedFile = false;
   private boolean normalBathy = true; // false when the top of pipe datum is selected
   /**
    * Set by propertyChange when the split pane reports a change; mouseMoved redraws both panes and
    * clears it.
    */
   private boolean splitMoved=false;
   private String asset;
   

   /**
    * Leaves loadSpecifiedFile false, so loadXPs(boolean) probes numbered TPDS files built from
    * xpf. The kp and date are kept for snapping and for choosing a Sitras file by time. No
    * profiles are read here; profiles[activeSet] stays null until a loadXPs call.
    */
   public xpViewer(String asst,int yr,String xpf, float kp, Date date)
   {
      // Constructor to create a loading process using specified file
      loadSpecifiedFile = false;
      xpfile = xpf;
      year = yr;
      startKP = kp;
      startDate = date;
      asset=asst;
      profiles = new xprofileList[maxXPfiles];
      
      init();
   }
   

   /**
    * xpf is read as a single named file. startKP of -999 makes the loaders snap to the first
    * profile, and startDate is the current time.
    */
   public xpViewer(String asst,int yr,String xpf)
   {
      // Constructor to create a loading process using specified file
      loadSpecifiedFile = true;
      xpfile = xpf;
      year = yr;
      startKP = -999.0f;
      startDate = new Date();
      asset=asst;
      profiles = new xprofileList[maxXPfiles];
      
      init();
   }
   

   /**
    * Starts with an empty file name, year 2015, no start KP and the current time as start date.
    */
   public xpViewer(String asst) // constructor
   {
      loadSpecifiedFile = true;
      xpfile = "";
      year = 2015;
      startKP = -999.0f;
      startDate = new Date();
      asset=asst;
      profiles = new xprofileList[maxXPfiles];
      
      init();
   }


   /**
    * Builds the window: xpCanvas sits above a control panel whose toolbar row sits over lpCanvas,
    * with a vertical depth scrollbar to its right and a KP scrollbar below it. The two halves are
    * divided by a resizable JSplitPane. Only lpCanvas receives wheel and button events; xpCanvas
    * reports motion only, for its coordinate readout.
    */
   private void init()
   {
      addWindowListener(new java.awt.event.WindowAdapter()
                        { public void windowClosing(java.awt.event.WindowEvent evt) {exitForm(evt); }});

      GridBagLayout gridBag = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();

      getContentPane().setLayout(gridBag);
      // Places each window at a random offset of 100–199 px across and 100–249 px down, so several
      // viewers are not placed exactly on top of one another.
      this.setLocation(100+(int)(100*Math.random()),100+(int)(150*Math.random()));
      this.setSize(1200,700);
      this.setMinimumSize(new Dimension(950,550));
      this.setTitle("DataVerse");
      
      // Profile files are looked up in this directory for the asset and year, and the loaders
      // prepend it to xpfile.
      directoryName = dvCore.getDirectory(asset, dvCore.filetypes.XPS, year, null, false);
      
      // Get diameter from list if already present
      dataFile df = dataFileList.files.findFile(xpfile, -1, true);
      // A diameter recorded for this file in dataFileList takes priority, because the loaders only
      // compute one while diameter is still -1.
      if (df != null)
         diameter = df.diameter;
            
      Icon icon; // Temproary Icon variable
      Insets margin = new Insets(0,0,0,0);
      normalFont = this.getFont();
      bigFont = new Font("san-serif",Font.PLAIN,14);

      // Main XP cavnvas panel
      c.weightx = 10000.0;
      // The very large weights give the canvases nearly all spare space, while buttons and labels
      // with weight 1 stay near their preferred size.
      c.weighty = 10000.0;
      c.fill = c.BOTH;
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.gridheight = 1;
      xpCanvas = new JPanel();
      xpCanvas.setBackground(background);
      gridBag.setConstraints(xpCanvas,c);
      
      // Control panel
      lpPanel = new JPanel();
      lpPanel.setLayout(gridBag);
      gridBag.setConstraints(lpPanel,c);

      icon = new ImageIcon(dvCore.codebase+"system/zoomIn.png");
      zoomInBtn = new JButton("");
      zoomInBtn.setIcon(icon);
      zoomInBtn.addActionListener(this);
      zoomInBtn.setMargin(margin);
      c.fill = c.BOTH;
      c.weighty = 1.0;
      c.weightx = 1.0;
      c.gridheight = 1;
      c.gridwidth = 1;
      // GridBagLayout.setConstraints stores a copy of c, so c can be changed and reused for each
      // following component.
      gridBag.setConstraints(zoomInBtn,c);
      lpPanel.add(zoomInBtn);
      
      icon = new ImageIcon(dvCore.codebase+"system/zoomOut.png");
      zoomOutBtn = new JButton("");
      zoomOutBtn.setIcon(icon);
      zoomOutBtn.addActionListener(this);
      zoomOutBtn.setMargin(margin);
      gridBag.setConstraints(zoomOutBtn,c);
      lpPanel.add(zoomOutBtn);

      // Datum choice
      String[] options = {"Normal bathy","Top of pipe datum"};
      datumChoice = new JComboBox<String>(options);
      datumChoice.addActionListener(this);
      datumChoice.setLightWeightPopupEnabled(false);
      gridBag.setConstraints(datumChoice,c);
      lpPanel.add(datumChoice);

      exportBtn = new JButton("Export");
      exportBtn.addActionListener(this);
      exportBtn.setMargin(margin);
      gridBag.setConstraints(exportBtn,c);
      lpPanel.add(exportBtn);

      threeDBtn = new JButton("3D");
      threeDBtn.addActionListener(this);
      threeDBtn.setMargin(margin);
      gridBag.setConstraints(threeDBtn,c);
      lpPanel.add(threeDBtn);

      eventsBtn = new JButton("Event");
      eventsBtn.addActionListener(this);
      eventsBtn.setMargin(margin);
      gridBag.setConstraints(eventsBtn,c);
      if (dvCore.dpUser())
         lpPanel.add(eventsBtn); // Only shown to DP users.
      
      prevBtn = new JButton("");
      icon = new ImageIcon(dvCore.codebase+"system/left.png");
      prevBtn.setIcon(icon);
      prevBtn.addActionListener(this);
      prevBtn.setMargin(margin);
      gridBag.setConstraints(prevBtn,c);
      lpPanel.add(prevBtn);

      nextBtn = new JButton("");
      icon = new ImageIcon(dvCore.codebase+"system/right.png");
      nextBtn.setIcon(icon);
      nextBtn.addActionListener(this);
      nextBtn.setMargin(margin);
      gridBag.setConstraints(nextBtn,c);
      lpPanel.add(nextBtn);

      JLabel diamLbl = new JLabel("  Diameter");
      gridBag.setConstraints(diamLbl,c);
      lpPanel.add(diamLbl);
      diamTxt = new JTextField("     ");
      diamTxt.addActionListener(this);
      diamTxt.setMargin(margin);
      c.weightx = 10.0;
      gridBag.setConstraints(diamTxt,c);
      lpPanel.add(diamTxt);
      
      // The leading quote is the inch unit shown after the diameter field. In the same way, the
      // "m" that starts the DoB label and the trailing label is the metre unit of the field before
      // it.
      JLabel kpLbl = new JLabel("\"   KP");
      c.weightx = 1.0;
      gridBag.setConstraints(kpLbl,c);
      lpPanel.add(kpLbl);
      kpTxt = new JTextField("0000.000");
      kpTxt.addActionListener(this);
      kpTxt.setMargin(margin);
      c.weightx = 10.0;
      gridBag.setConstraints(kpTxt,c);
      lpPanel.add(kpTxt);

      JLabel depthLbl = new JLabel("  ToP");
      c.weightx = 1.0;
      gridBag.setConstraints(depthLbl,c);
      lpPanel.add(depthLbl);
      depthTxt = new JTextField("0000.000");
      depthTxt.setMargin(margin);
      depthTxt.setEditable(false);
      c.weightx = 10.0;
      gridBag.setConstraints(depthTxt,c);
      lpPanel.add(depthTxt);

      JLabel dobLbl = new JLabel("m  DoB");
      c.weightx = 1.0;
      gridBag.setConstraints(dobLbl,c);
      lpPanel.add(dobLbl);
      DoBTxt = new JTextField("000000");
      DoBTxt.setMargin(margin);
      DoBTxt.setEditable(false);
      c.weightx = 10.0;
      gridBag.setConstraints(DoBTxt,c);
      lpPanel.add(DoBTxt);
      
      JLabel spcLbl = new JLabel("m ");
      c.weightx = 10.0;
      gridBag.setConstraints(spcLbl,c);
      lpPanel.add(spcLbl);
      
      seabedChk = new JCheckBox("Shade seabed",true);
      seabedChk.addActionListener(this);
      c.weightx = 1.0;
      gridBag.setConstraints(seabedChk,c);
      lpPanel.add(seabedChk);
      
      progress = new JProgressBar();
      // The load threads show the bar while reading and hide it when done.
      progress.setIndeterminate(true);
      c.weightx = 100000.0;
      gridBag.setConstraints(progress,c);
      lpPanel.add(progress);
      JLabel endLbl = new JLabel("");
      c.weightx = 1.0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      gridBag.setConstraints(endLbl,c);
      lpPanel.add(endLbl);
          
      c.weighty = 1000.0;
      c.weightx = 1000.0;
      c.gridwidth = GridBagConstraints.RELATIVE;
      c.gridheight = GridBagConstraints.RELATIVE;
      c.fill = GridBagConstraints.BOTH;
      lpCanvas = new JPanel();
      lpCanvas.setBackground(background);
      gridBag.setConstraints(lpCanvas,c);
      lpPanel.add(lpCanvas);

      // Right hand scrollbar
      c.weightx = 1.0;
      c.fill = GridBagConstraints.VERTICAL;
      c.gridwidth = GridBagConstraints.REMAINDER;
      // Both scrollbars start with placeholder ranges; setScrollbars replaces them once profiles
      // are loaded.
      depthScroll = new JScrollBar(JScrollBar.VERTICAL,1,1,0,2);
      depthScroll.setBackground(Color.lightGray);
      depthScroll.addAdjustmentListener(this);
      gridBag.setConstraints(depthScroll,c);
      lpPanel.add(depthScroll);

      // Lower scrollbar
      c.weighty = 1.0;
      c.gridwidth = 1;
      c.gridheight = GridBagConstraints.REMAINDER;
      c.weightx = 1000.0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridwidth = GridBagConstraints.RELATIVE;
      kpScroll = new JScrollBar(JScrollBar.HORIZONTAL,1,1,0,2);
      kpScroll.addAdjustmentListener(this);
      kpScroll.setBackground(Color.lightGray);
      // These steps are in metres of KP at the initial 6.25 px per metre. zoomLPIn halves them and
      // zoomLPOut doubles them, so a step keeps moving the same on-screen distance.
      kpScroll.setBlockIncrement(160);
      kpScroll.setUnitIncrement(40);
      gridBag.setConstraints(kpScroll,c);
      lpPanel.add(kpScroll);
      
      c.weightx = 1.0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      JLabel cornerSpacer = new JLabel("");
      gridBag.setConstraints(cornerSpacer,c);
      lpPanel.add(cornerSpacer);

      // And add it all together
      c.weightx = 10000.0;
      c.weighty = 10000.0;
      c.fill = GridBagConstraints.BOTH;
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.gridheight = GridBagConstraints.REMAINDER;
      gridBag.setConstraints(lpPanel,c);

      Dimension minimumSize= new Dimension(100,100);
      xpCanvas.setMinimumSize(minimumSize);
      lpPanel.setMinimumSize(minimumSize);
      
      splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT,xpCanvas,lpPanel);
      splitPane.addPropertyChangeListener(this);
      // A resize weight of 0.5 shares extra height equally between the panes. The property
      // listener lets a divider move trigger a redraw through splitMoved.
      splitPane.setResizeWeight(0.5);
      gridBag.setConstraints(splitPane,c);
      add(splitPane);
      this.pack();      
      
      lpCanvas.addMouseMotionListener(this);
      xpCanvas.addMouseMotionListener(this);
      lpCanvas.addMouseWheelListener(this);
      lpCanvas.addMouseListener(this);
   }

   
   /**
    * Loads fName on a background thread and snaps to startkp. Unlike loadXPs(boolean), it does no
    * Sitras lookup and no numbered file search. It picks the reader by extension only: .cr2 is
    * read as Sitras, .xp as VisualSoft, and any other name as TPDS. doScanPoints is passed to the
    * Sitras and TPDS readers.
    */
   public void loadXPs(String fName,int year, float startkp, boolean doScanPoints)
   {
      // A fresh empty list replaces the active slot before the thread starts, so any drawing done
      // while loading sees no profiles.
      profiles[activeSet] = new xprofileList();
      snapped=-1;
      startKP = startkp;
      xpfile = fName;
      directoryName = dvCore.getDirectory(asset, dvCore.filetypes.XPS, year, "", false);
   
      // All reading happens on this thread. snapped, first_kp and diameter are set here and then
      // read by the event handlers.
      new Thread()
      {
         public void run()
         {
            loadThreadRunning = true;
            progress.setVisible(true);
            boolean success=false;
            
            if (xpfile.toLowerCase().endsWith(".cr2"))
            {
               success = profiles[activeSet].readSitrasXPs(directoryName+xpfile,year,doScanPoints);
            }
            else if (xpfile.toLowerCase().endsWith(".xp"))
            {
               success = profiles[activeSet].readVisualSoft(directoryName, xpfile, year, true);
            }
            else
            {
               success = profiles[activeSet].readTPDSfile(directoryName,xpfile, year, false, doScanPoints,false);
            }
                        
            if (success)
            {
               // Only snap to startKP if it is not beyond the last loaded profile
               if (startKP <= profiles[activeSet].getProfile(profiles[activeSet].getSize()-1).kp)
               {
                  // getByKP returns -1 when no profile matches. Both that case and a start KP
                  // beyond the last profile (which skips the lookup) fall back to profile 0.
                  snapped=profiles[activeSet].getByKP(startKP);
               }
               if (snapped == -1)
                  snapped = 0;
            }
            
            // Must run before kpScroll.setValue below, because it sets first_kp and the scrollbar
            // range the value is clamped to.
            setScrollbars();
   
            if (profiles[activeSet].getSize() > 0)
            {
               setTitle("DataVerse Profile Viewer");
               // The value is the profile's distance in metres from the first profile, less 20 m,
               // so the snapped profile appears 20 m from the left edge. For example, KP 12.345
               // with first_kp 12.000 gives 345 - 20 = 325.
               kpScroll.setValue((int)((profiles[activeSet].getProfile(snapped).kp - first_kp)*1000.0)-20);
               setLPdepth(profiles[activeSet].getProfile(snapped).top_depth);
               
               java.text.NumberFormat form = java.text.NumberFormat.getInstance();
               form.setMinimumFractionDigits(1);
               form.setMaximumFractionDigits(1);
               if (diameter == -1.0)
                  diameter = profiles[activeSet].getDiameter()*100.0/2.54;
               diamTxt.setText(form.format(diameter));
            }
            else
            {
               JOptionPane.showMessageDialog(null, "No matching profiles found.", "Profile Viewer", JOptionPane.WARNING_MESSAGE);
               setVisible(false);
               setVisible(true);
            }
            progress.setVisible(false);
            loadThreadRunning = false;
            repaint();
         }
      }.start();
   }


   /**
    * Resolves xpfile to a file and reader, then loads on a background thread, falling back through
    * several formats; external suppresses the warning dialogs. The steps run in order. First, a
    * bare name becomes name.xp if that file exists. Next, .obs is replaced by a Sitras .cr2
    * matched on KP and date. Then the extension picks .cr2, .xp or .8pt, and anything else is
    * treated as TPDS.
    */
   public void loadXPs(boolean external)
   {
      profiles[activeSet] = new xprofileList();
      snapped=-1;
      
      if (xpfile == null)
         return;

      // A name with no dot is a base name. It only gains .xp when that file exists; otherwise it
      // is left for the numbered TPDS search below.
      if (!xpfile.contains("."))
      {
         // Check if an XP exists, the looking for multiple TPDS.
         File xpFl = new File(directoryName+xpfile+".xp");
         if (xpFl.exists())
         {
            xpfile += ".xp";
         }
      }
      
      if (xpfile.toLowerCase().endsWith(".obs"))
      {
         // Locate a Sitras file covering startKP whose profile date is closest to startDate
         String found = findSitrasFile(directoryName);
         // No .cr2 file in the directory covers startKP with a first profile within 12 hours of
         // startDate, so nothing is loaded.
         if (found == null)
         {
            if (!external)
               JOptionPane.showMessageDialog(null, "No matching profiles found.", "Profile Viewer", JOptionPane.WARNING_MESSAGE);
            return;
         }

         xpfile =  found;
      }

      new Thread()
      {
         public void run()
         {
            loadThreadRunning = true;
            progress.setVisible(true);
            boolean success=false;
            
            if (xpfile.toLowerCase().endsWith(".cr2"))
            {
               success = profiles[activeSet].readSitrasXPs(directoryName+xpfile,year,true);
            }
            else if (xpfile.toLowerCase().endsWith(".xp"))
            {
               success = profiles[activeSet].readVisualSoft(directoryName, xpfile, year, true);
            }
            else if (xpfile.toLowerCase().endsWith(".8pt"))
            {
               success = profiles[activeSet].read8ptFile(directoryName, xpfile, year);
            }
            else
            {
               if (!loadSpecifiedFile)
               {
                  // Probes base_00.tpd through base_19.tpd. A file the reader cannot read just
                  // returns false and is skipped, and after the first success every later file is
                  // appended to the same list.
                  for (int fileNum=0; fileNum < 20; fileNum++)
                  {
                     // fileNum 0–9 give _00 to _09 through the "_0" prefix, and 10–19 replace it
                     // with _10 to _19.
                     String filename = xpfile + "_0"+fileNum+".tpd";
                     if (fileNum > 9)
                        filename = xpfile + "_"+fileNum+".tpd";
                     
                     boolean append = false; // not first file, so append to profile list
                     if(success)
                        append = true;
                     
                     // Open the file as a Tpds file
                     if(profiles[activeSet].readTPDSfile(directoryName,filename,year,false,true, append))
                     {
                        if (!success)
                           success = true;
                     } 
                  }

                  if(profiles[activeSet] != null)
                  {
                     // snapped is now at least 0, so the snap block further down is skipped unless
                     // a fallback reader below resets it to -1.
                     snapped = profiles[activeSet].getByKP(startKP);
                     if (snapped == -1)
                        snapped = 0;
                  }
               }
               else
               {
                  // Open the named file
                  success = profiles[activeSet].readTPDSfile(directoryName, xpfile, year, false, true, false);
                  if (!success)
                  {
                     progress.setVisible(false);
                     loadThreadRunning = false;
                     if (!external)
                        JOptionPane.showMessageDialog(null, "Error reading file.", "Profile Viewer", JOptionPane.WARNING_MESSAGE);
                     setVisible(false);
                     setVisible(true);
                     return;
                  }
                     
                  // startKP is replaced by a value 1 m past the first KP (KP is in kilometres), so
                  // the start KP given to the constructor has no effect for a named file.
                  startKP = (float)(profiles[activeSet].getMinKP()+0.001); // Force snapped = 0
               }
            }
            
            if (!success) /* Open as a visualsoft file */
            {
               // Reached only when the TPDS branch found nothing. base_00.xp is tried as
               // VisualSoft, then base_01.8PT as an IPS 8-point file.
               if (profiles[activeSet].readVisualSoft(directoryName,xpfile+"_00.xp",year, true))
               {
                  success = true;
                  snapped =-1; // Because none of the tpds ranges might include startKP
               }
            }
            
            if (!success)
            {
               // Could be an IPS 8-point file
               if (profiles[activeSet].read8ptFile(directoryName,xpfile+"_01.8PT",year))
               {
                  success = true;
                  snapped =-1; // Because none of the tpds ranges might include startKP
               }
            }

            // Every reader failed or returned no profiles; the progress bar is hidden and the
            // thread stops without touching the scrollbars.
            if (profiles[activeSet].getSize() == 0)
            {
               progress.setVisible(false);
               loadThreadRunning = false;
               if (!external)
                  JOptionPane.showMessageDialog(null, "No profiles found.", "Profile Viewer", JOptionPane.WARNING_MESSAGE);
               setVisible(false);
               setVisible(true);
               return;
            }
            
            // Snap to startKP
            if (success && snapped == -1)
            {
               // A start KP beyond the last profile leaves snapped at -1, so the view opens with
               // no profile selected and blank readouts.
               if (startKP == -999.0f)
                  snapped = 0;
               else if (startKP <= profiles[activeSet].getProfile(profiles[activeSet].getSize()-1).kp || startKP == -999.0f)
               {
                  snapped = profiles[activeSet].getByKP(startKP);
                  if (snapped == -1)
                     snapped = 0;
               }   
            }
            
            setScrollbars();
   
            if (profiles[activeSet].getSize() > 0)
            {
               setTitle("DataVerse Profile Viewer : "+xpfile+" "+year);
               // Wrapped so that a failure reading the snapped profile leaves the scrollbars as
               // setScrollbars set them, and loading still completes.
               try
               {
                  kpScroll.setValue((int)((profiles[activeSet].getProfile(snapped).kp - first_kp)*1000.0)-20);
                  setLPdepth(profiles[activeSet].getProfile(snapped).top_depth);
               }
               catch (Exception e) {}
               
               java.text.NumberFormat form = java.text.NumberFormat.getInstance();
               form.setMinimumFractionDigits(1);
               form.setMaximumFractionDigits(1);
               if (diameter == -1.0) // If calling function has already set a diameter, then use it
                  diameter = profiles[activeSet].getDiameter()*100.0/2.54;   // Metres to inches
               diamTxt.setText(form.format(diameter));
               // Fills the KP, ToP and DoB fields and draws both panes; with snapped -1 it blanks
               // the fields instead.
               setSnappedProfile(snapped);
            }
            else
            {
               loadThreadRunning = false;
               if (!external)
                  JOptionPane.showMessageDialog(null, "No matching profiles found.", "Profile Viewer", JOptionPane.WARNING_MESSAGE);
               setVisible(false);
               setVisible(true);
            }
            progress.setVisible(false);
            loadThreadRunning = false;
            repaint();
         }
      }.start();
   }


   /**
    * Scans dirname for .cr2 files whose header KP range contains startKP. For each candidate it
    * reads the date and time of the first PRF record and returns the name whose time is nearest
    * startDate, provided it is within 12 hours. Returns null when no file qualifies or the
    * directory cannot be listed. Names are appended to dirname directly, so it must end with a
    * separator.
    */
   private String findSitrasFile(String dirname)
   {
      String fname,str;
      String[] parts = null;
      Integer i;
      String bestMatch = null;
      long bestDifference = Long.MAX_VALUE;
      
      File fileDir = new File(dirname);
      String[] dirlist = fileDir.list();
      if (dirlist == null)
         return null;
      
      for (int lp=0; lp < dirlist.length; lp++)
      {
         fname = dirlist[lp];
         if (fname.toLowerCase().endsWith(".cr2"))
         {
            BufferedReader is = null;
            try
            {
               FileReader fr = new FileReader(dirname + fname);
               is = new BufferedReader(fr);

               str = is.readLine();
               // The first line of each file is the header that supplies the file's KP range.
               SitrasHeader header = new SitrasHeader(fname, str);

               // Is startKP within the range of the file?
               if (startKP >= header.getMinKP() && startKP <= header.getMaxKP())
               {
                  // A file that ends before any PRF line makes readLine return null and split
                  // throw. The catch prints the trace and the scan moves on to the next file.
                  while (true)
                  {
                     // Read up to the first profile record and take its date
                     str = is.readLine();
                     
                     // Records are semicolon separated. Lines before the first PRF record are
                     // skipped, and only that first PRF record is used.
                     parts = str.split(";");
                     if (parts[0].equals("PRF"))
                     {
                        // Fixed character positions are used. parts[1] gives day from chars 0–1,
                        // month from 3–4 and year from 6–9, skipping chars 2 and 5. parts[2] gives
                        // hour, minute and second from chars 0–1, 2–3 and 4–5, so "093015" is
                        // 9:30:15.
                        i = new Integer(parts[1].substring(0, 2).trim());
                        int day = i;

                        i = new Integer(parts[1].substring(3, 5).trim());
                        int mnth = i;

                        i = new Integer(parts[1].substring(6, 10).trim());
                        int year = i;

                        i = new Integer(parts[2].substring(0, 2).trim());
                        int hour = i;

                        i = new Integer(parts[2].substring(2, 4).trim());
                        int min = i;

                        i = new Integer(parts[2].substring(4, 6).trim());
                        int secs = i;

                        // The deprecated Date constructor takes years since 1900 and zero-based
                        // months, hence the offsets, and it interprets the fields in the local
                        // time zone.
                        Date profDate = new Date (year-1900,mnth-1,day,hour,min,secs);
                        long difference = Math.abs(startDate.getTime() - profDate.getTime());
                        // 12*60*60*1000 is 43,200,000 ms. Only a strictly nearer time replaces
                        // bestMatch, so on a tie the file listed first wins, and File.list gives
                        // no guaranteed order.
                        if (difference < bestDifference && Math.abs(difference) < (12*60*60*1000))
                        {
                           bestDifference = difference;
                           bestMatch = fname;
                        }
                        
                     }
                     if (parts[0].equals("PRF"))
                        break;
                  } 
               }
            }
            catch (Exception e) { e.printStackTrace(); }
            finally
            {
               // Each reader is closed whether or not parsing succeeded; a failure to close is
               // ignored.
               try { if (is != null) is.close(); } catch (Exception e) {}
            }
         }
      }
      
      return bestMatch;
   }
   

   /**
    * Routes every toolbar button, the combo box, the check box and both editable text fields by
    * event source; each branch returns once handled.
    */
   public void actionPerformed( ActionEvent evt)
   {
      if (evt.getSource() == nextBtn)
      {
         // With no selection, either step button selects the first profile; otherwise the index
         // moves by one and stops at the ends of the list.
         if (snapped == -1)
            snapped = 0;
         else if (snapped < profiles[activeSet].getSize()-1)
            snapped++;
         
         setSnappedProfile(snapped);
         return;
      }

      else if (evt.getSource() == prevBtn)
      {
         if (snapped == -1)
            snapped = 0;
         else if (snapped > 0)
            snapped--;
         
         setSnappedProfile(snapped);
         return;
      }
      
      else if (evt.getSource() == zoomInBtn)
      {
         // lpXpixm is not one of drawLPpane's cache keys, so the cache must be dropped before
         // zooming or the image at the old scale would be reused.
         offscreen = null;
         zoomLPIn();
         return;
      }
      
      else if (evt.getSource() == zoomOutBtn)
      {
         offscreen = null;
         zoomLPOut();
         return;
      }

      else if (evt.getSource() == seabedChk)
      {        
         // The seabed shading flag is not a cache key either, so the long-section cache is dropped
         // before redrawing.
         drawXPpane();
         offscreen = null;
         drawLPpane();
         return;
      }
      
      else if (evt.getSource() == datumChoice)
      {
         String str = (String)datumChoice.getSelectedItem();
         // Any item containing "top" selects the top-of-pipe datum, so only "Normal bathy" sets
         // normalBathy true. The datum is also not a cache key.
         normalBathy = !str.toLowerCase().contains("top");
         offscreen = null;
         drawLPpane();
         return;
      }

      else if (evt.getSource() == exportBtn)
      {
         // Opens a report builder preloaded with the active list's name and year.
         reportBuilder rd = new reportBuilder(asset, true);
         rd.addXPFile(profiles[activeSet].getName(), profiles[activeSet].getYear());
         rd.populateTable();
         rd.setVisible(true);
         return;
      }


      else if (evt.getSource() == diamTxt)
      {
         try
         {
            // The value is in inches. A parse failure lands in the catch and keeps the previous
            // diameter.
            Float f = new Float(diamTxt.getText().trim());
            diameter = f.floatValue();
            drawXPpane();
            offscreen = null;
            drawLPpane();
}
         catch (Exception e)
         {
            JOptionPane.showMessageDialog(null, "Not a valid number!", "Profile Viewer", JOptionPane.ERROR_MESSAGE);
            setVisible(false);
            setVisible(true);
         }
         return;
      }
      else if (evt.getSource() == kpTxt)
      {
         try
         {
            Double d = new Double(kpTxt.getText().trim());
            double desKP = d.doubleValue();
            
            // getByKP returns -1 for a KP outside the loaded range, which is reported instead of
            // clearing the selection.
            int newSnap = profiles[activeSet].getByKP(desKP);
            if (newSnap==-1)
            {
               JOptionPane.showMessageDialog(null, "KP not in file's range.", "Profile Viewer", JOptionPane.ERROR_MESSAGE);
               setVisible(false);
               setVisible(true);
            }
            else
            {
               setSnappedProfile(newSnap);
            }
         }
         catch (Exception e)
         {
            JOptionPane.showMessageDialog(null, "Not a valid number!", "Profile Viewer", JOptionPane.ERROR_MESSAGE);
            setVisible(false);
            setVisible(true);
         }
         return;
      }
      
      else if (evt.getSource() == threeDBtn)
      {
         // xp3D receives the diameter converted from inches to metres, together with the current
         // selection.
         xp3D xp3d = new xp3D(profiles[activeSet],diameter*25.4/1000.0,snapped);
         xp3d.setVisible(true);
         return;
      }
            
      else if (evt.getSource() == eventsBtn)
      {
         String filename;
         
         JFileChooser jfc = new JFileChooser(dvCore.codebase+"\\reports");
         jfc.setDialogTitle("Generate events");
         FileNameExtensionFilter filter = new FileNameExtensionFilter("dat files", "dat");
         jfc.setFileFilter(filter);
         
         int retVal = jfc.showSaveDialog(null);
         if (retVal != JFileChooser.APPROVE_OPTION)
            return;
         
         File fl = jfc.getSelectedFile();
         filename = fl.getAbsolutePath();

         // Any name not ending in "dat" gets ".dat" appended, so "run1" becomes "run1.dat" while
         // "run1.dat" is kept.
         if (!filename.toLowerCase().endsWith("dat"))
            filename += ".dat";
         fl = new File(filename);
         
         if (fl != null)
         {  
            // The limit is entered in metres, defaulting to 1.0. Cancel returns null and abandons
            // the export.
            String str = JOptionPane.showInputDialog(this,"Shallow burial limit (m) ",1.0);
            if (str == null)
               return;

            double shallow = 0.0;
            try
            {
               Double d = new Double(str);
               shallow = d.doubleValue();
            }
            catch(Exception e)
            {
               JOptionPane.showMessageDialog(this, "Bad value entered.", "DataVerse", javax.swing.JOptionPane.ERROR_MESSAGE);
               return;
            }

            generateEvents(fl,shallow);
         } 
         
         return;
      }
   }


   /**
    * Doubles the horizontal scale while keeping the view centred. It centres on the snapped
    * profile if there is one; otherwise it centres on the old view's middle. Example: 1000 px wide
    * at 6250 → 12500 px/km with scroll 100 and no selection. The old half width is 500/6.25 = 80
    * m, so the centre is at 180 m. The new half width is 500/12.5 = 40 m, so the scroll becomes
    * 140.
    */
   private void zoomLPIn()
   {
      Rectangle r = lpCanvas.getBounds();

      // Doubling stops once the scale exceeds 20000 px/km, so from 6250 the steps are 12500 and
      // 25000.
      if (lpXpixm > 20000) // Maximum zoom factor
         return;

      lpXpixm *= 2;

      // Preserve the KP in view
      int kpval = (int)(((snapped != -1) ? (profiles[activeSet].getProfile(snapped).kp-first_kp)*1000 : kpScroll.getValue() + 0.5*r.width/(lpXpixm/2000.0))   // Current kp
                        - 0.5*r.width/(lpXpixm/1000.0)             // less 0.5*screen width
                        + 0.5);                                  // rounded to integer
      if (kpval < 0)
         kpval = 0;
      
      kpScroll.setValue(kpval);
      drawLPpane();

      // Halving the steps keeps each scrollbar click moving the same fraction of the canvas.
      kpScroll.setBlockIncrement(kpScroll.getBlockIncrement()/2);
      kpScroll.setUnitIncrement(kpScroll.getUnitIncrement()/2);
   }
   

   /**
    * Halves the horizontal scale while keeping the view centred, using the same centring rule as
    * zoomLPIn.
    */
   private void zoomLPOut()
   {
      Rectangle r = lpCanvas.getBounds();

      // Integer halving from 6250 gives 3125, 1562, 781, 390, 195, 97 and then 48, which is below
      // 50 and stops further zooming out.
      if (lpXpixm < 50) // Minimum zoom factor
         return;

      lpXpixm /= 2;

      // Preserve the KP in view
      int kpval = (int)(((snapped != -1) ? (profiles[activeSet].getProfile(snapped).kp-first_kp)*1000 : kpScroll.getValue() + 0.5*r.width/(lpXpixm/500.0))   // Current kp
                        - 0.5*r.width/(lpXpixm/1000.0)             // less 0.5*screen width
                        + 0.5);                                  // rounded to integer
      if (kpval < 0)
         kpval = 0;

      kpScroll.setValue(kpval);
      drawLPpane();

      kpScroll.setBlockIncrement(kpScroll.getBlockIncrement()*2);
      kpScroll.setUnitIncrement(kpScroll.getUnitIncrement()*2);
   }
   
   
   /**
    * Both scrollbars drive drawLPpane's cache keys (kp_off and yoff), so either change redraws the
    * long section. The cross-section is left as it is.
    */
   public void adjustmentValueChanged(AdjustmentEvent evt)
   {
      if (evt.getSource() == kpScroll)
      {
         // From the scrollbar
         offscreen = null;
         drawLPpane();
      }
      else if (evt.getSource() == depthScroll)
      {
         drawLPpane();
      }
   }


   /**
    * With no button held, each notch moves one profile and the index is clamped to the list. With
    * the middle button held, positive rotation (towards the user) zooms out and negative rotation
    * zooms in. Button state comes from presses on lpCanvas only.
    */
   public void mouseWheelMoved(MouseWheelEvent e)
   {  
      int notches = e.getWheelRotation();
      if (mouseButton == 0) // No button pressed, so scroll through XPs
      {
         if (snapped == -1)
            snapped = 0;
         
         snapped += notches;
         if (snapped < 0)
            snapped = 0;
         if (snapped > profiles[activeSet].getSize()-1)
            snapped = profiles[activeSet].getSize()-1;
         
         setSnappedProfile(snapped);
      }
      else if (mouseButton == MouseEvent.BUTTON2) // Middle button pressed
      {
         if (notches > 0)
            zoomLPOut();
         else
            zoomLPIn();
      }
   }


   public void mousePressed(MouseEvent e)
   {
      // MouseEvent.BUTTON1 is 1 and BUTTON2 is 2, matching the numeric tests in the drag and wheel
      // handlers.
      mouseButton = e.getButton();
   }  


   public void mouseClicked(MouseEvent e)
   {
   }


   public void mouseEntered(MouseEvent e)
   {
   }


   public void mouseExited(MouseEvent e)
   {
   }
   

   /**
    * Only records where the drag started. Panning is applied in mouseReleased once the whole drag
    * is known, so the view does not follow the mouse while dragging.
    */
   public void mouseDragged(MouseEvent e)
   {
      if (mouseButton == 1 && dragStartx == -1)
      {   
         dragStartx=e.getX();
         dragStarty=e.getY();
      }
   }
   

   public void mouseReleased(MouseEvent e)
   {
      
      // Converts the pixel column to KP as the left-edge KP plus x/lpXpixm. For example, x 625 at
      // 6250 px/km with scroll 100 and first_kp 5.0 gives 5.0 + 0.1 + 0.1 = 5.2.
      double mouseKP = ((double)e.getX()/(double)lpXpixm + kpScroll.getValue()/1000.0 + first_kp);

      if (mouseButton == 1) // Left mouse button
      {
         mouseButton = 0;
         
         // A press and release with no drag event is a click. getByKP may return -1 there, which
         // clears the selection.
         if (dragStartx != -1)
         {  
            // Drag operation, so pan
            double startKP = ((double)dragStartx/(double)lpXpixm + kpScroll.getValue()/1000.0 + first_kp);
            
            // The drag distance in metres is rounded. For example, 62 px at 6250 px/km is 9.92 m,
            // which becomes 10, and subtracting it from the scroll makes the content follow the
            // mouse.
            int drag_metres=(int)((mouseKP-startKP)*1000 + 0.5);
            kpScroll.setValue(kpScroll.getValue()-drag_metres);
            dragStartx = -1;
            
            // Vertical panning applies only in normal bathy, because top-of-pipe mode positions
            // lines from yoffset and ignores depthScroll.
            if (normalBathy)
            {
               // Now do vertical adjustment
               double mouseDepth = ((double)e.getY()/(double)lpYpixm + depthScroll.getValue());
               double startDepth = ((double)dragStarty/(double)lpYpixm + depthScroll.getValue());
                            
               // The depth moves in whole metres, so a vertical drag under half a metre (25 px at
               // 50 px/m) leaves the depth unchanged.
               int drag_depthMetres=(int)(mouseDepth-startDepth+0.5);
               depthScroll.setValue(depthScroll.getValue()-drag_depthMetres);
            }

            offscreen = null;
            drawLPpane();
            drawXPpane();
         }
         else
         {
            // Single click, so scroll to closest profile
            setSnappedProfile(profiles[activeSet].getByKP(mouseKP));
         }
         
         return;
      }
      
      // Releasing any other button just clears the held state, which ends middle-button wheel
      // zooming.
      mouseButton = 0;
   }
   
   
   /**
    * Selects profileNum, or clears the selection with -1. The long section is scrolled only when
    * the profile lies outside the visible KP window. The depth is then recentred on the profile's
    * top of pipe, the three readouts are filled, and both panes are redrawn.
    */
   private void setSnappedProfile(int profileNum)
   {
      Rectangle r = lpCanvas.getBounds();
         
      snapped = profileNum;
      
      if (snapped != -1)
      {
         // Get current kp's on displayed area
         double firstVisibleKP = kpScroll.getValue()/1000.0 + first_kp;
         // Example: scroll 300 with first_kp 10.0 and a 1000 px canvas at 6250 px/km shows KP
         // 10.300 to 10.460.
         double lastVisibleKP  = firstVisibleKP + (double)r.width/(double)lpXpixm;
   
         if (profiles[activeSet].getProfile(snapped).kp <= firstVisibleKP || profiles[activeSet].getProfile(snapped).kp >= lastVisibleKP)
         {            
            // If KP is not in view scroll to it, placing the requested KP in the middle of the screen
            offscreen = null;
            // Places the profile mid-canvas: its distance in metres from first_kp, less half the
            // visible width in metres.
            kpScroll.setValue((int)((profiles[activeSet].getProfile(snapped).kp - first_kp)*1000 - 0.5*r.width/(lpXpixm/1000.0)));
         }
   
         xprofile xp = profiles[activeSet].getProfile(snapped);
         setLPdepth(xp.top_depth);
         java.text.NumberFormat form = java.text.NumberFormat.getInstance();
         form.setMinimumFractionDigits(3);
         form.setMaximumFractionDigits(3);
         kpTxt.setText(""+form.format(xp.kp));
         form.setMinimumFractionDigits(2);
         form.setMaximumFractionDigits(2);
         depthTxt.setText(""+form.format(xp.top_depth));
         // dob is stored in centimetres; dividing by 100 shows metres, so 35 becomes 0.35.
         DoBTxt.setText(""+form.format(xp.dob/100.0));
      }
      else // No profile found at or after desired KP
      {
         kpTxt.setText("");
         depthTxt.setText("");
         DoBTxt.setText("");
      }
      drawLPpane();
      drawXPpane();
   }
   

   /**
    * Paints cursor readouts straight onto the canvas graphics, outside both images, so the next
    * full draw of that pane overwrites them. It also performs the redraw that a split-pane change
    * deferred.
    */
   public void mouseMoved(MouseEvent e)
   {
      java.text.NumberFormat form = java.text.NumberFormat.getInstance();

      // A divider move changes both canvas sizes. The redraw waits for the first mouse move after
      // propertyChange sets the flag.
      if (splitMoved)
      {
         drawXPpane();
         drawLPpane();
         splitMoved = false;
      }
      
      if (e.getSource() == lpCanvas)
      {
         double mouseKP = ((double)e.getX()/(double)lpXpixm + kpScroll.getValue()/1000.0 + first_kp);
         double mouseDepth;
         // In top of pipe mode depth is relative to the datum and matches the grid labels. At 50
         // px/m, 150 px below 30% of the canvas height reads 0.00.
         if (normalBathy)
            mouseDepth = ((double)e.getY()/(double)lpYpixm + depthScroll.getValue());
         else
            mouseDepth = ((double)(e.getY()-(int)(lpCanvas.getHeight()*0.3))/(double)lpYpixm - TOPm);
   
         // The fill covers only the area to the right of the "KP " and "Dp " prefixes, wiping the
         // previous numbers before the new ones are drawn in the same place.
         Graphics g = lpCanvas.getGraphics();

         g.setColor(background);
         g.fillRect(22,5,72,30);

         g.setColor(Color.white);
         form.setMinimumFractionDigits(3);
         form.setMaximumFractionDigits(3);
         String str = "KP "+form.format(mouseKP);
         g.setFont(bigFont);
         g.drawString(str,5,15);
   
         form.setMinimumFractionDigits(2);
         form.setMaximumFractionDigits(2);
         str = "Dp "+form.format(mouseDepth)+"m";
         g.drawString(str,5,30);
         g.setFont(normalFont);
      }
      else if (e.getSource() == xpCanvas)
      {  
         Rectangle r = xpCanvas.getBounds();
   
         form.setMinimumFractionDigits(2);
         form.setMaximumFractionDigits(2);
         // Offsets are measured from the canvas centre in metres, positive right and down; 100 px
         // right at 50 px/m reads X 2.00.
         double mouseX = (double)(e.getX()-r.width/2)/xpPixm;
         double mouseY = (double)(e.getY()-r.height/2)/xpPixm;
         Graphics g = xpCanvas.getGraphics();
         g.setColor(background);
         g.fillRect(15,4,45,26);
         g.setColor(Color.white);
         String str = "X "+form.format(mouseX);
         g.setFont(bigFont);
         g.drawString(str,5,15);
         str = "Y "+form.format(mouseY);
         g.drawString(str,5,30);
         g.setFont(normalFont);
      }
   }


   /**
    * Sets the depth scroll so the given depth sits at mid-height. Example: at 400 px tall and 50
    * px/m the half height is 4 m, so a depth of 50.3 gives (int)(46.3 + 0.5) = 46. The scrollbar
    * clamps the value to its range.
    */
   private void setLPdepth(double depth)
   {
      Rectangle r = lpCanvas.getBounds();
      depthScroll.setValue((int)(depth - r.height*0.5/lpYpixm + 0.5));
   }
   
   
   /**
    * Sets first_kp and fits both scrollbar ranges to the loaded list. With no data, it falls back
    * to a 1000 m KP range and a depth range of 90 to 110 m.
    */
   private void setScrollbars()
   {
      double kpLength = 1000.0;
      double minBathy = 90.0,maxBathy = 110.0;
      int midBathy;
      boolean dataValid = false;
      
      if (profiles[activeSet] != null)
         if (profiles[activeSet].getProfile(0) != null)
            dataValid = true;
         
      if (!dataValid)
      {
         first_kp = 0.0;
      }
      else
      {
         // Multiplying by 1000 and dividing by 1000 leaves the first profile's KP unchanged.
         first_kp = profiles[activeSet].getProfile(0).kp*1000/1000;
         // Length in metres from the first to the last profile; for example, KP 10.0 to 12.5 gives
         // 2500.
         kpLength = (profiles[activeSet].getProfile(profiles[activeSet].getSize()-1).kp-profiles[activeSet].getProfile(0).kp)*1000;

         minBathy = profiles[activeSet].getMinBathy();
         maxBathy = profiles[activeSet].getMaxBathy();
      }
      // Rounded midpoint; for example, min 42.3 and max 57.9 give (int)(50.1 + 0.5) = 50.
      midBathy = (int)((maxBathy+minBathy)/2.0 + 0.5);
         
      // The KP range runs from -20 to the length in metres with a 100-unit thumb, so the largest
      // reachable value is the length less 100. The loaders overwrite the initial -5.
      kpScroll.setValues(-5,100,-20,(int)kpLength);
      // The depth range is padded 2 m either side of the data with a 5 m thumb. The initial top is
      // 4 m above the middle depth.
      depthScroll.setValues(midBathy-4,5,(int)minBathy-2,(int)maxBathy+2);
   }


   /**
    * size is the rose's diameter, halved here to a radius. Angles run clockwise from straight up,
    * because x adds sin and y subtracts cos.
    */
   private void drawCompassRose(Graphics g,int x, int y,int size, int angle)
   {
      size /= 2;

      g.setColor(background);
      g.fillOval(x,y,2*size,2*size);

      g.setColor(Color.gray);
      g.drawOval(x,y,2*size,2*size);
      x+=size;
      y+=size;
      double rad_ang,lngth;
      int y1,y2,x1,x2;

      for (int lp=0; lp < 360; lp+=15)
      {
         rad_ang = lp * Math.PI/180.0;
         
         // Ticks every 15°: ticks at multiples of 90° reach in to 0.6 of the radius, those at 45°
         // to 0.75, and the rest to 0.9.
         if (lp % 90 == 0)
            lngth = size*0.6;
         else if (lp % 45 == 0)
            lngth = size*0.75;
         else
            lngth = size*0.9;
         
         x1 = x + (int)(size * Math.sin(rad_ang)+0.5);
         x2 = x + (int)(lngth * Math.sin(rad_ang)+0.5);
         y1 = y - (int)(size * Math.cos(rad_ang)+0.5);
         y2 = y - (int)(lngth * Math.cos(rad_ang)+0.5);
         g.drawLine(x1,y1,x2,y2);
      }
      
      double gyro = angle * Math.PI/180.0;

      int dx,dy;
      // The grey tail points opposite the heading. Its base ends sit a quarter radius either side
      // of the centre, perpendicular to the heading.
      dx = (int)( size * Math.sin(gyro-Math.PI)+0.5);
      dy = -(int)( size * Math.cos(gyro-Math.PI)+0.5);
      
      int dxWidth,dyWidth;
      dxWidth = (int)( 0.25 * size * Math.sin(gyro-Math.PI/2.0)+0.5);
      dyWidth = -(int)( 0.25 * size * Math.cos(gyro-Math.PI/2.0)+0.5);

      int[] polyXw={x-dxWidth,x+dx,x+dxWidth};
      int[] polyYw={y-dyWidth,y+dy,y+dyWidth};
      Polygon p = new Polygon(polyXw,polyYw,polyXw.length);
      g.setColor(new Color(192,192,192));
      g.fillPolygon(p);
      
      dx = (int)( size * Math.sin(gyro)+0.5);
      dy = -(int)( size * Math.cos(gyro)+0.5);
      
      // The red head shares the tail's base and adds a fourth point a quarter length back along
      // the heading, which gives the needle its notch.
      int[] polyXr={x-dxWidth,x+dx,x+dxWidth,x-(int)(dx*0.25+0.5)};
      int[] polyYr={y-dyWidth,y+dy,y+dyWidth,y-(int)(dy*0.25+0.5)};
      p = new Polygon(polyXr,polyYr,polyXr.length);
      g.setColor(Color.red);
      g.fillPolygon(p);
      
      g.setColor(new Color(255,230,90));
      Font font = new Font("courier",Font.BOLD,18);
      Font tmpFont = g.getFont();
      g.setFont(font);
      // The heading is padded to three digits, so 7 becomes "007" and 45 becomes "045".
      String gyroStr = ""+angle;
      if (angle < 100)
         gyroStr = "0"+angle;
      if (angle < 10)
         gyroStr = "00"+angle;
      g.drawString(gyroStr,x-16,y+7);
      g.setFont(tmpFont);
   }


   /**
    * Renders the selected profile into a fresh image, then copies it to xpCanvas. The image holds
    * a gradient, a 1 m grid, optional seabed shading, the seabed points, the compass, the pipe and
    * the marker arrows. Ycentre is where the top of the pipe is drawn, and the markers and DoB
    * arrow are placed relative to it.
    */
   private void drawXPpane()
   {
      int Xcentre,Ycentre;
      int lastx=-1,lasty=-1,x,y;
      int[] xx = new int[4],yy = new int[4];
      int size;
      int yoff;
      int tmpx;
      double pix_m100;
      boolean doneTrench = false,inTrench;
      
      Rectangle r = xpCanvas.getBounds();

      Xcentre = r.width/2;
      Ycentre = r.height/2;
      // The spare height below a whole number of metres is split so the grid is centred
      // vertically; for example, 430 px at 50 px/m gives 8 whole metres, or 400 px, and yoff 15.
      yoff = (r.height - (r.height/xpPixm)*xpPixm)/2;
      pix_m100 = (double)xpPixm/100.0;

      // A canvas that is not laid out yet, with zero width, draws nothing.
      if (r.width <= 0)
         return;

      xprofile xp = null;
      try
      {
         // A null list throws here and is treated the same as having no profile.
         xp = profiles[activeSet].getProfile(snapped);
      }
      catch (Exception e) { xp = null;}

      if (xp == null)
         return;

      // Example: dob 300 cm moves the centre down (300 - 100)/100 × 50 = 100 px.
      if (xp.dob > 200)
      {
         // Shift the Y centre of the XP view down since we have a DoB greater than 2m.
      Ycentre += (int)((xp.dob - 100.0)/100.0*xpPixm);
      }

      // This local image hides the offscreen field, so the cross-section is rebuilt on every call
      // and never cached.
      Image offscreen = createImage(r.width,r.height);
      Graphics g = offscreen.getGraphics();      
      Graphics2D g2d = (Graphics2D)g;
      
      for (int lp=0; lp < r.height; lp++)
      {
         // The gradient runs from 128,144,242 at the top to 78,94,192 at the bottom.
         int c = (int)(50.0*lp/(double)r.height);
         g.setColor(new Color(128-c,144-c,242-c));
         g.drawLine(0,lp,r.width,lp);
      }

      g.setColor(Color.gray);
      // Vertical grid lines are placed every metre outwards from the centre line.
      for (int xlp=0; xlp < r.width/2; xlp+=xpPixm)
      {
         g.drawLine(Xcentre+xlp,0,Xcentre+xlp,r.height);
         g.drawLine(Xcentre-xlp,0,Xcentre-xlp,r.height);
      }
      for (int ylp=0; ylp < r.height; ylp+=xpPixm)
      {
         g.drawLine(0,ylp+yoff,r.width,ylp+yoff);
      }

      size = 0;
      if (xp.points != null)
         size = xp.points.length;

      // Shades, half transparent, from each seabed point's segment down to the canvas bottom. When
      // dob is exactly 0, points between the trench bottom markers are skipped. The first segment
      // after such a run is drawn at the bottom markers' heights instead.
      if (seabedChk.isSelected())
      {
				g2d.setColor(seabed);
				g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				for (int i=0; i < size; i++)
				{
				    x = Xcentre + (int)(xp.points[i][0]*pix_m100);
				    y = Ycentre + (int)(xp.points[i][1]*pix_m100);
				    
				    if (xp.botl != null && xp.botr != null)
				    {
				   		 inTrench = (xp.points[i][0] > xp.botl.x && xp.points[i][0] < xp.botr.x && (xp.dob == 0.0));
				   	}
				   	else
				   		inTrench = false;

				   	if (inTrench)
				   		doneTrench = true;
				   		 
				    if (lastx != -1 && !inTrench)
				    {
							if (doneTrench)
							{
								doneTrench = false; // Clear flag
								lasty = Ycentre + (int)(-xp.botl.y*pix_m100);
								y = Ycentre + (int)(-xp.botr.y*pix_m100);
							}

							// Only rightward steps are filled. lastx never decreases, so points
							// that step back to the left add no shading.
							if (x > lastx)
							{
				       
								xx[1] = lastx;
								xx[0] = lastx;
								xx[3] = x;
								xx[2] = x;
				       
								yy[0] = lasty;
								yy[1] = yy[2] = r.height;
								yy[3] = y;
				       
								g2d.fillPolygon(xx,yy,4);
							}
				    }
				    
				    if (!inTrench)
				    {
				    	if (x > lastx)
				    		lastx = x;
				    	
				    	lasty = y;
				   	}
				}
      }
				
      // The composite is reset to opaque so the points and markers are not drawn half transparent.
      g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
      g.setColor(Color.yellow);
      for (int i=0; i < size; i++)
      {
         // Point y values are added, so positive y plots below the centre. The marker arrows below
         // negate their y, so a positive marker y plots above.
         x = Xcentre + (int)(xp.points[i][0]*pix_m100);
         y = Ycentre + (int)(xp.points[i][1]*pix_m100);
         g.fillRect(x,y,2,2);
      }

      drawCompassRose(g,r.width-80,5,70,xp.gyro);
      
      // The oval's top edge is at Ycentre. For example, 12 inches is 0.3048 m, which is 15 px wide
      // at 50 px/m, with the left edge (int)(-7.62 + 0.5) = -7 px from the centre.
      tmpx = Xcentre + (int)(-(diameter*25.4/1000.0)/2.0*xpPixm + 0.5);
      g.setColor(Color.darkGray);
      // Draw the pipe
      g.fillOval(tmpx,Ycentre,(int)(diameter*25.4/1000.0*(double)xpPixm),(int)(diameter*25.4/1000.0*(double)xpPixm));
      
      
      if (xp.tl != null && xp.tr != null)
      {
	      // The tl/tr arrows are drawn only when at least one of them has a non-zero x.
	      if (xp.tl.x != 0 || xp.tr.x != 0)
	      {
	         drawArrow(g,Color.white,xp.tl.x,-xp.tl.y,false,Xcentre,Ycentre);
	         drawArrow(g,Color.white,xp.tr.x,-xp.tr.y,false,Xcentre,Ycentre);
	      }
			}

      if (xp.botl != null)
         drawArrow(g,Color.red,xp.botl.x,-xp.botl.y,true,Xcentre,Ycentre);
      if (xp.botr != null)
         drawArrow(g,Color.red,xp.botr.x,-xp.botr.y,true,Xcentre,Ycentre);
      
      if (xp.msbl != null)
         drawArrow(g,Color.green,xp.msbl.x,-xp.msbl.y,false,Xcentre,Ycentre);
      if (xp.msbr != null)
         drawArrow(g,Color.green,xp.msbr.x,-xp.msbr.y,false,Xcentre,Ycentre);

      // The DoB arrow sits on the centre line, dob centimetres above the top of the pipe.
      if (xp.dob != 0.0)
         drawArrow(g,Color.cyan,0.0,-xp.dob,false,Xcentre,Ycentre);

         // The image is drawn through getGraphics. paint redraws it after super.paint has
         // repainted the panels.
         xpCanvas.getGraphics().drawImage(offscreen,0,0,this);
   }


   /**
    * x and y are centimetre offsets from (xc,yc), converted with xpPixm/100 and rounded; for
    * example, 40 cm at 50 px/m is 20 px. With upDown true the tip is at the point, the head points
    * up and a 30 px shaft hangs below it. With upDown false the head points down and the shaft
    * rises above it. The second pair of head lines, 1 px away, thickens the head.
    */
   private void drawArrow(Graphics g, Color col,double x,double y,boolean upDown,int xc,int yc)
   {
      int xpix = (int)(xc + x*xpPixm/100.0+0.5);
      int ypix = (int)(yc + y*xpPixm/100.0+0.5);

      g.setColor(col);

      if (upDown)
      {
         g.drawLine(xpix-7,ypix+7,xpix,ypix);
         g.drawLine(xpix+7,ypix+7,xpix,ypix);
         g.drawLine(xpix-7,ypix+8,xpix,ypix+1);
         g.drawLine(xpix+7,ypix+8,xpix,ypix+1);
         g.drawLine(xpix,ypix+30,xpix,ypix);
      }
      else
      {
         g.drawLine(xpix-7,ypix-7,xpix,ypix);
         g.drawLine(xpix+7,ypix-7,xpix,ypix);
         g.drawLine(xpix-7,ypix-8,xpix,ypix-1);
         g.drawLine(xpix+7,ypix-8,xpix,ypix-1);
         g.drawLine(xpix,ypix-30,xpix,ypix);
      }
   }


   /**
    * Rebuilds the cached long section only when a cache key changed or the cache was dropped, then
    * copies it to lpCanvas and draws the selection line on top. Each profile is joined to the
    * previous one with lines for top of pipe, mean seabed, trench bottom and cover, plus optional
    * seabed shading.
    */
   private void drawLPpane()
   {
      Rectangle r = lpCanvas.getBounds();

      // KP in kilometres at the left edge of the canvas.
      double kp_off = first_kp + kpScroll.getValue()/1000.0;
      double diamM = diameter*25.4/1000.0;
      int yoff = depthScroll.getValue();
      // Reference row at 30% of the canvas height, from which every line is placed in top-of-pipe
      // mode.
      int yoffset = (int)(lpCanvas.getHeight()*0.3);
      int kp_pix,last_kp_pix=0;
      int top_pix=0,bop_pix=0,msb_pix=0,bot_pix=0,toc_pix=0;
      int last_top_pix=0,last_bop_pix=0,last_msb_pix=0,last_bot_pix=0,last_toc_pix=0;
      int c;
      int width,start;
      int ylp,xlp;
      int[] xx = new int[4],yy = new int[4];
      int size;
      int f;
      boolean pipe_valid = true,last_pipe_valid = true;
      String str;
      xprofile xp;
      if (r.width <= 0)
         return;
      
      // Zoom, datum, seabed shading, diameter and profile data are not keys, so the callers that
      // change them set offscreen to null.
      if (oldLPwidth != r.width || oldLPheight != r.height || offscreen == null || oldLPkp != kp_off || oldYoff != yoff)
      {
         offscreen = createImage(r.width,r.height);
         Graphics g = offscreen.getGraphics();
         Graphics2D g2d = (Graphics2D)g;

         for (int lp=0; lp < r.height; lp++)
         {
            // This gradient darkens by up to 100 levels, twice the cross-section's range.
            c = (int)(100.0*lp/(double)r.height);
            g.setColor(new Color(128-c,144-c,242-c));
            g.drawLine(0,lp,r.width,lp);
         }
         
         java.text.NumberFormat form = java.text.NumberFormat.getInstance();
         form.setMinimumFractionDigits(1);
         form.setMaximumFractionDigits(1);
         // Horizontal lines are drawn every metre, starting one metre down, each labelled with its
         // depth.
         for (ylp=lpYpixm; ylp < r.height; ylp+=lpYpixm)
         {
            if (normalBathy)
            	str = form.format(ylp/lpYpixm+yoff);
      	   else
      	   	str = form.format((double)(ylp-yoffset)/(double)lpYpixm-TOPm);
      	   	
            g.setColor(Color.lightGray);
            g.drawString(str,2,ylp-2);
            g.setColor(Color.gray);
            g.drawLine(0,ylp,r.width,ylp);
         }
         // Visible width in metres; for example, 1000 px at 6250 px/km is 160 m.
         width = (int)(1000.0*r.width/lpXpixm + 0.5);
         int gridSquare = dvCore.autoScale(kp_off*1000.0,kp_off*1000.0+(double)width,10);
         // start is the left-edge metre rounded to a multiple of gridSquare; for example, 10312 m
         // with a 25 m spacing gives (int)(412.48 + 0.5) × 25 = 10300.
         start = (int)(((kp_off*1000)/gridSquare)+0.5)*gridSquare;

         form.setMinimumFractionDigits(3);
         form.setMaximumFractionDigits(3);
         // The loop runs one spacing past each side, so rounding start never leaves an edge
         // without a KP line.
         for (xlp=start-gridSquare; xlp < start+width+gridSquare; xlp+=gridSquare)
         {
            kp_pix = (int)((xlp/1000.0-kp_off)*lpXpixm + 0.5);
            g.drawLine(kp_pix,0,kp_pix,r.height);
            g.drawString(form.format((double)xlp/1000.0),kp_pix+1,r.height-2);
         }

         // With no list or no profiles, the grid image is kept but nothing is copied to the canvas
         // and the cache keys are not recorded, so the next call rebuilds it.
         if (profiles[activeSet] == null)
            return;
      
         if (profiles[activeSet].getSize() == 0)
            return;
         
         // Profile 0 only seeds the previous-point values; the loop draws each later profile's
         // segment back to the one before it.
         xp = profiles[activeSet].getProfile(0);
         last_kp_pix = (int)((profiles[activeSet].getProfile(0).kp-kp_off)*lpXpixm + 0.5);
         if (!normalBathy)
         {
            // Top-of-pipe mode pins the top of pipe at yoffset + 150 px (3 m at 50 px/m). The
            // other lines are offset by their depth difference from top_depth, so a seabed 0.4 m
            // below top_depth is drawn 20 px lower.
            last_top_pix = yoffset+(int)(TOPm*lpYpixm + 0.5);
            last_bop_pix = yoffset+(int)((TOPm+diamM)*lpYpixm + 0.5);
            last_msb_pix = yoffset+(int)((TOPm+xp.msb-xp.top_depth)*lpYpixm + 0.5);
            last_bot_pix = yoffset+(int)((TOPm+xp.bott-xp.top_depth)*lpYpixm + 0.5);
            last_toc_pix = yoffset+(int)((TOPm-xp.dob/100.0)*lpYpixm + 0.5);
         }
         else
         {  // Normal bathy
            // Normal mode converts depth below yoff into pixels; for example, 45.2 m with yoff 40
            // is 260 px down.
            last_top_pix = (int)((xp.top_depth-yoff)*lpYpixm + 0.5);
            last_bop_pix = (int)((xp.top_depth+diamM-yoff)*lpYpixm + 0.5);
            last_msb_pix = (int)((xp.msb-yoff)*lpYpixm + 0.5);
            last_bot_pix = (int)((xp.bott-yoff)*lpYpixm + 0.5);
            last_toc_pix = (int)((-xp.dob/100.0+xp.top_depth-yoff)*lpYpixm + 0.5);
         }
         
   
         for (int lp=1; lp<profiles[activeSet].getSize(); lp++)
         {
            xp = profiles[activeSet].getProfile(lp);
            kp_pix = (int)((profiles[activeSet].getProfile(lp).kp-kp_off)*lpXpixm + 0.5);

            // A profile outside this band draws nothing and leaves the previous depth values
            // unchanged.
            if (kp_pix > -300 && kp_pix < r.width+300) // profile in view, with extra to catch diameter and off-screen track lines
            {
      	      if (!normalBathy)
					{
	               top_pix = yoffset+(int)(TOPm*lpYpixm + 0.5);
	               bop_pix = yoffset+(int)((TOPm+diamM)*lpYpixm + 0.5);
	               msb_pix = yoffset+(int)((TOPm+xp.msb-xp.top_depth)*lpYpixm + 0.5);
	               bot_pix = yoffset+(int)((TOPm+xp.bott-xp.top_depth)*lpYpixm + 0.5);
	               toc_pix = yoffset+(int)((TOPm-xp.dob/100.0)*lpYpixm + 0.5);
	            }
   	         else
   	         {  // Normal bathy
						top_pix = (int)((xp.top_depth-yoff)*lpYpixm + 0.5);
						bop_pix = (int)((xp.top_depth+diamM-yoff)*lpYpixm + 0.5);
						msb_pix = (int)((xp.msb-yoff)*lpYpixm + 0.5);
						bot_pix = (int)((xp.bott-yoff)*lpYpixm + 0.5);
						toc_pix = (int)((-xp.dob/100.0+xp.top_depth-yoff)*lpYpixm + 0.5);
				   }
            
	            last_pipe_valid = pipe_valid;
	            pipe_valid = true;
	            // A top_depth of exactly 0 marks a profile with no pipe. The pipe band needs both
	            // ends valid, while the seabed, trench and cover lines are drawn regardless.
	            if (xp.top_depth == 0.0)
	               pipe_valid = false;


               // 500 px is 80 m at the initial 6.25 px per metre, but it covers more metres as the
               // view zooms out.
               if (Math.abs(kp_pix-last_kp_pix) < 500) // don't join profiles that are far apart
               {
                  if (pipe_valid && last_pipe_valid)
                  {
                     // The band is shaded from grey 220 at the top of the pipe to about 40 at the
                     // bottom, using the current profile's pipe thickness in pixels.
                     size = bop_pix - top_pix;
                     for (f=0; f < size; f++)
                     {
                        c = 220-(int)(180.0*f/(double)size);
                        g.setColor(new Color(c,c,c));
                        g.drawLine(last_kp_pix,f+last_top_pix,kp_pix,f+top_pix);
                     }
                  }
      
                  if (pipe_valid)
                  {
                  // Pipe sides
                     g.setColor(Color.yellow);
                     // The yellow vertical at the previous profile's KP marks the pipe's thickness
                     // there.
                     g.drawLine(last_kp_pix,last_top_pix,last_kp_pix,last_bop_pix-1);
                  }
                  // Sea bed
                  g.setColor(Color.green);
                  g.drawLine(last_kp_pix,last_msb_pix,kp_pix,msb_pix);
                  g.setColor(Color.red);
                  g.drawLine(last_kp_pix,last_bot_pix,kp_pix,bot_pix);
                  g.setColor(Color.cyan);
                  g.drawLine(last_kp_pix,last_toc_pix,kp_pix,toc_pix);
                  // Seabed colour
                  if (seabedChk.isSelected())
                  {
                     // The polygon runs from the trench line down to the canvas bottom and is
                     // filled half transparent, after which the composite is restored to opaque.
                     xx[1] = last_kp_pix;
                     xx[0] = last_kp_pix;
                     xx[3] = kp_pix;
                     xx[2] = kp_pix;
                     yy[0] = last_bot_pix;
                     yy[1] = yy[2] = r.height;
                     yy[3] = bot_pix;
                     g2d.setColor(seabed);
                     g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
                     g2d.fillPolygon(xx,yy,4);
                     g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                  }
               }
               last_kp_pix = kp_pix;
               last_top_pix = top_pix;
               last_bop_pix = bop_pix;
               last_msb_pix = msb_pix;
               last_bot_pix = bot_pix;
               last_toc_pix = toc_pix;
            }
            // last_kp_pix is updated even for profiles out of view, so the 500 px gap test always
            // compares neighbouring profiles.
            last_kp_pix = kp_pix;
         }
   
         g.setFont(bigFont);
         g.setColor(Color.cyan);
         g.drawString("ToC",r.width-55,45);
         g.setColor(Color.green);
         g.drawString("MSB",r.width-55,30);
         g.setColor(Color.red);
         g.drawString("Trench",r.width-55,15);
         g.setFont(normalFont);
      }
      // The cached image is copied to the canvas on every call, whether or not it was rebuilt.
      lpCanvas.getGraphics().drawImage(offscreen,0,0,this);
      
      // The selection line is drawn outside the cache, so selecting a profile already in view
      // needs no rebuild.
      if (snapped != -1)
      {
         Graphics g = lpCanvas.getGraphics();
         g.setColor(Color.yellow);
         kp_pix = (int)((profiles[activeSet].getProfile(snapped).kp-kp_off)*lpXpixm + 0.5);
         if (kp_pix > 0 && kp_pix < r.width)
            g.drawLine(kp_pix,0,kp_pix,r.height);
      }

      // Recording the keys lets later calls with the same view reuse the image.
      oldLPwidth = r.width;
      oldLPheight = r.height;
      oldLPkp = kp_off;
      oldYoff = yoff;
   }


   public void paint(Graphics g)
   {
      // super.paint repaints the child panels first, then both panes are drawn over them.
      super.paint(g);
      drawXPpane();
      drawLPpane();
   }


   /**
    * Renders the profile at kp on white at 100 px/m, independent of both canvases. It blocks the
    * caller while a load thread runs, polling every 500 ms. Returns null when createImage gives no
    * image, when nothing is selected, or when no profile matches kp.
    */
   public java.awt.Image makeShadedRelief(double kp, int width, int height)
   {
      int SRxpPixm = 100; // Scale used for shaded relief
      // For example, 450 px high gives 4 whole metres, or 400 px, so yoff is 25.
      int yoff = (height - (height/SRxpPixm)*SRxpPixm)/2; // centre in y direction

      int i,x,y,xlp,ylp;
      java.awt.Font font;

      if (loadThreadRunning)
      {
         do
         {
            try {Thread.sleep(500);} catch (Exception e) {}
         } while(loadThreadRunning);
      }

      // Component.createImage returns null while the frame is not displayable.
      Image img = createImage(width,height);
      
      if (img != null)
      {
         // The snapped test runs before kp is looked up, so a viewer with no selection returns
         // null for any kp.
         if (snapped == -1) // No xp found in selected directory?
         {
            return null;
         }
         else
         {
            Graphics g = img.getGraphics();
            g.setColor(Color.white);
            g.fillRect(0,0,width,height);
            g.setColor(Color.gray);
            for (xlp=0; xlp < width/2; xlp+=SRxpPixm)
            {
               g.drawLine(width/2+xlp,0,width/2+xlp,height);
               g.drawLine(width/2-xlp,0,width/2-xlp,height);
            }
            for (ylp=0; ylp < height; ylp+=SRxpPixm)
            {
               g.drawLine(0,ylp+yoff,width,ylp+yoff);
            }
            
      
            java.text.NumberFormat form = java.text.NumberFormat.getInstance();
            // KP, ToP and DoB are all labelled with three decimals, DoB converted from centimetres
            // to metres.
            form.setMinimumFractionDigits(3);
            form.setMaximumFractionDigits(3);
      
            int profileIndex = profiles[activeSet].getByKP(kp);
            if (profileIndex == -1)
               return null;
            
            xprofile xp = profiles[activeSet].getProfile(profileIndex);
            if (xp == null)
               return null;
      
            double pix_m100 = (double)SRxpPixm/100.0;
            int Xcentre = width/2;
            int Ycentre = height/2;
            
            int size = 0;
            if (xp.points != null)
               size = xp.points.length;
            
            g.setColor(Color.black);
            for (i=0; i < size; i++)
            {
               x = Xcentre + (int)(xp.points[i][0]*pix_m100);
               y = Ycentre + (int)(xp.points[i][1]*pix_m100);
               g.fillRect(x,y,2,2);
            }

            font = g.getFont();
            g.setFont(font.deriveFont(Font.BOLD,(float)16.0));
            String str = "KP  "+form.format(xp.kp);
            g.drawString(str,5,15);
            str = "TOP "+form.format(xp.top_depth)+"m";
            g.drawString(str,5,33);
            str = "DoB "+form.format(xp.dob/100.0)+"m";
            g.drawString(str,5,51);


            // At this scale a 12 inch pipe is 30 px across, with its top at the image's vertical
            // centre.
            int tmpx = Xcentre + (int)(-(diameter*25.4/1000.0)/2.0*SRxpPixm + 0.5);
            // Draw the pipe
            g.setColor(Color.lightGray);
            g.fillOval(tmpx,Ycentre,(int)(diameter*25.4/1000.0*SRxpPixm),(int)(diameter*25.4/1000.0*SRxpPixm));
            g.setColor(Color.black);
            g.drawOval(tmpx,Ycentre,(int)(diameter*25.4/1000.0*SRxpPixm),(int)(diameter*25.4/1000.0*SRxpPixm));
            
            // drawArrow reads xpPixm, so it is swapped to the relief scale for the arrows and then
            // restored.
            int oldXPpixm = xpPixm;
            xpPixm = SRxpPixm;
            if (xp.botl != null)
               drawArrow(g,Color.red,xp.botl.x,-xp.botl.y,true,Xcentre,Ycentre);
            if (xp.botr != null)
               drawArrow(g,Color.red,xp.botr.x,-xp.botr.y,true,Xcentre,Ycentre);
            if (xp.msbl != null)
               drawArrow(g,Color.green,xp.msbl.x,-xp.msbl.y,false,Xcentre,Ycentre);
            if (xp.msbr != null)
               drawArrow(g,Color.green,xp.msbr.x,-xp.msbr.y,false,Xcentre,Ycentre);
            if (xp.dob != 0.0)
               drawArrow(g,Color.cyan,0.0,-xp.dob,false,Xcentre,Ycentre);
            xpPixm = oldXPpixm;
         }  
      }
      else
         return null;
      
      return img;
   }
   
   
   /**
    * Scans the active list in KP order and writes start and end events for runs of shallow burial,
    * exposure and spans to fl. A run ends at the first profile that no longer meets its test, and
    * that profile supplies the end event and the run length. A run still open at the last profile
    * produces no events. Any exception, including a profile with no trench bottom markers, is
    * logged and reported as a write error.
    */
   private void generateEvents(File fl,double shallow)
   {      
      
      try
      {
         event evt;
         eventList elist = new eventList();
         xprofile xp,xps;
         double BoT,span;
         int stExposure = -1;
         int stSpan = -1;
         int stShallow = -1;
         double minDoB = 999.0;
         double maxSpanHgt = 999.0;
         float length;
   
         // Sort out filename and directory
         elist.setDirectory(fl.getParent()+"\\");
         elist.setFilename(fl.getName());
         
         // Converts the limit from metres to centimetres to match dob; 1.0 becomes 100.
         shallow *= 100.0;
         for (int lp=0; lp < profiles[activeSet].getSize();lp++)
         {
            xp = profiles[activeSet].getProfile(lp);
            // BoT is the mean trench bottom y, and span adds the diameter in centimetres to it.
            // For example, with 12 inches (30.48 cm) and bottoms at -40 and -36, BoT is -38, which
            // counts as exposed, and span is -7.52, which counts as a span of 7.52 cm.
            BoT = (xp.botl.y+xp.botr.y)/2.0;
            span = diameter*25.4/10.0+(xp.botl.y+xp.botr.y)/2.0;

            // dob of 900 cm or more forces both values to 900, so such a profile starts no
            // exposure or span run and ends any open one.
            if (xp.dob >= 900)
               BoT = span = 900;
            
            // Example: a run starting at KP 5.100 and ending at the first deeper profile at 5.106
            // is 6 m long, which produces two events.
            if (xp.dob < shallow)
            {
               if (xp.dob < minDoB)
                  minDoB = xp.dob;
               
               if (stShallow == -1)
               {
                  stShallow = lp;
                  minDoB = xp.dob;
               }
            }
            else
            {
               if (stShallow != -1)
               {
                  xps = profiles[activeSet].getProfile(stShallow);
                  length = (float)((xp.kp-xps.kp)*1000.0);
                  // A run shorter than 4 m is discarded without events, and its minimum DoB
                  // carries into the next run's comparison.
                  if (length >= 4)  // if shallow for less than 4 m, skip
                  {
                     evt = eventFromXP(xps);
                     evt.code = new ecode("10","7","1");
                     evt.dimx = length;
                     // The minimum DoB is reported as whole centimetres.
                     evt.comments = "Minimum DoB "+((int)minDoB) + "cm";
                     elist.events.add(evt);
                     
                     evt = eventFromXP(xp);
                     evt.code = new ecode("10","7","2");
                     evt.comments = "Minimum DoB "+((int)minDoB) + "cm";
                     evt.dimx = length;
                     elist.events.add(evt);
                     minDoB = 999;
                  }
                  stShallow = -1;
               }
            }
 
            // exposed
            if (BoT < 0.0)
            {
               // Only the first negative BoT marks where the run starts; later ones just continue
               // it.
               if (stExposure == -1)  // set start
                  stExposure = lp;
            }
            else
            {
               if (stExposure != -1)  // set end
               {
                  xps = profiles[activeSet].getProfile(stExposure);
                  length = (float)((xp.kp-xps.kp)*1000.0);
                  evt = eventFromXP(xps);
                  evt.code = new ecode("7","1","-1");
                  evt.dimx = length;
                  elist.events.add(evt);
                  evt = eventFromXP(xp);
                  evt.code = new ecode("7","2","-1");
                  evt.dimx = length;
                  elist.events.add(evt);
                  stExposure = -1;
               }
            }
            
            // span too big
            if (span < 0)
            {
               // A new run resets maxSpanHgt to its first |span|, so the initial 999 never reaches
               // an event.
               if (Math.abs(span) > maxSpanHgt)
                  maxSpanHgt = Math.abs(span);
               if (stSpan == -1)
               {  // set start
                  stSpan = lp;
                  maxSpanHgt = Math.abs(span);
               }
            }
            else
            {
               if (stSpan != -1)  // set end
               {
                  xps = profiles[activeSet].getProfile(stSpan);
                  length = (float)((xp.kp-xps.kp)*1000.0);
                  evt = eventFromXP(xps);
                  evt.code = new ecode("8","1","-1");
                  evt.spanLength = length;
                  evt.dimx = length;
                  // Span height is converted from centimetres to metres for the event field, while
                  // the comment keeps centimetres.
                  evt.spanHeight = (float)(maxSpanHgt/100.0);
                  evt.comments = "Span height "+ ((int)maxSpanHgt) + "cm";
                  elist.events.add(evt);
                  evt = eventFromXP(xp);
                  evt.code = new ecode("8","2","-1");
                  evt.spanLength = length;
                  evt.dimx = length;
                  evt.spanHeight = (float)(maxSpanHgt/100.0);
                  evt.comments = "Span height "+ ((int)maxSpanHgt) + "cm";
                  elist.events.add(evt);
                  maxSpanHgt = 999.0;
                  stSpan = -1;
               }
            }
         }
            
         // The file is only saved when at least one event was made, but the count is shown either
         // way.
         if (elist.events.size() > 0) 
            elist.save();

         JOptionPane.showMessageDialog(null, "Made "+elist.events.size()+" events.", "Profile Viewer", JOptionPane.INFORMATION_MESSAGE);
      }
      catch (Exception e)
      {
         dvCore.logger.severe("Error writing event file");
         JOptionPane.showMessageDialog(null, "Error writing event file", "Profile Viewer", JOptionPane.ERROR_MESSAGE);
      }
   }


   /**
    * Returns -999 when the active list does not exist, either before a load or after the window
    * closes.
    */
   public double getMinKP()
   {
      if (profiles[activeSet] == null)
         return -999.0;
      
      return profiles[activeSet].getMinKP();
   }
      

   /**
    * Builds a bare event at the profile's position, timestamped now, with top of pipe depth as
    * bathy and DoB converted to metres; callers set the code and dimensions.
    */
   private event eventFromXP(xprofile xp)
   {
      event evt= new event();
      evt.dateTime = new Date();
      evt.e = xp.e;
      evt.n = xp.n;
      evt.bathy = (float)xp.top_depth;
      evt.kp = (float)xp.kp;
      evt.dob = (float)(xp.dob/100.0);
      
      return evt;
   }

   
   /**
    * Returns -999 when the active list does not exist.
    */
   public double getMaxKP()
   {
      if (profiles[activeSet] == null)
         return -999.0;
      
      return profiles[activeSet].getMaxKP();
   }

   
   /**
    * Frees the active list and clears its slot before disposing, so getMinKP and getMaxKP then
    * return -999.
    */
   private void exitForm( WindowEvent evt)
   {
      profiles[activeSet].freeResources();
      profiles[activeSet]=null;
      dispose();
   }


	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Any property change on the split pane sets the flag, not just a divider move; the redraw
		// happens on the next mouse move.
		if (evt.getSource() == splitPane)
		{
			splitMoved = true;
			return;
		}
	}
}
