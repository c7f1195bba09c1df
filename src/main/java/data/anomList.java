/*
 * Holds the anomalies recorded for one asset, survey type and year, read from and written back to
 * a file named like anoms_12.gvi in that asset's anomaly directory. The reading constructor parses
 * a format where plain lines start new anomalies via anomaly.readBPline and '#NN' lines set tagged
 * fields on the most recent one; save writes every anomaly back through saveBPformat. Loaded lists
 * are shared through the static anomDBs registry, which getAnomDB and loadHistoricalAnomalies fill
 * and clear empties. checkEventExists cross-checks an anomaly against the event file of the same
 * year, caching the last event list read in static fields.
 */
package data;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

import utils.dvCore;

/*=**********************************************************************
**********  class to hold a list of anomalies
**********
****************************************************************************/
public class anomList{

	private Vector<anomaly> anoms;		// anomalies in this list

	private String type;							// file extension / survey type
	private String filename;
	private String directory;

	private int year;
	/**
	 * Only setUnsavedChanges sets this to true. addAnomaly and deleteRecord leave it untouched,
	 * and a successful save resets it.
	 */
	private boolean unsavedChanges = false;		// true if changes made to anomalies and not yet saved
	private String asset;

	/**
	 * Shared by all callers: getAnomDB, loadHistoricalAnomalies and getNewestVersion scan it, and
	 * clear empties it between jobs.
	 */
	public static Vector<anomList> anomDBs = new Vector<anomList>();	// all loaded anomaly lists
	// cache of the last event file opened when checking anomalies
	private static String lastQCeventFile = null;
	private static eventList qcEvents = null;

	/**
	 * Indexed [probability-1][effect-1] from a risk written as 'probability:effect', each 1 to 5.
	 * For example, '2:4' reads row 1, column 3, giving 'Medium'.
	 */
	private String[][] premierRiskMap = {{"Low","Low", "Low", "Low", "Medium"},
      {"Low", "Low", "Medium", "Medium", "Medium"},
	      {"Low", "Medium", "Medium", "Medium", "High"},
	      {"Low", "Medium", "Medium", "High", "High"},
        {"Medium", "Medium", "High", "High", "High"}};
        
	
	/*=**********************************************************************
	**********  procedure
	**********   anomList(String asst, int yr, String typ)
	****************************************************************************/
	public anomList(String asst, int yr, String typ){

		// Creates an empty list without reading any file, so a later save overwrites any existing
		// file of the same name.
		type = typ;
		year = yr;
		asset = asst;
		anoms = new Vector<anomaly>();

		// Two-digit year suffix: 2005 gives '05' and 2012 gives '12'. For 1998 the padded '0-2' is
		// replaced with '98' by the last check.
		String sYear = year-2000 + "";
		if (year - 2000 < 10) sYear = "0" + sYear;
		if (year < 2000) sYear = "" + (year-1900);

		directory = dvCore.getDirectory(asset, dvCore.filetypes.ANOM, year, null, true);
		filename = "anoms_" + sYear + "." + type;
	}

	/*=**********************************************************************
	**********  procedure
	**********   anomList(String asst, String typ, int yr)
	****************************************************************************/
	public anomList(String asst, String typ, int yr){

		boolean readDesc = false;
		boolean readAss = false;
		boolean readSass = false;
		anomaly anom = null;
		// A client name containing 'remier' turns on the numeric risk conversion in tag 17.
		boolean isPremier = eCodes.getClient().contains("remier");

		FileReader fileR = null;
		BufferedReader buffR;

		String fpLower;
		// Lower-cased asset name plus a comma; a data line starting with this ends any open
		// multi-line field and begins a new anomaly.
		fpLower = asst.toLowerCase() + ",";
		year = yr;
		type = typ;
		asset = asst;

		anoms = new Vector<anomaly>();

		String sYear = "" + (year-2000);
		if (year - 2000 < 10) sYear = "0" + sYear;
		if (year < 2000) sYear = "" + (year-1900);

		filename = "anoms_" + sYear + "." + type;
		directory = dvCore.getDirectory(asset, dvCore.filetypes.ANOM, year, null, true);

		File test = new File(directory + filename);
		// A missing file leaves the list empty but with filename and directory set, so a later
		// save creates the file.
		if (!test.exists()){

			return;
		}

		try {
			fileR = new FileReader(directory + filename);
			// The reader buffer is sized to the whole file, with a minimum of 2048 characters.
			int buffsize = (int) test.length();
			if (buffsize < 2048){
				buffsize = 2048;
			}
			buffR = new BufferedReader(fileR, buffsize);

			String line = buffR.readLine();

			while (line != null) {

				// Lines of three characters or fewer are skipped without closing an open
				// multi-line field.
				if (line.length() > 3) {

					if (line.startsWith("#")) {		// read a tagged field


						// Any tag line closes the open multi-line field before its own tag is
						// applied.
						readAss = false;
						readDesc = false;
						readSass = false;

						int startAss = -1;


						try {
							// The tag is the two characters after '#', so '#04 text' gives tag 4
							// with value 'text'. An unreadable tag becomes -1, which, like any
							// number above 23, matches no case, so its value is dropped.
							Integer i = new Integer(line.substring(1,3));
							startAss = i;
						}
						catch (Exception e) {
							dvCore.logger.severe("anomList: ERROR no type found >" + line + "< " + filename);
							startAss = -1;
						}

						line = line.substring(3).trim();

						switch(startAss){
							// Tags write to the most recently created anomaly. A tag line that
							// matches a case before any data line throws on the null anom, and the
							// outer handler logs it and stops reading.
							case (1): 	anom.description = line;
													readDesc = true;
													break;

							case (2): 	anom.source = line;
													break;

							// Tag 3 sets both status and recommendedStatus; a later tag 12
							// replaces only recommendedStatus.
							case (3): 	anom.recommendedStatus = line;
                                anom.status = line;
													break;

							case (4): 	anom.assessment = line;			// read assessment data
													readAss = true;
													break;

							case (5): 	anom.subAssess = line;			// read subAssessment data
													readSass = true;
													break;

							case (6): 	anom.reportRef = line;
													break;

							case (7): 	anom.reviewDate = line;
													break;

							case (8): 	anom.apprBy = line;
													break;

							case (9): 	anom.apprDate = line;
													break;

							case (10):  anom.assessRef = line;
													break;

							case (11): 	anom.assessor = line;
													break;

							case (12): 	anom.recommendedStatus = line;
													break;

							case (13): 	anom.anomCat = line;		// anomaly category
													break;

							case (14): 	anom.kp = line;
													break;

							case (15): 	anom.modifiedDate = line;
													break;

							case (16): 	anom.attachments = line;	// list of attached files
													break;

							case (17): 	anom.risk = line;	// risk ranking
                                        // The conversion runs only for such clients and only when
                                        // the value holds ':'; otherwise the text is kept as read.
                                        // A part that is not a number, or lies outside 1 to 5,
                                        // throws inside the try and leaves risk empty.
                                        if (isPremier && anom.risk.contains(":")){
                                              String[] bits = line.split(":");
                                              try {
                                                    Integer i = new Integer(bits[0]);
                                                    int probability = i - 1;
                                                    i = new Integer(bits[1]);
                                                    int effect = i - 1;
                                                    System.out.println(anom.risk + " " + premierRiskMap[probability][effect]);
                                                    anom.risk = premierRiskMap[probability][effect];
                                              }
                                              catch (Exception e){
                                                    System.out.println("Risk error " + anom.risk);
                                                    anom.risk = "";
                                              }
                                        }
                                        break;

							case (18): 	try {
														  // Tags 18, 20 and 21 parse whole numbers and fall
														  // back to 0 when the text is unreadable.
														  Integer i = new Integer(line.trim());
														  anom.sequenceNumber = i;
														}
														catch (Exception e) {
							 								dvCore.logger.severe("anomList: bad sequenceNumber >" + line + "< " + filename);
														  anom.sequenceNumber = 0;
														}
													break;

							case (19): 	anom.serialNumber = line;
													break;

							case (20): 	try {
															Integer i = new Integer(line.trim());
															anom.firstReportedYear = i;
														}
														catch (Exception e) {
							 								dvCore.logger.severe("anomList: bad firstReportedYear >" + line + "< " + filename);
															anom.firstReportedYear = 0;
														}
													break;

							case (21): 	try {
															Integer i = new Integer(line.trim());
															anom.surveyYear = i;
														}
														catch (Exception e) {
							 								dvCore.logger.severe("anomList: bad surveyYear >" + line + "< " + filename);
															anom.surveyYear = 0;
														}
													break;

							case (22): 	anom.contractorAnom = line;
													break;

							case (23): 	anom.originalAnom = line;
													break;
						}
					}
					else {									// not # therefore part of data

						// While a multi-line field is open, only a line starting with this asset's
						// name and a comma closes it. Any other line is appended to the field with
						// a newline.
						if ((readSass || readDesc || readAss) && line.toLowerCase().startsWith(fpLower)){		// new anomaly
								
							readAss  = false;
							readDesc = false;
							readSass = false;
						}

						if (readDesc){					// read another part of the description

							String desc = anom.description;
							anom.description = desc + "\n" + line;
						}
						else if (readAss){				// read another part of the assessment

							String ass = anom.assessment;
							anom.assessment = ass + "\n" + line;
						}
						else if (readSass){				// read another part of the subAssessment

							String ass = anom.subAssess;
							anom.subAssess = ass + "\n" + line;
						}
						else {						// normal data to process

							// Outside a multi-line field, each line is one anomaly record, parsed
							// by readBPline and appended in file order, the order getItem indexes.
							anom = new anomaly();
							anom.readBPline(line);

							anoms.add(anom);
						}
					}
				}

				line = buffR.readLine();
			}

			buffR.close();
			buffR = null;
		}
		catch (Exception e) {
			 // Any failure stops reading, and the anomalies already added stay in the list.
			 dvCore.logger.severe("anomList: error reading " + filename);
		}
		finally {
			try {
				if (fileR != null) fileR.close();
			}
			catch (Exception e) {
				dvCore.logger.severe("anomList: error closing " + filename);
			}
		}

	}
	
	/*=*********************************************************************
	**********  procedure/Accessor method
	**********   getItem (int no)
	***************************************************************/
	public anomaly getItem (int no){
		// An out-of-range index yields null instead of an exception.
		if (no >=0 && no < anoms.size()) {
			return anoms.get(no);
		}
		else {
			return null;
		}
	}


	/*=*********************************************************************
	**********  find an anomaly
	**********   findAnom (String pipename, String anom)
	***************************************************************/
	public anomaly findAnom (String pipename, String anom){
		for (int a=0; a<anoms.size(); a++) {
			anomaly an = getItem(a);
			// Compares both the anomaly id and the pipe name without regard to case; the first
			// match in list order wins.
			if (an.anomaly.equalsIgnoreCase(anom) && pipename.equalsIgnoreCase(an.pipename)){
				return an;
			}
		}

		return null;
	}

	/*=*********************************************************************
	**********  find an anomaly
	**********   Premier cuts off end of anomaly
	***************************************************************/
	public anomaly findAnomPremier (String pipename, String anom){
		String upto;
		anom = anom.toLowerCase();
		
		// Drops a trailing '_new', or otherwise a three-character suffix starting with '_':
		// 'FJ-01_new' and 'fj-01_a2' both become 'fj-01'. Names shorter than three characters make
		// charAt throw and are matched whole.
		if (anom.toLowerCase().endsWith("_new"))
		{	upto = anom.substring(0, anom.length()-4);
		}
		else
		{ try {
				if (anom.charAt(anom.length()-3) == '_')
				{	upto =  anom.substring(0, anom.length()-3); 
				}
				else
				{	upto = anom;
				}
			} catch (Exception e)
			{	upto = anom;
			}
		}

		for (int a=0; a<anoms.size(); a++) {
			anomaly an = getItem(a);
			// Matches by prefix on the anomaly id, so 'fj-01' also matches 'fj-012'; the first in
			// list order is returned.
			if (an.anomaly.toLowerCase().startsWith(upto)){
				return an;
			}
		}

		return null;
	}


	/*=*********************************************************************
	**********  procedure/Accessor method
	**********   addAnomaly(anomaly an) 
	**********   deleteRecord(anomaly anom)
	***************************************************************/
	public void addAnomaly(anomaly an){
		anoms.add(an);
	}

	public void deleteRecord(anomaly anom)
	{anoms.remove(anom);
	}

	/*=*********************************************************************
	**********  procedure/Accessor method
	**********   save
	***************************************************************/

	public boolean save(){

		FileWriter fileW = null;
		BufferedWriter buffW = null;

		try {
			// Rewrites the whole file from the in-memory list, in list order. unsavedChanges is
			// cleared only on success, and any failure returns false.
			fileW = new FileWriter(new File(directory + filename));
			buffW = new BufferedWriter(fileW);

			for (int a=0; a<anoms.size(); a++) {

				anomaly anom = getItem(a);
				anom.saveBPformat(buffW, asset);
			}

			buffW.close();
			unsavedChanges = false;
		}
		catch (Exception e) {
			dvCore.logger.severe("Error saving anomaly file " + filename);
			return false;
		}
		finally {
			try {
				if (buffW != null) buffW.close();
				else if (fileW != null) fileW.close();
			}
			catch (Exception e) {
				dvCore.logger.severe("Error closing anomaly file " + filename);
			}
		}

		return true;
	}

	/*=*********************************************************************
	**********   getAnomDB
	***************************************************************/

	public static anomList getAnomDB(String asst, String type, int year)
	{
	  anomList anl;

	  for(int a=0; a<anomDBs.size(); a++)
	  {
	    anl = anomDBs.get(a);

	    // Matches on type and year only; asst is used only when no list matches and a new one is
	    // read from disk and registered.
	    if (type.equals(anl.getType()) && year == anl.getYear())
	    {
	      return anl;
	    }
	  }

	  // not found, need to load up a new anomaly file

	  anl = new anomList(asst, type, year);
	  anomDBs.add(anl);

	  return anl;
	}

	/*=*********************************************************************
	**********  get anomaly picture directory
	***************************************************************/
	public String getPictureDir(){
		String surveyType = type;
		// Later checks override earlier ones, so a type containing both 'sss' and 'dat' maps to
		// 'gvi'. Types matching none of the three are passed through unchanged.
		if (surveyType.toLowerCase().contains("sss")) surveyType = "gi";
    if (surveyType.toLowerCase().contains("dat")) surveyType = "gvi";
    if (surveyType.toLowerCase().contains("str")) surveyType = "structs";
		return dvCore.getDirectory(asset, dvCore.filetypes.IMAGE, year, surveyType, false);
	}


	/*=*********************************************************************
	**********  procedure/Accessor method
	**********   getYear ()
	**********   getSize ()
	**********   getType ()
	**********   getFileName ()
	**********   getUnsavedChanges
	**********   setUnsavedChanges
	***************************************************************/
	public int getYear ()  				{   return year;                       }
	public int getSize ()  				{   return anoms.size();               }
	public String getType () 			{   return type;                       }
	public String getFileName () 	{   return filename;                   }
	public boolean getUnsavedChanges () {   return unsavedChanges;         }
	public void setUnsavedChanges (boolean changed) {   unsavedChanges = changed;  }

	
	/*=*********************************************************************
	**********  load all previous versions of the anomaly file
	**********   loadHistoricalAnomalies
	***************************************************************/

	public static void loadHistoricalAnomalies (String asset)
	{
	  String directory = dvCore.getDirectory(asset, dvCore.filetypes.ANOM, 0, null, false);
		File fileDir = new File(directory);

		String[] dirList = fileDir.list();
		String fname = "";

		if (dirList == null) {				// was error listing the directory

			dvCore.logger.severe("error listing " + directory);
			return;
		}

		for (int f=0; f<dirList.length; f++){		// loop through all files

			fname = dirList[f];

			if (fname.startsWith("anoms")) {		// it is an anomaly file

				boolean loaded = false;

				for (int a=0; a<anomDBs.size(); a++) {

					anomList anl = anomDBs.elementAt(a);

					// A file counts as loaded if its name contains the filename of any registered
					// list.
					if (fname.contains(anl.getFileName())){	// already loaded
						loaded = true;
					}
				}

				if (!loaded) {

					try {
						// The type is everything after the first '.', and the year is the two
						// characters after the first '_'. 'anoms_98.gvi' gives 1998, and
						// 'anoms_05.gvi' gives 1905, which the 1980 cutoff lifts to 2005. A name
						// that does not parse is logged and skipped.
						String type = fname.substring(fname.indexOf(".")+1);
						String yStr = fname.substring(fname.indexOf("_")+1, fname.indexOf("_")+3);

						Integer i = new Integer(yStr);
						int year = i + 1900;
						if (year < 1980) year += 100;

						anomList anoms = new anomList(asset, type, year);
						anomDBs.add(anoms);
					}
					catch (Exception e) {
						dvCore.logger.severe("error loading " + fname);
					}
				}
			}
		}
	}

	public anomaly getNewestVersion (String pipeName, String anomName)
	{
	  // Reads only the static registry, not this list. The highest year holding a match wins, and
	  // on equal years the earlier registered list is kept; the result is null when no list holds
	  // the anomaly.
	  int newest = -1;
	  anomaly newest_anom = null;

	  for (int a=0; a<anomDBs.size(); a++)
	  {
	    anomList anl = anomDBs.elementAt(a);
	    anomaly anom = anl.findAnom(pipeName, anomName);

	    if (anom != null)				// if have found the anomaly
	    {
	      if (anl.year > newest)		// if survey year newer than all others so far
	      {
	        newest = anl.year;			// save details of this one
	        newest_anom = anom;
	      }
	    }
	  }

	  return newest_anom;
	}
	
	/*=**********************************************************************
	**********  get the filename for the events relevant to this anomaly list
	*********************************************************************/
	public String getEventFilename(anomaly anom){
		// For example, pipe 'P1' in a 2005 'gvi' list gives 'P1_05.gvi', and a 1998 list gives
		// 'P1_98.gvi'.
		String sYear = (year-1900) + "";
		if (year >= 2000) sYear = (year - 2000) + "";
		if (sYear.length() == 1) sYear = "0" + sYear;

	  return anom.pipename + "_" + sYear + "." + type;
	}
	 
	/*=**********************************************************************
	**********  check that the anomaly exists in the event file of the same year
	*********************************************************************/
	public String checkEventExists(int anNum){
		String sYear = (year-1900) + "";
		if (year >= 2000) sYear = (year - 2000) + "";
	    if (sYear.length() == 1) sYear = "0" + sYear;

		// anNum must be a valid index: getItem returns null otherwise, and getEventFilename reads
		// a field from the result.
		anomaly anom = getItem(anNum);
		String eventFile = getEventFilename(anom);
		String dir = dvCore.getDirectory(asset, dvCore.filetypes.EVENT, year, "", false);
		// The last event file read is cached in statics shared by all lists and reloaded only when
		// its full path changes.
		if (!(dir + eventFile).equals(lastQCeventFile) || qcEvents == null){
			lastQCeventFile = dir + eventFile;
			File test = new File(dir + eventFile);
		    // Tries the exact name, then the upper-cased name. When neither exists, qcEvents is
		    // set to null while lastQCeventFile keeps the path, so the next call checks the disk
		    // again.
		    if (!test.exists()){
		      test = new File(dir + eventFile.toUpperCase());
			  if (!test.exists()){
			  	qcEvents = null;
				return "Events " + eventFile + " does not exist.";
			  }
			  else{
			  	qcEvents = new eventList(asset, eventFile.toUpperCase());  
			  }
			}
			else{
				qcEvents = new eventList(asset, eventFile);
			}
		}	
		int posn = qcEvents.findAnom(anom.anomaly);
		if (posn == -1){
			return "Anomaly " + anom.anomaly + " not found in " + eventFile;
		}

		// null means the anomaly was found; any other return is a message naming the missing file
		// or anomaly.
		return null;
	}

  /*=**********************************************************************
  **********  check if use new anomaly status values
  *********************************************************************/
  public static boolean useNewAnomStatus(){
    // True when the client name contains either substring.
    if (eCodes.getClient().contains("remier") || eCodes.getClient().contains("epsol")) return true;
    return false;
  }
  
  /*=**********************************************************************
  **********  clear all data from previous jobs
  *********************************************************************/
  public static void clear(){
  	// Only the registry is emptied; the cached QC event list stays until a different path is
  	// checked.
  	anomDBs.clear();
  	
  }
}
