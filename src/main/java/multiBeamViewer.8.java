import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import data.OSmap;
import data.anomList;
import data.anomaly;
import data.ecode;
import data.event;
import data.eventList;
import data.googleMap;
import data.mapFeature;
import data.multibeam;
import data.xprofileList;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import utils.dvCore;
import utils.videoPlayer;
import utils.videoPlayerMac;

public class multiBeamViewer extends JFrame implements ActionListener, MouseListener, MouseMotionListener {

	private BranchGroup objRoot;
	private TransformGroup tg = null;
	
	private BranchGroup pointerGroup = null;
	
	private SimpleUniverse u;
	private static Appearance appWhite;
	
	private GridBagLayout gridBag = null;
	
	private JTextField eTxt, nTxt;
	private JTextField depthTxt;
	private JTextField minDepthTxt, maxDepthTxt;
	
	private JTextField eventTxt;
	private JComboBox markerSel;
	private multibeam mbeamData[];
	
	/**
	 * Index into mbeamData of the data set shown.
	 */
	private int activeSet = 0;
	
	private boolean showPipe = false;
	private boolean zJumps = true;
	private boolean showScale = true;
	private boolean showPipesExposed = false;
	private boolean showTextures = false;
	private boolean show3Dlabels = true;
	private boolean useEventBathy = false;
	private boolean isTerrain = false;
	private boolean mapLoading = false;
	
	// Filter of event codes and whether each one is shown.
	private String codeFilter[][] = null;
	
	// Centre of current map.
	private double centreE, centreN;
	private Point3d viewPosn = null;
	private double rotAngle = 0.0, tiltAngle = 0.0;
	/**
	 * Half the side in metres of the square area shown; map extents use twice this.
	 */
	private double sizeM = 20.0;
		
	private char latZone = ' ';
	private eventList.geodesyType geodesy = eventList.geodesyType.AUTOMATIC;
	private int longZone = 0;
	
	private String asset;
	
	private Vector<eventList> events;
	private Vector<xprofileList> xps;
	
	private event selEvent = null;
	/**
	 * -1 when no event file is selected.
	 */
	private int selectedEventSet = -1;
	
	private String bookMarkStr = null;

	// Pointer to VisualSoft dialog if used.
	private vsDialog vSoftDialog = null;
	/**
	 * Holds a videoPlayer or a videoPlayerMac.
	 */
	private Object videoDialog = null;
	private int lastVideoChannel = 0;
	
	private OSmap osMap = null;
	
	private googleMap GoogleMap = null;
	
	private multibeam.displayModes displayMode = multibeam.displayModes.FalseColour;
	
	private JTextField kpText;
	private JTextField dateText;
	private JTextField timeText;
	private JComboBox vchannelSel;
	/**
	 * Maps displayMode ordinals to the case numbers used by the switches.
	 */
	private static int[] $SWITCH_TABLE$data$multibeam$displayModes;

	private void tiltScene(double angle) {	
		
		// Without a view position, tilt the scene in the 3D world instead.
		if (this.viewPosn == null) {
			// With no view position the scene itself is rotated, but tiltAngle still accumulates
			// so a later view tilt starts from it.
			Transform3D sceneTrans = new Transform3D();
			this.tg.getTransform(sceneTrans);
			Transform3D xRot = new Transform3D();
			xRot.rotX((angle * Math.PI) / 180.0);
			// Degrees to radians, so 90 becomes pi/2; the angle adds to earlier tilts.
			this.tiltAngle += ((angle * Math.PI) / 180.0);
			sceneTrans.mul(xRot);
			this.tg.setTransform(sceneTrans);
			return;
		}
		
		// Otherwise change the tilt angle of the view.
		this.tiltAngle += ((angle * Math.PI) / 180.0);

		ViewingPlatform ourView = this.u.getViewingPlatform();
		TransformGroup viewTransformGroup = ourView.getViewPlatformTransform();
		Transform3D viewTransform = new Transform3D();

		// Position of the view with respect to the world NED axis's.
		Point3d eye = new Point3d(this.centreE - this.viewPosn.x,
				(this.viewPosn.z - this.mbeamData[this.activeSet].getFirstDepth()) + 3.0, this.viewPosn.y - this.centreN);
		
		// Where the view is looking at, in world positions.
		Point3d center = new Point3d(eye);
		
		// Rotate this point by the requested X and Y angles.
		Transform3D t = new Transform3D();
		// A point 100 units along z is tilted about X and then turned about Y, which gives the
		// look target ahead of the eye; doing the tilt first keeps it about the viewer's own
		// horizontal axis.
		Point3d pt = new Point3d(0.0, 0.0, 100.0);
		t.rotX(this.tiltAngle);
		t.transform(pt);
		t = new Transform3D();
		t.rotY(this.rotAngle);
		t.transform(pt);
		center.x += pt.x;
		center.y += pt.y;
		center.z += pt.z;
		
		// Set the viewing point and angles.
		viewTransform.lookAt(eye, center, new Vector3d(0.0, 1.0, 0.0));
		// lookAt gives a world-to-eye transform, but the view platform needs eye-to-world, so it
		// is inverted.
		viewTransform.invert();
		viewTransformGroup.setTransform(viewTransform);
	}
	
	private void insertNewEvent() {
		
		// If nothing selected, tell them.
		if (this.selectedEventSet == -1 || this.selEvent == null) {
			JOptionPane.showMessageDialog(this, "Right click to select event file.", "DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}
			
		// Get  desired KP.
		String kpStr = JOptionPane.showInputDialog(this, "Desired KP", "Create event",
                JOptionPane.INFORMATION_MESSAGE);
		// Null means the dialog was cancelled.
		if (kpStr == null) return;
		float desKP = 0.0f;
		try {
			Float f = new Float(kpStr);
			desKP = f.floatValue();
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Bad KP entered.", "DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		// Copy the selected event as the new one.
		eventList elist = this.events.elementAt(this.selectedEventSet);
		
		event newEvent = new event();
		newEvent.copy(this.selEvent, desKP, this.selEvent.code);
		
		// The 3 unit offset only survives when a neighbour is missing, since interpolation below
		// overwrites e and n.
		newEvent.e += 3.0;
		newEvent.n += 3.0;
		
		// Find the events either side.
		int insPosn = elist.getInsertPosition(desKP);
		event e1 = elist.item(insPosn - 1);
		event e2 = elist.item(insPosn);
		
		// Interpolate event from KP, time and bathymetry.
		if ((e1 !=  null) && (e2 != null)) {
			newEvent.e = dvCore.interpolate(desKP, e1.kp, e2.kp, e1.e, e2.e);
			newEvent.n = dvCore.interpolate(desKP, e1.kp, e2.kp, e1.n, e2.n);
			long tDiff = e2.dateTime.getTime() - e1.dateTime.getTime();
			// Time is interpolated by KP fraction; with neighbours at KP 1.0 and 2.0 that are 60 s
			// apart, KP 1.25 lands 15 s after the first.
			long newTime = (long)((double)tDiff * ((desKP - e1.kp) / (e2.kp - e1.kp)));
			newEvent.dateTime = new Date(e1.dateTime.getTime() + newTime);
			newEvent.bathy = (float)dvCore.interpolate(desKP, e1.kp, e2.kp, e1.bathy, e2.bathy);
		}
		
		this.selEvent = newEvent;
		
		// Add the new event, and reindex it.
		elist.events.addElement(newEvent);
		// addElement appends at the end whatever the KP, so the list is reindexed by KP
		// afterwards.
		elist.reindexKP();
		
		elist.setModified(true);
		
		// Show the fields of the new event.
		fillEventDetails(this.selEvent);
		
		// Restores the video channel last used.
		this.vchannelSel.setSelectedIndex(this.lastVideoChannel);
		
		// Update 3D scene.
		updateEvents();
		showSelectedArrow();
	}
	
	private void showEventPictures() {
		if (this.selEvent == null) {
			JOptionPane.showMessageDialog(this, "No selected event. Select one with right mouse button.", "DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		eventList elist = events.elementAt(this.selectedEventSet);
		anomList anoms = anomList.getAnomDB(asset, elist.getType(), elist.getYear());
		anomaly anom = anoms.findAnom(elist.getIdentifier(), this.selEvent.anomaly);
		
		String names = "";
		
		if (anom != null)
			names = anom.picNames;
		
		if (this.selEvent.numPictures > 0) {
			names += " " + this.selEvent.pictures;
		}
		
		// Fewer than 4 characters counts as no photos, which covers an empty string or a lone
		// separator.
		if (names.length() < 4) {
			JOptionPane.showMessageDialog(null, "No photos found", "DataVerse", JOptionPane.ERROR_MESSAGE);
		} else {
			dvCore.showPictures(elist.getPictureDir(), names);
		}
	}
	
	private void changeEventsLoaded(String newBookMark) {
		this.bookMarkStr = newBookMark;
				
		// Remove existing events.
		this.events.removeAllElements();
		
		// Scan through the book marks and find the ones with a name equal to newBookMark.
		for (int lp = 0;lp < mainScreen.bookMarks.size();lp++) {
			if (mainScreen.bookMarks .elementAt(lp).startsWith("name:")) {
				// substring(6) skips the five characters of "name:" plus one more, so "name:
				// Survey" gives "Survey".
				String name = mainScreen.bookMarks.elementAt(lp).substring(6);
				
				// Found one.
				if (name.equals(this.bookMarkStr)) {
					
					// Get all the bookmark data entries starting with "data:".
					while (true) {
						// Consumes the consecutive "data:" lines after the matching name and stops
						// at the first line that is not one.
						lp++;
						if (lp >= mainScreen.bookMarks.size())
							break;
						
						String str= mainScreen.bookMarks.elementAt(lp);
						if (str.startsWith("data:") == false)
							break;
						
						int separator = str.indexOf("|");
						int separator2 = str.indexOf("#");
						
						if (separator != -1 && separator2 != -1) {
							// As with names, the type starts one character after "data:"; the file
							// name lies between "|" and "#", and lines without both are ignored.
							String ftype = str.substring(6, separator);
							
							if (ftype.equals("Events")) {
								String fname = str.substring(separator + 1, separator2);
								
								String dir = dvCore.getDirectory(this.asset, dvCore.filetypes.EVENT, 0, null, false);
								if (dir != null) {
									File fl = new File(dir + fname);
									if (fl.exists()) {
										eventList elist = new eventList(this.asset, fname);
										// Event files with no events are not loaded.
										if (elist.events.size() > 0)
											events.add(elist);
									}
								}
							}
						}
					}
				}
			}
		}

		// Update the scene with the new events integrated.
		updateScene();
	}
	
	private void callOverlayDialog() {
		overlayDialog od = new overlayDialog(this.codeFilter, this.zJumps, this.showPipe, this.showScale,
				this.showTextures, this.show3Dlabels, this.useEventBathy, this.showPipesExposed, this.displayMode);
		od.setLocationRelativeTo(null);
		od.setVisible(true);
				
		if (od.okPressed() == true) {
			if (this.codeFilter != null) {
				// Entries are the strings "true" or "false"; isEnabled compares against "true".
				for (int lp = 0; lp < this.codeFilter.length;lp++) 
					this.codeFilter[lp][1] = od.getCode(lp);
			}
			
			this.showScale = od.getShowScale();
			this.showTextures= od.getTextures();
			this.show3Dlabels = od.getShow3Dlabels();
			this.displayMode = od.getDisplayMode();
			this.useEventBathy = od.getUseEventBathy();
			
			// Has the pipe display changed?
			if (this.showPipe != od.getShowPipe() || this.showPipesExposed != od.getExposePipes()) {
				// Pipes stay on if either pipe option is chosen; groups are built only when
				// switched on.
				this.showPipe = od.getShowPipe() || od.getExposePipes();
				
				// Create pipelines if its on.
				if (this.showPipe)
					createPipeGroup();
			}

			// Assigned only after the comparison above, which needs the old value.
			this.showPipesExposed = od.getExposePipes();
			
			// Has Z jumps changed.
			if (this.zJumps != od.getZjumps()) {
				this.zJumps = od.getZjumps();
				
				// Set to remove jumps.
				if (this.zJumps)
					this.mbeamData[this.activeSet].setDepthJump(300.0);
				else
					this.mbeamData[this.activeSet].setDepthJump(0.18);
			}
			
			// The event field spans 15 columns beside the marker selector, and 16 when the
			// selector is hidden so it takes the freed column.
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.gridwidth = 15;
			if (this.showTextures == false)
				c.gridwidth++;
			this.eventTxt.setEditable(false);
			this.gridBag.setConstraints(this.eventTxt, c);
			this.markerSel.setVisible(this.showTextures);
			
			// Reload the map.
			switch ($SWITCH_TABLE$data$multibeam$displayModes()[this.displayMode.ordinal()]) {
			case 3:
			case 4:
				updateSceneMaps();
				break;
				
			default:
				updateScene();
				break;
			}
		}
	}
	
	// Generate event bathymetry.
	private int genEventHeights() {
		int modded = 0;
		
		// Read each event file in turn.
		for (int evtfl = 0; evtfl < this.events.size(); evtfl++) {
			eventList elist = this.events.elementAt(evtfl);
			
			// Skip Shapefiles and "str" type lists.
			if (elist.getFileType() != eventList.ftype.Shapefile && !elist.getType().equals("str")) {
			
				// Scan through each event in the list.
				for (int lp = 0; lp < elist.events.size();lp++) {
					event evt = elist.item(lp);
					
					// Is this event in scope?
					if (Math.abs(this.centreE - evt.e) < this.sizeM) {
						if (Math.abs(evt.n - this.centreN) <  this.sizeM) {
							
							// Get the depth at the event location, less 10cm.
							double depth = this.mbeamData[this.activeSet].getENdepth(evt.e, evt.n) - 0.1;
							
							// Allow for areas with no bathymetry.
							if (depth < -100000.0) {
								if (evt.bathy != 0.0f && evt.bathy <= 990.0f) 
									depth = evt.bathy;
								else
									depth = this.mbeamData[this.activeSet].getFirstDepth();
							}
							
							// Set the depth and mark the list as modified.
							if (depth > -100000.0) {
								evt.bathy = (float)depth;
								elist.setModified(true);
							}
						}
					}
				}
			}
			
			// Has this list been changed?
			if (elist.getModified()) {
				elist.save();
				modded ++;
			}
		}
		
		return modded;
	}
	
	private void updateSceneMaps() {
		
		// Create the map layer for the first time.
		switch ($SWITCH_TABLE$data$multibeam$displayModes()[this.displayMode.ordinal()]) {
		case 3: {
			// Pixel count spans the full width at grid resolution; size 20 m and cell 0.1 m give
			// 400 pixels and a navZoom of 10 pixels per metre.
			final int pixelSize = (int)((2.0 * this.mbeamData[0].getSizeMetres()) / this.mbeamData[0].getGridCellSize());
			final double navZoom = (pixelSize / (2.0 * this.mbeamData[0].getSizeMetres()));
			
			if (this.osMap == null) {					
				// The map loads on a separate thread with mapLoading set, and the scene is rebuilt
				// from that thread once loading ends. If the database is missing, the thread stops
				// without a rebuild.
				new Thread() {
					public void run() {
						multiBeamViewer.this.mapLoading = true;
						
						multiBeamViewer.this.loadOSmap();
						
						// The map database could not be opened.
						if (multiBeamViewer.this.osMap == null) {
							multiBeamViewer.this.mapLoading = false;
							return;
						}
						
						multiBeamViewer.this.osMap.drawOSmap(true, pixelSize, pixelSize, multiBeamViewer.this.centreE, multiBeamViewer.this.centreN, navZoom);
						multiBeamViewer.this.mbeamData[0].setOSmap(multiBeamViewer.this.osMap);
						// Only set 0 is required; sets 1 and 2 are optional and skipped when null.
						if (multiBeamViewer.this.mbeamData[1] != null)
							multiBeamViewer.this.mbeamData[1].setOSmap(multiBeamViewer.this.osMap);
						if (multiBeamViewer.this.mbeamData[2] != null)
							multiBeamViewer.this.mbeamData[2].setOSmap(multiBeamViewer.this.osMap);
						
						multiBeamViewer.this.mapLoading = false;
						updateScene();
					}
				}.start();
			} else {
				this.osMap.drawOSmap(true, pixelSize, pixelSize, this.centreE, this.centreN, navZoom);
				updateScene();
			}
			break;
		}
		
		case 4:
			// The Google map is built once at the centre current then; later calls reuse it
			// without re-centring, unlike the OS map, which is redrawn at the current centre.
			if (this.GoogleMap == null) {
				
				new Thread() {
					public void run() {
						multiBeamViewer.this.mapLoading = true;
						multiBeamViewer.this.GoogleMap = new googleMap(null, multiBeamViewer.this.asset, multiBeamViewer.this.centreE, multiBeamViewer.this.centreN,
								multiBeamViewer.this.sizeM * 2.0, multiBeamViewer.this.sizeM * 2.0, -1, multiBeamViewer.this.geodesy, multiBeamViewer.this.latZone, multiBeamViewer.this.longZone);
						multiBeamViewer.this.mbeamData[0].setGoogleMap(multiBeamViewer.this.GoogleMap);
						if (multiBeamViewer.this.mbeamData[1] != null)
							multiBeamViewer.this.mbeamData[1].setGoogleMap(multiBeamViewer.this.GoogleMap);
						if (multiBeamViewer.this.mbeamData[2] != null)
							multiBeamViewer.this.mbeamData[2].setGoogleMap(multiBeamViewer.this.GoogleMap);
						
						multiBeamViewer.this.mapLoading = false;
						updateScene();
					}
				}.start();
			} else {
				updateScene();
			}
			break;
			
		default:
			updateScene();
			break;
		}
		System.gc();
	}
	
	private void loadOSmap() {
		this.osMap = new OSmap("OS_Open_Zoomstack.gpkg", this.centreE, this.centreN, this.sizeM * 2.0);
		// On failure osMap is null, which the loading thread checks.
		if (this.osMap.exists()  == false) {
			this.osMap = null;
			JOptionPane.showMessageDialog(this, "OS Map SQL database not found.", "DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		ProgressMonitor pm = new ProgressMonitor(null, "Loading OS map layers", null,   0, 13);
		pm.setMillisToPopup(50);
		
		this.osMap.addLayer("land", mapFeature.featureType.Land, mapFeature.pointType.Polygon);
		pm.setProgress(1);
		this.osMap.addLayer("surfacewater" , mapFeature.featureType.Water, mapFeature.pointType.Polygon);
		pm.setProgress(2);
		this.osMap.addLayer("woodland", mapFeature.featureType.Trees, mapFeature.pointType.Polygon);
		pm.setProgress(3);
		this.osMap.addLayer("waterlines", mapFeature.featureType.Water, mapFeature.pointType.Line);
		pm.setProgress(4);
		this.osMap.addLayer("contours", mapFeature.featureType.Countour, mapFeature.pointType.Line);
		pm.setProgress(5);
		this.osMap.addLayer("foreshore", mapFeature.featureType.Mud, mapFeature.pointType.Polygon);
		pm.setProgress(6);
		this.osMap.addLayer("local_buildings", mapFeature.featureType.Building, mapFeature.pointType.Polygon);
		pm.setProgress(7);
		
		// Railways.
		this.osMap.addLayer("rail", mapFeature.featureType.Railway, mapFeature.pointType.Line);
		pm.setProgress(8);
		
		// Roads.
		this.osMap.addLayer("roads_local", mapFeature.featureType.RoadC, mapFeature.pointType.Line);
		pm.setProgress(9);
		this.osMap.addLayer("roads_regional", mapFeature.featureType.RoadB, mapFeature.pointType.Line);
		pm.setProgress(10);
		this.osMap.addLayer("roads_national", mapFeature.featureType.RoadA, mapFeature.pointType.Line);
		pm.setProgress(11);
		
		// Electricity lines.
		this.osMap.addLayer("etl", mapFeature.featureType.Electricity, mapFeature.pointType.Line);
		pm.setProgress(12);
		
		pm.close();
	}
	
	private void createPipeGroup() {
		
		// Load in the profile data if not doing textures.
		if (this.xps == null && this.showTextures == false)
			loadProfiles();
		
		if (this.xps != null && this.showTextures == false)
			createPipelinesFromXPs();
		else {
			boolean made3D = createPipelinesFromEvents();
			if (made3D == false)
				this.showPipe= false;
		}
	}
	
	@Override
	public void mouseMoved(MouseEvent e) {
		
		if (this.objRoot == null) return;
		
		// Get the co-ordinate of the mouse position.
		Point3d posn = getMouseEN(e.getX(), e.getY());
		
		NumberFormat form = NumberFormat.getInstance();
		form.setMinimumFractionDigits(2);
		form.setMaximumFractionDigits(2);
		
		this.eTxt.setText(form.format(posn.x));
		this.nTxt.setText(form.format(posn.y));
		
		// Remove any existing pointer.
		if (this.pointerGroup != null)
			this.objRoot.removeChild(this.pointerGroup);
		
		// The old pointer is removed first, so it disappears even when there is no data.
		if (this.mbeamData == null) return;
		
		// Get the depth at that location.
		double depth = this.mbeamData[this.activeSet].getENdepth(posn.x, posn.y);
		
		// Treat missing Blueview depths as zero.
		if (depth < -100000.0 && this.mbeamData[this.activeSet].getIsBlueview()) depth = 0.0;
		
		if (depth > -100000.0) {
			// Terrain shows height, so the depth is negated.
			if (this.isTerrain)
				this.depthTxt.setText(form.format(-depth));
			else {
				if (this.mbeamData[this.activeSet].getIsBlueview())
					this.depthTxt.setText(form.format(depth + mbeamData[this.activeSet].getBlueViewDepthOffset()));
				else
					this.depthTxt.setText(form.format(depth));
			}
			
			// Display a pointer object.
			this.pointerGroup = new BranchGroup();
			// ALLOW_DETACH is needed so this live group can be removed on the next mouse move.
			this.pointerGroup.setCapability(BranchGroup.ALLOW_DETACH);
			this.pointerGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
			this.pointerGroup.setUserData("pointer");

			Point3f[] linePts = new Point3f[2];
			LineArray line = new LineArray(2, LineArray.COORDINATES);
			
			// The marker height is 6% of sizeM; with sizeM 20 the line rises 1.2 above the seabed
			// point.
			double msize = 6.0 * this.sizeM / 100.0;
			
			// Scene coordinates are x = -(E - centreE), y = firstDepth - depth and z = N -
			// centreN, the same mapping used for the eye in tiltScene.
			linePts[0] = new Point3f(-(float)(posn.x - this.centreE), (float)(this.mbeamData[this.activeSet].getFirstDepth() - depth), (float)(posn.y - this.centreN));
			linePts[1] = new Point3f(-(float)(posn.x - this.centreE), (float)(msize + this.mbeamData[this.activeSet].getFirstDepth() - depth), (float)(posn.y - this.centreN));
			line.setCoordinates(0, linePts);
			
			Shape3D lineShape = new Shape3D(line,appWhite);
			this.pointerGroup.addChild(lineShape);
			this.pointerGroup.compile();
			this.objRoot.addChild(this.pointerGroup);
		} else
			this.depthTxt.setText("unknown");
		
		this.minDepthTxt.setText(form.format(this.mbeamData[this.activeSet].getMinDepth()));
		this.maxDepthTxt.setText(form.format(this.mbeamData[this.activeSet].getMaxDepth()));
	}
	
	private boolean isEnabled(ecode code) {
		// A null code, or one whose primary is not in the filter, counts as disabled. codeFilter
		// must be set before this is called.
		if (code == null) return false;
		String pri = code.getPri();
		
		for (int lp = 0;lp < this.codeFilter.length;lp++) {
			if (this.codeFilter[lp][0].equals(pri)) {
				return this.codeFilter[lp][1].equals("true");
			}
		}
		
		return false;
	}
	
	private void getTimeFromVideo() {
		Date videoTime = new Date();
		
		
		// Is VisualSoft the default video source?
		if (vsDialog.isDefault) {
			
			// Check for VisualSoft.
			if (this.vSoftDialog == null) {
				JOptionPane.showMessageDialog(this, "Can't find VisualSoft.", "DataVerse", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// Only VisualSoft also supplies the KP.
			videoTime = this.vSoftDialog.getVideoDate();
			this.kpText.setText("" + this.vSoftDialog.getVideoKP());
		} else {	
			
			// Check for DataVerse video player.
			if (this.videoDialog == null) {
				JOptionPane.showMessageDialog(this, "Can't see video player.", "DataVerse", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			// The video dialog is either a videoPlayer or a videoPlayerMac; a player that is
			// closing counts as absent.
			if (this.videoDialog instanceof videoPlayer) {
				if (((videoPlayer)this.videoDialog).getClosing()) {
					JOptionPane.showMessageDialog(this, "Can't see video player.", "DataVerse", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				videoTime = ((videoPlayer)this.videoDialog).getVideoDate();
			} else {
				if (((videoPlayerMac)this.videoDialog).getClosing()) {
					JOptionPane.showMessageDialog(this, "Can't see video player.", "DataVerse", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				videoTime = ((videoPlayerMac)this.videoDialog).getVideoDate();
			}
		}
		
		this.dateText.setText(dvCore.niceDate(videoTime));
		this.timeText.setText(dvCore.niceTime(videoTime));
	}
}
