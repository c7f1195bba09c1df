import data.anomList;
import data.event;
import data.eventList;
import data.xprofile;
import data.xprofileList;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.util.Date;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import utils.dvCore;

/**
 * Frame that writes the rows of a JTable, or its loaded event and profile sets, out as Excel, CSV,
 * HTML, shapefile, KML or GPX.
 */
public class reportBuilder extends JFrame implements ActionListener, WindowListener
	{
	private boolean eventMode=true;
	private Vector <anomList> anomDBs;
	private Vector <eventList> events;
	private Vector <xprofileList> profiles;
		
	/*----------------------------------------------*/
	/**
	 * Exports table to Excel file.
	 * @param file
	 * @param table
	 * @param multiFile
	 */
	public static void exportTableToExcel(String file, JTable table, boolean multiFile)
		{
		HSSFWorkbook wb = null;
		HSSFSheet xls_sheet = null;
		String str,outFile,oldFilename;
		outFile=file;
		oldFilename="";
		str="";
		// Extension keeps its dot, as in ".xls". A path with no dot throws here, before the try,
		// so the caller gets the exception.
		String extension=file.substring(file.lastIndexOf("."));
		// Either separator is accepted. With neither, posn is -1 and outDir is empty, so per-row
		// files go to the working directory.
		int posn=file.lastIndexOf("\\");
		if (posn==-1) posn=file.lastIndexOf("/");
		String outDir=file.substring(0,posn+1);
				
		FileOutputStream fileOut=null;
		boolean xpMode=false;
		int cols;
		int numCols = table.getColumnCount();
		int row=0;
		int xrows=0,numRows=table.getRowCount();
		Object o;
		// With no "Filename" column, per-row file names come from column 0.
		int filenameCol=0;
		int dateCol=-1;
					
		for (cols=0;cols<numCols;cols++)
		  {
			str = (String)table.getColumnName(cols);
			if (str.equals("Date")) dateCol=cols;
			if (str.equals("Filename")) filenameCol=cols;
			if (str.equals("Top of Pipe")) xpMode=true;
		  }
		// Year suffixes need a "Date" column to read the year from, so "Top of Pipe" alone does
		// not turn on xp mode.
		if (dateCol==-1) xpMode=false;  
		   
		try {					
			// The body runs before the row count is tested, so at least one row is expected.
			do {					
				if (multiFile) 
					{					
					String fname = (String) table.getValueAt(row, filenameCol);
					// For example, Filename "run1.dat" and extension ".xls" give outDir +
					// "run1.xls", or "run1_" plus the year in xp mode.
					outFile=outDir+fname.substring(0,fname.lastIndexOf("."));
					if (xpMode)
						{
						// getYear counts from 1900, so this gives the calendar year.
						int year=((Date)(table.getValueAt(row,dateCol))).getYear()+1900;						
						outFile+="_"+year;
						}
					outFile+=extension;
					}
				// A new workbook starts only when the name changes. Rows for one file must be
				// adjacent, because a name that comes back later reopens that file and overwrites
				// it.
				if (!outFile.equals(oldFilename)) if (fileOut==null || multiFile)
					{						
					xrows=0;	// first row is header row so start at 1
					// Finish the previous workbook before starting the next. Only the last one is
					// written after the loop.
					if (fileOut!=null)
						{				    				    
						for (cols=0; cols<numCols; cols++)
						  xls_sheet.autoSizeColumn(cols);
						wb.write(fileOut);
						wb.close();
					    fileOut.close();
						}					
					oldFilename=outFile;
					fileOut = new FileOutputStream(outFile);			  	 			    
				   	wb = new  HSSFWorkbook();
				    xls_sheet = wb.createSheet("FirstSheet");				   					    				  					    					   					    
				    CellStyle underline_style = wb.createCellStyle();					
					HSSFFont underline_font = wb.createFont();
					// Underline value 1 is a single underline.
					underline_font.setUnderline((byte) 1);
					underline_style.setFont(underline_font);
					HSSFRow rowhead = xls_sheet.createRow((short)0);
							
					for (cols=0;cols<numCols;cols++)
					  {
					  str = (String)table.getColumnName(cols);
					  HSSFCell c=rowhead.createCell(cols);
					  c.setCellValue(str);
					  c.setCellStyle(underline_style);
					  }
					}
				HSSFRow xrow = xls_sheet.createRow((short) xrows++ + 1); // create row
				for (cols = 0; cols < numCols; cols++)
				  {
				  o = table.getValueAt(row, cols);

				  if (o instanceof Double)
					{
					xrow.createCell(cols).setCellValue((Double)o);
					}
				  else if (o instanceof Float)
					{
					try 
					  {
					  // Going through the Float's decimal text keeps the digits it shows. 0.1f
					  // stores 0.1, not 0.10000000149011612. If this fails, the cell is left
					  // empty.
					  Double d=new Double(((Float)o).toString());
					  xrow.createCell(cols).setCellValue(d.doubleValue());
					  }
					catch(Exception ex) {}
					}
				  else if (o instanceof Integer)
					{
					xrow.createCell(cols).setCellValue((Integer)o);
					}
				  else if (o instanceof Short)
					{
					xrow.createCell(cols).setCellValue((Short)o);
					}
				  else if (o instanceof Date)
					{															
					String colName =table.getColumnName(cols);
					// Date cells are formatted by column name: "Date" gets the date only, "Time"
					// gets the time only, and any other column gets both.
					if (colName.equals("Date")) xrow.createCell(cols).setCellValue(dvCore.niceDate((Date)o));
					else if (colName.equals("Time")) xrow.createCell(cols).setCellValue(dvCore.niceTime((Date)o));
					else xrow.createCell(cols).setCellValue(dvCore.niceDate((Date)o)+" "+dvCore.niceTime((Date)o));					
					}
				  else xrow.createCell(cols).setCellValue(""+table.getValueAt(row,cols));												
				  } 
				}
			while (++row<numRows);
							    				    					  
			// The loop writes only workbooks it has finished with, so the last one is written
			// here.
			for (cols=0; cols<numCols; cols++)
				xls_sheet.autoSizeColumn(cols);					  
			wb.write(fileOut);
			wb.close();
			fileOut.close();					  				    	  
			JOptionPane.showMessageDialog(null,"Report Succesful","DataVerse",JOptionPane.INFORMATION_MESSAGE);					
			}
		catch(Exception ex) 
			{
			dvCore.logger.severe("Error writing CSV file");
			JOptionPane.showMessageDialog(null,"Error writing Excel file","DataVerse",JOptionPane.ERROR_MESSAGE);				
			}			
		}

	/*----------------------------------------------*/

	public void exportTableToShapefile(String file, JTable table, int stype, boolean latLong)
		{
		eventList elist;
		int posn = file.lastIndexOf("\\");
		if (posn ==-1) posn=file.lastIndexOf("/");
		String outDir=file.substring(0,posn+1);
		String outFile=file;				
		
		// Each event set gets its own file. With a single set, the path is used exactly as given.
		if (eventMode) for (int lp=0;lp<events.size();lp++)
		  {
		  elist = getEventSet(lp);    
		  // For example, source "line4.txt" becomes outDir + "line4.shp".
		  if (events.size() > 1) outFile = outDir + elist.getFilename().substring(0, elist.getFilename().lastIndexOf(".")) + ".shp";		  
		  boolean OK=elist.saveShapeFile(outFile,stype,latLong);
		  if (!OK)
		 	{
		    JOptionPane.showMessageDialog(null,"Error writing Shape file " + file,"DataVerse",JOptionPane.ERROR_MESSAGE);
		    return;
		    }		  
		  } 
		else 
			{
			// Profile sets can only be written in the non-lat/long form.
			if (latLong)
				{
				JOptionPane.showMessageDialog(null,"Can't make a Lat/Long shapefile from XP data","DataVerse",JOptionPane.ERROR_MESSAGE);
				return;
				}			
			xprofileList xps;
			xprofile xp;
			event evt;
			
			for (int lp=0;lp<profiles.size();lp++)
				{
				xps=profiles.elementAt(lp);
				elist=new eventList();
				for (int xlp=0;xlp<xps.getSize();xlp++)
					{
					xp=(xprofile)xps.getProfile(xlp);	
					event.ptType ptt=event.ptType.SINGLE_PT;					
					// Each profile becomes one SINGLE_PT event. kp and top_depth are narrowed to
					// float.
					evt=new event(xp.e,xp.n,(float)xp.kp,(float)xp.top_depth,ptt);
					elist.events.addElement(evt);
					}
				// The year suffix keeps sets that share a source name apart, as in "line4_" plus
				// the year + ".shp".
				if (profiles.size() > 1) outFile = outDir + xps.getName().substring(0, xps.getName().lastIndexOf(".")) + "_"+ (xps.getYear()) + ".shp";					
				boolean OK=elist.saveShapeFile(outFile,stype,latLong);
				if (!OK)
				  {
				  JOptionPane.showMessageDialog(null,"Error writing Shape file " + file,"DataVerse",JOptionPane.ERROR_MESSAGE);
				  return;
				  }
				}
			}
		// Reached only if every set was written. The first failure returns without this message.
		JOptionPane.showMessageDialog(null,"Report Succesful","DataVerse",JOptionPane.INFORMATION_MESSAGE);
		}
	
	/*----------------------------------------------*/
	/**
	 * Exports table to CSV file.
	 * @param file
	 * @param table
	 * @param multiFile
	 */
	public static void exportTableToCSV(String file, JTable table, boolean multiFile)
		{
		FileWriter fw;
		String rowData;
		String outFile,str,oldFilename;
		outFile=file;
		oldFilename="";
		str="";
		String extension=file.substring(file.lastIndexOf("."));
		int posn=file.lastIndexOf("\\");
		if (posn==-1) posn=file.lastIndexOf("/");
		String outDir=file.substring(0,posn+1);
			
		boolean xpMode=false;
		int numCols = table.getColumnCount();
		int row=0,cols;
		int numRows=table.getRowCount();
		Object o;
		int filenameCol=0;
		int dateCol=-1;
		int timeCol=-1;
					
		fw =null;
		for (cols=0;cols<numCols;cols++)
		  {
			str = (String)table.getColumnName(cols);
			if (str.equals("Date")) dateCol=cols;
			if (str.equals("Time")) timeCol=cols;
			if (str.equals("Filename")) filenameCol=cols;
			if (str.equals("Top of Pipe")) xpMode=true;
		  }
		if (dateCol==-1) xpMode=false;
		  
		try 
			{
			do {
				if (multiFile) 
					{
					String fname = (String)table.getValueAt(row,filenameCol);
					outFile=outDir+fname.substring(0,fname.lastIndexOf("."));
					if (xpMode)
						{
						int year=((Date)(table.getValueAt(row, dateCol))).getYear()+1900;						
						outFile+="_"+year;
						}
					outFile+=extension;
					}											
				// FileWriter truncates, so a name that comes back later loses its earlier rows.
				if (!outFile.equals(oldFilename)) {
					if (fw != null) fw.close();
					oldFilename = outFile;
					fw = new FileWriter(outFile);
					rowData = "";
					for (cols = 0; cols < numCols; cols++) {
						rowData += table.getColumnName(cols);
						// Fields are separated by a comma and a space.
						if (cols != numCols - 1) rowData += ", ";
						else rowData += "\n";
						}
					fw.write(rowData);
				} 
				rowData = "";
				for (cols = 0; cols < numCols; cols++) {
					o = table.getValueAt(row, cols);
					// Commas inside text become ';' so they cannot split a field, since fields are
					// not quoted. Other values go in through string concatenation, so null appears
					// as "null".
					if (o instanceof String) rowData += ((String) o).replace(',', ';');
					else if (o instanceof Date)
						{
						// Dates are matched by column index: the Date column gets the date, the
						// Time column gets the time, and anything else gets both.
						if (cols==dateCol) rowData+=dvCore.niceDate((Date)o);
						else if (cols==timeCol) rowData+=dvCore.niceTime((Date)o);
						else rowData+=dvCore.niceDate((Date)o)+" "+dvCore.niceTime((Date)o);
						}
					else rowData += o;
	
					if (cols != numCols - 1) rowData += ", ";
					else rowData += "\n";
					}				
				fw.write(rowData);
				} while (++row<numRows);
			fw.close();
			JOptionPane.showMessageDialog(null,"Report Succesful","DataVerse",JOptionPane.INFORMATION_MESSAGE);					
			}
		      catch(Exception ex) 
			  {
			  dvCore.logger.severe("Error writing CSV file");
			  JOptionPane.showMessageDialog(null,"Error writing CSV file","DataVerse",JOptionPane.ERROR_MESSAGE);				
			  }		
		}
	
	/*----------------------------------------------*/

	private void exportTableToKML(String file, JTable table)
		{
		int posn = file.lastIndexOf("\\");
		if (posn ==-1) posn=file.lastIndexOf("/");
		String outDir=file.substring(0,posn+1);
		String outFile=file;
		
		// Only the first event set is checked for lat/long, and at least one set must be loaded.
		if (!events.elementAt(0).hasLatLong())
			{
			JOptionPane.showMessageDialog(null,"Events have no Lat/Long, can't make KML file.","DataVerse",JOptionPane.ERROR_MESSAGE);				
			return;
			}
					
		for (int lp=0;lp<events.size();lp++)
		  {
		  eventList elist = getEventSet(lp);    
		  if (events.size() > 1) outFile = outDir + elist.getFilename().substring(0, elist.getFilename().lastIndexOf(".")) + ".kml";		  
		  boolean OK=elist.saveKMLFile(outFile);		  
		  if (!OK)
		 	{
		    JOptionPane.showMessageDialog(null,"Error writing KML file " + file,"DataVerse",JOptionPane.ERROR_MESSAGE);
		    return;
		    }		  
		  }			
		}

	/*----------------------------------------------*/

	private void exportTableToGPX(String file, JTable table)
		{
		int posn = file.lastIndexOf("\\");
		if (posn ==-1) posn=file.lastIndexOf("/");
		String outDir=file.substring(0,posn+1);
		String outFile=file;
		
		if (!events.elementAt(0).hasLatLong())
			{
			JOptionPane.showMessageDialog(null,"Events have no Lat/Long, can't make GPX file.","DataVerse",JOptionPane.ERROR_MESSAGE);				
			return;
			}
					
		for (int lp=0;lp<events.size();lp++)
		  {
		  eventList elist = getEventSet(lp);    
		  if (events.size() > 1) outFile = outDir + elist.getFilename().substring(0, elist.getFilename().lastIndexOf(".")) + ".gpx";		  
		  boolean OK=elist.saveGPXFile(outFile);		  
		  if (!OK)
		 	{
		    JOptionPane.showMessageDialog(null,"Error writing GPX file " + file,"DataVerse",JOptionPane.ERROR_MESSAGE);
		    return;
		    }		  
		  }			
		}
	
	/*----------------------------------------------*/

	public static void exportTableToHTML(String file, JTable table, boolean multiFile)
		{
		FileWriter fw;
		String rowData,str;
		String outFile=file;
		String oldFilename="";
		str="";
		String extension=file.substring(file.lastIndexOf("."));
		int posn=file.lastIndexOf("\\");
		if (posn==-1) posn=file.lastIndexOf("/");
		String outDir=file.substring(0,posn+1);
						
		boolean xpMode=false;
		boolean grey=false;
		int numCols = table.getColumnCount();
		int row=0;
		int numRows=table.getRowCount();
		int filenameCol=0;
		int dateCol=-1;
		int timeCol=-1;		
		fw=null;
		Object o;
		String fname;
		
		int cols;
		for (cols=0;cols<numCols;cols++)
		  {
		  str = (String)table.getColumnName(cols);
		  if (str.equals("Date")) dateCol=cols;
		  if (str.equals("Time")) timeCol=cols;
		  if (str.equals("Filename")) filenameCol=cols;
		  if (str.equals("Top of Pipe")) xpMode=true;
		  }
		if (dateCol==-1) xpMode=false;		  		  
		try 
			{
			do {
				if (multiFile) 
					{
					fname = (String)table.getValueAt(row,filenameCol);
					outFile=outDir+fname.substring(0,fname.lastIndexOf("."));
					if (xpMode)
						{
						int year=((Date)(table.getValueAt(row, dateCol))).getYear()+1900;						
						outFile+="_"+year;
						}
					outFile+=extension;
					}											
				if (!outFile.equals(oldFilename)) {
					if (fw != null) fw.close();
					oldFilename = outFile;
					fw = new FileWriter(outFile);
					
					fw.write("<HTML>\n<HEAD>\n");
					fw.write("<style>h1 {font-family:\"Times New Roman\";font-size:12px;font-weight:bold}\nh2 {font-family:\"Times New Roman\";font-size:10px;font-weight:bold}\np,td,tr {font-family:\"Times New Roman\";font-size:10px;}</style>\n");
					fw.write("<TITLE>DataVerse Report</TITLE>\n</HEAD>\n<BODY>\n");
					fw.write("<CENTER><P><h1><B>DataVerse Report</B></h1>\n");
					fw.write("<P><TABLE BORDER=0 CELLPADDING=5>\n");
										
					// The header row is darker grey. After it, data rows alternate between plain
					// and light grey.
					rowData="<TR BGCOLOR=\"#CCC\">";
					for (cols=0;cols<numCols;cols++)
						{
						rowData+="<TD><h2>"+table.getColumnName(cols) +"</h2></TD>";					
						}
					fw.write(rowData+"</TR>\n");
					// Reset so that the first data row of each file is plain.
					grey=false;
					}
					
				if (grey) rowData = "<TR BGCOLOR=\"#EEE\">";
				else rowData="<TR>";
				grey=!grey;
				
				for (cols = 0; cols < numCols; cols++) 
					{
					o = table.getValueAt(row, cols);					
					if (o instanceof Date)
						{
						if (cols==dateCol) rowData+="<TD>"+dvCore.niceDate((Date)o)+"</TD>";
						else if (cols==timeCol) rowData+="<TD>"+dvCore.niceTime((Date)o)+"</TD>";
						else rowData+="<TD>"+dvCore.niceDate((Date)o)+" "+dvCore.niceTime((Date)o)+"</TD>";
						}
					else rowData+="<TD>"+o+"</TD>";
					}
									
				fw.write(rowData+"</TR>\n");
				} while (++row<numRows);
				
			fw.write("</TABLE></CENTER>\n");
			fw.write("</BODY>\n</HTML>\n");
							
			fw.close();
			JOptionPane.showMessageDialog(null,"Report Succesful","DataVerse",JOptionPane.INFORMATION_MESSAGE);					
			}
		catch(Exception ex) 
		  {
		  dvCore.logger.severe("Error writing CSV file");
		  JOptionPane.showMessageDialog(null,"Error writing HTML file","DataVerse",JOptionPane.ERROR_MESSAGE);				
		  }				
		}
	
	/*----------------------------------------------*/	
	
	public void windowOpened(WindowEvent e) {}
	public void windowClosing(WindowEvent e) {}
	public void windowClosed(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowActivated(WindowEvent e) {}

	/**
	 * Releases the loaded sets and the frame only once it is hidden. Deactivation while it is
	 * still visible is ignored.
	 */
	public void windowDeactivated(WindowEvent e)
		{
		if (isVisible()) return;
		if (anomDBs!=null)
			{
			anomDBs.clear();
			anomDBs=null;
			}
		if (events!=null)
			{
			events.clear();
			events=null;
			}		
		dispose();
		}	
	}
