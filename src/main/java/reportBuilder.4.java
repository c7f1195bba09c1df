import data.anomList;
import data.anomaly;
import data.eCodes;
import data.event;
import data.eventList;
import data.xprofile;
import data.xprofileList;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.io.FileOutputStream;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import utils.dvCore;
import utils.prefs;

public class reportBuilder extends JFrame implements ActionListener, WindowListener {
	private JLabel rowLbl;
	private JTable table;
	private JTable colsTable;
	private DefaultTableModel tableModel;	
	private DateCellRenderer dateCellRenderer;
	private CellRenderer cellRenderer;
	private boolean eventMode = true; // false = profile mode
	private boolean simple = false;
	private String asset;
	private String[] columns;
    private Vector<anomList> anomDBs;
    private Vector<eventList> events;
    private Vector<xprofileList> profiles; 
    private int riskFilterLevel = 0;
    private int riskColumn = -1;

	/**
	 * These are sentinels for the smallest and largest coordinates seen across all loaded event
	 * files.
	 */
	private double minE = 1E08;
	private double minN = 1E08;
	private double maxE = -1E08;
	private double maxN = -1E08;
	private double fminE = 0;
	private double fminN = 0;
	private double fmaxE = 0;
	private double fmaxN = 0;

	private void createAbstracts(String filename) {		
		HSSFWorkbook workbook = new HSSFWorkbook();
		
		// This client gets its own sheet set keyed by fixed primary codes. All other clients look
		// up their codes by name below.
		if (eCodes.getClient().toLowerCase().contains("statoil")) {
			doAbstractsPage(workbook,"ALL","ALL","Obs Type, Event Name, Date, Time, Start KP, End KP, Start Easting, Start Northing, End Easting, End Northing, Start DCC,  End DCC, Depth, Length, Height, Width, CP, Offset, Location, Clock Start, Clock End, Field Joint, Target Number, Description, Comment");
			doAbstractsPage(workbook,"Freespans","FRESP:","Obs Type, Event Name, Date, Time, Start KP, End KP, Length, Height, Description, Comment");
			doAbstractsPage(workbook,"Damages","PIDAM:CADAM:FXDAM:ANODA","Obs Type, Event Name, Date, Time, KP, Easting, Northing, Length, Height, Width, CP, Clock Start, Clock End, Description, Comment");
			doAbstractsPage(workbook,"Debris","DEBRI:","Obs Type, Event Name, Date, Time, KP, Easting, Northing, Length, Height, Width, Offset, Location, Description, Comment");
			doAbstractsPage(workbook,"Seabed Features","TARGT:SEABF:","Obs Type, Event Name, Date, Time, KP, Easting, Northing, Length, Height, Width, Offset, Location, Target Number, Description, Comment");
			doAbstractsPage(workbook,"Burials","BURIA:","Obs Type, Event Name, Date, Time, Start KP, End KP, Length, Description, Comment");
			doAbstractsPage(workbook,"Interventions","INTRV:GGSBA:GSLIP:CONMA:","Obs Type, Event Name, Date, Time, Start KP, End KP, Length, Height, Width, Offset, Location, Description, Comment");
			doAbstractsPage(workbook,"Counteracts","CCOUN:","Obs Type, Event Name, Date, Time, Start KP, End KP, Length, Height, Width, Offset, Location, Description, Comment");
			doAbstractsPage(workbook,"Crossings","CROSS:","Obs Type, Event Name, Date, Time, KP, Easting, Northing, Description, Comment");
			doAbstractsPage(workbook,"Anodes","ANOST:ANODA:","Obs Type, Event Name, Date, Time, KP, Easting, Northing, Length, Height, Width, CP, Clock Start, Clock End, Description, Comment");			
			doAbstractsPage(workbook,"Field Joints","FJOIN:","Obs Type, Event Name, Date, Time, KP, Easting, Northing, DCC, Length, Width, CP, Clock Start, Clock End, Field Joint, Description, Comment");
			doAbstractsPage(workbook,"Pipeline Movements","PLMOV:","Obs Type, Event Name, Date, Time, Start KP, End KP, Length, Width, Location, Description, Comment");
			doAbstractsPage(workbook,"Miscellaneous","OTHER:SUBSS:FLCBR:FLJOI:TEMPE:REPIP:MINE:CAKI:ROTAT:PCCOV:HCATT:","Obs Type, Event Name, Date, Time, Start KP, End KP, Start Easting, Start Northing, End Easting, End Northing, Length, Height, Width, Clock Start, Clock End, Description, Comment");
		} else {
			doAbstractsPage(workbook,"ALL","ALL","Event Code, Date, Time, KP, Easting, Northing, DCC, Depth, Length, Height, Width, CP, Location, Description, Comment");
			// The appended colon leaves a single-code list once split drops the trailing empty
			// element.
			String pcode = eCodes.findPrimaryCode("span")+":";
			doAbstractsPage(workbook,"Freespans",pcode,"Event Code, Date, Time, KP, Length, Height, Description, Comment");
			pcode = eCodes.findPrimaryCode("damage")+":";
			doAbstractsPage(workbook,"Damage",pcode,"Event Code, Date, Time, KP, Easting, Northing, Length, Height, Width, Description, Comment");
			pcode = eCodes.findPrimaryCode("weightcoat")+":";
			doAbstractsPage(workbook,"Weightcoat",pcode,"Event Code, Date, Time, KP, Easting, Northing, Length, Height, Width, Description, Comment");
			pcode = eCodes.findPrimaryCode("debris")+":";
			doAbstractsPage(workbook,"Debris",pcode,"Event Code, Date, Time, KP, Easting, Northing, Length, Height, Width, Location, Description, Comment");
			pcode = eCodes.findPrimaryCode("exposure")+":";
			doAbstractsPage(workbook,"Exposures",pcode,"Event Code, Date, Time, KP, Length, Description, Comment");
			pcode = eCodes.findPrimaryCode("stabilisation")+":";
			doAbstractsPage(workbook,"Stabilisation",pcode,"Event Code, Date, Time, KP, Length, Height, Width, Offset, Location, Description, Comment");
			pcode = eCodes.findPrimaryCode("anode")+":";
			doAbstractsPage(workbook,"Anodes",pcode,"Event Code, Date, Time, KP, Easting, Northing, CP, Description, Comment");
			pcode = eCodes.findPrimaryCode("movement")+":";
			doAbstractsPage(workbook,"Pipeline Movements",pcode,"Event Code, Date, Time, KP, Length, Width, Location, Description, Comment");
		}
		
		// The success message is shown only after write and close both return. Any exception gives
		// the error dialog and log entry.
		try {
			FileOutputStream fileOut = new FileOutputStream(filename);
			workbook.write(fileOut);
			
			fileOut.close();				
			JOptionPane.showMessageDialog(null,"Report Succesful","DataVerse",JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			dvCore.logger.severe("Error writing Excel file");
			JOptionPane.showMessageDialog(null,"Error writing Excel file","DataVerse",JOptionPane.ERROR_MESSAGE);
		}
		
	}
	
	/**
	 * Builds one sheet whose columns follow colList in order. Trimmed names pick the cell content,
	 * and a name that is not recognised leaves that column empty.
	 */
	private void doAbstractsPage(HSSFWorkbook workbook, String title, String priCodes, String colList) {
		HSSFSheet sheet = workbook.createSheet(title);
		String cols[] = colList.split(",");
		String[] codeList = priCodes.split(":");
			
		CellStyle underline_style = workbook.createCellStyle();
		HSSFFont underline_font = workbook.createFont();
		underline_font.setUnderline(HSSFFont.U_SINGLE);
		underline_style.setFont(underline_font);

		DataFormat format = workbook.createDataFormat();
		CellStyle dp3_style = workbook.createCellStyle();
		dp3_style.setDataFormat(format.getFormat("0.000"));
		CellStyle dp2_style = workbook.createCellStyle();
		dp2_style.setDataFormat(format.getFormat("0.00"));
		CellStyle dp1_style = workbook.createCellStyle();
		dp1_style.setDataFormat(format.getFormat("0.0"));
		
		HSSFRow rowhead = sheet.createRow((short)0);
		for (int c=0;c<cols.length;c++) {
			HSSFCell cell = rowhead.createCell((short) c);
			cell.setCellValue(cols[c].trim());        
			cell.setCellStyle(underline_style);
		}
				
		int excelRow = 1;
		for (int set=0;set<events.size();set++) {
			eventList elist = getEventSet(set);
							
			for (int rows=0;rows<elist.events.size();rows++) {
				event evt = elist.item(rows);
				// Only start or single events are listed, so a paired event appears once and not
				// again for its continuing or end records.
				if (evt.code.isContinuing() || evt.code.isEnd()) continue;
				
				String evtCode = evt.code.getPri();
				boolean found = false;
				for (int lp=0;lp<codeList.length;lp++)
					if (evtCode.equals(codeList[lp])) found = true;
				
				// "ALL" never equals a real code, so it bypasses the match. Otherwise the primary
				// code must equal one of the colon-separated codes, and split drops a trailing
				// colon.
				if (!priCodes.equals("ALL") && !found)
					continue;
										    
				HSSFRow row = sheet.createRow((short)excelRow++);
				for (int c=0;c<cols.length;c++) {
					String colName = cols[c].trim();
					if (colName.equals("Obs Type"))
						row.createCell((short) c).setCellValue(evtCode);
					else if (colName.equals("Event Code"))
						row.createCell((short) c).setCellValue(evt.code.longName());
					else if (colName.equals("Event Name"))
						row.createCell((short) c).setCellValue(evt.code.getSec());
					else if (colName.equals("Date"))
						row.createCell((short) c).setCellValue(dvCore.niceDate(evt.dateTime));
					else if (colName.equals("Time"))
						row.createCell((short) c).setCellValue(dvCore.niceTime(evt.dateTime));
					else if (colName.equals("Start KP") || colName.equals("KP")) {
						// Rounding to three places matches the "0.000" style, so 12.34567 is
						// stored as 12.346 and not only displayed that way.
						row.createCell((short) c).setCellValue(Math.round(evt.kp*1000D)/1000D);
						row.getCell((short) c).setCellStyle(dp3_style);
					} else if (colName.equals("Start DCC") || colName.equals("DCC")) {
						row.createCell((short) c).setCellValue(Math.round(evt.dcc*100D)/100D);
						row.getCell((short) c).setCellStyle(dp2_style);
					} else if (colName.equals("Start Easting") || colName.equals("Easting")) {
						row.createCell((short) c).setCellValue(Math.round(evt.e*100D)/100D);
						row.getCell((short) c).setCellStyle(dp2_style);
					} else if (colName.equals("Start Northing") || colName.equals("Northing")) {
						row.createCell((short) c).setCellValue(Math.round(evt.n*100D)/100D);
						row.getCell((short) c).setCellStyle(dp2_style);
					} else if (colName.equals("End KP")) {
						// Zero means no end KP, so a real value of exactly 0 also leaves the cell
						// blank. The same rule applies to the other zero checks below.
						if (evt.endkp != 0) {
							row.createCell((short) c).setCellValue(Math.round(evt.endkp*1000D)/1000D);
							row.getCell((short) c).setCellStyle(dp3_style);
						}
					} else if (colName.equals("End DCC")) {
						// left blank
					} else if (colName.equals("Field Joint")) {
						// The value runs from just after "FJ=" to the next space, so "FJ=123 ok"
						// gives "123". A value at the very end of the comment has no trailing
						// space and is left out.
						int fjPos = evt.comments.indexOf("FJ=");
						int fjEnd = evt.comments.indexOf(" ", fjPos);
						if (fjPos != -1 && fjEnd != -1) 
							row.createCell((short) c).setCellValue(evt.comments.substring(fjPos+3, fjEnd));
					} else if (colName.equals("Target Number")) {
						// As with "FJ=", 7 skips the length of "Target=", and the number must be
						// followed by a space to be written.
						int tPos = evt.comments.indexOf("Target=");
						int tEnd = evt.comments.indexOf(" ", tPos);
						if (tPos != -1 && tEnd != -1) 
							row.createCell((short) c).setCellValue(evt.comments.substring(tPos+7, tEnd));
					} else if (colName.equals("End Easting")) {
						if (evt.sitrasE != 0) {
							row.createCell((short) c).setCellValue(Math.round(evt.sitrasE*100D)/100D);
							row.getCell((short) c).setCellStyle(dp2_style);
						}
					} else if (colName.equals("End Northing")) {
						if (evt.sitrasN != 0) {
							row.createCell((short) c).setCellValue(Math.round(evt.sitrasN*100D)/100D);
							row.getCell((short) c).setCellStyle(dp2_style);
						}
					} else if (colName.equals("Depth")) {
						row.createCell((short) c).setCellValue(Math.round(evt.bathy*100D)/100D);
						row.getCell((short) c).setCellStyle(dp2_style);
					} else if (colName.equals("CP")) {
						if (evt.cpContact != 0) 
							row.createCell((short) c).setCellValue((int)evt.cpContact);
					} else if (colName.equals("Offset")) {
						if (evt.distance != 0) {
							row.createCell((short) c).setCellValue(Math.round(evt.distance*10D)/10D);
							row.getCell((short) c).setCellStyle(dp1_style);
						}
					} else if (colName.equals("Comment")) {
						row.createCell((short) c).setCellValue(evt.comments);
					} else if (colName.equals("Description")) {
						row.createCell((short) c).setCellValue(evt.code.shortName());
					} else if (colName.equals("Location")) {
						row.createCell((short) c).setCellValue(evt.location);
					} else if (colName.equals("Clock Start")) {
						if (evt.clockPosition != 0) {
							// Clock Start is the hundreds part and Clock End the last two digits,
							// so an integer 1203 gives 12 and 3. Zero means no clock position, so
							// both cells stay blank.
							row.createCell((short) c).setCellValue(evt.clockPosition/100);
						}
					} else if (colName.equals("Clock End")) {
						if (evt.clockPosition != 0) {
							row.createCell((short) c).setCellValue(evt.clockPosition%100);
						}
					} else if (colName.equals("Length")) {
						if (evt.dimx != 0) {
							row.createCell((short) c).setCellValue(Math.round(evt.dimx*10D)/10D);
							row.getCell((short) c).setCellStyle(dp1_style);
						}
					} else if (colName.equals("Width")) {
						if (evt.dimy != 0) {
							row.createCell((short) c).setCellValue(Math.round(evt.dimy*10D)/10D);
							row.getCell((short) c).setCellStyle(dp1_style);
						}
					} else if (colName.equals("Height")) {
						if (evt.dimz != 0) {
							row.createCell((short) c).setCellValue(Math.round(evt.dimz*10D)/10D);
							row.getCell((short) c).setCellStyle(dp1_style);
						}					
					} else {
						// excelRow is already 2 while the first data row is filled, so an unknown
						// column is logged once per sheet, and never on a sheet with no data rows.
						if (excelRow == 2) { // only report once
							dvCore.logger.severe("abstracts: column unknown "+colName+" in "+title);
						}
					}	
				}
			}						
		}
		// Sizing runs after all rows are written so the widths fit the data as well as the
		// headers.
		for (int c=0;c<cols.length;c++) 
			sheet.autoSizeColumn((short)c);
	}
	
	/**
	 * Returns null for an index outside the loaded sets. The caller's loop bounds keep it in
	 * range.
	 */
	private eventList getEventSet(int i) {
		if (i < 0 || i >= events.size())
			return null;
		return events.get(i);
	}

	
    /**
     * Returns the first list matching both type and year, or null when none is loaded.
     */
    private anomList findAnoms(String type,int year) {
        for (int lp=0;lp<anomDBs.size();lp++) {
            anomList anl = anomDBs.get(lp);
            if (type.equals(anl.getType()) && year == anl.getYear())
                return anl;
        }
        return null;
    }
    
	/**
	 * A file with no events is ignored entirely: no event list, no anomaly list and no change to
	 * the extent.
	 */
	public void addEventFile(String filename) {		
        eventList evt = new eventList(asset, filename);
        if (evt.events.size() == 0)
        	return; // no events loaded
        events.add(evt);
        
        // Files of the same type and year share one anomaly list.
        anomList anoms = findAnoms(evt.getType(), evt.getYear());
        if (anoms == null) {
            anoms = new anomList(asset, evt.getType(), evt.getYear());
            anomDBs.add(anoms);
        }
        
		// The extent fields start at 1E08 and -1E08, so the first loaded file replaces them.
		if (evt.minE < minE) minE = evt.minE;
		if (evt.minN < minN) minN = evt.minN;
		if (evt.maxE > maxE) maxE = evt.maxE;
		if (evt.maxN > maxN) maxN = evt.maxN;
        
        // Any narrowed extent is reset to the full extent whenever a file is added.
        fminE = minE; fminN = minN; fmaxE = maxE; fmaxN = maxN;
		// Speeds and headings are computed only in simple mode.
		if (simple) evt.computeSpeedsHeading();
	}
	/**
	 * The reader is chosen by extension regardless of case, and any other extension is read as a
	 * TPDS file.
	 */
	public void addXPFile(String xpfile, int year) {
		String directoryName = dvCore.getDirectory(asset, dvCore.filetypes.XPS, year, "", false);
		xprofileList xp = new xprofileList();
		boolean success = false;
		if (xpfile.toLowerCase().endsWith(".cr2"))
			success = xp.readSitrasXPs(directoryName + xpfile, year,false);
		else if (xpfile.toLowerCase().endsWith(".xp"))
			success = xp.readVisualSoft(directoryName, xpfile, year,false);
		else if (xpfile.toLowerCase().endsWith(".8pt"))
			success = xp.read8ptFile(directoryName, xpfile, year);
		else	
			success = xp.readTPDSfile(directoryName, xpfile, year,false,false,false);
		// A profile list that fails to load is never added, so later loops see only successful
		// loads.
		if (success) 
			profiles.add(xp);
		else {
			dvCore.logger.severe("Error loading XPs " + xpfile);   
			JOptionPane.showMessageDialog(null, "Error loading" + xpfile, "DataVerse", JOptionPane.ERROR_MESSAGE);
		}			
	}

	public void populateTable() {
		boolean endEventNeeded = false;
		riskColumn = -1;
		for (int cols = 0; cols < columns.length; cols++) 
			if (columns[cols].contains("Risk"))
				riskColumn = cols;
		
		// risk filtering needs the risk column, so add it to the selection
		if (riskFilterLevel > 0 && riskColumn == -1) {
			// Risk filtering needs the risk value, so the columns are rebuilt from the selected
			// rows of colsTable with "Anomaly: Risk" added last.
			columns = new String[colsTable.getSelectedRowCount() + 1];
			int[] chosen = colsTable.getSelectedRows();
			for (int lp = 0; lp < colsTable.getSelectedRowCount(); lp++) 
				columns[lp] = (String)colsTable.getValueAt(chosen[lp],0);
			columns[colsTable.getSelectedRowCount()] = "Anomaly: Risk";
			displayColumnSels();
		}
		// This must follow the rebuild above so the row array matches the final column count.
		Object[] row = new Object[columns.length];
		table.setModel(tableModel);
		// Rows and columns are cleared before re-adding, so repeated calls never stack old
		// columns.
		tableModel.setNumRows(0);
		tableModel.setColumnCount(0);
		for (int cols = 0; cols < columns.length; cols++){
			tableModel.addColumn(columns[cols]);
			// riskColumn ends as the last column whose name contains "Risk".
			if (columns[cols].contains("Risk")) {
				riskColumn = cols;
			}
		}
		// Column indexes here match the model columns just added.
		for (int cols = 0; cols < columns.length; cols++){
			TableColumn tcol = table.getColumnModel().getColumn(cols);
            tcol.setPreferredWidth(getColumnWidth(columns[cols]));
			if (columns[cols].startsWith("Date") || columns[cols].startsWith("Time")) 
				table.getColumnModel().getColumn(cols).setCellRenderer(dateCellRenderer);
			else
				table.getColumnModel().getColumn(cols).setCellRenderer(cellRenderer);
			// End events are looked up only when some column asks for the end of a pair.
			if (columns[cols].endsWith("(end of pair)"))
				endEventNeeded = true;
		}
		
		if (eventMode) {
			for (int set = 0; set < events.size(); set++) {
				eventList evt = events.get(set);
				anomList anoms = findAnoms(evt.getType(), evt.getYear());
				// The first event set's year sets the default graph XP directory, and only while
				// none is set.
				if (set == 0 && prefs.graphXPFile == null) { // default the graph XP directory if not set yet
					prefs.graphXPFile = dvCore.getDirectory(asset, dvCore.filetypes.XPS, evt.getYear(), null, false);
				}
				for (int lp = 0; lp < evt.events.size(); lp++) {
					event endEv = null;
					event ev = evt.item(lp);
					// addEventFile creates an anomaly list for every loaded set's type and year,
					// so anoms is found for any set added through it.
					anomaly anom = anoms.findAnom(evt.getIdentifier(), ev.anomaly);
					if (!doReportFilter(ev, anom)) 
						continue;
					if (endEventNeeded && ev.code.isStart()) 
						endEv = evt.findEndOfPair(lp);
					for (int col = 0; col < columns.length; col++) {
						if (columns[col].equals("Filename"))
							row[col] = evt.getFilename();
						else
							row[col] = getCellValue(columns[col], ev, endEv, anom);
					}
					// DefaultTableModel copies the array into its own row, so reusing row for the
					// next event is fine.
					tableModel.addRow(row);
				}
			}
		} else {
			for (int set = 0; set < profiles.size(); set++) {
				xprofileList xps = profiles.get(set);
				for (int lp = 0; lp < xps.getSize(); lp++) {
					xprofile xp = xps.getProfile(lp);
					for (int col = 0; col < columns.length; col++) {
						if (columns[col].equals("Filename"))
							row[col] = xps.getName();
						else
							row[col] = getXPCellValue(columns[col], xp);
					}
					tableModel.addRow(row);
				}
			}			
		}
		// The count reflects rows kept after filtering, not all loaded events.
		rowLbl.setText("  " + tableModel.getRowCount() +" rows");
	}

}
