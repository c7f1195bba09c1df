import data.anomaly;
import data.dataSheet;
import data.dsList;
import data.eventList;
import data.xprofileList;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.Vector;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import utils.dvCore;
import utils.prefs;

/**
 * Class to maintain and generate reports
 */

public class reportBuilder extends JFrame implements ActionListener, WindowListener {
	// divert if in event mode
	private boolean eventMode = true;
	private boolean simple    = false;
	
	private JComboBox           templateChoice;
	private JTable              table;

	private String asset;
	private int    thisYear = 2015;
	private Vector<eventList>    events;
	private Vector<xprofileList> profiles;
	private String [][] formatNames = new String[100][2];

	/**
	 * Fills the template combo so that combo item i+1 matches formatNames[i], because item 0 is
	 * the "Saved templates" placeholder. Column 1 is null for shared templates and holds the asset
	 * for asset-specific ones.
	 */
	private void getRepTemplates () {
		String path = dvCore.getDirectory(asset, dvCore.filetypes.REP_FMT, thisYear, null, true);

		File fileDir = new File(path);
		String [] dirList = fileDir.list();
		String description;
		int numFormats=0;
		templateChoice.removeAllItems();
		templateChoice.addItem("Saved templates");
		
		if (dirList == null)
			return;
		// The match is case-insensitive on the name's ending, so "report.FMT" is listed too. The
		// path is joined without a separator, so getDirectory must return it with a trailing one.
		for (int lp=0;lp<dirList.length;lp++) if (dirList[lp].toLowerCase().endsWith("fmt")) {
			description = getReportDescription(path + dirList[lp]);
			// A file with no description is skipped without taking a slot, which keeps combo and
			// array indexes aligned.
			if (description != null) {
				templateChoice.addItem(description);
				formatNames[numFormats][0] = dirList[lp];
				formatNames[numFormats++][1] = null;
			}			
		}
		// and for the asset as well
		path = dvCore.getDirectory(asset, dvCore.filetypes.REP_FMT, thisYear, asset, true);
		fileDir = new File(path);
		dirList = fileDir.list();
		if (dirList == null)
			return;
		for (int lp=0;lp<dirList.length;lp++) if (dirList[lp].toLowerCase().endsWith("fmt")) {
			description = getReportDescription(path + dirList[lp]);
			if (description != null) {
				templateChoice.addItem(description);
				formatNames[numFormats][0] = dirList[lp];
				formatNames[numFormats++][1] = asset;
			}			
		}
	}

	
	/// <summary>
	/// Open a viewer for the file named in the selected table row
	/// </summary>
	private void callVisualiser () {
		xpViewer xpv;
		simpleView vis;
		
		if (table.getSelectedRowCount() != 1) {
			JOptionPane.showMessageDialog(this, "Please select ONE row.", "DataVerse", JOptionPane.ERROR_MESSAGE);
			// The frame is hidden and shown again after each error dialog.
			setVisible(false);
			setVisible(true);
			return;
		}
		int row = table.getSelectedRow();
		int nameCol = findColumn("Filename");
		if (nameCol == -1) {
			JOptionPane.showMessageDialog(this, "Filename column must be in table for this to work.", "DataVerse", JOptionPane.ERROR_MESSAGE);
			setVisible(false);
			setVisible(true);
			return;
		}
		// get the KP
		double kp = 0.0;
		int kpCol = findColumn("KP");
		// If the KP column is missing or its cell is not a Double, kp stays 0.0.
		if (kpCol != -1) try {
			kp = (Double)table.getValueAt(row, kpCol);
		} catch (Exception e) {}
		String anomaly = "";
		int anomCol = findColumn("Anomaly");
		if (anomCol != -1) try {
			anomaly = table.getValueAt(row, anomCol)+ "";
		} catch (Exception e) {
			e.printStackTrace();
			anomaly = "";
		}
		// An anomaly of "0" counts as no anomaly.
		if (anomaly.equals("0")) anomaly = "";

		String targetName = (String)table.getValueAt(row, nameCol);
	    if (targetName.endsWith(".str") || targetName.endsWith(".dsh")) {
	    		// A structure file opens through its data sheet, which is looked up by the ".dsh"
	    		// name.
	    		if (targetName.endsWith(".str")) targetName = targetName.replace(".str", ".dsh");
	    		dataSheet ds = dsList.dsList.getDatasheet(targetName);
	    		if (ds != null) {
		    		structureContainer dsw = new structureContainer(asset, ds.getYear(), targetName, ds.longname);
		    		dsw.setVisible(true);
	    		} else {
	    			JOptionPane.showMessageDialog(null, "Can't find data sheet "+targetName, "DataVerse", JOptionPane.ERROR_MESSAGE);
	    		}
	      } else if (!eventMode) {
	  		// If no profile matches, year stays 0.
	  		int year = 0;
	  		for (int lp=0;lp<profiles.size();lp++) if (targetName.equals(profiles.elementAt(lp).getName())) {
	  			year = profiles.elementAt(lp).getYear();
	  			break;
   
	  		}
	  		xpv = new xpViewer(asset, year, targetName, (float)kp, new Date());
	  		xpv.setLocationRelativeTo(null);
	  		xpv.setVisible(true);
 
	  		// The viewer is shown before its data is loaded.
	  		xpv.loadXPs(targetName, year, (float)kp, true);
	  		} else {
	  			boolean riserMode = false;
	  			// Only files ending ".ris" open in riser mode.
	  			if (targetName.endsWith(".ris")) riserMode = true;
	  			vis = new simpleView(asset, targetName, "", null,
	  	   				null, true, (float)kp, anomaly, true, riserMode, simple);
	      vis.setSize(1000, 580);
	      vis.setVisible(true);

	  	}
	}
	
	private static boolean graphStatoil = false;
	
	/// <summary>
	/// Get the graph options from the user and write the graphed report
	/// </summary>
	private void callGraphExport () {
		// By default the output goes to the report directory for thisYear.
		if (prefs.graphOutput == null) {
			prefs.graphOutput = dvCore.getDirectory(asset, dvCore.filetypes.REPORT, thisYear, null, true) 
			+ "graphs.rtf";
		}
		reportGraphDialog rgd = new reportGraphDialog(prefs.graphTemplate, prefs.graphOutput,
				prefs.graphBathyFile, prefs.graphXPFile,
				prefs.histBinSize, prefs.graphMinKP, prefs.graphMaxKP,
				prefs.graphSpanHist, prefs.graphSpanScatter, prefs.graphExpHist,
				prefs.graphExpScatter, graphStatoil,
				prefs.graphLongProfile, prefs.graphDoBProfile, prefs.graphAutoKP,
				prefs.graphUseBathy);
		// Title texts are passed on only when set, so a null one leaves the dialog's own default.
		if (prefs.spanHistTitleTxt != null)
			rgd.setSpanHistTitleTxt(prefs.spanHistTitleTxt);
		if (prefs.spanScatTitleTxt != null)
			rgd.setSpanScatTitleTxt(prefs.spanScatTitleTxt);
		if (prefs.expHistTitleTxt != null)
			rgd.setExpHistTitleTxt(prefs.expHistTitleTxt);
		if (prefs.expScatTitleTxt != null)
			rgd.setExpScatTitleTxt(prefs.expScatTitleTxt);
		if (prefs.slopeTitleTxt != null)
			rgd.setSlopeTitleTxt(prefs.slopeTitleTxt);
		if (prefs.dobTitleTxt != null)
			rgd.setDoBTitleTxt(prefs.dobTitleTxt);
		rgd.setVisible(true);
		// Cancel returns before any preference is written back or saved.
		if (!rgd.okPressed())	return;
		
		// write back prefs
		prefs.graphOutput    = rgd.getOutput();
		prefs.graphTemplate  = rgd.getTemplate();
		prefs.graphBathyFile = rgd.getBathyFile();		
		prefs.histBinSize    = rgd.getBinSize();
		prefs.graphMinKP     = rgd.getMinKP();
		prefs.graphMaxKP     = rgd.getMaxKP();
		prefs.graphSpanHist  = rgd.getSpanHist();
		prefs.graphSpanScatter = rgd.getSpanScatter();
		prefs.graphExpHist   = rgd.getExposureHist();
		prefs.graphExpScatter = rgd.getExposureScatter();
		// This flag is static, so it lasts for the session across frames, but it is never saved
		// with the preferences.
		graphStatoil = rgd.getUseStatoilCodes();
		prefs.graphLongProfile = rgd.getLongProfile();
		prefs.graphDoBProfile  = rgd.getDoBProfile();
		prefs.graphAutoKP = rgd.getAutoKPlimits();
		prefs.graphUseBathy = rgd.getUseBathyFile();
		
		prefs.spanHistTitleTxt = rgd.getSpanHistTitleTxt();
		prefs.spanScatTitleTxt = rgd.getSpanScatTitleTxt();
		prefs.expHistTitleTxt = rgd.getExpHistTitleTxt();
		prefs.expScatTitleTxt = rgd.getExpScatTitleTxt();		
		prefs.slopeTitleTxt = rgd.getSlopeTitleTxt();
		prefs.dobTitleTxt = rgd.getDoBTitleTxt();
		
		prefs.savePreferences();
		
		// read the template
	    String template="";
	    try {
	        FileReader fr = new FileReader(prefs.graphTemplate);
	        BufferedReader is = new BufferedReader(fr);
	        String line;
	        // readLine drops line terminators, so the template lines are joined with no separator
	        // between them.
	        do {
	          line = is.readLine();
		      if (line != null) template += line;
	        } while (line != null);
	        is.close();
	    }  catch (Exception e) {
	        dvCore.logger.severe("Error reading template file");
	        JOptionPane.showMessageDialog(null, "Error reading template file", "Script Report Writer", JOptionPane.ERROR_MESSAGE);
	        setVisible(false);
	        setVisible(true);
	        return;
	    }

	    // write the file
	    try {
	    	FileWriter fw = new FileWriter(new File(prefs.graphOutput));
	    	String picStr = "";
	    	boolean statoilRules  = rgd.statoilRules();
	    	boolean customKPs     = rgd.useCustomKPs();
	    	boolean useRepGen     = rgd.useRepGen();
	    	double  minKP = rgd.getMinKP(), maxKP = rgd.getMaxKP();
	    	int statoilCodeType = rgd.getStatoilCodes();
	    	if (rgd.doSupportGraph()) {
		    	// Graph types 0 to 3 are support percentage, span length, exposure percentage and
		    	// exposure length, as their axis labels show.
		    	picStr += makeGraph(0, prefs.histBinSize, statoilRules, statoilCodeType,
		    		customKPs, minKP, maxKP, rgd.getSpanHistTitleTxt(), "KP", "Percentage in Span");	    			
	    	}
	    	if (rgd.doSpansGraph()) {
		    	picStr += makeGraph(1, prefs.histBinSize, statoilRules, statoilCodeType,
		    	    	 customKPs, minKP, maxKP, rgd.getSpanScatTitleTxt(), "KP", "Length of Span (m)");	    			
	    	}
	    	if (rgd.doExposureGraph()) {
	    		picStr += makeGraph(2, prefs.histBinSize, statoilRules, statoilCodeType,
			    		customKPs, minKP, maxKP, rgd.getExpHistTitleTxt(), "KP", "Percentage in Exposure");    		
	    	}
	    	if (rgd.doExpScatterGraph()) {
				picStr += makeGraph(3, prefs.histBinSize, statoilRules, statoilCodeType,
			    		customKPs, minKP, maxKP, rgd.getExpScatTitleTxt(), "KP", "Length of Exposure (m)");
	    	}
	    	if (rgd.doSlopeGraph()) {
				picStr += makeBathyGraph(true, prefs.graphBathyFile, useRepGen, customKPs, minKP, maxKP, rgd.getSlopeTitleTxt(), "KP", "Slope (red %) / Bathy (blue, m)");
	    	}
	    	if (rgd.doDoBGraph()) {
				picStr += makeBathyGraph(false, prefs.graphBathyFile, useRepGen, customKPs, minKP, maxKP, rgd.getDoBTitleTxt(), "KP", "DoB (red, m) / Bathy (blue, m)");
	    	}

	    	// Every occurrence of GRAPHAREA1 gets the graphs, in the order they were built above.
	    	template = template.replace("GRAPHAREA1", picStr);
	       	fw.write(template);
	       	fw.close();	      
      } catch (Exception e) {
    	  e.printStackTrace();
    	  dvCore.logger.severe("Error saving "+prefs.graphOutput);
    	  JOptionPane.showMessageDialog(null, "Error writing "+prefs.graphOutput, "Report Writer", JOptionPane.ERROR_MESSAGE);
          setVisible(false);
          setVisible(true);
          return;    	
      }

	  dvCore.openFile(prefs.graphOutput);	
	}
	

	
	private void doScriptReport () {
		eventList elist = getEventSet(0);
		// The template dialog takes its year from the first event set only.
		chooseTemplateDialog ctd = new chooseTemplateDialog(asset, elist.getYear());
		ctd.setVisible(true);
		setVisible(false);
		setVisible(true);
		if (!ctd.okPressed()) return;
		String filename = ctd.getOutfile();
		String template = ctd.getTemplate();
		if (filename != null) {
			// Report generation runs on its own thread. With several event sets, each gets its own
			// file: "rep.rtf" with set "A" becomes "rep_A.rtf". With one set the chosen name is
			// used unchanged.
			Thread rb = new Thread() {
				@Override
				public void run() {
					for (int lp=0;lp < events.size();lp++) {
						String reportName = filename;
						if (events.size()>1) {
							int dot=filename.lastIndexOf(".");
							// no extension: append the event set name at the end
							if (dot < 0) dot = filename.length();
							reportName = filename.substring(0, dot)+"_"+(getEventSet(lp).getFilename()) +
							filename.substring(dot);
						}
						createScriptRTF(lp, template, reportName);
					}
					JOptionPane.showMessageDialog(null, "Report Succesful", "DataVerse", JOptionPane.INFORMATION_MESSAGE);
					reportBuilder.this.setVisible(false);
					reportBuilder.this.setVisible(true);
				}
			};
			rb.start();	 // off we go!
	    	
    	}		
	}

}
