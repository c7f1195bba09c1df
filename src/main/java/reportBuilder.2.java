import data.eventList;
import data.videoFile;
import data.videoList;
import data.xprofileList;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Vector;
import javax.swing.DefaultRowSorter;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ProgressMonitor;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import utils.StreamGobbler;
import utils.dvCore;
import utils.prefs;

public class reportBuilder extends JFrame implements ActionListener, WindowListener
{
	private JButton filterBtn;
	private JButton updateBtn;
	private JButton scriptBtn;
	private JButton videoBtn;
	private JButton vidOverlayBtn;
	private JButton boxBtn;
	private JButton clipsBtn;
	private JButton exportBtn;
	private JButton abstractsBtn;
	private JButton copyBtn;
	private JButton visBtn;
	private JButton statsBtn;
	private JButton stillsBtn;
	private JButton saveTemplateBtn;	
	private JButton graphsBtn;
	private JComboBox templateChoice;
	private JTable table;
	private JTable colsTable,codesTable;
	private String asset;
	private String[] columns;
	private String[] filterColumns;
	private String[] codesSelected;
	private int thisYear = 2015;
	private Vector <eventList> events;
	private Vector <xprofileList> profiles;

	// filter variables
	private String filtAndOr = "And";
	private String filtStatus = "not set";
	private String filtRecStatus = "not set";
	private String[] filtColumn = {"not set","not set","not set","not set"};
	private String[] filtType = {">",">",">",">"};
	private int riskFilterLevel = 0;
	
	private double[] values = {0.0,0.0,0.0,0.0};

	// report format variables
	private String reportDescription = "";
	private String[][] formatNames = new String[100][2];

	// process events as they occur
	public void actionPerformed(ActionEvent evt) 
	{
		// export button
		if (evt.getSource() == exportBtn)
		{
			// Export is only available in the full version.
			if(!dvCore.fullVersion)
			{
				securityDialog sd=new securityDialog();
				sd.setVisible(true);
				return;
			}

			// see if we have a Filename column
			// and if so, is it sorted first?
			int flCol = findColumn("Filename");
			int kpCol = findColumn("KP");
			boolean multiFile = false;
			
			// do not do this if we only have one file
			if(profiles.size() > 1 || events.size() > 1)
			{		
				// Only asked when more than one profile or event list is loaded; with a single
				// file the export always goes to one file.
				int reply = JOptionPane.showConfirmDialog(this,"Multiple files loaded, export to single file? (No creates multiple files)", "DataVerse Export",JOptionPane.YES_NO_CANCEL_OPTION);

				if (reply == JOptionPane.CANCEL_OPTION)
					return;

				// A reply of 1 is NO_OPTION, so multiFile is true when the user answers No,
				// meaning one output file per loaded file.
				multiFile = (reply == 1);
			}

			// multi-file OK, set the sort order of the table accordingly
			if(multiFile)
			{
				if (flCol == -1)
				{
					JOptionPane.showMessageDialog(null,"For multi-file export to work you must have the Filename column selected.", "DataVerse",JOptionPane.ERROR_MESSAGE);
					return;
				}

				// ok, sort by filename/kp
				DefaultRowSorter sorter = ((DefaultRowSorter)table.getRowSorter());
				ArrayList sortKeys = new ArrayList();
				sortKeys.add( new RowSorter.SortKey(flCol,SortOrder.ASCENDING));
				if (kpCol != -1)
					sortKeys.add( new RowSorter.SortKey(kpCol,SortOrder.ASCENDING));
				sorter.setSortKeys(sortKeys);
				// Sorting by Filename, then KP within each file, keeps each file's rows together
				// and in KP order in the table being exported.
				sorter.sort();
			}
			
			// show the export dialog for a filename
			String saveTypes="Excel files, xls, CSV files, csv, HTML files, html, Shape files, shp, GPS Exchange Format GPX, gpx, Keyhole Markup Language KML, kml";
			// With more than one profile, GPX and KML are not offered as save types.
			if(profiles.size() > 1)
				// multiple profiles - no GPX or KML export
				saveTypes = "Excel files, xls, CSV files, csv, HTML files, html, Shape files, shp";
			
			String filename = dvCore.getSaveFilename(asset,"Export Report", thisYear, saveTypes);
			if (filename != null)
			{
				// The extension is matched on the lower-cased name, and anything not matched below
				// is written as CSV.
				if (filename.toLowerCase().endsWith("xls"))
					exportTableToExcel(filename, table,multiFile);
				else if (filename.toLowerCase().endsWith("html"))
					exportTableToHTML(filename, table,multiFile);
				else if (filename.toLowerCase().endsWith("kml"))
				{
					if (multiFile == true)
					{
						JOptionPane.showMessageDialog(null,"Multi-file merging not supported for KML files.", "DataVerse",JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					exportTableToKML(filename, table);
				}
				else if (filename.toLowerCase().endsWith("gpx"))
				{
					if (multiFile == true)
					{
						JOptionPane.showMessageDialog(null,"Multi-file merging not supported for GPX files.", "DataVerse",JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					exportTableToGPX(filename,table);
	
				}
				else if (filename.toLowerCase().endsWith("shp"))
				{
					if (multiFile == true)
					{
						JOptionPane.showMessageDialog(null,"Multi-file merging not supported for Shape files.", "DataVerse",JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					// polyline or individual fixes?
					String [] options = {"Polyline","Fixes"};
					int reply = JOptionPane.showOptionDialog(null,"Export as polyline or individual fixes?", "DataVerse", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

					// E/N or lat/long?
					String [] options2 = {"E/N","Lat/Long"};
					int reply2 = JOptionPane.showOptionDialog(null,"Use E/N or Lat/Long?", "DataVerse", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options2, options2[0]);

					// Option 0 is Polyline and 1 is Fixes; reply2 of 1 selects Lat/Long, anything
					// else (including a closed dialog) gives E/N.
					exportTableToShapefile(filename,table,reply,reply2==1);
				}
				else
					exportTableToCSV(filename, table,multiFile);
			}
			setVisible(false); setVisible(true);
		}

		// visualiser
		if (evt.getSource() == visBtn)
		{
			if(!dvCore.fullVersion)
			{
				securityDialog sd=new securityDialog();
				sd.setVisible(true);
				return;
			}

			callVisualiser();
			setVisible(false); setVisible(true);
		}
		
		// abstracts button
		if (evt.getSource() == abstractsBtn)
		{
			String filename = dvCore.getSaveFilename(asset,"Export Abstracts", thisYear, "Excel files, xls");
			if (filename != null)
				createAbstracts(filename);
			setVisible(false); setVisible(true);
		}

		// highlights video button
		if (evt.getSource() == clipsBtn)
		{
			if(!dvCore.fullVersion)
			{
				securityDialog sd=new securityDialog();
				sd.setVisible(true);
				return;
			}

			makeHighlightsVideo();
			setVisible(false); setVisible(true);
		}
		
		// video overlay
		if (evt.getSource() == vidOverlayBtn)
		{
			if(!dvCore.fullVersion)
			{
				securityDialog sd=new securityDialog();
				sd.setVisible(true);
				return;
			}

			doVideoOverlay();
			setVisible(false); setVisible(true);
		}
		
		// filter by box
		if (evt.getSource() == boxBtn)
		{
			doBoxFilter();
			setVisible(false); setVisible(true);
		}
		
		
		// grab video stills
		if (evt.getSource() == stillsBtn)
		{
			if(!dvCore.fullVersion)
			{
				securityDialog sd=new securityDialog();
				sd.setVisible(true);
				return;
			}
		
			grabStills();
		}
		
		// export statistics button
		if (evt.getSource() == statsBtn)
		{
			String filename = dvCore.getSaveFilename(asset,"Export statistics", thisYear, "CSV files, csv");
			if (filename != null)
				createStatistics(filename);
			setVisible(false); setVisible(true);
		}
		
		// script export
		if (evt.getSource() == scriptBtn)
		{
			doScriptReport();
			setVisible(false); setVisible(true);
		}
		
		// update columns button
		if (evt.getSource() == updateBtn)
		{
			// At least one column and one event code must be selected before the table is rebuilt.
			if(colsTable.getSelectedRowCount() == 0)
			{
				JOptionPane.showMessageDialog(null,"No columns selected.", "DataVerse",JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			if(codesTable.getSelectedRowCount() == 0)
			{
				JOptionPane.showMessageDialog(null,"No event codes selected.", "DataVerse",JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// create a new column model
			columns = new String[colsTable.getSelectedRowCount()];
			
			int [] chosen = colsTable.getSelectedRows();
			// getSelectedRows and getValueAt both use view indices, so the names read match the
			// rows the user highlighted.
			for(int lp=0;lp<colsTable.getSelectedRowCount();lp++)
				columns[lp] = (String)colsTable.getValueAt(chosen[lp],0);
			
			// and codes to filter against
			codesSelected = new String[codesTable.getSelectedRowCount()];
			chosen = codesTable.getSelectedRows();
			for(int lp=0;lp<codesTable.getSelectedRowCount();lp++)
				codesSelected[lp] = (String)codesTable.getValueAt(chosen[lp],0);
				
			populateTable();
		}

		// filter button
		if (evt.getSource() == filterBtn)
		{
			reportSetupDialog rsd = new reportSetupDialog(filterColumns,riskFilterLevel);
			rsd.setFilterParams(filtAndOr,filtStatus, filtRecStatus, filtColumn,filtType,values);
		
			// Modal, so setVisible blocks until the dialog is closed.
			rsd.setModal(true);
			rsd.setVisible(true);     
			setVisible(false); setVisible(true);

			// Filter settings are only replaced when OK is pressed; cancelling keeps the previous
			// filter.
			if (rsd.okPressed())
			{
				// and load the new filter settings
				for(int lp=0;lp<4;lp++)
				{
					filtColumn[lp] = rsd.getField(lp);
					filtType[lp] = rsd.getType(lp);
					values[lp] = rsd.getValue(lp);
				}
				
				// get the status settings
				filtStatus = rsd.getStatus();
				filtRecStatus = rsd.getRecStatus();
				filtAndOr = rsd.getAndOr();
				riskFilterLevel = rsd.getRiskLevel();
				
				// and repopulate the table
				populateTable();
			}
		}
		
		// graphs button
		if (evt.getSource() == graphsBtn)
		{
			callGraphExport();
			setVisible(false); setVisible(true);
		}
		
		// template choice in the drop-down box
		if (evt.getSource() == templateChoice)
		{
			int index = templateChoice.getSelectedIndex();
			// Entry 0 of the drop-down is not a template, so the drop-down index is one ahead of
			// formatNames.
			if(index <= 0)
				return;
			
			// get the directory for this asset
			String path = dvCore.getDirectory(asset,dvCore.filetypes.REP_FMT,-1,formatNames[index-1][1],false);
			// formatNames[i][0] is the template's file name and formatNames[i][1] is passed to
			// getDirectory to choose its folder.
			loadReportFormat(path+formatNames[index-1][0]);
			populateTable();
		}

		// save as button
		if (evt.getSource() == saveTemplateBtn)
		{
			saveReportFormatDialog srfd = new saveReportFormatDialog(asset);
			srfd.setModal(true);
			srfd.setVisible(true);

			setVisible(false); setVisible(true);

			if (srfd.okPressed() == false)
				return;

			reportDescription = srfd.getDescription();

			if (reportDescription.length() < 1 || srfd.getFilename().length() < 1)
			{
				JOptionPane.showMessageDialog(null,"Filename and description must be filled in.", "DataVerse",JOptionPane.ERROR_MESSAGE);
				return;
			}

			String filename = srfd.getFilename();
			// The check ignores case, so "Report.FMT" is kept as typed rather than becoming
			// "Report.FMT.fmt".
			if (filename.toLowerCase().endsWith(".fmt") == false)
				filename += ".fmt";

			saveReportFormat(filename,reportDescription,srfd.assetSpecific());
		}
		
		// copy button
		if (evt.getSource() == copyBtn)
		{
			if(!dvCore.fullVersion)
			{
				securityDialog sd=new securityDialog();
				sd.setVisible(true);
				return;
			}

			copyTableToClipBoard();
		}
		
		// video button
		if (evt.getSource() == videoBtn)
		{
			if(!dvCore.fullVersion)
			{
				securityDialog sd=new securityDialog();
				sd.setVisible(true);
				return;
			}

			showVideo();
		}
	}

	// burn the event data as subtitles into each video covering the event file's time range
	private void doVideoOverlay()
	{
		// only the first event list is used
		eventList elist = (eventList)events.elementAt(0);
		
		// create a list of videos to capture
		Vector <videoFile> videos = new Vector <videoFile>();
		
		// loop through the event list
		videoFile video = null;
		videoFile lastVideo = null;
		for (int lp=0;lp<elist.events.size();lp++)
		{
			// and find if there's a video at this time
			video = videoList.videos.findVideo(elist.item(lp).dateTime,1,0,0);
			// Consecutive events in the same video add it once; a video met again after a
			// different one is added again.
			if(video == lastVideo)
				continue;
			
			videos.add(video);
			lastVideo = video;
		}
	
		// got some videos
		if(videos.size() == 0)
		{
			JOptionPane.showMessageDialog(this,"No videos found for the time range of this event file.", "Video Overlay", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// output directory ok?
		if(prefs.ovlyDir.length() < 2)
			prefs.ovlyDir = dvCore.codebase;
		
		// get the output parameters
		subtitlesDialog sdlg = new subtitlesDialog(prefs.ovlyDir,prefs.ovlyTitle,prefs.ovlyColour,prefs.ovlyHgt,prefs.ovlyVidPix,prefs.ovlySels);
		sdlg.setVisible(true);
		
		if (!sdlg.okPressed())
			return;
		
		// find the subtitles font size
		int hgt = sdlg.getFontSize();
		if(hgt == -1)
		{
			JOptionPane.showMessageDialog(this,"Invalid font height.", "Video Overlay", JOptionPane.ERROR_MESSAGE);
			return;
		}	
		int vSize = sdlg.getVideoSize();
		if(vSize == -1)
		{
			JOptionPane.showMessageDialog(this,"Invalid video height.", "Video Overlay", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		String colour = sdlg.getColour();
		// Only the length is checked; the six characters are not checked to be hex digits.
		if (colour.length() != 6)
		{
			JOptionPane.showMessageDialog(this,"Invalid colour. Use hex values such as FFFFFF for white.", "Video Overlay", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// ok - save the subtitle properties and selections
		prefs.ovlyDir = sdlg.getOutputDir();
		prefs.ovlyTitle = sdlg.getTitl();
		prefs.ovlyHgt = hgt;
		prefs.ovlyVidPix = vSize;
		prefs.ovlyColour = colour;
		// Eight selections: 0 to 3 feed the second subtitle line and 4 to 7 the third.
		for (int lp=0;lp<8;lp++)
			prefs.ovlySels[lp] = sdlg.getSelection(lp);

		prefs.savePreferences();
 
		// how many lines?
		int lines = 0;
		// Up to three lines: a title plus any of selections 4 to 7 gives 2.
		if (prefs.ovlyTitle.length() > 0)
			lines++;
		if (prefs.ovlySels[0] != 0 || prefs.ovlySels[1] != 0 || prefs.ovlySels[2] != 0 || prefs.ovlySels[3] != 0)
			lines++;
		if (prefs.ovlySels[4] != 0 || prefs.ovlySels[5] != 0 || prefs.ovlySels[6] != 0 || prefs.ovlySels[7] != 0)
			lines++;
		if (lines == 0)
		{
			JOptionPane.showMessageDialog(this,"No title or data fields selected.", "Video Overlay", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// bit nasty, but fixes scoping issue with threads below
		final int numLines = lines;
		final JFrame parent = this;
		
		// run as a thread to prevent us blocking
		new Thread() 
		{
			public void run()
			{
				Runtime rt = Runtime.getRuntime();
				// The maximum is one more than the video count and progress goes up to lp+1, so
				// the bar closes just short of full.
				ProgressMonitor pm = new ProgressMonitor(parent, "Making videos", null, 0, 1+videos.size());
				pm.setMillisToPopup(0);
				pm.setMillisToDecideToPopup(0);
		
				// the subtitle file
				String subFile = dvCore.codebase+"system/subs.ass";
				String ffsubFile = subFile;
				if(dvCore.isMacOS == false)
				{
					// escape backslashes and colons for the ffmpeg filter
					ffsubFile = ffsubFile.replace("\\","\\\\");
					ffsubFile = ffsubFile.replace(":","\\:");
				}
		
				// start the main loop through the videos
				for(int lp=0;lp<videos.size();lp++)
				{
					// One shared subtitle file is rewritten for each video, timed from that
					// video's start, so the videos have to be processed one after another.
					elist.makeASSfile(videos.elementAt(lp).getStartTime(),subFile,numLines);
					pm.setProgress(lp+1);

					// file name
					videoFile vid = videos.elementAt(lp);

					// assemble input and output filenames
					String inFile = vid.getDir()+"/"+vid.getFilename();
					String outFile = prefs.ovlyDir;
					// Separators are normalised to forward slashes and a trailing slash is ensured
					// before the file name is appended.
					outFile = outFile.replace("\\","/");
					if(!outFile.endsWith("/"))
						outFile += "/";
					// The output keeps the input's file name, placed in the overlay directory.
					outFile += vid.getFilename();

					// assemble the ffmpeg command
					pm.setProgress(lp+1);
					// -y makes ffmpeg overwrite an existing output file; passing an array keeps
					// paths with spaces as single arguments.
					String[] cmd = {dvCore.codebase+"system/ffmpeg.exe", "-y", "-i", inFile, "-vf", "ass='"+ffsubFile+"'", outFile};
					System.out.println(String.join(" ", cmd));
					pm.setProgress(lp+1);

					// run it!
					try
					{
						// run it!
						Process p1 = rt.exec(cmd);

						// start gobblers off to read stdout and stderr
						StreamGobbler errorGobbler = new StreamGobbler (p1.getErrorStream(), "");
						StreamGobbler outputGobbler = new StreamGobbler (p1.getInputStream(), "");
						errorGobbler.start();
						outputGobbler.start();
						pm.setProgress(lp+1);

						// wait for it to finish
						p1.waitFor();
					}
					catch (Exception e)
					{
						dvCore.logger.severe("Error running video overlay");
						// Any failure stops the remaining videos and skips the completion message.
						return;
					}
					pm.setProgress(lp+1);
				}

				pm.close();
				JOptionPane.showMessageDialog(parent,videos.size()+" videos created.", "Video Overlay", JOptionPane.INFORMATION_MESSAGE);
			}
		}.start();
	}
}
