import data.KPfile;
import data.OSmap;
import data.anomList;
import data.eCodes;
import data.eventList;
import data.mapFeature;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.ProgressMonitor;

import utils.dvCore;

// ---------------------------------------------------------------------------------
public class visualiser extends JPanel implements ActionListener, AdjustmentListener,
	MouseMotionListener, MouseListener, MouseWheelListener
{
	private enum dMode { PIPE, NAV, BAR, RISER };
	
	private Vector<eventList> events;	
	private Vector<KPfile> kpfiles;
	private boolean showKPZ = false;
	private Vector<anomList> anomDBs;
	
	private double minE, maxE, minN, maxN, minKP, maxKP;	
	private double navZoom = 0.05, riserZoom = 4.0;
	private double navXoff = 0, navYoff = 0;
	private double psXoff = 0;
	private double barXoff = 0;
	/**
	 * -1 means no start KP was given.
	 */
	private double psStartKP = -1;
	private double riserYoffset = 0, riserYmin = -100, riserYmax = 10;
	
	private int xsize = 900, ysize = 900;
	
	private String startAnomaly = "";
	
	private String startfiles;
	private String asset;
	
	/**
	 * Column 0 holds a primary code and column 1 a flag string, all "true" when created.
	 */
	private String[][] codeFilter = null;
	
	private JScrollBar xscroll;
	private JScrollBar yscroll;
	
	private OSmap osMap = null;
	private char latZone = ' ';
	private eventList.geodesyType geodesy = eventList.geodesyType.AUTOMATIC;
	private int longZone = -1;
	private boolean simple = false;
	
	private dMode displayMode = dMode.NAV;
	// ---------------------------------------------------------------------------------
	private void loadOSmap()
	{
		double cE = (maxE + minE) / 2.0;
		double cN = (maxN + minN) / 2.0;
		
		double bigDim = maxE - minE;
		
		if(maxN-minN > bigDim)
			bigDim = maxN-minN;

		// Floors the loaded area at 6000 units per side. A 2000 x 800 extent still loads 6000
		// around its centre.
		if(bigDim < 6000)
			bigDim = 6000;
		
		osMap = new OSmap("OS_Open_Zoomstack.gpkg", cE, cN, bigDim);
		if (!osMap.exists()) {
			JOptionPane.showMessageDialog(this, "system/OS_Open_Zoomstack.gpkg not found.\nHave you downloaded it?", 
				"DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Layers load off the event thread and the map is repainted once after all twelve are
		// added.
		new Thread() {
			public void run() {
		     
				ProgressMonitor pm = new ProgressMonitor(null, "Loading OS map layers", null, 0, 12);
				pm.setMillisToPopup(50);
				
				osMap.addLayer("land", mapFeature.featureType.Land, mapFeature.pointType.Polygon);
				pm.setProgress(1);
				osMap.addLayer("surfacewater", mapFeature.featureType.Water, mapFeature.pointType.Polygon);
				pm.setProgress(2);
				osMap.addLayer("woodland", mapFeature.featureType.Trees, mapFeature.pointType.Polygon);
				pm.setProgress(3);
				osMap.addLayer("waterlines", mapFeature.featureType.Water, mapFeature.pointType.Line);
				pm.setProgress(4);
				osMap.addLayer("contours", mapFeature.featureType.Countour, mapFeature.pointType.Line);
				pm.setProgress(5);
				osMap.addLayer("foreshore", mapFeature.featureType.Mud, mapFeature.pointType.Polygon);
				pm.setProgress(6);
				osMap.addLayer("local_buildings", mapFeature.featureType.Building, mapFeature.pointType.Polygon);
				pm.setProgress(7);
				osMap.addLayer("rail", mapFeature.featureType.Railway, mapFeature.pointType.Line);
				pm.setProgress(8);
				osMap.addLayer("roads_local", mapFeature.featureType.RoadC, mapFeature.pointType.Line);
				pm.setProgress(9);
				osMap.addLayer("roads_regional", mapFeature.featureType.RoadB, mapFeature.pointType.Line);
				pm.setProgress(10);
				osMap.addLayer("roads_national", mapFeature.featureType.RoadA, mapFeature.pointType.Line);
				pm.setProgress(11);
				osMap.addLayer("etl", mapFeature.featureType.Electricity, mapFeature.pointType.Line);
				
				pm.close();

				repaint();
			}
		}.start();		
	}
	// ---------------------------------------------------------------------------------
	private void loadEventFiles(String startFiles)
	{
		if(startFiles == null)
			return;
		
		new Thread() {
			public void run() {
		     
				eventList el = null;
				anomList anoms = null;
				
				// Lists of three characters or fewer are treated as empty; extents and offsets are
				// still recomputed.
				if(startfiles.length() > 3)
				{
					String[] filenames = startfiles.split(",");
					ProgressMonitor pm = new ProgressMonitor(null, "Loading events", null, 0, filenames.length);
					pm.setMillisToPopup(50);
					
					for(int lp=0;lp<filenames.length;lp++)
					{
						// names containing ':' are prefixed with the asset's event directory
						if(filenames[lp].indexOf(":") != -1)
							el = new eventList(asset, dvCore.getDirectory(asset, dvCore.filetypes.EVENT, 0, "", false) + filenames[lp].trim());
						else
							el = new eventList(asset, filenames[lp].trim());

						if(lp == 0)	// set asset-wide values but only from first file opened
						{
							geodesy = el.geodesy;
							latZone = el.latZone;
							longZone = el.longZone;
						}
						
						// Files with no events are dropped. They get no anomaly database and do
						// not create the code filter.
						if(el.events.size() > 0)
						{
							events.add(el);
							
							if(simple)
								el.computeSpeedsHeading();
							
							// Anomaly databases are shared per type and year; a new one is only
							// added when none matches.
							anoms = findAnoms(el.getType(), el.getYear());
							if(anoms == null)
							{
								anoms = new anomList(asset, el.getType(), el.getYear());
								anomDBs.add(anoms);
							}
							
							if(codeFilter == null)	// first file to be loaded is responsible for creating the filter
							{
								codeFilter = new String[eCodes.getNumPrimaries()][2];
								
								for(int code=0;code<eCodes.getNumPrimaries();code++)	// create filters with all classes checked
								{
									codeFilter[code][0] = eCodes.getCode(code).getPri();
									codeFilter[code][1] = "true";
								}
							}
							
							if(displayMode == dMode.RISER)
								el.reindexDepth();
						}

						// Progress is zero-based, so the bar stops one short of the file count
						// before closing.
						pm.setProgress(lp);
					}
					
					pm.close();
				}
				
				updateExtents();
				
				double eCentre = minE + (maxE - minE)/2;
				double nCentre = minN + (maxN - minN)/2;				
				double biggestDimension = maxN-minN;
				
				if(biggestDimension < maxE-minE)
					biggestDimension = maxE-minE;
				
				// Stops a division by zero when everything sits on one point. A 2000-unit extent
				// gives navZoom = 400 / 2000 = 0.2, so the data spans about 400 pixels.
				if(biggestDimension == 0)
					biggestDimension = 1;

				// Offsets at or below -10000 are kept; any other offset is replaced by the data
				// centre.
				if(navXoff > -10000)
				{
					navXoff = -eCentre;
					navYoff = -nCentre;
					navZoom = 400 / biggestDimension;
				}
				
				// With no files loaded the extents keep their sentinels plus padding, so
				// biggestDimension is about -2e9 and navZoom goes negative; 0.05 is the fallback.
				if(navZoom < 0)
					navZoom = 0.05;	
				
				psXoff = 500;
				
				el = evtSet(0);
				if((el != null) && (el.item(0) != null))
					psXoff = (int)(el.item(0).kp*1000);
	
				if(psStartKP != -1)
				{
					// KP is in kilometres and the offset in metres. Start KP 2.0 gives 1950,
					// placing the start 50 m in from the left.
					psXoff = (psStartKP * 1000) - 50;
					
					// Snapping to the start KP only happens with a single event set, using a
					// tolerance of 5.0 in findByKP.
					if(events.size() == 1)
					{
						int index = evtSet(0).findByKP((float)psStartKP, 5.0);
						if(index != -1)
							setSnappedPt(0, index, false);
					}
				}
				
				barXoff = psXoff;

				if((startAnomaly != null) && (evtSet(0) != null) && (startAnomaly.trim().length() > 0))
				{
					setSnappedPt(evtSet(0).getFilename(), startAnomaly, false);
					// Cleared so the start anomaly is applied only on the first load.
					startAnomaly = null;
				}
					
				setScrollbars();

				repaint();
			}	
		}.start();
	}	
	
	// ---------------------------------------------------------------------------------	
	private void loadKPfiles(String startkps)
	{
		int lp, slash;
		String asset, kpFile;
		
		KPfile kpf;
				
		// Strings of two characters or fewer are treated as no KP files.
		if( (startkps == null) || (startkps.length() <= 2) )
			return;
		
		String filenames[] = startkps.split(",");
		
		for(lp=0;lp<filenames.length;lp++)	// for each filename
		{
			// Each entry must be "asset/file". A missing slash, or one in first place, is logged
			// and skipped.
			slash = filenames[lp].trim().indexOf("/");
			if(slash <= 0)
			{
				dvCore.logger.severe("bad kp file " + filenames[lp]);
				continue;
			}
			asset = filenames[lp].trim().substring(0, slash);
			kpFile = filenames[lp].trim().substring(slash + 1);
			kpf = new KPfile(asset, kpFile);
			if(kpf != null)
			{
				kpfiles.add(kpf);
				showKPZ = true;
			}
		}
	}	
	
	// ---------------------------------------------------------------------------------
	private void updateExtents()
	{
		eventList el;

		// Sentinels let any real extent replace them. The riser range starts at -30 to 20, so it
		// never shrinks below that.
		minE = 1000000000;
		maxE = -1000000000;
		minN = 1000000000;
		maxN = -1000000000;
		minKP = 1000000000;
		maxKP = -1000000000;
		riserYmin = -30;
		riserYmax = 20;
		
		for(int e=0; e < events.size(); e++)	// find event extents
		{
			el = evtSet(e);
			if(el != null)
			{
				if(el.minE < minE)
					minE = el.minE;
				if(el.maxE > maxE)
					maxE = el.maxE;
			
				if(el.minN < minN)
					minN = el.minN;
				if(el.maxN > maxN)
					maxN = el.maxN;
				
				if(el.minKP < minKP)
					minKP = el.minKP;
				if(el.maxKP > maxKP)
					maxKP = el.maxKP;
				
				if(el.minDepth < riserYmin)
					riserYmin = el.minDepth;
				if(el.maxDepth > riserYmax)
					riserYmax = el.maxDepth;				
			}
		}
		
		KPfile kpl;
		
		for(int k=0; k < kpfiles.size(); k++)	// find KP extents
		{
			kpl = kpSet(k);
			if(kpl != null)
			{
				if(kpl.minE < minE)
					minE = kpl.minE;
				if(kpl.maxE > maxE)
					maxE = kpl.maxE;
			
				if(kpl.minN < minN)
					minN = kpl.minN;
				if(kpl.maxN > maxN)
					maxN = kpl.maxN;
				
				if(kpl.minKP < minKP)
					minKP = kpl.minKP;
				if(kpl.maxKP > maxKP)
					maxKP = kpl.maxKP;
			}
		}

		// Pads the view by 200 in northing, 0.1 in KP and 5 in depth.
		maxN += 200;
		minN -= 200;

		minKP -= 0.1;
		maxKP += 0.1;
		
		riserYmin -= 5;
		riserYmax += 5;
	}
	// ---------------------------------------------------------------------------------
	private eventList evtSet(int index)
	{
		// Out-of-range indexes return null; callers check for it.
		if((index < 0) || (index >= events.size()))
		{
			return null;
		}
	
		return events.elementAt(index);
	}
	// ---------------------------------------------------------------------------------
	private KPfile kpSet(int index)
	{
		if((index < 0) || (index >= kpfiles.size()))
			return null;
	
		return kpfiles.elementAt(index);
	}

	// ---------------------------------------------------------------------------------
	public void adjustmentValueChanged(AdjustmentEvent evt)
	{
		if((evt.getSource() == xscroll) && (xsize > 0))
		{
			switch(displayMode)
			{
				case PIPE :
					psXoff = xscroll.getValue();
					tellBrothersKP_Zoom();
					break;
				case NAV :
					// The scroll value is the left edge in map units; adding half the panel width
					// in map units gives the centre. At xsize 900 and navZoom 0.05 that adds 9000.
					navXoff = -(xscroll.getValue() + (xsize/2)/navZoom);
					stopGoogleMapThread();
					break;
				case BAR :
					barXoff = xscroll.getValue();
					tellBrothersKP_Zoom();
					break;
				default :
					break;
			}
		    repaint();
			return;
		}
		
		if((evt.getSource() == yscroll) && (ysize > 0))
		{
			switch(displayMode)
			{
				case NAV :				
					// The scroll value runs top-down while northings grow upward, so it is
					// measured back from maxN.
					navYoff = -(minN + (maxN - yscroll.getValue())) + (ysize/2)/navZoom;
					break;
				case RISER :
					riserYoffset = -(riserYmin + (riserYmax - yscroll.getValue())) + (ysize/2)/riserZoom;
					break;
				default :
					break;
			}
			repaint();
			return;
		}
	}
}
//---------------------------------------------------------------------------------
