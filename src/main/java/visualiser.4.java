import data.KPfile;
import data.ecode;
import data.event;
import data.eventList;
import data.position;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.Date;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;

import utils.dvCore;

/**	Visualise: KP vs pipe/nav/bathy visualiser
 *		Also a container for selecting event sets and running functions
 *			on them (merging, gap filling, lat/long and W3W generation,
 *			KP/DCC and E/N recomputation).
 */
public class visualiser extends JPanel implements ActionListener,
		AdjustmentListener, MouseMotionListener, MouseListener,
		MouseWheelListener {

	private enum dMode {
		PIPE,
		NAV,
		BAR,
		RISER
	}
	;

	private Vector<eventList> events; // List of current events
	private Vector<KPfile> kpfiles;
	private boolean changedMode = true; // == true when mode is reset
	private boolean editable = false;
	private boolean initDone = false;
	private double minKP, maxKP;
	/**
	 * -1 in snappedSet or snappedEvt means nothing is snapped.
	 */
	private int snappedSet = -1;
	private int snappedEvt = -1;
	private int boxNum = 0; // If multiple boxes, which one
	private String asset;
	private Frame parentFrame;
	private JPanel canvas;
	private eventList.geodesyType geodesy = eventList.geodesyType.AUTOMATIC;
	private int longZone = -1;
	private int fnCalls = 0;    // Counts limited calls in the non-full version

	private JButton zoominBtn, zoomoutBtn, anomsBtn, gotoBtn, xpBtn, nextBtn,
			prevBtn, videoBtn, overlayBtn, structureBtn, fnBtn, mbeamBtn, pictureBtn,
			timeBtn, latLongBtn, w3wBtn;
	private JCheckBox detailChk;
	private JComboBox heightChoice;
	private JComboBox speedChoice;
	private JPanel speedPanel;
	private JRadioButton pipeSel, navSel, barSel;
	private enum spdMode {

		NONE,
		SPEED,
		HEIGHT,
		HEART,
		CADENCE,
		ALL
	}
	;
	private spdMode speedMode = spdMode.ALL; // Show a kind of speed data
	private dMode displayMode = dMode.NAV; // Display a particular mode
	private JPopupMenu popMenu;
	private JMenuItem popNth, popCP, popBathyTime, popBathyKP, popTime, popLatLong,
			popRecomputeEN, popRecomputeKPDCC, popFillGaps, popMergeNav, popW3W;
	private JTextField anomText;
	private JPanel alphaPanel;
	private JButton codeBtn, nextAnomBtn, commitBtn, deleteBtn, insertBtn;
	private JPanel editPanel;

	@Override
	public void actionPerformed(ActionEvent evt) {
		if (evt.getSource() == zoominBtn) {
			fnCalls++;
			// The zoom buttons and the video button share fnCalls, so every zoom counts toward
			// both limits. Outside the full version the 17th call shows the dialog instead of
			// zooming, and resets the count.
			if ((fnCalls > 16) && (dvCore.fullVersion == false)) {
				securityDialog sd = new securityDialog();
				sd.setVisible(true);
				fnCalls = 0;
				return;
			}
			zoomIn(300);
			return;
		}
		if (evt.getSource() == zoomoutBtn) {
			fnCalls++;
			if ((fnCalls > 16) && (dvCore.fullVersion == false)) {
				securityDialog sd = new securityDialog();
				sd.setVisible(true);
				fnCalls = 0;
				return;
			}
			zoomOut(300);
			return;
		}
		if (evt.getSource() == anomsBtn) {
			callAnomalyDialog();
			return;
		}
		if (evt.getSource() == pictureBtn) {
			callPictureViewer();
			// Hiding and reshowing the parent frame brings focus back to it after the viewer or
			// dialog.
			parentFrame.setVisible(false); // Ensure focus
			parentFrame.setVisible(true);
			return;
		}

		if (evt.getSource() == fnBtn) {
			// The negative y offset opens the function menu above the button rather than below it.
			popMenu.show(fnBtn, 0, -140);
			return;
		}
		if (evt.getSource() == popNth) {
			filterNth();
			return;
		}
		if (evt.getSource() == popFillGaps) {
			fillNavGaps();
			return;
		}
		if (evt.getSource() == popBathyKP) {
			mergeBathyByKP();
			return;
		}
		if (evt.getSource() == popBathyTime) {
			mergeBathyByTime();
			return;
		}
		if (evt.getSource() == popRecomputeEN) {
			recomputeEN();
			return;
		}
		if (evt.getSource() == popRecomputeKPDCC) {
			recomputeKPDCC();
			return;
		}
		if (evt.getSource() == popMergeNav) {
			mergeNavByKP();
			return;
		}
		if (evt.getSource() == popCP) {
			mergeCP();
			return;
		}

		if (evt.getSource() == heightChoice) { // Profiles need an ROV survey data file
			String sel = (String) heightChoice.getSelectedItem();
			// Only sets whose type contains "dat" carry profile data. Any other set resets the
			// choice to the first entry.
			if (sel.equals("Profiles") && !(evtSet(snappedSet).getType().contains("dat"))) {
				JOptionPane.showMessageDialog(this, "Not an ROV survey, no profile data.",
						"DataVerse", JOptionPane.WARNING_MESSAGE);
				parentFrame.setVisible(false); // Ensure focus
				parentFrame.setVisible(true);
				heightChoice.setSelectedIndex(0);
			}
			repaint();
			return;
		}
		if ((evt.getSource() == timeBtn) || (evt.getSource() == popTime)) {
			adjustStartTime();
			repaint();
			return;
		}
		if ((evt.getSource() == latLongBtn) || (evt.getSource() == popLatLong)) {
			generateLatLong();
			repaint();
			return;
		}
		if ((evt.getSource() == w3wBtn) || (evt.getSource() == popW3W)) {
			generateW3W();
			repaint();
			return;
		}

		if (evt.getSource() == gotoBtn) {
			String kpStr = JOptionPane.showInputDialog(this, "Desired KP", "Go To KP",
					JOptionPane.INFORMATION_MESSAGE);
			if (kpStr == null) {
				return;
			}
			double desKP = 0;
			try {
				desKP = new Double(kpStr);
			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, "Bad KP entered.",
						"DataVerse", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (snappedSet == -1) {
				snappedSet = 0;
			}
			// findByKP returns -1 when no event lies within the 50.0 tolerance of the entered KP.
			snappedEvt = evtSet(snappedSet).findByKP((float) desKP, 50.0);
			if (snappedEvt == -1) {  // If not on an event, KP must be somewhere in the data
				// PIPE checks the KP against the snapped set's own range, and BAR checks it
				// against the overall minKP/maxKP. In NAV and RISER modes a KP with no nearby
				// event does nothing.
				switch (displayMode) {
					case PIPE:
						if ((desKP < evtSet(snappedSet).minKP) || (desKP > evtSet(snappedSet).maxKP)) {
							JOptionPane.showMessageDialog(this, "KP outwith range of event file.",
									"DataVerse", JOptionPane.ERROR_MESSAGE);
							return;
						} else {
							centreOnKP(desKP, true);
							tellBrothersKP_Zoom();
						}
						break;
					case BAR:
						if ((desKP < minKP) || (desKP > maxKP)) {
							JOptionPane.showMessageDialog(this, "KP outwith range ofdata.",
									"DataVerse", JOptionPane.ERROR_MESSAGE);
							return;
						} else {
							centreOnKP(desKP, true);
							tellBrothersKP_Zoom();
						}
						break;
					default:
						break;
				}
			} else {
				setSnappedPt(snappedSet, snappedEvt, true);
			}
			return;
		}

		if (evt.getSource() == videoBtn) {
			fnCalls++;
			// The video limit is lower, at 4. This path does not reset fnCalls, so each further
			// press shows the dialog until a zoom past 16 resets it.
			if ((fnCalls > 4) && (dvCore.fullVersion == false)) {
				securityDialog sd = new securityDialog();
				sd.setVisible(true);
				return;
			}
			if (snappedEvt == -1) {
				JOptionPane.showMessageDialog(this, "No event selected!",
						"DataVerse", JOptionPane.WARNING_MESSAGE);
				parentFrame.setVisible(false); // Ensure focus
				parentFrame.setVisible(true);
				return;
			}
			// While vsDialog.isDefault is set, the video settings dialog opens instead of
			// playback.
			if (vsDialog.isDefault) {
				vsDialog vsd = new vsDialog(null);
				vsd.setVisible(true);
			} else {  // Assume local playback
				dvCore.playVideoLocally(asset, evtSet(snappedSet).item(snappedEvt).dateTime,
						vsDialog.doHD, evtSet(snappedSet).item(snappedEvt).videoChannel);
			}
			return;
		}
		if (evt.getSource() == nextBtn) {
			selectNextEvent();
			return;
		}
		if (evt.getSource() == prevBtn) {
			selectPrevEvent();
			return;
		}
		if (evt.getSource() == nextAnomBtn) {
			if (snappedEvt == -1) {
				JOptionPane.showMessageDialog(this, "No event selected",
						"DataVerse", JOptionPane.ERROR_MESSAGE);
				return;
			}
			anomText.setText("" + evtSet(snappedSet).getNextUnusedNumber());
			return;
		}
		if ((evt.getSource() == detailChk) && (initDone == true)) {
			if (!detailChk.isSelected()) {
				alphaPanel.setVisible(false);
				editPanel.setVisible(false);
			} else {
				alphaPanel.setVisible(true);
				// The edit panel appears only when the panel is editable, or for an imUser on the
				// first box.
				editPanel.setVisible(editable || (dvCore.imUser() && (boxNum == 0)));
			}
			doLayout();
			repaint();
			return;
		}
		if ((evt.getSource() == speedChoice) && (initDone == true)) {
			// The list order must match spdMode. Any index above 4 selects ALL, and index 0 (NONE)
			// hides the speed panel.
			switch (speedChoice.getSelectedIndex()) {
				case 0:
					speedMode = spdMode.NONE;
					break;
				case 1:
					speedMode = spdMode.SPEED;
					break;
				case 2:
					speedMode = spdMode.HEIGHT;
					break;
				case 3:
					speedMode = spdMode.HEART;
					break;
				case 4:
					speedMode = spdMode.CADENCE;
					break;
				default:
					speedMode = spdMode.ALL;
			}
			speedPanel.setVisible(speedChoice.getSelectedIndex() > 0);
			doLayout();
			repaint();
			return;
		}
		// The mode changes only when the button ends up selected. changedMode tells the next
		// repaint that the mode has been reset.
		if (evt.getSource() == pipeSel) {
			if (pipeSel.isSelected()) {
				displayMode = dMode.PIPE;
				changedMode = true;
				repaint();
			}
			return;
		}
		if (evt.getSource() == navSel) {
			if (navSel.isSelected()) {
				displayMode = dMode.NAV;
				changedMode = true;
				repaint();
			}
			return;
		}
		if (evt.getSource() == barSel) {
			if (barSel.isSelected()) {
				displayMode = dMode.BAR;
				changedMode = true;
				repaint();
			}
			return;
		}

		if (evt.getSource() == xpBtn) {
			callXPviewer();
			return;
		}
		if (evt.getSource() == mbeamBtn) {
			callMbeamviewer();
			return;
		}
		if (evt.getSource() == structureBtn) {
			callStructureViewer();
			return;
		}
		if (evt.getSource() == overlayBtn) {
			callOverlayDialog();
			return;
		}

		if (evt.getSource() == insertBtn) {
			insertEvent();
			return;
		}
		if (evt.getSource() == deleteBtn) {
			deleteEvent();
			return;
		}
		if (evt.getSource() == commitBtn) {
			if (dvCore.fullVersion == false) {  // Saving needs the full version
				securityDialog sd = new securityDialog();
				sd.setVisible(true);
				return;
			}
			readAlphaFields();
			// With nothing selected and exactly one set loaded, the first event of that set is
			// chosen so the save can go ahead.
			if (snappedSet == -1) {
				if (events.size() == 1) {
					snappedSet = 0;
					snappedEvt = 0;
				}
			}
			if (snappedSet == -1) {
				JOptionPane.showMessageDialog(this, "No events selected.",
						"DataVerse", JOptionPane.ERROR_MESSAGE);
				return;
			}
			// GPX, TCX, KML and Shapefile sets are saved in DataVerse format under a new
			// extension, so the source file is not overwritten. For example, "track.gpx" gives
			// posn 6 and becomes "track.lfs".
			if ((evtSet(snappedSet).getFileType() == eventList.ftype.GPX)
					|| (evtSet(snappedSet).getFileType() == eventList.ftype.TCX)
					|| (evtSet(snappedSet).getFileType() == eventList.ftype.KML)
					|| (evtSet(snappedSet).getFileType() == eventList.ftype.Shapefile)) {
				int retval = JOptionPane.showConfirmDialog(this,
						"This will be saved in DataVerse format.\n"
						+ "You can use the Report Builder to create new KML, GPX or Shape files.",
						"DataVerse", JOptionPane.OK_CANCEL_OPTION);
				if (retval != JOptionPane.OK_OPTION) {
					return;
				}
				String newName = evtSet(snappedSet).getFilename();
				int posn = newName.lastIndexOf(".") + 1;
				evtSet(snappedSet).setFilename(newName.substring(0, posn) + "lfs");
			}
			boolean ok = evtSet(snappedSet).save();
			if (ok) {
				dvCore.logger.fine(evtSet(snappedSet).getFilename() + " saved OK");
				JOptionPane.showMessageDialog(this, evtSet(snappedSet).getFilename() + " saved OK",
						"DataVerse", JOptionPane.INFORMATION_MESSAGE);
			} else {
				dvCore.logger.severe("Error saving " + evtSet(snappedSet).getFilename());
				JOptionPane.showMessageDialog(this, "Error saving " + evtSet(snappedSet).getFilename(),
						"DataVerse", JOptionPane.ERROR_MESSAGE);
			}
			parentFrame.setVisible(false);
			parentFrame.setVisible(true);
			try {
				((mainScreen) (dvCore.mainScreen)).
						populateDataTables(mainScreen.paneType.All);
			} catch (Exception e) {/* No Data screen */	}
			return;
		}

		// Codes can be changed only when the panel is editable and an event is snapped; a
		// cancelled selector returns null and changes nothing.
		if ((evt.getSource() == codeBtn) && (editable)) {
			codeSelector fp = new codeSelector(null);
			fp.setModal(true);
			fp.setVisible(true);
			ecode code = fp.getSelectedCode();
			if ((code != null) && (snappedEvt != -1)) {
				evtSet(snappedSet).item(snappedEvt).code = code;
				showSnapped(canvas.getGraphics());
				repaint();
			}
			return;
		}
	}

	private void generateW3W() {
		boolean allEvents = true;
		if (snappedSet == -1) {
			snappedSet = 0;   // Default to the first set
		}
		final eventList elist = evtSet(snappedSet);
		if (!elist.hasLatLong()) {
			JOptionPane.showMessageDialog(this, "Please generate lat/long data first.",
					"DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}

		// Sets over 20 events ask for a subset; OK limits the work to markers and labels. Sets of
		// 20 or fewer always process every event.
		if (elist.events.size() > 20) { // Ask whether for all, or markers/labels only
			int retval = JOptionPane.showConfirmDialog(this, "Generate W3W for non-nav marker / labelled events only?",
					"W3W", JOptionPane.OK_CANCEL_OPTION);
			if (retval == JOptionPane.OK_OPTION) {
				allEvents = false;
			}
		}
		// The slowness warning appears only when every event is processed and there are over 30. A
		// full run of 21 to 30 events starts without asking.
		if (allEvents && elist.events.size() > 30) { // A lot, so warn
			int retval = JOptionPane.showConfirmDialog(this, "You've got quite a bit of data, might take a while. Proceed?",
					"W3W", JOptionPane.OK_CANCEL_OPTION);
			if (retval != JOptionPane.OK_OPTION) {
				return;
			}
		}
		final boolean doAll = allEvents;

		// W3W generation runs on its own thread so the panel is not blocked while it works. elist
		// and doAll are final so the anonymous thread can capture them.
		new Thread() {
			@Override
			public void run() {
				ProgressMonitor pm = new ProgressMonitor(null, "Making W3W data", null, 0, elist.events.size());
				pm.setMillisToPopup(50);
				for (int lp = 0; lp < elist.events.size(); lp++) {
					// An event is processed when all are wanted, when it is not a nav marker, or
					// when its comment starts with "LABEL".
					if (doAll || !elist.item(lp).code.isNavMarker() || elist.item(lp).comments.startsWith("LABEL")) {
						elist.computeW3W(elist.item(lp));
					}
					pm.setProgress(lp);
				}
				pm.close();
				JOptionPane.showMessageDialog(null, "W3W added to comments. File not yet saved.",
						"DataVerse", JOptionPane.INFORMATION_MESSAGE);
				showSnapped(canvas.getGraphics());
				updateExtents();
			}
		}.start();
	}

	/**
	 * Sets the datum from the dialog, then recomputes lat/long for every event in the snapped set;
	 * the file is not saved.
	 */
	private void generateLatLong() {
		if (snappedSet == -1) {
			snappedSet = 0;
		}
		eventList elist = evtSet(snappedSet);
		latlongDialog lld = new latlongDialog();
		lld.setVisible(true);
		if (lld.okPressed() == false) {
			return;
		}
		// A datum index other than 0 to 2 keeps the list's current geodesy, and the recompute
		// below uses it.
		switch (lld.getDatum()) {
			case 0:
				elist.geodesy = eventList.geodesyType.UKOS;
				break;
			case 1:
				elist.geodesy = eventList.geodesyType.EIRE;
				break;
			case 2:
				// The appended space keeps charAt(0) valid for an empty entry; a space then fails
				// the C to X band check below.
				char latStr = (lld.getLat() + " ").charAt(0);
				int longZ = lld.getLong();
				// The checks follow UTM limits: zones 1 to 60 and latitude bands C to X.
				if ((longZ < 1) || (longZ > 60)) {
					JOptionPane.showMessageDialog(this, "Bad WGS84 longitude parameter.",
							"DataVerse", JOptionPane.ERROR_MESSAGE);
					return;
				}
				if ((latStr < 'C') || (latStr > 'X')) {
					JOptionPane.showMessageDialog(this, "Bad WGS84 latitude parameter.",
							"DataVerse", JOptionPane.ERROR_MESSAGE);
					return;
				}
				elist.geodesy = eventList.geodesyType.WGS84;
				elist.latZone = latStr;
				elist.longZone = longZ;
		}
		for (int lp = 0; lp < elist.events.size(); lp++) {
			elist.computeLatLong(elist.item(lp));
		}
		// The chosen geodesy and zone are copied here so this panel matches the list it just
		// recomputed.
		geodesy = elist.geodesy;
		longZone = elist.longZone;
		JOptionPane.showMessageDialog(this, "Lat/long updated. File not yet saved.",
				"DataVerse", JOptionPane.INFORMATION_MESSAGE);
		showSnapped(canvas.getGraphics());
		updateExtents();
	}

	private void adjustStartTime() {
		if (snappedSet == -1) {
			snappedSet = 0;
		}
		eventList el = evtSet(snappedSet);
		// The first event is taken as the start time, so the set needs at least one event.
		Date dt = el.item(0).dateTime;
		String start = dvCore.niceDate(dt) + ' ' + dvCore.niceTime(dt);
		String str = JOptionPane.showInputDialog(this, "New start time ",
				start);
		if (str == null) {
			return;
		}
		try {
			dt = dvCore.guessDateFormat("", str, 0);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Bad time entered.",
					"DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Shift every event by the difference from the old start time
		long offset = dt.getTime() - el.item(0).dateTime.getTime();
		// Every event moves by the same offset, so the spacing between events is kept. If the old
		// start is 10:00:00 and the new one 10:05:00, the offset is 300000 ms and it is added to
		// every event.
		for (int lp = 0; lp < el.events.size(); lp++) {
			el.item(lp).dateTime = new Date(el.item(lp).dateTime.getTime() + offset);
		}
		JOptionPane.showMessageDialog(this, "Times adjust, file has not been saved.",
				"DataVerse", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Replaces KP and DCC from easting and northing, using only the first loaded KP file.
	 */
	private void recomputeKPDCC() {
		if (kpfiles.isEmpty()) {
			JOptionPane.showMessageDialog(this, "No KP files loaded",
					"DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}
		int retval = JOptionPane.showConfirmDialog(this, "Recompute using KP file "
				+ kpfiles.elementAt(0).getFilename() + "?",
				"DataVerse", JOptionPane.OK_CANCEL_OPTION);
		if (retval != JOptionPane.OK_OPTION) {
			return;
		}
		KPfile kpf = kpfiles.elementAt(0); // Only the first KP file is used
		eventList elist = evtSet(snappedSet);
		int lp, ptsOK = 0;
		for (lp = 0; lp < elist.events.size(); lp++) {
			event ev = elist.item(lp);
			// calcKPDCC returns KP in p.e and DCC in p.n. Events with an invalid result keep their
			// old values and are left out of ptsOK.
			position p = kpf.calcKPDCC(ev.e, ev.n);
			if (p.valid == true) {
				ev.kp = (float) p.e;
				ev.dcc = (float) p.n;
				ptsOK++;
			}
		}
		String resultStr = "Found " + ptsOK + " out of " + elist.events.size() + " points.";
		JOptionPane.showMessageDialog(this, resultStr,
				"DataVerse", JOptionPane.INFORMATION_MESSAGE);
	}

	private void recomputeEN() {
		if (kpfiles.isEmpty()) {
			JOptionPane.showMessageDialog(this, "No KP files loaded",
					"DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}
		int retval = JOptionPane.showConfirmDialog(this, "Recompute using KP file "
				+ kpfiles.elementAt(0).getFilename() + "?",
				"DataVerse", JOptionPane.OK_CANCEL_OPTION);
		if (retval != JOptionPane.OK_OPTION) {
			return;
		}
		KPfile kpf = kpfiles.elementAt(0); // Only the first KP file is used
		eventList elist = evtSet(snappedSet);
		int lp, ptsOK = 0;
		for (lp = 0; lp < elist.events.size(); lp++) {
			event ev = elist.item(lp);
			// The reverse of recomputeKPDCC: KP and DCC in, easting and northing out. An invalid
			// result leaves the event unchanged.
			position p = kpf.calcEN(ev.kp, ev.dcc);
			if (p.valid == true) {
				ev.e = p.e;
				ev.n = p.n;
				ptsOK++;
			}
		}
		String resultStr = "Found " + ptsOK + " out of " + elist.events.size() + " points.";
		JOptionPane.showMessageDialog(this, resultStr,
				"DataVerse", JOptionPane.INFORMATION_MESSAGE);
	}
}
