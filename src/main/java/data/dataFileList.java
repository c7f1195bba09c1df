package data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Date;
import java.util.Vector;

import javax.swing.ProgressMonitor;

import utils.dvCore;

public class dataFileList
{	//this class is all about maintaining the master list of project files
	private Vector<descriptionItem> descriptions;
	public String asset;
    public static dataFileList files;
		
	//
	// -------------------- Class dataFileList -------------------
	//
	public dataFileList()
	{  	//constructor
		descriptions = new Vector<descriptionItem>();
	}
	
	public Vector<dataFile> datalines = new Vector<dataFile>();
	
	public int size()
	{	//return the number of files
		return datalines.size();
	}
	
	public dataFile item( int i )
	{	//return the indexed file
		// Out-of-range indexes give null rather than throwing.
		if (i<0 || i>= datalines.size() )
			return null;
		return datalines.get( i );
	}
	
	
	private boolean loadDescriptions( String lookupTable )
	{
		int line = 0;
		try
		{
			FileReader fr = new FileReader( lookupTable );
			BufferedReader reader = new BufferedReader(fr);
			String text = reader.readLine();
			while (text != null)
			{
				String[] parts = text.split(",");
				// Only rows with exactly four comma fields are read. The header row is known by
				// "description" in its second field.
				if (parts.length == 4 && !parts[1].toLowerCase().contains("description"))
				{
					// A non-numeric diameter throws, and the method returns false. Rows read up to
					// that point stay in the list.
					Double d = new Double(parts[3].trim());					
					descriptions.add( 
							new descriptionItem( parts[0].toLowerCase().trim() , parts[1].trim() , parts[2].trim() , d.doubleValue() )
							);
					line++;
				}
				text = reader.readLine();
			}
			reader.close();
			fr.close();
			reader = null;
			fr = null;
		}
		catch (Exception e)
		{	
			// line counts the rows accepted so far, not the lines in the file.
			dvCore.logger.severe( "Error reading pipe index line " + line );
			return false;
		}
		return true;
	}
	
	public synchronized boolean loadAsset( String asst, ProgressMonitor pm, boolean terraDV, boolean checkFilesExist )
	{  //read the dvFileIndex.csv file and covert it into the array list
		try
		{
			int checked = 0;
			
			this.asset = asst;
			String fileDirectory = "";
			String inputFile = dvCore.codebase + asset + "/dvFileIndex.csv";
			String eventsDirectory = dvCore.getDirectory( asset, dvCore.filetypes.EVENT, 0, null, false);
			String kpzDirectory = dvCore.getDirectory( asset, dvCore.filetypes.KPZ, 0, null, false);		
			String structsDirectory = dvCore.getDirectory( asset, dvCore.filetypes.STRUCT, 0, null, false);
			
			// The list is rebuilt on every load. Index rows go in first, so the scans below add
			// only names not already listed, and listed rows keep their stored fields.
			datalines.clear();
			this.descriptions.clear();
			try 
			{	//open the file and attach a reader
				File fl = new File( inputFile );
				FileReader fr = new FileReader( fl );
				// An empty index file gives a buffer size of zero, which throws. Like a missing
				// file, it lands in the catch below, so the list is then built only from the
				// directory scans.
				BufferedReader br = new BufferedReader( fr , (int) fl.length() );
				String str;				
				while (true) 
				{	//keep reading till we get to the end 
					str = br.readLine();
					if (str == null)
					{	//end of the file so exit
						br.close();
						fr.close();
						br = null;
						fr = null;
						break;
					}
					if (str.startsWith("#") )
						continue;
					// Lines of eight characters or fewer are skipped as blank or partial rows.
					if (str.length() > 8 )
					{	//parse out a line of data
					dataFile df = new dataFile( str );
					{									
						switch ( df.dataType )
						{
						case EVENTS:
							fileDirectory = eventsDirectory;
							break;
							
						case XPS:
							fileDirectory = dvCore.getDirectory( asset, dvCore.filetypes.XPS, df.year, null, false);
							break;
							
						case KPZ:
							fileDirectory = kpzDirectory;
							break;
							
						case VIDEO:
							fileDirectory = null;
							break;
							
						case MBEAM:
							fileDirectory = "";
							break;
							
						case STRUCTS:
							fileDirectory = structsDirectory;
							break;
							
						case GEOTIFF:
							fileDirectory = dvCore.getDirectory( asset, dvCore.filetypes.GEOTIFF, df.year, null, false);
							break;
							
						case DTS:
							fileDirectory = dvCore.getDirectory( asset, dvCore.filetypes.DTS, df.year, null, false);
							break;							
							
						case DOCUMENT: 
							fileDirectory = "";
							break;
						}
					}
					
					// Duplicates are judged by name and year together, so the same name under two
					// years gives two entries.
					if (findFile( df.name, df.year, false) == null)
					{
						// MBEAM rows are always kept, with no check that the file exists.
						if (df.dataType != dataFile.type.MBEAM)
						{
							if (checkFilesExist && fileDirectory != null)
							{	//we have asked to make sure the file name exists in the directory selected in Header
								fl = new File( fileDirectory + "/" + df.name);
								if ( fl.exists() )
									this.datalines.add( df );								
							}
							else
								this.datalines.add( df );
						}
						else
							this.datalines.add( df );
					}
					
					if (pm != null)
						pm.setProgress( checked++ );						
					}
				}
			}	
			catch (Exception e) 
			{
				dvCore.logger.severe( "error reading " + inputFile );
			}
			//
			//look for event data in the asset manager 					
			//
			updateEventDirectory( null , checked, terraDV, pm ); 
			//
			//update the xp file data
			//
			updateXPDirectory( checked+checked, pm );
			
			//update geotiff file data
			updateGeoTIFFDirectory( checked+checked, pm );
			//
			//update the kpz data
			//
			updateKPZDirectory();		
			updateDTSDirectory();
			// The index is written back so that entries found by the scans are stored for the next
			// load.
			this.save();			
		}	
		catch (Exception e) 
		{
			e.printStackTrace();
			dvCore.logger.severe( "error loading asset : " + asset );
			return false;
		}
		return true;
	}
	
	//
	//--------------------------------------------------------------------
	//
	private void updateXPDirectory( int checked, ProgressMonitor pm  )
	{	//like the other update directory things this procedure is called during the load procedure to check on what XP files have been added
		String directory;
		final int firstyear = 1997;
		final int lastyear = 2035;
		// lastyear is exclusive, so year folders 1997 to 2034 are scanned.
		for (int year=firstyear; year<lastyear; year++) 
		{
			directory = dvCore.getDirectory( asset, dvCore.filetypes.XPS, year, null, false);
			File fileDir = new File( directory );	
			if ( fileDir.exists() )
			{  //we have exe files in the directory
				String[] dirlist = fileDir.list();
				for (int lp = 0; lp<dirlist.length; lp++) 
				{	//process all the files in the folder
			        String fname = dirlist[lp];
			        if (dvCore.isXPfile( fname))
			        {	//exe90/92 type file
			        	dataFile xpf = this.findFile(fname, year, false);
			        	if (xpf == null)
			        	{	//the file doesn't exist in the list
				        	xpf = new dataFile(fname,  dataFile.type.XPS); 
				        	xpf.year = year;
		        	        datalines.add( xpf );
	        	        }
			        }
				}
			}
		}
		
		if (pm != null)		
			pm.setProgress( checked++ );
	}
	
	//
	//--------------------------------------------------------------------
	//
	private void updateGeoTIFFDirectory( int checked, ProgressMonitor pm  )
	{	//like the other update directory things this procedure is called during the load procedure to check on what GeoTIFF files have been added
		String directory;
		final int firstyear = 1997;
		final int lastyear = 2035;
		for (int year=firstyear; year<lastyear; year++) 
		{
			directory = dvCore.getDirectory( asset, dvCore.filetypes.GEOTIFF, year, null, false);
			File fileDir = new File( directory );	
			if ( fileDir.exists() )
			{  //we have geotiff files in the directory
				String[] dirlist = fileDir.list();
				for (int lp = 0; lp<dirlist.length; lp++) 
				{	//process all the files in the folder
			        String fname = dirlist[lp];
			        if (dvCore.isGeoTIFF( fname))
			        {	//geotiff file
			        	dataFile tiff = findFile(fname, year, false);
			        	if (tiff == null)
			        	{	//the file doesn't exist in the list
				        	tiff = new dataFile(fname,  dataFile.type.GEOTIFF); 
				        	tiff.year = year; 
		        	        datalines.add( tiff );
	        	        }
			        }
				}
			}
		}
		
		if (pm != null)		
			pm.setProgress( checked++ );
	}
	
	//
	//--------------------------------------------------------------------
	//
	private void updateKPZDirectory()
	{  //look in the asset's KPZ folder and update the master file
		String fname;
		String directory = dvCore.getDirectory( asset, dvCore.filetypes.KPZ, 0, null, false);
		File fileDir = new File( directory );	
		if ( fileDir.exists() )
		{  //we have kpz files in the directory
			String[] dirlist = fileDir.list();
			if (dirlist == null)
				return;
			for (int lp = 0; lp<dirlist.length; lp++) 
			{	//process all the files in the folder
		        fname = dirlist[lp];
		        if (dvCore.isKPfile( fname))
		        {
		        	// A year of -1 matches an entry of any year. KP limits are read from the file
		        	// only for new entries.
		        	dataFile kpz = findFile( fname , -1, false);
		        	if (kpz == null)
		        	{	//Hey it's new! add it to the master list
		        		kpz = new dataFile( fname , dataFile.type.KPZ );
		        		KPfile kpf = new KPfile( asset, fname );
		        		kpz.startKP = kpf.minKP;
		        		kpz.endKP = kpf.maxKP;
		        		this.datalines.add(kpz);
		        	}
		        }
			}			
		}
	}
	//
	//--------------------------------------------------------------------
	// 
	private void updateDTSDirectory()
	{  //look in the asset's DTS folder and add the new files to the master file
		String fname;
		String directory = dvCore.getDirectory( asset, dvCore.filetypes.DTS, -1, null, false);
		File fileDir = new File( directory );	
		File dir;
		if ( fileDir.exists() )
		{  //we have dts files in the directory
			String[] dirlist = fileDir.list();
			if (dirlist == null)
				return;
			for (int lp = 0; lp<dirlist.length; lp++) 
			{	//process all the files in the folder
		        fname = dirlist[lp];
		        if ( dvCore.isDTSfile(fname) )
		        {	//found a dts file
		        	// DTS files are added with no duplicate check. This still works because save
		        	// leaves DTS rows out, so they come only from this scan on each load.
		        	dataFile df = parseDTSfile( fname );
		        	datalines.add( df );
		        }
		        else if (fname.length() == 4 )
		        {	//perhaps a year directory
		        	dir = new File( directory + fname );
		        	if (dir.isDirectory() )
		        	{
		        		String[] dirlist2 = dir.list();
		        		if (dirlist2 != null)
		        		{
						    for (int lp2 = 0; lp2<dirlist2.length; lp2++) 
							{	//process all the files in the folder
					        	fname = dirlist2[lp2];
					        	if ( dvCore.isDTSfile(fname) )
					        	{	//found a dts file
					        		dataFile df = parseDTSfile( fname );
					        		datalines.add( df );
					        	}
							}		        			
		        		}
		        	}
		        	        	
		        }
			}			
		}
	}
	
	dataFile parseDTSfile( String fname)
	{  //parse the dts file name
		dataFile df = new dataFile(fname, dataFile.type.DTS );
		//the start time is taken from the file name; its format depends on the extension
		Date startTime;
		if ( fname.endsWith("dts") )
			startTime = dvCore.parseDate5( fname );
		else if ( fname.endsWith("ddf") )
		{
			// Takes the 15 characters starting at the "20" after the first space. If there is no "
			// 20", posn is 0 and the name's first 15 characters are used. A shorter name throws
			// here.
			int posn = fname.indexOf(" 20")+1;
			startTime = dvCore.parseDate3(fname.substring( posn, posn+15) );
		}
		else
			startTime = dvCore.parseDate4( fname );
	
		
		// Date.getYear counts from 1900, for example 123 for 2023.
		df.year = startTime.getYear() + 1900;	
		df.description = dvCore.niceDate(startTime) + " " + dvCore.niceTime(startTime);		
		return df;
	}
	
	//
	//--------------------------------------------------------------------
	//
	private void updateEventDirectory( String lookupTable, int checked, boolean terraDV, ProgressMonitor pm  )
	{	//add the files in the events directory to the dataFileList
		boolean pipenameLookup = false;
		String directory = dvCore.getDirectory( asset, dvCore.filetypes.EVENT, 0, null, false);
		if (lookupTable == null)
			lookupTable = "";
		if (lookupTable.length() > 2)
			pipenameLookup = loadDescriptions(directory + lookupTable);
		
		File fileDir = new File( directory );	
		String[] dirlist = fileDir.list();
		if (dirlist == null)
			return;
		for (int lp = 0; lp<dirlist.length; lp++) 
		{	//process all the files in the folder
	        String fname = dirlist[lp];
	        if (dvCore.isEventFile(fname))
	        { //file to add to the pipeline descriptor list.
	        	dataFile pipe = this.findFile(fname, -1, false);
	        	if (pipe == null)
	        	{	//not already in the index so we will add it.
		        	pipe = new dataFile(fname,  dataFile.type.EVENTS); 
		        	try
		        	{
		        		eventList ev = new eventList( asset, fname );
		        		if (ev.getFileType() == eventList.ftype.IBIS)
		        		{  //let's add a diameter for an IBIS file
		        			pipe.diameter = 12;
		        		}
		        		// An event file with no events, or one that fails to load, is left out of
		        		// the list.
		        		if (ev.events.size()>0)
		        		{
		        			ev.computeStatistics();
		        			pipe.startKP = ev.minKP;
		        			pipe.endKP = ev.maxKP;	
		        			pipe.year = ev.getYear();
		        			if (terraDV)
		        			{
		        				//in the terraDV build the diameter field holds
		        				//the timestamp of the first record as a long.
		        				pipe.diameter = ev.item(0).dateTime.getTime();		        				
		        			}
		        			this.datalines.add( pipe );
		        		}
		        	}
		        	catch (Exception e) 
					{	//the event file might be garbage and that's OK, just don't add it.
					}		        	
		        }
	        	// This runs for entries that were already listed too. The first description whose
	        	// name is a substring of the lowercased file name wins, so row order in the lookup
	        	// file matters.
	        	if (pipenameLookup)
	        	{	//the user provided a lookup file so let's fill the description fields
		        	for (int f=0; f<descriptions.size(); f++)
		        	{
		        		descriptionItem di = descriptions.get( f );
		        		if (fname.toLowerCase().contains(di.name) )
		        		{	//found a desciption for this file
		        			pipe.description = di.description;
		        			pipe.ukooaName = di.ukooa;
		        			pipe.diameter = (float) di.diameter;
		        			break;
		        		}
		        	}
	        	}        	
	        }
	        else if (dvCore.isShapefile(fname) && fname.toLowerCase().endsWith("shp") )
	        {
	        	dataFile shp = this.findFile(fname, -1, false);
	        	if (shp == null)
	        	{	//the shape file is NOT the list
		        	shp = new dataFile(fname,  dataFile.type.EVENTS); 
		        	this.datalines.add( shp );
	        	}
	        }
	        if (pm != null)		        	
	        	pm.setProgress( checked++ );
		}
	}
	
	//
	//--------------------------------------------------------------------
	//
	public dataFile findFile( String pipename, int year, boolean justIdentifier)
	{	//find the PIPE in the index
		String identifier = pipename;
		if (justIdentifier)
		{  //the identifier is the name up to the last underscore
			// For example, "line_A_2019" gives the identifier "line_A". A name with no underscore
			// is used whole.
			int index = pipename.lastIndexOf( "_" );
			if (index != -1)
				identifier = pipename.substring( 0, index );
		}
		
		for (int lp = 0; lp<datalines.size(); lp++)
		{
			if (!justIdentifier)
			{
				if (datalines.elementAt(lp).name.equals(pipename))
			    {
					if ( year == -1 || year == datalines.elementAt(lp).year )
						return datalines.elementAt(lp);
				}
			}
			else
			{
				// In identifier mode only EVENTS entries match, the year is ignored, and the first
				// prefix match in list order is returned.
				if (datalines.elementAt(lp).name.startsWith(identifier) && datalines.elementAt(lp).dataType.equals(dataFile.type.EVENTS))
				    return datalines.elementAt(lp);				
			}
		}
		
		return null;  //no luck
	}

	
	public boolean save()
	{	//writes the header and then one line per data file to the .csv file
		FileWriter fw=null;
		String directory = dvCore.getDirectory( asset, dvCore.filetypes.HEADER, 0, null, false);
		String filename = directory + "dvFileIndex.csv";
		try
		{
			fw = new FileWriter(filename);
		}
		catch (Exception e) 
		{
			dvCore.logger.severe( "error writing " + filename );		
			return false;
		}
		try 
	    {	//write the file header
			fw.write( dataFile.csvHeader );

			//write out each data file
			for (int lp = 0; lp<datalines.size(); lp++)
			{
				dataFile df = datalines.elementAt(lp);
				// DOCUMENT and DTS rows are not written, so they are never read back from the
				// index.
				if (df.dataType != dataFile.type.DOCUMENT && df.dataType != dataFile.type.DTS)
					fw.write( df.saveCSV() );
			}			
			// close the file
			fw.close();
			fw=null;
			
		}
		catch (Exception e) 
		{
			dvCore.logger.severe( "error writing " + filename );		
			return false;
		}
		
		return true;
	}
	
	private class descriptionItem 
	{
		String name;
		String description;
		String ukooa;
		double diameter;
		
		descriptionItem(String nm, String desc, String uka, double diam)
		{
			this.name = nm;
			this.description = desc;
			this.ukooa = uka;
			this.diameter = diam;
		}
	}
}
