/*
 * Shows a modal dialog that inspects the first chosen input file, which is an Excel sheet read
 * through Apache POI or a delimited text file. From it the dialog works out how many header rows
 * come before the data, how many columns there are, and (for text) the field separator, then
 * displays the header and the first data rows. It builds one role selector per column and
 * pre-selects roles from the header names. On OK it checks the input, hides itself and calls
 * processFiles, which passes every input file and the chosen settings to eventList.asciiImport and
 * saves the results. The constructor sets headerLines, numColumns, separator and isExcel, and
 * processFiles reads them back through the getters.
 */
import data.eCodes;
import data.ecode;
import data.eventList;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import utils.dvCore;
import utils.textDialog;

public class importASCII extends JDialog implements ActionListener {

	/**
	 * Becomes true only after OK has passed the output-name and lat/long checks; okPressed() reads
	 * it.
	 */
	private boolean okPressed = false;
	/**
	 * True when the first file's name ends in .xls or .xlsx, in any case. The same flag goes to
	 * asciiImport for every input file, so all files are read the way the first one is.
	 */
	private boolean isExcel = false;
	
	/**
	 * Number of rows before the first data row. It is shown in the editable headerLinesText and
	 * read back from that field on OK, becoming 1 if the text is not an integer.
	 */
	private int headerLines=0;
	/**
	 * For spreadsheets this is getLastCellNum of the first data row. For text it is the largest
	 * field count among the lines read up to the first data line. It sets the number of selectors,
	 * the dialog height and the length of getColumns.
	 */
	private int numColumns=0;
	/**
	 * Defaults to 12 and is replaced from nthValueTxt on OK, falling back to 12 when the text does
	 * not parse. The label after that field reads "m".
	 */
	private double nthValue=12;
	
	private String[] inputFileNames;
	/**
	 * Delimiter guessed from the text lines; only the text branch of the constructor assigns it.
	 */
	private String separator;
	private String asset;

	/**
	 * Event code handed to asciiImport. The event button changes it through codeSelector, and the
	 * button shows its longName.
	 */
	private ecode importEventCode=null;
	
	private JPanel topPanel;
	private JPanel midPanel;
	private JPanel btnsPanel;

	private JButton okBtn;
	private JButton cancelBtn;
	private JButton eventBtn;

	private JCheckBox singleEvtChk;
	private JCheckBox computeKPChk,nthChk,latlongChk;
	private JCheckBox mergeOutput;

	private JTextArea headerText;
	private JTextArea lineText;
	
	private JTextField outputFileText;
	private JTextField columnsText;
	private JTextField headerLinesText;
	private JTextField sepText;
	private JTextField nthValueTxt;
	
	/**
	 * One selector per column, indexed like the columns. The selected item strings are the role
	 * names passed to asciiImport.
	 */
	private JComboBox[] selectorBox;
	/**
	 * Its selected index goes to asciiImport as geoDatum: 0 Automatic, 1 UK Ordnance Survey, 2
	 * Eire Grid, 3 UTM/WGS84.
	 */
	private JComboBox geoSel;
	
	private JScrollPane colsPane;
	
	/**
	 * Only inputFiles[0] is inspected. If reading it throws, the constructor shows an error and
	 * returns before any component is built.
	 */
	public importASCII(String asst,File[] inputFiles) {

		asset=asst;
		
		// Header rows as display text, one row per line; spreadsheet cells are joined with tabs.
		String header="";		
		// Column captions for the selector labels. For spreadsheets they come from the header row
		// with the most physical cells; for text, from the first line that splits into more than
		// one field.
		String[] headerColumns=null;
		
		// For text, [0] holds the first data line and [1..4] the next four lines. For
		// spreadsheets, [1..4] hold the first data row and up to three after it, while [0] stays
		// empty.
		String topLines[]={"","","","",""};
		
		//set up colum codes - default to other event for this client
		importEventCode=eCodes.getCode(0);
		
		// The client name is compared in lower case, so any capitalisation matches.
		if (eCodes.getClient().toLowerCase().contains("statoil"))
			importEventCode=eCodes.getCode("OTHER","OTHE","-1");
		
		//create an array containing the file names		
		inputFileNames=new String[inputFiles.length];		
		for (int lp=0;lp<inputFiles.length;lp++)
			inputFileNames[lp]=inputFiles[lp].getAbsolutePath();

		boolean parsedHeader=false;
					
		//test if input is a spreadsheet file
		if ((inputFileNames[0].toLowerCase().endsWith(".xls"))||(inputFileNames[0].toLowerCase().endsWith(".xlsx")))
				isExcel=true;
		
		if (isExcel) {
			
			if (inputFileNames[0].toLowerCase().endsWith((".xls"))) {

				try {
				
					FileInputStream fis=new FileInputStream(inputFileNames[0]);
					HSSFWorkbook workbook = new HSSFWorkbook(fis); 
					HSSFSheet worksheet = workbook.getSheetAt(0); 
					HSSFRow row;
					HSSFCell cell;
		
					int mostCols=0;
					int cellType;
					
					// A row counts as data as soon as cell 0, 2 or 4 is numeric or a formula. For
					// example, with a title row, a caption row "KP|E|N" and then "1.2|…", the loop
					// ends with headerLines at 2.
					do {						
						
						// The row index is headerLines, which grows only for header rows, so the
						// row that ends the loop is the first data row.
						row=worksheet.getRow(headerLines);	
		
						if (row.getCell(0)!=null) {
							cellType=row.getCell(0).getCellType();
							
							if ((cellType==Cell.CELL_TYPE_NUMERIC)||(cellType==Cell.CELL_TYPE_FORMULA))
								parsedHeader=true;
						}
						
						if (row.getCell(2)!=null) {						
							cellType=row.getCell(2).getCellType();
							
							if ((cellType==Cell.CELL_TYPE_NUMERIC)||(cellType==Cell.CELL_TYPE_FORMULA))
								parsedHeader=true;
						}						
			
						if (row.getCell(4)!=null) {
							cellType=row.getCell(4).getCellType();
							
							if ((cellType==Cell.CELL_TYPE_NUMERIC)||(cellType==Cell.CELL_TYPE_FORMULA))
								parsedHeader=true;
						}						
					
						// Header rows add their string and numeric cell values to header; other
						// cell types are left out.
						if (!parsedHeader) {
							
							headerLines++;
							
							if (row.getPhysicalNumberOfCells()>0) {								
								for (int col=0;col<row.getPhysicalNumberOfCells();col++) {
									if (row.getCell(col)!=null) {
										cellType=row.getCell(col).getCellType();
										
										if (cellType==Cell.CELL_TYPE_STRING)
											header+=row.getCell(col).getStringCellValue()+"\t";
																					
										else if ((cellType==Cell.CELL_TYPE_NUMERIC)||(cellType==Cell.CELL_TYPE_FORMULA))
											header+=row.getCell(col).getNumericCellValue()+"\t";
									}
								}
								
								header+="\n";
		
								// The widest header row supplies headerColumns. The comparison is
								// strict, so a later row of equal width does not replace an
								// earlier one. Each entry keeps a trailing tab, which is trimmed
								// when the labels are built.
								if (row.getPhysicalNumberOfCells()>mostCols) {
									mostCols=row.getPhysicalNumberOfCells();
									headerColumns=new String[row.getPhysicalNumberOfCells()];
									
									for (int col=0;col<mostCols;col++) {
										if (row.getCell(col)!=null) {
											cellType=row.getCell(col).getCellType();
											
											if (cellType==Cell.CELL_TYPE_STRING)
												headerColumns[col]=row.getCell(col).getStringCellValue()+"\t";
																						
											else if ((cellType==Cell.CELL_TYPE_NUMERIC)||(cellType==Cell.CELL_TYPE_FORMULA))
												headerColumns[col]=row.getCell(col).getNumericCellValue()+"\t";
										}
									}
								}
							}
						}
					} while (parsedHeader==false);
					
					// POI's getLastCellNum is the last cell index plus one, so a data row with
					// cells 0 to 5 gives 6 columns.
					numColumns=row.getLastCellNum();
					
					//read up to four lines to get max length of data lines
					for (int lp=0;lp<4&&worksheet.getRow(headerLines+lp)!=null;lp++) {
									
						String str="";
						row=worksheet.getRow(headerLines+lp);
		
						if (row.getPhysicalNumberOfCells()>0) {								
							for (int col=0;col<row.getPhysicalNumberOfCells();col++) {
								cell=row.getCell(col);
							
								if (cell!=null) {
									cellType=cell.getCellType();
								
									if (cellType==Cell.CELL_TYPE_STRING)
										str+=row.getCell(col).getStringCellValue()+"\t";
																						
									else if ((cellType==Cell.CELL_TYPE_NUMERIC)||(cellType==Cell.CELL_TYPE_FORMULA))
										str+=row.getCell(col).getNumericCellValue()+"\t";
								}
							}
							
							topLines[lp+1]=str;			
						}					
					}
					
					fis.close();
					workbook.close();
		
				} catch(Exception e) {
					e.printStackTrace();
					dvCore.logger.severe("Error reading Excel spreadsheet.");
					JOptionPane.showMessageDialog(this,"Error reading Excel spreadsheet.","ASCII Import",JOptionPane.ERROR_MESSAGE);
					return;
				}													
			}	else {
				
				// Declared outside the try so the catch can close them through closeQuietly.
				FileInputStream fis=null;
				XSSFWorkbook workbook=null;
				try {
					
					fis=new FileInputStream(inputFileNames[0]);
					workbook = new XSSFWorkbook(fis); 
					XSSFSheet worksheet = workbook.getSheetAt(0); 
		
					int mostCols=0;
					int cellType;
									
					XSSFRow row;
									
					do {						
						
						row=worksheet.getRow(headerLines);	
		
						if (row.getCell(0)!=null) {
						cellType=row.getCell(0).getCellType();
						
						if ((cellType==Cell.CELL_TYPE_NUMERIC)||(cellType==Cell.CELL_TYPE_FORMULA))
							parsedHeader=true;
						}
						
						if (row.getCell(2)!=null) {						
							cellType=row.getCell(2).getCellType();
							
							if ((cellType==Cell.CELL_TYPE_NUMERIC)||(cellType==Cell.CELL_TYPE_FORMULA))
								parsedHeader=true;
						}						
		
						if (row.getCell(4)!=null) {
							cellType=row.getCell(4).getCellType();
							
							if ((cellType==Cell.CELL_TYPE_NUMERIC)||(cellType==Cell.CELL_TYPE_FORMULA))
								parsedHeader=true;
						}						
					
						if (!parsedHeader) {
							
							headerLines++;
														
								for (int col=0;col<row.getPhysicalNumberOfCells();col++) {
									
									// Missing cells count as blank and are skipped. In this branch
									// a header row with no physical cells still adds a line break
									// to header.
									cellType=(row.getCell(col)==null)?Cell.CELL_TYPE_BLANK:row.getCell(col).getCellType();
									
									if (cellType==Cell.CELL_TYPE_STRING)
										header+=row.getCell(col).getStringCellValue()+"\t";
																				
									else if ((cellType==Cell.CELL_TYPE_NUMERIC)||(cellType==Cell.CELL_TYPE_FORMULA))
										header+=row.getCell(col).getNumericCellValue()+"\t";
								}
								
								header+="\n";
		
								if (row.getPhysicalNumberOfCells()>mostCols) {
									mostCols=row.getPhysicalNumberOfCells();
									headerColumns=new String[row.getPhysicalNumberOfCells()];
									
									for (int col=0;col<mostCols;col++) {
										
										cellType=(row.getCell(col)==null)?Cell.CELL_TYPE_BLANK:row.getCell(col).getCellType();
										
										if (cellType==Cell.CELL_TYPE_STRING)
											headerColumns[col]=row.getCell(col).getStringCellValue()+"\t";
																					
										else if ((cellType==Cell.CELL_TYPE_NUMERIC)||(cellType==Cell.CELL_TYPE_FORMULA))
											headerColumns[col]=row.getCell(col).getNumericCellValue()+"\t";
									}
								}
						}
					} while (parsedHeader==false);
					
					numColumns=row.getLastCellNum();
					
					//read up to four lines to get max length of data lines
					for (int lp=0;lp<4&&worksheet.getRow(headerLines+lp)!=null;lp++) {
									
						String str="";
						row=worksheet.getRow(headerLines+lp);
		
						for (int col=0;col<row.getPhysicalNumberOfCells();col++) {
							if (row.getCell(col)!=null) {
								cellType=row.getCell(col).getCellType();
								
								if (cellType==Cell.CELL_TYPE_STRING)
									str+=row.getCell(col).getStringCellValue()+"\t";
																					
								else if ((cellType==Cell.CELL_TYPE_NUMERIC)||(cellType==Cell.CELL_TYPE_FORMULA))
									str+=row.getCell(col).getNumericCellValue()+"\t";
							} else
								str+=" \t";
						}
						
						topLines[lp+1]=str;
					}
					
					fis.close();
					workbook.close();
		
				} catch(Exception e) {
					closeQuietly(workbook);
					closeQuietly(fis);
					dvCore.logger.severe("Error reading Excel spreadsheet.");
					JOptionPane.showMessageDialog(this,"Error reading Excel spreadsheet.","ASCII Import",JOptionPane.ERROR_MESSAGE);
					e.printStackTrace();
					return;
				}					
			}
		}	else {
			
			//ascii file
			BufferedReader reader=null;
			try {
			
				FileReader fileReader=new FileReader(inputFileNames[0]);
				reader=new BufferedReader(fileReader);
	
				String str;
				
				// Each line is trimmed, its double quotes are removed and runs of spaces are
				// shortened before the separator is guessed.
				do {
					str=reader.readLine().trim();
					
					str=str.replace("\"", "");				
					// The replacements run in this order. A run of seven spaces becomes four after
					// the first, two after the next, and one after the third.
					str=str.replace("    ", " ");
					str=str.replace("   ", " ");
					str=str.replace("  ", " ");
					str=str.replace("  ", " ");
									
					if (str!=null) {
						try {
							
							// Separators are tried in the order comma, semicolon, tab, space, and
							// the first that gives more than one field is kept. The semicolon is
							// skipped when the line contains "NEW". For example, "1.0;2.0" gives
							// one field on comma and two on semicolon, so ";" is chosen.
							separator=",";
							String[] bits=str.split(",");
							int cols=bits.length;
		
							if ((cols<2)&&(!str.contains("NEW"))) {
								bits=str.split(";");
								cols=bits.length;
								
								if (cols>1)
									separator=";";
							}				
				
							if (cols<2) {
								bits=str.split("\t");
								cols=bits.length;
								
								if (cols>1)
									separator="\t";
							}
							
							if (cols<2) {
								bits=str.split(" ");
								cols=bits.length;
								
								if (cols>1)
									separator=" ";
							}							
		
							// numColumns grows to the widest line seen so far. headerColumns is
							// taken from the first line with several fields, even if that line
							// turns out to be data.
							if (cols>1) {	
								if (cols>numColumns)
									numColumns=cols;

								if (headerColumns==null)
									headerColumns=bits;									
							}
														
							//a numeric value marks the first data row
							for (int lp=0;lp<numColumns;lp++)
								if (isValidNumber(bits[lp].trim()))
									parsedHeader=true;
						}	catch (Exception e) {}	
					
						// Header lines are added to header and counted; the first data line goes
						// into topLines[0] for the preview.
						if (!parsedHeader) {
							header+=str+"\n";
							headerLines++;
						}	else 
							topLines[0]=str;						
						}
				} while ((parsedHeader==false)&&(str!=null));
				
				// The next four lines fill the preview. At end of file the swallowed exception
				// stops the loop, and the remaining entries stay empty.
				if (str!=null) {

					try {
						//store the next four lines
						for (int lp=0;lp<4;lp++)
							topLines[lp+1]=reader.readLine().trim();
					}	catch (Exception e) {}	
				}
				
				reader.close();
				reader=null;
				
			}	catch (Exception e) {
				closeQuietly(reader);
				dvCore.logger.log(Level.SEVERE,"Error reading file.",e);
				JOptionPane.showMessageDialog(this,"Error reading file.","ASCII Import",JOptionPane.ERROR_MESSAGE);
				return;
			}						
		}

		GridBagLayout gridBag=new GridBagLayout();
		GridBagConstraints c=new GridBagConstraints();
		setLayout(gridBag);
		
		setResizable(true);
		this.setModal(true);
		this.setTitle("ASCII Import");
		// The height grows 20 pixels per column: 5 columns give 596.
		setSize(700,496+20*numColumns);
		setLocation(100,100);

		Insets margin=new Insets(0,0,0,0);
		
		// One GridBagLayout and one GridBagConstraints serve the dialog and all its panels.
		// setConstraints stores a copy, so each component keeps the values c held at the moment of
		// the call. The order of the assignments below therefore decides each component's layout.
		c.weightx=1;
		c.weighty=1;
		c.fill=GridBagConstraints.BOTH;
		
		c.gridheight=1;	
		topPanel=new JPanel();
		topPanel.setLayout(gridBag);
		
		midPanel=new JPanel();
		midPanel.setLayout(gridBag);
		
		btnsPanel=new JPanel();
		btnsPanel.setLayout(gridBag);

		// Width is 1.2 times the length of the first data line in characters, and there is one row
		// per header line.
		headerText=new JTextArea((int)(topLines[0].length()*1.2),headerLines);
		headerText.setFont(new Font("Courier",Font.PLAIN,10));
		headerText.setText(header);
		c.insets=margin;
		c.weighty=100;
		c.gridwidth=GridBagConstraints.REMAINDER;	
		gridBag.setConstraints(headerText,c);
		headerText.setMargin(margin);
		headerText.setEditable(false);
		topPanel.add(headerText);

		lineText=new JTextArea((int)(topLines[0].length()*1.2),5);
		lineText.setFont(new Font("Courier",Font.PLAIN,10));
		lineText.setText(topLines[0]+"\n"+topLines[1]+"\n"+topLines[2]+"\n"+topLines[3]+"\n"+topLines[4]);
		c.weighty=1;
		gridBag.setConstraints(lineText,c);
		lineText.setMargin(margin);
		lineText.setEditable(false);
		topPanel.add(lineText);

		JLabel l1=new JLabel("Columns ");
		c.gridwidth=1;	
		gridBag.setConstraints(l1,c);
		topPanel.add(l1);

		// The column count and separator are shown read-only; only the header line count can be
		// edited.
		columnsText=new JTextField(""+numColumns);
		gridBag.setConstraints(columnsText,c);
		columnsText.setMargin(margin);
		columnsText.setEnabled(false);
		topPanel.add(columnsText);	
		
		JLabel l3=new JLabel(" Separator ");
		gridBag.setConstraints(l3,c);
		topPanel.add(l3);

		sepText=new JTextField(separator);
		gridBag.setConstraints(sepText,c);
		sepText.setMargin(margin);
		sepText.setEnabled(false);
		topPanel.add(sepText);	

		JLabel l2=new JLabel(" Lines in header");
		gridBag.setConstraints(l2,c);
		topPanel.add(l2);

		headerLinesText=new JTextField(""+headerLines);
		gridBag.setConstraints(headerLinesText,c);
		headerLinesText.setMargin(margin);
		topPanel.add(headerLinesText);
		
		// Spacer labels with REMAINDER end each row. Their weightx of 20 takes most of the spare
		// width.
		JLabel s2=new JLabel(" ");
		c.weightx=20;
		c.gridwidth=GridBagConstraints.REMAINDER;	
		gridBag.setConstraints(s2,c);
		topPanel.add(s2);


		singleEvtChk=new JCheckBox("Import all as single event code ",false);
		c.weightx=1;
		c.gridwidth=3;	
		gridBag.setConstraints(singleEvtChk,c);
		singleEvtChk.setMargin(margin);
		topPanel.add(singleEvtChk);

		eventBtn=new JButton(importEventCode.longName());;	
		c.gridwidth=4;	
		gridBag.setConstraints(eventBtn,c);
		eventBtn.setMargin(margin);
		eventBtn.addActionListener(this);
		topPanel.add(eventBtn);

		JLabel s3=new JLabel(" ");
		c.weightx=20;
		c.gridwidth=GridBagConstraints.REMAINDER;	
		gridBag.setConstraints(s3,c);
		topPanel.add(s3);

		computeKPChk=new JCheckBox("Compute KPs from E/N",false);
		c.weightx=1;
		c.gridwidth=3;	
		gridBag.setConstraints(computeKPChk,c);
		computeKPChk.setMargin(margin);
		topPanel.add(computeKPChk);

		JLabel s3b=new JLabel(" ");
		c.weightx=20;
		c.gridwidth=GridBagConstraints.REMAINDER;	
		gridBag.setConstraints(s3b,c);
		topPanel.add(s3b);
		
		latlongChk=new JCheckBox("Compute E/N from Lat/Long ",false);
		c.weightx=1;
		c.gridwidth=3;	
		gridBag.setConstraints(latlongChk,c);
		latlongChk.setMargin(margin);
		topPanel.add(latlongChk);

		// The order of these items fixes the geoDatum index passed in processFiles.
		geoSel=new JComboBox<String>();		
		geoSel.addItem("Automatic");
		geoSel.addItem("UK Ordnance Survey");
		geoSel.addItem("Eire Grid");
		geoSel.addItem("UTM/WGS84 rest of world");		
		c.gridwidth=4;	
		gridBag.setConstraints(geoSel,c);
		topPanel.add(geoSel);
		
		JLabel s30=new JLabel(" ");
		c.weightx=20;
		c.gridwidth=GridBagConstraints.REMAINDER;	
		gridBag.setConstraints(s30,c);
		topPanel.add(s30);

		nthChk=new JCheckBox("Filter every Nth by KP (if KPs exist)",false);
		c.weightx=1;
		c.gridwidth=3;	
		gridBag.setConstraints(nthChk,c);
		nthChk.setMargin(margin);
		topPanel.add(nthChk);

		// Starts at 12, the same as the nthValue default.
		nthValueTxt=new JTextField("12");
		c.gridwidth=1;	
		gridBag.setConstraints(nthValueTxt,c);
		nthValueTxt.setMargin(margin);
		topPanel.add(nthValueTxt);

		JLabel s3c=new JLabel("m ");
		c.weightx=20;
		c.gridwidth=GridBagConstraints.REMAINDER;	
		gridBag.setConstraints(s3c,c);
		topPanel.add(s3c);

		mergeOutput=new JCheckBox("Merge multiple output files",false);
		c.weightx=1;
		c.gridwidth=GridBagConstraints.REMAINDER;	
		gridBag.setConstraints(mergeOutput,c);
		mergeOutput.setMargin(margin);
		topPanel.add(mergeOutput);

		c.weighty=20;
		c.gridheight=1;
		c.weightx=1;
		c.gridwidth=GridBagConstraints.REMAINDER;	
		c.insets=new Insets(8,8,8,8);
		gridBag.setConstraints(topPanel,c);
		
		add(topPanel);	
				
		c.insets=new Insets(0,0,0,0);
		
		// The per-column rows sit inside a scroll pane so that long column lists stay reachable.
		JPanel panel=new JPanel();
		panel.setLayout(gridBag);
		colsPane=new JScrollPane(panel);	
		c.weighty=200;		
		gridBag.setConstraints(colsPane,c);
		midPanel.add(colsPane);

		c.weighty=1;		
		JLabel colLbl[]=new JLabel[numColumns];
		JLabel colSpc[]=new JLabel[numColumns];

		selectorBox=new JComboBox[numColumns];
				
		for (int cols=0;cols<numColumns;cols++) {
			colLbl[cols]=new JLabel("Column "+(cols+1));

			c.gridwidth=1;
			c.weightx=1;
			gridBag.setConstraints(colLbl[cols],c);
			panel.add(colLbl[cols]);

			selectorBox[cols]=new JComboBox<String>();

			//could add other VW codes and leave it up to the user to manage the event list
			selectorBox[cols].addItem("Ignore");
			selectorBox[cols].addItem("Filename prefix");
			selectorBox[cols].addItem("Primary event code");
			selectorBox[cols].addItem("Secondary event code");
			selectorBox[cols].addItem("Tertiary event code");
			selectorBox[cols].addItem("KP");
			selectorBox[cols].addItem("KP in metres");
			selectorBox[cols].addItem("Easting");
			selectorBox[cols].addItem("Northing");
			selectorBox[cols].addItem("Latitude");
			selectorBox[cols].addItem("Longitude");
			selectorBox[cols].addItem("Time");
			selectorBox[cols].addItem("Date");
			selectorBox[cols].addItem("Date & Time");
			selectorBox[cols].addItem("Time UTC seconds");
			selectorBox[cols].addItem("Time UTC milliseconds");	
			selectorBox[cols].addItem("Time UTC microseconds");	
			selectorBox[cols].addItem("Anomaly");	
			selectorBox[cols].addItem("Depth");	
			selectorBox[cols].addItem("Depth -ve");	
			selectorBox[cols].addItem("DoB");	
			selectorBox[cols].addItem("DCC");	
			selectorBox[cols].addItem("Distance");	
			selectorBox[cols].addItem("Span Length");	
			selectorBox[cols].addItem("Span Height");	
			selectorBox[cols].addItem("CP Contact");				
			selectorBox[cols].addItem("CP Continuous");				
			selectorBox[cols].addItem("Length");	
			selectorBox[cols].addItem("Width");	
			selectorBox[cols].addItem("Height");	
			selectorBox[cols].addItem("Event code for lookup");				
			selectorBox[cols].addItem("VisualSoft code");
			selectorBox[cols].addItem("Comment");

			selectorBox[cols].setMaximumRowCount(25);
			gridBag.setConstraints(selectorBox[cols],c);
			panel.add(selectorBox[cols]);

			String label=" ";
			
			//prepend header names with a few spaces to help with positioning
			if ((headerColumns!=null)&&(headerColumns.length>cols))
				if (headerColumns[cols]!=null)
					label="  "+headerColumns[cols].trim();
			
			colSpc[cols]=new JLabel(label);
			c.weightx=5;
			c.gridwidth=GridBagConstraints.REMAINDER;
			gridBag.setConstraints(colSpc[cols],c);
			panel.add(colSpc[cols]);		
		}
		
		JLabel outLbl=new JLabel("Save file as ");		
		c.weighty=1;
		c.gridwidth=1;	
		gridBag.setConstraints(outLbl,c);
		midPanel.add(outLbl);

		outputFileText=new JTextField("");		
		c.weightx=100;
		gridBag.setConstraints(outputFileText,c);
		midPanel.add(outputFileText);

		JLabel s7=new JLabel(" ");
		c.weightx=100;
		c.gridwidth=GridBagConstraints.REMAINDER;	
		gridBag.setConstraints(s7,c);
		midPanel.add(s7);

		c.gridheight=1;
		c.gridwidth=GridBagConstraints.REMAINDER;	
		c.insets=new Insets(8,8,8,8);

		c.weighty=200;	
		gridBag.setConstraints(midPanel,c);
		add(midPanel);

		okBtn=new JButton("  OK  ");
		c.insets=new Insets(0,0,0,0);
		
		c.weighty=1;
		c.gridwidth=1;
		c.insets=new Insets(2,2,2,2);

		c.gridheight=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(okBtn,c);
		okBtn.setMargin(margin);
		okBtn.addActionListener(this);
		btnsPanel.add(okBtn);

		cancelBtn=new JButton("Cancel");
		c.gridwidth=GridBagConstraints.REMAINDER;	
		gridBag.setConstraints(cancelBtn,c);
		cancelBtn.setMargin(margin);
		cancelBtn.addActionListener(this);
		btnsPanel.add(cancelBtn);

		c.gridheight=GridBagConstraints.REMAINDER;
		gridBag.setConstraints(btnsPanel,c);
		add(btnsPanel);
		

		// The header-name tests run in order, and a later match overrides an earlier one. For
		// example, "utc time" selects Time and then Time UTC seconds, and "code1" selects Event
		// code for lookup and then Primary event code. An exception for a column is swallowed and
		// leaves that column as it was.
		if (headerColumns!=null)		
			for (int lp=0;lp<numColumns;lp++)
				try {				
					if ((headerColumns.length>=lp)&&(headerColumns[lp]!=null)) {
						
						String str=(headerColumns[lp]).toLowerCase().trim();
						
						if (str.startsWith("pri"))
							selectorBox[lp].setSelectedItem("Primary event code");				
						if (str.startsWith("sec"))
							selectorBox[lp].setSelectedItem("Secondary event code");
						if (str.startsWith("ter"))
							selectorBox[lp].setSelectedItem("Tertiary event code");				
					
						if (str.contains("kp"))
							selectorBox[lp].setSelectedItem("KP");	
						
						if (str.contains("east"))
							selectorBox[lp].setSelectedItem("Easting");	
						if (str.contains("north"))
							selectorBox[lp].setSelectedItem("Northing");	
	
						if (str.contains("latitude"))  
							selectorBox[lp].setSelectedItem("Latitude");	
						if (str.contains("longitude"))
							selectorBox[lp].setSelectedItem("Longitude");
						
						// The short "lat" and "lon" tests also match longer captions, so they set
						// the same roles as the full-word tests above.
						if (str.contains("lat"))  
							selectorBox[lp].setSelectedItem("Latitude");	
						if (str.contains("lon"))
							selectorBox[lp].setSelectedItem("Longitude");

						if (str.equals("e"))  
							selectorBox[lp].setSelectedItem("Easting");	
						if (str.equals("n"))
							selectorBox[lp].setSelectedItem("Northing");
	
						if (str.contains("time"))
							selectorBox[lp].setSelectedItem("Time");
						
						if (str.contains("utc"))
							selectorBox[lp].setSelectedItem("Time UTC seconds");
						if (str.contains("vwtimestamp"))//consultant export
							selectorBox[lp].setSelectedItem("Ignore");
						
						if (str.contains("date"))
							selectorBox[lp].setSelectedItem("Date");
	
						if (str.contains("depth"))
							selectorBox[lp].setSelectedItem("Depth");
						
						// Any caption containing "alt", such as "altitude", is mapped to Depth, as
						// are those containing "depth" or "bathy".
						if (str.contains("alt"))
							selectorBox[lp].setSelectedItem("Depth");
						
						if (str.contains("bathy"))
							selectorBox[lp].setSelectedItem("Depth");
						
						if (str.equals("dob"))
							selectorBox[lp].setSelectedItem("DoB");
						
						if (str.contains("dcc"))
							selectorBox[lp].setSelectedItem("DCC");
						
						if (str.equals("distance"))
							selectorBox[lp].setSelectedItem("Distance");
						
						if (str.contains("length"))
							selectorBox[lp].setSelectedItem("Length");						
						
						if (str.contains("width"))
							selectorBox[lp].setSelectedItem("Width");						
						
						if (str.contains("height"))
							selectorBox[lp].setSelectedItem("Height");
						
						if (str.contains("dim x"))
							selectorBox[lp].setSelectedItem("Length");						
						
						if (str.contains("dim y"))
							selectorBox[lp].setSelectedItem("Width");						
						
						if (str.contains("dim z"))
							selectorBox[lp].setSelectedItem("Height");
						
						if (str.contains("span length"))
							selectorBox[lp].setSelectedItem("Span Length");
						
						if (str.contains("span height"))
							selectorBox[lp].setSelectedItem("Span Height");
						
						// "cp" matches first and sets CP Contact; the two continuous tests after
						// it then override that for those captions.
						if (str.contains("cp"))
							selectorBox[lp].setSelectedItem("CP Contact");
						
						if (str.contains("cp continuous"))
							selectorBox[lp].setSelectedItem("CP Continuous");
						
						if (str.contains("continuous cp"))
							selectorBox[lp].setSelectedItem("CP Continuous");
						
						if (str.contains("comment"))
							selectorBox[lp].setSelectedItem("Comment");
						
						if (str.contains("remark"))
							selectorBox[lp].setSelectedItem("Comment");
						
						if (str.startsWith("anom"))
							selectorBox[lp].setSelectedItem("Anomaly");
						
						if (str.startsWith("code"))
							selectorBox[lp].setSelectedItem("Event code for lookup");		
						
						if (str.startsWith("code1"))
							selectorBox[lp].setSelectedItem("Primary event code");	
						
						if (str.startsWith("code2"))
							selectorBox[lp].setSelectedItem("Secondary event code");						

						if (str.startsWith("code3"))
							selectorBox[lp].setSelectedItem("Tertiary event code");	
					}	
				} catch (Exception e) {}
	}

	/**
	 * Handles the Cancel, OK and event-code buttons by comparing the event source.
	 */
	public void actionPerformed(ActionEvent evt) {

		if (evt.getSource()== cancelBtn) {
			setVisible(false);
			dispose();
			return;
		}

		if (evt.getSource()== okBtn) {
			try {
				// The user may have edited the header line count; text that is not an integer
				// gives 1.
				Integer i=new Integer(headerLinesText.getText());
				headerLines=i;
			}	catch (Exception e) {
				headerLines=1;
			}			
	
			try {
				Double d=new Double(nthValueTxt.getText());
				nthValue=d;
			}	catch (Exception e) {
				nthValue=12;
			}

			// An output name shorter than two characters stops OK and keeps the dialog open.
			if (outputFileText.getText().length()<2) {
				JOptionPane.showMessageDialog(this,"Output filename not specified.","ASCII Import",JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Counts each selector whose role contains Latitude or Longitude, and needs a total of
			// at least two before E/N can be computed.
			if (latlongChk.isSelected()) {
				int latlong=0;
				
				for (int lp=0;lp<selectorBox.length;lp++) {
					if (selectorBox[lp].getSelectedItem().toString().contains("Latitude"))
						latlong++;
					
					if (selectorBox[lp].getSelectedItem().toString().contains("Longitude"))
						latlong++;
				}
				
				if (latlong<2) {
					JOptionPane.showMessageDialog(this,"Latitude & Longitude columns must exist in order to compute E/N.","ASCII Import",JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
		
			// processFiles runs after dispose and still reads the checkbox, combo box and text
			// field states, which the components keep.
			okPressed=true;	
			setVisible(false);
			dispose();

			processFiles();	
			return;
		}
					
		if (evt.getSource()== eventBtn) {	
			
			// The selector is modal, so getSelectedCode runs only after it closes. A null result
			// keeps the current code.
			codeSelector cs=new codeSelector(null);
			cs.setModal(true);
			cs.setVisible(true);

			ecode code=cs.getSelectedCode();

			if (code!=null) {
				importEventCode=code;	
				eventBtn.setText(importEventCode.longName());
			}
			return;
		}
	}
	
	/**
	 * Each input file is imported into an eventList. Without merging, a new list is made and saved
	 * for every file. With merging, one list is made for the first file and every later file adds
	 * to it; it is re-indexed by KP and saved once after the loop.
	 */
	private void processFiles() {
		String inputFiles[]=getInputFiles();
	
		String outFile=getOutFile().trim();
		
		int geoDatum=geoSel.getSelectedIndex();
		
		eventList elist=null;
		
		for (int lp=0;lp<inputFiles.length;lp++) {

	//for each file select out file name as input name minus .x + outfile extension
		
		String outName;
		
		// With a single file or with merging, the typed text is used as the output path unchanged.
		if ((inputFiles.length==1)||(mergeOutput.isSelected()==true)) {
			outName=outFile;
		}	else {
				// The output name is the input's base name up to and including its last dot, plus
				// the typed text: C:\data\run1.csv with "evt" gives run1.evt. A backslash or a slash is
				// taken as the path break. A name without a dot gives just the typed text.
				int slashPosn=Math.max(inputFiles[lp].lastIndexOf("\\"),inputFiles[lp].lastIndexOf("/"));
				outName=inputFiles[lp].substring(slashPosn+1);
		
				int dotPosn=outName.lastIndexOf(".");
				
				outName=outName.substring(0,dotPosn+1)+outFile;
		}
		
		// When merging, a list is created only for the first file, so later files add their events
		// to it.
		if ((mergeOutput.isSelected()==false)||(lp==0))
				elist=new eventList(asset, outName, true);
		
		// asciiImport receives every dialog setting and returns error messages, which may be an
		// empty Vector.
		Vector<String> errors=elist.asciiImport(inputFiles[lp], getColumns(), getSeparator(), getHeaderLines(), getEventCode(), isExcel(), computeKPs(), doNthFilter(), getNthValue(), generateEN(), geoDatum);
	
		// The errors for each file are joined one per line and shown in a separate text dialog
		// titled with that file's path.
		if (errors.size()>0) {
			String message="";
	
			for (int lp2=0;lp2<errors.size();lp2++)
				message=message+errors.elementAt(lp2)+"\n";
		
			textDialog td=new textDialog("Import Errors "+inputFiles[lp],message);
			td.setVisible(true);
		}
		
		// When merging, this counts the accumulated list, so the warning appears only while no
		// file so far has produced events.
		if (elist.events.size()==0) {
			dvCore.logger.warning("File had zero valid events.");
			JOptionPane.showMessageDialog(this,"File had zero valid events.","ASCII Import",JOptionPane.ERROR_MESSAGE);
		}	else {
			
			// Without merging, each file's list is saved and reported here; with merging, saving
			// waits until after the loop.
			if (mergeOutput.isSelected()==false) {
				boolean success=elist.save();
				
				if (success) {
					dvCore.logger.fine("Created file with "+elist.events.size()+" events.");
					JOptionPane.showMessageDialog(this,"Created file with "+elist.events.size()+" events.","ASCII Import",JOptionPane.INFORMATION_MESSAGE);
				}	else {
					dvCore.logger.severe("Error saving file.");
					JOptionPane.showMessageDialog(this,"Error saving file.","ASCII Import",JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		}
		
		//finally save merged output if required
		if (mergeOutput.isSelected()==true) {
			
			// Events in the merged list are re-indexed by KP before the single save.
			elist.reindexKP();
			boolean success=elist.save();
			
			if (success) {
				dvCore.logger.fine("Created file with "+elist.events.size()+" events.");
				JOptionPane.showMessageDialog(this,"Created file with "+elist.events.size()+" events.","ASCII Import",JOptionPane.INFORMATION_MESSAGE);
			}	else {
				dvCore.logger.severe("Error saving file.");
				JOptionPane.showMessageDialog(this,"Error saving file.","ASCII Import",JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Returns null for an index outside 0 to numColumns-1; otherwise it returns the role name
	 * chosen for that column.
	 */
	public String getColumn(int col) {
		if ((col<0)||(col>=numColumns))
			return null;

		return (String)selectorBox[col].getSelectedItem();
	}

	/**
	 * Array length equals numColumns, and the order matches the columns of the input.
	 */
	public String[] getColumns() {
		String colNames[]=new String[numColumns];
	
		for (int lp=0;lp<numColumns;lp++)
			colNames[lp]=getColumn(lp);

		return colNames;
	}

	/**
	 * Strings containing ':' or a backslash count as data values, so times and dates end the
	 * header. Otherwise the string must parse as a Double: "12.5" and "10:32:05" are true, and
	 * "KP" is false.
	 */
	private boolean isValidNumber(String str) {
		if (str==null)
			return false;
		
		//times and dates count as data values
		if ((str.contains(":"))||(str.contains("\\")))
			return true;

		try {
			Double d=new Double(str);
			d.doubleValue();
		}	catch (Exception e) {
			return false;
		}
		
		return true;
	}

	/**
	 * Ignores a null argument and swallows any exception thrown by close.
	 */
	private static void closeQuietly(Closeable c) {
		try {
			if (c!=null)
				c.close();
		}	catch (Exception e) {}
	}

	public String getSeparator() {
		return separator;
	}

	public String[] getInputFiles() {
		return inputFileNames;
	}

	/**
	 * Reads the text field each time it is called, so the value is whatever the field currently
	 * holds.
	 */
	public String getOutFile() {
		return outputFileText.getText();
	}

	public ecode getEventCode() {
		return importEventCode;
	}

	public boolean computeKPs() {
		return computeKPChk.isSelected();
	}
		
	public boolean okPressed() {
		return okPressed;
	}

	public boolean isExcel() {
		return isExcel;
	}
	
	public boolean doNthFilter() {
		return nthChk.isSelected();
	}
	
	public boolean generateEN() {
		return latlongChk.isSelected();
	}
	
	/**
	 * Holds the value set on OK, or 12 if OK was never pressed or the text did not parse.
	 */
	public double getNthValue() {
		return nthValue;
	}
	
	public int getNumColumns() {
		return numColumns;
	}

	/**
	 * Holds the detected count until OK, then the value read from the editable field.
	 */
	public int getHeaderLines() {
		return headerLines;
	}
}
