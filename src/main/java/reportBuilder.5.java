import data.anomaly;
import data.eCodes;
import data.ecode;
import data.event;
import data.xprofile;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.NumberFormat;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import utils.dvCore;

/**
 * Frame that builds a report table from events, choosing columns and event codes, applying
 * filters, and saving or loading those settings as report templates.
 */
public class reportBuilder extends JFrame implements ActionListener, WindowListener
{
  private JCheckBox justStartsChk;
  private JCheckBox anomsOnlyChk;

  private JTable table;
  private JTable colsTable;		//Table of columns.
  private JTable codesTable;
  private DefaultTableModel colsTableModel;	//Table model of columns.
  private DefaultTableModel codesTableModel;

  private String asset;
  private String [] columns;
  private String [] codesSelected;
  private String filtAndOr= "And";
  private String filtStatus= "not set";
  private String filtRecStatus= "not set";
  /**
   * There are four column filter slots. A "not set" slot is unused; filtType and values hold the
   * comparison and threshold for the same slot.
   */
  private String [] filtColumn= {"not set","not set","not set","not set"};
  private String [] filtType= {">",">",">",">"};
  /**
   * A level of 0 disables the risk filter.
   */
  private int riskFilterLevel=0;
  private double [] values= {0,0,0,0};
  
  private String reportDescription= "";
  
  /**
   * Easting/northing box bounds, applied only while filterEN is true.
   */
  private double fminE=0,fminN=0,fmaxE=0,fmaxN=0;
  private boolean filterEN=false;
  
//***************************************Column methods***********************************************************************
  
  //Returns the display width for a column name:
  private int getColumnWidth(String column)
  {
    // Column names not listed fall back to a width of 100.
    if(column.equals("Event Code"))
    return 190;

    if(column.equals("KP"))
    return 60;

    if(column.equals("Date"))
    return 70;

    if(column.equals("Time"))
    return 60;

    if(column.equals("DCC"))
    return 60;

    if(column.equals("SD"))
    return 60;

    if(column.equals("Anomaly"))
    return 60;

    if(column.equals("Depth"))
    return 60;

    if(column.equals("Dim.X"))
    return 70;

    if(column.equals("Dim.Y"))
    return 70;

    if(column.equals("Dim.Z"))
    return 70;

    if(column.equals("Location"))
    return 120;

    if(column.equals("Comments"))
    return 190;
 
    if(column.equals("Anomaly: Status"))
    return 80;

    if(column.equals("Anomaly: Rec.Status"))
    return 80;
    
    if(column.equals("Anomaly: IMC Status"))
    return 80;
    
    if(column.equals("Anomaly: TA Status"))
    return 80;
    
    if(column.equals("Anomaly: Description"))
    return 300;

    if(column.equals("Anomaly: Assessment"))
    return 300;

    if(column.equals("Anomaly: SubAssess"))
    return 300;

    if(column.equals("Anomaly: Risk"))
    return 80;

    if(column.equals("Anomaly: Source"))
    return 80;

    if(column.equals("KP (end of pair)"))
    return 60;

    if(column.equals("Time (end of pair)"))
    return 60;

    if(column.equals("DCC (end of pair)"))
    return 60;

    if(column.equals("Depth (end of pair)"))
    return 60;

    return 100;
  }
  
  //Returns the value for a table field pertaining to a particular column and event.
  //If anom is not NULL, then it will include all the anomaly details (for columns that apply to anomaly)
  //endEvt applies to columns that have a value from the end of a pair.
  private Object getCellValue(String column, event evt, event endEvt, anomaly anom)
  {
    if(column.equals("Event Code"))
    return evt.code.longName();

    // Rounds to three decimals, e.g. 12.34567 gives 12.346. Math.round returns a long, and
    // dividing by a double gives a double.
    if(column.equals("KP"))
    return (Math.round(evt.kp*1000.)/1000.);

    if(column.equals("Date"))
    return evt.dateTime;

    if(column.equals("Time"))
    return evt.dateTime;

    if(column.equals("DCC"))
    return (Math.round(evt.dcc*10.)/10.);

    if(column.equals("SD"))
    return (Math.round(evt.sd*10.)/10.);

    // Easting and Northing are returned as strings, unlike the other numeric columns, which are
    // doubles.
    if(column.equals("Easting"))
    return ""+(Math.round(evt.e*100.)/100.);

    if(column.equals("Northing"))
    return ""+(Math.round(evt.n*100.)/100.);

    if(column.equals("Latitude"))
    return evt.latitude;

    if(column.equals("Longitude"))
    return evt.longitude;
    
    if(column.equals("CP contact"))
    return ""+(int)evt.cpContact;

    if(column.equals("CP continuous"))
    return ""+(int)evt.cpContinuous;

    if(column.equals("Anomaly"))
    {
      if(evt.isAnomaly())
      {
        try
        {
          // A whole-number anomaly id is returned as an Integer, e.g. "12" gives 12. Anything else
          // is returned as the raw string, and non-anomalies give 0.
          Integer i= new Integer(evt.anomaly);
          int anomNum= i;
          return anomNum;
        }
        catch(Exception e)
        {
          return evt.anomaly;
        }
      }
      else
        return 0;
    }

    if(column.equals("Depth") || column.equals("Height"))
    return (Math.round(evt.bathy*100.)/100.);

    if(column.equals("Depth of Bury"))
    return (Math.round(evt.dob*100.)/100.);

    if(column.equals("Cover local"))
    return (Math.round(evt.coverLocal*100.)/100.);

    if(column.equals("Cover MSB"))
    return (Math.round(evt.coverMSB*100.)/100.);

    if(column.equals("Distance from pipe"))
    return (Math.round(evt.distance*100.)/100.);

    if(column.equals("Dim.X"))
    return (Math.round(evt.dimx*100.)/100.);

    if(column.equals("Dim.Y"))
    return (Math.round(evt.dimy*100.)/100.);

    if(column.equals("Dim.Z"))
    return (Math.round(evt.dimz*100.)/100.);

    if(column.equals("Span height"))
    return (Math.round(evt.spanHeight*100.)/100.);

    if(column.equals("Span length"))
    return (Math.round(evt.spanLength*100.)/100.);

    if(column.equals("Location"))
    return evt.location;

    if(column.equals("Comments"))
    return evt.comments;

    if(column.equals("Speed(m/s)"))
    return (Math.round(evt.speed*100.)/100.);

    // Converts m/s to mph, e.g. 2 m/s gives 4.47.
    if(column.equals("Speed(mph)"))
    return (Math.round(evt.speed*2.23694*100.)/100.);

    // Converts m/s to km/h, e.g. 2 m/s gives 7.2.
    if(column.equals("Speed(km/h)"))
    return (Math.round(100.*evt.speed*3.6)/100.);

    if(column.equals("Heart rate"))
    return evt.coverLocal;

    if(column.equals("Cadence"))
    return evt.coverMSB;

    // End-of-pair columns are produced only when endEvt is given. Otherwise these columns fall
    // through and yield an empty string.
    if(endEvt != null)
    {
      if(column.equals("KP (end of pair)"))
      return (Math.round(endEvt.kp*1000.)/1000.);

      if(column.equals("Time (end of pair)"))
      return endEvt.dateTime;

      if(column.equals("Easting (end of pair)"))
      return ""+(Math.round(endEvt.e*100.)/100.);

      if(column.equals("Northing (end of pair)"))
      return ""+(Math.round(endEvt.n*100.)/100.);

      if(column.equals("Depth (end of pair)"))
      return (Math.round(endEvt.bathy*100.)/100.);

      if(column.equals("DCC (end of pair)"))
      return (Math.round(endEvt.dcc*10.)/10.);

      if(column.equals("CP continuous (end of pair)"))
      return ""+(int)endEvt.cpContinuous;
    }

    // When an anomaly is present, its picture count is added to the event's own.
    if(column.equals("Anomaly: NumPics"))
    {
      if(anom == null)
      return evt.numPictures;
      else
      return anom.getNumPics()+evt.numPictures;
    }

    // The anomaly's picture names come first, joined to the event's with a space.
    if(column.equals("Anomaly: PicNames"))
    {
      if(anom == null)
      return evt.pictures;
      else
      return anom.picNames+" "+evt.pictures;
    }

    //Return an empty string if no anomaly for an event to prevent crash:
    if(anom == null)
    return "";

    // All columns from here on need a non-null anom, which the check above guarantees.
    if(column.equals("Anomaly: Status"))
    return anom.status;

    if(column.equals("Anomaly: Status"))
    return anom.recommendedStatus;

    if(column.equals("Anomaly: IMC Status"))
    return anom.status;

    if(column.equals("Anomaly: TA Status"))
    return anom.recommendedStatus;

    if(column.equals("Anomaly: Rec.Status"))
    return anom.recommendedStatus;

    if(column.equals("Anomaly: Description"))
    return anom.description;

    if(column.equals("Anomaly: Assessment"))
    return anom.assessment;

    if(column.equals("Anomaly: SubAssess"))
    return anom.subAssess;

    if(column.equals("Anomaly: Appr.By"))
    return anom.apprBy;

    if(column.equals("Anomaly: Appr.Date"))
    return anom.apprDate;

    if(column.equals("Anomaly: Assessor"))
    return anom.assessor;

    if(column.equals("Anomaly: Review Date"))
    return anom.reviewDate;

    if(column.equals("Anomaly: Modified Date"))
    return anom.modifiedDate;

    if(column.equals("Anomaly: Report.Ref"))
    return anom.reportRef;

    if(column.equals("Anomaly: Asses.Ref"))
    return anom.assessRef;

    if(column.equals("Anomaly: Category"))
    return anom.anomCat;
    
    if(column.equals("Anomaly: ROV hazard"))
    return anom.anomCat;
    
    if(column.equals("Anomaly: Risk"))
    return anom.getRiskDisplay(true);

    if(column.equals("Anomaly: Source"))
    return anom.source;
    
    if(column.equals("Anomaly: Old number"))
    return anom.originalAnom;

    return "";
  }
  
  private Object getXPCellValue(String column, xprofile xp)
  {
    if(column.equals("KP"))
    return (Math.round(xp.kp*1000.)/1000.);

    if(column.equals("Date"))
    return xp.dateTime;

    if(column.equals("Time"))
    return xp.dateTime;

    if(column.equals("Easting"))
    return ""+(Math.round(xp.e*10.)/10.);

    if(column.equals("Northing"))
    return ""+(Math.round(xp.n*10.)/10.);

    if(column.equals("Top of Pipe"))
    return (Math.round(xp.top_depth*100.)/100.);

    if(column.equals("Depth of Bury"))
    return xp.dob/100.;

    if(column.equals("Mean Seabed"))
    return (Math.round(xp.msb*100.)/100.);

    // Top of pipe minus mean seabed, e.g. 10.25 - 9.5 gives 0.75.
    if(column.equals("Depth of Lowering"))
    return (Math.round((xp.top_depth-xp.msb)*100.)/100.);

    if(column.equals("Bottom of Trench"))
    return (Math.round(xp.bott*100.)/100.);
    
    // Unknown columns give null here, whereas getCellValue gives an empty string.
    return null;
  }

  private int findColumn(String name)
  {
    for(int lp=0; lp<table.getColumnCount(); lp++)
    {
      if(table.getColumnName(lp).equals(name))
      return lp;
    }
    // Returns -1 when no header matches the name exactly.
    return -1;
  }

  //Display column selections from columns variable in the Columns to Include table:
  private void displayColumnSels()
  {
    // Clearing first drops selections left from a previous template. Rows are matched by exact
    // string against column 0.
    colsTable.getSelectionModel().clearSelection();
    
    //Select the rows for columns in use:
    for(int lp=0; lp<columns.length; lp++)
    {
      for(int tbl=0; tbl<colsTableModel.getRowCount(); tbl++)
      {
        if(columns[lp].equals((String)colsTableModel.getValueAt(tbl,0)))
        colsTable.getSelectionModel().addSelectionInterval(tbl,tbl);
      }
    }
  }
  
  //Display code selections from codeSelected variable in the Codes to Include table:
  private void displayCodeSels()
  {
    codesTable.getSelectionModel().clearSelection();
    
    //Select the rows for codes in use:
    for(int lp=0; lp<codesSelected.length; lp++)
    {
      for(int tbl=0; tbl<codesTableModel.getRowCount(); tbl++)
      {
        if(codesSelected[lp].equals((String)codesTableModel.getValueAt(tbl,0)))
        codesTable.getSelectionModel().addSelectionInterval(tbl,tbl);
      }
    }   
  }

//***************************************Event methods*************************************************************************
  
  //Check to see if the primary version of the code is among the selected codes:
  private boolean isCodeEnabled(ecode code)
  {
    //Find the primary version of the code (e.g. 22, not 22-1):
    ecode priCode;
    
    // The code is looked up with "-1","-1" to get its primary form. An unknown code gives null and
    // the event is excluded.
    priCode= eCodes.getCode(code.getPri(),"-1","-1");
    if(priCode == null)
    return false;
    
    String codeName= priCode.shortName();

    for(int lp=0; lp<codesSelected.length; lp++)
    {
      if(codeName.equals(codesSelected[lp]))
      return true;
    }
    
    return false;
  }
  
  private void doBoxFilter()
  {
    // The dialog starts from the previous box, and okPressed is read as soon as setVisible
    // returns. Cancelling turns the box filter off.
    reportBoxDialog rbd= new reportBoxDialog(fminE,fminN,fmaxE,fmaxN);
    rbd.setVisible(true);
    
    if(!rbd.okPressed())
    {
      filterEN= false;
      return;
    }
    
    filterEN= true;
    fminE= rbd.getMinE();
    fminN= rbd.getMinN();
    fmaxE= rbd.getMaxE();
    fmaxN= rbd.getMaxN();
    
    populateTable();
  }

  //Do filter to decide if an event should be displayed:
  //Pass an anomaly to be looked at for anomalies only.
  //anom can be NULL.
  private boolean doReportFilter(event ev, anomaly anom)
  {
    if(anomsOnlyChk.isSelected() && !(ev.isAnomaly()))
    return false;

    if(!isCodeEnabled(ev.code))
    return false;

    // Keeps only start events; continuing and end events of a code are dropped.
    if(justStartsChk.isSelected() && (ev.code.isContinuing() || ev.code.isEnd()))
    return false;
    
    //If filtering by box, then reject any events which are outside the box:
    if(filterEN)
    {
      // The box is inclusive, so events lying exactly on an edge are kept.
      if(ev.e < fminE || ev.e > fmaxE)
      return false;
      if(ev.n < fminN || ev.n > fmaxN)
      return false;
    }

    //Status does NOT have to equal one of the filters, it is included if it equals one of the filters OR
    //the filter is for STATUS_OPEN and the event DOES have an open status.
    //The risk filter is described by an integer and is included if the anomaly risk is HIGHER THAN OR EQUAL TO it.
    boolean statusOK=true, recStatusOK=true, riskOK=true;
    boolean [] filterOK= {true,true,true,true};
    double value=0;

    if(!filtStatus.equals("not set"))
    {
      if(anom == null)
      statusOK= false;
      else if(anom.status == null)
      statusOK= false;
      else if(!filtStatus.toLowerCase().equals(anom.status.toLowerCase()))
      {
        // An "open" filter matches either the exact status, ignoring case, or any status the
        // anomaly reports as open.
        if(filtStatus.toLowerCase().equals("open"))
        {
          if(!anom.isStatusOpen())
          statusOK= false;
        }
        else
        statusOK= false;
      }
    }

    if(!filtRecStatus.equals("not set"))
    {
      if(anom == null)
      recStatusOK= false;
      else if(anom.recommendedStatus == null)
      recStatusOK= false;
      else if(!filtRecStatus.toLowerCase().equals(anom.recommendedStatus.toLowerCase()))
      {
        if(filtRecStatus.toLowerCase().equals("open"))
        {
          if(!anom.isRecStatusOpen())
          recStatusOK= false;
        }
        else
        recStatusOK= false;
      }
    }
    
    if(riskFilterLevel > 0)
    {
      //Reject events which are NOT anomalies:
      if(anom == null)
      riskOK= false;
      else
      {
        // Risk index at or above the level passes, so level 2 keeps index 2 and higher.
        if(anom.getRiskIndex() >= riskFilterLevel)
        riskOK= true;
        else
        riskOK= false;
      }
    }
    
    boolean columnChecked=false;
    for(int lp=0; lp<4; lp++)
    {
      if(!filtColumn[lp].equals("not set"))
      {
        columnChecked= true;
        if(filtColumn[lp].equals("KP"))
        value= ev.kp;
        else if(filtColumn[lp].equals("DCC"))
        value= ev.dcc;
        else if(filtColumn[lp].equals("SD"))
        value= ev.sd;
        else if(filtColumn[lp].equals("Depth"))
        value= ev.bathy;
        else if(filtColumn[lp].equals("Depth of Bury"))
        value= ev.dob;
        else if(filtColumn[lp].equals("CP contact"))
        value= ev.cpContact;
        else if(filtColumn[lp].equals("CP continuous"))
        value= ev.cpContinuous;
        else if(filtColumn[lp].equals("Dim.X"))
        value= ev.dimx;
        else if(filtColumn[lp].equals("Dim.Y"))
        value= ev.dimy;
        else if(filtColumn[lp].equals("Dim.Z"))
        value= ev.dimz;
        else if(filtColumn[lp].equals("Span height"))
        value= ev.spanHeight;
        else if(filtColumn[lp].equals("Span length"))
        value= ev.spanLength;
        else if(filtColumn[lp].equals("Anomaly risk"))
        {
          //A risk number of -1 means no anomaly risk is available:
          value= -1.;
          if(anom != null)
          value= anom.getRiskNumber();
          if(value == -1)
          filterOK[lp]= false;
        }

        // Comparisons are strict: with ">" and a threshold of 5, a value of exactly 5 is rejected.
        // Any type other than ">" is treated as "<".
        if(filtType[lp].equals(">"))
        {
          if(value <= values[lp])
          filterOK[lp]= false;
        }
        else
        {
          if(value >= values[lp])
          filterOK[lp]= false;
        }
      }
      else
      {
        // The neutral value of an unused slot depends on the mode: true for And, false for Or.
        if(filtAndOr.equals("And"))
        filterOK[lp]= true;
        else
        filterOK[lp]= false;
      }
    }

    if(filtAndOr.equals("And"))
    {
      // In And mode, status, rec.status and risk must all pass. All four column slots must also
      // pass, but unused slots were forced true above, and with no slot set the column test is
      // skipped.
      if(riskOK && statusOK && recStatusOK && (filterOK[0] && filterOK[1] && filterOK[2] && filterOK[3] || !columnChecked))
      return true;
      else
      return false;
    }
    else
    {
      // In Or mode an event is rejected only when both status checks fail, when risk fails, or
      // when at least one slot is set and every slot fails. Unused slots were forced false so they
      // never satisfy the Or, and columnChecked keeps an all-unset filter from rejecting
      // everything.
      if(!(statusOK || recStatusOK) ||
      (columnChecked && !filterOK[0] && !filterOK[1] && !filterOK[2] && !filterOK[3]) ||
      !riskOK)
      return false;
      else
      return true;
    }
  }
  
//***************************************Report Template methods**************************************************************
  
  //Gets the first line of a report format file, which contains the description of the report:
  private String getReportDescription(String filename)
  {
    try
    {
      FileReader fr= new FileReader(filename);
      BufferedReader is= new BufferedReader(fr);

      // Returns null for an empty file or on any read error.
      String description= is.readLine();

      is.close();

      return description;
    }
    catch(Exception e)
    {
      return null;
    }
  }
  
  //Loads the data from the named file into the filter settings, tick boxes and column/code selections
  //ready for the user to view or edit.
  private void loadReportFormat(String name)
  {
     try
     {
       FileReader fr= new FileReader(name);
       BufferedReader is= new BufferedReader(fr);

       String str;

       Double d;
       Integer i;

       // One value per line: description, columns, codes, two tick states, status, rec.status,
       // And/Or, four column/type/value triples, then an optional risk level. This order must
       // match saveReportFormat.
       str= is.readLine();
       reportDescription= str.trim();

       str= is.readLine();
       // Entries are split on exactly ", ", the separator saveReportFormat writes.
       columns= str.split(", ");

       //Split codes into an array of strings, one for each code:
       str= is.readLine();
       codesSelected= str.split(", ");

       str= is.readLine();
       justStartsChk.setSelected(str.contains("true"));

       str= is.readLine();
       anomsOnlyChk.setSelected(str.contains("true"));

       str= is.readLine();
       filtStatus= str;
       // "any", in any case, means no status filter.
       if(filtStatus.compareToIgnoreCase("any") == 0)
       filtStatus= "not set";

       str= is.readLine();
       filtRecStatus= str;
       if(filtRecStatus.compareToIgnoreCase("any") == 0)
       filtRecStatus= "not set";

       str= is.readLine();
       filtAndOr= str;

       for(int lp=0; lp<4; lp++)
       {
         str= is.readLine();
         filtColumn[lp]= str;

         str= is.readLine();
         filtType[lp]= str;

         d= new Double(is.readLine());
         values[lp]= d.doubleValue();
       }

       //Get risk integer if present in file:
       try
       {
         // The risk line is optional. A missing line (null) or a non-integer leaves the risk
         // filter off at 0.
         i= new Integer(is.readLine());
         riskFilterLevel= i.intValue();
       }
       catch(Exception e)
       {
         riskFilterLevel= 0;
       }

       is.close();
     }
     catch(Exception e)
     {
       dvCore.logger.severe("Error reading file.");
       JOptionPane.showMessageDialog(null,"Error reading file.","DataVerse",JOptionPane.ERROR_MESSAGE);
       setVisible(false);
       setVisible(true);
     }

    displayColumnSels();
    displayCodeSels();
  }

  //Saves the current report format within the program to the named file:
  private void saveReportFormat(String fname, String description, boolean assetSpecific)
  {
    // Filter thresholds are written with exactly three decimals, e.g. 1.5 becomes "1.500".
    NumberFormat form= NumberFormat.getInstance();
    form.setMinimumFractionDigits(3);
    form.setMaximumFractionDigits(3);

    try
    {
      String path;

      // Asset-specific templates go to the asset's directory; others go to the general one. fname
      // is appended to the path directly.
      if(assetSpecific)
      path= dvCore.getDirectory(asset, dvCore.filetypes.REP_FMT, -1, asset, true);
      else
      path= dvCore.getDirectory(asset, dvCore.filetypes.REP_FMT, -1, null, true);

      FileWriter fw= new FileWriter(new File(path+fname));

      // Write order must mirror loadReportFormat line for line.
      fw.write(description+"\n");
      for(int cols=0; cols<columns.length; cols++)
      {
        fw.write(columns[cols]);
        if(cols==columns.length-1)
          fw.write("\n");
        else
          fw.write(", ");
      }
      
      for(int lp=0; lp<codesSelected.length; lp++)
      {
        fw.write(codesSelected[lp]);
        if(lp==codesSelected.length-1)
          fw.write("\n");
        else
          fw.write(", ");
      }
      fw.write(justStartsChk.isSelected()+"\n");
      fw.write(anomsOnlyChk.isSelected()+"\n");
      fw.write(filtStatus+"\n");
      fw.write(filtRecStatus+"\n");
      fw.write(filtAndOr+"\n");

      for(int lp=0; lp<4; lp++)
      {
        fw.write(filtColumn[lp]+"\n");
        fw.write(filtType[lp]+"\n");
        fw.write(form.format(values[lp])+"\n");
      }

      // Written last because the loader treats this line as optional.
      fw.write(riskFilterLevel+"\n");//Risk level.

      fw.close();

      JOptionPane.showMessageDialog(null, "Save succesful", "DataVerse", JOptionPane.INFORMATION_MESSAGE);
    }
    catch(Exception e)
    {
      dvCore.logger.severe("Error saving file");
      JOptionPane.showMessageDialog(null, "Error saving file","DataVerse", JOptionPane.ERROR_MESSAGE);
    }

    //Refresh the display of templates:
    setVisible(false);
    setVisible(true);
    getRepTemplates();
  }
}
