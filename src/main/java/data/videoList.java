package data;

import java.awt.Component;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.ProgressMonitor;

import utils.StreamGobbler;
import utils.dvCore;

/**
 * Holds one asset's videos, imports them from folders, properties.ini lists or chosen files, and
 * writes GPS tracks as event files.
 */
public class videoList
{
	private String asset; //  The directory for videos, events and other overlay data.
	private Vector<videoFile> videoVec = null;
	private Vector<String> newEventFiles = null;
	private Vector<String> eventErrors = null;
	private int initialVideos = 0;
	private int badDates = 0;
	private static boolean gpsDataFound = false;
	
	public class videoInfo	// Used to return all the information parsed with the ffprobe utility
	{
		public Date creationDate = null; // a parsed variable in ffprobe output
		public int gpmdStream = -1;		// The stream number for the GoPro GPMD raw data stream. -1 if not found
		public int duration = -1;		// Duration in whole seconds.
	} // videoInfo
	
	public static videoList videos = null;
	
	public videoList(String asst)
	{
		asset = asst;
		videoVec = new Vector<videoFile>();
	} // constructor
	
	/**
	 * Resets the counters and list but leaves eventErrors and newEventFiles.
	 */
	public void clear()
	{ 
		this.initialVideos = 0;
		this.badDates = 0;
		if(videoVec != null) videoVec.clear(); 
	} // clear
	
	public static boolean gpsFound()
	{
		return (videoList.gpsDataFound);
	}
	
	/****************************************************************************
	*  Import a folders of videos, keeping a track of where the video files came
	*  from. We look for all videos files and use the filename suffix to match
	*  the camera. Then associate with properties.ini for timezone and duration.
	*****************************************************************************/
	
	public String importHierarchy(String asset, String topDir, JTextField vidsFoundTxt, String portIdStr, String centreIdStr, 
			String starbIdStr, String blueStr,
			boolean importEvents, eventList.ftype saveType, boolean extractNav, String clutName, boolean topLevel,
			int channelID, int geoDatum, Runtime rt)
	{
		File fileDir = new File(topDir);
		String dirList[] = fileDir.list();
		boolean parsedProperties = false;
		boolean validTime;
		int defaultYear = 1970; // year to use where no timestamp is available
		// lastEventList is local to each recursive call, so GPS tracks are only joined between
		// files in the same directory.
		eventList lastEventList = null;
		videoInfo info = null;
		
		// Only the outermost call resets shared state. Recursive calls pass topLevel false and add
		// to the same newEventFiles, eventErrors and videoVec.
		if(topLevel && importEvents)
		{
			gpsDataFound = false;
			this.newEventFiles = new Vector<String>();	// keep track of any new event files we've created
		}
		
		if(topLevel) 
		{
			// initialVideos marks the start of this import, so the "Added n videos" count leaves
			// out videos already loaded.
			initialVideos = videoVec.size();
			eventErrors = new Vector<String>();
			
			// Create the "unmatched videos" log file
			try
			{
				// The unmatched-video log is recreated empty once per top-level import, and lines
				// below append to it.
				File uv = new File(dvCore.codebase + "system/unmatched_video.log");
				if(uv.exists()) uv.delete();
				uv.createNewFile();
			}
			catch(Exception e) {}
		}
		
		// This return comes after the log reset, so even an unreadable directory empties the log.
		if(dirList == null) return("Error: null directory list");
		
		// Subdirectories are recursed into in listing order. Plain files are checked for
		// properties.ini and event csv files here, and videos are scanned in a second pass.
		for(int lp = 0; lp < dirList.length; lp++) 
		{
			try
			{
				File fl = new File(topDir + "/" + dirList[lp]);
				if(fl.isDirectory()) importHierarchy(asset, topDir + "/" + dirList[lp], vidsFoundTxt, portIdStr, centreIdStr, starbIdStr, blueStr,
									importEvents, saveType, extractNav, clutName, false, channelID, geoDatum, rt);
				else
				{
					/*************************************************************************
					*  Do a check on the properties.ini files so that the duration and time offset
					*  can be used for later processing:
					*************************************************************************/
					
					if(dirList[lp].toLowerCase().contains("properties.ini"))
						parsedProperties = parsePropertiesFile(topDir, portIdStr, centreIdStr, starbIdStr, blueStr, 
								defaultYear, channelID);
							
					// Every plain file is offered to importVisualSoftEvents, which only acts on
					// events, xp and track csv names.
					if(importEvents) importVisualSoftEvents(topDir, dirList[lp]);
				} // else
				
				
			}
			catch(Exception e) {}	
		} // recursive for loop
		
		// Now import the videos, if we were pointed at a directory AFTER validating the hierarchy.
			
		if(!parsedProperties) 
		{
			// Runs only when no properties.ini in this directory reported videos, because
			// parsePropertiesFile has already added those. If several files match, the last result
			// decides.
			for(int lp = 0; lp < dirList.length; lp++) 
			{
				
				if(dvCore.isVideoFile(dirList[lp]))
				{
					Date videoDate = dvCore.guessDateFormat(topDir, dirList[lp], 0);
					validTime = true;
					
					// A result of midnight on 1 January is treated as no usable timestamp.
					if((videoDate.getMonth() == 0) && (videoDate.getDate() == 1) && 
							(videoDate.getHours() == 0) && (videoDate.getMinutes() == 0))
					{
						try
						{
							File uv = new File(dvCore.codebase + "system/unmatched_video.log");
							FileWriter fw = new FileWriter(uv, true);
							fw.write(topDir + "/" + dirList[lp] + "\n");
							fw.close();
						}
						catch(Exception e) {}
						if(!extractNav) eventErrors.add("bad title " + topDir + "/" + dirList[lp]);	 // no event log, so no need to worry
						validTime = false;
					}
					String nameStr = dirList[lp].substring(0, dirList[lp].indexOf("."));
					int camera = 1;
					// Suffix tests run blue first, then port, then starboard. Anything else is the
					// centre camera (1).
					if(nameStr.endsWith(blueStr)) camera = 3;
					else if(nameStr.endsWith(portIdStr)) camera = 0;
					else if(nameStr.endsWith(starbIdStr)) camera = 2;
					
					String desc = getVSfilename(topDir);
					// 900 is the default duration in seconds (findVideo scales durations by 1000
					// to ms), i.e. 15 minutes, kept unless ffprobe supplies one.
					videoFile video = new videoFile(topDir, dirList[lp], 0, camera, 900, desc, null, channelID);
					
					/**********************************************************************
					* Find the duration, if we're extracting lower quality geo-coding:
					**********************************************************************/
					
					if((video.getStartTime().getYear() < 100) || extractNav)
					{
						// ffprobe runs when the start year is before 2000 (getYear counts from
						// 1900) or when navigation is extracted.
						info = findDuration(rt, video);
						if(info.duration > 0) video.setDuration(info.duration);
						if(info.creationDate != null)
						{
							video.setStartTime(info.creationDate);
							videoDate = info.creationDate;
						}
					} // extract durations
					
					/***********************************************************************
					*  Now we process geo-positions. If the import video list was actually a
					*  single video file, we can ask ffmpeg to dump the gps raw data into a 
					*  file we can read with the eventList class. We can also save this data as
					*  a .lfs file in the events directory for use as backup:
					***********************************************************************/
					
					if(extractNav)
					{
						eventList elist = null;
						// Non-MP4 files go straight to exiftool. MP4s use the GPMD stream when
						// ffprobe found one and fall back to exiftool otherwise.
						if(!video.getFilename().toLowerCase().endsWith(".mp4"))
						{
							elist = extractExifGPS(rt, video, geoDatum, ((video.getStartTime().getYear())+1900));
						}
						else 
						{
							boolean gpsOK = false;
							
							if(info.gpmdStream >= 0)		// GoPro file almost certainly
							{
								// gpsOK means a GPMD stream exists, not that extraction worked, so
								// a failed dump leaves elist null with no exiftool attempt.
								gpsOK = true;
								if(extractGoProGPS(rt, video, info.gpmdStream))
								{
									String evName = video.getFilename();
									evName = evName.substring(0, evName.lastIndexOf("."));
									evName = evName + ".lfs";
									elist = new eventList();
									elist.setFilename(evName);
									videoDate = elist.loadGoProNav(dvCore.codebase+"system/gps-data.bin", 5, geoDatum);
									// Only a video without a valid timestamp takes its start time
									// from the GPS track.
									if(!validTime) video.setStartTime(videoDate);
								} // succesfully created GoPro temp nav file
							} // GoPro GPMD stream is found in ffprobe parsing
							
							if(!gpsOK) 
							{
								elist = extractExifGPS(rt, video, geoDatum, ((video.getStartTime().getYear())+1900));
							}
						} // MP4 file
						
						
						/******************************************************************
						*  Now we have a temporary eventList parsed with the GoPro GPMD data.
						*  Let's save it off in the events directory for future use:
						******************************************************************/
						
						if(elist != null) 
						{
							elist.setDirectory(dvCore.getDirectory(asset, dvCore.filetypes.EVENT, elist.getYear(), "", true));

							if(elist.events.size() > 0)
							{
								long diff = video.getStartTime().getTime() - elist.item(0).dateTime.getTime();	
								// If the video start and first fix differ by more than 5 minutes
								// (300000 ms), every fix is shifted by the whole difference. For
								// example, a 2 h gap moves all fixes by 7200000 ms. This is
								// skipped when videoDate is in 1970, the default year.
								if(Math.abs(diff) > (5*60*1000) && ((videoDate.getYear()) != 70))
								{
									long timeZone = diff;
									for(int lpe =0; lpe < elist.events.size(); lpe++)
									{
										elist.item(lpe).dateTime = new Date(elist.item(lpe).dateTime.getTime() + timeZone);
									}
								} // apply time offset
								
								/*********************************************************************
								* Before saving the file, let's check if it's contiguous with the last eventList,
								* and if so, we'll amend the end of that and save again instead:
								*********************************************************************/
								
								boolean continuing = false;
								
								if(lastEventList != null) // got one from a previous event in this directory tree
								{
									// The new track continues the previous one only if it starts 1
									// ms to 60 s after the previous list's last fix.
									long tDiff = elist.item(0).dateTime.getTime() - 
											lastEventList.item(lastEventList.events.size() - 1).dateTime.getTime();
									if((tDiff < 60000) && (tDiff > 0)) continuing = true;
								} // test for new eventFile being contiguous
								
								if(continuing)
								{
									float firstKP = lastEventList.item(lastEventList.events.size() -1).kp;
									double de = elist.item(0).e - lastEventList.item(lastEventList.events.size() -1).e;
									double dn = elist.item(0).n - lastEventList.item(lastEventList.events.size() -1).n;
									// The new list's KPs continue from the old list's last KP plus
									// the gap to the first new fix. With last KP 2.5 and a 30/40
									// e/n gap, 2.55 is added to each new KP.
									firstKP += Math.sqrt((de*de)+(dn*dn)) / 1000;
									for(int elp = 0; elp < elist.events.size(); elp++)
										elist.item(elp).kp += firstKP;
									// The merged list is saved under the earlier file's name, and
									// the new list is not saved on its own.
									lastEventList.append(elist);
									lastEventList.save();
								}
								else
								{
									elist.save();  
									lastEventList = elist;	 // so we can test against the next file
								}
							} // elist got some events and should be saved
						} // created a GoPro temp eventList
					} // extract GPS information
					
					
					addItem(video);
					if(vidsFoundTxt != null) vidsFoundTxt.setText("" + videoVec.size());
				} // video file found
			} // for loop			
		} // if !parsedProperties
		
		int newVids = videoVec.size() - initialVideos;
		String retStr = "Added " + newVids + " videos";
		
		if(vidsFoundTxt != null) vidsFoundTxt.setText("" + videoVec.size());
					
		if(topLevel && importEvents)
		{
			// VisualSoft output keeps the catenated csv as it is. Other formats are reloaded,
			// code-mapped and rewritten.
			if(saveType != eventList.ftype.VisualSoft)
			{
				/*****************************************************************************
				*  Now check for any newly created event files, and if so, resave them in the
				*  requested format. Each event code is cross referenced through the clut, with
				*  unmatched codes set to 0 (the empty code).
				*****************************************************************************/
				
				if(clutName != null) 
				{
					// This replaces the shared static table for everything that uses it later.
					clut.clutTable = new clut();
					clut.clutTable.load(clutName);
				} // got a new CLUT file
				
				// In this path gpsDataFound is set only here, and only when new event files were
				// created.
				if(newEventFiles.size() != 0) gpsDataFound = true;				
				for(int lp = 0; lp < newEventFiles.size(); lp++)
				{
					eventList elist = new eventList(asset, newEventFiles.elementAt(lp));
					if(clutName != null) 
					{
						for(int elp = 0; elp < elist.events.size(); elp++)
						{
							event evt = elist.item(elp);
							ecode code = clut.clutTable.reverseLookup(evt.code);
							if(code == null)
							{
								String errStr = elist.getFilename() + " bad event code lookup : " + 
										evt.code.getPri() + " " + evt.code.getSec() + " " + evt.code.getTer() +
										" at KP " + evt.kp;
								dvCore.logger.severe(errStr);
								eventErrors.add(errStr);
								evt.code = eCodes.getCode(0);  // set as unknown code
							}
							else evt.code = code;
						} // for loop
					} // looking up event code for each event
					elist.setFileType(saveType);
					if(saveType == eventList.ftype.IBIS)
					{
						File delfl = new File(elist.getDirectory() + elist.getFilename());
						delfl.delete();
						// The old file is deleted before the rename, so only the converted copy
						// remains: name_19.dat becomes name_19.011.
						elist.setFilename(elist.getFilename().substring(0, elist.getFilename().length()-3) + "011");
					}
					if(saveType == eventList.ftype.Sitras)
					{
						File delfl = new File(elist.getDirectory() + elist.getFilename());
						delfl.delete();
						// Same rename for Sitras: name_19.dat becomes name_19.obs.
						elist.setFilename(elist.getFilename().substring(0, elist.getFilename().length()-3) + "obs");
					}
					elist.save();
				} // for loop
			} // this is not a visualsoft save, so code must be remapped
			retStr += " and " + newEventFiles.size() + " new event files";
			newEventFiles.clear();	// get ready for the next one
		} // got a new list of CSV files newly created in dvSOFT format
			
		return(retStr);
	} // importHierarchy
	
	public String importVideoList(final String asset, final boolean extractNav, final int geoDatum, 
			final String forceCamera, final File[] videoNames, final Component parent)
	{
		final Runtime rt = Runtime.getRuntime();
		eventList lastEventList = null;
		videoInfo info = null;
		int vids = 0;
		
		// The range is 0 to 1+n. Progress starts at 1 and reaches n on the last file.
		ProgressMonitor pm = new ProgressMonitor(parent, "Parsing videos", null, 0, 1 + videoNames.length);
		pm.setMillisToPopup(1);
		pm.setProgress(1);
		
		videoList.gpsDataFound = false;
		newEventFiles = new Vector<String>();
		initialVideos = videoVec.size();
		eventErrors = new Vector<String>();
		
		/***********************************************************************************
		* List of files to process is now supplied. Loop through them, generating video
		* files and geo-tracks:
		***********************************************************************************/
		
		for(int lp = 0; lp < videoNames.length; lp++) 
		{
			int camera = 1;
			pm.setProgress(lp+1);
				
			// forceCamera must be non-null. Any value other than left, right or rear keeps the
			// centre camera.
			if(forceCamera.equals("left")) camera = 0;
			else if(forceCamera.equals("right")) camera = 2;
			else if(forceCamera.equals("rear")) camera = 3;	 // default to centre camera, so no need to test for this
				
			// The description is the last folder name, split on either separator, so /dives/Dive 3
			// gives "Dive 3".
			String desc = videoNames[lp].getParent();
			int posn = desc.lastIndexOf("/");
			if(posn == -1) posn = desc.lastIndexOf("\\");
			desc = desc.substring(posn+1); // to remove path information
				
			videoFile video = new videoFile(videoNames[lp].getParent(), videoNames[lp].getName(), 
												0, camera, 900, desc, null, 0);
			vids++;
				
			
			/**********************************************************************
			* Find the duration, if we're extracting lower quality geo-coding:
			**********************************************************************/
				
			if(extractNav)
			{
				info = findDuration(rt, video);
				if(info.duration > 0) video.setDuration(info.duration);
				if(info.creationDate != null) video.setStartTime(info.creationDate);
				
				/***********************************************************************
				*  Now we process geo-positions. If the import video list was actually a
				*  single video file, we can ask ffmpeg to dump the gps raw data into a 
				*  file we can read with the eventList class. We can also save this data as
				*  a .lfs file in the events directory for use as backup:
				***********************************************************************/
				
				eventList elist = null;
				if(!video.getFilename().toLowerCase().endsWith(".mp4"))
				{
					elist = extractExifGPS(rt, video, geoDatum, ((video.getStartTime().getYear())+1900));
				}
				else 
				{
					boolean gpsOK = false;
					if(info.gpmdStream >= 0)		// GoPro file almost certainly
					{
						gpsOK = true;
							
						if(extractGoProGPS(rt, video, info.gpmdStream))
						{
							String evName = video.getFilename();
							evName = evName.substring(0, evName.lastIndexOf("."));
							evName = evName + ".lfs";
							elist = new eventList();
							elist.setFilename(evName);
							elist.loadGoProNav(dvCore.codebase+"system/gps-data.bin", 5, geoDatum);
						} // succesfully created GoPro temp nav file
					} // GoPro GPMD stream is found in ffprobe parsing
						
					if(!gpsOK) 
					{
						elist = extractExifGPS(rt, video, geoDatum, ((video.getStartTime().getYear())+1900));
					}
				} // MP4 file
					
					
					/******************************************************************
					*  Now we have a temporary eventList parsed with the GoPro GPMD data.
					*  Let's save it off in the events directory for future use:
					******************************************************************/
				
				if(elist != null) 
				{
					// This is set for any extracted list, even one with no events.
					gpsDataFound = true;
				
					if(elist.events.size() > 0)
					{
						elist.setDirectory(dvCore.getDirectory(asset, dvCore.filetypes.EVENT, elist.getYear(), "", true));
					
  					/***************************************************************************
						*  Since we've already loaded it, we might as well apply the DST offset - 
						*  not worrying about leap seconds.
						***************************************************************************/
							
						long diff = video.getStartTime().getTime() - elist.item(0).dateTime.getTime();	
						if(Math.abs(diff) > (5*60*1000) && ((video.getStartTime().getYear()) != 70))
						{
							long timeZone = diff;
							for(int lpe =0; lpe < elist.events.size(); lpe++)
							{
								elist.item(lpe).dateTime = new Date(elist.item(lpe).dateTime.getTime() + timeZone);
							}
						} // apply time offset
							
						/*********************************************************************
						* Before saving the file, let's check if it's contiguous with the last eventList,
						* and if so, we'll amend the end of that and save again instead:
						*********************************************************************/
							
						boolean continuing = false;
							
						// Here lastEventList spans all files in videoNames, in the given order.
						if(lastEventList != null) // got one from a previous event in this directory tree
						{
							long tDiff = elist.item(0).dateTime.getTime() - 
									lastEventList.item(lastEventList.events.size() - 1).dateTime.getTime();
							// Unlike importHierarchy, a start up to 10 ms before the previous
							// list's end still counts as continuing.
							if((tDiff < 60000) && (tDiff > -10)) continuing = true;
						} // test for new eventFile being contiguous
							
						if(continuing)
						{
							float firstKP = lastEventList.item(lastEventList.events.size() -1).kp;
							double de = elist.item(0).e - lastEventList.item(lastEventList.events.size() -1).e;
							double dn = elist.item(0).n - lastEventList.item(lastEventList.events.size() -1).n;
							firstKP += Math.sqrt((de*de)+(dn*dn)) / 1000;
							for(int elp = 0; elp < elist.events.size(); elp++)
								elist.item(elp).kp += firstKP;
							lastEventList.append(elist);
							lastEventList.save();
						}
						else
						{
							elist.save();  
							lastEventList = elist;	 // so we can test against the next file
						}
					} // elist got some events and should be saved
				} // created a GoPro temp eventList
			} // extract GPS information
					
			addItem(video);
		} // loop through videoNames	
			
		pm.close();
		String retStr = "Found " + vids + " videos";
		return(retStr);
	} // importVideoList
	
	/*************************************************************
	*  Extract GPS data for GoPro videos, called early in
	*  the process when we still want to find start time and duration.
	*  Returns false if gps-data file can't be created. Results in
	*  gps-data.bin file.
	 * @param gpmdStream index of the GoPro GPMD stream to copy out
	*************************************************************/
	
	private boolean extractGoProGPS(Runtime rt, videoFile video, int gpmdStream)
	{
		String path = dvCore.codebase+"system/ffmpeg.exe";
		if(dvCore.isMacOS) path = dvCore.macCodebase +  "Helpers/ffmpeg";
		dvCore.logger.fine("ffmpeg path = " + path);
		
		// -map 0:N selects the GPMD stream, and -codec copy with -f rawvideo writes its bytes
		// unchanged to gps-data.bin. That path is later passed to loadGoProNav.
		String[] cmd = {	path, "-i", video.getDir() + "/" + video.getFilename(),
							"-codec","copy","-map",("0:"+gpmdStream),"-f","rawvideo", 
							dvCore.codebase+"system/gps-data.bin"} ;
		try
		{
			File fl = new File(path);
			if(!fl.exists())
			{
				dvCore.logger.severe("Error: can't find " + path);
				return(false);
			}
			
			fl = new File(dvCore.codebase+ "system/gps-data.bin");
			// Deleting the old dump first means a non-empty file afterwards can only come from
			// this run.
			if(fl.exists()) fl.delete();
			
			String line;						
			Process p1 = rt.exec(cmd);
			BufferedReader in = new BufferedReader(new InputStreamReader(p1.getErrorStream()));
			
			while((line = in.readLine()) != null) System.out.println(line);  // HAVE TO RUN THIS OR ITS BLOCKED
			p1.waitFor();
			
			fl = new File(dvCore.codebase+ "system/gps-data.bin");
			// Success is judged only by a non-empty output file, not by ffmpeg's exit code.
			if(fl.length() > 0) return(true);
			else return(false);
		}
		catch(Exception e)
		{
			dvCore.logger.severe("Error creating GoPro GPMD temp file");
		}
		return(false);
	} // extractGoProGPS
	
	/**********************************************************************************
	* Extract exif gps data, and create and event list. Returns null if unsuccessful.
	**********************************************************************************/
	
	private eventList extractExifGPS(Runtime rt, videoFile video, int geoDatum, int year) 
	{
		String path = dvCore.codebase+"system/exiftool.exe";
		if(dvCore.isMacOS) path = dvCore.macCodebase +  "Resources/exiftool";
		dvCore.logger.fine("exiftool path = " + path);
		
		String[] cmd = new String[3];
		
		cmd[0] = path;
		cmd[1] = "-ee";
		cmd[2] = video.getDir() + "/" + video.getFilename();
		
		try
		{
			File fl = new File(path);
			if(!fl.exists())
			{
				dvCore.logger.severe("Error: can't find " + path);
				return(null);
			}
			
			Date startTime = null;
			
			String evName = video.getFilename();
			evName = evName.substring(0, evName.lastIndexOf("."));
			// The name is the video stem plus year-2000: clip01.mp4 in 2019 becomes clip01_19.lfs.
			evName = evName + "_" + (year-2000)+ ".lfs";
			eventList elist = new eventList();
			elist.setFilename(evName);
			
			event lastEvt = null;
			event evt = new event();
			ecode navCode = eCodes.getCode(0);
			ecode videoStartCode = eCodes.getCode("13", "1", "-1");
			ecode videoEndCode = eCodes.getCode("13", "2", "-1");
			String line;						
			Process p1 = rt.exec(cmd);
			BufferedReader in = new BufferedReader(new InputStreamReader(p1.getInputStream()));

			while((line = in.readLine()) != null)
			{
				if(line.startsWith("GPS"))
				{
					// Values are read at fixed columns from 34. "2019:05:04 10:11:12" there gives
					// year 34-38, month 39-41, day 42-44, hour 45-47, minute 48-50 and second
					// 51-53. A parse failure leaves evt.dateTime as the new event set it.
					if(line.startsWith("GPS Date/Time"))
					{
						evt = new event();
						evt.code = navCode;
						
						try
						{
							Integer I = new Integer(line.substring(34, 38)); // need check for 4digit write to not crash
							int yy = I.intValue();
							I = new Integer(line.substring(39, 41));
							int mnth = I.intValue();
							I = new Integer(line.substring(42, 44));
							int day = I.intValue();
							I = new Integer(line.substring(45, 47));
							int hh = I.intValue();
							I = new Integer(line.substring(48, 50));
							int mm = I.intValue();
							I = new Integer(line.substring(51, 53));
							int ss = I.intValue();
							// Date takes years since 1900 and zero-based months, hence yy-1900 and
							// mnth-1.
							evt.dateTime = new Date(yy-1900, mnth-1, day, hh, mm, ss);

						}
						catch(Exception e) {}
					} // line has GPS data time
					else if(line.startsWith("GPS Latitude")) 
						evt.latitude = latLongStr(line.substring(34));
					else if(line.startsWith("GPS Altitude")) 
					{
						try
						{
							String str = line.substring(34).replace("m","");
							Float f = new Float(str.trim());
							evt.bathy = f;
						}
						catch(Exception e) {}
					} 
					else if(line.startsWith("GPS Longitude")) 
					{
						// A sample is committed only when its Longitude line arrives, so that
						// sample's Date/Time, Latitude and Altitude must come before it.
						evt.longitude = latLongStr(line.substring(34));
						
						/*******************************************************************
						*  All GPS position parsed, so save it to the eventList array:
						*******************************************************************/
						
						if((evt.latitude != 0) && (evt.longitude != 0) && (evt.dateTime.getYear() > 100))
						{
							elist.events.add(evt);
							// Geodesy is set once, on the first kept fix, before its computeEN.
							if(lastEvt == null) elist.setGeodesy(geoDatum);
							elist.computeEN(evt);
							if(lastEvt != null)
							{
								// KP accumulates the straight-line e/n step divided by 1000. A 30
								// by 40 step adds 0.05.
								evt.kp = lastEvt.kp + (float)(Math.sqrt(((evt.e - lastEvt.e) * (evt.e - lastEvt.e)) +
										((evt.n - lastEvt.n) * (evt.n - lastEvt.n))) / 1000.0);
							}
							lastEvt = evt;
						} // all four elements of a GPS position found
					} // got all the GPS position information
				} // GPS-related data
				else if((startTime == null) && line.startsWith("Create Date"))
				{
					try
					{
						Integer I = new Integer(line.substring(34, 38)); // need check for 4digit write to not crash
						int yy = I.intValue();
						I = new Integer(line.substring(39, 41));
						int mnth = I.intValue();
						I = new Integer(line.substring(42, 44));
						int day = I.intValue();
						I = new Integer(line.substring(45, 47));
						int hh = I.intValue();
						I = new Integer(line.substring(48, 50));
						int mm = I.intValue();
						I = new Integer(line.substring(51, 53));
						int ss = I.intValue();
						startTime = new Date(yy-1900, mnth-1, day, hh, mm, ss);

					}
					catch(Exception e) {}
				} // video start time found
			} // process all fields
			
			p1.waitFor();
			
			/***********************************************************************
			* We've got the position information, but we need the video start time
			* to find out if the times are local may need to be corrected either for
			* DST or for a different time zone.
			***********************************************************************/
			
			if(elist.events.size() > 0)
			{
				/***********************************************************************
				*  We first reduce the number of events with a KP filter to approximately
				*  3km:
				***********************************************************************/
 
				double offset = (startTime == null) ? 0.0 : (startTime.getTime() - elist.item(0).dateTime.getTime()) / 1000.0;
				// Rounds the video-to-GPS offset to whole hours with a quarter-hour bias. For
				// example, 10200 s (2 h 50 min) gives 2.83 + 0.25, which becomes 3 hours.
				int hrOffset = (int)Math.floor((offset / 3600.0) + 0.25);
				// The year is taken from the first fix before filtering.
				elist.setYear((elist.item(0).dateTime.getYear()) + 1900);
				elist.filterNthKP(3.0);
				// The start and end codes are set after filtering, so they land on the first and
				// last kept events.
				elist.item(0).code = videoStartCode;
				elist.item(0).comments = "Start of video";
				elist.item(elist.events.size()-1).code = videoEndCode;
				elist.item(elist.events.size()-1).comments = "End of video";
				if(hrOffset != 0)
				{
					long offsetMS = (hrOffset * 3600) * 1000;
					for(int lp = 0; lp < elist.events.size(); lp++)
						elist.item(lp).dateTime = new Date(elist.item(lp).dateTime.getTime() + offsetMS);				
				} // need to correct event times
			} // got some events to correct
			else return(null);			
			
			return(elist);  
		}
		catch(Exception e)
		{
			dvCore.logger.severe("Error creating exif temp file");
		}
		return(null);
	} // extractExifGPS
	
	private double latLongStr(String s)
	{
		try
		{
			// Expects the form "51 deg 30' 12.34\" N". bits[2] and bits[3] lose their trailing
			// mark, giving 51 + 30/60 + 12.34/3600 ≈ 51.50343.
			String bits[] = s.split(" ");
			
			double val = 0;
			Double d = new Double(bits[0]);
			val = d.doubleValue();
			
			d = new Double(bits[2].substring(0, bits[2].length()-1));
			val += (d.doubleValue() / 60.0);
			
			d = new Double(bits[3].substring(0, bits[3].length()-1));
			val += (d.doubleValue() / 3600.0);
			
			// South and West become negative.
			if(bits[4].startsWith("S") || bits[4].startsWith("W")) val = -val;
			
			return(val);
		}
		catch(Exception e) {}
		// 0.0 signals "unparsed", and callers test for zero.
		return(0.0);
	} // latLongStr
	
	/**********************************************************************************
	* Appends VisualSoft event, xp and track csv files found in topDir to the
	* matching files in the events directory, named after the source path.
	**********************************************************************************/
	
	private void importVisualSoftEvents(String topDir, String filename)
	{
		if(filename.toLowerCase().contains("events.csv"))
		{
			int year = 2017;
			
			try
			{
				int leng = topDir.length();
				// The four characters ending 13 before the end of topDir are read as the year and
				// cut to two digits. For example, 2019 becomes 19, giving "_19.dat" below.
				Integer i = new Integer(topDir.substring(leng-17,leng-13));
				year = i.intValue() % 100;
			} // try block
			catch(Exception e) {year = 2017;}
			
			String fname = getVSfilename(topDir) + "_";
			if(year < 10) fname += "0";
			fname += year + ".dat";
			
			String outputDir = dvCore.getDirectory(asset, dvCore.filetypes.EVENT, year, "", true);
			File fl2 = new File(outputDir + fname);
			boolean newFile = false;
			
			if(!fl2.exists())	// new file...
			{
				newFile = true;
				// Only newly created events files are listed, so only they are converted
				// afterwards by importHierarchy.
				newEventFiles.addElement(fname);
				try
				{
					fl2.createNewFile();
				} // try block
				catch(Exception e) {dvCore.logger.severe("can't create file " + outputDir + fname);}
			} // new event file is required
			
			dvCore.catFiles(outputDir + fname, topDir + "/" + filename, !newFile);
			
		} // make sure we're appending to the correct file type
		
		if(filename.toLowerCase().contains("xp.csv"))
		{
			String fname = getVSfilename(topDir) + "_" + "xp.csv";
			// xp and track files always go to the 2017 event directory.
			String outputDir = dvCore.getDirectory(asset, dvCore.filetypes.EVENT, 2017, "", true);
			File fl2 = new File(outputDir + fname);
			
			if(!fl2.exists())	// new file...
			{
				try
				{
					fl2.createNewFile();
				} // try block
				catch(Exception e) {dvCore.logger.severe("can't create xp file " + outputDir);}
			} // new event file is required
			
			dvCore.catFiles(outputDir + fname, topDir + "/" + filename, false);
		}
		
		if(filename.toLowerCase().endsWith("current.csv") || filename.toLowerCase().endsWith("track.csv"))
		{
			String fname = getVSfilename(topDir) + "_" + "track.csv";
			String outputDir = dvCore.getDirectory(asset, dvCore.filetypes.EVENT, 2017, "", true);
			File fl2 = new File(outputDir + fname);
			boolean newFile = false;
						
			if(!fl2.exists())	// new file...
			{
				newFile = true;
				try
				{
					fl2.createNewFile();
				} // try block
				catch(Exception e) {dvCore.logger.severe("can't create track file " + outputDir);}
			} // new event file is required
			
			dvCore.catFiles(outputDir + fname, topDir + "/" + filename, !newFile);
		}
	} // importVisualSoftEvents
	
	private String getVSfilename(String path)
	{
		String fname = path;
		if(path.contains("rojects"))
		{
			// "rojects" matches Projects or projects, and +8 skips the rest of the word plus the
			// separator. "D:\Projects\Survey A\Dive 3" becomes "Survey A Dive 3".
			fname = path.substring(path.indexOf("rojects")+8);
			fname = fname.replace("\\", " ");
		} // path below a projects directory
		else if(path.contains(asset))
		{
			try
			{
				// The +1 drops the separator after the asset name.
				fname = path.substring(path.indexOf(asset)+asset.length()+1); 
				fname = fname.replace("\\", " ");
			} // path below the asset directory
			catch(Exception e)
			{
				int sl = path.lastIndexOf("\\");
				fname = path.substring(0, sl);
			}
		}
		
		else if (fname.contains("DATA_"))   // remove the last path element
		{
			int sl = path.lastIndexOf("\\");
			fname = path.substring(0, sl);
		}
		// Strips a remaining drive prefix of three characters such as "C:\".
		if((fname.length() > 4) && fname.substring(1).startsWith(":")) fname = fname.substring(3);
			
		fname = fname.replace("/", " ");
		
		// Everything from DATA_ onward is dropped.
		if(fname.contains("DATA_"))
			fname = fname.substring(0, fname.indexOf("DATA_"));
		
		fname = fname.replace(",", ";");  // so the comma delimited log indexes don't break
		
		return(fname.trim());
	} // getVSfilename
	
	/*********************************************************************************
	* Opens the properties.ini file in the video directory and adds each listed
	* video, using the file's time zone offset and duration. Returns true if any
	* videos were found.
	*********************************************************************************/
	
	private boolean parsePropertiesFile(String dirname, String portIdStr, String centreIdStr, String starbIdStr, 
			String blueIdStr, int defaultYear, int channelID)
	{
		String videoNames = "";
		boolean first = true;
		boolean videosFound = false;
		int tzOffset = 0;
		int duration = -1;
		
		try
		{
			FileReader fr = new FileReader(dirname + "/properties.ini");
			BufferedReader is = new BufferedReader(fr);
	
			String str;
			do
			{
				str = is.readLine();
				if(str != null)
				{
					// The TZOffset key is matched case-sensitively, unlike videofile and
					// duration=.
					if(str.startsWith("TZOffset"))
					{
						String parts[] = str.split("=");
						try
						{
							Double d = new Double(parts[1].trim());
							// TZOffset is in seconds, truncated to whole hours: 3600 gives 1, and
							// 19800 (5.5 h) gives 5.
							tzOffset = (int)(d.doubleValue() / 3600.0);
						}
						catch(Exception e) {tzOffset = 0;}
					}
					// Names from all videofile lines are joined with ';' and split again below.
					if(str.toLowerCase().startsWith("videofile"))
					{
						String parts[] = str.split("=");
						if(!first) videoNames += ";";
						first = false;
						videoNames += parts[1].trim();
					}
					// The last duration= line applies to every video in the file. It stays -1 if
					// there is none or it can't be parsed.
					if(str.toLowerCase().startsWith("duration="))
					{
						String parts[] = str.split("=");
						try
						{
							Integer i = new Integer(parts[1].trim());
							duration = i.intValue();
						}
						catch(Exception e) {duration = -1;}
					}
				} // line read -> data to parse
			} while(str != null);
			is.close();
			
			String parts[] = videoNames.split(";");
			for(int lp = 0; lp < parts.length; lp++)
			{
				// Skips empty or one-character entries.
				if(parts[lp].length() > 1)
				{
					int camera = 1;
					// A name without a dot throws here, so the method returns false. Videos
					// already added stay in the list.
					String nameStr = parts[lp].substring(0, parts[lp].indexOf("."));
					// Later matches win, so blue overrides starboard, centre and port.
					if(nameStr.contains(portIdStr)) camera = 0;
					if(nameStr.contains(centreIdStr)) camera = 1;
					if(nameStr.contains(starbIdStr)) camera = 2;
					if(nameStr.contains(blueIdStr)) camera = 3;
					
					String desc = getVSfilename(dirname);
					
					addItem(new videoFile(dirname, parts[lp], tzOffset, camera, duration, desc, null, channelID));
						videosFound = true;
				} // only if we've got a filename
			} // for loop through all video entries
		}
		catch(Exception e)
		{
			dvCore.logger.severe("Error parsing " + dirname + "/" + "properties.ini");
			return(false);
		}
		
		// True once any name reached addItem, even if addItem dropped it as a duplicate.
		return(videosFound);
	}
	
	/**
	 * Ignores a video whose filename and directory both match an existing entry, using a linear
	 * scan.
	 */
	private void addItem(videoFile newVid)
	{
		for(int lp = 0; lp < videoVec.size(); lp++)
		{
			videoFile vid = videoVec.elementAt(lp);
			if(vid.getFilename().equals(newVid.getFilename()) && (vid.getDir().equals(newVid.getDir())))
				return;   // got an exact duplicate
		}
		videoVec.add(newVid);
	} // addItem
	
	/************************************************************************
	* Save current videoVec to an index file
	************************************************************************/
	
	public boolean saveList(String listName)
	{
		String str;
		if(videoVec == null) return(false);
		try
		{
			String directory = dvCore.getDirectory(asset, dvCore.filetypes.HEADER, 0, null, false);
			
			FileWriter fw = new FileWriter(new File(directory + listName));
			for(int lp = 0; lp < videoVec.size(); lp++)
			{
				videoFile vid = videoVec.elementAt(lp);
				// Each line is: dir, filename, tzOffset, camera, duration[, description[
				// youTube]][, CH=n][, TIME=...]. loadList reads the same layout. getVSfilename
				// swaps commas for ';' so descriptions add no fields.
				str = vid.getDir() + ", " + vid.getFilename() + ", " + vid.getTZoffset() +
						", " + vid.getCamera() + ", " + vid.getDuration();
				if(vid.getDescription() !=  null) str = str + ", " + vid.getDescription();
				if(vid.getYouTube() != null) str = str + " " + vid.getYouTube();
				if(vid.getChannel() != 0) str = str + ", CH=" + vid.getChannel();
				if(vid.getManualStartTime() == true) str = str + ", TIME=" + vid.getDisplayTime();
				fw.write(str + "\n");
			}
			fw.close();
			return(true);
		}
		catch(Exception e) {dvCore.logger.severe("error saving video index in " + asset);}
		return(false);
	} // saveList
	
	// Load the main index, and then merge in any yearly indexes.

	public void loadList()
	{
		String directory = dvCore.getDirectory(asset, dvCore.filetypes.HEADER, 0, null, false);
		// clear() empties the list and counters first, so a reload doesn't stack onto old entries.
		clear();
		loadList("dvVideoIndex.txt");
		// Yearly indexes from 2014 to 2049 are merged after the main one, in year order.
		for(int yr = 2014; yr < 2050; yr++)
		{
			File fl = new File(directory+"dvVideoIndex" + yr + ".txt");
			if(fl.exists()) loadList("dvVideoIndex" + yr + ".txt");
		} // cycle through years
	} // loadList
	
	private boolean loadList(String listName)
	{
		String directory = dvCore.getDirectory(asset, dvCore.filetypes.HEADER, 0, null, false);
		String str;
		String desc = null, youTube = null, chStr = null;
		boolean descsAdded = false;
		// Epoch 0 (year 70) means no TIME= override, as tested by the > 100 check below.
		Date forcedDate = new Date(0);
		int firstNew = videoVec.size();
		
		try
		{
			File fl = new File(directory + listName);
			if(!fl.exists()) return(false);
			
			FileReader fr = new FileReader(fl);
			// The buffer is sized to the whole file. An empty file gives size 0, which
			// BufferedReader rejects, so it is logged and false is returned.
			BufferedReader is = new BufferedReader(fr, (int)fl.length());
			do
			{
				str = is.readLine();
				if(str != null)
				{
					int tzOffset, camera, duration, channel = 0;
					desc  = null;
					chStr = null;
					
					// Missing or unparsable fields fall back to tzOffset 0, camera 1 and duration
					// -1.
					String parts[] = str.split(",");
					
					try
					{
						Integer i = new Integer(parts[2].trim());
						tzOffset = i.intValue();
					} 
					catch(Exception e) {tzOffset = 0;}
					
					try
					{
						Integer i = new Integer(parts[3].trim());
						camera = i.intValue();
					} 
					catch(Exception e) {camera = 1;}
					
					
					try
					{
						Integer i = new Integer(parts[4].trim());
						duration = i.intValue();
					} 
					catch(Exception e) {duration = -1;}
					
					if(parts.length > 5) 
					{
						// parts[5] may be a description, a CH= entry or a TIME= entry. parts[6] is
						// only checked for CH= or TIME=.
						desc = parts[5].trim();
						if(desc.length() < 1) desc = null;
						else if(desc.startsWith("CH=")) {chStr = desc; desc = null;}
						else if(parts[5].trim().startsWith("TIME="))
						{
							desc = null;	// can't have a description if we have a time
							try
							{
								forcedDate = dvCore.guessDateFormat("", (parts[5].trim()).substring(5), 0);
							}
							catch(Exception e) {}
						}
						if(parts.length > 6)
						{
							if(parts[6].trim().startsWith("CH=")) chStr = parts[6].trim();
							else if(parts[6].trim().startsWith("TIME="))
							{
								try
								{
									forcedDate = dvCore.guessDateFormat("", (parts[6].trim()).substring(5), 0);
								}
								catch(Exception e) {}
							}
						}
					}
	
					youTube = null;
					// With no stored description one is derived from the directory, and the index
					// is resaved at the end so it persists.
					if(desc == null)
					{
						desc = getVSfilename(parts[0]);
						descsAdded = true;
					}
					else
					{
						// saveList appends the YouTube link after a space, and it is split off
						// here at its URL prefix.
						int posn = desc.indexOf("https://www.youtube");
						if(posn != -1)
						{
							youTube = desc.substring(posn).trim();  // no longer has the leading space because it followed the desc
							desc = desc.substring(0, posn).trim();
						}
						
					}
					if(chStr != null)
					{
						try
						{
							// Reads the text after "CH=". A bad number gives channel 0.
							Integer i = new Integer(chStr.substring(3));
							channel = i.intValue();
						} 
						catch(Exception ee) {channel = 0;}
					} // got a channel in the description
						
					/*********************************************************************************
					* If a TIME= entry was parsed, it overrides the start time of the video.
					*********************************************************************************/
					
					videoFile vf = new videoFile(parts[0], parts[1].trim(), tzOffset, camera, duration, desc, youTube, channel);
					// Only a TIME= date after 2000 overrides the start. Resetting forcedDate stops
					// the next line from inheriting it.
					if(forcedDate.getYear() > 100)
					{
						vf.setStartTime(forcedDate);
						forcedDate = new Date(0);
					} // and the new time got set
					// Added without addItem's duplicate check.
					videoVec.add(vf);
					
					
					// Videos dated before 1996 are counted in badDates.
					if(vf.getYear() < 1996)
					{
						badDates++;
						System.out.println("bad video date: " + vf.getFilename() + " in " + listName);
					}
				}
			} while(str != null);
			is.close();
		}
		catch(Exception e) {dvCore.logger.warning("Error loading " + directory + listName);return(false);}
		
		// Check for any new descriptions from VisualSoft videos, which need to be saved to disk.
		if(descsAdded)
		{
			// Only the entries read from this list are written back to it.
			Vector<videoFile> allVideos = videoVec;
			videoVec = new Vector<videoFile>(allVideos.subList(firstNew, allVideos.size()));
			saveList(listName);
			videoVec = allVideos;
		}
		
		return(true);
	} // loadList
	
	/*********************************************************************************
	* Gets the video file from the date/time of an event. If no match is found,
	* we'll take the best fit available (i.e. the one closest in a positive sense
	* to the event date/time)
	*  camera: 0=port, 1=centre, 2 = stbd, 3=rear, 9=all
	*  isHD: 0=ignore, 1=HD only, 2=SD only
	 * @param channel channel the video must belong to
	*********************************************************************************/
	
	public videoFile findVideo(Date date, int camera, int isHD, int channel)
	{
		videoFile bestMatch = null;
		long bestDiff = 900000000000000L;
		// Taking one second off the event time allows for a second's difference between video
		// creation time and event time.
		long dateLong = (date.getTime() - 1000);
		long timeDiff;
		
		if(videoVec == null) return(null);
		if(videoVec.size() == 0) return(null);
		
		for(int lp = 0; lp < videoVec.size(); lp++)
		{
			videoFile vid = videoVec.elementAt(lp);
			// Camera 9 matches any camera. isHD 0 ignores HD, 1 wants HD and 2 wants SD. The
			// channel must match exactly.
			if(((vid.getCamera() == camera) || (camera == 9)) && vid.getChannel() == channel &&
					(isHD == 0 || ((vid.isHD()) && (isHD == 1)) || ((!vid.isHD()) && (isHD == 2))))
			{	
				long l = vid.getStartTime().getTime() - date.getTime();	
				
				// video must start BEFORE the event
				
				if(l <= 0)
				{
					// Pass one takes, among videos starting at or before the event, the latest
					// start whose duration still covers it. For example, an event at 10:30:00 and
					// a 900 s video starting at 10:20:00 give 599000 ms < 900000 ms, a match.
					timeDiff = dateLong - vid.getStartTime().getTime(); //have a second discrepancy between video creation date and event date
					if(timeDiff < bestDiff)
					{
						// video must be long enough ahead
						long durationL = vid.getDuration() * 1000L;
						if(timeDiff < durationL)
						{
							bestDiff = timeDiff;
							bestMatch = vid;
						}
					}
				} //found matching date
			} // found matching camera
		} // for loop looking a exact match
		
		if(bestMatch == null)  // didn't exactly match any videos
		{
			for(int lp = 0; lp < videoVec.size(); lp++)
			{
				videoFile vid = videoVec.elementAt(lp);
				if(((vid.getCamera() == camera) || (camera == 9)) && (vid.getChannel() == channel) && 
									(isHD == 0 || ((vid.isHD()) && (isHD == 1)) || ((!vid.isHD()) && (isHD == 2))))
				{
					// Pass two also accepts videos starting after the event, by absolute distance,
					// still limited by duration.
					timeDiff = Math.abs(dateLong - vid.getStartTime().getTime());
					if(timeDiff < bestDiff)
					{
						// video must be long enough ahead
						long durationL = vid.getDuration() * 1000L;
						if(timeDiff < durationL)
						{
							bestDiff = timeDiff;
							bestMatch = vid;
						}
					} // video got closer
				}
			} //looking for an alternate video
		}
		return(bestMatch);
	} // findVideo
	
	/*************************************************************************************
	* Finds and array videoFiles, that occur between a from 
	* to date.
	*************************************************************************************/
	
	public videoFile[] getVideosByTime(long startT, long endT)
	{
		// Sized to hold every video in the list.
		videoFile[] videos = new videoFile[videoVec.size()];
		int vids = 0;
		
		// A reversed range or no matches returns null, not an empty array. Both bounds are
		// exclusive.
		if(endT < startT) return(null);
		for(int lp = 0; lp < videoVec.size(); lp++)
		{
			videoFile vid = videoVec.elementAt(lp);
			long tiMS = vid.getStartTime().getTime();
			if((tiMS > startT) && (tiMS < endT)) videos[vids++] = vid;
		} // cycle through videoVec
		
		if(vids == 0) return(null);
	
		videoFile[] retVal = new videoFile[vids];
		for(int lp = 0; lp < vids; lp++) retVal[lp] = videos[lp];
		return(retVal);
	} // getVideosByTime
	
	/******************************************************************************************
	* Returns the videoFile item in position i in the vector, or null if it can't be found.
	******************************************************************************************/
	
	public videoFile item(int i)
	{
		if(videoVec == null) return(null);
		if((i < 0) || (i >= videoVec.size())) return(null);
		return(videoVec.get(i));
	} // item
	
	public videoFile findVideo(String name, int channel)
	{
		if(videoVec == null) return(null);
		if(videoVec.size() <= 0) return(null);
		
		for(int lp = 0; lp < videoVec.size(); lp++)
		{
			videoFile vid = videoVec.elementAt(lp);
			if(vid.getFilename().equals(name) && (vid.getChannel() == channel)) return(vid);
		} // cycle through videoVec
		
		return(null);
	}
	
	public String checkVideosExist()
	{
		String errStr = "";
		for(int lp = 0; lp < videoVec.size(); lp++)
		{
			videoFile vid = videoVec.elementAt(lp);
			File fl = new File(vid.getDir() + "/" + vid.getFilename());
			if(!fl.exists())
			{
				// Each missing video adds three ';'-terminated fields: name, date and time,
				// message. The result is empty when every file exists.
				errStr+= vid.getFilename() +";" + dvCore.niceDate(vid.getStartTime()) + 
						dvCore.niceTime(vid.getStartTime()) + ";" + "Missing video " + vid.getDir() + "/" + vid.getFilename() + ";"; 
			}
		} // for loop
		
		return(errStr);
	} // checkvideosExist
	
	public int checkAgainstList(String listFile)
	{
		int missing = 0;
		String errStr = null;
		
		try
		{
			FileReader fr = new FileReader(listFile);
			BufferedReader is = new BufferedReader(fr);
			String str;
			
			do
			{
				str = is.readLine();
				if(str != null)
				{
					// Takes the text after the last '\' or '/', and lines with neither are
					// ignored. Only channel 0 is searched.
					int posn = str.lastIndexOf("\\");
					if(posn == -1) posn = str.lastIndexOf("/");
					if(posn != -1)
					{
						String videoname = str.substring(posn + 1);
						if(findVideo(videoname, 0) == null)
						{
							errStr = (errStr == null ? "" : errStr) + str +"\n";
							missing++;
						}
					} // line has a filename pattern
				} // line is not null
			} while(str != null);
			is.close();
			fr.close();
		}
		catch(Exception e) {e.printStackTrace();}
		
		if(errStr != null)
		{
			try
			{
				// Written only when something is missing, into the 2018 event directory, replacing
				// any earlier file.
				FileWriter fw = new FileWriter(dvCore.getDirectory(asset, dvCore.filetypes.EVENT, 2018, "", false) + "missingVideos.txt");
				fw.write(errStr);
				fw.close();
			}
			catch(Exception e) {}
		}
		
		return(missing);
	} // checkAgainstList
	
	/**********************************************************************************
	*  Runs ffprobe over each video, sets the duration and start time it finds, then
	*  resaves the video index.
	**********************************************************************************/
	
	public void checkVideoTimes()
	{
		Runtime rt = Runtime.getRuntime();
		
		// Iterates the static videos list, then saves this instance's list.
		for(int lp = 0; lp < videos.size(); lp++)
		{
			System.out.println(lp);
			videoInfo info = findDuration(rt, item(lp));
			if(info.duration > 0) item(lp).setDuration(info.duration);
			if(info.creationDate != null) item(lp).setStartTime(info.creationDate);
		} 
		
		saveList("dvVideoIndex.txt");
		
	} // checkVideoTimes
	
	/**
	 * Runs ffprobe and parses its stderr for duration, creation date and GPMD stream index. On
	 * failure the videoInfo defaults come back: duration -1, null date, stream -1.
	 */
	public videoInfo findDuration(Runtime rt, videoFile item)
	{
		String path = dvCore.codebase+"system/ffprobe.exe";
		if(dvCore.isMacOS) path = dvCore.macCodebase + "Helpers/ffprobe";
		dvCore.logger.fine("ffprobe path = " + path);
		videoInfo info = new videoInfo();
		
		String[] cmd = {path, "-sexagesimal", "-show_format", "-show_streams", item.getDir() + "/" + item.getFilename()} ;
		try
		{
			String line = null;
			// Holds at most 400 stderr lines. A longer output throws, the outer catch handles it,
			// and the defaults in info are returned.
			String output[] = new String[400];
			int lines = 0;
			int stream = -1;
			Process p1 = rt.exec(cmd);

			// Required to read off the standard output stream, otherwise it blocks below at the error stream stage!
			StreamGobbler gobbler = new StreamGobbler(p1.getInputStream(), "OUTPUT");
			gobbler.start();
			BufferedReader in = new BufferedReader(new InputStreamReader(p1.getErrorStream()));
			
			while((line = in.readLine()) != null) output[lines++] = line; 
			p1.waitFor();
			
			double duration = -99.0;
			for(int lp = 0; lp < lines; lp++)
			{
				String str = output[lp].toLowerCase();
				
				if(str != null)
				{
					// The duration < -90 test lets only the first duration line set the value.
					if(str.contains("duration: ") && (duration < -90))
					{
						try
						{
							int posn = str.indexOf(": ");
							// A line such as "duration: 00:12:34.56" gives the eight characters
							// "00:12:34", so 0*3600 + 12*60 + 34 = 754 s. Fractions of a second
							// are not in the slice.
							String bits[] = (str.substring(posn+2,posn+10)).split(":");
							Double d = new Double(bits[0]);
							double hours = d.doubleValue();
							
							d = new Double(bits[1]);
							double mins = d.doubleValue();
							
							d = new Double(bits[2]);
							double secs = d.doubleValue();
							
							duration = hours * 3600.0;
							duration += (mins * 60.0);
							duration += secs;
							duration = ((int)(duration * 10000)) / 10000.0;	// rounded to 0.0001s
							info.duration = (int)duration;
						}
						catch(Exception e) {System.out.println("Error parsing ffprobe duration " + str);}
					} // found duration
					// Every matching line overwrites creationDate, so the last one read before any
					// gpmd return wins.
					if(str.contains("creation"))
					{
						int posn = str.indexOf(": 20");
						try
						{
							// Takes the 19 characters after ": 20", e.g. "2019-05-04t10:11:12".
							// The line has already been lowercased.
							String dateStr = str.substring(posn+2,posn+21);
							info.creationDate = dvCore.guessDateFormat("", dateStr, 0);
						}
						catch(Exception e) {info.creationDate = null;}
					}
					else if(str.contains("gpmd"))
					{
						try
						{
							int posn = str.indexOf("tream");
							// In a line such as "stream #0:3(eng): data: none (gpmd ...)", posn+9
							// lands on the digit after "#0:", here 3. Only one digit is read, so
							// index 12 would give 1.
							Integer i = new Integer(str.substring(posn+9, posn+10));
							info.gpmdStream = i.intValue(); // can crash if penultimate line not index=n
							// Returning here stops the scan, so any duration or creation lines
							// after the gpmd line are not read.
							return(info);
						}
						catch(Exception e) 
						{
							// When the digit can't be parsed, this falls back to the last "index="
							// value seen before this line.
							if(stream != -1)
							{
								info.gpmdStream = stream;  // penultimate line was "index=n"
								return(info);
							}
							info.gpmdStream = -1;
						}
					} // try to find HERO (GPMD) GPS stream
					else if(str.startsWith("index=")) 
					{
						try
						{
							Integer i = new Integer(str.substring(6));
							stream = i.intValue();
						}
						catch(Exception e) {}
					} // parsing the original stream number
				} // not null string
			} // for loop through all lines
		} // try block
		catch(Exception e) 
		{
			e.printStackTrace();
			System.out.println("Error running ffprobe");
		}
		return(info);
	} // findDuration
	
	public int size() 
	{
		if(videoVec == null) return(0);
		return (videoVec.size()); 
	} // size
	
	public Vector<String> getErrors() { return(this.eventErrors); }
	
	public int getBadDates() { return(this.badDates); }
	
	/****************************************************************************
	*  For rebuilding, where we have moved the videos to a new laptop and drive and
	*  provided the new drive letter, remap each video drive letter and resave.
	****************************************************************************/
	
	public void remapDriveLetter(String newDrive)
	{
		// Works on the static videos list but saves through this instance.
		if(videos == null) return;
		
		for(int lp = 0; lp < videos.size(); lp++)
		{
			videoFile vf = videos.item(lp);
			// Replaces only the first character of the directory: "E:\Dive 3" with "F" becomes
			// "F:\Dive 3".
			vf.setPath(newDrive + vf.getDir().substring(1));
		} // for loop
		saveList("dvVideoIndex.txt");
	} // remapDriveLetter
	
	/*********************************************************************************
	* Create a clip from an existing videoFile and saves as a new video clip.
	* Created with the ffmpeg utility.
	*********************************************************************************/
	
	public static boolean makeVideoClip(videoFile video, Date startDate, Date endDate, String clipName, boolean quick, boolean fast)
	{
		// Offsets are whole seconds from the video start.
		int startOffset = (int)(startDate.getTime() - video.getStartTime().getTime()) / 1000;
		int endOffset = (int)(endDate.getTime() - video.getStartTime().getTime()) / 1000;
		
		int diff = endOffset - startOffset;
		int mins = startOffset / 60;
		int hh = mins / 60;
		String ss = "00:";
		// Builds HH:MM:SS. For example, 3725 s gives mins 62 and hh 1, so "01:02:05".
		if(mins > 59)
		{
			ss = "0" + hh + ":";
			mins -= (60 * hh);
		}
		if(mins < 10) ss +="0";		
		ss +=  mins + ":";
		int secs = startOffset - (mins * 60) - (hh*3600);
		if(secs < 10) ss += "0";
		ss += secs;
		
		mins = diff / 60;
		hh = mins / 60;
		String t = "00:";
		if(mins > 59)
		{
			t = "0" + hh + ":";
			mins -= (60 * hh);
		}
		if(mins < 10) t +="0";		
		t +=  mins + ":";
		secs = diff - (mins * 60) - (hh*3600);
		if(secs < 10) t += "0";
		t += secs;
		
		String path = dvCore.codebase+"system/ffmpeg.exe";
		if(dvCore.isMacOS) path = dvCore.macCodebase + "Helpers/ffmpeg";
		dvCore.logger.fine("ffmpeg path = " + path);
		
		// -ss before -i seeks in the input, and -y overwrites clipName.
		String[] cmdEncode = {	path, "-y", "-fflags","+igndts", "-ss", ss, "-t", t, 
							"-i", video.getDir() + "/" + video.getFilename(),
							"-preset", "ultrafast", "-c:v", "libx264", clipName };
		
		// Index 11 is the -preset value: fast keeps ultrafast, otherwise veryfast.
		if(!fast) cmdEncode[11] = "veryfast";
		
		String[] cmdCopy = {	path, "-y", "-fflags","+igndts", "-ss", ss, "-t", t, 
				"-i", video.getDir() + "/" + video.getFilename(),
				"-codec", "copy", clipName } ;
		try
		{
			String line;						
			Process p1;
			Runtime rt = Runtime.getRuntime();
			// quick copies the streams without re-encoding.
			if(quick) p1 = rt.exec(cmdCopy);
			else p1 = rt.exec(cmdEncode);
			BufferedReader in = new BufferedReader(new InputStreamReader(p1.getErrorStream()));
			
			while((line = in.readLine()) != null) System.out.println(line);  // HAVE TO RUN THIS OR ITS BLOCKED
			p1.waitFor();
			
			File fl = new File(clipName);
			// Success is judged only by a non-empty clip file.
			if(fl.length() > 0) return(true);
			else return(false);
		}
		catch(Exception e)
		{
			dvCore.logger.severe("Error creating " + clipName);
		}
		return(false);
	} // makeVideoClip
	
	
	public static boolean joinVideos(String dir, String newVideo, String videoClips)
	{
		
		try
		{
			String bits[] = videoClips.split(",");
			
		// create command sequence file
			
			String tmpFile = dir + "fileList.txt";
			File fl = new File(tmpFile);
			FileWriter fw = new FileWriter(fl);
			for(int lp = 0; lp < bits.length; lp++)
				fw.write("file " + bits[lp].trim()  +"\n");
			fw.close();
		
			String path = dvCore.codebase+"system/ffmpeg.exe";
			if(dvCore.isMacOS) path = dvCore.macCodebase + "Helpers/ffmpeg";
			dvCore.logger.fine("ffmpeg path = " + path);
		
			// -safe 0 lets the list hold absolute paths. Streams are copied, so the clips must
			// share codecs and parameters.
			String[] cmd = {	path, "-y", "-f", "concat", "-safe", "0", "-i",
						tmpFile,
						"-acodec", "copy", "-vcodec", "copy", newVideo};
			
			String line;						
			Runtime rt = Runtime.getRuntime();
			Process p1 = rt.exec(cmd);
			BufferedReader in = new BufferedReader(new InputStreamReader(p1.getErrorStream()));
			
			while((line = in.readLine()) != null) System.out.println(line);  // HAVE TO RUN THIS OR ITS BLOCKED
			p1.waitFor();
			
			fl = new File(newVideo);
			if(fl.length() > 0) return(true);
			else return(false);
		}
		catch(Exception e)
		{
			dvCore.logger.severe("Error joining " + newVideo);
		}
		return(false);
	} // joinVideos
	
}
