import data.KPfile;
import data.OSmap;
import data.anomList;
import data.anomaly;
import data.eCodes;
import data.ecode;
import data.event;
import data.eventList;
import data.geotiff;
import data.multibeam;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.util.Date;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import utils.dvCore;
import utils.prefs;

/**
 * <p>Description: DataVerse main visualisation component</p>
 */
public class visualiser extends JPanel implements ActionListener, AdjustmentListener, MouseMotionListener, MouseListener, MouseWheelListener {

	@SuppressWarnings("unused")
    private enum dMode {PIPE, NAV, BAR, RISER};                                                                   	        // display modes
	@SuppressWarnings("unused")
    private enum spdMode {NONE, SPEED, HEIGHT, HEART, CADENCE, ALL}                                                         // placement modes    
	private Vector<eventList> events;                                                                                          // DataFiles
	private Vector<KPfile> kpfiles;                                                                                            // KPZ files

	private boolean showCP = false;                                                                                             // show / hide controlling Point
    private boolean showPig = false;                                                                                            // show / hide pig arrows
    private boolean showKPZ = false;                                                                                            // show / hide associated KPZ files
    private boolean showBars = false;                                                                                           // show / hide bar coded areas
    private boolean showGeoTiff = false;                                                                                        // show / hide GeoTiff image
    private boolean showClosedAnoms = true;                                                                                    // show / hide closed anomalies
    private boolean OSmapMode = false;                                                                                         // show OS map image
    private boolean GoogleMapMode = false;                                                                                     // show Google map image
    private Vector<Point> squares;                                                                                             // anomaly markers drawn on chart
    private Vector<anomList> anomDBs;                                                                                          // anomalies read in from database
    private double navZoom = 0.05;                                                                                             // navigation view zoom factor
    private double psZoom = 2;                                                                                                 // pipestring view zoom factor
    private double speedZoom = 0.05;                                                                                           // speed view zoom factor
    private double barZoom = 2.0;                                                                                              // bar view zoom factor
    private double riserZoom = 4.0;                                                                                            // riser (depth) view zoom factor
    private double navXoff = 0;                                                                                                // e offset
    private double navYoff = 0;                                                                                                // n offset
    private double speedXoff = 0;                                                                                              // x offset (KP)
    private int speedXsize = 900;                                                                                              // graph x size
    /**
     * Both indices use -1 for no selection. snappedEvt indexes the event list at position
     * snappedSet.
     */
    private int snappedSet = -1;                                                                                               // File index showing snapped top event
    private int snappedEvt = -1;                                                                                               // index of highlighted top event
    private int lastVideoChannel = 0;                                                                                          // last video channel used
    private String asset;                                                                                                      // the asset this is running for
    private String[][] codeFilter = null;                                                                                      // code filter: {primary code, "true"/"false"}
    private Frame parentFrame;                                                                                                 // parent frame for centring dialogs
    private JPanel canvas;                                                                                                     // parent component for display
    private geotiff geoTiff = null;                                                                                            // optional GeoTiff map
    private OSmap osMap = null;                                                                                                // optional OS map
    private boolean simple = false;                                                                                            // simplify the overlay dialog
    private JPanel speedPanel;                                                                                                 // main panel for speedGraph
    private dMode displayMode = dMode.NAV;                                                                                     // current display mode

  /**
   * Show the anomaly sheet for the selected event. If the selected event is not an anomaly, the first anomaly
   * in the same file is selected instead.
   */
	private void callAnomalyDialog() {
		int lp, id;

		if (snappedEvt==-1) {
			JOptionPane.showMessageDialog(this, "No event selected!", "DataVerse", JOptionPane.WARNING_MESSAGE);
			// The parent frame is hidden and shown again once the message is dismissed.
			parentFrame.setVisible(false); parentFrame.setVisible(true);
			return;
		}
		eventList elist = evtSet(snappedSet);
		if (!elist.item(snappedEvt).isAnomaly()) {
			boolean found = false;
			// The loop stops at the first anomaly, which becomes the snapped event.
			for (lp=0;lp<elist.events.size() && !found;lp++) {
				if (elist.item(lp).isAnomaly()) {
					snappedEvt = lp;
					setSnappedPt(snappedSet, lp, true);
					found = true;
				}
			}
			if (!found) {
				JOptionPane.showMessageDialog(this, "There are no anomalies in this file.", "DataVerse", JOptionPane.ERROR_MESSAGE);
				parentFrame.setVisible(false); parentFrame.setVisible(true);
				return;
			}
		}
		anomSheet as = new anomSheet(asset);
		as.init();
		as.addEventFile(elist.getFilename());
		as.populateTable();
		// The id of the snapped anomaly is used to select its row in the sheet.
		id = elist.item(snappedEvt).anomaly;
		as.selectAnomaly(elist.getFilename(), id, true);
		as.setLocationRelativeTo(null);
		as.setVisible(true);
	}

	/**
	 * Call up a dialog (named 'overlayDialog') allowing user to turn various overlays on or off.
	 */
	private void callOverlayDialog() {
		int lp;
		File[] extraKPZ;
		String searchDir = dvCore.getDirectory(asset, dvCore.filetypes.KPZ, -1, null, false);

        multibeam.displayModes displayMode = multibeam.displayModes.NoColour;
        if (GoogleMapMode) displayMode = multibeam.displayModes.GoogleMaps;
        // OSmapMode is checked last, so it wins when both map flags are set.
        if (OSmapMode) displayMode = multibeam.displayModes.OSmaps;

		overlayDialog od = new overlayDialog(showCP, showPig, showBars, showKPZ, searchDir, codeFilter, 
				showClosedAnoms, showGeoTiff, displayMode, simple);
		od.setLocationRelativeTo(null);
		od.setVisible(true);
		parentFrame.setVisible(false); parentFrame.setVisible(true);
		if (od.okPressed()) {
            displayMode = od.getDisplayMode();
            // After OK, at most one of the OS, Google and GeoTiff flags is true, and NoColour
            // leaves all three false.
            OSmapMode = displayMode == multibeam.displayModes.OSmaps;
            GoogleMapMode = displayMode == multibeam.displayModes.GoogleMaps;
            showGeoTiff = displayMode == multibeam.displayModes.GeoTiff;

			showCP = od.doCP();
			showPig = od.doPIG();
			showKPZ = od.doKPZ();

            showBars = od.doBars();

			// Only the closed-anomaly setting is written to the saved preferences.
			prefs.visShowClosedAnoms = showClosedAnoms = od.getShowClosedAnoms();
			prefs.savePreferences();

       	    // The check after loading relies on loadOSmap clearing OSmapMode when it fails.
       	    if (OSmapMode && osMap==null) {
        	    loadOSmap();
        	    if (!OSmapMode) JOptionPane.showMessageDialog(this, "Failed to load OS map.", "DataVerse", JOptionPane.ERROR_MESSAGE);
        	}

			if (showKPZ) {
				extraKPZ = od.getExtraKPZ();
				loadKPfiles(extraKPZ);
			}
			// Filter rows are indexed in the same order as the codeFilter array handed to the
			// dialog.
			if (codeFilter!=null) {
				for (lp=0;lp<codeFilter.length;lp++) {
					codeFilter[lp][1] = od.getCode(lp);
				}
			}
			repaint();
		}
	}

	/**
	 * Returns true if any loaded KP file name contains the given name.
	 */
	private boolean isKPZloaded(String name) {
		for (int lp=0;lp<kpfiles.size();lp++) {
			// This is a substring match, so "ab" counts as loaded when "xabc.kpz" is present.
			if (kpSet(lp).getFilename().contains(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Attempt to load any KPZ files for event files already loaded (this is done by searching for the event filename,
	 * or its UKOOA name, within the KPZ filename). Any extra files given are loaded as well.
	 * */
	private void loadKPfiles(File[] extraFiles) {
		File fileDir;
		String   portableDirList[]; 
		String fname, eventName, ukooaName;
		int lp, f, posn;
		KPfile kpz;
		int loaded = 0;

		for (lp=0;lp<events.size();lp++) {
			eventName = evtSet(lp).getIdentifier();

			ukooaName = null;
			if (dvCore.mainScreen!=null) {
				try {
					ukooaName = ((mainScreen)dvCore.mainScreen).lookupUKOOAname(eventName); 
				} catch (Exception e) {}
			}
			// The UKOOA name is cut at its first dot and lowercased, so "Line12.evt" becomes
			// "line12".
			if (ukooaName!=null) {
			    posn = ukooaName.indexOf(".");
			    if (posn!= -1) ukooaName = ukooaName.substring(0, posn).toLowerCase();
			} else ukooaName="not found";

			String searchDir = dvCore.getDirectory(asset, dvCore.filetypes.KPZ, 0, null, false);

			fileDir = new File(searchDir);
			portableDirList = fileDir.list(); 
			if (portableDirList!=null) {
				for(f = 0; f < portableDirList.length; f++) {
					// File names are lowercased before matching.
					fname = portableDirList[f].toLowerCase();
					if (!isKPZloaded(fname) && (fname.contains(eventName) || fname.contains(ukooaName))) {
						kpz = new KPfile(asset, fname);
						// Files with fewer than two entries are dropped and not counted.
						if (kpz.size()>1) { loaded++; kpfiles.add(kpz); }
					}
				}
			}
		}

		if (extraFiles!=null) {
			for (lp=0;lp<extraFiles.length;lp++) {
				fname = extraFiles[lp].getName();
				if (fname!=null && !isKPZloaded(fname)) {
					// The path is rebuilt from the parent directory and the file name.
					kpz = new KPfile(asset, extraFiles[lp].getParent()+"/"+fname);
					if (kpz.size()>1) { loaded++; kpfiles.add(kpz); }
				}
			}
		}
		// A message is shown only when at least one file was added.
		if (loaded>0) {
            JOptionPane.showMessageDialog(this, "Added "+loaded+" new KP files.",
                    "DataVerse", JOptionPane.INFORMATION_MESSAGE);
        }
	}

	/**
	 * Set code of snapped event to specified value (providing this was snapped to an event file)
	 * @param eventCode the event code to assign to the selected event
	 */
	public void setSnappedPtCode(ecode eventCode) {
		// Both indices must be set. The list is marked modified so the change is known to need
		// saving.
		if (snappedSet!=-1 && snappedEvt!=-1) {
		  evtSet(snappedSet).item(snappedEvt).code = eventCode;
		  evtSet(snappedSet).setModified(true);
		  showSnapped(canvas.getGraphics());
		  repaint();
		}
	}

	/**
	 * @return true if the given event code is in use based on the current code filter (as set via options :: overlays)
	 * @param code the event code being queried
	 */
	private boolean isEnabled(ecode code) {
		int lp;

		String pri;
		// A null code is never enabled.
		if (code==null) return false;
		pri = code.getPri();
		// The first row whose primary code matches decides the result; a code absent from the
		// filter is disabled. codeFilter must be non-null here.
		for (lp=0;lp<codeFilter.length;lp++) {
			if (codeFilter[lp][0].equals(pri)) {
				return codeFilter[lp][1].equals("true");
			}
		}
		return false;
	}

	/**
	 * Call up a dialog to allow a new event to be inserted. In riser mode the value entered is a depth, otherwise a KP;
	 * the remaining fields are interpolated from the neighbouring events, or copied from the first/last event.
	 */
	private void insertEvent() {
		eventList elist;
		String prompt;
		String str;
		event newEvt, e1, e2;
		long tDiff, newTime;
		int insPosn;
		float insKP = 0, f;

		if (snappedSet == -1) {
			return;
		}
		elist = evtSet(snappedSet);
		if (snappedEvt != -1) {
			insKP = elist.item(snappedEvt).kp;
		}
		prompt = "Insert at KP";
		if (displayMode == visualiser.dMode.RISER) prompt = "Insert at depth";
		// The default shown is the snapped event's KP, or 0 when none is snapped.
		str = JOptionPane.showInputDialog(prompt, ""+insKP);

		// Cancelling the dialog inserts nothing.
		if (str==null) return;
		try {
			// Any parse failure is reported and nothing is inserted.
			f = new Float(str).floatValue();
			insKP = f;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Invalid value entered.", "DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}

		if (displayMode == visualiser.dMode.RISER) {
			insPosn = elist.getDepthInsertPosition(insKP);
		} else {
			insPosn = elist.getInsertPosition(insKP);
		}

		newEvt = new event();
		// At either end of the list the new event copies the first or last event, with the entered
		// value as its KP.
		if (insPosn == 0 || insPosn==elist.events.size()) {
			event source = elist.item(0);
			if (insPosn>0) {
				source = elist.item(elist.events.size()-1);
			}
			newEvt.copy(source, insKP, eCodes.getCode(0));
		} else {
			e1 = elist.item(insPosn-1);
			e2 = elist.item(insPosn);
			// In riser mode the entered value is a depth, so only bathy is set and kp keeps its
			// default.
			if (displayMode == visualiser.dMode.RISER) {
			    newEvt.bathy = insKP;
			} else {
			    newEvt.kp = insKP;
            }
			newEvt.code = eCodes.getCode(0);
			if (displayMode!=visualiser.dMode.RISER) {
				tDiff = e2.dateTime.getTime() - e1.dateTime.getTime();
				// The time offset scales the gap between the neighbours by the KP fraction. For
				// example, with e1 at KP 1.0, e2 at KP 1.2, 60000 ms apart and an insert at KP
				// 1.05, the fraction is 0.25 and the new time is 15000 ms after e1.
				newTime = (long)((double)tDiff * ((insKP-e1.kp) / (e2.kp-e1.kp)));
				newEvt.dateTime = new Date(e1.dateTime.getTime()+newTime);
				newEvt.bathy = (float)dvCore.interpolate(insKP, e1.kp, e2.kp, e1.bathy, e2.bathy);
				newEvt.e = dvCore.interpolate(insKP, e1.kp, e2.kp, e1.e, e2.e);
				newEvt.n = dvCore.interpolate(insKP, e1.kp, e2.kp, e1.n, e2.n);
				newEvt.dob = (float)dvCore.interpolate(insKP, e1.kp, e2.kp, e1.dob, e2.dob);
				newEvt.coverMSB = (float)dvCore.interpolate(insKP, e1.kp, e2.kp, e1.coverMSB, e2.coverMSB);
				newEvt.coverLocal = (float)dvCore.interpolate(insKP, e1.kp, e2.kp, e1.coverLocal, e2.coverLocal);
			} else {
				// In riser mode the timestamp is the current time, and the fields that are not
				// interpolated keep their defaults.
				newEvt.dateTime = new Date();
			}
		}
		// The new event takes the last video channel used.
		newEvt.videoChannel = lastVideoChannel;
		elist.events.insertElementAt(newEvt, insPosn);

		// The inserted event becomes the selection.
		snappedEvt = insPosn;

		repaint();
	    showSnapped(canvas.getGraphics());
	}

	/**
	 * The current mode will be analysed and the appropriate zoom factor (or depth) updated.
	 */
	private void zoomIn(int y) {
		switch (displayMode) {
			// Zoom doubles until it reaches 40 or more, so starting from 2 it goes 4, 8, 16, 32,
			// 64 and then stops.
			case BAR:    if (barZoom<40) barZoom *= 2;
			             if (snappedEvt != -1) {
			                 centreOnKP(evtSet(snappedSet).item(snappedEvt).kp, false);
						 }
						 break;
			case PIPE:   if (psZoom<40) psZoom *= 2;
 						 if (snappedEvt != -1) {
 			                 centreOnKP(evtSet(snappedSet).item(snappedEvt).kp, false);
 						 }
			             // Pipe zoom changes are passed on to the other views.
			             tellBrothersKP_Zoom();
			             break;
			// A wheel position within the speed panel's height zooms the speed graph instead of
			// the map.
			case NAV:    if (speedPanel.isVisible() && y<=speedPanel.getHeight()) {
			                   if (speedPanel.isVisible() || y<speedPanel.getHeight()) {
			                       if (speedZoom<0.3) {
			                           speedZoom *= 2.0;
			                           if (snappedEvt != -1) {
			                              		// This puts the snapped KP in the middle of the
			                              		// graph. For example, KP 2.5 with speedXsize 900 and
			                              		// speedZoom 0.1 gives -2500 + 4500 = 2000, and the
			                              		// cast to int drops any fraction.
			                              		speedXoff = (int)(-evtSet(snappedSet).item(snappedEvt).kp*1000 + 0.5*speedXsize/speedZoom);
			                              }
			               	       }
			                   }
			             } else {
			                   if (navZoom<20) navZoom *= 2;
			                   // The map is recentred on the snapped event by negating its easting
			                   // and northing.
			                   if ((snappedSet>=0) && (snappedEvt>=0)) {
			                   	   eventList el = evtSet(snappedSet);
			                   	   if (el.item(snappedEvt) != null) {
				                   	   navXoff = -el.item(snappedEvt).e;
				                   	   navYoff = -el.item(snappedEvt).n;
			                   	   }
			                   }
			             }
			             break;
			case RISER:	 if (riserZoom<40) riserZoom *= 2.0;
	                 		 if (snappedEvt != -1) {
	                     		 centreOnDepth(evtSet(snappedSet).item(snappedEvt).bathy, false);
	                 		 }
	                 		 break;
		}
		// Any running Google map fetch is stopped because the zoom has changed.
		stopGoogleMapThread();
		setScrollbars();
		repaint();
	}

	/**
	 * The current mode will be analysed and the appropriate zoom factor (or depth) updated.
	 */
	private void zoomOut(int y) {
		switch (displayMode) {
			// Bar zoom halves while it is above 0.005.
			case BAR:    if (barZoom>0.005) barZoom /= 2;
			             if (snappedEvt != -1) {
			                 centreOnKP(evtSet(snappedSet).item(snappedEvt).kp, false);
						 }
						 break;
			case PIPE:   if (psZoom>0.005) psZoom /= 2;
			             if (snappedEvt !=-1) {
			                 centreOnKP(evtSet(snappedSet).item(snappedEvt).kp, false);
			             }
			             tellBrothersKP_Zoom();
			             break;            
			case NAV:    if (speedPanel.isVisible() && y<=speedPanel.getHeight()) {
			                  if (speedPanel.isVisible() || y<speedPanel.getHeight()) {
			                      if (speedZoom>0.01) speedZoom /= 2.0; 
			                      if (snappedEvt != -1) {
											speedXoff = (int)(-evtSet(snappedSet).item(snappedEvt).kp*1000 + 0.5*speedXsize/speedZoom);
			                      }
			                  }
			             } else {
			                  // Zooming the map out does not recentre it.
			                  if (navZoom>0.002) navZoom /= 2;
			             }
			             break;
			// Riser zoom halves down to 1. From 4 it goes 2, then 1, then stops.
			case RISER:	 if (riserZoom>1) riserZoom /= 2.0;
             		 	 if (snappedEvt !=-1) {
             		     	 centreOnDepth(evtSet(snappedSet).item(snappedEvt).bathy, false);
             		 	 }
             		 	 break;
		}
		stopGoogleMapThread();
		setScrollbars();
		repaint();
	}

	/**
	 * Called when the user hits the down cursor to select the next lower event within the currently selected event file.
	 */
	private void selectNextEvent() {
		int oldSnapped = snappedEvt;
		boolean finished = false;

		// With no event files loaded there is nothing to select.
		if (events.size()==0) return;

		// With nothing selected the search starts from index 0, and because the index is
		// incremented before it is tested, the first candidate is index 1.
		if (snappedEvt == -1) snappedEvt = 0;
		if (snappedSet == -1) snappedSet = 0;

		eventList el = evtSet(snappedSet);
		do {
			snappedEvt++;
			// The search ends when item() returns null past the end of the list.
			if (el.item(snappedEvt)==null) {
				finished = true;
				snappedEvt = -1;
			} else {
				if (isEnabled(el.item(snappedEvt).code)) {
					finished = true;
				}
			}
		} while (!finished);

		// If no enabled event is found, the previous selection is kept.
		if (snappedEvt == -1) {
			 snappedEvt = oldSnapped;
		}

		setSnappedPt(snappedSet, snappedEvt, true);
	}

	/**
	 * Called when the user hits the up cursor to select the next higher event within the currently selected event file.
	 */
	private void selectPrevEvent() {
		int oldSnapped = snappedEvt;
		boolean finished = false;

		if (events.size()==0) return;

		if (snappedEvt == -1) {
		   snappedEvt = 0;
		}
		if (snappedSet == -1) {
		   snappedSet = 0;
		}

		eventList el = evtSet(snappedSet);
		do {
			snappedEvt--;
			if (el.item(snappedEvt)==null) {
			    finished = true;
				snappedEvt = -1;
			} else {
				if (isEnabled(el.item(snappedEvt).code)) {
					finished = true;
				}
			}
		} while (!finished);

		// If no enabled event is found above, the previous selection is kept.
		if (snappedEvt == -1) {
		    snappedEvt = oldSnapped;
		}

		setSnappedPt(snappedSet, snappedEvt, true);
	}

	/**
	 * Sets the navigation view position and zoom.
	 * @param e new 'e' offset
	 * @param n new 'n' offset
	 * @param zoom new zoom factor
	 */
	public void setPosition(double e, double n, double zoom) {
		// Offsets are stored as given; zoomIn stores the negated easting and northing of an event
		// to centre it.
		navZoom = zoom; navXoff = e; navYoff = n;
		repaint();
	}

	/**
	 * Allows a reference to the parent frame (mainly for center-positioning of dialogs) to be set.
	 * @param frame the parent frame
	 */
	public void setParentFrame(Frame frame) {
		parentFrame = frame;
	}

	/**
	 * Tidy up for GC
	 */
	public void cleanup() {
		// After this the lists are null, so methods that walk them must not be called.
		events = null;
		kpfiles = null;
		squares = null;
		anomDBs = null;
	    geoTiff = null;
		System.gc();
	}
}
