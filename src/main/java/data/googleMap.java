package data;

import geodesy.LatLng;
import geodesy.OSRef;
import geodesy.UTMRef;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import utils.dvCore;

/**
 * Builds a satellite backdrop from a grid of 640x640 static-map tiles around a centre. Tiles are
 * cached as JPEGs under the asset's zoom folder, and for UK data the result is rotated to the OS
 * grid.
 */
public class googleMap {

	private static final Color googleMapBackg=new Color(115, 115, 107);
	private BufferedImage image=null;
	private double sizeE=0.0, sizeN=0.0, minE=0.0, minN=0.0, centreE=0.0, centreN=0.0;
	private int pixX=1, pixY=1, lastZoom=-1;
	private double lastCE=-1, lastCN=-1, mpixX=1.0, mpixY=1.0;
	/**
	 * This is static, so every instance shares it. While any map is being built, a new constructor
	 * returns at once with no image, getImage gives null and getColour gives the background.
	 */
	private static volatile boolean loading=false;  //  guards against a competing image generation

	public googleMap(Component parent, String asset, double cE, double cN, double xDim, double yDim, int pX, eventList.geodesyType geodesy, char latZone, int longZone) {
		synchronized (googleMap.class) {
			if (loading) return;
			loading=true;
		}
		int mdim=640, zoom;  //  640x640 jpeg tiles
		double convergence_angle=0.0;
		final Thread thread=Thread.currentThread();
		lastCE=cE;
		centreE=cE;
		lastCN=cN;
		centreN=cN;
		// A pX of -1 means there is no display width, so zoom is chosen by ground size alone.
		if (pX==-1) zoom=findZoom(xDim, yDim);
		else zoom=findZoom(xDim, yDim, pX);
		lastZoom=zoom;
		NumberFormat form=NumberFormat.getInstance();
		if (zoom<=18) {
			form.setMinimumFractionDigits(4);  //  cache file names use 4 decimal places for <=z18
			form.setMaximumFractionDigits(4);
		}
		else {
			form.setMinimumFractionDigits(5);  //  cache file names use 5 decimal places for z20
			form.setMaximumFractionDigits(5);
		}
		LatLng ll;
		switch (geodesy) {
		case UKOS: 
			OSRef os=new OSRef(centreE, centreN);
			ll=os.toLatLng();
			ll.toWGS84();
			// Grid convergence in degrees for OS coordinates. The first term is zero on the
			// E=400000 meridian, leaving -0.1-0.05*(N-435000)/400000, e.g. -0.1 at N=435000 and
			// -0.15 at N=835000.
			double A=(49.7865+0.89873*(centreN/100000))*Math.PI/180.0;
			double B=0.734*(centreE/100000-4)*(1/Math.cos(A))*Math.PI/180.0;
			convergence_angle=0.900594*(centreE/100000-4)*Math.tan(A)*Math.cos(B);
			convergence_angle-=0.1+0.05*(centreN-435000.0)/400000.0;  //  scale correction between zero at N=435km and +0.05 at N=835km in northern Scotland region in UK
			break;
		case EIRE:
			// EIRE always uses UTM zone 29U.
			UTMRef utm=new UTMRef(centreE, centreN, 'U', 29);
			ll=utm.toLatLng();
			break;
		default:
			utm=new UTMRef(centreE, centreN, latZone, longZone);
			ll=utm.toLatLng();
		}
		double clatitude=ll.getLatitude();
		// Ground metres covered by one tile: equator metres per pixel at zoom 0, times
		// cos(latitude), halved per zoom level, times 640. E.g. at latitude 52 and zoom 16 this is
		// about 941 m, which rounds to 942 below.
		double googleMapM=156543.03392*Math.cos(clatitude*Math.PI/180.0)/Math.pow(2, zoom)*mdim;
		// Rounding keeps the tile size the same for nearby centres, so the snapped grid repeats,
		// and so do the cache file names taken from it.
		switch (zoom) {    //  round google tile size per zoom level
		case 8:  googleMapM=100*(int)(googleMapM/100.0+0.5); break;
		case 10: googleMapM=40*(int)(googleMapM/40.0+0.5); break;
		case 12: googleMapM=10*(int)(googleMapM/10.0+0.5); break;
		case 14: googleMapM=5*(int)(googleMapM/5.0+0.5);  break;
		case 16: googleMapM=2*(int)(googleMapM/2.0+0.5);  break;
		default: googleMapM=(int)(googleMapM/1.0+0.5);
		}
		//  snap the centre to a multiple of the tile size
		centreE=googleMapM*(int)(cE/googleMapM+0.5);
		centreN=googleMapM*(int)(cN/googleMapM+0.5);
		// Tile positions come from the snapped centre, not the requested one.
		switch (geodesy) {
		case UKOS:
			OSRef os=new OSRef(centreE, centreN);
			ll=os.toLatLng();
			ll.toWGS84();
			break;
		case EIRE:
			UTMRef utm=new UTMRef(centreE, centreN, 'U', 29);
			ll=utm.toLatLng();
			break;
		default:
			utm=new UTMRef(centreE, centreN, latZone, longZone);
			ll=utm.toLatLng();
		}
		final double snappedLatitude=ll.getLatitude();
		final double snappedLongitude=ll.getLongitude();
		final double ediff=(googleMapM-3.0)/(111111.0*Math.cos(clatitude*Math.PI/180.0));  //  UK perspective, corrected for eastwards shrinking
		// Tile size in degrees, using 111111 m per degree of latitude. Longitude degrees are
		// widened by 1/cos(latitude).
		final double ndiff=googleMapM/111111.0;
		final String key="&key=YOUR_API_KEY";
		// The extra tile gives a margin around the requested area. E.g. xDim 1500 with 942 m tiles
		// gives (int)(1.59+0.5)+1 = 3 tiles, covering 2826 m.
		final int eSquares=(int)(xDim/googleMapM+0.5)+1;  //  Number of squares to load, to cover the ground area
		final int nSquares=(int)(yDim/googleMapM+0.5)+1;
		if (eSquares>8 || nSquares>8) {
			loading=false;
			return;   //  something probably off here re input parameters
		}
		sizeE=googleMapM*eSquares;
		sizeN=googleMapM*nSquares;
		minE=centreE-sizeE/2.0;
		minN=centreN-sizeN/2.0;
		final BufferedImage map=new BufferedImage(mdim*eSquares, mdim*nSquares, BufferedImage.TYPE_INT_RGB);
		final Graphics gi=map.getGraphics();
		// With an even count the snapped centre falls on a tile edge, so tile centres shift by
		// half a tile.
		final boolean eOdd=eSquares%2>0, nOdd=nSquares%2>0;
		final int snapZoom=zoom;  //  has to be final for the JPG generator threads
		try {
			try {
				File fl=new File(dvCore.codebase+"system\\data\\"+asset+"\\zoom"+zoom);
				if (!fl.exists()) {    //  create the hidden tile cache directory
					fl.mkdirs();
					try {    //  exceptions possible on some systems
						final Path p=Paths.get(fl.getAbsolutePath());
						Files.setAttribute(p, "dos:hidden", true, LinkOption.NOFOLLOW_LINKS);  //  not worried if this fails as long as system works
					}
					catch (Exception e) {}
				}
			}
			catch (Exception ef) {
				dvCore.logger.severe("maps can't write to cache.");
				return;
			}
			int thrd=0;
			// There is one thread per tile, and each draws into its own grid cell of the shared
			// map graphics.
			Thread[] threads=new Thread[nSquares*eSquares];
			for (int nlp=0; nlp<nSquares; nlp++) {
				for (int elp=0; elp<eSquares; elp++) {
					final int nlp2=nlp, elp2=elp;
					threads[thrd]=new Thread() {
						public void run() {
							BufferedImage tile=null;
							// Row 0 is the northern row. E.g. nSquares 3 gives offsets of +1, 0
							// and -1 tiles, and nSquares 2 gives +0.5 and -0.5.
							double latitude=snappedLatitude+ndiff*((nSquares-nlp2)-1-nSquares/2);
							if (!nOdd) latitude+=ndiff/2.0;
							double longitude=snappedLongitude+ediff*(elp2-eSquares/2);
							if (!eOdd) longitude+=ediff/2.0;
							try {    //  load the tile from the cache, or fetch and cache it
								// Cache names are the tile centre formatted to 4 or 5 decimals, so
								// a tile is reused only when its centre rounds to the same string.
								String fname;
								synchronized (form) {
									fname=dvCore.codebase+"system\\data\\"+asset+"\\zoom"+snapZoom+"\\"+form.format(latitude)+"_"+form.format(longitude)+".jpg";
								}
								File fl=new File(fname);
								if (!fl.exists()) {    //  cache this google map area
									String str=System.getProperty("googlemap.url", "https://maps.googleapis.com/maps/api/staticmap")+"?center="+latitude+","+longitude+"&zoom="+snapZoom+"&size="+mdim+"x"+mdim+"&maptype=satellite"+key;
									URL url=new URL(str);
									tile=ImageIO.read(url);
									if (tile!=null) ImageIO.write(tile, "jpg", fl);
								}
								else tile=ImageIO.read(fl);
							}
							catch (Exception ef) {}
							// Read failures are swallowed above, so a missing tile leaves its cell
							// black.
							if (tile!=null) {
								synchronized (gi) {
									gi.drawImage(tile, mdim*elp2, mdim*nlp2, null);
								}
								tile.flush();
							}
							if (thread.getName().equals("stop")) {
								loading=false;
								return;   //  stop signal
							}
						}
					};
					threads[thrd++].start();
				}
			}
			// Every tile must be drawn before the map is rotated or handed out.
			for (int nlp=0; nlp<threads.length; nlp++) threads[nlp].join();  //  makes this sequential for purposes of following code
			//  using OSGB latLng ROTATION below to fix scale and rotate UK OSGB grid correctly to national grid
			//  ONLY UK
			pixX=mdim*eSquares;
			pixY=mdim*nSquares;
			mpixX=sizeE/pixX;    //  accuracy for transforming coordinates into pixels for later EASY colour sampling
			mpixY=sizeN/pixY;
			if (convergence_angle!=0.0) {
				// The angle is negated so the image turns against the convergence, about the map
				// centre.
				double rot=-convergence_angle*Math.PI/180.0;
				image=new BufferedImage(pixX, pixY, BufferedImage.TYPE_INT_RGB);
				Graphics2D gm=(Graphics2D)image.getGraphics();
				gm.setColor(googleMapBackg);
				gm.fillRect(0, 0, mdim*eSquares, mdim*nSquares);  //  fill the corners exposed by the rotation
				AffineTransform transform=AffineTransform.getRotateInstance(rot, (eSquares*mdim)/2, (nSquares*mdim)/2);
				gm.setTransform(transform);
				gm.drawImage(map, 0, 0, null);  //  rotate it very slightly
			}
			else image=map;
		}
		catch (Exception ex) {
			dvCore.logger.severe("Error generating Google map");
			JOptionPane.showMessageDialog(null, "Error generating Google map.", "DataVerse", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
		loading=false;
	}
	
	/**
	 * Compares against the unsnapped centre given to the constructor, and always uses the
	 * display-width zoom rule.
	 */
	public boolean different(double cenE, double cenN, double xval, double yval, int pX) {
		if (cenE!=lastCE || cenN!=lastCN) return true;
		if (lastZoom!=findZoom(xval, yval, pX)) return true;
		return false;
	}

	/**
	 * Larger areas get a lower zoom. E.g. 3000 m gives 16 and 100 m gives 20.
	 */
	public int findZoom(double xDim, double yDim) {  //  get required zoom factor by the size of the image needed
		if (xDim<60.0) xDim=60.0;    //  stops odd small scales for empty bacons
		if (yDim<20.0) yDim=20.0;    //  stops odd small scales for empty bacons
		double mapDim=xDim;
		if (yDim>mapDim) mapDim=yDim;
		int zoom=8;
		if (mapDim<220000) zoom=10;
		if (mapDim< 50000) zoom=12;
		if (mapDim< 15000) zoom=14;
		if (mapDim<  4000) zoom=16;
		if (mapDim<   600) zoom=18;
		if (mapDim<   180) zoom=20;
		return zoom;
	}

	public int findZoom(double xDim, double yDim, int pX) {  //  get required zoom factor by the size of the image needed
		if (xDim<60.0) xDim=60.0;    //  stops odd small scales for empty bacons
		if (yDim<20.0) yDim=20.0;    //  stops odd small scales for empty bacons
		double maxDim=xDim;
		if (yDim>maxDim) maxDim=yDim;
		// Metres per display pixel. E.g. 1000 m over 800 px gives 1.25, which is zoom 16.
		double density=maxDim/pX;
		int zoom=8;
		if (density<110.0) zoom=10;
		if (density< 30.0) zoom=12;
		if (density<  7.0) zoom=14;
		if (density<  1.7) zoom=16;
		if (density<  0.7) zoom=18;
		if (density< 0.09) zoom=20;
		return zoom;
	}

	public Color getColour(double e, double n) {
		if (loading || image==null) return googleMapBackg;
		// Row 0 is the northern edge, so rows are counted down from minN+sizeN. Points outside the
		// image give the background colour.
		int px=(int)((e-minE)/mpixX);
		if (px<0 || px>=pixX) return googleMapBackg;
		int py=(int)((minN+sizeN-n)/mpixY);
		if (py<0 || py>=pixY) return googleMapBackg;
		int c=image.getRGB(px, py);
		int r=(c>>16)&255;
		int g=(c>>8)&255;
		int b=c&255;
		return new Color(r, g, b);
	}
	
	public BufferedImage getImage() {
		if (loading) return null;
		return image;
	}
	
	public double getHeightMetres() {  //  size of the drawn googleMap image in metres north-south
		return sizeN;
	}

	public double getWidthMetres() {  //  size of the drawn googleMap image in metres east-west
		return sizeE;
	}
	
	public double getCentreE() {    //  snapped centre easting
		return centreE;
	}
	
	public double getCentreN() {    //  snapped centre northing
		return centreN;
	}
	
	public boolean isLoading() {
		return loading;
	}

}
