/*
 * Parses one header line of a SITRAS file into typed fields and can write those fields back out as
 * a semicolon-separated line. The public constructor takes the file name and the raw line. It
 * keeps the last three characters of the name as the file type and maps columns from index 2
 * onward to fields. getHeader emits the same columns after two leading empty ones, so its output
 * parses back when ';' is the separator. Unreadable numbers are logged and replaced with defaults
 * rather than rejected.
 */
package data;

import java.text.NumberFormat;
import java.util.Locale;

import utils.dvCore;

/*=***************************************************************************
**********  SITRAS file header
******************************************************************************/

public class SitrasHeader {

	private String fileName;
	private String type;
	private String VersionFormat;
	private String PipelineSystem;
	private int year;
	private float startKP;
	private float endKP;
	private String Datum;
	private String Diameter;
	private String WorkOrder;
	private String WorkPackage;
	private String Contractor;
	private String Vessel;
	private String VehicleType;
	private String ReportRef;
	private String SurveyArea;
	private String Comments;


	/*=************************************************************************
	**********  constructor, 
	**********  procedure
	*****************************************************************************/
	SitrasHeader(){
		// Defaults for a header built without a line. fileName and type are not set here and stay
		// null, and year starts at 2012, the same fallback used for an unreadable year.
		VersionFormat = "";
		PipelineSystem = "";
		year = 2012;
		startKP = 0;
		endKP = 0;
		Datum = "";
		Diameter = "";
		WorkOrder = "";
		WorkPackage = "";
		Contractor = "";
		Vessel = "";
		VehicleType = "";
		ReportRef = "";
		SurveyArea = "";
		Comments = "";
	}


	/*=************************************************************************
	**********  constructor, 
	**********  procedure
	*****************************************************************************/
	public SitrasHeader(String filename, String line){

		// The line's first character is its separator, and it is also passed to split as a
		// regular-expression pattern. With ';', the line ';;V1;P1;2012;...' gives empty parts[0]
		// and parts[1], so VersionFormat = parts[2] = 'V1'.
		String separator;
		String parts[];

		// separator is first character
		separator = line.substring(0,1);

		// parse out the data
		parts = line.split(separator, -1);

		fileName = filename;
		// Keeps the last three characters as the type, so 'route.sit' gives 'sit'. A name shorter
		// than three characters throws here.
		type = filename.substring(filename.length()-3);


		// split keeps trailing empty fields, so blank columns do not shorten the array. On
		// this return only fileName and type are set; the other strings stay null and year stays
		// 0.
		if (parts.length < 14){
			dvCore.logger.severe("SITRAS header has too few columns: " + line);
			return;
		}

		VersionFormat = parts[2];
		PipelineSystem = parts[3];
		try {
			Integer i = new Integer(parts[4]);
			this.year = i;
		}
		catch (Exception e) {
			dvCore.logger.severe("SITRAS header for " + filename + " has bad year: " + parts[4]);
			year = 2012;
		}
		// Out-of-range years are logged but kept, unlike unparseable ones, which become 2012.
		if (year < 1985 || year > 2040){
			dvCore.logger.severe("SITRAS header for " + filename + " has bad year: " + parts[4]);
		}
		try {
			Float f = new Float(parts[5]);
			this.startKP = f;
		}
		catch (Exception e) {
			// An unreadable KP is logged and falls back to 0.
			dvCore.logger.severe("SITRAS header for " + filename + " has bad start KP: " + parts[5]);
			startKP = 0;
		}
		try {
			Float f =  new Float(parts[6]);
			this.endKP = f;
		}
		catch (Exception e) {
			dvCore.logger.severe("SITRAS header for " + filename + " has bad end KP: " + parts[6]);
			endKP = 0;
		}
		// Columns are stored untrimmed; only getPipeline and getVehicleType trim on read.
		Datum = parts[7];	
		Diameter = parts[8];
		WorkOrder = parts[9];
		WorkPackage = parts[10];
		Contractor = parts[11];
		Vessel = parts[12];
		VehicleType = parts[13];
		ReportRef = "";
		SurveyArea = "";
		Comments = "";

		// Optional trailing columns. With 15 parts only ReportRef is read, and with exactly 14 all
		// three stay empty.
		if (parts.length >= 15){
			ReportRef = parts[14];
		}
		if (parts.length >= 16){
			SurveyArea = parts[15];
		}
		if (parts.length >= 17){
			Comments = parts[16];
		}
	}
	


	/*=************************************************************************
	**********  getHeader -- build the semicolon-separated header line
	**********  procedure
	*****************************************************************************/
	public String getHeader()
  {
		// Three fixed decimals with a decimal point and no grouping, so 1234.5 prints as
		// 1234.500.
		NumberFormat form = NumberFormat.getInstance(Locale.US);
		form.setGroupingUsed(false);
		form.setMinimumFractionDigits(3);
		form.setMaximumFractionDigits(3);

		// The two empty leading columns put the fields at indices 2 onward when the line is split
		// on ';', matching the constructor. Every field is followed by ';', so splitting the
		// output yields an extra empty last column. Fields are written as stored, so a header
		// whose parse returned early prints 'null' for its unset strings.
		String header = ";;";
		header += VersionFormat + ";";
		header += PipelineSystem + ";";
		header += year + ";";
		header += form.format(startKP) + ";";
		header += form.format(endKP) + ";";
		header += Datum + ";";
		header += Diameter + ";";
		header += WorkOrder + ";";
		header += WorkPackage + ";";
		header += Contractor + ";";
		header += Vessel + ";";
		header += VehicleType + ";";
		header += ReportRef + ";";
		header += SurveyArea + ";";
		header += Comments + ";";
		header += "\n";
			
		return header;
  }




	/*=************************************************************************
	**********  getVersionFormat -- access function
	**********  getPipeline -- access function
	**********  getVehicleType -- access function
	**********  getFileName -- access function
	**********  procedure
	*****************************************************************************/
	public String getVersionFormat()
  {
		return VersionFormat;
  }
	/**
	 * Trimming needs a non-null field, which only a header parsed from at least 14 columns or the
	 * no-arg constructor provides.
	 */
	public String getPipeline()
  {
		return PipelineSystem.trim();
  }
	public String getVehicleType()
  {
		return VehicleType.trim();
  }
	public String getFileName()
  {
		return fileName;
  }
	public String getFileType()
  {
		return type;
  }
	public String getSurveyArea()
  {
		return SurveyArea;
  }
	public int getYear()
  {
		return year;
  }
	/**
	 * Returns startKP as read; the constructor does not order the two KPs, so this can exceed
	 * getMaxKP.
	 */
	public float getMinKP()
  {
		return startKP;
  }
	public float getMaxKP()
  {
		return endKP;
  }

}
