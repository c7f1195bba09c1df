/*
 * Lets the user pick JPEG files and reads each one's EXIF timestamp and GPS position. It projects
 * that position onto the grid chosen in the datum combo box, saves the results as events in an
 * event file, and copies the images into that list's picture directory. The Browse handler fills
 * jpegs; the Import handler checks the text fields and calls importJPEGs, which calls parseEXIF
 * for each file and adds a row to the read-only table for every file it looks at. latZone and
 * longZone are shared between parseEXIF calls so that one import keeps a single UTM zone, and
 * importJPEGs resets them before each run.
 */
import data.event;
import data.eventList;

import geodesy.IrishRef;
import geodesy.LatLng;
import geodesy.OSRef;
import geodesy.UTMRef;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.common.IImageMetadata;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.TiffField;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants;

import utils.dvCore;

public class exifImportDialog extends JDialog implements ActionListener {

	private JButton		okBtn, cancelBtn, browseBtn, runBtn;
	private JTextField	jpegTxt, eventTxt, statusTxt;
	private JPanel		topPanel, btnsPanel;
	private JComboBox	geoSel;
	private JTable		table;
	private DefaultTableModel	tableModel;
	/**
	 * Files chosen in the last approved Browse, null before that; jpegTxt is only filled from this
	 * array, so the Import handler's check that jpegTxt is not empty also ensures this array has
	 * been set.
	 */
	private File		jpegs[] = null;
	// default path
	private File		directory = null;
	
	/**
	 * Asset name handed to the eventList constructor on every import.
	 */
	private String		asset = null;
	/**
	 * UTM zone of the first image projected in parseEXIF's default branch; longZone == -1 means no
	 * zone has been fixed yet.
	 */
	private char		latZone = ' ';
	private int		longZone = -1;

	public exifImportDialog(String assetName) {

		asset = assetName;

		// One GridBagLayout serves the dialog, topPanel and btnsPanel, and c is reused and changed
		// between components, so each setConstraints call captures whatever width, height, weights
		// and insets c holds at that moment.
		GridBagLayout gridBag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		setLayout(gridBag);
		setResizable(true);
		setModal(true);		
		setTitle("EXIF Import");
		setSize(800,500);
	
		Insets margin = new Insets(0, 0, 0, 0);

		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.gridwidth = 1;
		c.gridheight = 1;
		topPanel = new JPanel();
		topPanel.setLayout(gridBag);
		btnsPanel = new JPanel();
		btnsPanel.setLayout(gridBag);

		JLabel spacer5 = new JLabel(" Input JPEGs ");
		gridBag.setConstraints(spacer5, c);
		topPanel.add(spacer5);

		jpegTxt = new JTextField("");
		c.gridwidth = 2;
		jpegTxt.setEnabled(false);
		gridBag.setConstraints(jpegTxt, c);
		topPanel.add(jpegTxt);
		
		browseBtn = new JButton("Browse");
		// REMAINDER ends the row, so the description label below starts a new row at full width.
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(browseBtn, c);
		browseBtn.setMargin(margin);
		browseBtn.addActionListener(this);
		topPanel.add(browseBtn);
		
		JLabel desc = new JLabel(" Emailing or editing JPEGs removes the EXIF header data. Copy images directly to your PC with a USB cable.");
		gridBag.setConstraints(desc, c);
		topPanel.add(desc);

		JLabel l10 = new JLabel(" Event file (i.e. route_21.dat) ");
		c.gridwidth = 1;
		gridBag.setConstraints(l10, c);
		topPanel.add(l10);
		
		eventTxt = new JTextField("");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(eventTxt, c);
		topPanel.add(eventTxt);
					
		JLabel geoLbl = new JLabel("Geodetic datum for GPS");
		c.gridwidth = 1;
		gridBag.setConstraints(geoLbl, c);
		topPanel.add(geoLbl);
		
		geoSel = new JComboBox();
		geoSel.addItem("Automatic");
		geoSel.addItem("UK Ordnance Survey");
		geoSel.addItem("Eire Grid");
		geoSel.addItem("UTM/WGS84 rest of world");
		gridBag.setConstraints(geoSel, c);
		topPanel.add(geoSel);
		
		JLabel spacerb3 = new JLabel("");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(spacerb3, c);
		topPanel.add(spacerb3);
			
		table = new JTable();
		table.setFillsViewportHeight(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The model starts with getRowCount() rows of a fresh table (zero) and six unnamed
		// columns, then setColumnCount(0) drops them so the six named columns are the only ones;
		// isCellEditable returning false makes every cell read-only.
		tableModel = new DefaultTableModel(table.getRowCount(),6) {
			public boolean isCellEditable(int row, int column) { return false; } };
		table.getTableHeader().setReorderingAllowed(false);
		tableModel.setColumnCount(0);
		tableModel.addColumn("Filename");
		tableModel.addColumn("Date");
		tableModel.addColumn("Lat");
		tableModel.addColumn("Long");
		tableModel.addColumn("Easting");
		tableModel.addColumn("Northing");
		table.setModel(tableModel);
		JScrollPane scrollPane = new JScrollPane(table);
		// A weighty of 100 against 1 for the other rows gives the table nearly all spare height;
		// it is set back to 1 right after.
		c.weighty = 100.0;
		gridBag.setConstraints(scrollPane, c);
		topPanel.add(scrollPane);

		JLabel sLabel = new JLabel("JPEGs read ");
		c.gridwidth = 1;
		c.weighty = 1.0;
		gridBag.setConstraints(sLabel, c);
		topPanel.add(sLabel);
		statusTxt = new JTextField("0");
		c.gridwidth = 1;
		statusTxt.setEnabled(false);
		gridBag.setConstraints(statusTxt, c);
		topPanel.add(statusTxt);
		JLabel sLabel2 = new JLabel(" ");
		c.gridwidth = 1;
		gridBag.setConstraints(sLabel2, c);
		topPanel.add(sLabel2);
		runBtn = new JButton("Import");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(runBtn, c);
		runBtn.setMargin(margin);
		runBtn.addActionListener(this);
		topPanel.add(runBtn);
					
		JSeparator vLabel2 = new JSeparator();
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(vLabel2, c);
		topPanel.add(vLabel2);

		// topPanel at 1000 against 1 for btnsPanel keeps the button row at its preferred height
		// when the dialog is resized.
		c.weighty = 1000.0;
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(10,10,10,10);
		gridBag.setConstraints(topPanel, c);
		add(topPanel);

		okBtn = new JButton("  OK  ");
		c.weighty = 1.0;
		c.gridwidth = 1;
		c.insets = new Insets(2,2,2,2);
		c.gridheight = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(okBtn, c);
		okBtn.setMargin(margin);
		okBtn.addActionListener(this);
		btnsPanel.add(okBtn);
		cancelBtn = new JButton("Cancel");
		c.gridwidth = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(cancelBtn, c);
		cancelBtn.setMargin(margin);
		cancelBtn.addActionListener(this); 
		btnsPanel.add(cancelBtn);
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.gridheight = GridBagConstraints.REMAINDER;
		gridBag.setConstraints(btnsPanel, c);
		add(btnsPanel);
	}
	
	// read date and coordinates
	private event parseEXIF(File file, eventList.geodesyType geoDatum) {

		// Returns null when the file has no JPEG metadata, no EXIF directory, no GPS block, or a
		// latitude or longitude of exactly 0.0; any exception from the metadata reader or date
		// handling is printed and also gives null.
		try {

			IImageMetadata metadata = Sanselan.getMetadata(file);
			if( !(metadata instanceof JpegImageMetadata) ) 
				return null;
			JpegImageMetadata jpegMetadata = (JpegImageMetadata)metadata;
			
			// Both tags come back as digit-only strings, or empty when absent.
			String date1 = getTagValue(jpegMetadata, TiffTagConstants.TIFF_TAG_DATE_TIME);
			String date2 = getTagValue(jpegMetadata, ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
			TiffImageMetadata exifMetadata = jpegMetadata.getExif();
			if( exifMetadata == null) 
				return null;
			TiffImageMetadata.GPSInfo gpsInfo = exifMetadata.getGPS();
			if( gpsInfo == null ) 
				return null;

			double longitude = gpsInfo.getLongitudeAsDegreesEast();
			double latitude = gpsInfo.getLatitudeAsDegreesNorth();

			// parse both time stamps and take the earliest valid one
			Date dt1 = dvCore.guessDateFormat(null,date1,0) ;
			Date dt2 = dvCore.guessDateFormat(null,date2,0) ;
			// Date.getYear counts from 1900, so a value under 100 means a year before 2000 and is
			// treated as unusable: dt1 falls back to dt2, then to the current time. dt2 then
			// replaces it when earlier and its year field is over 100, e.g. dt1 with year field
			// 119 and dt2 one minute earlier gives dt2.
			Date lowDate = dt1 ;
            if( lowDate.getYear() < 100) lowDate = dt2 ; // watch integer date year
            if( lowDate.getYear() < 100) lowDate = new Date() ; // watch integer date year
			if( dt2.before(lowDate) && dt2.getYear()>100 ) lowDate = dt2 ;
			
			// A coordinate of exactly 0.0 on either axis is taken as no GPS fix.
			if( longitude == 0.0 || latitude == 0.0 )
				return null;

			event evt = new event();
			evt.dateTime = lowDate ;
			evt.longitude = longitude;
			evt.latitude = latitude;
			// The file name serves as both the comment and the picture reference, with one picture
			// per event.
			evt.comments = evt.pictures = file.getName();
			evt.numPictures = 1;
		
			// Projection errors are caught here, so the event is still returned with its latitude
			// and longitude; e and n then keep whatever values a new event starts with.
			try {
			
			LatLng ll2 = new LatLng(latitude,longitude);
				
			// UKOS converts ll2 to OSGB36 before taking the grid reference, EIRE builds the Irish
			// reference from ll2 as read, and every other value falls to UTM on WGS84.
			switch(geoDatum) {
				case UKOS:
					ll2.toOSGB36();
					OSRef os2 = ll2.toOSRef();
					evt.e = os2.getEasting();
					evt.n = os2.getNorthing();
					break;
				case EIRE:
					IrishRef ir = new IrishRef(ll2);
					evt.e = ir.getEasting();
					evt.n = ir.getNorthing();
					break;
				default:
					// set everything to WGS84 and UTM
					ll2.toWGS84();
					UTMRef uref;
					// The first image fixes the zone; each later one is projected into that zone
					// even if it lies in a neighbouring one, which keeps eastings and northings on
					// one grid for the distance sum in importJPEGs.
					if(longZone == -1) {
						uref = ll2.toUTMRef();
						latZone = uref.getLatZone() ;
						longZone = (byte)uref.getLngZone() ;
					} else {
						uref = ll2.toUTMRef(latZone,longZone) ;
					}
					evt.e = uref.getEasting();
					evt.n = uref.getNorthing();
					break;
			}
		
			} catch(Exception enav) {
				System.out.println("bad nav " + latitude + ", " + longitude) ;
			}
			
			return evt;

		} catch( Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Looks up one EXIF tag and strips every non-digit from its text, returning an empty string
	 * when the tag is absent.
	 */
	private String getTagValue(JpegImageMetadata jpegMetadata, TagInfo tagInfo) {

		TiffField field = jpegMetadata.findEXIFValue(tagInfo);
		if( field == null)
			return "";
		// 'yyyy:MM:dd HH:mm:ss' is passed on as yyyyMMddHHmmss, a form guessDateFormat reads.
		return field.getValueDescription().replaceAll("[^0-9]", "");
	}

	// import the JPEGs and write .dat file
	// returns number read, -1 = error, -2 = not an image
	private int importJPEGs(int geoDatum) {
	
		try {

			int parsed = 0;
			double kp = 0;
			double lastE = 0, lastN = 0;

			// The list is built from the asset and the typed event file name; setGeodesy receives
			// the combo index in the order the items were added, and elist.geodesy is then what
			// parseEXIF switches on.
			eventList elist = new eventList(asset,eventTxt.getText(),true);
			elist.setGeodesy(geoDatum);
			// Clearing the zone makes the first image of this run pick a fresh UTM zone instead of
			// reusing one from an earlier import.
			longZone = -1;

			for(int lp=0;lp<jpegs.length;lp++) {

			// The first file that is not an image by name ends the run with -2 after an error row;
			// nothing is saved or copied, though rows already added stay in the table.
			if( !dvCore.isImage(jpegs[lp].getName()) ) {
				addRow(jpegs[lp].getName(),"error",0,0,0,0);
				return -2 ;
			}
			
			// read date and coordinates
			event evt = parseEXIF(jpegs[lp],elist.geodesy) ;
			if( evt!= null) {
				
				// kp is the running straight-line distance between consecutive imported images,
				// divided by 1000; e.g. previous (1000, 2000) and current (4000, 6000) add
				// sqrt(3000² + 4000²)/1000 = 5.0. lastE == 0 marks the first image, which stays at
				// 0.
				if( lastE!=0) kp += Math.sqrt((lastE-evt.e)*(lastE-evt.e)+(lastN-evt.n)*(lastN-evt.n))/1000.0;
				evt.kp = (float) kp;
				lastE = evt.e; lastN = evt.n;
				
				addRow(jpegs[lp].getName(),dvCore.niceDate(evt.dateTime) + " " + dvCore.niceTime(evt.dateTime),
					evt.latitude,evt.longitude,evt.e,evt.n) ;
				elist.events.add(evt);

				// set year on first image
				if( elist.events.size()==1) elist.setYear(evt.dateTime.getYear()+1900) ;
				parsed++;

			} else addRow(jpegs[lp].getName(),"error",0,0,0,0) ;
			}
			
			// With no usable image nothing is written and the caller reports a read error.
			if( elist.events.size() == 0) return -1;
			elist.save();

			// Every selected file is copied, including ones that gave no event, and
			// REPLACE_EXISTING overwrites a same-named file already there; the list is saved
			// first, so a copy failure returns -1 after the event file has been written.
			for(int lp=0;lp<jpegs.length;lp++) {
				// copy it
				File targetDir = new File(elist.getPictureDir()) ;
				String fileName = jpegs[lp].getName();
				File target = new File(targetDir + "/" + fileName) ;
				try {
					if( !targetDir.exists() ) targetDir.mkdirs(); 
					java.nio.file.Files.copy(jpegs[lp].toPath() , target.toPath(),
						StandardCopyOption.REPLACE_EXISTING); 
				} catch (Exception ef) {
					JOptionPane.showMessageDialog(null,"Error copying " + fileName,
						"DataVerse",JOptionPane.ERROR_MESSAGE) ;	
					ef.printStackTrace();
					this.setVisible(false);
					this.setVisible(true);
					return -1;
				}
			}
			return parsed;
			
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Appends one row in the column order set up in the constructor; error rows pass zeros for the
	 * four numbers.
	 */
	private void addRow(String fname, String dateStr, double lat, double longtd, double e, double n) {
	
		Object obj[] = new Object[6];
		obj[0] = fname;
		obj[1] = dateStr;
		obj[2] = lat;
		obj[3] = longtd;
		obj[4] = e;
		obj[5] = n;
		tableModel.addRow(obj);
	}

	public void actionPerformed(ActionEvent evt) {
	
		// Cancel and OK both just hide and release the dialog; each import has already saved its
		// own results.
		if (evt.getSource() == cancelBtn) {
			this.setVisible(false);
			this.dispose();
			return;
		}

		if(evt.getSource() == okBtn) {
			this.setVisible(false);
			this.dispose();
			return;
		}

		// get directory of input photos
		if (evt.getSource() == browseBtn) {
			// The chooser opens in the last directory used, or in dvCore.codebase before any
			// selection.
			String dirName = dvCore.codebase;
			if (directory != null) dirName = directory.getAbsolutePath();
			JFileChooser jfc = new JFileChooser(dirName);
			jfc.setDialogTitle("Select input JPEGs");
			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
			jfc.setMultiSelectionEnabled(true);
			int returnVal = jfc.showOpenDialog(null);
			if (returnVal != JFileChooser.APPROVE_OPTION)
				return;
			directory = jfc.getCurrentDirectory();
			jpegs = jfc.getSelectedFiles();
			if (jpegs != null) {
				String str = "";
				// Each name is followed by a space; this text is what the Import handler's length
				// check reads.
				for(int lp=0;lp<jpegs.length;lp++) str += jpegs[lp].getName() + " ";
				jpegTxt.setText(str);
			}
		}


		if (evt.getSource() == runBtn) {

			String str = eventTxt.getText().toLowerCase();
			
			// final checks
			if( str.length()<10) {
				JOptionPane.showMessageDialog(this, "Event file name not entered.", "EXIF Import",
					JOptionPane.ERROR_MESSAGE);
				return;
			}
			if( !str.endsWith(".lfs") && !str.endsWith(".dat") && !str.endsWith(".str") && !str.endsWith(".sss")) {
				JOptionPane.showMessageDialog(this, "Invalid event file suffix.", "EXIF Import",
					JOptionPane.ERROR_MESSAGE);
				return;
			}
			// final checks
			if( jpegTxt.getText().length() < 6) {
				JOptionPane.showMessageDialog(this, "No JPEGs selected.", "EXIF Import",
					JOptionPane.ERROR_MESSAGE);
				return;
			}

			// start import	
			int read = importJPEGs(geoSel.getSelectedIndex());
			if( read == -1) {
				JOptionPane.showMessageDialog(this, "Error reading JPEGs.", "EXIF Import",
					JOptionPane.ERROR_MESSAGE);
			} else if ( read == -2) {
				JOptionPane.showMessageDialog(this, "Error, not all files were JPEGs.", "EXIF Import",
					JOptionPane.ERROR_MESSAGE);
			} else {
				statusTxt.setText(""+read);
				JOptionPane.showMessageDialog(this, "Imported " + read + " JPEGs.", "EXIF Import",
					JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}
}
