package data;

import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;

import utils.dvCore;

/**
 * One survey data file entry, read from and written to a line of the data file list.
 */
public class dataFile
{
	public type dataType;
	public String name,ukooaName;
	public int year;
	public double startKP;
	public double endKP;
	public double diameter;
	public String description;
	public String surveyType;	// survey name
	public String contents;     // used to describe e.g. structure names in a structure file etc
	
	/**
	 * Column order must match saveCSV and the dataFile(String) parser.
	 */
	public static String csvHeader = "#type, filename, year, startKP, endKP, description, contents, survey type, diameter, UKOOA\n";
	
	// enum for the file type
	public enum type {EVENTS,XPS,KPZ,VIDEO,STRUCTS,MBEAM,DOCUMENT,GEOTIFF,DTS};
	
	/**
	 * Diameter comes from characters 3 and 4 of the name, so "XYZ16A.pig" gives 16. Shorter or
	 * non-numeric names give 12.
	 */
	public dataFile(String fname,type dType)
	{
		// constructor from a file name and type
		name = fname;
		dataType = dType;
		
		// default diameter to 12" if not found
		try
		{
			Float f = new Float(fname.substring(3,5));
			diameter=f.floatValue();
		}
		catch (Exception e)
		{
			diameter = 12;
		}

		surveyType = "GVI";
		
		description = "";
		ukooaName = "";
		contents = "";
		
		// Suffix test ignores case; any other suffix keeps "GVI".
		if (fname.toLowerCase().endsWith("sss")) surveyType = "GI";
		else if (fname.toLowerCase().endsWith("pig")) surveyType = "PIG";
		else if (fname.toLowerCase().endsWith("lfs")) surveyType = "Landfall";
		else if (fname.toLowerCase().endsWith("str")) surveyType = "Structure";
		else if (fname.toLowerCase().endsWith("ris")) surveyType = "Riser";
	}
	
	
	public dataFile(String fname,type dType,int yr,String desc,double skp,double ekp,double diam)
	{
		dataType=dType;
		name = fname;
		year = yr;
		startKP = skp;
		endKP = ekp;
		diameter = 10;
		description = desc;
		ukooaName = "";
		surveyType="ROV";	// assume ROV by default
		contents = "";
		
		diameter = diam;
	}
	
	
	/**
	 * Parses a line written by saveCSV.
	 */
	public dataFile(String dataLine)
	{
		String[] splits = dataLine.split(",");
		
		try
		{
			// default type: EVENTS  as the type could not be found !
			dataType = type.EVENTS;
			// Matched by substring in this order, so any first field containing "KP" becomes KPZ.
			if (splits[0].contains("KP")) dataType = type.KPZ;
			else if (splits[0].contains("XP")) dataType = type.XPS;
			else if (splits[0].contains("MBEAM")) dataType = type.MBEAM;
			else if (splits[0].contains("VIDEO")) dataType = type.VIDEO;
			else if (splits[0].contains("STRUCTURE")) dataType = type.STRUCTS;
			else if (splits[0].contains("GEOTIFF")) dataType = type.GEOTIFF;
			else if (splits[0].contains("Documents")) dataType = type.DOCUMENT;
			else if (splits[0].contains("DTS")) dataType = type.DTS;

			// Filename is assumed to be:
			// splits[1] has the basefilename
			name = splits[1].trim();

			// splits[2] has the year
			year = new Integer(splits[2].trim());

			// splits[3] startKP
			startKP = new Double(splits[3].trim());

			// splits[4] endKP
			endKP = new Double(splits[4].trim());
			
			// splits[5] description
			description = splits[5].trim();
			
			// splits[6] contents
			contents = splits[6].trim();
			
			// survey type
			surveyType = splits[7].trim();

			// diameter, defaults to 8 if missing or unreadable:
			try
			{
				diameter = new Double(splits[8].trim());
			}
			catch (Exception de)
			{
				diameter = 8;
			}
			
			// read the UKOOA name if present
			if (splits.length>9) ukooaName = splits[9].trim();
			else ukooaName = "not set";
		}
		catch (Exception e)
		{
			// Fields parsed before the failure are kept, and later string fields stay null.
			dvCore.logger.severe("dataFile parsing error");
		}
	}
	
	
	/**
	 * save the dataFile contents in .csv format
	 * 
	 * @return String a csv line
	 */
	public String saveCSV()
	{
		// Three fixed decimals with no grouping, so 1234.5 is written as "1234.500" and reads back
		// through new Double.
		NumberFormat form = NumberFormat.getInstance(Locale.US);
		form.setMinimumFractionDigits(3);
		form.setMaximumFractionDigits(3);
		form.setGroupingUsed(false);  // turn off the thousands place grouping
		
		// eg: KPZ, L10001G.KPZ, 1997,25.5,26.5,some notes here, contents, survey type
		String csv="";
		
		// type header
		
		switch (dataType)
		{
			case EVENTS:  {csv="EVENTS, "; break;}
			case XPS: 	{csv="XPS, "; break;}
			case KPZ: 	{csv="KPZ, "; break;}
			case VIDEO: 	{csv="VIDEO, "; break;}
			case STRUCTS: 	{csv="STRUCTURE, "; break;}
			case MBEAM: 	{csv="MBEAM, "; break;}
			case DOCUMENT: 	{csv="Documents, "; break;}
			case GEOTIFF: 	{csv="GEOTIFF, "; break;}
			case DTS: 	{csv="DTS, "; break;}
		}
		
		// file name
		csv = csv + name + ", ";
		
		// year
		csv = csv + year + ", ";
		
		// start
		csv = csv + form.format(startKP) + ", ";
	
		// finish
		csv = csv + form.format(endKP) + ", ";
		
		// description
		csv = csv + String.valueOf(description).replace(',', ';') + ", ";
		
		// contents:
		csv = csv + contents + ", ";
		
		// survey type name
		csv = csv + surveyType + ", ";
		
		// diameter:
		csv = csv + diameter + ", ";

		// UKOOA header name:
		csv = csv + ukooaName + "\n";
		
		return csv;
	}
	
	/**
	 * Returns false and leaves name unchanged if the file rename fails.
	 */
	public boolean rename(String directory,String newName)
	{
		// rename this file:
		// - rename physical file
		// - update class contents
		try
		{
			// physical rename:
			File file = new File(directory + this.name);
			File newFile = new File(directory + newName);
			if (!file.renameTo(newFile)) return false;  // e.g. is there an existing file with this name?
			name = newName;
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
