package data;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Level;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import utils.dvCore;

//*******************************************************************
//* Event List.java
//* This encapsulates a Vector of events
//* 
//*******************************************************************

public final class eventList
{
// Members ==========================================================

	private String filename;

	/**
	 * minKP and maxKP are passed to updateLimits for each added event and decide whether nth
	 * filtering runs.
	 */
	public float minKP;
	public float maxKP;
	/**
	 * Import keeps this ordered by kp where possible, inserting rows whose kp is lower than the
	 * row added before them.
	 */
	public Vector<event> events = new Vector<event>();

	public int longZone = -1;   // longitudinal zone

//*******************************************************************
//* Method: asciiImport
//* Parse in an ASCII or Excel event file and store the events in this list
//*******************************************************************

	public Vector<String> asciiImport(String inputFile, String[] colNames, String separator, 
										int startLine, ecode importCode,
										boolean isExcel, boolean doKP, boolean doNthFiltering, double nthVal, 
										boolean doEastings, int geoDatum) 
	{
// local variables

		String currentFilename = null;
		String suffix = null;
		event lastEvent = null;
		// Fallback when a primary/secondary/tertiary lookup fails. For one client it is replaced
		// just below, before any parsing.
		ecode defaultCode = eCodes.getCode(0);
		int dd=0, mm=0, yy=0, hh=0, mn=0, ss=0;
		// curLine goes up before each read, so with startLine 3 the first data line is reported as
		// line 4, matching the line count in the file.
		int curLine = startLine;
		int numCols = colNames.length;

		// lastE and lastN are never read for the first kp row, because of the lastKP sentinel.
		double lastE = 0, lastN = 0, lastKP = -1;
		boolean badDate = false;

		// The datum is set once, before any row, because computeEN runs on every row.
		setGeodesy(geoDatum);
		// Cleared at the start of every import, before computeEN runs for any row.
		longZone = -1;

		Vector<String> errors = new Vector<String>();

// work out default before it gets lost...

		if (eCodes.getClient().toLowerCase().contains("statoil"))
			defaultCode = eCodes.getCode("OTHER", "OTHE", "-1");

		// isExcel chooses spreadsheet over text. Then only a name ending ".xlsx" is read as XLSX,
		// and every other name goes to the XLS reader.
		if (!isExcel)
		{

		// parse in ASCII data

			try
			{
				FileReader fr = new FileReader(inputFile);
				BufferedReader is = new BufferedReader (fr);

			// skip header lines

				for (int lp=0; lp<startLine; lp++)
					is.readLine();

			// work through data

				String str;
				do
				{
				// update line number - to make error reporting better

					curLine++;

				// reset date and time state
					
					badDate = false;
					// Only hh and yy are reset per line; dd, mm, mn and ss keep the previous
					// line's values until overwritten. yy left at -1 means no date was read, and
					// dateTime stays at the import time set below.
					hh = -1;
					yy = -1;
					
				// get line
					
					str = is.readLine();
					if (str == null)
						break;

				// remove any quotes & double spaces
					
					str = str.replace("\"", "");
					// Collapses runs of spaces so a space separator splits padded columns.
					// Example: five spaces become one space plus one, then one. Seven become four,
					// then two, then one.
					str = str.trim().replace("    "," ");
					str = str.replace("   "," ");
					str = str.replace("  "," ");
					str = str.replace("  "," ");
					// String.split drops trailing empty fields, so "a,b," gives two fields but
					// "a,b, " gives three. The added space keeps an empty last column from turning
					// into a short line.
					if (str.endsWith(","))
						str += " ";

                    try    
                    {

                    // split & sanitise line into a vector

                            String[] bits = str.split(separator);

                            // Extra trailing fields are ignored. A line with fewer fields than
                            // colNames is skipped and reported as short.
                            if (colNames.length <= bits.length)
                            {

                                    // create a new event

                                    event evt = new event();
                                    evt.iconY = -9999;
                                    evt.iconX = -9999;
                                    // Default date is the moment of import, kept when no date
                                    // column parses.
                                    evt.dateTime = new Date();
                                    evt.code = importCode;

                                    // "-1" marks an absent code part. If pri stays "-1" no triple
                                    // lookup is done, and the code from importCode or a lookup
                                    // column stands.
                                    String ter = "-1";
                                    String sec = "-1";
                                    String pri = "-1";

                                    for (int lp=0; lp<colNames.length; lp++)
                                    {
                                            // trim the bits

                                            bits[lp] = bits[lp].trim();

                                            // One input file can hold several output files,
                                            // grouped by runs of the same prefix. The first row
                                            // takes the current filename as a suffix shared by all
                                            // groups. A prefix that comes back later, after
                                            // another one, starts a fresh group with the same
                                            // name.
                                            if (colNames[lp].equals("Filename prefix"))
                                            {
                                                    // check we have a current filename

                                                    if (currentFilename == null)
                                                    {
                                                            suffix = filename;
                                                            currentFilename = bits[lp] + suffix;
                                                            filename = bits[lp] + suffix;
                                                    }
                                                    else if (!currentFilename.equals(bits[lp] + suffix))
                                                    {
                                                            // finished current file

                                                            createSpanEnds();
                                                            save();
                                                            reset();

                                                            // start the next file

                                                            currentFilename = bits[lp] + suffix;
                                                            filename = bits[lp] + suffix;
                                                    }
                                            }
                                            else if (colNames[lp].equals("Primary event code"))
                                            {
                                                // Some packages interpret codes as numbers, so strip a trailing .0

                                                    if (bits[lp].endsWith(".0"))
                                                            bits[lp] = bits[lp].replace(".0", "");

                                                    pri = bits[lp];
                                            }
                                            else if (colNames[lp].equals("Secondary event code"))
                                            {
                                                // no secondary code specified, so put in default

                                                    if (bits[lp].equals("-"))
                                                            bits[lp] = "-1";

                                                    if (bits[lp].equals(""))
                                                            bits[lp] = "-1";

                                                // Some packages interpret codes as numbers, so strip a trailing .0

                                                    if (bits[lp].endsWith(".0"))
                                                            bits[lp] = bits[lp].replace(".0", "");

                                                    sec = bits[lp];
                                            }
                                            else if (colNames[lp].equals("Tertiary event code"))
                                            {
                                                // no tertiary code specified, so put in default

                                                    if (bits[lp].equals("-"))
                                                            bits[lp] = "-1";

                                                    if (bits[lp].equals(""))
                                                            bits[lp] = "-1";

                                                // Some packages interpret codes as numbers, so strip a trailing .0

                                                    if (bits[lp].endsWith(".0"))
                                                            bits[lp] = bits[lp].replace(".0", "");

                                                    ter = bits[lp];
                                            }
                                            else if (colNames[lp].equals("Time"))
                                            {
                                                try
                                                {
                                                    // split date and time to prevent odd time import errors

                                                    if (bits[lp].indexOf(" ") != -1)
                                                            bits[lp] = bits[lp].substring(bits[lp].indexOf(" ")).trim();

                                                    String[] bits2 = bits[lp].split(":");
                                                    hh = (new Integer(bits2[0])).intValue();
                                                    mn = (new Integer(bits2[1])).intValue();
                                                    // Seconds take the first two characters, so "30.5"
                                                    // gives 30. A single digit second throws and drops
                                                    // to the HHmmss form.
                                                    ss = (new Integer(bits2[2].substring(0,2))).intValue();
                                                }
                                                catch (Exception e)
                                                {
                                                    try
                                                    {

                                                    // HHmmss format
                                                            String HHmmss = bits[lp];

                                                    // they obviously forgot a leading 0!

                                                            if (HHmmss.length() < 6)
                                                                    HHmmss = "0" + HHmmss;

                                                            hh = (new Integer(HHmmss.substring(0,2))).intValue();
                                                            mn = (new Integer(HHmmss.substring(2,4))).intValue();
                                                            ss = (new Integer(HHmmss.substring(4,6))).intValue();
                                                        }
                                                        catch (Exception ex)
                                                        {
                                                            hh = mm = ss = 0;
                                                            badDate = true;
                                                            errors.add("can't parse time " + bits[lp] + " line " + curLine);
                                                        }
                                                    }
                                            }
                                            else if (colNames[lp].equals("Date"))
                                            {
                                                try
                                                {
                                                    // split date and time to prevent odd time import errors

                                                    if (bits[lp].indexOf(" ") != -1)
                                                            bits[lp] = bits[lp].substring(0, bits[lp].indexOf(" ")).trim();

                                                    String[] bits2 = bits[lp].split("/");

                                                    if (bits2.length != 3)
                                                    {
                                                            // try dash separated, moving a leading year to the end

                                                            bits2 = bits[lp].split("-");
                                                            // A dash date with a four character first part is
                                                            // taken as year first and reordered. Example:
                                                            // "2020-03-12" becomes 12, 03, 2020.
                                                            if (bits2.length == 3 && bits2[0].length() == 4)
                                                            {
                                                                    String y = bits2[0];
                                                                    bits2[0] = bits2[2];
                                                                    bits2[2] = y;
                                                            }
                                                    }

                                                    if (bits2.length != 3)
                                                    {
                                                            // try dot separated

                                                            bits2 = bits[lp].split("\\.");
                                                    }

                                                    // A first part longer than three characters keeps
                                                    // only its last two.
                                                    if (bits2[0].length() > 3)
                                                            bits2[0] = bits2[0].substring(bits2[0].length()-2);

                                                    dd = (new Integer(bits2[0])).intValue();
                                                    mm = (new Integer(bits2[1])).intValue();

                                                    // A year part longer than four characters keeps its
                                                    // first four.
                                                    if (bits2[2].length() > 4)
                                                            bits2[2] = bits2[2].substring(0,4);

                                                    yy = (new Integer(bits2[2])).intValue();
                                                    // Two digit years up to 60 map to 2000 onwards, and
                                                    // 61 to 199 get 1900 added. Examples: 05 is 2005, 99
                                                    // is 1999, 120 is 2020.
                                                    if (yy <= 60)
                                                            yy += 2000;

                                                    if (yy > 60 && yy < 200)
                                                            yy += 1900;
                                                }
                                                catch (Exception e)
                                                {
                                                    try
                                                    {
                                                    // DDMMYYYY format
                                                            String DDMMYYYY = bits[lp];

                                                    // they obviously forgot a leading 0!

                                                            if (DDMMYYYY.length() < 8)
                                                                    DDMMYYYY = "0" + DDMMYYYY;

                                                            dd = (new Integer(DDMMYYYY.substring(0,2))).intValue();
                                                            mm = (new Integer(DDMMYYYY.substring(2,4))).intValue();
                                                            yy = (new Integer(DDMMYYYY.substring(4,8))).intValue();
                                                    }
                                                    catch (Exception ex)
                                                    {
                                                            hh = mm = ss = 0;
                                                            badDate = true;
                                                            errors.add("can't parse date " + bits[lp] + " line " + curLine);
                                                        }
                                                    }
                                            }
                                            else if (colNames[lp].equals("Date & Time"))
                                            {
                                                try
                                                {
                                                        String[] bits2;

                                                    // date format

                                                        bits2 = bits[lp].substring(0, bits[lp].indexOf(" ")).trim().split("/");

                                                        if (bits2.length != 3)
                                                            bits2 = bits[lp].substring(0, bits[lp].indexOf(" ")).trim().split("-");

                                                        if (bits2.length != 3)
                                                            bits2 = bits[lp].substring(0, bits[lp].indexOf(" ")).trim().split("\\.");

                                                        yy = (new Integer(bits2[0])).intValue();
                                                        mm = (new Integer(bits2[1])).intValue();
                                                        dd = (new Integer(bits2[2])).intValue();
                                                        if (yy <= 60)
                                                            yy += 2000;

                                                        if (yy > 60 && yy < 200)
                                                            yy += 1900;
                                                }
                                                catch (Exception e)
                                                {
                                                    try
                                                    {

                                                        // try date field

                                                            String DDMMYYYY = bits[lp];

                                                        // they obviously forgot a leading 0!

                                                            if (DDMMYYYY.length() < 8)
                                                                    DDMMYYYY = "0" + DDMMYYYY;

                                                            dd = (new Integer(DDMMYYYY.substring(0,2))).intValue();
                                                            mm = (new Integer(DDMMYYYY.substring(2,4))).intValue();
                                                            yy = (new Integer(DDMMYYYY.substring(4,8))).intValue();

                                                    }

                                                    catch (Exception ex)
                                                    {
                                                            hh = mm = ss = 0;
                                                            badDate = true;
                                                            errors.add("can't parse date " + bits[lp] + " line " + curLine);
                                                    }
                                                }

                                                // Time is parsed in its own try, so a good date with
                                                // a bad time, or the reverse, still keeps the part
                                                // that parsed.
                                                try
                                                {
                                                        String[] bits2;

                                                // time format

                                                            bits2 = bits[lp].substring(bits[lp].indexOf(" ")).trim().split(":");
                                                            hh = (new Integer(bits2[0])).intValue();
                                                            mn = (new Integer(bits2[1])).intValue();
                                                            ss = (new Integer(bits2[2].substring(0,2))).intValue();
                                                }
                                                catch (Exception e)
                                                {
                                                    try
                                                    {

                                                    // try time field

                                                            String HHmmss = bits[lp];

                                                    // they obviously forgot a leading 0!

                                                            if (HHmmss.length() < 6)
                                                                    HHmmss = "0" + HHmmss;

                                                            hh = (new Integer(HHmmss.substring(0,2))).intValue();
                                                            mn = (new Integer(HHmmss.substring(2,4))).intValue();
                                                            ss = (new Integer(HHmmss.substring(4,6))).intValue();
                                                        }
                                                        catch (Exception ex)
                                                        {
                                                            hh = mm = ss = 0;
                                                            badDate = true;
                                                            errors.add("can't parse time " + bits[lp] + " line " + curLine);
                                                        }

                                                    }
                                            }
                                            else if (colNames[lp].equals("Event code for lookup"))
                                            {
                                                // load in the clut table

                                                    if (clut.clutTable == null)
                                                    {
                                                            clut.clutTable = new clut();
                                                            clut.clutTable.load(dvCore.codebase + "system/clut.csv");
                                                    }

                                                // do cool lookup

                                                    ecode lookupCode = clut.clutTable.lookup(bits[lp].trim());
                                                    if (lookupCode != null)
                                                            evt.code = lookupCode;
                                                    else
                                                    {
                                                            dvCore.logger.severe("can't find code " + bits[lp] + " line " + curLine);
                                                            errors.add("can't find code " + bits[lp] + " line " + curLine);
                                                    }
                                            }
                                            else if (colNames[lp].equals("VisualSoft code"))
                                            {
                                                    try
                                                    {
                                                        ecode code = null;

                                                    // Work out code states

                                                        String vcode = bits[lp].trim();
                                                        // Dot separated, with missing parts sent as "-1" and
                                                        // anything after a third part ignored. Example:
                                                        // "12.3" looks up 12, 3, -1.
                                                        String[] bits2 = vcode.split("\\.");
                                                        if (bits2.length == 1)
                                                            code = eCodes.getCode(bits2[0], "-1", "-1");
                                                        else if (bits2.length == 2)
                                                            code = eCodes.getCode(bits2[0], bits2[1], "-1");
                                                        else
                                                            code = eCodes.getCode(bits2[0], bits2[1], bits2[2]);

                                                        if (code == null)
                                                        {
                                                            code = eCodes.getCode(0);
                                                            errors.add("can't find code " + vcode);
                                                        }
                                                        else
                                                            evt.code = code;
                                                    }
                                                    catch (Exception e)
                                                    {
                                                            errors.add("can't find code " + bits[lp]);
                                                    }
                                            }
                                            else
                                            {
                                                    // Every other column is handled by
                                                    // asciiImportColumn, which returns null on success
                                                    // or an error text.
                                                    String errStr = asciiImportColumn(colNames[lp], bits[lp].trim(), evt);
                                                    if (errStr != null)
                                                    {
                                                            errStr += " line " + curLine;
                                                            errors.add(errStr);
                                                    }
                                            }
                                    }

                            // add the date to an event

                                    if (yy != -1)
                                            evt.dateTime = new Date(yy - 1900, mm - 1, dd, hh, mn, ss);

                            // resolve the code from primary, secondary and tertiary parts

                                    if (!pri.equals("-1"))
                                    {
                                            // A primary code column wins over any code set by the
                                            // lookup or VisualSoft columns. A failed triple gets
                                            // defaultCode, not importCode.
                                            evt.code = eCodes.getCode(pri, sec, ter);
                                            if (evt.code == null)
                                            {
                                                    evt.code = defaultCode;
                                                    errors.add("can't find code " + pri + " " + sec + " " + ter + " line " + curLine);
                                            }
                                    }

                            // find N and E

                                    if (doEastings)
                                            computeEN(evt);

                            // do kp if required

                                    if (doKP)
                                    {
                                            // lastKP starts at -1, so only the first row with doKP
                                            // set takes this branch. Its kp is 0 whatever its
                                            // position, and every later row adds to it.
                                            if (lastKP < 0)
                                            {
                                                    evt.kp = 0;
                                                    lastKP = 0;
                                            }
                                            else
                                                    evt.kp = (float)(lastKP + (Math.sqrt(Math.pow(lastE-evt.e, 2) + Math.pow(lastN-evt.n, 2)))/1000.0);

                                            // Store this row's kp and position as the base for the
                                            // next row's step. Without it every row after the
                                            // first would measure from e 0, n 0.
                                            lastKP = evt.kp;
                                            lastE = evt.e;
                                            lastN = evt.n;
                                    }

                            // add the current event to the events list, but only if there is a date

                                    if (!badDate)
                                    {
                                            if (lastEvent != null)
                                            {
                                                    // may need to insert

                                                    if (evt.kp < lastEvent.kp)
                                                    {
                                                            int insertPosition = getInsertPosition(evt.kp);
                                                            events.insertElementAt(evt, insertPosition);
                                                    }
                                                    else
                                                            events.addElement(evt);
                                            }
                                            else
                                                    events.addElement(evt);

                                            lastEvent = evt;

                                    // update limits

                                            updateLimits(evt);	
                                    }
                            }
                            else
                                    errors.add("short line #" + curLine);

                        }  // try..
                        catch (Exception e)
                        {
                                // just in case bad split!
                                errors.add("error parsing line " + curLine);
                                // One bad line, for example a split with too few parts, is
                                // reported and skipped, and reading goes on.
                                e.printStackTrace();
                            }
                    }
                while (str != null);

                is.close();
                is = null;

        }
        catch (Exception e)
        {
                // A file level failure returns at once and skips the filtering below. Events added
                // before the failure stay in the list.
                errors.add("major error parsing file");
                return errors;
            }
    }
    else
    {
    //================================================================================
    //= XLSX import ==================================================================
    //================================================================================
            
    if (inputFile.endsWith(".xlsx"))
    {
        try {
                String cellVal;
                int cellType;

                FileInputStream fis = new FileInputStream(inputFile);
                XSSFWorkbook workbook = new XSSFWorkbook(fis);
                XSSFSheet worksheet = workbook.getSheetAt(0);

                // POI rows are counted from 0, so startLine is the number of rows skipped. Only
                // the first sheet is read.
                int rowNum = startLine;
                XSSFRow row;
                while (true) {
                    row = worksheet.getRow(rowNum++);
                    // Reading stops at the first missing or empty row, so a blank row in the
                    // middle ends the import.
                    if (row != null && row.getPhysicalNumberOfCells() > 0) {
                    //---------------------------------------------------------------------------------	

                    // create a new event

                        event evt = new event();
                        evt.iconY = -9999;
                        evt.iconX = -9999;
                        // Default date for spreadsheet rows is 1 January 2014, year 114 counted
                        // from 1900. Unlike the text path, rows with unparsed dates are still
                        // added with this date.
                        evt.dateTime = new Date(114,0,1);
                        evt.code = importCode;

                    // setup temp variables	

                        String ter = "-1";
                        String sec = "-1";
                        String pri = "-1";
                        hh = -1;
                        yy = -1;

                    // read the cells of the row

                        for (int col=0; col<numCols; col++)
                        {

                        // get cell

                            XSSFCell cell = row.getCell(col);
                            if (cell != null) 
                            {
                                // POI cell types as ints: 0 numeric, 1 text, 2 formula. Blank,
                                // boolean and error cells give a null cellVal. A null that reaches
                                // a code column throws and ends the whole import.
                                cellType = cell.getCellType();
                                if (cellType == 1)  // text
                                {
                                    cellVal = cell.getStringCellValue();

                                // strip line breaks in cell

                                    cellVal = cellVal.replaceAll("(\\r|\\n)", "");
                                }
                                else if (cellType == 0)  // numeric
                                {

                                // check for date format


                                    if (DateUtil.isCellDateFormatted(cell)) 
                                    {  
                                        Date date = DateUtil.getJavaDate(cell.getNumericCellValue());
                                        // Date formatted numbers become text through the niceDate
                                        // and niceTime helpers so they go through the same parsing
                                        // as typed values.
                                        cellVal = dvCore.niceDate(date)+ " " + dvCore.niceTime(date);
                                    }  
                                    else 
                                        cellVal = cell.getNumericCellValue() + "";
                                }  
                                else if (cellType == 2)  // formula
                                    cellVal = cell.getNumericCellValue() + "";
                                else
                                    cellVal = null;

                                if (colNames[col].equals("Filename prefix"))
                                {

                                    // check we have a current filename

                                    if (currentFilename == null)
                                    {
                                        suffix = filename;
                                        // Here the group key is the prefix alone; the suffix is
                                        // only added to filename.
                                        currentFilename = cellVal;
                                        filename = cellVal+suffix;
                                    }
                                    else if (!currentFilename.equals(cellVal))
                                    {
                                        // finished current file

                                        save();
                                        reset();

                                        // start the next file

                                        currentFilename = cellVal;
                                        filename = cellVal+suffix;
                                    }
                                }
                                else if (colNames[col].equals("Primary event code"))
                                {
                                    pri = cellVal;

                                    // Some packages interpret codes as numbers, so strip a trailing .0
                                    if (pri.endsWith(".0"))
                                        pri = pri.replace(".0", "");
                                }
                                else if (colNames[col].equals("Secondary event code"))
                                {
                                    // no secondary code specified, so put in default

                                    sec = cellVal;
                                    if (sec.equals("-"))
                                        sec = "-1";

                                    if (sec.equals(""))
                                        sec = "-1";

                                    // Some packages interpret codes as numbers, so strip a trailing .0
                                    if (sec.endsWith(".0"))
                                        sec = sec.replace(".0", "");

                                }
                                else if (colNames[col].equals("Tertiary event code"))
                                {
                                    // no tertiary code specified, so put in default

                                    ter = cellVal;
                                    if (ter.equals("-"))
                                        ter = "-1";

                                    if (ter.equals(""))
                                        ter = "-1";

                                    // Some packages interpret codes as numbers, so strip a trailing .0
                                    if (ter.endsWith(".0"))
                                        ter = ter.replace(".0", "");

                                }
                                else if (colNames[col].equals("Time"))
                                {
                                    try
                                    {
                                        String[] bits = cellVal.split(":");

                                        // drop any date part

                                        if (bits[0].contains(" "))
                                            bits[0] = bits[0].substring(bits[0].indexOf(" ")).trim();

                                        // Splitting on ":" first leaves any date in the first
                                        // piece, so "12/03/2020 14:05:30" gives hour "14" after
                                        // the space cut.
                                        hh = (new Integer(bits[0])).intValue();
                                        mn = (new Integer(bits[1])).intValue();
                                        ss = (new Integer(bits[2].substring(0,2))).intValue();
                                     }
                                    catch (Exception e)
                                    {
                                        // A failed time leaves hh at -1 and the row is still
                                        // added.
                                        hh = -1;
                                    }
                                }
                                else if (colNames[col].equals("Date"))
                                {
                                    try
                                    {
                                        String[] bits = cellVal.split("/");
                                        if (bits.length != 3)
                                            bits = cellVal.split("-");

                                        if (bits.length != 3)
                                            bits = cellVal.split("\\.");

                                        // Day first only. There is no year first reordering and no
                                        // unseparated fallback here.
                                        dd = (new Integer(bits[0])).intValue();
                                        mm = (new Integer(bits[1])).intValue();
                                        if (bits[2].length() > 4)
                                                bits[2] = bits[2].substring(0,4);

                                        yy = (new Integer(bits[2])).intValue();
                                        if (yy <= 60)
                                            yy += 2000;

                                        if (yy > 60 && yy < 200)
                                            yy += 1900;
                                    }
                                    catch (Exception e)
                                    {
                                        yy = -1;
                                    }
                                }

                                else if (colNames[col].equals("Date & Time"))
                                {
                                    try
                                    {
                                        String[] bits = cellVal.split("/");
                                        if (bits.length != 3)
                                            bits = cellVal.split("-");

                                        if (bits.length != 3)
                                            bits = cellVal.split("\\.");

                                        // The day is the last two characters of the first piece,
                                        // and the hour is the last two of the text before the
                                        // first ":".
                                        dd = (new Integer(bits[0].substring(bits[0].length()-2))).intValue();
                                        mm = (new Integer(bits[1])).intValue();

                                        if (bits[2].length() > 4)
                                            bits[2] = bits[2].substring(0,4);

                                        try
                                        {
                                            yy = (new Integer(bits[2])).intValue();
                                        }
                                        catch (Exception e)
                                        {
                                            // A two digit year followed by a time fails the four
                                            // character parse. Example: "20 14:05:30" cut to "20
                                            // 1" fails, then "20" is used and becomes 2020.
                                            yy = (new Integer(bits[2].substring(0,2))).intValue();
                                        }

                                        if (yy <= 60)
                                            yy += 2000;

                                        if (yy > 60 && yy < 200)
                                            yy += 1900;

                                        bits = cellVal.split(":");
                                        hh = (new Integer(bits[0].substring(bits[0].length()-2))).intValue();
                                        mn = (new Integer(bits[1])).intValue();
                                        ss = (new Integer(bits[2].substring(0,2))).intValue();            
                                     }
                                    catch (Exception e)
                                    {
                                        // Any failure drops the whole value to the default date,
                                        // even if the date part had parsed.
                                        yy = -1;
                                    }
                                }
                                else if (colNames[col].equals("Event code for lookup"))
                                {
                                    // load in the clut table

                                    if (clut.clutTable == null)
                                    {
                                        clut.clutTable = new clut();
                                        clut.clutTable.load(dvCore.codebase + "system/clut.csv");
                                    }

                                    // do cool lookup

                                    ecode lookupCode = clut.clutTable.lookup(cellVal);
                                    if (lookupCode != null)
                                        evt.code = lookupCode;		
                                }
                                else
                                {
                                    String errStr = asciiImportColumn(colNames[col], cellVal, evt);
                                    if (errStr != null)
                                    {
                                        errStr += " line " + curLine;
                                        errors.add(errStr);
                                    }
                                }	
                            }
                        }

                    // clear an anomaly that was read as a numeric zero

                        if (evt.anomaly.equals("0.0"))
                            evt.anomaly = "";

                    // add the date to an event

                        if (yy != -1)
                            evt.dateTime = new Date(yy - 1900, mm - 1, dd, hh, mn, ss);

                    // find N and E

                       if (doEastings)
                           computeEN(evt);

                    // resolve the code from primary, secondary and tertiary parts

                        if (!pri.equals("-1"))
                        {
                            evt.code = eCodes.getCode(pri, sec, ter);
                            if (evt.code == null)
                            {
                                evt.code = defaultCode;
                                errors.add("can't find event code " + pri + " " + sec + " " + ter + " line " + curLine);
                            }
                        }

                    // do kp if required

                        if (doKP)
                        {
                            if (lastKP < 0)
                            {
                                evt.kp = 0;
                                lastKP = 0;
                            }
                            else
                                evt.kp = (float)(lastKP + (Math.sqrt(Math.pow(lastE-evt.e, 2) + Math.pow(lastN-evt.n, 2)))/1000.0);

                            lastKP = evt.kp;
                            lastE = evt.e;
                            lastN = evt.n;
                        }

                    // add the current event to the events list

                        if (lastEvent != null)
                        {
                            // may need to insert

                            if (evt.kp < lastEvent.kp)
                            {
                                int insertPosition = getInsertPosition(evt.kp);	
                                events.insertElementAt(evt, insertPosition);
                            }
                            else
                                events.addElement(evt);

                        }
                        else
                            events.addElement(evt);

                    // update limits

                        updateLimits(evt);	

                    //---------------------------------------------------------------------------------
                    } else {
                        break;
                    }
                }
                // Stream and workbook are closed only after a normal finish.
                fis.close();
                workbook.close();
            } catch (Exception e) {
                dvCore.logger.log(Level.SEVERE, "error parsing excel file.", e);
                errors.add("major error parsing excel file");
                e.printStackTrace();
                return errors;
            }
        
    }
    else
    {

    //=====================================================================            
    //= XLS import ======================================================== 
    //=====================================================================            
        try
        {
                String cellVal;
                int cellType;

                FileInputStream fis = new FileInputStream(inputFile);
                HSSFWorkbook workbook = new HSSFWorkbook(fis);
                HSSFSheet worksheet = workbook.getSheetAt(0);

                int rowNum = startLine;
                HSSFRow row;
                while (true) {
                    row = worksheet.getRow(rowNum++);
                    if (row != null && row.getPhysicalNumberOfCells() > 0) {
                    //---------------------------------------------------------------------------------	

                    // create a new event

                        event evt = new event();
                        evt.iconY = -9999;
                        evt.iconX = -9999;
                        evt.dateTime = new Date(114,0,1);
                        evt.code = importCode;

                    // setup temp variables	

                        String ter = "-1";
                        String sec = "-1";
                        String pri = "-1";
                        hh = -1;
                        yy = -1;

                    // read the cells of the row

                        for (int col=0; col<numCols; col++)
                        {

                        // get cell

                            HSSFCell cell = row.getCell(col);
                            if (cell != null) 
                            {
                                cellType = cell.getCellType();
                                if (cellType == 1)  // text
                                {
                                    cellVal = cell.getStringCellValue();

                                // strip line breaks in cell

                                    cellVal = cellVal.replaceAll("(\\r|\\n)", "");
                                }
                                else if (cellType == 0)  // numeric
                                {

                                // check for date format

                                    if (DateUtil.isCellDateFormatted(cell)) 
                                    {  
                                        Date date = DateUtil.getJavaDate(cell.getNumericCellValue());
                                        cellVal = dvCore.niceDate(date)+ " " + dvCore.niceTime(date);
                                    }  
                                    else 
                                        cellVal = cell.getNumericCellValue() + "";
                                }  

                                else if (cellType == 2)  // formula
                                    cellVal = cell.getNumericCellValue() + "";
                                else
                                    cellVal = null;
                                // This branch has no "Filename prefix" case, so such a column is
                                // handed to asciiImportColumn.
                                if (colNames[col].equals("Primary event code"))
                                {
                                    pri = cellVal;

                                    // Some packages interpret codes as numbers, so strip a trailing .0
                                    if (pri.endsWith(".0"))
                                        pri = pri.replace(".0", "");
                                }
                                else if (colNames[col].equals("Secondary event code"))
                                {
                                    // no secondary code specified, so put in default

                                    sec = cellVal;
                                    if (sec.equals("-"))
                                        sec = "-1";

                                    if (sec.equals(""))
                                        sec = "-1";

                                    // Some packages interpret codes as numbers, so strip a trailing .0
                                    if (sec.endsWith(".0"))
                                        sec = sec.replace(".0", "");

                                }
                                else if (colNames[col].equals("Tertiary event code"))
                                {
                                    // no tertiary code specified, so put in default

                                    ter = cellVal;
                                    if (ter.equals("-"))
                                        ter = "-1";

                                    if (ter.equals(""))
                                        ter = "-1";

                                    // Some packages interpret codes as numbers, so strip a trailing .0
                                    if (ter.endsWith(".0"))
                                        ter = ter.replace(".0", "");

                                }
                                else if (colNames[col].equals("Time"))
                                {
                                    try
                                    {
                                        String[] bits = cellVal.split(":");

                                        // drop any date part

                                        if (bits[0].contains(" "))
                                            bits[0] = bits[0].substring(bits[0].indexOf(" ")).trim();

                                        hh = (new Integer(bits[0])).intValue();
                                        mn = (new Integer(bits[1])).intValue();
                                        ss = (new Integer(bits[2].substring(0,2))).intValue();
                                     }
                                    catch (Exception e)
                                    {
                                        hh = -1;
                                    }
                                }
                                else if (colNames[col].equals("Date"))
                                {
                                    try
                                    {
                                        String[] bits = cellVal.split("/");
                                        if (bits.length != 3)
                                            bits = cellVal.split("-");

                                        if (bits.length != 3)
                                            bits = cellVal.split("\\.");

                                        dd = (new Integer(bits[0])).intValue();
                                        mm = (new Integer(bits[1])).intValue();
                                        if (bits[2].length() > 4)
                                                bits[2] = bits[2].substring(0,4);

                                        yy = (new Integer(bits[2])).intValue();
                                        if (yy <= 60)
                                            yy += 2000;

                                        if (yy > 60 && yy < 200)
                                            yy += 1900;
                                    }
                                    catch (Exception e)
                                    {
                                        yy = -1;
                                    }
                                }

                                else if (colNames[col].equals("Date & Time"))
                                {
                                    try
                                    {
                                        String[] bits = cellVal.split("/");
                                        if (bits.length != 3)
                                            bits = cellVal.split("-");

                                        if (bits.length != 3)
                                            bits = cellVal.split("\\.");

                                        dd = (new Integer(bits[0].substring(bits[0].length()-2))).intValue();
                                        mm = (new Integer(bits[1])).intValue();

                                        if (bits[2].length() > 4)
                                            bits[2] = bits[2].substring(0,4);

                                        try
                                        {
                                            yy = (new Integer(bits[2])).intValue();
                                        }
                                        catch (Exception e)
                                        {
                                            yy = (new Integer(bits[2].substring(0,2))).intValue();
                                        }

                                        if (yy <= 60)
                                            yy += 2000;

                                        if (yy > 60 && yy < 200)
                                            yy += 1900;

                                        bits = cellVal.split(":");
                                        hh = (new Integer(bits[0].substring(bits[0].length()-2))).intValue();
                                        mn = (new Integer(bits[1])).intValue();
                                        ss = (new Integer(bits[2].substring(0,2))).intValue();            
                                     }
                                    catch (Exception e)
                                    {
                                        yy = -1;
                                    }
                                }
                                else if (colNames[col].equals("Event code for lookup"))
                                {
                                    // load in the clut table

                                    if (clut.clutTable == null)
                                    {
                                        clut.clutTable = new clut();
                                        clut.clutTable.load(dvCore.codebase + "system/clut.csv");
                                    }

                                    // do cool lookup

                                    ecode lookupCode = clut.clutTable.lookup(cellVal);
                                    if (lookupCode != null)
                                        evt.code = lookupCode;		
                                }
                                else
                                {
                                    String errStr = asciiImportColumn(colNames[col], cellVal, evt);
                                    if (errStr != null)
                                    {
                                        errStr += " line " + curLine;
                                        errors.add(errStr);
                                    }
                                }	
                            }
                        }

                    // clear an anomaly that was read as a numeric zero

                        if (evt.anomaly.equals("0.0"))
                            evt.anomaly = "";

                    // find N and E

                       if (doEastings)
                           computeEN(evt);

                    // add the date to an event

                        if (yy != -1)
                            evt.dateTime = new Date(yy - 1900, mm - 1, dd, hh, mn, ss);

                    // resolve the code from primary, secondary and tertiary parts

                        if (!pri.equals("-1"))
                        {
                            evt.code = eCodes.getCode(pri, sec, ter);
                            if (evt.code == null)
                            {
                                evt.code = defaultCode;
                                errors.add("can't find event code " + pri + " " + sec + " " + ter + " line " + curLine);
                            }
                        }

                    // do kp if required

                        if (doKP)
                        {
                            if (lastKP < 0)
                            {
                                evt.kp = 0;
                                lastKP = 0;
                            }
                            else
                                evt.kp = (float)(lastKP + (Math.sqrt(Math.pow(lastE-evt.e, 2) + Math.pow(lastN-evt.n, 2)))/1000.0);

                            lastKP = evt.kp;
                            lastE = evt.e;
                            lastN = evt.n;
                        }

                    // add the current event to the events list

                        if (lastEvent != null)
                        {
                            // may need to insert

                            if (evt.kp < lastEvent.kp)
                            {
                                int insertPosition = getInsertPosition(evt.kp);	
                                events.insertElementAt(evt, insertPosition);
                            }
                            else
                                events.addElement(evt);

                        }
                        else
                            events.addElement(evt);

                    // update limits

                        updateLimits(evt);	

                    //---------------------------------------------------------------------------------
                    } else {
                        break;
                    }
                }
                fis.close();
                workbook.close();
            } catch (Exception e) {
                dvCore.logger.log(Level.SEVERE, "error parsing excel file.", e);
                errors.add("major error parsing excel file");
                return errors;
        }
    }
    }

// do auto filter if required

        if (doNthFiltering && Math.abs(maxKP-minKP)>0.4)
        {
                // Filtering only runs when the kp range spans more than 0.4. Example: minKP 10.0
                // and maxKP 10.3 skips it.
                filterNthKP(nthVal);
        }
        
        // An empty vector means no problem was recorded. Rows dropped for bad dates are among
        // those that were reported.
        return errors;
    }	
}
