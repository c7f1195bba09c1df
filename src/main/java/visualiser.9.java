import data.OSmap;
import data.event;
import data.eventList;
import data.geotiff;
import data.googleMap;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import utils.dvCore;

/**
	<p>
	Title: DataViewer main visualiser component.</p>

	<p>
	Description: The visualiser shows the data (stored in one or more eventList
	instances) in one of several display modes, such as the pipeline view, the
	navigation view or the bar chart view. It keeps track of which event is
	'snapped' (i.e. currently selected), and handles user input such as mouse
	moves and clicks.</p>
 */
public class visualiser extends JPanel implements ActionListener, AdjustmentListener, MouseMotionListener, MouseListener, MouseWheelListener
{

/** The data (a vector of eventList objects) to show */
private	Vector<eventList>	events;

private	static final Color	blueSea = new Color (128, 144, 242);
private	static final Color	kpzColour = new Color (10, 160, 10);
private	static final Color	googleMapBackg = new Color (73, 112, 94);

private boolean		changedMode = true;
/** Whether to show KPZ-based location information from another set */
private	boolean		showKPZ = false;
private	boolean		transparentGeoTiff = true;
private	boolean		showGeoTiff = false;
private	boolean		ready = false;
private	boolean		brothersDetected = false;
private boolean		firstProperRedraw = false;
private	boolean		OSmapMode = false;
private	boolean		GoogleMapMode = false;
private	boolean		mapEverDrawn = false;
private final boolean antiAliasing = dvCore.checkAntiAliasing();
private	double		squareSize = 5.0;
/** A Vector of Point objects, representing grid squares to highlight */
private Vector<Point> squares;

/** Minimum Easting of main 'navigation view' */
private	double		minE;
/** Maximum Easting of main 'navigation view' */
private	double		maxE;
/** Minimum Northing of main 'navigation view' */
private	double		minN;
/** Maximum Northing of main 'navigation view' */
private	double		maxN;
private	double		navZoom = 0.05;
/** Zoom factor of pipeline view */
private	double		psZoom  = 2.0;
/** Zoom factor of bar chart view (BC_VIEW) */
private	double		barZoom  = 2.0;
/** Easting offset of the main 'navigation view' */
private	double		navXoff = 0;
/** Northing offset of the main 'navigation view' */
private	double		navYoff = 0;
/** KP offset of the pipeline view */
private	double		psXoff = 0;
/** KP offset of the bar chart view (BC_VIEW) */
private	double		barXoff = 0;
private	double		riserYoffset = 0;

/** Standard east-west width of this panel in pixels. */
private	int			xsize = 900;
private int			xsize2;
/** Standard vertical size of this panel in pixels. */
private	int			ysize = 900;
private int			ysize2;

/** Which event set instance we ('snapped') have displayed data for. */
private	int			snappedSet = -1;
/** Which event instance we have displayed data for. */
private	int			snappedEvt = -1;

private int			numBrothers = -1;
/** An array of references to multi-views sharing some other data (e.g. 'mirrored' multis). */
private	visualiser[]	brothers = new visualiser[40];

/** Spacing of grid-squares in the main 'navigation view'. */
private	int			gridSquare = 200;

private	String		asset;

private	JPanel		canvas;
private	JScrollBar	xscroll;
private	JScrollBar	yscroll;

private static BufferedImage texture;

private	geotiff		geoTiff = null;
private BufferedImage geoImage = null;
private	double		lastgE = 0;
private	double		lastgN = 0;
private double		lastZoom = 0;
private int			oldXsize = 0;
private int			oldYsize = 0;

private	OSmap		osMap = null;
private	googleMap	GoogleMap = null;
private	Thread		gmapThread = null;
private	char		latZone = ' ';			/** Latitude character e.g. 'T' */
private	eventList.geodesyType	geodesy = eventList.geodesyType.AUTOMATIC;
private	int			longZone = -1;			/** Longitude zone number e.g. 30 */

/** Reference to 'us' as a JPanel	*/
private	JPanel		us = null;
/** The visualiser's own zoom-in button. */
private JButton		zoominBtn;
private dMode 		displayMode = dMode.NAV;
/** The panel under the canvas which sometimes holds 'alpha' (i.e. along/across) & depth indicators. */
private JPanel		alphaPanel;
/** The panel under the canvas which sometimes holds edit buttons. */
private JPanel		editPanel;




/**
	Draw the KP (kilometre post) grid in the background of the pipeline
	and bar chart views.	*/
private void drawKPGrid(Graphics g)
{
	NumberFormat	form = NumberFormat.getInstance();		
	form.setMinimumFractionDigits(3);
	int	width, start, gridSquare, xlp, pix;
	
	switch(displayMode)
	{
	case PIPE_VIEW:
		// Visible span in metres, rounded to the nearest metre: at 900 pixels and psZoom 2.0 the
		// view covers 450 m.
		width = (int)(xsize/psZoom+0.5);
		gridSquare = dvCore.autoScale(psXoff, (psXoff+width), 10);
		// Rounds the left offset to the nearest grid multiple, so lines fall on round KP values
		// rather than on the view edge.
		start = (int)((psXoff/gridSquare)+0.5)*gridSquare;
				 	
		g.setColor(Color.lightGray);
		// The loop starts one grid step before and ends one step after the visible span, so partly
		// visible lines at both edges are still drawn.
		for (xlp=start-gridSquare; xlp<(start+width+gridSquare); xlp+=gridSquare)
		{
			pix = getPix(xlp);
			g.drawLine(pix, 0, pix, ysize);
			// xlp is in metres; dividing by 1000 labels it as KP in kilometres with three
			// decimals, e.g. 12500 becomes 12.500.
			g.drawString(form.format(xlp/1000.0), pix+1, ysize-2);
		}
		break;
	case BC_VIEW:
		width = (int)(xsize/barZoom+0.5);
		gridSquare=dvCore.autoScale(barXoff, (barXoff+width), 10);
		start = (int)((barXoff/gridSquare)+0.5)*gridSquare;
	 	
		g.setColor(Color.lightGray);
		for (xlp=start-gridSquare; xlp<(start+width+gridSquare); xlp+=gridSquare)
		{
			pix = getPix(xlp);
			g.drawLine(pix, 0, pix, ysize);
			g.drawString(form.format(xlp/1000.0), pix+1, ysize-2);
		}
		break;
	}
}		




/**
	Change the KP of the view centre, and tell any brother views.
	@param newKP the new KP to re-centre on, in kilometres
	@param paint whether repaint() will be called at the end */
private void centreOnKP(double newKP, boolean paint)
{
	switch(displayMode)
	{
	case PIPE_VIEW:
		// Subtracts half the visible width so the KP lands at the view centre: KP 12.5 at 900
		// pixels and psZoom 2.0 gives 12500-225 = 12275 m. The cast truncates to whole metres.
		psXoff = (int)((newKP*1000)-(0.5*xsize/psZoom));
		break;
	case BC_VIEW:
		barXoff = (int)((newKP*1000)-(0.5*xsize/barZoom));
		break;
	}
	setScrollbars();
	if (paint) repaint();
	
	tellBrothersKP_Zoom();
}




/**
	Change the vertical (depth) offset of the view.
	@param newDepth the new depth to re-centre on, in metres
	@param paint whether repaint() will be called at the end */
private void centreOnDepth(double newDepth, boolean paint)
{
	// Rounded to whole metres and negated, so a larger depth gives a more negative offset.
	riserYoffset = -(int)(newDepth+0.5);
	setScrollbars();
	if (paint) repaint();
}




/**
	If this view has any brothers, it will instruct them to
	re-position themselves to the same KP offset and zoom as
	this view.	*/
private void tellBrothersKP_Zoom()
{
	// Nothing is sent to brothers until this view is ready.
	if (ready==false) return;
	
	// Brother detection runs lazily, on the first broadcast.
	if (brothersDetected==false) detectBrotherApplets();
	if (numBrothers>0)
		for (int lp=0; lp<numBrothers; lp++)
			brothers[lp].externalGotoKP_Zoom(psXoff, psZoom);	
}




/**
	Called by a brother view to re-position this view to the same
	KP offset and zoom as the other view.
	@param newKP new KP offset of the view, in metres
	@param zoom change panel zoom to this value.
*/
public void externalGotoKP_Zoom(double newKP, double zoom)
{
	if (ready==false) return;
	
	// This does not call tellBrothersKP_Zoom, so a received position is never broadcast again and
	// brothers cannot keep re-sending it to each other.
	psXoff = newKP;
	psZoom = zoom;
	setScrollbars();
	repaint();
}




/**
	Does the whole job of drawing the chart view.
	Output is sent directly to the current Graphics g (in fact uses
	a 'hidden' image first to eliminate flicker).	*/
private void paintBarView()
{
	Image	offscreen;
	Graphics g;
	int	lp, x, snapPix, w, h, height, width;
	Rectangle	r;
	NumberFormat	form = NumberFormat.getInstance();		
	form.setMinimumFractionDigits(3);
	Dimension screenDims;

	g = getGraphics();
	if (g==null) return;
	if (canvas==null) return;
	if (zoominBtn==null) return;

	// In case we've been called when the canvas hasn't been drawn yet...
	
	r = canvas.getBounds();
	if (r.width<=0 || r.height<=0) return;

	screenDims = this.getSize();
	// The drawable height excludes the zoom button and the horizontal scrollbar.
	xsize = screenDims.width-yscroll.getWidth()-1;
	ysize = screenDims.height-zoominBtn.getHeight()-xscroll.getHeight()-1;
	// When the alpha panel shows, the height is reduced by it. If a visible edit panel is taller,
	// the extra difference is removed too, so the drawing stops above whichever panel is taller.
	if (alphaPanel.isVisible())
	{
		ysize -= alphaPanel.getHeight();
		if (editPanel.isVisible()==true
			&& editPanel.getHeight()>alphaPanel.getHeight())
		{
			ysize -= (editPanel.getHeight()-alphaPanel.getHeight());
		}
	}
	xsize2 = xsize/2;
	ysize2 = ysize/2;
		
	g.setClip(0, 0, xsize, ysize);
	// Everything is drawn into this hidden image and copied to the canvas in one step at the end,
	// so there is no flicker.
	offscreen = this.createImage(xsize, ysize);
	g = offscreen.getGraphics();
		
		// Display a seamless wallpaper texture in the background.
		
	if (texture==null) texture = getSeaTexture();
	if (texture!=null)
	{
		height = texture.getHeight();
		width  = texture.getWidth();
		// The +1 covers the remainder: at 900 pixels with a 256-pixel tile, 4 tiles are drawn,
		// covering 1024 pixels.
		for (w=0; w<((xsize/width)+1); w++)
			for (h=0; h<((ysize/height)+1); h++)
				g.drawImage(texture,  (w*width), (h*height), this);
	}

	// How does the currently selected event relate to the display?

	if (snappedSet==-1) snappedSet = 0;
	// With nothing selected, the first set and its first event are treated as snapped.
	eventList el = evtSet(snappedSet);
	
	if (snappedEvt==-1) snappedEvt = 0;

	// If the 'snapped' event isn't at all currently in view, change view to centre on it:
	
	if (changedMode)
	{
		// Re-centring happens only on the first paint after a mode change, not on every repaint.
		changedMode = false;
		if (el!=null && snappedEvt!=-1)
		{
			// A default of 50 lies inside the view, so a missing event leaves the view where it
			// is.
			snapPix = 50;
			if (el.item(snappedEvt)!=null) snapPix = getPix(el.item(snappedEvt).kp*1000.0);
			// The view is re-centred only if the snapped event lies left of 10 pixels or past the
			// right edge.
			if (snapPix<10 || snapPix>xsize)
				centreOnKP(el.item(snappedEvt).kp, false);
		}
	}
	
	// Nothing more to draw without a valid event set
	
	if (el==null)
	{
		return;
	}

	// Draw a segment showing the position & span of each eventList:
	
	for (lp=0; lp<events.size(); lp++)
	{
		// Draw dotted divider line between each event-list strip:
		g.setColor(Color.lightGray);
		// Each eventList has a 56-pixel strip. Its divider is 3 pixels above the next strip, drawn
		// as 4-pixel dashes every 16 pixels.
		for (x=0; x<xsize; x+=16) g.drawLine(x, (((lp+1)*56)-3), x+4, (((lp+1)*56)-3));
		// Draw eventList main chart bit:
		el = evtSet(lp);
		if (el!=null) drawBarChartStrip(g, el, lp);
	} // ...next eventList

	
	// +++++++++++ Finished drawing all eventList strips
	
	drawKPGrid(g);	// Draw the KP grid lines & annotations
	showSnapped(g);
	canvas.getGraphics().drawImage(offscreen, 0, 0, this);
}




/**
	Returns an image that can be used as the backdrop for the "Pipeline View",
	"Bar Chart" or "Navigation" view pages.	*/
public static BufferedImage getSeaTexture()
{
	URL	url;

	if (texture==null)
	{
		try
		{
			url = visualiser.class.getResource("seatex.jpg");
			texture = ImageIO.read(url);
		} catch (Exception e) 
		{
			// Fall back to the image file under the codebase directory
			try
			{
				File fl = new File(dvCore.codebase+"system/"+"seatex.jpg");
				texture = ImageIO.read(fl);
			} catch (Exception e1) {}
		}
	}

	return(texture);
}  




/**
	Draws the bar chart strip for one eventList, at one vertical position
	(in the middle of the overall 56 pixel event strip). The
	span is drawn, along with the positions of enabled events
	on the KP X axis.	*/
private void drawBarChartStrip(Graphics g, eventList el, int position)
{
	int		centreY, lp, f, x, x2;
	int		y = (56*position);
	event	evt, startEvt, lastEvt;
	
	// The bar centre sits 25 pixels below the top of the 56-pixel strip.
	centreY = y+25;
	
	// Display the filename:
	
	startEvt = el.item(0);
	lastEvt  = startEvt;
	g.setColor(Color.white);
	g.drawString(el.getFilename(), 5, y+12);
	g.setColor(new Color(160, 160, 160));

	for (lp=1; lp<el.events.size(); lp++)
	{
		evt = el.item(lp);
		// KP is in kilometres, so a gap of more than 0.15 km (150 m) between consecutive events
		// starts a new bar.
		if ((evt.kp-lastEvt.kp)>0.15f)		// Object separation
		{
			x  = getPix(startEvt.kp*1000.0);
			x2 = getPix(lastEvt.kp*1000.0);
			// A bar is drawn only if it overlaps the visible width, and it is clamped to the view
			// edges.
			if (x2>0 && x<xsize)
			{
				if (x<0) x = 0;
				if (x2>xsize) x2 = xsize;
				g.fillRect(x, centreY-5, x2-x, 10);
			}
			startEvt = evt;
		}
		lastEvt = evt;
	} // ...next distinct area
	
	// Finish the last distinct object/area
	
	x  = getPix(startEvt.kp*1000.0);
	x2 = getPix(lastEvt.kp*1000.0);
	if (x2>0 && x<xsize)
	{
		if (x<0) x = 0;
		if (x2>xsize) x2 = xsize;
		g.fillRect(x, centreY-5, x2-x, 10);
	}

	drawSpansExposures(el, g, centreY, true, 1.0);
	
	// Stop now if can't 'read' individual object annotations reliably:
	
	if (barZoom<0.2) return;

	// and draw a short line for each enabled event (cyan for damage or debris, yellow otherwise)
	
	for (f=0; f<el.events.size(); f++)
	{
		evt = el.item(f);
		x = getPix(evt.kp*1000.0);
		// Drawing stops at the first event past the right edge, so this relies on events being in
		// ascending KP order.
		if (x>xsize) return;
		else if (x>0 && isEnabled(evt.code))
		{
			if (evt.code.isDamage() || evt.code.isDebris())
				g.setColor(Color.cyan);
			else 	g.setColor(Color.yellow);
			g.drawLine(x, centreY-8, x, centreY+8);
		}
	} // ...next event
}




/**
	Does the whole job of drawing the navigation view. This may take a substantial
	amount of time, so everything is drawn to a hidden image before it is put on
	screen in one go. The 'snapped event' is drawn last, at the top of the 'z order'.	*/
private void paintNavView()
{
	double		labelInterval, cE, cN;
	Graphics	g = getGraphics();
	Image		offscreen = null;
	
	if (g==null) return;
	if (zoominBtn==null) return;

	// Just in case we've been called before the canvas has been laid out...
	
	Rectangle r = canvas.getBounds();
	if (r.width<=0 || r.height<=0) return;
	
	// Set the scrollbars once the stored size first matches the canvas bounds
	
	if (firstProperRedraw==false)
	{
		// Scrollbars are set only once, on the first paint where the stored size already equals
		// the laid-out canvas.
		if (xsize==r.width && ysize==r.height)
		{
			firstProperRedraw = true;
			setScrollbars();
		}
	}

	Dimension screenDims = canvas.getSize();
	xsize = screenDims.width;
	ysize = screenDims.height;
	xsize2 = xsize/2;   ysize2 = ysize/2;

	// Easting & northing of the view centre
	
	cE = getEasting(xsize2);
	cN = getNorthing(ysize2);

	g.setClip(0, 0, xsize, ysize);

////////// Draw the background 1st:
	if (OSmapMode)
	{
		// The OS map supplies the whole background image itself. The northing passed is -navYoff.
		offscreen = osMap.drawOSmap(antiAliasing, xsize, ysize, cE, -navYoff, navZoom);
		g = offscreen.getGraphics();
	}
	else
	{
		offscreen = this.createImage(xsize, ysize);
		g = offscreen.getGraphics();
		if (GoogleMapMode) g.setColor(googleMapBackg);
		else				g.setColor(blueSea);
		g.fillRect(0, 0, xsize, ysize);
	}
	
	// The sea texture is drawn only over the plain sea background, and only if it has already been
	// loaded.
	if (texture!=null && OSmapMode==false && GoogleMapMode==false)
	{
		int h, w;
		int height = texture.getHeight();
		int width  = texture.getWidth();
		for (w=0; w<((xsize/width)+1); w++)
			for (h=0; h<((ysize/height)+1); h++)
				g.drawImage(texture,  (w*width), (h*height), this);
	}

	// This runs before lastgE, lastgN and the other stored values are updated below, so it
	// compares the view with the previous paint.
	if (GoogleMapMode) displayGoogleMap(g, cE, cN);

	// If we have a geoTIFF image ready, render this:
		
	if (showGeoTiff && geoTiff!=null)
	{
		// The geoTIFF bitmap is rebuilt only when the offset, canvas size or zoom has changed
		// since the last paint.
		if (navXoff!=lastgE || navYoff!=lastgN || xsize!=oldXsize || ysize!=oldYsize
			|| navZoom!=lastZoom)
		{
			// The corners come from west at x=0, south at y=ysize (screen Y grows downwards), east
			// at x=xsize and north at y=0.
			geoImage = geoTiff.getBitmap(getEasting(0), getNorthing(ysize),
									 getEasting(xsize), getNorthing(0),
									 xsize, ysize, transparentGeoTiff);
		}
		if (geoImage!=null)
		{
			Point xy = geoTiff.getCoords();
			g.drawImage(geoImage, xy.x, xy.y, this);
		}
	}
	// These values are stored on every paint, even without a geoTIFF, because displayGoogleMap
	// also relies on them.
	lastgE = navXoff;
	lastgN = navYoff;
	oldXsize = xsize;
	oldYsize = ysize;
	lastZoom = navZoom;

	// Allow for associated info points to be highlighted:
	
	if (squares!=null)
	{
		Graphics2D	g2d = (Graphics2D)g;
		g2d.setColor(Color.white);
		// The highlight squares are white at 25% opacity over the map.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)0.25));
		double minE = getEasting(0);
		double maxE = getEasting(xsize);
		double minN = getNorthing(ysize);
		double maxN = getNorthing(0);
		for (int sq=0; sq<squares.size(); sq++)
		{
			Point p = squares.elementAt(sq);
			// A square is drawn only if its squareSize extent overlaps the visible easting and
			// northing range.
			if (p.x<maxE && (p.x+squareSize)>minE
			&& p.y<maxN && (p.y+squareSize)>minN)
			{
				int ePix  = getXpix(p.x);
				if (ePix<0) ePix = 0;
				int ePix2 = getXpix(p.x+squareSize);
				if (ePix2>xsize) ePix2 = xsize;
				int nPix  = getYpix(p.y+squareSize);		// Note Y inversion: screen Y grows downwards
				if (nPix<0) nPix = 0;
				int nPix2 = getYpix(p.y);
				if (nPix2>ysize) nPix2 = ysize;
				g2d.fillRect(ePix, nPix, ePix2-ePix, nPix2-nPix);
			}
		}
		// Restore to full/'normal' state:
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float)1.0));
	} // ...if any associated info points

	if (changedMode)
	{
		changedMode = false;
		// The snapped point is set once after a mode change, after the background is drawn and
		// before the plots.
		setSnappedPt(snappedSet, snappedEvt, true);
	}

	// Display grid lines on the navigation view
	
	gridSquare = drawNavGrid(g);
	// A 200 m grid gives a label interval of 0.1.
	labelInterval = gridSquare/2000.0;
	if (showKPZ) plotKPfiles(g, kpzColour, labelInterval);
	plotEventfiles(g, labelInterval);
	
	// Redraw the 'snapped' eventList & event:
	
	showSnapped(g);
	canvas.getGraphics().drawImage(offscreen, 0, 0, this);
}




/**
	Show the Google map for the current view.
	@param g Graphics object passed from main paint rendering, for output
	@param cE Easting of centre of current display
	@param cN Northing of centre of current display	*/
private void displayGoogleMap(Graphics g, double cE, double cN)
{
	// Nothing to show until an eventList is loaded
	
	if (events.size()==0) return;
	
	// A map download is still in progress - don't start another one.

	if (GoogleMap!=null && GoogleMap.isLoading()==true) return;

	// While the zone is unknown, the first eventList assesses its geodesy and this paint returns
	// without a map.
	if (longZone==-1
		&& (geodesy==eventList.geodesyType.AUTOMATIC || geodesy==eventList.geodesyType.WGS84))
	{
		// Ask the first eventList to assess its geodesy first.
		evtSet(0).findGeodesyType();
		geodesy = evtSet(0).geodesy;
		return;
	}

	// If the view hasn't moved and we hold the map image, show it;
	// otherwise launch a new download request.

	if (GoogleMap!=null
	 && navXoff==lastgE && navYoff==lastgN
	 && xsize==oldXsize && ysize==oldYsize
	 && navZoom==lastZoom)
	{
		if (GoogleMap!=null)
		{
			BufferedImage	gmap = GoogleMap.getImage();
			if (gmap!=null)
			{
				// Half the map extent in metres, measured from its centre.
				double	width  = GoogleMap.getWidthMetres()/2
					,height = GoogleMap.getHeightMetres()/2;
				double	mcE = GoogleMap.getCentreE(),
						mcN = GoogleMap.getCentreN();
				// The top edge y1 uses the northern limit (mcN+height) because screen Y grows
				// downwards.
				int x1 = getXpix(mcE-width  ), y1 = getYpix(mcN+height),
					x2 = getXpix(mcE+width  ), y2 = getYpix(mcN-height);
				
				try
				{
					// If the extent maps to zero or negative pixels, BufferedImage throws. The
					// exception is caught, so the map is skipped for this paint.
					BufferedImage	tmp = new BufferedImage(x2-x1, y2-y1, BufferedImage.TYPE_INT_RGB);
					Graphics2D		g2 = tmp.createGraphics();
					g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
					g2.drawImage(gmap, 0, 0, x2-x1, y2-y1, null);
					g.drawImage(tmp, x1, y1, this);
					g2.dispose();
					
					mapEverDrawn = true;		// Allows stopGoogleMapThread() to take effect
					
					// Check we still need the map we've shown:
					
					if (GoogleMap.different(cE, cN, (xsize+100)/navZoom, (ysize+100)/navZoom, canvas.getWidth()))
					{
						GoogleMap = null;
						repaint();
					}
				} catch (Exception e) {}
			} // ...if image available
		} // ...if actually holding a valid googleMap object
	}
	else
	{
		// Centres below 1000 m are treated as the origin, and no download is started.
		if (cE<1000 || cN<1000) return;		// can't load a map when at origin
		
		GoogleMap = null;
		gmapThread = new Thread()
		{
			public void run()
			{
				// A 100-pixel margin is added, in metres: 800 pixels at navZoom 0.05 gives 18000
				// m.
				double	xDim = (xsize+100)/navZoom;
				double	yDim = (ysize+100)/navZoom;
				
				try
				{
					GoogleMap = new googleMap(us, asset, cE, cN, xDim, yDim, canvas.getWidth(), geodesy, latZone, longZone);
					gmapThread = null;
					// The repaint is skipped only when the thread was named "stop" and a map has
					// been drawn before.
					if (Thread.currentThread().getName().equals("stop")==false || mapEverDrawn==false) repaint();
				} catch (Exception e) {}
			} // ...run
		}; // ...thread
		gmapThread.start();
	} // ...if need to launch a download request
}




/** Request the download to end, by naming the current thread "stop", so that
	run() skips its final repaint once the map has been drawn before. */
public void stopGoogleMapThread()
{
	// There is no effect until a map has been drawn at least once, so the first download always
	// repaints.
	if (gmapThread==null || mapEverDrawn==false) return;
	gmapThread.setName("stop");
	gmapThread = null;
}

}
