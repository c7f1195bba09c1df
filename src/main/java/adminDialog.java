/*
 * Modal admin dialog that lays out two columns of buttons and, in actionPerformed, usually closes
 * itself and hands off to one import, setup or maintenance task for the current asset. Several
 * tasks run here: spreadsheet readers fetch row cells as text through getCellStrH or getCellStrX,
 * build event and anomaly records, and save them through eventList and anomList. Other handlers
 * copy directory trees, copy library files into the running JRE or refresh video durations. The
 * spreadsheet readers share the evaluator field, which each must set from its own workbook before
 * reading cells. findEventList and findAnomDB cache lists in the events and anomDBs fields, which
 * a caller must create first. After most imports the file list is reloaded and mainScr's tables
 * are repopulated.
 */
import data.anomList;
import data.anomaly;
import data.clut;
import data.dataFile;
import data.dataFileList;
import data.document;
import data.documentList;
import data.eCodes;
import data.ecode;
import data.event;
import data.eventList;
import data.videoFile;
import data.videoList;
import data.xprofileList;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import utils.dvCore;
import utils.prefs;
import utils.sqlSetupDialog;

/**
 * Every button registers this object as its listener, and actionPerformed tells them apart by
 * comparing the event source.
 */
public class adminDialog extends JDialog implements ActionListener
{
   private JButton okBtn,cancelBtn;
   private JButton asciiBtn,dbDelBtn,premierBtn;
   private JButton transcodeBtn,java3dBtn;
   private JButton videoBtn,dbsetupBtn,mbeamloadBtn,newAssetBtn,structYearBtn;
   private JButton xp5ptBtn,docsBtn,htmlBtn,driveLetterBtn,videoDurBtn,coabisBtn,importDataBtn;
   private JButton wizardBtn,mbeamGridBtn,exifBtn;
   private JButton dtsBtn,dxfBtn,droneBtn;

   /**
    * leftPanel and rightPanel each hold one column of task buttons; btnsPanel holds OK and Cancel
    * on the bottom row.
    */
   private JPanel leftPanel,rightPanel,btnsPanel;

   /**
    * Asset name handed to every importer, dialog and eventList or anomList created from here.
    */
   private String asset="";
   private mainScreen mainScr=null;

   /**
    * Formula evaluator shared with getCellStrH and getCellStrX; each workbook reader replaces it
    * with one built from its own workbook before reading any cell.
    */
   private FormulaEvaluator evaluator;
   /**
    * Static, so the last chosen multi-file import path survives across instances of this dialog
    * for the life of the JVM.
    */
   private static String lastPath="";
   /**
    * Cache of anomaly lists keyed by year and survey type, searched and extended by findAnomDB;
    * null until a handler creates it.
    */
   private Vector<anomList> anomDBs;
   /**
    * Cache of event lists keyed by filename, searched and extended by findEventList; null until a
    * handler creates it.
    */
   private Vector<eventList> events;

//----------------------------------------------------------------------------
public adminDialog(String asst,mainScreen mScreen)
{
  // One GridBagLayout instance serves the dialog and all three panels; this works because
  // setConstraints stores a copy of the constraints for each component.
  GridBagLayout gridBag=new GridBagLayout();
  GridBagConstraints c = new GridBagConstraints();

  setLayout(gridBag);
  setResizable(true);
  setModal(true);
  this.setTitle("DataVerse Admin");
  this.setSize(600,430);
  this.setLocation(300,250);
  Insets margin=new Insets(0,0,0,0);
  asset=asst;
  mainScr=mScreen;

  // Base constraints: every task button fills its cell, and gridwidth REMAINDER ends the row after
  // it, so each panel stacks its buttons in a single column.
  c.weightx = 1.0;
  c.weighty = 1.0;
  c.fill = GridBagConstraints.BOTH;
  c.gridwidth=GridBagConstraints.REMAINDER;
  c.gridheight=1;

  leftPanel=new JPanel();
  leftPanel.setLayout(gridBag);
  rightPanel=new JPanel();
  rightPanel.setLayout(gridBag);
  btnsPanel=new JPanel();
  btnsPanel.setLayout(gridBag);

  // Buttons are added alternately to leftPanel and rightPanel, which keeps the two columns close
  // to equal length.
  videoBtn=new JButton("Video setup and import");
  videoBtn.addActionListener(this);
  gridBag.setConstraints(videoBtn,c);
  leftPanel.add(videoBtn);

  videoDurBtn=new JButton("Update video durations");
  videoDurBtn.addActionListener(this);
  gridBag.setConstraints(videoDurBtn,c);
  rightPanel.add(videoDurBtn);

  wizardBtn=new JButton("Data import wizard");
  wizardBtn.addActionListener(this);
  gridBag.setConstraints(wizardBtn,c);
  leftPanel.add(wizardBtn);

  asciiBtn=new JButton("ASCII Import");
  asciiBtn.addActionListener(this);
  gridBag.setConstraints(asciiBtn,c);
  rightPanel.add(asciiBtn);

  mbeamloadBtn=new JButton("Import Multibeam");
  mbeamloadBtn.addActionListener(this);
  gridBag.setConstraints(mbeamloadBtn,c);
  leftPanel.add(mbeamloadBtn);

  dbDelBtn=new JButton("Delete SQL Multibeam");
  dbDelBtn.addActionListener(this);
  gridBag.setConstraints(dbDelBtn,c);
  rightPanel.add(dbDelBtn);

  mbeamGridBtn=new JButton("Grid Multibeam");
  mbeamGridBtn.addActionListener(this);
  gridBag.setConstraints(mbeamGridBtn,c);
  leftPanel.add(mbeamGridBtn);

  dbsetupBtn=new JButton("SQL Database Setup");
  dbsetupBtn.addActionListener(this);
  gridBag.setConstraints(dbsetupBtn,c);
  rightPanel.add(dbsetupBtn);

  xp5ptBtn=new JButton("Import 5pt cross profiles");
  xp5ptBtn.addActionListener(this);
  gridBag.setConstraints(xp5ptBtn,c);
  leftPanel.add(xp5ptBtn);

  importDataBtn=new JButton("Import DataVerse directory");
  importDataBtn.addActionListener(this);
  gridBag.setConstraints(importDataBtn,c);
  rightPanel.add(importDataBtn);

  dtsBtn=new JButton("Import DTS");
  dtsBtn.addActionListener(this);
  gridBag.setConstraints(dtsBtn,c);
  leftPanel.add(dtsBtn);

  exifBtn=new JButton("Import EXIF JPEGs");
  exifBtn.addActionListener(this);
  gridBag.setConstraints(exifBtn,c);
  rightPanel.add(exifBtn);

  transcodeBtn=new JButton("Transcode Video");
  transcodeBtn.addActionListener(this);
  gridBag.setConstraints(transcodeBtn,c);
  leftPanel.add(transcodeBtn);

  driveLetterBtn=new JButton("Change USB drive letters");
  driveLetterBtn.addActionListener(this);
  gridBag.setConstraints(driveLetterBtn,c);
  rightPanel.add(driveLetterBtn);

  newAssetBtn=new JButton("Create New Asset");
  newAssetBtn.addActionListener(this);
  gridBag.setConstraints(newAssetBtn,c);
  leftPanel.add(newAssetBtn);

  structYearBtn=new JButton("Structures Year End");
  structYearBtn.addActionListener(this);
  gridBag.setConstraints(structYearBtn,c);
  rightPanel.add(structYearBtn);

  coabisBtn=new JButton("Coabis Import");
  coabisBtn.addActionListener(this);
  gridBag.setConstraints(coabisBtn,c);
  leftPanel.add(coabisBtn);

  java3dBtn=new JButton("Install Java3D locally");
  java3dBtn.addActionListener(this);
  gridBag.setConstraints(java3dBtn,c);
  rightPanel.add(java3dBtn);

  docsBtn=new JButton("Document & image import");
  docsBtn.addActionListener(this);
  gridBag.setConstraints(docsBtn,c);
  leftPanel.add(docsBtn);

  premierBtn=new JButton("Premier Oil Import");
  premierBtn.addActionListener(this);
  gridBag.setConstraints(premierBtn,c);

  htmlBtn=new JButton("DataVerse App Import");
  htmlBtn.addActionListener(this);
  gridBag.setConstraints(htmlBtn,c);
  rightPanel.add(htmlBtn);

  dxfBtn=new JButton("DXF import");
  dxfBtn.addActionListener(this);
  gridBag.setConstraints(dxfBtn,c);
  leftPanel.add(dxfBtn);

  droneBtn=new JButton("Drone Import");
  droneBtn.addActionListener(this);
  gridBag.setConstraints(droneBtn,c);
  rightPanel.add(droneBtn);
 
//LHS panel  
  JLabel filler=new JLabel(" ");
  // Top row is filler, left panel, spacer, right panel, spacer. Its weighty of 1000 against the
  // button row's 1 gives this row nearly all spare height.
  c.weighty=1000;
  c.gridwidth=1;
  c.gridheight=1;
  gridBag.setConstraints(filler,c);
  add(filler);
 
  c.insets=new Insets(10,10,10,10);
  gridBag.setConstraints(leftPanel,c);
  add(leftPanel);

  JLabel leftSpacer=new JLabel("");
  gridBag.setConstraints(leftSpacer,c);
  add(leftSpacer);

//RHS panel
  c.insets=new Insets(10,10,10,10);
  gridBag.setConstraints(rightPanel,c);
  add(rightPanel);

  JLabel rightSpacer=new JLabel("");
  // REMAINDER on the last spacer closes the top row, so btnsPanel starts a new row below it.
  c.gridwidth=GridBagConstraints.REMAINDER;
  gridBag.setConstraints(rightSpacer,c);
  add(rightSpacer);


//button panel
  okBtn=new JButton("  OK  ");
  // The shared constraints still carry the top row's weight and insets, so each value is reset
  // before the OK button is placed.
  c.weighty=1;
  c.gridwidth=1;
  c.insets=new Insets(2,2,2,2);
  c.gridheight=GridBagConstraints.REMAINDER;
  gridBag.setConstraints(okBtn,c);
  okBtn.setMargin(margin);
  okBtn.addActionListener(this);
  btnsPanel.add(okBtn);

  cancelBtn=new JButton("Cancel");
  // REMAINDER makes Cancel end the row inside btnsPanel, beside OK.
  c.gridwidth=GridBagConstraints.REMAINDER;
  gridBag.setConstraints(cancelBtn,c);
  cancelBtn.setMargin(margin);
  cancelBtn.addActionListener(this);
  btnsPanel.add(cancelBtn);
  c.gridwidth=GridBagConstraints.REMAINDER;
  c.gridheight=GridBagConstraints.REMAINDER;
  // gridheight REMAINDER places btnsPanel as the last row of the dialog.
  gridBag.setConstraints(btnsPanel,c);
  add(btnsPanel);
}
//----------------------------------------------------------------------------
public void actionPerformed(ActionEvent evt)
{
  // Each source test stands alone with no else. Only the branch for the clicked button does work,
  // and most branches hide and dispose this dialog before opening the next window.
  if(evt.getSource()==cancelBtn)
  {
    setVisible(false);
    dispose();
    return;
  }

  if(evt.getSource()==okBtn)
  {
    setVisible(false);
    dispose();
    return;
  }

  // The wizard gets mainScr as well as the asset name.
  if(evt.getSource()==wizardBtn)
  {
    setVisible(false);
    dispose();
    importWizard iw=new importWizard(asset,mainScr);
    iw.setVisible(true);
  }

  if(evt.getSource()==mbeamloadBtn)
  {
    setVisible(false);
    dispose();
    multibeamImportDialog mbd=new multibeamImportDialog(asset,mainScr);
    mbd.setVisible(true);
  }

  if(evt.getSource()==dbDelBtn)
  {
    setVisible(false);
    dispose();
    mbeamDeleteDialog mdd=new mbeamDeleteDialog(asset);
    mdd.setVisible(true);
  }

  if(evt.getSource()==mbeamGridBtn)
  {
    setVisible(false);
    dispose();
    mbeamGridDialog mgd=new mbeamGridDialog(asset);
    mgd.setVisible(true);
  }

  // callAsciiImport runs after dispose and opens its own file chooser and import dialog.
  if(evt.getSource()==asciiBtn)
  {
    setVisible(false);
    dispose();
    callAsciiImport();
  }

  if(evt.getSource()==dtsBtn)
  {
    setVisible(false);
    dispose();

    dtsImportDialog dtd=new dtsImportDialog(asset,mainScr);
    dtd.show();
  }

  // Durations are updated before the dialog is disposed, so the result messages use this dialog as
  // their parent.
  if(evt.getSource()==videoDurBtn)
  {
    updateVideoDurations();
    setVisible(false);
    dispose();
  }

  if(evt.getSource()==premierBtn)
  {
    setVisible(false);
    dispose();

    JFileChooser jfc=new JFileChooser(prefs.lastLoadPath);
    jfc.setDialogTitle("Select import file");
    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

    int retVal=jfc.showOpenDialog(null);
    if(retVal!=JFileChooser.APPROVE_OPTION) return;
    File fl=jfc.getSelectedFile();
    if(fl==null) return;
  }

  if(evt.getSource()==dxfBtn)
  {
    setVisible(false);
    dispose();

    importDXF();
  }

  if(evt.getSource()==coabisBtn)
  {
    setVisible(false);
    dispose();

    // Multi-file spreadsheet import: each chosen workbook becomes one event file.
    JFileChooser jfc=new JFileChooser(prefs.lastLoadPath);
    jfc.setDialogTitle("Select Coabis import file");
    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    jfc.setMultiSelectionEnabled(true);
    // A remembered path longer than one character becomes the start directory. It holds the first
    // file chosen in the previous run.
    if(lastPath.length()>1) jfc.setCurrentDirectory(new File(lastPath));
    int retVal=jfc.showOpenDialog(null);
    if(retVal!=JFileChooser.APPROVE_OPTION) return;
    File []fl=jfc.getSelectedFiles();
    if(fl==null) return;
    // Only the first selected file's path is kept for the next run.
    lastPath=fl[0].getPath();

    // The caches are replaced for each batch, so lists from an earlier batch are not reused.
    anomDBs=new Vector<anomList>();
    events=new Vector<eventList>();
    for(int lp=0;lp<fl.length;lp++)
    {
      // Each file is processed independently. A failing file shows its own error and does not stop
      // the loop.
      ChrysaorImport(fl[lp]);
    }

    // The count shown is the number of files selected, whether or not each one saved.
    JOptionPane.showMessageDialog(this,"Made "+fl.length+" event files.","Coabis Import",JOptionPane.INFORMATION_MESSAGE);
  }

  if(evt.getSource()==xp5ptBtn)
  {
    setVisible(false);
    dispose();

    import5ptXP();
  }

  if(evt.getSource()==dbsetupBtn)
  {
    setVisible(false);
    dispose();

    sqlSetupDialog sqd=new sqlSetupDialog();
    sqd.setVisible(true);
  }

  if(evt.getSource()==newAssetBtn)
  {
    // A null reply means the prompt was cancelled. An empty name is still passed on after
    // trimming.
    String str=JOptionPane.showInputDialog(this,"Asset name (don't make it too long and try to avoid spaces) ","Create New Asset",JOptionPane.INFORMATION_MESSAGE);
    if(str==null) return;

    // Date.getYear counts from 1900, so adding 1900 gives the full current year used in each
    // directory path.
    int year=new Date().getYear()+1900;
    str=str.trim();

    // One getDirectory call per file type for the new asset and current year, each passing true as
    // the last argument; only IMAGE is given a subfolder name.
    dvCore.getDirectory(str,dvCore.filetypes.EVENT,year,null,true);
    dvCore.getDirectory(str,dvCore.filetypes.KPZ,year,null,true);
    dvCore.getDirectory(str,dvCore.filetypes.IMAGE,year,"GVI",true);
    dvCore.getDirectory(str,dvCore.filetypes.XPS,year,null,true);
    dvCore.getDirectory(str,dvCore.filetypes.QC,year,null,true);
    dvCore.getDirectory(str,dvCore.filetypes.DRAWING,year,null,true);
    dvCore.getDirectory(str,dvCore.filetypes.REPORT,year,null,true);
    dvCore.getDirectory(str,dvCore.filetypes.WORKSCOPE,year,null,true);
    dvCore.getDirectory(str,dvCore.filetypes.GEOTIFF,year,null,true);
    dvCore.getDirectory(str,dvCore.filetypes.DTS,year,null,true);

    // Asset names are reloaded so the new asset can be selected, then the current asset is applied
    // again.
    mainScr.getAssetNames();
  
    mainScr.setAsset();
  }

  if(evt.getSource()==structYearBtn)
  {
    JOptionPane.showMessageDialog(this,"Not yet implemented.","DataVerse",JOptionPane.WARNING_MESSAGE);
  }

  // This button runs the HTTP session sequence in appImport; the dialog stays open.
  if(evt.getSource()==htmlBtn)
  {
    appImport();
  }

  if(evt.getSource()==docsBtn)
  {
    setVisible(false);
    dispose();


    // The docs dialog is centred on screen because this dialog is already disposed.
    docsImportDialog did=new docsImportDialog(asset);
    did.setLocationRelativeTo(null);
    did.setVisible(true);

    // The document index and all panes are refreshed after the import dialog's setVisible call
    // returns.
    mainScr.loadDocumentIndex();
    mainScr.populateDataTables(mainScreen.paneType.All);
    return;
  }

  if(evt.getSource()==driveLetterBtn)
  {
    setVisible(false);
    dispose();

    driveLetterDialog dld=new driveLetterDialog(asset);
    dld.setLocationRelativeTo(null);
    dld.setVisible(true);

    return;
  }

  if(evt.getSource()==videoBtn)
  {
    setVisible(false);
    dispose();


//set vsoft defaults
     vsDialog.isDefault=prefs.isDefault;
     // Stored preferences are copied into vsDialog's static fields first, and those fields then
     // seed the video configuration dialog.
     vsDialog.vsoftPort=prefs.vsoftPort;
     vsDialog.ipStr=prefs.ipStr;
     vsDialog.doHD=prefs.doHD;
     
     videoConfigDialog vid=new videoConfigDialog(asset,vsDialog.ipStr,vsDialog.vsoftPort,vsDialog.isDefault,vsDialog.doHD);
     vid.setLocationRelativeTo(null);
     vid.setVisible(true);

//reload file list
    dataFileList.files.loadAsset(asset,null,false,true);
    // The file list was reloaded just above, so the refreshed tables show any video files the
    // configuration step added.
    mainScr.populateDataTables(mainScreen.paneType.All);
    return;
  }

  if(evt.getSource()==transcodeBtn)
  {
    setVisible(false);
    dispose();

    transcodeDialog td=new transcodeDialog();
    td.setLocationRelativeTo(null);
    td.setVisible(true);
   }

  if(evt.getSource()==importDataBtn)
  {
    setVisible(false);
    dispose();

    // The dialog's overwrite choice is passed to importDataVerseDir and controls whether existing
    // files are replaced.
    directorySelectDialog dsd=new directorySelectDialog("Import a complete DataVerse data set into this set for ALL assets.");
    dsd.setLocationRelativeTo(null);
    dsd.setVisible(true);

    // Asset names are reloaded only when OK was pressed, because the copy may have added new asset
    // directories.
    if(dsd.okPressed())
    {
      importDataVerseDir(dsd.getDirName(),dsd.getOverwrite());

      mainScr.getAssetNames();
      mainScr.setAsset();
    }
  }

  if(evt.getSource()==droneBtn)
  {
    setVisible(false);
    dispose();

    // Falls back to the program base directory when no load path has been saved yet.
    if(prefs.lastLoadPath==null) prefs.lastLoadPath=dvCore.codebase;
    JFileChooser jfc=new JFileChooser(prefs.lastLoadPath);
    jfc.setDialogTitle("Select drone files");
    jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
    jfc.setMultiSelectionEnabled(true);
    int retVal=jfc.showOpenDialog(null);
    if(retVal!=JFileChooser.APPROVE_OPTION) return;
    File []fl=jfc.getSelectedFiles();
    if(fl==null) return;

    // The first selected file's path is saved to preferences as the next starting location.
    prefs.lastLoadPath=fl[0].getPath();
    prefs.savePreferences();

    for(int lp=0;lp<fl.length;lp++)
    {
      // Files the drone check rejects get an error message, and the loop moves on to the next
      // file.
      if(dvCore.isDroneFile(fl[lp]))
      {
        long startMS;

//get creation time
        try
        {
         // The file's creation time seeds the dialog's start time. If the attributes can't be
         // read, the catch uses the current time instead.
         FileTime ft=Files.readAttributes(fl[lp].toPath(),java.nio.file.attribute.BasicFileAttributes.class).creationTime();

          startMS=ft.toMillis();

        } catch(IOException e){Date now=new Date();startMS=now.getTime();}

        importDroneDialog id=new importDroneDialog(fl[lp],startMS);
        id.setLocationRelativeTo(null);
        id.setVisible(true);
        // Cancelling the dialog for one file skips every remaining file and the final table
        // refresh.
        if(!id.okPressed()) return;

        // A new event list is created under the filename chosen in the dialog, and it takes that
        // dialog's geodesy.
        eventList elist=new eventList(asset,id.getFilename(),true);
        elist.setFilename(id.getFilename());
        elist.setGeodesy(id.getGeodesy());

        elist.loadMavicDrone(fl[lp],id.getStartTime());
        // Thins the loaded track using the gap chosen in the dialog, before saving.
        elist.filterNthKP(id.getGap());

        elist.save();
        // The file list is reloaded right after saving so findFile can locate the new entry and
        // store its description.
        dataFileList.files.loadAsset(asset,null,false,true);

        // A match is looked for with -1 and false as the extra arguments; a null result leaves the
        // description unset without an error.
        dataFile df=dataFileList.files.findFile(id.getFilename(),-1,false);
        if(df!=null)
        {
          df.description=id.getDescription();
          dataFileList.files.save();
        }
        JOptionPane.showMessageDialog(this,fl[lp].getName()+" imported.","DataVerse",JOptionPane.INFORMATION_MESSAGE);
      }
      else JOptionPane.showMessageDialog(this,fl[lp].getName()+" isn't a known drone format.","DataVerse",JOptionPane.ERROR_MESSAGE);
    }

//reload file list
    dataFileList.files.loadAsset(asset,null,false,true);
    // Runs once after all selected files, so the tables show every imported drone file.
    mainScr.populateDataTables(mainScreen.paneType.All);
 }

  if(evt.getSource()==java3dBtn)
  {
    // The answer is read while this dialog still exists, so it can be the parent. Installation
    // runs only on OK.
    int reply=JOptionPane.showConfirmDialog(this,"Install Java3D libaries?","DataVerse",JOptionPane.OK_CANCEL_OPTION);
    setVisible(false);
    dispose();

    if(reply==JOptionPane.OK_OPTION) installJava3D();
  }

  if(evt.getSource()==exifBtn)
  {
    setVisible(false);
    dispose();

    exifImportDialog td=new exifImportDialog(asset);
    td.setLocationRelativeTo(null);
    td.setVisible(true);

    // Only the Events pane is refreshed after the photo import.
    dataFileList.files.loadAsset(asset,null,false,true);
    mainScr.populateDataTables(mainScreen.paneType.Events);
   }

}
//----------------------------------------------------------------------------
private void updateVideoDurations()
{
  // Each selected entry ends with a one-digit channel number with a single separator character
  // before it.
  Vector<String> vids=((mainScreen)dvCore.mainScreen).getSelectedVideos();
  int failed=0;

  // With nothing selected, a warning is shown and the index file is not rewritten.
  if(vids.size()==0)
  {
    JOptionPane.showMessageDialog(this,"No videos selected.","DataVerse",JOptionPane.WARNING_MESSAGE);
    return;
  }

  // The same Runtime is passed to findDuration for every video.
  Runtime rt=Runtime.getRuntime();

  for(int lp=0;lp<vids.size();lp++)
  {
    int channel=0;
    String str=vids.elementAt(lp);

    try
    {
     // The last character is parsed as the channel; a non-digit falls back to channel 0. Example:
     // "dive.mp4_2" gives channel 2.
     Integer i=new Integer(str.substring(str.length()-1));
     channel=i.intValue();
    } catch(Exception e){channel=0;}

    // Strips the channel digit and the separator before it, so "dive.mp4_2" becomes "dive.mp4".
    str=str.substring(0,str.length()-2);

    // Entries with no matching video are skipped and are not counted as failures.
    videoFile video=videoList.videos.findVideo(str,channel);
    if(video!=null)
    {
      videoList.videoInfo info=videoList.videos.findDuration(rt,video);
      // A duration of zero or less counts as a failure and leaves the stored duration unchanged.
      if(info.duration>0)
      {
       video.setDuration(info.duration);
      }
      else failed++;
    }
  }

  // The index is saved once, after every entry has been tried, even when some failed.
  boolean ok=videoList.videos.saveList("dvVideoIndex.txt");

  // The first number reported is the count of selected entries, including ones that were not
  // found.
  if(ok) JOptionPane.showMessageDialog(this,vids.size()+" videos updated, "+failed+" errors.","DataVerse",JOptionPane.INFORMATION_MESSAGE);
  else JOptionPane.showMessageDialog(this,"Error saving video index.","DataVerse",JOptionPane.ERROR_MESSAGE);
}
//----------------------------------------------------------------------------
private void appImport()
{
  String user="api-test";
  String passwd="YOUR_API_PASSWORD";
  String str="";
  String cmd;

  // Each request body is a JSON field fragment passed to dvCore.sendHTTPrequest. The responses are
  // only printed, so nothing is imported into the asset.
  str=dvCore.sendHTTPrequest("\"call\":\"scheck\"",null);
  System.out.println(str);

//log in
  cmd="\"call\":\"login\",\"user\":\""+user+"\",\"pass\":\""+passwd+"\"";
  // The login response is printed, and the session check that follows decides whether login
  // worked.
  str=dvCore.sendHTTPrequest(cmd,null);
  System.out.println(str);

//session check
  str=dvCore.sendHTTPrequest("\"call\":\"scheck\"",null);
  System.out.println(str);
  // Success is judged only by whether the response text contains "user". On failure a message is
  // printed, and the asset request is still sent.
  if(!str.contains("user")) System.out.println("failed to log in");

//asset list
  str=dvCore.sendHTTPrequest("\"call\":\"sites-and-assets\"",null);
// The site and asset list is printed to the console and not parsed.
System.out.println(str);
}
//----------------------------------------------------------------------------
private void installJava3D()
{
//need to get path to java home
  String jDir=System.getProperty("java.home");
  // Copies bundled files into the running JRE: the native library into bin, j3dcore.jar into lib,
  // and j3dutils.jar and vecmath.jar into lib\ext. Paths use Windows separators.
  try
  {
   File src=new File(dvCore.codebase+"system\\java3d\\bin\\j3dcore-ogl.dll");
   File dest=new File(jDir+"\\bin");
   // The destination passed is the folder, not a file name, and the final flag is true on every
   // call here.
   dvCore.copyFile(src,dest,true);

   src=new File(dvCore.codebase+"system\\java3d\\lib\\ext\\j3dcore.jar");
   dest=new File(jDir+"\\lib");
   dvCore.copyFile(src,dest,true);

   src=new File(dvCore.codebase+"system\\java3d\\lib\\ext\\j3dutils.jar");
   dest=new File(jDir+"\\lib\\ext");
   dvCore.copyFile(src,dest,true);

   src=new File(dvCore.codebase+"system\\java3d\\lib\\ext\\vecmath.jar");
   // dest still points at lib\ext from the previous step, so vecmath.jar lands beside
   // j3dutils.jar.
   dvCore.copyFile(src,dest,true);

   JOptionPane.showMessageDialog(this,"Successfully installed Java3D.","DataVerse",JOptionPane.INFORMATION_MESSAGE);

  } catch(Exception e) {JOptionPane.showMessageDialog(this,"Error installing Java3D to "+jDir+"\n"+
                                                     "Try running as Administror via DOS, java -jar DataVerse.jar.","DataVerse",JOptionPane.ERROR_MESSAGE);}
}
//----------------------------------------------------------------------------
private void callAsciiImport()
{
  // Falls back to the program base directory when no load path has been saved yet.
  if(prefs.lastLoadPath==null) prefs.lastLoadPath=dvCore.codebase;
  JFileChooser jfc=new JFileChooser(prefs.lastLoadPath);
  jfc.setDialogTitle("Select import files");
  jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
  jfc.setMultiSelectionEnabled(true);
  int retVal=jfc.showOpenDialog(null);
  if(retVal!=JFileChooser.APPROVE_OPTION) return;
  File []fl=jfc.getSelectedFiles();
  if(fl==null) return;

  // The first selected file's path is saved to preferences as the next starting location.
  prefs.lastLoadPath=fl[0].getPath();
  prefs.savePreferences();

  // The whole selection goes to one importASCII dialog, which handles all the files together.
  importASCII imp=new importASCII(asset,fl);
  imp.setVisible(true);
  // When the dialog isn't confirmed, it is hidden and the file list is not reloaded.
  if(!imp.okPressed())
  {
    imp.setVisible(false);
    return;
  }

//reload file list
  dataFileList.files.loadAsset(asset,null,false,true);
  // Reloading before repopulating makes the tables list the files the import created.
  mainScr.populateDataTables(mainScreen.paneType.All);
}
//-----------------------------------------------------------------------------------
public void callPremierStructImport(File fl)
{
  // Row 0 is the header. rowNum is incremented after each read, so the error log reports rowNum-1
  // as the row that failed.
  int rowNum=1;
  // Year and event filename are fixed in code rather than read from the sheet.
  int year=2019;
  String pipeName="fpv___19.str";

  eventList elist=new eventList();
  elist.setFilename(pipeName);
  // The event directory is resolved with year 0 and false, as findEventList also does.
  elist.setDirectory(dvCore.getDirectory(asset,dvCore.filetypes.EVENT,0,null,false));

  anomList anoms=new anomList(asset,year,"str");

  try
  {
   FileInputStream fis=new FileInputStream(fl.getAbsolutePath());
   HSSFWorkbook workbook=new HSSFWorkbook(fis);
   HSSFSheet worksheet=workbook.getSheetAt(0);
   // The evaluator must come from this workbook before any getCellStrH call meets a formula cell.
   evaluator=workbook.getCreationHelper().createFormulaEvaluator();

   while(true)
   {
//read line
    HSSFRow row=worksheet.getRow(rowNum++);
    // A missing row or a row with no cells ends the sheet.
    if((row==null)||(row.getPhysicalNumberOfCells()==0)) break;

    // Builds the anomaly ID from column 2. For example, "PL12/3_19" becomes "PL12_3_19", then
    // "PL12_3" after the suffix strip, then "PL-12_3".
    String anomID=getCellStrH(row,2).trim().replace("/","_");

    if(anomID.endsWith("_19")) anomID=anomID.substring(0,anomID.length()-3);    // _19
    // replace changes every "PL" in the ID, not only the leading one.
    if(anomID.startsWith("PL")) anomID=anomID.replace("PL","PL-");
    if(anomID.toLowerCase().endsWith("_new")) anomID=anomID.substring(0,anomID.length()-4);

    int posn=anomID.lastIndexOf("_");
    // Zero-pads the last part, so "PL-12_3" becomes "PL-12_03". An ID with no underscore makes
    // lastIndexOf return -1, substring then throws, and the whole import ends in the catch.
    anomID=anomID.substring(0,posn)+"_0"+anomID.substring(posn+1);
//make event
    event evt=makeStructuralEvent(row,anomID);

    // The main event is added before its duplicates, so duplicates follow it in the list.
    elist.events.add(evt);

//do duplicate events as well
    String str=getCellStrH(row,6).replace("_"," ");
    // The search resumes at index 19, so a match at index 18 or earlier never yields a duplicate.
    posn=18;
    do
    {
     posn=str.indexOf("2019",posn+1);
     if(posn!=-1)
     {
      // Each date's text is taken from six characters before the matched year.
      Date dateTime=dvCore.parseDate(str.substring(posn-6));
      // Date.getYear counts from 1900, so 119 accepts only dates falling in the same year as the
      // searched text.
      if(dateTime.getYear()==119)
      {
       event ev2=new event();
       // Copies the main event, keeps its code and then replaces only the date.
       ev2.copy(evt,0,evt.code);
       ev2.dateTime=dateTime;
       elist.events.add(ev2);
       System.out.println("duplicate "+dateTime.toGMTString());
      }
     }
    } while(posn!=-1);

//make anomaly
    if(anomID.length()>0)
    {
     // The first five characters of pipeName, "fpv__", become the anomaly's pipe name.
     anomaly anom=makeStructuralAnom(pipeName.substring(0,5),year,row,anomID);
     anoms.addAnomaly(anom);
    }
   }
   // Both lists are saved only after every row is read; any exception skips both saves.
   elist.save();
   anoms.save();

   fis.close();
   workbook.close();

  }
  catch(Exception e)
  {
    e.printStackTrace();
    // The log reports the last row read, which is the row that failed.
    dvCore.logger.severe("Error reading Excel spreadsheet at line "+(rowNum-1));
    JOptionPane.showMessageDialog(this,"Error reading Excel spreadsheet.","ASCII Import",JOptionPane.ERROR_MESSAGE);
    return;
  }
  JOptionPane.showMessageDialog(this,"Made "+elist.events.size()+" events.","Import",JOptionPane.INFORMATION_MESSAGE);
}
//-----------------------------------------------------------------------------------------
public void ChrysaorImport(File cbfl)
{
  int rowNum=1;
  // The code lookup table is read from system/clut.csv under the program base directory.
  clut cbClut=new clut();
  cbClut.load(dvCore.codebase+"system/clut.csv");

  // For example "lineA_eventing.xlsx" becomes "lineA_21.dat"; a name without that suffix keeps its
  // extension and has "_21.dat" appended.
  String eventFileName=cbfl.getName().replace("_eventing.xlsx","")+"_21.dat";
  // This local list shadows the events field, so the field cache is not touched by this import.
  eventList events=new eventList(asset,eventFileName,true);
  // Declared outside the try so the catch can close whichever of the two was opened.
  FileInputStream fis=null;
  XSSFWorkbook workbook=null;

  try
  {
   fis=new FileInputStream(cbfl.getAbsolutePath());
   workbook=new XSSFWorkbook(fis);
   XSSFSheet worksheet=workbook.getSheetAt(0);
   // The evaluator must come from this workbook before getCellStrX evaluates any formula cell.
   evaluator=workbook.getCreationHelper().createFormulaEvaluator();

//first sheet
   while(true)
   {
//read line
    XSSFRow row=worksheet.getRow(rowNum++);
    // Only a missing row ends the first sheet; rows with no cells are skipped.
    if(row==null) break;
    if(row.getPhysicalNumberOfCells()>0)
    {
     event evt=new event();
     // First sheet columns 0 to 3 hold KP, DCC, easting and northing. These rows always get code
     // 0.
     evt.kp=dvCore.parseFloat(getCellStrX(row,0));
     evt.dcc=dvCore.parseFloat(getCellStrX(row,1));
     evt.e=dvCore.parseFloat(getCellStrX(row,2));
     evt.n=dvCore.parseFloat(getCellStrX(row,3));
     // Fixed timestamp from the deprecated Date constructor, which offsets the year from 1900 and
     // counts months from zero. Both sheets use the same value.
     evt.dateTime=new Date(121,7,10);
     evt.code=eCodes.getCode(0);
     // Rows whose KP parses to -1 or below are dropped.
     if(evt.kp>-1) events.events.add(evt);
    }
   }
   // The second sheet also starts after its header row.
   rowNum=1;
   worksheet=workbook.getSheetAt(1);
//second sheet
   while(true)
    {
//read line
     XSSFRow row=worksheet.getRow(rowNum++);
     if(row==null) break;

     if(row.getPhysicalNumberOfCells()>0)
     {
      // An exception in one row is swallowed, so that row is skipped and reading continues.
      try
      {
       event evt=new event();

       // Second sheet column order differs: code is in 0, DCC in 1, KP in 2, then easting,
       // northing, bathymetry and three dimensions.
       evt.kp=dvCore.parseFloat(getCellStrX(row,2));
       evt.dcc=dvCore.parseFloat(getCellStrX(row,1));
       evt.e=dvCore.parseFloat(getCellStrX(row,3));
       evt.n=dvCore.parseFloat(getCellStrX(row,4));
       evt.bathy=dvCore.parseFloat(getCellStrX(row,5));
       evt.dateTime=new Date(121,7,10);

       evt.dimx=dvCore.parseFloat(getCellStrX(row,6));
       evt.dimy=dvCore.parseFloat(getCellStrX(row,7));
       evt.dimz=dvCore.parseFloat(getCellStrX(row,8));
//remove _X
       String codeStr=getCellStrX(row,0).trim().replace("_"," ");
        // Removes every space followed by a digit, so "FJ 1" gives "FJ", and "ABC 12" gives
        // "ABC2".
        codeStr=codeStr.replaceAll(" [0-9]","");
       evt.code=cbClut.lookup(codeStr);
       if(evt.code==null)
       {
        // Only codes longer than one character are reported; all unmatched codes become code 0.
        if(codeStr.trim().length()>1) System.out.println("bad event code : >"+codeStr+"<");
        evt.code=eCodes.getCode(0);
       }
       if(evt.kp>-1) events.events.add(evt);
      } catch(Exception e){}
     }
    }

//close workbook & save events
   System.out.println("Imported "+cbfl.getName());
   // KP values are reindexed, then the list is thinned with filterNthKP(10) before it is saved.
   events.reindexKP();
   events.filterNthKP(10);
   events.save();
   System.out.println("save "+eventFileName+" "+events.events.size());

   fis.close();
   workbook.close();

  }
  catch(Exception e)
  {
    // On failure both resources are closed in their own try blocks, and nothing is saved.
    try{if(workbook!=null) workbook.close();} catch(Exception ce){}
    try{if(fis!=null) fis.close();} catch(Exception ce){}
    e.printStackTrace();
    dvCore.logger.severe("Error reading Excel spreadsheet "+cbfl.getName()+" at line "+(rowNum-1));
    JOptionPane.showMessageDialog(this,"Error reading spreadsheet.","Import",JOptionPane.ERROR_MESSAGE);
    return;
  }
}
//-----------------------------------------------------------------------------------------
public void coabisPipelinesImport(File cbfl,Vector<String> picNames)
{
  int year=0;
  int rowNum=1;
  eventList events=null;
  // Turns true once the first survey-section code has been converted into a start event.
  boolean seenStart=false;

  clut cbClut=new clut();
  // Codes are looked up in system/coabisClut.csv under the program base directory.
  cbClut.load(dvCore.codebase+"system/coabisClut.csv");

  try
  {
   FileInputStream fis=new FileInputStream(cbfl.getAbsolutePath());
   HSSFWorkbook workbook=new HSSFWorkbook(fis);
   HSSFSheet worksheet=workbook.getSheetAt(0);
   // The evaluator must come from this workbook before any getCellStrH call meets a formula cell.
   evaluator=workbook.getCreationHelper().createFormulaEvaluator();

   while(true)
   {
//read line
    HSSFRow row=worksheet.getRow(rowNum++);
    // A missing row or a row with no cells ends the sheet.
    if((row==null)||(row.getPhysicalNumberOfCells()==0)) break;

//get year & make event list from the first row
    if(rowNum==2)
    {
     // rowNum is already incremented, so rowNum 2 means the first data row, and its column 1 gives
     // the survey year.
     String yearStr=getCellStrH(row,1);
     year=(int)dvCore.parseDouble(yearStr);

     // A year of 2000 or less closes the workbook and returns without saving or showing a message.
     if(year<=2000)
     {
      System.out.println("bad year abort reading "+cbfl.getName());
      fis.close();
      workbook.close();
      return;
     }
//create event database
     int posn=cbfl.getName().lastIndexOf(".");
     // For example "line7.xls" with year 2016 becomes "line7_16.dat".
     String eventFileName=cbfl.getName().substring(0,posn)+"_"+(year-2000)+".dat";
     events=new eventList(asset,eventFileName,true);

    }

//make event
    event evt=new event();
    evt.kp=dvCore.parseFloat(getCellStrH(row,3));
    evt.dateTime=dvCore.parseDate(getCellStrH(row,4));
    evt.comments=getCellStrH(row,19);
    // The lookup key joins columns 5 and 6 with a dash, e.g. "ST" and "LKS" give "ST-LKS".
    String codeStr=getCellStrH(row,5)+"-"+getCellStrH(row,6);

//special code for "BU-PPF"
    if(codeStr.equals("BU-PPF")) evt.code=eCodes.getCode(0);
    else if(evt.comments.toLowerCase().contains("grout mattress")&&codeStr.startsWith("ST-LK")) 
    {
     // Rows whose comments mention grout mattress and whose code starts with "ST-LK" get group
     // 3/10: start for LKS, end for LKE, otherwise unspecified.
     if(codeStr.equals("ST-LKS")) evt.code=eCodes.getCode("3","10","1");    //S start
     else if(codeStr.equals("ST-LKE")) evt.code=eCodes.getCode("3","10","2");   //E end
     else evt.code=eCodes.getCode("3","10","-1");
    }
    else
    {
     evt.code=cbClut.lookup(codeStr);
//first survey section code becomes a start event
     if((evt.code!=null)&&!seenStart&&(evt.code.isSurveySection()))
     {
      // Keeps the primary code and sets the secondary to "1". Later survey-section rows keep their
      // looked-up code.
      evt.code=eCodes.getCode(evt.code.getPri(),"1","-1");
      seenStart=true;
     }
    }
    // Unmatched codes fall back to code 0, so the isSpan call below never sees null.
    if(evt.code==null)
    {
     System.out.println("bad event code : "+codeStr);
     evt.code=eCodes.getCode(0);
    }
    evt.e=dvCore.parseDouble(getCellStrH(row,8));
    evt.n=dvCore.parseDouble(getCellStrH(row,9));
    evt.dcc=dvCore.parseFloat(getCellStrH(row,32));
    // Values below -9990 are treated as absent and stored as 0; the same rule applies to each
    // measured field below.
    if(evt.dcc<-9990) evt.dcc=0;

    // Column order differs from field order: z comes from 12, x from 13, y from 14.
    evt.dimz=dvCore.parseFloat(getCellStrH(row,12));
    evt.dimx=dvCore.parseFloat(getCellStrH(row,13));
    evt.dimy=dvCore.parseFloat(getCellStrH(row,14));
    if(evt.dimx<-9990) evt.dimx=0;
    if(evt.dimy<-9990) evt.dimy=0;
    if(evt.dimz<-9990) evt.dimz=0;

//span length and height
    if(evt.code.isSpan())
    {
     // For span codes the height comes from z and the length from x.
     evt.spanHeight=evt.dimz;
     evt.spanLength=evt.dimx;
    }

    evt.bathy=dvCore.parseFloat(getCellStrH(row,15));
    evt.dob=dvCore.parseFloat(getCellStrH(row,26));
    if(evt.bathy<-9990) evt.bathy=0;
    if(evt.dob<-9990) evt.dob=0;

//contact/burial stuff
    evt.cpContact=dvCore.parseFloat(getCellStrH(row,16));
    // When column 16 has no contact value, column 39 is tried before falling back to 0.
    if(evt.cpContact<-9990)
    {
     evt.cpContact=dvCore.parseFloat(getCellStrH(row,39));
     if(evt.cpContact<-9990) evt.cpContact=0;
    }
    evt.cpContinuous=dvCore.parseFloat(getCellStrH(row,38));
    if(evt.cpContinuous<-9990) evt.cpContinuous=0;

    // Slashes in anomaly IDs become dashes, and a bare "0" means no anomaly.
    evt.anomaly=getCellStrH(row,46);
    evt.anomaly=evt.anomaly.replace("/","-");
    if(evt.anomaly.equals("0")) evt.anomaly="";

    // events is created on the first data row, so every row added here has a list to go into.
    events.events.add(evt);
   }
   // The list is thinned with filterNthKP(10) before it is saved.
   events.filterNthKP(10);
   System.out.println("Imported "+cbfl.getName());
   events.save();

   fis.close();
   workbook.close();
  }
  catch(Exception e)
  {
   e.printStackTrace();
   dvCore.logger.severe("Error reading Excel spreadsheet at line "+(rowNum-1));
   JOptionPane.showMessageDialog(this,"Error reading Excel spreadsheet.","Coabis Import",JOptionPane.ERROR_MESSAGE);
   return;
  }
}
//-----------------------------------------------------------------------------------------
public void coabisImport(File cbfl)
{
  int rowNum=1;
  // Flat list of pairs: even index holds a type code, the following index holds its name.
  Vector<String> coabisTypes=new Vector<>();    //pairs of type code and name

//check clut AND coab types exists
  File fl=new File(dvCore.codebase+"system/coabisClut.csv");
  // Both lookup files are checked before anything is read, so a missing file stops the import
  // early.
  if(!fl.exists())
  {
    JOptionPane.showMessageDialog(this,"Missing file system/coabisClut.csv for event code lookup.","Coabis Import",JOptionPane.ERROR_MESSAGE);
    return;
  }


  fl=new File(dvCore.codebase+"system/coabis_types.csv");
  if(!fl.exists())
  {
    JOptionPane.showMessageDialog(this,"Missing file system/coabis_types.csv for location lookup.","Coabis Import",JOptionPane.ERROR_MESSAGE);
    return;
  }

  clut cbClut=new clut();
  cbClut.load(dvCore.codebase+"system/coabisClut.csv");

//load location name file
  try
  {
   FileReader fr=new FileReader(fl);
   BufferedReader br=new BufferedReader(fr);
   String str,bits[];
   System.out.println("reading "+fl.getName());
   do
   {
    str=br.readLine();
    if(str!=null)
    {
     bits=str.split(",");
     // Only lines with exactly two comma-separated fields are kept, as a code followed by its
     // name.
     if(bits.length==2)
     {
      coabisTypes.add(bits[0].trim());
      coabisTypes.add(bits[1].trim());
     }
    }
   } while(str!=null);

   br.close();
   fr.close();
  } catch(Exception e)
  {
  JOptionPane.showMessageDialog(this,"Error reading coabis_types.csv.","Coabis Import",JOptionPane.ERROR_MESSAGE);
  return;
  }

  try
  {
   FileInputStream fis=new FileInputStream(cbfl.getAbsolutePath());
   HSSFWorkbook workbook=new HSSFWorkbook(fis);
   HSSFSheet worksheet=workbook.getSheetAt(0);
   evaluator=workbook.getCreationHelper().createFormulaEvaluator();

   // The survey year is fixed in code, not read from the sheet.
   int year=2016;
   int posn=cbfl.getName().lastIndexOf(".");
   // The name is cut one character before the last dot. For example "siteA.xls" with year 2016
   // gives "site_16.dat".
   String eventFileName=cbfl.getName().substring(0,posn-1)+"_"+(year-2000)+".dat";
   // findAnomDB reads the anomDBs field, so it must already exist when this method is called.
   anomList anoms=findAnomDB(year,"str");
   eventList events=new eventList(asset,eventFileName,true);

   while(true)
   {
//read line
    HSSFRow row=worksheet.getRow(rowNum++);
    if((row==null)||(row.getPhysicalNumberOfCells()==0)) break;

//component location type component type anomaly name anomaly status level date found
    String Prefix=getCellStrH(row,0);
    String Substructure=getCellStrH(row,4);
    String ComponentType=getCellStrH(row,5);
    // Linear search over the pairs; when no code matches, the raw column 5 value is kept as the
    // type.
    for(int lp=0;lp<coabisTypes.size()/2;lp++)
     if(coabisTypes.elementAt(lp*2).equals(ComponentType))
     {
      ComponentType=coabisTypes.elementAt((lp*2)+1);
      break;
     }

    String Ident=getCellStrH(row,6);
    String ComponentName=getCellStrH(row,7);
    String Anomaly=getCellStrH(row,8);
    // The lookup uses the raw anomaly column before that variable is reused for the composed ID.
    ecode eventCode=cbClut.lookup(Anomaly);
    if(eventCode==null)
    {
     System.out.println("bad event code : "+Anomaly);
     eventCode=eCodes.getCode(0);
    }
    String Status=getCellStrH(row,9);
    String Criticality=getCellStrH(row,10);
    String DateFound=getCellStrH(row,11);
    String DateReviewed=getCellStrH(row,12);
    String Summary=getCellStrH(row,13);
    String Actions=getCellStrH(row,14);
    String Review=getCellStrH(row,15);
    String ReferredTo=getCellStrH(row,16);
    String FirstUser=getCellStrH(row,18);
    String LastDate=getCellStrH(row,19);
    String LastUser=getCellStrH(row,20);
    String ReviewedBy=getCellStrH(row,21);
    String DateClosed=getCellStrH(row,24);
    String ClosedBy=getCellStrH(row,25);

    // The anomaly ID is prefix, substructure and identifier joined with slashes, and it is shared
    // by the event and the anomaly record.
    Anomaly=Prefix+"/"+Substructure+"/"+Ident;

//make event
    event evt=new event();
    evt.code=eventCode;
    evt.dateTime=dvCore.parseDate(DateFound);
    evt.anomaly=Anomaly;
    evt.comments=ComponentName+" / "+ComponentType;
    evt.location=Substructure;
    events.events.add(evt);

//make anomaly
    anomaly anom=new anomaly();
    anom.anomaly=Anomaly;
    anom.pipename=eventFileName;
    // Recommended and current status both start from the sheet's status column.
    anom.recommendedStatus=Status;
    anom.status=Status;
    anom.reviewDate=DateReviewed;
    anom.assessor=ReviewedBy;
    anom.description=Summary;
    anom.assessment=Actions;
    // Reporter and criticality lines are appended only when their cells are non-blank.
    if(FirstUser.trim().length()>0) anom.assessment+="\nReported by : "+FirstUser;
    if(Criticality.trim().length()>0) anom.assessment+="\nCriticality : "+Criticality;
    anom.subAssess=Review;
    if(ReferredTo.trim().length()>0) anom.subAssess+="\nReferred to : "+ReferredTo;
    if(LastUser.trim().length()>0) anom.subAssess+="\nLast edited by : "+LastUser+" "+LastDate;

    anom.apprBy=ClosedBy;
    anom.apprDate=DateClosed;
    // Records are added to the cached list for the fixed year and type "str", which is saved after
    // the loop.
    anoms.addAnomaly(anom);
   }
   events.save();
   anoms.save();

   fis.close();
   workbook.close();
  }
  catch(Exception e)
  {
    e.printStackTrace();
    dvCore.logger.severe("Error reading Excel spreadsheet at line "+(rowNum-1));
    JOptionPane.showMessageDialog(this,"Error reading Excel spreadsheet.","Coabis Import",JOptionPane.ERROR_MESSAGE);
    return;
  }
}
//-----------------------------------------------------------------------------------------

public Vector<String> makeCoabisPicturesList(String dir)
{
  Vector<String> imageNames=new Vector<>();
  // Images are looked for in the "Anomaly Images" subfolder of dir, using a Windows separator.
  dir+="\\Anomaly Images";
  File fl=new File(dir);

  File []flist=fl.listFiles();
  // A missing or unreadable folder gives an empty list.
  if(flist==null) return imageNames;

  for(int lp=0;lp<flist.length;lp++)
  {
    // Only one level of subfolders is scanned; files sitting directly in the images folder are
    // ignored.
    if(flist[lp].isDirectory())
    {
     File []flist2=flist[lp].listFiles();
     if(flist2!=null)
     {
      for(int lp2=0;lp2<flist2.length;lp2++)
      {
       // The extension match is case-sensitive, so ".JPG" files are skipped, and only bare file
       // names are kept.
       if(flist2[lp2].getName().endsWith(".jpg")) imageNames.addElement(flist2[lp2].getName());
      }
     }
    }
  }
  return imageNames;
}
//-----------------------------------------------------------------------------------------

private void importDataVerseDir(String dirName,boolean overwrite)
{
  File fl=new File(dirName);

  File []topDir;
  File []dirList;
  // Prefix length used to turn each source path into a path relative to the input root.
  int dirLength=dirName.length();

  boolean mergeWarn=false;

  try{topDir=fl.listFiles();} catch(Exception e){topDir=null;}
  if(topDir==null)
  {
    JOptionPane.showMessageDialog(this,"Error listing input directory.","DataVerse Import",JOptionPane.ERROR_MESSAGE);
    return;
  }

  try    //copy an asset at a time
  {
   for(int lp=0;lp<topDir.length;lp++)
   {
    // The top-level "system" folder and plain files are skipped, so only asset directories are
    // copied.
    if(topDir[lp].getName().equals("system")) continue;
    if(!topDir[lp].isDirectory()) continue;

    dirList=topDir[lp].listFiles();
    if((dirList==null)||(dirList.length<=0)) continue;


//copy a directory ignoring dvFileList.txt
    for(int flp=0;flp<dirList.length;flp++)
    {
     // Any file whose name contains "dvFileList" is skipped at this level.
     if(dirList[flp].getName().contains("dvFileList")) continue;

     // Example: with root "D:\in", the file "D:\in\assetA\x.dat" maps to "\assetA\x.dat" under the
     // program base directory.
     String destDir=dirList[flp].getPath().substring(dirLength);
     File destfl=new File(dvCore.codebase+destDir);
     if(dirList[flp].isDirectory())
     {
      // Subdirectories are copied whole, passing the overwrite flag along.
      dvCore.recursiveCopy(dirList[flp],new File(dvCore.codebase+destDir),overwrite);
     }
     else    //file
     {
      boolean okToCopy=true;
      // Without overwrite, a file is copied only if absent. With overwrite, the two index files
      // are still copied only if absent, and any other file is copied and sets mergeWarn.
      if(!overwrite)
      {
       okToCopy=!destfl.exists();
      }
      else
      {
       if(destDir.contains("dvDocumentIndex")||destDir.contains("dvVideoIndex")) okToCopy=!destfl.exists();
       else mergeWarn=true;
      }

      if(okToCopy)
      {
       // copyFile receives the destination's parent folder as its target.
       dvCore.copyFile(dirList[flp],destfl.getParentFile(),true);
      }
      else System.out.println("Ignoring duplicate "+destfl.getAbsolutePath());
     }
    }
   }
  } catch(Exception ee) {JOptionPane.showMessageDialog(this,"Error copying files.","DataVerse Import",JOptionPane.ERROR_MESSAGE);
               return;}

  JOptionPane.showMessageDialog(this,"Directories imported successfully.","DataVerse Import",JOptionPane.INFORMATION_MESSAGE);

  // Shown after the success message only when mergeWarn was set.
  if(mergeWarn==true) JOptionPane.showMessageDialog(this,"Video & document indexes have not been merged!","DataVerse Import",JOptionPane.INFORMATION_MESSAGE);
}
//-----------------------------------------------------------------------------------------
public void callPremierImport(File fl)
{
  // events must already exist, or size() will fail on null.
  JOptionPane.showMessageDialog(this,"Made "+events.size()+" event files.","Import",JOptionPane.INFORMATION_MESSAGE);
}
//----------------------------------------------------------------------
event makeStructuralEvent(HSSFRow row,String anomID)
{

  event evt=new event();
  evt.anomaly=anomID;
  evt.comments="";

  String str=getCellStrH(row,6).replace("_"," ");

  // Date text starts six characters before the first "2019". If it is absent, substring(-7)
  // throws, and the caller's catch ends the whole import.
  evt.dateTime=dvCore.parseDate(str.substring(str.indexOf("2019")-6));

  // Default code; any keyword matches in the defect note below override it.
  evt.code=eCodes.getCode("4","15","-1");   //general defect

  evt.location=getCellStrH(row,2);
  // The depth takes the text before the first space, e.g. "12.5 m" gives 12.5. An unparseable
  // depth is printed, and bathy keeps its default.
  String depthStr=getCellStrH(row,1).trim();
  try
  {
   if(depthStr.contains(" "))
   {
    Double d=new Double(depthStr.substring(0,depthStr.indexOf(" ")));
    evt.bathy=(float)d.doubleValue();
   }
   else
   {
    Double d=new Double(depthStr);
    evt.bathy=(float)d.doubleValue();
   }
  } catch (Exception e){System.out.println("can't parse depth "+depthStr);}
 
//parse the defect note for comments and event type
  str=getCellStrH(row,5);
 
  // The comment is the note up to the first "." or ";", whichever comes first. Example: "Coating
  // damage; see photo. End" gives "Coating damage". A note with neither mark leaves the comment
  // empty.
  int colonPosn=str.indexOf(";");
  int posn=str.indexOf(".");
  if(colonPosn<posn&&(colonPosn!=-1)) posn=colonPosn;
  if(posn!=-1) evt.comments=str.substring(0,posn);
  str=str.toLowerCase();

  // Checks run in order and each match overwrites the code, so the last matching word wins.
  // "damage with corrosion" ends as the corrosion code.
  if(str.contains("damage")) evt.code=eCodes.getCode("5","8","-1");
  if(str.contains("broken")) evt.code=eCodes.getCode("5","8","-1");
  if(str.contains("score")) evt.code=eCodes.getCode("5","8","-1");
  if(str.contains("split")) evt.code=eCodes.getCode("5","8","-1");
  if(str.contains("laceration")) evt.code=eCodes.getCode("5","8","-1");
  if(str.contains("anode")) evt.code=eCodes.getCode("1","-1","-1");
  if(str.contains("growth")) evt.code=eCodes.getCode("17","-1","-1");
  if(str.contains("debris")) evt.code=eCodes.getCode("6","-1","-1");
  if(str.contains("corrosion")) evt.code=eCodes.getCode("15","1","-1");
  if(str.contains("corroding")) evt.code=eCodes.getCode("15","1","-1");
  if(str.contains("bare metal")) evt.code=eCodes.getCode("5","7","-1");
  if(str.contains("blistered")) evt.code=eCodes.getCode("5","7","-1");

  return evt;
}
//----------------------------------------------------------------------
//make anomaly from structural data
anomaly makeStructuralAnom(String pipeID,int year,HSSFRow row,String anomID)
{
  // New anomalies always start with both statuses set to "New anomaly".
  anomaly anom=new anomaly();

  anom.anomaly=anomID;
  anom.pipename=pipeID;
  anom.status="New anomaly";
  anom.recommendedStatus="New anomaly";
  anom.description=getCellStrH(row,5);
//add component number and type for info
  anom.description+="\n\nDatasheet:"+getCellStrH(row,4)+" component "+getCellStrH(row,0);

  // Column 7 is stored as-is as the picture names string.
  anom.picNames=getCellStrH(row,7);          //names of images
  anom.assessor=getCellStrH(row,3);

  return anom;
}
//----------------------------------------------------------------------
eventList findEventList(String pipeName)
{
  // events must exist. Lists are matched by exact filename, and a miss creates a new list that is
  // cached but not saved.
  for(int lp=0;lp<events.size();lp++)
  {
   if(events.elementAt(lp).getFilename().equals(pipeName)) return events.elementAt(lp);
  }

//make it
  eventList el=new eventList();
  el.setFilename(pipeName);
  // A new list gets the asset's event directory, resolved with year 0 and false.
  el.setDirectory(dvCore.getDirectory(asset,dvCore.filetypes.EVENT,0,null,false));
  events.add(el);
  return el;
}
//----------------------------------------------------------------------
anomList findAnomDB(int year,String surveyType)
{
  // anomDBs must exist. A list matches only when both year and survey type are equal; a miss
  // creates and caches a new unsaved list.
  for(int lp=0;lp<anomDBs.size();lp++)
  {
   if((anomDBs.elementAt(lp).getYear()==year)&&(anomDBs.elementAt(lp).getType().equals(surveyType))) return anomDBs.elementAt(lp);
  }

//make it
  anomList al=new anomList(asset,year,surveyType);
  anomDBs.add(al);
  return al;
}
//----------------------------------------------------------------------
private String getCellStrH(HSSFRow row,int column)
{
  // Turns any cell into text. Missing cells, unhandled types and errors all give "".
  try
  {
   HSSFCell cell;
   cell=row.getCell(column);
   if(cell==null) return "";

   int cellType=cell.getCellType();
   if(cellType==HSSFCell.CELL_TYPE_STRING)
   {
    String str=cell.getStringCellValue().trim();
    // String cells are trimmed and stripped of carriage returns and line feeds, so multi-line
    // cells become one line.
    return str.replaceAll("(\\r|\\n)","");
   }

   if(cellType==HSSFCell.CELL_TYPE_NUMERIC) 
   {
    // Date-formatted numbers become the program's date and time text.
    if (DateUtil.isCellDateFormatted(cell))
    {
     Date date=DateUtil.getJavaDate(cell.getNumericCellValue());
     return dvCore.niceDate(date)+" "+dvCore.niceTime(date);
    }
    else
    {
     // Other numbers use Java's double text, e.g. 12 gives "12.0".
     return cell.getNumericCellValue()+"";
    }
   }

   if(cellType==HSSFCell.CELL_TYPE_FORMULA)    //formula cells
   {
    try
    {
     // evaluateInCell replaces the formula with its result in the in-memory workbook, and the cell
     // is then read by the result's type; this needs the evaluator built from the same workbook.
     int formType=evaluator.evaluateInCell(cell).getCellType();
     switch(formType)
     {
      case HSSFCell.CELL_TYPE_NUMERIC:return cell.getNumericCellValue()+"";
      case HSSFCell.CELL_TYPE_STRING:return cell.getStringCellValue();
      case HSSFCell.CELL_TYPE_BOOLEAN:return cell.getBooleanCellValue()+"";
      // Any result that isn't a number, string or boolean gives an empty string.
      case HSSFCell.CELL_TYPE_FORMULA:return "";
      case HSSFCell.CELL_TYPE_ERROR:return "";
      case HSSFCell.CELL_TYPE_BLANK:return "";
      default: return "";
     }
    }
    catch(Exception e)
    {
     return "";
    }
   }
   return "";
  }
  catch(Exception e)
  {
   // An unexpected error is printed with its stack trace and returned as an empty string, so a row
   // keeps reading.
   System.out.println("cell parse error");
   e.printStackTrace();
   return "";
  }
}
//----------------------------------------------------------------------
private String getCellStrX(XSSFRow row,int column)
{
  // Same conversion as getCellStrH, applied to rows from .xlsx workbooks.
  try
  {
   XSSFCell cell;
   cell=row.getCell(column);
   if(cell==null) return "";

   int cellType=cell.getCellType();
   if(cellType==XSSFCell.CELL_TYPE_STRING)
   {
    String str=cell.getStringCellValue().trim();
    return str.replaceAll("(\\r|\\n)","");
   }

   if(cellType==XSSFCell.CELL_TYPE_NUMERIC) 
   {
    if(DateUtil.isCellDateFormatted(cell))
    {
     Date date=DateUtil.getJavaDate(cell.getNumericCellValue());
     return dvCore.niceDate(date)+" "+dvCore.niceTime(date);
    }
    else
    {
     return cell.getNumericCellValue()+"";
    }
   }

   if(cellType==XSSFCell.CELL_TYPE_FORMULA)    //formula cells
   {
    try
    {
     int formType=evaluator.evaluateInCell(cell).getCellType();
     switch(formType)
     {
      case XSSFCell.CELL_TYPE_NUMERIC:return cell.getNumericCellValue()+"";
      case XSSFCell.CELL_TYPE_STRING:return cell.getStringCellValue();
      case XSSFCell.CELL_TYPE_BOOLEAN:return cell.getBooleanCellValue()+"";
      case XSSFCell.CELL_TYPE_FORMULA:return "";
      case XSSFCell.CELL_TYPE_ERROR:return "";
      case XSSFCell.CELL_TYPE_BLANK:return "";
      default: return "";
     }
    }
    catch(Exception e)
    {
     return "";
    }
   }
   return "";
  }
  catch(Exception e)
  {
   System.out.println("cell parse error");
   e.printStackTrace();
   return "";
  }
}
//----------------------------------------------------------------------
//import structure reports exported as report.html documents
private void htmlImport()
{
  // Fallback timestamp parts, used until a report-number line has been parsed; a parse failure
  // resets only the year.
  int year=2033;
  int mm=1;
  int dd=1;
  int hh=1;
  int mn=0;

  // Fresh caches, because findEventList and findAnomDB read these fields.
  anomDBs=new Vector<anomList>();
  events=new Vector<eventList>();

  for(int lp=0;lp<documentList.documents.size();lp++)
  {
    document doc=documentList.documents.item(lp);
    // Only documents named report.html, in any letter case, are processed.
    if(!doc.getName().equalsIgnoreCase("report.html")) continue;

    try
    {
     FileReader fr=new FileReader(doc.getPath()+"\\"+doc.getName());
     BufferedReader is=new BufferedReader(fr);

//structure name follows "exported" in the description
     int index=doc.getDesc().indexOf("exported")+9;
     // The structure name is the word after "exported". In "file exported Alpha 3", the +9 skips
     // "exported " and the text stops at the next space, giving "Alpha". Without a following
     // space, substring throws, and this document is skipped.
     String structName=doc.getDesc().substring(index,doc.getDesc().indexOf(" ",index+1));
     String comment="";
     String reportRef="";
     String images="";
     String picsDir="";
     String str;
     do
     {
      str=is.readLine();
      if(str!=null)
      {
       String strLower=str.toLowerCase();
       if(strLower.contains("<img"))
       {
        // The picture name is taken from the first double quote in the line up to the next one, so
        // the src attribute must be the first quoted value.
        index=strLower.indexOf("\"");
        String picName=str.substring(index+1,str.indexOf("\"",index+2));
        // Destination names have spaces replaced, e.g. "Alpha", year 2021 and "pic 1.jpg" give
        // "Alpha_2021_pic_1.jpg".
        String destPicName=structName+"_"+year+"_"+picName;
        destPicName=destPicName.replace(" ","_");
        images=images+" "+destPicName;
        images=images.trim();
//copy image into the image directory
        try
        {
         File fl=new File(doc.getPath()+"\\"+picName);
         // picsDir stays empty until the report-number line sets it, so an image line before that
         // line builds its target from an empty prefix.
         File target=new File(picsDir+destPicName);
         // An existing target is left as it is, and the name is still recorded in images.
         if(!target.exists()) Files.copy(fl.toPath(),target.toPath());
        } catch(Exception ef){System.out.println("Error copying "+picName);}
       }
       else if(strLower.contains("comment:"))
       {
        index=strLower.indexOf("comment:");
        // The +9 skips "comment:" and the character after it.
        comment=str.substring(index+9);
        comment=comment.replace("<BR>","");
        comment=comment.replace("</STRONG>","").trim();
       }
       else if(strLower.contains("observation:"))
       {
        index=strLower.indexOf("observation:");
        // Observation text is appended to any comment already read.
        comment=comment+" "+str.substring(index+12).trim();
        comment=comment.replace("<BR>","");
        comment=comment.replace("</STRONG>","").trim();
       }
       else if(strLower.contains("report number:"))
       {
        index=strLower.indexOf("report number:");
        reportRef=str.substring(index+15);
        reportRef=reportRef.replace("<BR>","");
        reportRef=reportRef.replace("</STRONG>","").trim();
//date and time are held in the report number
        try
        {
         // Characters 3–4 of the report number give the two-digit year plus 2000, then 5–6 month,
         // 7–8 day, 9–10 hour and 11–12 minute.
         Integer i=new Integer(reportRef.substring(3,5));
         year=i.intValue()+2000;
         i=new Integer(reportRef.substring(5,7));
         mm=i.intValue();
         i=new Integer(reportRef.substring(7,9));
         dd=i.intValue();
         i=new Integer(reportRef.substring(9,11));
         hh=i.intValue();
         i=new Integer(reportRef.substring(11,13));
         mn=i.intValue();
         // The image directory for that year under "structs" is resolved with the create flag
         // true.
         picsDir=dvCore.getDirectory(asset,dvCore.filetypes.IMAGE,year,"structs",true);
        } catch(Exception e){year=2033;}
       }
      }
     } while(str!=null);

     is.close();
     fr.close();

     String identifier=structName+"__";
     // Pads short names: "AB" becomes "AB__", which is under five characters, so it becomes
     // "AB___".
     if(identifier.length()<5) identifier=identifier+"_";

//make event
     event evt=new event();
     evt.anomaly=reportRef;
     evt.comments=comment;
     // The deprecated constructor offsets the year from 1900 and counts months from zero, so both
     // are adjusted.
     evt.dateTime=new Date(year-1900,mm-1,dd,hh,mn,0);
     evt.code=eCodes.getCode("4","15","-1");

//pick event type from the comment
     String commLow=comment.toLowerCase();
     // Checks run in order and each match overwrites the code, so corrosion or rust, checked last,
     // wins over earlier matches.
     if(commLow.contains("dust")||commLow.contains("dirt")) evt.code=eCodes.getCode("15","6","-1");
     if(commLow.contains("safety")) evt.code=eCodes.getCode("15","7","-1");
     if(commLow.contains("damage")||commLow.contains("goug")||commLow.contains("scratch")||commLow.contains("chip"))
     {
      if(commLow.contains("paint")) evt.code=eCodes.getCode("5","7","-1");
      else evt.code=eCodes.getCode("5","8","-1");
     }
     if(commLow.contains("debris")) evt.code=eCodes.getCode("6","14","-1");
     if(commLow.contains("bolt")) evt.code=eCodes.getCode("15","3","-1");
     if(commLow.contains("corro")||commLow.contains("rust")) evt.code=eCodes.getCode("15","1","-1");

     // One event file per structure and two-digit year, e.g. "AB___" with year 2021 gives
     // "AB____21.str".
     eventList elist=findEventList(identifier+"_"+(year-2000)+".str");
     elist.events.addElement(evt);
     // The event list and the anomaly list are each saved after every report, not once at the end.
     elist.save();

//make anomaly
     anomaly anom=new anomaly();
     anom.anomaly=reportRef;
     anom.pipename=identifier;
     anom.status="Assess";
     anom.recommendedStatus="Assess";
     anom.reportRef=reportRef;
     anom.description=comment;
     anom.picNames=images;
     // Anomalies go to the cached list for the report's year with survey type "str".
     anomList anoms=findAnomDB(year,"str");
     anoms.addAnomaly(anom);
     anoms.save();
    }
    catch(Exception e)
    {
     System.out.println("error importing "+doc.getPath()+" "+doc.getName());
     e.printStackTrace();
    }
  }
}
//----------------------------------------------------------------------
public void importIBISprofiles(File fl)
{
  int count=0;
  int lastYear=-1;
  String lastFilename="";
  xprofileList xpl=new xprofileList();

  try
  {
   FileReader fr=new FileReader(fl);
   BufferedReader is=new BufferedReader(fr);
   // The first line is a header and is discarded.
   String str=is.readLine();     //skip header
   do
   {
    str=is.readLine();
    if(str!=null)
    {
     String bits[]=str.split(",");
     count++;
     // The year is the first two characters of column 0 plus 2000.
     Integer yr=new Integer(bits[0].substring(0,2));
     int year=yr.intValue()+2000;
     // Each pipe name in column 1 gets "_00.tpd" appended.
     String filename=bits[1]+"_00.tpd";

//start a new profile list when pipe or year changes
     if(!lastFilename.equals(filename)||(lastYear!=year))
     {
      // The previous list is saved only if it has profiles. Rows must be grouped by pipe and year,
      // since each change of either starts a new list.
      if(xpl.getSize()>0) xpl.saveTPDS(asset);
      xpl=new xprofileList();
      xpl.setNameYear(filename,year);
      lastFilename=filename;
      lastYear=year;
     }
     xpl.addASCIIprofile(str);
    }
   } while(str!=null);

   // The last group is saved after the loop because no further change triggers it.
   if(xpl.getSize()>0) xpl.saveTPDS(asset);
   is.close();
   fr.close();
  } catch(Exception e){System.out.println("load errors");}

  // The count includes rows read before any error ended the loop.
  System.out.println("read "+count);
}
//----------------------------------------------------------------------
public void importIBISanomalies(File fl)
{
  int count=0;
  int orphans=0;

  // Fresh caches, because findAnomDB reads anomDBs and the event lists are collected into events.
  anomDBs=new Vector<anomList>();
  events=new Vector<eventList>();

//load all event lists for the asset
  File dirfl=new File(dvCore.getDirectory(asset,dvCore.filetypes.EVENT,0,"",false));
  // Every .dat or .sss event file in the asset directory is loaded, except files whose names start
  // with "anoms".
  String []flist=dirfl.list();
  for(int lp=0;lp<flist.length;lp++)
  {
   if((flist[lp].endsWith("dat")||flist[lp].endsWith("sss"))&&!flist[lp].startsWith("anoms")) events.add(new eventList(asset,flist[lp]));
  }

  // The data comes from anoms2.csv and then anoms1.csv in the folder of fl. The chosen file itself
  // is not read.
  String fname=fl.getParent()+"\\anoms2.csv";
  fl=new File(fname);
  try
  {
   FileReader fr=new FileReader(fl);
   BufferedReader is=new BufferedReader(fr);
   String str;
   do
   {
    str=is.readLine();
    if(str!=null)
    {
     String bits[]=str.split(",");
     // The year is characters 6–7 of column 2, plus 2000.
     Integer yr=new Integer(bits[2].substring(6,8));
     int year=yr.intValue()+2000;

     anomaly anom=new anomaly();
     anom.pipename=bits[0];
     anom.anomaly=bits[1];
     anom.apprBy=bits[3];
     anom.description=bits[4];
     // Columns 5 and 6 are appended to the description when present.
     if(bits.length>5) anom.description+=" "+bits[5];
     if(bits.length>6) anom.description+=" "+bits[6];

//add to the anomaly list of each matching event
     boolean used=false;
     // The same anomaly is added once for each event it matches, across every list with that
     // identifier and year.
     for(int evts=0;evts<events.size();evts++)
     {
      eventList el=events.elementAt(evts);
      if(el.getIdentifier().equals(anom.pipename)&&(el.getYear()==year))
      {
       for(int evnum=0;evnum<el.events.size();evnum++)
       {
        event evt=el.item(evnum);
        if(evt.anomaly.equals(anom.anomaly))
        {
         anomList anoms=findAnomDB(year,el.getType());
         anoms.addAnomaly(anom);
         used=true;
        }
       }
      }
     }
     // A row that matches no event is counted as an orphan and not stored.
     if(!used) orphans++;
     count++;
    }
   } while(str!=null);

   is.close();
   fr.close();

//anomaly status file
   fname=fl.getParent()+"\\anoms1.csv";
   fl=new File(fname);
   fr=new FileReader(fl);
   is=new BufferedReader(fr);
   // The status file's header line is discarded.
   str=is.readLine();     //skip header
   do
   {
    str=is.readLine();
    if(str!=null)
    {
     String bits[]=str.split(",");
     // Status rows are matched on identifier only, so every year's event lists with that name are
     // updated.
     for(int evts=0;evts<events.size();evts++)
     {
      eventList el=events.elementAt(evts);
      if(el.getIdentifier().equals(bits[0]))
      {
       for(int evnum=0;evnum<el.events.size();evnum++)
       {
        event evt=el.item(evnum);
        if(evt.anomaly.equals(bits[1]))
        {
         anomList anoms=findAnomDB(el.getYear(),el.getType());
         // An existing anomaly just gets its status. A missing one is created with only name, ID
         // and status.
         anomaly anom=anoms.findAnom(el.getIdentifier(),bits[1]);
         if(anom!=null)
         {
          anom.status=anom.recommendedStatus=bits[2];
         }
         else
         {
          anom=new anomaly();
          anom.pipename=bits[0];
          anom.anomaly=bits[1];
          anom.status=anom.recommendedStatus=bits[2];
          anoms.addAnomaly(anom);
         }
        }
       }
      }
     }
    }
   } while(str!=null);

   is.close();
   fr.close();

   // All cached anomaly lists are saved at the end; an exception before this point skips every
   // save.
   for(int lp=0;lp<anomDBs.size();lp++) anomDBs.elementAt(lp).save();
  } catch(Exception e){System.out.println("load errors");}

  System.out.println("read "+count+" orphans "+orphans);
}
//----------------------------------------------------------------------
private void import5ptXP()
{
  // Unlike the other choosers here, this one does not fall back to the base directory when no load
  // path is saved.
  JFileChooser jfc=new JFileChooser(prefs.lastLoadPath);
  jfc.setDialogTitle("Select import files");
  jfc.setMultiSelectionEnabled(true);
  jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
  int retVal=jfc.showOpenDialog(null);
  if(retVal!=JFileChooser.APPROVE_OPTION) return;
  File []fl=jfc.getSelectedFiles();
  if(fl==null) return;

  // One survey year applies to every selected file.
  String yrStr=JOptionPane.showInputDialog(this,"Survey year ","DataVerse",JOptionPane.INFORMATION_MESSAGE);
  if(yrStr==null) return;

  int year=2020;
  try
  {
   // A year that isn't a whole number shows an error and imports nothing.
   Integer i=new Integer(yrStr);
   year=i.intValue();
  } catch(Exception e)
  {
   JOptionPane.showMessageDialog(this,"Bad year entered.","DataVerse",JOptionPane.ERROR_MESSAGE);
   return;
  }

  for(int lp=0;lp<fl.length;lp++)
  {
   // Each file gets its own xprofileList, which imports and stores it for the asset.
   xprofileList xpl=new xprofileList();
   xpl.import5pt(asset,fl[lp],year);
  }

  JOptionPane.showMessageDialog(this,"Read "+fl.length+" profile files.","DataVerse",JOptionPane.INFORMATION_MESSAGE);
}
//----------------------------------------------------------------------
private void importDXF()
{
  JFileChooser jfc=new JFileChooser(prefs.lastLoadPath);
  jfc.setDialogTitle("Select DXF file");
  jfc.setMultiSelectionEnabled(false);
  jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
  int retVal=jfc.showOpenDialog(null);
  if(retVal!=JFileChooser.APPROVE_OPTION) return;
  File fl=jfc.getSelectedFile();
  if(fl==null) return;

//two digit year
  Date dt=new Date();
  // Date.getYear counts from 1900, so subtracting 100 gives years since 2000, e.g. 124 becomes 24.
  int year=dt.getYear()-100;

  // "site.dxf" becomes "site_1_24.dat" for that year. The replace is case-sensitive, so ".DXF"
  // names keep their extension.
  String evtName=fl.getName().replace(".dxf","_1_");
  evtName=evtName+year+".dat";
  eventList el=new eventList(asset,evtName,true);
  // importDXF returns the count of event files it created, which is shown to the user.
  int files=el.importDXF(fl,year);

  // Only the Events pane is refreshed before the count is reported.
  mainScr.populateDataTables(mainScreen.paneType.Events);
  JOptionPane.showMessageDialog(this,"Created "+files+" new event files.","DataVerse",JOptionPane.INFORMATION_MESSAGE);
}
}
