import data.dataFile;
import data.dataFileList;
import data.eventList;
import data.videoFile;
import data.videoList;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ProgressMonitor;
import utils.dvCore;
import utils.prefs;

public class reportBuilder  extends JFrame implements ActionListener, WindowListener  {

	// Instance variables
	private String asset;
	private JTable table;
	private Vector<eventList> events;


	private void makeHighlightsVideo(){
		// Only the first event set is scanned for clip marks.
		eventList elist = events.elementAt(0);
		
		// Scan for start and end marks
		Vector<Date> times = new Vector<Date>();
		boolean pairError = false;
		for( int lp=0; lp<elist.events.size(); lp++){
			if( elist.item(lp).code.isVideo() ){
				String longName = elist.item(lp).code.longName();
				if( longName.contains("Clip start") ){
					// Marks must alternate, so starts sit at even indices and ends at odd ones. A
					// start arriving while the count is odd means the previous start had no end.
					if( times.size() % 2 == 1 )
						pairError = true;
					times.add(elist.item(lp).dateTime);
				}else if( longName.contains("Clip end") ){
					if( times.size() % 2 == 0 )
						pairError = true;
					times.add(elist.item(lp).dateTime);
				}
			}
		}
		
		// Check the marks are paired
		if( pairError ){
			JOptionPane.showMessageDialog(this,
				    "Video clip start/end events not paired correctly or out of order.",
				    "Pairing error",
				    JOptionPane.ERROR_MESSAGE);
			return;
		}else if( times.size() == 0 ){
			JOptionPane.showMessageDialog(this,
				    "No video clip start/end events found.",
				    "Pairing error",
				    JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Find the video for each mark and check it exists on disc
		Vector<videoFile> videos = new Vector<videoFile>();
		for( int lp=0; lp<times.size(); lp++){
			Date date = times.elementAt(lp);
			videoFile video = videoList.videos.findVideo(date,1,0,0);
			if( video == null ){
				JOptionPane.showMessageDialog(this,
					    "No video found for "+dvCore.niceDate(date)+" "+dvCore.niceTime(date),
					    "Video error",
					    JOptionPane.ERROR_MESSAGE);
				return;
			}
			videos.add(video);	
		}
		
		for( int lp=0; lp<videos.size(); lp++){
			File fl = new File(videos.elementAt(lp).getDir()+"/"+videos.elementAt(lp).getFilename());
			if(fl.exists() == false){
				JOptionPane.showMessageDialog(this,
					    "Video not found on disc "+videos.elementAt(lp).getDir()+"/"+videos.elementAt(lp).getFilename(),
					    "Video error",
					    JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		
		// Total duration of the clips in seconds
		int durationS = 0;
		for( int lp=0; lp<times.size()/2; lp++){
			Date time1 = times.elementAt(lp*2);
			Date time2 = times.elementAt(lp*2+1);
			// Each start/end pair adds whole seconds, with fractions truncated. For example,
			// 10:00:00 to 10:02:30 adds 150.
			durationS += (int)((time2.getTime() - time1.getTime()) / 1000);	
		}
		
		// Show the dialogue to save the video name and encoding type
		final String suffix = videos.elementAt(0).getFilename()
				.substring(videos.elementAt(0).getFilename().lastIndexOf(".") + 1);
		final reportVideoClips rvc = new reportVideoClips(times.size()/2, durationS, asset, suffix);
		rvc.setVisible(true);
		
		if( rvc.okPressed() == false )
			return;
		
		final boolean copyEncoding = rvc.copyEncoping();
		final boolean fastEncoding = rvc.fastEncoding();
		final boolean joinVideos = rvc.joinClips();
		
		// Clipping runs on its own thread so the frame is not blocked while videos are cut and
		// copied. Everything it uses is captured as final or effectively final locals.
		new Thread() {
			public void run() {
				
				String videoClips = "";
				String newVideoDir = rvc.getDir();
				// The progress range is the number of pairs plus one.
				ProgressMonitor pm = new ProgressMonitor(null, "Making videos", null, 0, times.size()/2+1);
				pm.setMillisToPopup(10);
				pm.setProgress(1);
				for( int lp=0; lp<times.size()/2; lp++){
					videoFile video1 = videos.elementAt(lp*2);
					videoFile video2 = videos.elementAt(lp*2+1);
					Date startDate = times.elementAt(lp*2);
					Date endDate = times.elementAt(lp*2+1);
					String vname = "clip_"+dvCore.getYYYYMMDD(startDate)+"_"+dvCore.getHHMMSS(startDate)+"."+suffix;
					// The clip path is built by plain concatenation, so newVideoDir must already
					// end with a separator.
					String clip = newVideoDir+vname;
					pm.setProgress(lp+1);
					// When start and end fall in the same file, a single clip is cut from it.
					if( video1.getFilename().equals(video2.getFilename()) ){
						// videoClips is the comma-separated list, in clip order, that joinVideos
						// later uses. The lp>0 check stops a leading comma.
						if( lp>0 ) videoClips += ",";
						videoClips += vname;
						videoList.makeVideoClip(video1, startDate, endDate, clip, copyEncoding, fastEncoding);
						pm.setProgress(lp);
						continue;
					}
					
					if( lp>0 ) videoClips += ",";
					videoClips += vname;
					pm.setProgress(lp+1);	
					// Copy the whole first video if the clip covers it from its start
					long duration = (endDate.getTime() - startDate.getTime()) / 1000;
					// A clip that starts within 2 s of the first video's start and lasts at least
					// that video's full duration (in seconds) is exported by copying the file
					// whole instead of being cut.
					if(!(Math.abs(startDate.getTime() - video1.getStartTime().getTime()) < 2000 && duration >= video1.getDuration())){
						videoList.makeVideoClip(video1, startDate, endDate, clip, copyEncoding, fastEncoding);
					}else{
						vname = "clip_"+dvCore.getYYYYMMDD(video1.getStartTime())+"_"+dvCore.getHHMMSS(video1.getStartTime())+"."+suffix;
						videoClips += ", "+vname;
						// Export the video as is
						pm.setProgress(lp+1);
						try{
							Files.copy(Paths.get(video1.getDir()+"/"+video1.getFilename()), Paths.get(newVideoDir+vname),
									StandardCopyOption.REPLACE_EXISTING);
						}catch(Exception e){
							dvCore.logger.severe("Error copying video "+video1.getFilename());
						}	
					}
					
					// Scan for videos inbetween the two other clips
					long end1 = video1.getStartTime().getTime() + (video1.getDuration()*1000);
					long start2 = video2.getStartTime().getTime();
					// Intermediate videos are looked for only when the gap exceeds 10 minutes
					// (600000 ms). The search window is narrowed by one minute at each end, so a
					// 15-minute gap searches the middle 13 minutes.
					if( start2 - end1 > 60000*10 ){
						videoFile[] vids = videoList.videos.getVideosByTime(end1 + 60000, start2 - 60000);
						if( vids != null){
							for(int vlp=0; vlp<vids.length; vlp++){
								try{
									vname = "clip_"+dvCore.getYYYYMMDD(vids[vlp].getStartTime())+"_"+dvCore.getHHMMSS(vids[vlp].getStartTime())+"."+suffix;
									videoClips += ", "+vname;
									pm.setProgress(lp+1);
									Files.copy(Paths.get(vids[vlp].getDir()+"/"+vids[vlp].getFilename()), Paths.get(newVideoDir+vname),
												StandardCopyOption.REPLACE_EXISTING);
								}catch(Exception e){
									dvCore.logger.severe("Error copying video "+vids[vlp].getFilename());
								}
							}
						}
					}
					
					vname = "clip_"+dvCore.getYYYYMMDD(video2.getStartTime())+"_"+dvCore.getHHMMSS(video2.getStartTime())+"."+suffix;
					clip = newVideoDir+vname;
					// Use the start time of the second video, not the start of the event
					videoClips += ","+vname;
					// The second part runs from the start of video2, because the event's start
					// lies in video1.
					videoList.makeVideoClip(video2, video2.getStartTime(), endDate, clip, copyEncoding, fastEncoding);
					pm.setProgress(lp);
				}
				
				boolean ok = true;
				if( joinVideos ){
					String videoStr = rvc.getVideoName();
					// A name without a video extension gets ".MP4" appended.
					if( dvCore.isVideoFile(videoStr) == false )
						videoStr += ".MP4";
					ok = videoList.joinVideos(newVideoDir, newVideoDir+videoStr, videoClips);
				}
				
				pm.close();
				if(ok)
					JOptionPane.showMessageDialog(null, "Made videos.", "Video", JOptionPane.INFORMATION_MESSAGE);
				else
					JOptionPane.showMessageDialog(null, "Error making videos.", "Video",
								JOptionPane.ERROR_MESSAGE);
			}
		}.start();	
	}
	
	private void grabStills(){
		String path = dvCore.getDirectory(asset, dvCore.filetypes.REPORT, 2022, null, true);
		final int numRows = table.getRowCount();
		int dateCol = findColumn("Date");
		// If the table has no Date column, the Time column is used instead.
		if( dateCol == -1)
			dateCol = findColumn("Time");
		
		if (numRows > 50) {
			int reply = JOptionPane.showConfirmDialog(this, "This will grab " + numRows + " images, continue?",
					"DataVerse Export", JOptionPane.YES_NO_OPTION);
			if (reply == JOptionPane.NO_OPTION)
				return;
		}
		
		if( dateCol == -1 ){
			JOptionPane.showMessageDialog(this, "Date or time column must be in table for this to work.", 
							"DataVerse", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		// The last used report directory overrides the default path.
		if (prefs.lastReportPath != null) {
			path = prefs.lastReportPath;
		}

		JFileChooser jfc = new JFileChooser(path);
		jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		jfc.setDialogTitle("Output directory for JPEG video grabs");
		if (prefs.lastReportPath != null) {
			File dir = new File(path);
			jfc.setCurrentDirectory(dir);
		}

		int retVal = jfc.showSaveDialog(this);
		if (retVal != JFileChooser.APPROVE_OPTION)
			return;

		File dir = jfc.getSelectedFile();
		prefs.lastReportPath = dir.getAbsolutePath();
		prefs.savePreferences();
		
		final int dtCol = dateCol;
		final int kpCol = findColumn("KP");
		final String pth = dir.getAbsolutePath();
		
		new Thread() {
			 public void run() {
				int created = 0;
				ProgressMonitor pm = new ProgressMonitor(null, "Capturing stills", null, 0, numRows);
				pm.setMillisToPopup(50);
				try {
					for( int lp=0; lp<numRows; lp++){
						// The chosen column must hold Date objects. Any other value throws, and
						// the catch ends the whole run.
						Date date = (Date)table.getValueAt(lp, dtCol);
						videoFile vidCentre = videoList.videos.findVideo(date,1,0,0);
						if( vidCentre != null ){
							// The offset into the video is in whole seconds, truncated.
							int timeOffset = (int)((long)(date.getTime() - vidCentre.getStartTime().getTime()) / 1000);
							Image videoImg = getVideoGrab(vidCentre.getDir(),vidCentre.getFilename(),timeOffset);
							if( videoImg != null ){
								// Slashes and colons are stripped so the date and time can be used
								// in a file name.
								String outFile = pth +"/"+ dvCore.niceDate(date).replace("/","") +"_"+ dvCore.niceTime(date).replace(":","");
								if( kpCol != -1 )
									outFile += "_KP" + table.getValueAt(lp,kpCol);
								outFile += ".jpg";
								File fl = new File(outFile);
							    // The cast requires getVideoGrab to return a BufferedImage.
							    ImageIO.write((BufferedImage) videoImg, "jpg", fl);
							    created++;
							}
						}
						pm.setProgress(lp);
					}
				} catch (Exception e){
					pm.close();
					JOptionPane.showMessageDialog(null, "Error creating video grabs.", "DataVerse", JOptionPane.ERROR_MESSAGE);
					return;
				}

				pm.close();
				JOptionPane.showMessageDialog(null, created+" video grabs created out of "+numRows, "DataVerse", JOptionPane.INFORMATION_MESSAGE);
			 }
		}.start();
	}


	private void createStatistics(String filename) {

		NumberFormat form = NumberFormat.getInstance();
		// Grouping is disabled so thousands separators do not appear in the comma-separated
		// output. Numbers always show two decimals, for example 1234.5 gives "1234.50".
		form.setGroupingUsed(false);
		form.setMinimumFractionDigits(2);
		form.setMaximumFractionDigits(2);

		try {
			FileWriter fw = new FileWriter(new File(filename));

			fw.write("Statistics Report\n\n");
			fw.write("Event file, Description, Survey Length, Sections, Exposed%, Spans, Anomalies\n");
			for( int set=0; set<events.size(); set++){
				eventList elist = events.get(set);
				elist.computeStatistics();
				
				int numAnoms = elist.getNumAnoms();
				int numSections = elist.getSurveySections() ;
				int numSpans = elist.getNumSpans();
				double exposeLength = elist.getExposureLength();
				double surveyLength = elist.getSurveyLength();
				// A zero survey length is replaced by 0.01 to avoid dividing by zero in the
				// Exposed% column.
				if( surveyLength == 0.0 ) surveyLength = 0.01;
				
				dataFile pipe = dataFileList.files.findFile(elist.getFilename(), -1, false);
				String desc = "";
				if( pipe != null )
					desc = pipe.description;
				fw.write(elist.getFilename()+", "+desc+", "+form.format(surveyLength)+", ");
				fw.write(numSections+", "+form.format(100.0*exposeLength/surveyLength)+", ");
				fw.write(numSpans+", "+numAnoms+"\n");
		
			}

			fw.close();
			JOptionPane.showMessageDialog(null, "Report succesful", "DataVerse", JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception e) {
			dvCore.logger.severe("Error saving statistics "+filename);
			JOptionPane.showMessageDialog(null, "Error saving file", "DataVerse", JOptionPane.ERROR_MESSAGE);
		}

		setVisible(false);
		setVisible(true);

	}

	private void createScriptRTF(int index, String templateName, String filename) {

		File fl;
		long size;
		String template = "";
		// The template is read in chunks of up to 256000 characters.
		char[] cbuf = new char[256000];

		try {
			fl = new File(templateName);
			size = fl.length();
			// Templates over about 10 MB ask for confirmation, and Cancel abandons the report.
			if (size > 10500000L) {
				int retVal = JOptionPane.showConfirmDialog(null,
						"Template is over 10Mb, this may slow things down. continue?", "DataVerse",
						JOptionPane.OK_CANCEL_OPTION);
				if (retVal == JOptionPane.CANCEL_OPTION)
					return;
			}
		} catch (Exception e) {
			dvCore.logger.severe("Error reading "+templateName);
			JOptionPane.showMessageDialog(null, "Error reading "+templateName, "Script Report Writer", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try{
			int numRead;
			FileReader fr = new FileReader(templateName);
			BufferedReader is = new BufferedReader(fr);
			
			// Read in the template
			do{
				// read returns -1 at end of stream, which ends the loop.
				numRead = is.read(cbuf);
				if( numRead > 0){
					template += new String(cbuf, 0, numRead);
				}
			}while( numRead > 0 );
			is.close();
		}catch (Exception e){
			dvCore.logger.severe("Error reading "+templateName);
			JOptionPane.showMessageDialog(null, "Error reading "+templateName, "Script Report Writer", JOptionPane.ERROR_MESSAGE);
			return;
		}

		try {
			
			// The output file is created or truncated before parsing starts. If parseReportLexicon
			// returns null, the file is left empty.
			FileWriter fw = new FileWriter(new File(filename));
			
			eventList evt = getEventSet(index);
			evt.computeStatistics();
			template = parseReportLexicon(template,evt,true);
			if( template != null ) fw.write(template);
			
			fw.close();
		} catch (Exception e) {
			dvCore.logger.warning("Error writing report, is it open in another programme?");
			JOptionPane.showMessageDialog(null, "Error writing report, is it open in another programme?", "Script Report Writer", JOptionPane.ERROR_MESSAGE);
			setVisible(false);
			setVisible(true);
		}

		
	}

}
