import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;
import data.anomList;
import data.anomaly;
import data.event;
import data.eventList;
import data.exclusion;
import data.multibeam;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Vector;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.LineArray;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import utils.dvCore;

public class multiBeamViewer extends JFrame implements ActionListener, MouseListener, MouseMotionListener {
	private BranchGroup objRoot;
	private BranchGroup selectGroup = null;
	private BranchGroup pipeGroup = null;
	private BranchGroup navGroup = null;
	private BranchGroup labelGroup = null;
	private BranchGroup textureGroup = null;
	private SimpleUniverse u;
	private static Appearance appSelect;

	private JTextField eventTxt;
	private JComboBox markerSel;
	private JButton picsBtn;

	private multibeam [] mbeamData;			// multibeam data, multiple sets
	private int activeSet = 0;				// which set is displayed
	private boolean locatingIconMode = false;
	private boolean findingView = false;
	private boolean reCentreMode = false;
	private boolean showTextures = false;
	private boolean isTerrain = false;
	private int flattenMode = 0;
	private Point3d flattenPt1 = null;
	private Point3d flattenPt2 = null;
	private double flattenWidth = 6.0;

	private double centreE, centreN;		// centre of this area
	private Point3d viewPosn = null;
	private Vector<Point3d> markerPoles;
	private double rotAngle = 0.0;
	private double sizeM = 20.0;

	private String asset;
	private Vector<eventList> events;
	private Vector<BranchGroup> structures;

	private event selEvent = null;
	private int selectedEventSet = -1;
	private int lastVideoChannel = 0;

	private JTextField kpText, dateText, timeText, locationText, cpText, anomText, commentText, xText, yText, zText;
	private JButton evtCodeBtn;
	private JComboBox vchannelSel;
	private boolean editMode = false;

	/**
	 * Compute 3D volume between marker poles and seabed data
	 * Computes a square grid over the bounding box of the poles.
	 * For each grid point, test if within poles by sending a line
	 * from a point 10m west of the region to the grid point and counting the
	 * number of crossings of the poles polygon; if nc%2 == 1, grid pt inside polygon.
	 * For points inside poly, add difference between the average pole depth and
	 * seabed data value scaled by square grid cell size squared.
	 * Volume, area and average depth are shown in a dialog.
	 * @return volume
	 */
	private double compute3Dvolume()
	{
		// Bounding box of the marker poles; the large start values are replaced by the first
		// pole's coordinates.
		double minE = 1E10, minN = 1E10, maxE = -1E10, maxN = -1E10;
		double baseDepth = 0, volume = 0, area = 0, avgDepth = 0;
		int readings = 0;

		double cellSize = mbeamData[activeSet].getGridCellSize();
		for(int lp=0; lp<markerPoles.size(); lp++)
		{
			Point3d pt3d = markerPoles.elementAt(lp);
			if(pt3d.x < minE) minE = pt3d.x;
			if(pt3d.x > maxE) maxE = pt3d.x;
			if(pt3d.y < minN) minN = pt3d.y;
			if(pt3d.y > maxN) maxN = pt3d.y;
			baseDepth += pt3d.z;
		}
		double cs2 = cellSize * cellSize;
		// Base level is the mean pole depth. With no poles this is 0/0 (NaN), and the grid loops
		// below do nothing.
		baseDepth /= markerPoles.size();
		// The test point lies 10 m west of the box at mid northing, so it is always outside the
		// polygon.
		double testE = minE - 10, testN = (maxN + minN) / 2;

		// Truncation drops the last part cell. For example, a 25 m span with 2 m cells gives 12
		// columns, starting at minE.
		int gridXposns = (int)((maxE - minE) / cellSize);
		int gridYposns = (int)((maxN - minN) / cellSize);
		for(int xlp=0; xlp<gridXposns; xlp++)
		{
			for(int ylp=0; ylp<gridYposns; ylp++)
			{
				double e = minE + cellSize * xlp, n = minN + cellSize * ylp;
				int crossings = 0;
				// Each pole joins the next, and the last joins back to the first, so the polygon
				// is closed.
				for(int lines=0; lines<markerPoles.size(); lines++)
				{
					double endE, endN;
					if(lines < markerPoles.size()-1)
					{
						endE = markerPoles.elementAt(lines+1).x;
						endN = markerPoles.elementAt(lines+1).y;
					} else
					{
						endE = markerPoles.elementAt(0).x;
						endN = markerPoles.elementAt(0).y;
					}
					if(dvCore.doLinesCross(testE, testN, e-testE, n-testN,
										   markerPoles.elementAt(lines).x, markerPoles.elementAt(lines).y,
										   endE-markerPoles.elementAt(lines).x, endN-markerPoles.elementAt(lines).y))
						crossings++;
				}
				// An odd number of edge crossings between the outside test point and the grid
				// point means the grid point is inside.
				if(crossings%2 == 1)
				{
					double depth = mbeamData[activeSet].getENdepth(e, n);
					// Only depths above -10000 are counted, so cells without data add nothing to
					// volume, area or the average.
					if(depth > -10000)
					{
						// For example, with 0.5 m cells and a base of 50 against a seabed of 48,
						// this adds 0.25 * 2 = 0.5 cubic metres. A seabed deeper than the base
						// subtracts.
						volume += (cs2 * (baseDepth - depth));
						area += cs2;
						readings++;
						avgDepth += depth;
					}
				}
			}
		}	

		NumberFormat form = NumberFormat.getInstance();
	    form.setMinimumFractionDigits(1);
	    form.setMaximumFractionDigits(1);
	    // If no inside cell had data, this is 0/0 and the dialog shows NaN.
	    avgDepth /= readings;
	    
	    JOptionPane.showMessageDialog(this, "Volume "+form.format(volume)+" cubic metres\n"+
	    		"Area "+form.format(area)+" square metres\n"+
	    		"Average depth "+form.format(avgDepth)+"m",
				  "DataVerse", JOptionPane.INFORMATION_MESSAGE);

		return(volume);
	}

	private void callAnomalyDialog()
	{
		boolean detailPane = true;
		if(selectedEventSet == -1) return;
		// The detail pane opens only for an event with a non-empty anomaly number other than "0".
		if(selEvent == null) detailPane = false;
		else
			if((selEvent.anomaly.length()<1) || (selEvent.anomaly.equals("0"))) detailPane = false;
		
		anomSheet as = new anomSheet(asset);
		as.init();

		eventList elist = events.elementAt(selectedEventSet);
		as.addEventFile(elist.getFilename());
	    as.populateTable();
	    as.setVisible(true);
	    as.setLocationRelativeTo(null);

		if(selEvent != null) as.selectAnomaly(elist.getFilename(), selEvent.anomaly, detailPane);
	}

	private void deleteSnappedEvent()
	{
		if(selEvent == null) return;

		eventList elist = events.elementAt(selectedEventSet);
		elist.delete(selEvent);
		elist.setModified(true);
		
		selEvent = null;
		fillEventDetails(null);
	}

	private void parseEventFields()
	{
		if(selEvent == null) return;

		if(selEvent.code == null)
		{
			JOptionPane.showMessageDialog(this, "No event code selected", "Edit Event",
										  JOptionPane.ERROR_MESSAGE);
			return;
		}

		if(selectedEventSet == -1) selectedEventSet = 0;
		eventList elist = events.elementAt(selectedEventSet);
		// -54321.0 marks text that failed to parse, so a typed value of -54321 is also rejected. A
		// failed field keeps its old value, and the remaining fields are still applied.
		double d = parseDouble(kpText);
		if(d == -54321.0)
			JOptionPane.showMessageDialog(this, "Bad value for KP", "Edit Event",
										  JOptionPane.ERROR_MESSAGE);
		else selEvent.kp = (float)d;

		d = parseDouble(cpText);
		if(d == -54321.0)
			JOptionPane.showMessageDialog(this, "Bad value for CP contact", "Edit Event",
										  JOptionPane.ERROR_MESSAGE);
		else selEvent.cpContact = (float)d;

		d = parseDouble(xText);
		if(d == -54321.0)
			JOptionPane.showMessageDialog(this, "Bad value for dim.X", "Edit Event",
										  JOptionPane.ERROR_MESSAGE);
		else selEvent.dimx = (float)d;

		d = parseDouble(yText);
		if(d == -54321.0)
			JOptionPane.showMessageDialog(this, "Bad value for dim.Y", "Edit Event",
										  JOptionPane.ERROR_MESSAGE);
		else selEvent.dimy = (float)d;

		d = parseDouble(zText);
		if(d == -54321.0)
			JOptionPane.showMessageDialog(this, "Bad value for dim.Z", "Edit Event",
										  JOptionPane.ERROR_MESSAGE);
		else selEvent.dimz = (float)d;

		String anomaly = anomText.getText();
		if(anomaly.equals(selEvent.anomaly) == false)
		{
			anomList anoms = anomList.getAnomDB(asset, elist.getType(), elist.getYear());
			anomaly anom = anoms.findAnom(elist.getIdentifier(), selEvent.anomaly);
			if(anom != null)
			{
				int retval = JOptionPane.showConfirmDialog(this,
						"A record exists in the anomaly database for the old anomaly number, "+
						"should it be updated to the new anomaly number?",
						  "DataVerse", JOptionPane.OK_CANCEL_OPTION);
				if(retval == JOptionPane.OK_OPTION)
				{
					// do we already have a record with new number, if so delete it
					anomaly anomNew = anoms.findAnom(elist.getIdentifier(), anomaly);
					if(anomNew != null) anoms.deleteRecord(anomNew);
					anom.anomaly = anomaly;
					anoms.save();
					elist.setModified(false);
					elist.save();
				}
			}
			selEvent.anomaly = anomaly;
		}

		selEvent.comments = commentText.getText();
		selEvent.location = locationText.getText();

		// Remembered as the default channel for later events.
		lastVideoChannel = selEvent.videoChannel = vchannelSel.getSelectedIndex();

		try
		{
			// Time must be H:M:S and date D/M/Y. Fewer parts throw an index exception, which the
			// catch reports. Fields set above stay changed.
			String [] bits = timeText.getText().split(":");
			Integer i = new Integer(bits[0]);
			int hour = i;
			i = new Integer(bits[1]);
			int min = i;
			i = new Integer(bits[2]);
			int secs = i;
			bits = dateText.getText().split("/");
			i = new Integer(bits[0]);
			int day = i;
			i = new Integer(bits[1]);
			int mnth = i;
			i = new Integer(bits[2]);
			// The deprecated Date constructor takes years since 1900 and a zero-based month, in
			// local time. For example, 07/03/2015 becomes (115, 2, 7).
			int year = i-1900;
			selEvent.dateTime = new Date(year, mnth-1, day, hour, min, secs);
		} catch(Exception e)
		{
			JOptionPane.showMessageDialog(this, "Invalid date / time", "Edit Event",
										  JOptionPane.ERROR_MESSAGE);
		}

		elist.setModified(true);
	}

	private double parseDouble(JTextField jtf)
	{
		try
		{
			Double d = new Double(jtf.getText());
			return(d);
		} catch(Exception e)
		{
			// Failure marker checked by callers against -54321.0.
			return(-54321.0);		// ugly!
		}
	}

	private void updateEvents()
	{
		// Event bars stand 2 plus half the depth range. For example, depths 40 to 60 give 2 + 10 =
		// 12.
		float barDepth = (float)(2 + ((mbeamData[activeSet].getMaxDepth()-mbeamData[activeSet].getMinDepth())/2));
		objRoot.removeChild(navGroup);
		objRoot.removeChild(labelGroup);
		objRoot.removeChild(selectGroup);
		objRoot.removeChild(textureGroup);
		createEventNav();
		createEventFlags(barDepth);
		if(showTextures) createTextures(barDepth);
		objRoot.addChild(navGroup);
	}

	/**
	 * Locate nearest event to screen click
	 * @param ce - current easting of mouse click
	 * @param cn - current northing of mouse click
	 */
	private void selectEvent(double ce, double cn)
	{
		event bestEvt = null;
		// Distances are compared squared, so no square root is needed inside the loop.
		double bestDist = 10E19, dist;
		selEvent = null;
		NumberFormat form = NumberFormat.getInstance();
	    form.setMinimumFractionDigits(3);
	    form.setMaximumFractionDigits(3);

	    for(int eset=0; eset<events.size(); eset++)
		{
			eventList elist = events.elementAt(eset);
			// Shapefile event lists are never candidates for selection.
			if(elist.getFileType() == eventList.ftype.Shapefile) continue;
			for(int lp=0; lp<elist.events.size(); lp++)
			{
				event evt = elist.item(lp);
				dist = (ce - evt.e)*(ce - evt.e) + (cn - evt.n)*(cn - evt.n);
				if(dist < bestDist)
				{
					bestDist = dist;
					bestEvt = evt;
					// Records the list that holds the closest event so far, even when that event
					// is later rejected as too far away.
					selectedEventSet = eset;
				}
			}
		}

		// Selects only if the nearest event is within 24 units of the click.
		if(Math.sqrt(bestDist) < 24)
		{
			selEvent = bestEvt;
			if(editMode)
			{	// edit mode displays attributes for editing
				fillEventDetails(selEvent);
			} else
			{
				String desc = events.elementAt(selectedEventSet).getFilename()+" ";
				desc += selEvent.code.longName() + " ";
				desc += dvCore.niceDate(selEvent.dateTime) + " ";
				desc += dvCore.niceTime(selEvent.dateTime) + " KP ";
				desc += form.format(selEvent.kp)+" DoB "+selEvent.dob+"m ";
				if(selEvent.isAnomaly()) desc += " "+selEvent.anomaly;
				desc += " " + selEvent.comments;
				eventTxt.setText(desc);
				showSelectedArrow();		// show arrow at the event location
			}
		} else
		{
			selEvent = null;
			eventTxt.setText("");
		}
	}

	private void showSelectedArrow()
	{
		// Removes the previous arrow so that at most one selection arrow is attached.
		if(selectGroup != null) objRoot.removeChild(selectGroup);
		// Scene coordinates are (negated easting offset, height above the first depth, northing
		// offset) relative to the area centre.
		double e = selEvent.e + 0.1, n = selEvent.n + 0.1;
	    double depth = mbeamData[activeSet].getENdepth(e, n);
	    // No seabed depth at this spot, so no arrow is drawn.
	    if(depth < -100000) return;
	    selectGroup = new BranchGroup();
	    selectGroup.setCapability(BranchGroup.ALLOW_DETACH);
	    selectGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ);
	    selectGroup.setUserData("select");
		Point3f [] linePts = new Point3f[2];
		LineArray line = new LineArray(2, LineArray.COORDINATES);
		linePts[0] = new Point3f( -(float)(e-centreE), 
				(float)(mbeamData[activeSet].getFirstDepth()-depth), (float)(n-centreN));
		linePts[1] = new Point3f( -(float)(e-centreE),
				(float)(mbeamData[activeSet].getFirstDepth()-depth)+7.5f, (float)(n-centreN));
		line.setCoordinates(0, linePts);
		Shape3D lineShape = new Shape3D(line, appSelect);
		selectGroup.addChild(lineShape);
		// draw arrow head
		linePts[1] = new Point3f( -(float)(e-centreE+0.7),
				(float)(mbeamData[activeSet].getFirstDepth()-depth)+1.0f, (float)(n-centreN));
		line = new LineArray(2, LineArray.COORDINATES);
		line.setCoordinates(0, linePts);
		lineShape = new Shape3D(line, appSelect);
		selectGroup.addChild(lineShape);
		linePts[1] = new Point3f( -(float)(e-centreE-0.7),
				(float)(mbeamData[activeSet].getFirstDepth()-depth)+1.0f, (float)(n-centreN));
		line = new LineArray(2, LineArray.COORDINATES);
		line.setCoordinates(0, linePts);
		lineShape = new Shape3D(line, appSelect);
		selectGroup.addChild(lineShape);

	    selectGroup.compile();
	    objRoot.addChild(selectGroup);
	}

	private void fillEventDetails(event evt)
	{
		if(evt == null)
		{
			evtCodeBtn.setText("not set");
			kpText.setText("");
			dateText.setText("");
			timeText.setText("");
			anomText.setText("");
			cpText.setText("");
			locationText.setText("");
			commentText.setText("");
			xText.setText("");
			yText.setText("");
			zText.setText("");
			return;
		}

		setTitle("DataVerse 3D View - "+events.elementAt(selectedEventSet).getFilename());
		NumberFormat form = NumberFormat.getInstance();
		// Grouping is off so that values such as 1234.500 parse back through new Double in
		// parseEventFields.
		form.setGroupingUsed(false);
		form.setMinimumFractionDigits(3);
	    form.setMaximumFractionDigits(3);
		commentText.setText(evt.comments);
		kpText.setText(form.format(evt.kp));
		dateText.setText(dvCore.niceDate(evt.dateTime));
		timeText.setText(dvCore.niceTime(evt.dateTime));
		vchannelSel.setSelectedIndex(evt.videoChannel);
		form.setMinimumFractionDigits(2);
	    form.setMaximumFractionDigits(2);
		xText.setText(form.format(evt.dimx));
		yText.setText(form.format(evt.dimy));
		zText.setText(form.format(evt.dimz));
		form.setMinimumFractionDigits(1);
	    form.setMaximumFractionDigits(1);
		cpText.setText(form.format(evt.cpContact));
		anomText.setText(evt.anomaly);
		if(evt.location.equals("0")) locationText.setText("");
		else locationText.setText(evt.location);
		if(evt.code != null) evtCodeBtn.setText(evt.code.longName());
		else evtCodeBtn.setText("not set");
		
		int numPics = evt.numPictures;
		if(evt.isAnomaly())
		{
			eventList elist = events.elementAt(selectedEventSet);
			anomList anoms = anomList.getAnomDB(asset, elist.getType(), elist.getYear());
			anomaly anom = anoms.findAnom(elist.getIdentifier(), evt.anomaly);
			// The picture count includes those held in the anomaly database for this event's
			// anomaly.
			if(anom != null) numPics += anom.getNumPics();
		}
		picsBtn.setText("Pictures "+numPics);
		
		showSelectedArrow();
	}

	private void callXPviewer()
	{
		if(selEvent == null) return;

		eventList elist = events.elementAt(selectedEventSet);
		// Profile data exists only for list types containing "dat".
		if(elist.getType().contains("dat") == false)
		{
			JOptionPane.showMessageDialog(this, "Not an ROV survey, no profile data.",
					"DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}

		String identifier = elist.getIdentifier();
		// Sitras lists are identified by file name rather than identifier.
		if(elist.getFileType() == eventList.ftype.Sitras) identifier = elist.getFilename();		
		xpViewer xpv = new xpViewer(asset, elist.getYear(), identifier, selEvent.kp, selEvent.dateTime);	    
		xpv.setLocationRelativeTo(null);
		xpv.setVisible(true);
		xpv.loadXPs(false);
	}
	
   	/* Mouse click handler: selects events, moves the user view, flattens, re-centres or places markers */

	@Override
	public void mouseClicked(MouseEvent e)
	{
		Point3d posn = getMouseEN(e.getX(), e.getY());
		double depth = -1000000;
		
		// The right button only selects; all other actions use the left button.
		if(e.getButton() == MouseEvent.BUTTON3)
		{
			selectEvent(posn.x, posn.y);
			return;
		}
		if(e.getButton() != MouseEvent.BUTTON1) return;

		depth = mbeamData[activeSet].getENdepth(posn.x, posn.y);
		if(mbeamData[activeSet].getIsBlueview())
		{	// if Blueview data missing here, use the depth offset
			// Blueview clicks on missing data fall back to the negated depth offset. Other data
			// ignores clicks where there is no depth.
			if(depth < -100000) depth = -mbeamData[activeSet].getBlueViewDepthOffset();
		} else
		{
			if(depth < -100000) return;
		}
		
		// The modes below are checked in this order, and the view, locate and re-centre modes each
		// consume the click.
		if(findingView)
		{
			findingView = false;
			rotAngle = 0.0;
			// viewPosn refers to the same object as posn; its z is replaced by the seabed depth.
			viewPosn = posn;
			viewPosn.z = depth;
			 ViewingPlatform ourView = u.getViewingPlatform();
			 TransformGroup viewTransformGroup = ourView.getViewPlatformTransform();
			 Transform3D viewTransform = new Transform3D();
			 Point3d eye = new Point3d(centreE - posn.x, (depth - mbeamData[activeSet].getFirstDepth()+3), posn.y - centreN);
			 // Looks 100 units along +z from a point 3 above the seabed, with y up.
			 Point3d center = new Point3d(eye.x, 3, eye.z+100);
			 viewTransform.lookAt(eye, center, new Vector3d(0, 1, 0));
			 // lookAt builds a view matrix; the view platform transform needs its inverse.
			 viewTransform.invert();
			 
			 viewTransformGroup.setTransform(viewTransform);
			 return;
		}
		
		if(flattenMode != 0)
		{
			if(flattenMode == 1)
			{
				flattenMode = 2;
				// Flatten points are stored as (easting, depth, northing); flattenSeabed reads .x
				// and .z.
				flattenPt1 = new Point3d(posn.x, depth, posn.y);
				addMarkerPole(posn.x, posn.y, depth);
			} else
			if(flattenMode == 2)
			{
				flattenMode = 0;
				flattenPt2 = new Point3d(posn.x, depth, posn.y);
				
				addMarkerPole(posn.x, posn.y, depth);
				String str = JOptionPane.showInputDialog(this, "Width in metres ", flattenWidth);
				try
				{
					// Cancel returns null, whose trim throws, so no flattening happens. The second
					// pole is already placed and the mode is already reset.
					Double d = new Double(str.trim());// within try because we may click Cancel
					flattenWidth = d;
				} catch(Exception ee)
				{
					return;
				}
				flattenSeabed(flattenPt1, flattenPt2, flattenWidth);
			}
		}
		
		if(locatingIconMode && (selEvent != null))
		{
			locatingIconMode = false;
			if(selEvent != null)
			{
				selEvent.e = posn.x;	// use mouse location as event location
				selEvent.n = posn.y;
				selEvent.bathy = (float)mbeamData[activeSet].getENdepth(posn.x, posn.y);
				// Terrain data uses the opposite depth sign; a missing-data value is left as it
				// is.
				if((selEvent.bathy > -100000) && isTerrain) selEvent.bathy = -selEvent.bathy;
				updateEvents();
				showSelectedArrow();
			}
			return;
		}
		if(reCentreMode)
		{
			centreE = posn.x;
			centreN = posn.y;
			reCentreMode = false;
			structures.clear();
			pipeGroup = null;
			// The data is reloaded around the new centre, and cached structures and pipe geometry
			// are dropped first.
			loadMultibeamData();			// reload data with new centre location
			System.gc();
			// A comparison set is rebuilt only if a second set was loaded.
			if(mbeamData[1] != null)
			{		// rebuild comparison set
				mbeamData[2] = new multibeam(asset, "comparison|2018", sizeM, centreE, centreN);
				makeComparisonSet();
			}
			updateSceneMaps();
			return;
		}
		if(markerSel.getSelectedIndex() > 0)
		{
			addMarkerModel(posn.x, posn.y, depth, markerSel.getSelectedIndex());
		} else addMarkerPole(posn.x, posn.y, depth);
	}

    private void flattenSeabed(Point3d p1, Point3d p2, double width)
    {	// uses exclusion tool on rectangular area between the points, then fills the gaps
    	double cE = (p1.x + p2.x)/2, cN = (p1.z + p2.z)/2;
    	double dE = p1.x - p2.x, dN = p1.z - p2.z;
    	double length = Math.sqrt(dE*dE + dN*dN), angle = 0.0;
    	if(dE != 0)
    	{
    		// Bearing in degrees is 360 minus the atan of dN/dE. For example, dE = dN = 10 gives
    		// 315. A north-south line (dE = 0) uses 0.
    		angle = 360.0 - (Math.atan(dN/dE)*180/Math.PI);
    	}
    	exclusion ex = new exclusion(cE, cN, 0.0f, length, flattenWidth, angle, 0.0, false, 0.0f);
    	mbeamData[activeSet].applyExclusion(ex);
    	// Fills the cells cleared by the exclusion.
    	mbeamData[activeSet].fillBigGaps();
    	updateScene();
    }

    private void saveAsMbeam()
    {	// saves current active multibeam data to new name
		String str = JOptionPane.showInputDialog(this, "New multibeam name ",
				mbeamData[activeSet].getTablename());
		if(str == null) return;	// clicked Cancel
		try
		{
			mbeamData[activeSet].saveAs(str);
			JOptionPane.showMessageDialog(this, "Multibeam "+str+" saved OK",
					  "DataVerse", JOptionPane.INFORMATION_MESSAGE);
		} catch(Exception ee)
		{
			JOptionPane.showMessageDialog(this, "Error saving multibeam",
					  "DataVerse", JOptionPane.ERROR_MESSAGE);			
			dvCore.logger.severe("error saving multibeam "+str);
			ee.printStackTrace();
		}
    }
}
