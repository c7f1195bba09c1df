/*
 * Loads the data sheets for each year from a per-year .dsh text file into one in-memory list, and
 * can search, save or patch them. addYear parses a file line by line: a bare name line starts a
 * new dataSheet, and the keyword lines after it fill in that sheet's fields. A flag array records
 * which years have been read, so isYearLoaded and findByEventName read a file only once. The
 * lookup methods scan the whole list, which can hold sheets from several years at once. save
 * writes one year's sheets back, and remapDriveLetter rewrites HOTS lines in the files on disk.
 */
package data;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;

import utils.dvCore;

// Represents a list of dataSheet objects, loaded from the .DSH files from the disk.
// Used to search for the data sheet for a given field or event.

public class dsList {
    private String asset;
    private Vector<dataSheet> list;
    private final int NUM_YEARS = 60;
    /**
     * Loaded-year flags, indexed by year minus 1990, so they cover 1990 to 2049.
     */
    private boolean[] years = new boolean[NUM_YEARS];
    
    /**
     * Static holder of the same type; nothing in this class assigns it, so it stays null until
     * something else sets it.
     */
    public static dsList dsList = null;
    
    public dsList(String ast) {    	
    	for(int lp=0; lp<NUM_YEARS; lp++) {years[lp] = false;}
        list = new Vector<dataSheet>();
        asset = new String(ast);
    }
    public int tellSize() { return(list.size()); }
    public dataSheet item(int index) { return(list.elementAt(index)); }
    /**
     * Returns 1 straight away if the year is already loaded, 0 if the file is missing, empty or
     * cannot be opened, and otherwise the number of sheets started.
     */
    public int addYear(int year) {
    	if(isYearLoaded(year)) {return(1);}   // already loaded ok

    	int entries = 0;
        dataSheet ds = null;
        String path = dvCore.getDirectory(asset, dvCore.filetypes.STRUCT, year, "", false);

        String fname = path + "dsh_" + year + ".dsh"; 
        String yearStr = new String("_");
        int nameCount = 0;
        // Suffix added to every sheet name for this year. For example, 1998 gives "_98.dsh", 2005
        // gives "_05.dsh" and 2015 gives "_15.dsh".
        if (year < 2000)
        	yearStr = yearStr + (year - 1900);
        else if (year < 2010)
        	yearStr = yearStr + ("0" + (year - 2000));
    	else
    		yearStr = yearStr + (year - 2000);
        
        
        yearStr +=  ".dsh";

        File fl = new File(fname);

        if (!fl.exists()) return(0); //give up if the DSH file is not there
        if (fl.length() == 0) return(0); //if the DSH file is empty just return
        
        
        BufferedReader is = null;
        try {
	        // The read buffer is sized to the whole file length.
	        FileReader fr = new FileReader(fl);
	        is = new BufferedReader(fr, (int)fl.length());
	        
            // The flag is set before parsing, so a later read error still leaves the year marked
            // as loaded, and addYear will not try it again.
            years[year-1990] = true;            // tell other code that this year is loaded

				String str;
				
				try {
    	            while((str = is.readLine()) != null) {
    	            	if (str.length() > 5) {
    	            		// Lines longer than five characters are used only once a sheet exists,
    	            		// and those starting with "#" are skipped. Each keyword's value starts
    	            		// just after the keyword and one separator character.
    	            		if(!(ds == null || str.startsWith("#"))) {                   // read file entry
    	            			if(str.startsWith("DATA")) {ds.setEventFileName(str.substring(5));}
    	            			else if(str.startsWith("NAME")) { ds.longname = new String(str.substring(5)); nameCount++; }
    	            			else if(str.startsWith("WSCP")) { 
    	            			}
    	            			else if (str.startsWith("KPZS")) { ds.setKpFileNames(str.substring(5)); }
    	            			else if(str.startsWith("DESC")) {ds.description = new String(str.substring(5));}
    	            			else if(str.startsWith("PICT")) {ds.picname = new String(str.substring(5));}
    	                		else if(str.startsWith("NAVS")) {ds.setNavScreen(true);}
    	                		else if(str.startsWith("LOCATIONS")) {ds.locations = str.substring(10).trim();}
    	                		else if(str.startsWith("3D")) {ds.set3DScreen(true);}
    	                		else if(str.startsWith("360VIEW")) {ds.set360Screen(true);}
    	                		else if(str.startsWith("SEABED")) {
    	                			try{
    	            	                // If the value does not parse, the sheet gets -100000000
    	            	                // instead; SEALAT below uses the same fallback.
    	            	                Double d= new Double(str.substring(7));
    	            	                ds.seabedLevel = d;
    	            	            } catch (Exception e) {ds.seabedLevel = -100000000; }
    	                		}
    	                		else if(str.startsWith("SEALAT")) {
    	                			try{
    	            	                Double d= new Double(str.substring(7));
    	            	                ds.seaLevel = d;
    	            	            } catch (Exception e) {ds.seaLevel = -100000000; }
    	                		}
    	                		else if(str.startsWith("X3D")) {
    	                			// The X3D, Y3D and Z3D offsets and the SCALE value fall back
    	                			// to 0 when they do not parse.
    	                			try{
    	            	                Double d= new Double(str.substring(4));
    	            	                ds.x3dOff = d;
    	            	            } catch (Exception e) {ds.x3dOff = 0; }
    	                		}
    	                		else if(str.startsWith("Y3D")) {
    	                			try{
    	            	                Double d= new Double(str.substring(4));
    	            	                ds.y3dOff = d;
    	            	            } catch (Exception e) {ds.y3dOff = 0; }
    	                		}

    	                		else if(str.startsWith("Z3D")) {
    	                			try{
    	            	                Double d= new Double(str.substring(4));
    	            	                ds.z3dOff = d;
    	            	            } catch (Exception e) {ds.z3dOff = 0; }
    	                		}

    	                		else if(str.startsWith("SCALE")) {
    	                			try{
    	            	                Double d= new Double(str.substring(6));
    	            	                ds.drawingScale = d;
    	            	            } catch (Exception e) {ds.drawingScale = 0; }
    	                		}
    	                		
    	           
    	                		else if (str.startsWith("COMPASS")) 
    	                		{
    	                			String [] bits;
    	                			str = str.substring(8); //chop off the COMPASS keyword
    	                			try
    	                			{
    	                				// Expects "COMPASS angle,size", e.g. "COMPASS 45,2" sets
    	                				// the angle to 45 and the size to 2. If either part is
    	                				// missing or bad, both values become -1.
    	                				bits = str.split(",");
    	                				Double d = new Double(bits[0].trim());
    	                				ds.compassAngle = d;
    	                				d = new Double(bits[1].trim());
    	                				ds.compassSize = d;
    	                			} catch(Exception e)
    	                			{
    	                				ds.compassAngle = -1; //make sure that this is not used
    	                				ds.compassSize = -1;
    	                			}
    	                		}
    	                		else if(str.startsWith("ASBL")) {}
    	                		else if(str.startsWith("HOTS")) {
    	                			if (ds.links == null)
    	                				ds.links = new Vector<linkSpot>();
    	                			// The text after "HOTS " is handed to linkSpot, while LABEL3D
    	                			// below passes the whole line to label3D.
    	                			ds.links.addElement(new linkSpot(str.substring(5)));
    	                		}
    	                		else if(str.startsWith("LABEL3D")) {
    	                			if (ds.labels3d == null)
    	                				ds.labels3d = new Vector<label3D>();
    	                			ds.labels3d.addElement(new label3D(str));
    	                		}
    	                		else if(str.startsWith("EVTS")) {
    	                			ds.setEventOverlayNames(str.substring(5));
    	                		}
    	                		else {
    	                			// Any long line with no known keyword closes the current sheet
    	                			// and starts a new one, named by the trimmed line plus the
    	                			// year suffix.
    	                			list.addElement(ds);                 // create new data sheet object
    	                			ds = new dataSheet(asset, str.trim() + yearStr);
    	                			entries++;
    	                		}
    	            		}
    	            	}
    	            	else
    	            	{
    	            		// ignore lines with less than 5 characters
    	            		if(str.length()<5 || str.startsWith("DATA") || str.startsWith("DESC") || str.startsWith("PICT") || str.startsWith("ASBL") || str.startsWith("HOTS") || str.startsWith("KPZS") || str.startsWith("WSCP") || str.startsWith("NAME"))
    	            			continue;
			
    	    				// Reached only by lines of five characters or fewer. Lines shorter
    	    				// than five are skipped, and so are five-character lines that begin
    	    				// with one of the listed keywords. Any other five-character line
    	    				// starts a new sheet.
    	    				if(ds != null) {list.addElement(ds);}                 // create new data sheet object
		                    ds = new dataSheet(asset, str.trim() + yearStr);
	                    	entries++;
    	            	}
    	            }
				} catch (Exception e) {
					// A read error keeps the sheets parsed so far; the sheet in progress is still
					// added below.
					dvCore.logger.severe("error loading "+fname);
				}            
            
            // The last sheet is added here because a sheet only joins the list when the next one
            // starts.
            if(ds != null) {list.addElement(ds);}
            is.close();
            is = null;
        } catch(Exception e) {dvCore.logger.severe("could not open "+fname); try { if(is != null) {is.close();} } catch(Exception e2) {} return(0);}  // error reading dsh file
        
        // A file with no NAME lines only produces a warning; nothing is merged.
        if (nameCount == 0 && list.size() > 0)
        {
        	//if nameCount equals 0, it's an OLD format DSH file
			dvCore.logger.warning("merging structnames.txt into old format DISABLED "+fname);
		}
        
        return(entries);                                            // all ok
    }
    
    public void addDataSheet(dataSheet ds) { list.addElement(ds); }			// add new dataSheet
    /**
     * Returns false on success and true on failure. Only sheets whose year matches are written,
     * and the others are reported on standard output.
     */
    public boolean save(int year) {								// write out dsh file
        dataSheet ds = null;
        String path = dvCore.getDirectory(asset, dvCore.filetypes.STRUCT, year, "", false);
        BufferedWriter is = null;
        try {
            File myFile = new File(path + "dsh_" + year + ".dsh");
            is = new BufferedWriter(new FileWriter(myFile));
            for(int lp=0; lp<list.size(); lp++) {
                ds = list.elementAt(lp);
                if(ds.getYear() == year) {ds.save(is);}
                else {System.out.println("bad dsh year");}
            }
            is.close();
            is = null;
            return(false);                                              // all ok
        } catch(Exception e) {dvCore.logger.severe("dshlist.save: error saving " + path + "dsh_" + year + ".dsh"); try { if(is != null) {is.close();} } catch(Exception e2) {} return(true);}  // error writing dsh file
    }
    /**
     * Years outside 1990 to 2049 always count as not loaded.
     */
    public boolean isYearLoaded(int year) {year -= 1990; if(year >= 0 && year < NUM_YEARS) {return(years[year]);} else {return(false);}}

    
    public dataSheet getDatasheet(int num){return list.elementAt(num);}
    
    /**
     * Compares names without regard to case and returns the first match, whatever year it belongs
     * to.
     */
    public dataSheet getDatasheet(String name){
        for(int lp=0; lp<list.size(); lp++) {
            if(list.elementAt(lp).name.equalsIgnoreCase(name)) {return(list.elementAt(lp));}
        }
        return(null);
    }

    /**
     * Finds a sheet with a link whose destination equals the given sheet's name, compared with
     * regard to case. If that name contains "index", the first such sheet is returned at once.
     * Otherwise the scan goes on and the last match is returned. Returns null if no sheet links to
     * it.
     */
    public dataSheet findParent(dataSheet ds)
    {
    	dataSheet item;
    	linkSpot link;
    	dataSheet match = null;
    	
    	for (int lp = 0; lp < list.size(); lp++)
    	{
    		item = list.elementAt(lp);
    		if(item.links != null) {                        // it has links
	            for(int hs=0; hs<item.links.size(); hs++) {
	                link = item.links.elementAt(hs);
	                if(link.destination.equals(ds.name))
	                {
	                	// prefer a parent that is an index
	                	if(ds.name.contains("index"))
	                		return item;
	                	else
	                		match = item;
	                }
	            }
    		}
    	}
    	
    	return match;
    }
    
    /**
     * Loads the requested year if needed, then returns the first sheet in the whole list whose
     * event file name contains the given text. Sheets from other loaded years can match too.
     */
    public dataSheet findByEventName(String eventFile, int year) {
    	if(!isYearLoaded(year)) {addYear(year);}
        for(int lp=0; lp<list.size(); lp++) {
            dataSheet ds = list.elementAt(lp);
            if(ds.getEventFileName() != null) {
            	if(ds.getEventFileName().contains(eventFile))
            	{
            		return(ds);
            	}
            }
        }
        return(null);
    }
    
    // iterate memory here and return the assigned events to save re-reading the file from disk
	public eventList findEventsInMemory(String filename)
	{
    	if(filename == null)
    		return null;
        for(int lp=0; lp<list.size(); lp++)  
        {
            dataSheet ds = list.elementAt(lp);
            if(ds.getEventFileName() != null && ds.getEventFileName().equals(filename) && ds.getEvents() != null) 
            	return ds.getEvents();
        }
		
		return null;
	}

	/**
	 * Reads each file named dsh_*.dsh in the asset directory under codebase and rewrites it only
	 * if some line changed. A failure on one file is logged, and the loop moves on to the next
	 * file.
	 */
	public void remapDriveLetter(String newDrive) {
		 File fileDir = new File(dvCore.codebase + asset);
		 
	     String dirList[] = fileDir.list();   
	     if(dirList == null) {return;}
	     for(int lp=0; lp<dirList.length; lp++) {

		     String str;
		     BufferedReader is = null;
		     BufferedWriter os = null;
	        
	    	 try {
		     	// read in dsh file for this year - all entries
		     	if(!(dirList[lp].startsWith("dsh_") && dirList[lp].endsWith(".dsh"))) {continue;}
		     	
		     	boolean changed = false;
		     	String fileStr = "";
			    FileReader fr = new FileReader(dvCore.codebase + asset + "\\" + dirList[lp]);
			    is = new BufferedReader(fr);
			    
			    do {
				     	str = is.readLine();
				     	if(str != null) {
				     		int colon = str.indexOf(":");
				     		// Only HOTS lines whose first colon is at index 6 or 14 are changed.
				     		// With the colon at 6, the character at index 5 is replaced by
				     		// newDrive. With the colon at 14, colon becomes 16, so the character
				     		// at index 15 is replaced and the colon itself is kept.
				     		if((colon > 5) && (str.startsWith("HOTS") && (colon == 6 || colon == 14))) {
				     			if(colon == 14) {colon += 2;}
				     			str = str.substring(0,colon-1) + newDrive + str.substring(colon); 
				     			changed = true;
				     		}
				     		// The whole file is built up in memory, with each line ending in "\n",
				     		// so it can be written back in one go.
				     		fileStr = fileStr + str + "\n";
				     	}
			    	} while(str != null);
			     is.close();
			     fr.close();
			     
			     if(changed) {
				     FileWriter fw = new FileWriter(dvCore.codebase + asset + "\\" + dirList[lp]);
				     os = new BufferedWriter(fw);
				     os.write(fileStr);
				     
				     os.close();
				     fw.close();
			     }
			     
	    	 } catch(Exception e) {
	    		 dvCore.logger.severe("error remapping dsh drive letters for " + asset);
	    		 try { if(is != null) {is.close();} } catch(Exception e2) {}
	    		 try { if(os != null) {os.close();} } catch(Exception e2) {}
	    	 }
	     }
	}

}
// END OF FILE
