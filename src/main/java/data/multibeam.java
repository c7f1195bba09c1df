/*
 * Imports point clouds for one asset, table and year, either into a PostgreSQL table with a 5 m
 * square summary or into binary square files split from ASCII or LAS input, and reads back the
 * points in a square of half-width sizeM around a chosen centre. Loaded points are held as offsets
 * from centreE and centreN, with heights measured from firstDepth, and are then reduced onto
 * cloudGrid and cloudGridNum, a grid of gridM cells. Exclusions clear grid cells, and
 * createShadedSurface and createSinglePoints turn the grid or the raw points into Java 3D scene
 * branches. The grid arrays stay null until a loader or createComparison has run.
 */
package data;

import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Cylinder;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import geodesy.LatLng;
import geodesy.UTMRef;

import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.PointArray;
import javax.media.j3d.PointAttributes;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleStripArray;
import javax.swing.JTextField;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.postgresql.copy.CopyIn;
import org.postgresql.copy.CopyManager;
import org.postgresql.jdbc.PgConnection;

import utils.dvCore;

public class multibeam
{
	/**
	 * Selects vertex colouring in createShadedSurface and createSinglePoints: NoColour uses sand
	 * or mud-mound colours, FalseColour a red-to-green depth ramp, and OSmaps and GoogleMaps the
	 * colour looked up from the set map at each vertex's world position. DataColour uses per-point
	 * colours read from _apem files, and both builders fall back from DataColour to FalseColour
	 * when no colour was loaded.
	 */
	public static enum displayModes {NoColour, FalseColour, OSmaps, GoogleMaps, DataColour, GeoTiff};  // data for multibeam types
	
	/**
	 * Key passed to dvCore for the SQL connection and the data directories.
	 */
	private String asset;
	/**
	 * Part of the constructor argument before '|'. It names the SQL table, its Squares summary
	 * table, their indexes and the binary square directory.
	 */
	private String tablename;
	/**
	 * Directory of the loaded square files. It ends in a separator because file names are appended
	 * to it directly; loadBinaryPointCloud sets it, and saveAs and loadDivots read it.
	 */
	private String mbeamPath = "";
	private int year;
	/**
	 * getSquares resets this to 5 for table data, matching the 5 m flooring in loadASCIIfiles. For
	 * binary data it reads the value from cellSize.txt, using 10 when that file is absent.
	 */
	private int squareSize = 5;  // size of single multibeam file in metres
	/**
	 * loadBinaryPointCloud returns -1 without reading when the point count worked out from file
	 * sizes exceeds this.
	 */
	private final int maxPoints = 4500000;  // this is a heuristic for when there are too many points and risk of crashes
	/**
	 * Square origins in metres. getSquares fills this once and then returns the same list while it
	 * is non-empty.
	 */
	private Vector<Point> squares;  // X and Y of mb file
	private Vector<divot> divots;
	/**
	 * Height reference: point heights are firstDepth minus depth, so for table and binary loads
	 * the first point read sits at height zero. A negative value tells nextPoint to take the
	 * reference from the first row.
	 */
	private double firstDepth = -1; // the draft of the vessel
	/**
	 * Points are stored relative to this centre with x = centreE - easting, so x grows westward,
	 * and z = northing - centreN.
	 */
	private double centreE;			// coordinate of centre of interest
	private double centreN;
	/**
	 * Distinct 5 m squares sampled during loadASCIIfiles, keyed by packed easting and northing;
	 * the table is dropped once the summary rows are written.
	 */
	private Hashtable<Long, String> squaresHash;
	/**
	 * Open result of the point query made by selectPoints. nextPoint walks it and closes its
	 * statement and connection when the rows run out.
	 */
	private ResultSet cloudData;
	private Statement sqlStmt = null;
	/**
	 * Holds one entry per loaded point in display coordinates: x west of the centre, y height from
	 * firstDepth, z north of the centre.
	 */
	private Point3f[] cloudPoints;  // for scaling to a new grid
	private Color3f[] cloudColours; // corresponding colours for each point (may not be same)
	/**
	 * Height per grid cell, indexed [column][row] with column (sizeM + x) / gridM and row (sizeM +
	 * z) / gridM. Both dimensions are gSize + 1.
	 */
	private float[][] cloudGrid;
	private Color3f[][] cloudAPEM; // for APEM point cloud data - holds geotif colour for each grid cell
	/**
	 * A non-zero entry marks a cell holding data. Exclusions and failed comparisons set it back to
	 * zero and leave the height in cloudGrid.
	 */
	private byte[][] cloudGridNum;
	/**
	 * Half-width: points come from a square 2 * sizeM wide centred on centreE, centreN.
	 */
	private double sizeM = 20.0; // preferred range for point selection in metres
	/**
	 * Replaced on each load by computeGridSize, or by 0.3 for BlueView data; createComparison
	 * copies it from the first data set.
	 */
	private double gridM = 0.5;  // grid size for display in metres
	/**
	 * Number of cells across the grid, 2 * sizeM / gridM. With sizeM 20 and gridM 0.5 it is 80,
	 * and the arrays are 81 by 81.
	 */
	private int gSize;
	/**
	 * Expected point count, used to size the point arrays and by computeGridSize;
	 * loadBinaryPointCloud adds to it from file sizes.
	 */
	private int pointsLoaded;
	/**
	 * Number of points actually stored in cloudPoints. The gridding methods do nothing while it is
	 * zero.
	 */
	private int pointsFound = 0;
	/**
	 * After loading, these hold depths measured as firstDepth minus height: minDepth from the
	 * highest point and maxDepth from the lowest. Together they give the false-colour range.
	 */
	private double minDepth;
	private double maxDepth;
	/**
	 * createShadedSurface ends a strip where adjacent cells differ in height by more than this,
	 * which leaves a gap in the surface.
	 */
	private double depthJump = 300.0; // threshold to test for disjoint tringle strips in metres
	/**
	 * Set from isTerrain.txt or by the load call. Terrain keeps the highest point per cell and
	 * negates stored depths when they are read back.
	 */
	private boolean isTerrain = false; // is this multibeam capture done from above the seabed
	/**
	 * Set when a square file name contains _apem. Such files hold 16-byte records, with a colour
	 * word after the three floats.
	 */
	private boolean isAPEM = false;
	/**
	 * Set when a square file name contains _gridded. Such data holds one point per cell and goes
	 * through assignGriddedData instead of doGridding.
	 */
	private boolean isGridded = false; // has the data been amalgamated onto a grid
	private boolean isBlueview = false;
	/**
	 * Added to every BlueView height; read from offsets.txt.
	 */
	private float BlueViewDepthOffset = 0;
	/**
	 * Null until loadExclusions, clearExclusions or loadBlueView runs. addExclusion,
	 * applyExclusions and hasExclusions need it to be set.
	 */
	private exclusions exclusionList = null;
	/**
	 * Looked up for each vertex in GoogleMaps mode, so it must be set before that mode is drawn.
	 */
	private googleMap GoogleMap = null;
	/**
	 * Looked up for each vertex in OSmaps mode, so it must be set before that mode is drawn.
	 */
	private OSmap osMap = null;
	/**
	 * Shared appearances. createSinglePoints in DataColour mode also gives appSeabed large points,
	 * which then carry over to later shapes that use it.
	 */
	private final Appearance appSeabed;
	private final Appearance appSand;
	private final Appearance appOSmap;
	/**
	 * Mud-mound exclusion chosen in texture mode by createShadedSurface. Cells inside its radius
	 * are coloured by depth through mudMoundColour.
	 */
	private exclusion mudMound = null;
	private static final Color3f seabedColour = new Color3f(0.44f,0.28f, 0.18f);
	private static final Color3f highColour = new Color3f(0.55f,0.52f, 0.41f);
	private static final Color3f black = new Color3f(0.0f,0.0f,0.0f);
	private static final Color3f sandColour = new Color3f(.7254901960f, .6078431372f, .4901960784f);
	/**
	 * Square files read by the last loadBinaryPointCloud; saveAs rewrites each of them.
	 */
	private Vector<mSquare> mbeamSquaresLoaded = null;
        
        /**
         * tablenm must hold the table name, '|' and an integer year; for example, 'survey|2015'
         * gives tablename survey and year 2015, and without '|' the substring call throws.
         * minDepth and maxDepth start at the far ends of the range until a loader replaces them.
         */
        public multibeam(String asst, String tablenm, double size, double e, double n)
        {		
            asset = asst;
            squares = new Vector<Point>();
            divots = new Vector<divot>();
            cloudData = null; 
            sizeM = size;
            centreE = e;
            centreN = n;
            minDepth = -1000000;
	    maxDepth = 1000000;
            int posn = tablenm.indexOf("|");	
            tablename = tablenm.substring(0, posn);
            Integer i = new Integer(tablenm.substring(posn + 1));
            year = i.intValue();
	    appSeabed = new Appearance();
	    // The Material arguments are ambient, emissive, diffuse and specular colours, then
	    // shininess, so the seabed has no glow and a pale highlight.
	    appSeabed.setMaterial(new Material(seabedColour, black, highColour, highColour, 2.0f));
	    appSand = new Appearance();
	    appSand.setMaterial(new Material(sandColour, black, sandColour, sandColour, 6.0f));
		// A new Appearance has no polygon attributes, so one is created here. CULL_NONE with
		// normal flipping lights both faces, which keeps the surface visible from below as well as
		// from above.
		PolygonAttributes pa = appSeabed.getPolygonAttributes();
		if (pa == null) {
   		 	pa = new PolygonAttributes();
    		appSeabed.setPolygonAttributes(pa);
    		appSeabed.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
		}
		pa.setCullFace(PolygonAttributes.CULL_NONE);
		pa.setBackFaceNormalFlip(true);
		// The map appearance gets the same two-sided polygon settings but no material.
		appOSmap = new Appearance();
		pa = appOSmap.getPolygonAttributes();
		if (pa == null) {
 		   	pa = new PolygonAttributes();
    	   	appOSmap.setPolygonAttributes(pa);
        	appOSmap.setCapability(Appearance.ALLOW_POINT_ATTRIBUTES_WRITE);
		}
		pa.setCullFace(PolygonAttributes.CULL_NONE);
		pa.setBackFaceNormalFlip(true);
        }
		
	/**
	 * Needed before drawing in GoogleMaps mode, whose colours come from this map's getColour.
	 */
	public void setGoogleMap(googleMap gm)
	{
		GoogleMap = gm;
	}

	/**
	 * Needed before drawing in OSmaps mode, whose colours come from this map's getColour.
	 */
	public void setOSmap(OSmap osmap)
	{
		osMap = osmap;
	}

	private void loadExclusions()
	{
		// Replaces the exclusion list with the one stored in the asset's event directory for this
		// year.
		exclusionList = new exclusions();
		String path = dvCore.getDirectory(asset, dvCore.filetypes.EVENT, year, "", false);
		exclusionList.load(path);
	}

	/**
	 * Copies the loaded square directory to a sibling named newDirName, then rewrites each loaded
	 * square file from the current points and grid, so cell changes made since loading reach the
	 * copy. Colour data is refused.
	 */
	public void saveAs(String newDirName) throws Exception
	{
		double modE = 0, modN = 0, squareEend = 0, squareNend = 0;
		int floatBytes = 4;
		FileOutputStream outfl = null;
		
		
		if (isAPEM)
		{
			dvCore.logger.severe("Saving APEM type multibeam not supported");
			return;
		}
				
		// Drops the last two characters and cuts at the previous separator to get the parent
		// directory. For example, '/d/mb/t1/' gives '/d/mb', so the copy goes to
		// '/d/mb/newDirName/'.
		String mpath = mbeamPath.substring(0, mbeamPath.substring(0, mbeamPath.length() - 2).lastIndexOf("/"));
		mpath += "/";
		String dirName = mpath + newDirName + "/";   // copy the whole original directory
		
		dvCore.recursiveCopy(new File(mbeamPath), new File(dirName), true);
		System.out.println("original dir copied");
		
		for (int sq = 0; sq < mbeamSquaresLoaded.size(); sq++)
		{
			 mSquare mSq = mbeamSquaresLoaded.elementAt(sq);
			 squareEend = mSq.e + squareSize;
	         squareNend = mSq.n + squareSize;
			 // One cell per gridM across the square: squareSize 5 with gridM 0.5 gives a 10 by 10
			 // grid.
			 int gridSize = (int)( squareSize / gridM);
			 float[][] grid = new float[gridSize][gridSize];

			 // Uses the same base as the loaders so stored offsets stay small. Squares up to 1 km
			 // are offset from the kilometre below, e.g. easting 338870 gives a base of 338000.
			 if (squareSize <= 1000)  // files up to 1km square
   	     	 {
   	        	modE = 1000.0 * (int)(mSq.e / 1000.0);
   	        	modN = 1000.0 * (int)(mSq.n / 1000.0);
   	     	 }
   	     	 else
   	     	 {
   	        	modE = squareSize * (int)(mSq.e / (double)squareSize);
   	        	modN = squareSize * (int)(mSq.n / (double)squareSize);
   	     	 }

			 // First pass: takes the raw points inside this square and converts their display
			 // heights back to signed depths.
			 for (int pt = 0; pt < cloudPoints.length; pt++)
			 {
	            double e = centreE - cloudPoints[pt].x;
	            double n = cloudPoints[pt].z + centreN;

				if (e >= mSq.e && e < squareEend && n >= mSq.n && n < squareNend)
				{
					int gx = (int)((e - mSq.e) / gridM);
					int gy = (int)((n - mSq.n) / gridM);
					grid[gx][gy] = isTerrain ? cloudPoints[pt].y - (float)firstDepth : (float)firstDepth - cloudPoints[pt].y;
				}
			 }
			 
	         // Second pass: finds this square's span of cloudGrid columns and rows. Columns count
	         // westward from the window's east edge, so square columns run opposite to grid
	         // columns and are flipped when copied.
	         int xlow = (int)((sizeM + centreE - mSq.e - squareSize) / gridM);
	         if (xlow < 0) xlow = 0;
	         int xhigh = (int)((sizeM + centreE - mSq.e) / gridM);
	         if (xhigh >= cloudGrid[0].length) xhigh = cloudGrid[0].length - 1;
	         int ylow = (int)((mSq.n + sizeM - centreN) / gridM);
	         if (ylow < 0) ylow = 0;
	         int yhigh = (int)((mSq.n + sizeM + squareSize - centreN) / gridM);
	         if (yhigh >= cloudGrid[0].length) yhigh = cloudGrid[0].length - 1;

	         for (int cgx = xlow, cgx2 = 0; cgx < xhigh; cgx++, cgx2++)
	         {
	            for (int cgy = ylow, cgy2 = 0; cgy < yhigh; cgy++, cgy2++)
	            {
	               // Only cells still marked as filled override the raw points, so excluded cells
	               // keep their raw depths.
	               if (cloudGridNum[cgx][cgy] > 0)
	               {
	                   grid[gridSize - 1 - cgx2][cgy2] = isTerrain ? cloudGrid[cgx][cgy] - (float)firstDepth : (float)firstDepth - cloudGrid[cgx][cgy];
	               }
	            }
	         }
	         
			 // Leaves room for every cell as three 4-byte floats, written in ByteBuffer's default
			 // big-endian order, which matches what loadBinaryPointCloud reads.
			 ByteBuffer buf = ByteBuffer.allocate((gridSize * gridSize) * 3 * floatBytes);

	         for (int cgx = 0; cgx < gridSize; cgx++)
		     {
		        for (int cgy = 0; cgy < gridSize; cgy++)
		        {
		        	// A cell left at exactly zero counts as empty and is not written.
		        	if (grid[cgx][cgy] != 0)
		        	{
		        		// The 0.01 m nudge keeps each written point inside its cell when it is
		        		// read and gridded again.
		        		buf.putFloat((float)(mSq.e + .01 + (cgx) * gridM - modE));
		            	buf.putFloat((float)(mSq.n + .01 + (cgy) * gridM - modN));
		            	buf.putFloat(grid[cgx][cgy]);
		        	}
		        } 
		     }
	         String flName = mSq.name.substring(mSq.name.lastIndexOf("/") + 1);
			 // Overwrites, rather than appends to, the copied file of the same name.
			 outfl = new FileOutputStream(dirName + flName, false);
			 FileChannel file = outfl.getChannel();
			 buf.flip();
			 file.write(buf);
			 file.close();
			 outfl.close();
			 buf.clear();
		}
	}

	private void loadDivots()
	{
		// Reads divots.csv from mbeamPath, keeping lines over ten characters whose parsed easting
		// is non-zero. Any exception is logged and ends the reading, keeping the divots added so
		// far.
		divots.clear();
		
		File fl = new File(mbeamPath + "divots.csv");
		
		if (fl.exists())
		{
		   try
		   {
			  FileReader fr = new FileReader(fl);
	          BufferedReader reader = new BufferedReader(fr, 4096);
	          String line;
	          
	          do
	          {
	      		line = reader.readLine();
	      		
	      		if (line != null && line.trim().length() > 10)
	      		{
	      			divot dv = new divot(line);
	      			if (dv.e != 0) divots.add(dv);
	      		}
	          }
	          while (line != null);
	          
	          reader.close();
	          fr.close();
		   }
		   catch (Exception e)
		   {
			   dvCore.logger.severe("error reading divots file for " + mbeamPath);
		   }
		}
	}
	

	public void clearExclusions()
	{
		// Starts an empty list in memory; the stored file changes only when saveExclusions runs.
		exclusionList = new exclusions();
	}	
	

	public void saveExclusions()
	{
		// Writes to the asset's event directory, and does nothing if no list was ever created.
		if (exclusionList != null)
		{
			String path = dvCore.getDirectory(asset, dvCore.filetypes.EVENT, year, "", false);
			exclusionList.save(path);
		}
	}


	public void addExclusion(exclusion ex)
	{
		// Only records the exclusion; the grid changes through applyExclusion or applyExclusions.
		exclusionList.add(ex);
	}


	public void applyDivots()
	// no grid change is made for divots
	{
		for (int lp = 0; lp < divots.size(); lp++)
		{
			divot dv = divots.elementAt(lp);

			// Keeps divots whose whole radius fits east-west inside the window around the centre.
			if (Math.abs(centreE - dv.e) < sizeM - dv.radius)            // check if in range for circle on point
			{
				Math.abs(centreN - dv.n);
				double radius = dv.radius;
			}
		}
	}


	public void applyExclusions()
	{
		// Needs both exclusionList and the grid to be loaded; exclusions are applied in list
		// order.
		for (int lp = 0; lp < exclusionList.size(); lp++)
		{
			applyExclusion(exclusionList.item(lp));
		}
	}

	/**
	 * Clears cloudGridNum inside a circle (non-zero radius) or a rotated rectangle (zero radius),
	 * so those cells drop out of the surface and out of getENdepth; heights in cloudGrid stay. Mud
	 * mounds are left in place for colouring.
	 */
	public void applyExclusion(exclusion ex)
	{
		double bigDimension, dimX, dimY, heading = 0;
		
		if (ex.isMudMound()) return;  // keep mudmound for colouring
		
		// The search half-extent is half the largest of radius, x and y. For rectangles it grows
		// by about root two so a rotated corner still falls inside the search box.
		bigDimension = ex.radius;
		if (ex.x > bigDimension) bigDimension = ex.x;
		if (ex.y > bigDimension) bigDimension = ex.y;
		
		bigDimension /= 2;
		// Rectangle half-sizes shrink by one and a half cells: x 4 and y 2 with gridM 0.5 give
		// 1.25 and 0.25 m.
		dimX = (ex.x / 2 - 1.5 * gridM);
		dimY = (ex.y / 2 - 1.5 * gridM);
		
		if (ex.radius == 0)
		{
			bigDimension = bigDimension * 1.41;
			heading = ex.angle * Math.PI / 180;
		}
	
		// Applies only exclusions whose search box lies wholly inside the window.
		if (Math.abs(centreE - ex.e) < sizeM - bigDimension) {
			if (Math.abs(centreN - ex.n) < sizeM - bigDimension) {

			double de, dn;

			// Finds the nearest cell to the exclusion centre. With sizeM 20 and gridM 0.5, a
			// centre 3 m east gives (20 - 3) / 0.5 + 0.5, so cell 34.
			int centregX = (int)(((sizeM + (centreE - ex.e)) / gridM) + 0.5);
		    int	centregY = (int)(((sizeM + (ex.n - centreN)) / gridM) + 0.5);

	        // Clamped to the grid so exclusions near the edge stay in range.
	        int lowgX = centregX - (int)(bigDimension / gridM);
   		    if (lowgX < 0) lowgX = 0;
	        int lowgY = centregY - (int)(bigDimension / gridM);
    	    if (lowgY < 0) lowgY = 0;

		    int highgX = centregX + (int)(bigDimension / gridM);
         	if (highgX >= cloudGrid[0].length) highgX = cloudGrid[0].length - 1;
         	int highgY = centregY + (int)(bigDimension / gridM);
         	if (highgY >= cloudGrid[0].length) highgY = cloudGrid[0].length - 1;
         
            for (int xlp = lowgX; xlp <= highgX; xlp++)
            {
            	for (int ylp = lowgY; ylp <= highgY; ylp++)
               	{
            		// Offset of the cell from the exclusion centre in metres: east is positive
            		// because columns count westward, and north is positive with rows.
            		de = (centregX - xlp + 0.5) * gridM;
            		dn = (ylp - centregY + 0.5) * gridM;
            
            		if (ex.radius != 0)
            		{
            			double hyp = Math.sqrt(de * de + dn * dn);
            			if (hyp < ex.radius)
            			{
            				cloudGridNum[xlp][ylp] = 0;
		    			}
				}
				else
				{
    					double pRot[] = new double[] {de, dn};
            			// Turns the offset by the heading into the rectangle's own frame before
            			// testing it against the half-sizes.
            			if (heading != 0) pRot = models3D.rotate2D(pRot, heading);

					if (dvCore.inRange(pRot[0], -dimX, dimX) && dvCore.inRange(pRot[1], -dimY, dimY))
					{
						cloudGridNum[xlp][ylp] = 0;
					} 
				}
				
            	}
            }
		}
	   }
	}
	

	/**
	 * Streams space-separated e, n, depth rows from a comma-separated file list into the SQL table
	 * by COPY, builds e and n indexes, then writes the sampled 5 m squares to the Squares table.
	 * Returns the rows written, -1 when a sampled row fails to parse, or the count so far after a
	 * logged SQL error.
	 */
	public int loadASCIIfiles(String filenames, JTextField progressTxt, boolean append)
        // returns row count
	{
		String[] inputFiles = filenames.split(",");
		String line, sql;
		String[] bits;
		int rows = 0;
		boolean abort = false;
		Double d;
		
		NumberFormat form = NumberFormat.getInstance();
		form.setGroupingUsed(true); 
		
		squaresHash = new Hashtable<Long, String>();

		try 
		{
			Connection sqlConn = dvCore.getSQLconnection(asset);
			sqlStmt = sqlConn.createStatement();
				
			// A fresh load drops and recreates the table. An append drops the indexes so the bulk
			// copy does not maintain them; they are rebuilt afterwards.
			if (!append)
			{
				try 
				{
					sql = "DROP TABLE " + tablename + ";";
					sqlStmt.execute(sql);
				}
				catch (Exception ex) {}
			
				sql = "CREATE TABLE " + tablename + " (e FLOAT, n FLOAT, depth FLOAT);";
				sqlStmt.execute(sql);
			}
			else
			{
				try 
				{
					sql = "DROP INDEX eIndex" + tablename + ";";
					sqlStmt.execute(sql);
					
					sql = "DROP INDEX nIndex" + tablename + ";";
					sqlStmt.execute(sql);
				}
				catch (Exception ex) {}
			}

			for (int lp = 0; lp < inputFiles.length; lp++)
			{

				FileReader fr = new FileReader(inputFiles[lp].trim());
				BufferedReader is = new BufferedReader(fr);
				   
				PgConnection copyOperationConnection = sqlConn.unwrap(PgConnection.class);
				CopyManager copyManager = new CopyManager(copyOperationConnection);
				// COPY reads rows as text with single-space separators, so each line must have
				// exactly three fields.
				CopyIn copyIn = copyManager.copyIn("COPY " + tablename + " FROM STDIN WITH DELIMITER ' '");
			
				do
				{
					line = is.readLine();
			
					if (line != null)
					{
						// rows counts across all files, so only lines before the first written row
						// are tested as headers; a line there containing 'e' is skipped.
						if (rows == 0 && line.toLowerCase().contains("e")) // first line is a header row
						{
							line = is.readLine();
						}

						// Lines of ten characters or fewer and '#' comments are skipped.
						if (line.length() > 10 && !line.startsWith("#")) 
						{
							line += "\n";
				 
							// Two passes of pair replacement turn runs of two to four spaces into
							// one, since COPY treats each space as a separator.
							if (line.contains("  "))
							{
								line = line.replace("  ", " ");
								line = line.replace("  ", " ");
							}
							byte[] bytes = line.getBytes(StandardCharsets.UTF_8);
							copyIn.writeToCopy(bytes, 0, bytes.length);
							
							rows++;
	
							if (rows % 16 == 0) // sample every 16th row for the squares summary
							{
								bits = line.split(" "); 					// e.g. 338872.7 053154.0 -0.004
								
								if (bits.length >= 3)
								{
									int e, n;
									long index;
					    				
									try
									{
										d = new Double(bits[0]);
										e = d.intValue();
									e = e - e % 5; // round down to a 5m square
	    				       		d = new Double(bits[1]);
									n = d.intValue();
									n = n - n % 5;

    									// Packs both values into one key: 338872.7, 53154.0
    									// becomes 338870, 53150 and the key 38870 * 100000 + 53150
    									// = 3887053150. Duplicate squares collapse in the table.
    									index = (e % 100000) * 100000L + (n % 100000);
	    				        		squaresHash.put(index, e + "," + n);
									}
									catch (Exception parseEx)
									{
										dvCore.logger.log(Level.SEVERE, "bad multibeam data row " + rows + " : " + line);  // can happen with different number of space seps
										// Ends this file's read loop; the method later returns -1
										// once the indexes are built.
										abort = true;
									}
								}
							}
							
							// Progress shows the running row count with grouping, e.g. 2,000,000.
							if (rows % 1000000 == 0)
							{
								if (progressTxt != null) progressTxt.setText(form.format(rows));
								copyIn.endCopy();                       // restart the copy every million rows
								copyIn = copyManager.copyIn("COPY " + tablename + " FROM STDIN WITH DELIMITER ' '");
							}
						}
					}
				}
				while (line != null && !abort);
			
				try 
				{
					// endCopy completes the copy of this file's remaining rows; cancelCopy covers
					// a copy left active.
					copyIn.endCopy();
					if (copyIn.isActive()) copyIn.cancelCopy();
				} 
				catch (Exception e) 
				{
					dvCore.logger.severe("SQL copyIn error");
				}
				
				is.close();
				fr.close();
			}            
		    
            if (progressTxt != null) progressTxt.setText("create E index");
		    
			sql = "CREATE INDEX eIndex" + tablename + " ON " + tablename + " (e);";
			sqlStmt.execute(sql);
			
			if (progressTxt != null) progressTxt.setText("create N index");
		    
			sql = "CREATE INDEX nIndex" + tablename + " ON " + tablename + " (n);";
			sqlStmt.execute(sql);
			
			// After a parse failure the summary table is not written.
			if (abort) { sqlStmt.close(); sqlConn.close(); return -1; }

			if (progressTxt != null) progressTxt.setText("create summary");

			if (!append)
			{
				try 
				{
					sql = "DROP TABLE " + tablename + "Squares;";
					sqlStmt.execute(sql);
				}
				catch (Exception ex) {}
				
				sql = "CREATE TABLE " + tablename + "Squares (e FLOAT, n FLOAT);";
				sqlStmt.execute(sql);
			}
			else
			{
				sql = "DROP INDEX esIndexSquares" + tablename + ";";
				sqlStmt.execute(sql);
			}
			
			// Each distinct sampled square becomes one row, inserted one statement at a time.
			Set set = squaresHash.keySet();         
			Iterator itr = set.iterator();
	        
			int passes = 0, e, n;
	    	    
			while (itr.hasNext())
			{
				long eVal = (Long)itr.next();
				String str = squaresHash.get(eVal);
	    		bits = str.split(","); 
					
				d = new Double(bits[0]);
				e = d.intValue();
				d = new Double(bits[1]);
				n = d.intValue();

	    		sql = "INSERT INTO " + tablename + "Squares VALUES (" + e + ", " + n + ");";
		    	sqlStmt.execute(sql);
		    		
				passes++;
		    	if (passes % 1000 == 0 && progressTxt != null) progressTxt.setText("create summary " + passes);
	         }
	        
	         if (progressTxt != null) progressTxt.setText("create summary index");
	         
	         sql = "CREATE INDEX esIndexSquares" + tablename + " ON " + tablename + "Squares (e);";
	         sqlStmt.execute(sql);
	          
	         sqlStmt.close();
	         sqlConn.close();
	         
	         // The hash is only needed during the import.
	         squaresHash = null;

	         System.gc();
		
	         if (progressTxt != null) progressTxt.setText("done");
			}
			catch (Exception ex)
			{
				dvCore.logger.log(Level.SEVERE, "SQL error loading point cloud", ex);
			}
			
		return rows;
	}


	/**
	 * Splits ASCII e, n, depth rows into binary files, one per gridSize-metre square, named
	 * E<e>_N<n> in the table's directory, with _apem added for .apm input, which adds four colour
	 * bytes per point. navType 0 takes projected metres; navType 1 reads the columns as depth,
	 * longitude and latitude, and other positive values as longitude, latitude and depth, with
	 * depths negated and positions converted to UTM. Returns the points written.
	 */
	public long loadBinaryFiles(String filenames, int year, JTextField progressTxt, boolean append, int gridSize, boolean terrain, int navType)
	// splits the points into gridSize square binary files of e, n, depth
	{
		String  fname;
		String[] inputFiles = filenames.split(",");
		String  line, dirName;
		String[] bits = null;
		double e = 0.0, n = 0.0, modE = 0.0, modN = 0.0, squareE = 0.0, squareN = 0.0, squareEend = 0.0, squareNend = 0.0;
		double latitude, longitude, gridSizeD;
		float depth = 0.0f;
		long rows = 0;
		int floatBytes = 4;
		boolean goodData = true;
		FileOutputStream outfl = null;
		Double d;

		gridSizeD = gridSize;
		isTerrain = terrain;
		dirName = dvCore.getDirectory(asset, dvCore.filetypes.MBEAM, year, tablename, true);
		
		NumberFormat form = NumberFormat.getInstance();
		form.setGroupingUsed(true); 
		
		// A fresh load deletes the plain files already there; otherwise files are appended to.
		if (!append)
		{
			try
			{
				File dir = new File(dirName);

				if (dir.exists())
				{
					for (File file : dir.listFiles())
					{
	        			if (!file.isDirectory()) file.delete();
					}
				}
			}
			catch (Exception ex)
			{
				dvCore.logger.log(Level.SEVERE, "Error clearing mbeam dir " + dirName);
			}
		}

		try
   	    {
			// cellSize.txt tells getSquares the square size. Later code checks only whether
			// isTerrain.txt exists.
			FileWriter fw = new FileWriter(new File(dirName + "cellSize.txt"));
			fw.write(gridSize + "\n");
			fw.close();
		
			if (isTerrain)
			{
				fw = new FileWriter(new File(dirName + "isTerrain.txt"));
				fw.write(gridSize + "\n");
				fw.close();
			}
			
			// 110000 points of 12 bytes each, 1,320,000 bytes. The buffer is kept across input
			// files and flushed to a file before it fills.
			int bufLines = 11 * 10000;
			ByteBuffer buf = ByteBuffer.allocate(bufLines * 3 * floatBytes);
			boolean first = true;
			
			for (int lp = 0; lp < inputFiles.length; lp++)
			{
				System.out.println(String.valueOf(lp) + ": " + inputFiles[lp]);
				
				boolean apem = inputFiles[lp].trim().endsWith(".apm");
				FileReader fr = new FileReader(inputFiles[lp].trim());
				BufferedReader reader = new BufferedReader(fr);
		      
		      	line = reader.readLine();
		
				// Any 'e' in the first line marks it as a header, e.g. 'E N Depth'.
				if (line != null && line.toLowerCase().contains("e")) // first line is a header row
				{
					line = reader.readLine();
				}
		      
				do
				{
					if (line != null)
					{
						goodData = true;

						try
						{
							// Tries a plain single-space split first. On failure the line is
							// trimmed and its runs of spaces collapsed before a second try, and a
							// second failure marks the row bad.
							bits = line.split(" "); 					// e.g. 338872.707000 053154.043000 - 0.004		

							d = new Double(bits[0]);
							e  = d.doubleValue();
							d = new Double(bits[1]);
							n =  d.doubleValue();
							d = new Double(bits[2]);
							depth = d.floatValue();
						}
						catch (Exception parseEx)
						{
							if (line.contains("  ")) line = line.trim().replace("  ", " ");
							if (line.contains("  ")) line = line.replace("  ", " ");
							if (line.contains("  ")) line = line.replace("  ", " ");

							try
							{
								bits = line.split(" "); 	
								d = new Double(bits[0].trim());
								e  = d.doubleValue();
								d = new Double(bits[1].trim());
								n =  d.doubleValue();
								d = new Double(bits[2].trim());
								depth = d.floatValue();

							}
							catch (Exception parseEx2)
							{
								goodData = false;
							}
						}

							if (navType > 0)  // convert to UTM
							{
								if (navType == 1) // e is depth
					    		{
				    				d = new Double(bits[0].trim());
									depth = -d.floatValue();
									d = new Double(bits[1].trim());
									longitude = d.doubleValue();
									d = new Double(bits[2].trim());
									latitude =  d.doubleValue();
								}
								else
								{
									latitude = n;
									longitude = e;
									depth = -depth;
								}

								// LatLng from the geodesy library converts to UTM easting and
								// northing, so these squares are in metres like projected input.
								LatLng ll2 = new LatLng(latitude, longitude);
								UTMRef utm = ll2.toUTMRef();
								
								if (first) System.out.println("zone " + utm.getLngZone() + " " + utm.getLatZone());
								first = false;
								
								e = utm.getEasting();
								n =  utm.getNorthing();
							}
					
						// Depths at or below -9999 are treated as no-data and dropped.
						if (goodData && depth > -9999)
						{								
		    	      		// A zero squareE means no square has started yet. Squares are floored
		    	      		// to gridSize: easting 338872.7 with gridSize 10 gives the square
		    	      		// 338870 to 338880.
		    	      		if (squareE == 0) // initialise at the first point that's read
		   	     			{
		   	     				squareE = e - e % gridSize;
		        				squareEend = squareE + gridSizeD;
		        				squareN = n - n % gridSize;
		        				squareNend = squareN + gridSizeD;
	        					
		        				// Stored offsets are taken from a base near the point so they keep
		        				// float precision. For squares up to 1000 m the base is the
		        				// kilometre below (338872.7 becomes 872.7 from 338000); otherwise
		        				// it is a multiple of the square size.
		        				if (gridSize <= 1000)  // files up to 1km square
		        				{
		    	        			modE = 1000.0 * (int)(e / 1000.0);
			   	        			modN = 1000.0 * (int)(n / 1000.0);
		        				}
		        				else
		        				{
		   	        				modE = gridSizeD * (int)(e / gridSizeD);
		   	        				modN = gridSizeD * (int)(n / gridSizeD);
		        				}        	        				
		    	     		}
		
		    	     		if (e < squareE || e >= squareEend || n < squareN || n >= squareNend || buf.remaining() < 200)  // start a new file when leaving the square or the buffer is full
		    	     		{	 	     	   					    	     	   				    	       				    	     			
		    	     			fname = dirName + "E" + (int)squareE + "_N" + (int)squareN;

		    	     			if (apem) fname += "_apem";
		
			     				// Appending lets a square that is left and re-entered, or seen in
			     				// another file or an appending load, collect all of its points.
			     				outfl = new FileOutputStream(fname, true);
			     				FileChannel file = outfl.getChannel();
			     				buf.flip();
			     				file.write(buf);
			     				file.close();
			     				outfl.close();
			     				buf.clear();
			     		
			     				// The new square and base come from the point that caused the
			     				// flush, which is then written into the emptied buffer.
			     				squareE = e - e % gridSize;
			        			squareEend = squareE + gridSizeD;
			        			squareN = n - n % gridSize;
			        			squareNend = squareN + gridSizeD;
	        					
			        			if (gridSize <= 1000)  // files up to 1km square
			        			{
			    	        		modE = 1000.0 * (int)(e / 1000.0);
				   	        		modN = 1000.0 * (int)(n / 1000.0);
			        			}
			        			else
			        			{
				   	     			modE = gridSizeD * (int)(e / gridSizeD);
				   	        		modN = gridSizeD * (int)(n / gridSizeD);
			     	   			}        	        				
			     			}

							// Three big-endian floats; loadBinaryPointCloud reads them back in
							// this order.
							buf.putFloat((float)(e - modE));
							buf.putFloat((float)(n - modN));
							buf.putFloat(depth);
							
							if (apem)
							{
								// Colour columns 3 to 6 are stored as one byte each, the low eight
								// bits of each integer.
								Integer i = new Integer(bits[3]);
								buf.put(i.byteValue());
								i = new Integer(bits[4]);
								buf.put(i.byteValue());
								i = new Integer(bits[5]);
								buf.put(i.byteValue());
								i = new Integer(bits[6]);
								buf.put(i.byteValue());
							}
					
							rows++;
					
							if (rows % 100000 == 0 && progressTxt != null)
							{
								progressTxt.setText(form.format(rows));
							}
						}
					} 
		                  
					line = reader.readLine();
				}
				while (line != null);
				
				// Flushes what remains of each input file to its current square before the next
				// file is read.
				if (buf.position() > 0)
				{
	    			fname = dirName + "E" + (int)squareE + "_N" + (int)squareN;
	    			if (apem) fname += "_apem";
	
		    		outfl = new FileOutputStream(fname, true);
		    		FileChannel file = outfl.getChannel();
		    		buf.flip();
		    		file.write(buf);
		    		file.close();
		    		outfl.close();
		    		buf.clear();
				}
					
				reader.close();
				fr.close();
			}
		
			if (progressTxt != null) progressTxt.setText("done");
		}
		catch (Exception ex)
		{
			dvCore.logger.log(Level.SEVERE, "Error loading point cloud", ex);
		}
		
		return rows;
	}

	/**
	 * Splits a list of LAS files into the same square binary files as loadBinaryFiles, reading
	 * each file whole and taking header fields at fixed LAS offsets. Formats with colour (2, 3, 5,
	 * 7, 8 and 10) write _apem files with intensity and RGB bytes after each point. Returns the
	 * points written across all files.
	 */
	public long loadLASBinaryFiles(String filenames, int year, JTextField progressTxt, boolean append, int gridSize, boolean terrain)
	{
		String  fname;
		String[] inputFiles = filenames.split(",");
		String  dirName;
		double e = 0.0, n = 0.0, modE = 0.0, modN = 0.0;
		// Starting colour values, kept until a record format supplies its own.
		int red = 0x800, green = 0xf000, blue = 0xf000, intensity = 0xf000;
		double gridSizeD;
		double squareE = 0.0, squareN = 0.0, squareEend = 0.0, squareNend = 0.0;
		float depth = 0.0f;
		long rows = 0;
		int floatBytes = 4;
		FileOutputStream outfl = null;
		boolean hasColour = false, isKludge = false;

		gridSizeD = gridSize;
		isTerrain = terrain;
		dirName = dvCore.getDirectory(asset, dvCore.filetypes.MBEAM, year, tablename, true);
		
		NumberFormat form = NumberFormat.getInstance();
		form.setGroupingUsed(true); 
		
		if (!append)
		{
			try
			{
				File dir = new File(dirName);

				if (dir.exists())
				{
					for (File file : dir.listFiles())
					{
	        			if (!file.isDirectory()) file.delete();
					}
				}
			}
			catch (Exception ex)
			{
				dvCore.logger.log(Level.SEVERE, "Error clearing mbeam dir " + dirName);
			}
		}

		try
   	        {
			FileWriter fw = new FileWriter(new File(dirName + "cellSize.txt"));
			fw.write(gridSize + "\n");
			fw.close();
		
			if (isTerrain)
			{
				fw = new FileWriter(new File(dirName + "isTerrain.txt"));
				fw.write(gridSize + "\n");
				fw.close();
			}
			
			int bufLines = 11 * 10000;
			ByteBuffer buf = ByteBuffer.allocate(bufLines * 3 * floatBytes); // allocate plenty of space
			
			for (int lp = 0; lp < inputFiles.length; lp++)
			{
				System.out.println(String.valueOf(lp) + ": " + inputFiles[lp]);
				
				File fl = new File(inputFiles[lp].trim());
				FileInputStream in = new FileInputStream(fl);
				FileChannel fileIn = in.getChannel();
				
				// The file length is cast to int, so each file is read into a single buffer.
				int bufflen = (int) fl.length();  // read the whole file in one go
				byte arr[] = new byte[bufflen];
				ByteBuffer byteBuffer = ByteBuffer.allocate(bufflen);
				fileIn.read(byteBuffer);
				byteBuffer.flip();
				byteBuffer.get(arr);
				fileIn.close();
				in.close();
			
				// offset to point data
				int posn = 96;
				int dataStart = dvCore.readLEInt(arr, posn);
				posn += 4;

				// The four bytes after the data offset are read as the point count; a non-zero
				// legacy count from the header replaces it.
				int numRecs = dvCore.readLEInt(arr, posn);
				posn += 4;
				// With a count under 1000 and no legacy point count, the loop runs to 100 million
				// records and stops when a read past the end of arr throws; the row catch then sets error.
				if (numRecs < 1000)
				{
					numRecs = 100000000;  // point count missing from header, read until the data runs out
					isKludge = true;
				}
			
				// The point format is one byte; the & 0xff turns a negative signed byte into a
				// value from 0 to 255.
				int recordType = arr[posn];
				posn++;
				if (recordType < 0) recordType = recordType & 0xff;
				// Skips the two-byte record length, because record sizes come from the format
				// switch below.
				posn += 2;
				int numRecsLegacy = dvCore.readLEInt(arr, posn);
				posn += 4;
				
				if (numRecsLegacy > 0) numRecs = numRecsLegacy;

				posn += 20;  // skip number of points by return
			
				// Reads the scale and offset doubles for X, Y and Z, then jumps to the first point
				// record.
				double xScale = dvCore.readLEDouble(arr, posn);
				posn += 8;
				double yScale = dvCore.readLEDouble(arr, posn);
				posn += 8;
				double zScale = dvCore.readLEDouble(arr, posn);
				posn += 8;
				double xOffset = dvCore.readLEDouble(arr, posn);
				posn += 8;
				double yOffset = dvCore.readLEDouble(arr, posn);
				posn += 8;
				double zOffset = dvCore.readLEDouble(arr, posn);
				posn += 8;
				posn = dataStart;  // skip rest of header
				
				hasColour = false;
				if (recordType == 2 || recordType == 3 || recordType == 5 || recordType == 7 || recordType == 8 || recordType == 10)
				{
					hasColour = true;
				}
				
				boolean error = false;
				
				for (int recs = 0; recs < numRecs && !error; recs++)
				{
					try
					{
						// Raw integer coordinates are scaled below: X 33887270 with scale 0.01 and
						// offset 0 gives easting 338872.70.
						e = dvCore.readLEInt(arr, posn);
						posn += 4;
						n = dvCore.readLEInt(arr, posn);
						posn += 4;
						depth = dvCore.readLEInt(arr, posn);
						posn += 4;
				
						e = e * xScale + xOffset;  // apply scale and offset
						n = n * yScale + yOffset;
						depth = (float)(depth * zScale + zOffset);
				
						// Skips the rest of each record by its format's fixed layout, e.g. format
						// 0 is 12 + 8 = 20 bytes and format 2 is 12 + 8 + 6 = 26. Colours are
						// taken from the RGB words when the format has them.
						switch (recordType)
						{
							case 0:
								posn += 8;
								break;
							case 1:
								posn += 16;
								break;
							case 2:
								posn += 8;

								intensity = 255;
								// Dividing 16-bit colour by 256 gives 8 bits, e.g. 65280 becomes
								// 255.
								red   = dvCore.readLEushort(arr, posn) / 256;
								posn += 2;
								green = dvCore.readLEushort(arr, posn) / 256;
								posn += 2;
								blue  = dvCore.readLEushort(arr, posn) / 256;
								posn += 2;
								break;
							case 3:
								posn += 16;
								red   = dvCore.readLEushort(arr, posn) / 256;
								posn += 2;
								green = dvCore.readLEushort(arr, posn) / 256;
								posn += 2;
								blue  = dvCore.readLEushort(arr, posn) / 256;
								posn += 2;
								break;
							case 4:
								posn += 45;
								break;
							case 5:
								intensity = dvCore.readLEushort(arr, posn);
								posn += 2;
								posn += 14;
								red   = dvCore.readLEushort(arr, posn) / 256;
								posn += 2;
								green = dvCore.readLEushort(arr, posn) / 256;
								posn += 2;
								blue  = dvCore.readLEushort(arr, posn) / 256;
								posn += 2;
								posn += 29;
								break;
							case 6:
								intensity = dvCore.readLEushort(arr, posn);
								posn += 2;
								posn += 16;
								break;
							case 7:
								intensity = dvCore.readLEushort(arr, posn);
								posn += 2;
								posn += 16;
								red   = dvCore.readLEushort(arr, posn);
								posn += 2;
								green = dvCore.readLEushort(arr, posn);
								posn += 2;
								blue  = dvCore.readLEushort(arr, posn);
								posn += 2;
								if (isKludge)
								{
									 red /= 256; green /= 256; blue /= 256;
								}
								break;
							case 8:
								intensity = dvCore.readLEushort(arr, posn);
								posn += 2;
								posn += 16;
								red   = dvCore.readLEushort(arr, posn) / 256;
								posn += 2;
								green = dvCore.readLEushort(arr, posn) / 256;
								posn += 2;
								blue  = dvCore.readLEushort(arr, posn) / 256;
								posn += 2;
								posn += 2;
								break;
							case 9:
								intensity = dvCore.readLEushort(arr, posn);
								posn += 2;
								posn += 45;
								break;
							case 10:
								intensity = dvCore.readLEushort(arr, posn);
								posn += 2;
								posn += 16;
								red   = dvCore.readLEushort(arr, posn) / 256;
								posn += 2;
								green = dvCore.readLEushort(arr, posn) / 256;
								posn += 2;
								blue  = dvCore.readLEushort(arr, posn) / 256;
								posn += 2;
								posn += 31;
								break;
							default:
								dvCore.logger.severe("Bad VLR type " + recordType + " in " + inputFiles[lp]);
								break;
						}

    	      					// Square tracking, flushing and base offsets follow
    	      					// loadBinaryFiles, and a zero squareE again marks that no square
    	      					// has started.
    	      					if (squareE == 0) // initialise at the first point that's read
   	     					{
    	     						squareE = e - e % gridSize;
        						squareEend = squareE + gridSizeD;
        						squareN = n - n % gridSize;
        						squareNend = squareN + gridSizeD;
    						
        						if (gridSize <= 1000)  // files up to 1km square
        						{
    	    		    					modE = 1000.0 * (int)(e / 1000.0);
    		   	        				modN = 1000.0 * (int)(n / 1000.0);
        						}
        						else
        						{
    			   	        			modE = gridSizeD * (int)(e / gridSizeD);
    		   	        			modN = gridSizeD * (int)(n / gridSizeD);
        						}        	        				
    	    				}
    				
    	     					if (e < squareE || e >= squareEend || n < squareN || n >= squareNend || buf.remaining() < 200)  // start a new file when leaving the square or the buffer is full
    	     					{	 	     		    					    	     		    		
    	     						fname = dirName + "E" + (int)squareE + "_N" + (int)squareN;
   						
    	     						// The _apem suffix makes getSquares set isAPEM, so the 16-byte
    	     						// records are read back with colour.
    	     						if (hasColour) fname += "_apem";

 		    						outfl = new FileOutputStream(fname, true);
 		    						FileChannel file = outfl.getChannel();
 		    						buf.flip();
 		    						file.write(buf);
 		    						file.close();
 		    						outfl.close();
 		    						buf.clear();
 		    		
    	     						squareE = e - e % gridSize;
        						squareEend = squareE + gridSizeD;
        						squareN = n - n % gridSize;
        						squareNend = squareN + gridSizeD;
						
        						if (gridSize <= 1000)  // files up to 1km square
        						{
    	    		    					modE = 1000.0 * (int)(e / 1000.0);
    		   	        				modN = 1000.0 * (int)(n / 1000.0);
        						}
        						else
        						{
 				  	     				modE = gridSizeD * (int)(e / gridSizeD);
 				  	     				modN = gridSizeD * (int)(n / gridSizeD);
    						}        	        				
    	     					}

						buf.putFloat((float)(e - modE));
						buf.putFloat((float)(n - modN));
						buf.putFloat(depth);
    					
						if (hasColour)
						{
							// byteValue keeps only the low 8 bits of each value; the colours are
							// scaled to 8 bits above, format 7's only without a point count. The
							// file holds intensity, red, green and blue in that order.
							Integer i = new Integer(intensity);
							buf.put(i.byteValue());
							i = new Integer(red);
							buf.put(i.byteValue());
							i = new Integer(green);
							buf.put(i.byteValue());
							i = new Integer(blue);
							buf.put(i.byteValue());						
						}

						rows++;
				
						if (rows % 100000 == 0 && progressTxt != null)
						{
							String progress = form.format(rows) + " / " + form.format(numRecs);
							progressTxt.setText(progress);
						}
					}
					catch (Exception rowEx)
					{
						// Any exception ends this file, including a read past the end when the
						// count was set to 100 million. Points already buffered are still flushed.
						error = true;
						dvCore.logger.severe("Error loading LAS " + inputFiles[lp] + " row " + rows);
					}
				}
				
				if (buf.position() > 0)
				{
		    				fname = dirName + "E" + (int)squareE + "_N" + (int)squareN;
		    				if (hasColour) fname += "_apem";

		    				outfl = new FileOutputStream(fname, true);
		    				FileChannel file = outfl.getChannel();
		    				buf.flip();
		    				file.write(buf);
		    				file.close();
		    				outfl.close();
		    				buf.clear();
				}
                                byteBuffer.clear();
			}
		
			if (progressTxt != null) progressTxt.setText("done");
		}
		catch (Exception ex)
		{
			dvCore.logger.log(Level.SEVERE, "Error loading LAS point cloud", ex);
                        ex.printStackTrace();
		}
		
		return rows;
	}


	/**
	 * Turns this object into a difference grid. Each of data1's filled cells holds data1's depth
	 * minus data2's depth at the matching point, moved by dangle degrees and de, dn. World
	 * positions use this object's centre, so it needs data1's centre.
	 */
	public void createComparison(multibeam data1, multibeam data2, double de, double dn, double dangle)
// data1 and data2 must have equal sizes and grid sizes
// de, dn, dangle is transformation to go from data1 to data2 relative grid
{
	sizeM = data1.sizeM;
	gridM = data1.gridM;
	gSize = (int)(2 * sizeM / gridM);
	// With firstDepth 0, getENdepth on the result returns the negated difference.
	firstDepth = 0;
	minDepth = 1000000;         
	maxDepth = -1000000;
	
	cloudGrid = new float[gSize + 1][gSize + 1];
	cloudGridNum = new byte[gSize + 1][gSize + 1];
	
	for (int x = 0; x <= gSize; x++)
	{
		for (int y = 0; y <= gSize; y++)
		{
			cloudGrid[x][y] = data1.cloudGrid[x][y];
			cloudGridNum[x][y] = data1.cloudGridNum[x][y];
			// Adds the filled cells to pointsFound, which sizes the point arrays.
			if (cloudGridNum[x][y] > 0) pointsFound++;
		}
	}
		
	pointsLoaded = 0;
	cloudPoints = new Point3f[pointsFound];
	cloudColours = new Color3f[pointsFound];
	double radAng = dangle * Math.PI / 180;
	
	for (int x = 0; x <= gSize; x++)
	{
		for (int y = 0; y <= gSize; y++)
                {
			if (cloudGridNum[x][y] > 0)
			{
				float xx = (float)(x * gridM - sizeM);
				float yy = (float)(y * gridM - sizeM);
				// Rotates the cell's display offset by dangle, then shifts it into data2's frame.
				float xx2 = (float)(xx * Math.cos(radAng) - yy * Math.sin(radAng) + de);
				float yy2 = (float)(yy * Math.cos(radAng) + xx * Math.sin(radAng) + dn);
				
				double zz = data1.getENdepth(centreE - xx, centreN + yy);
				double zz2 = data2.getENdepth(centreE - xx2, centreN + yy2);
				
				// Both depths must be present, since -1000000 marks a miss. A miss clears the cell
				// and stores a point at the origin, keeping one point for each counted cell.
				if (zz2 > -1000 && zz > -1000)
				{
					zz -= zz2;
					cloudGrid[x][y] = (float)zz;
					if (zz > maxDepth) maxDepth = zz;
					if (zz < minDepth) minDepth = zz;
					cloudPoints[pointsLoaded++] = new Point3f(xx, (float)(zz), yy);
				}
				else
				{
					zz = 0;
					cloudGridNum[x][y] = 0;
					cloudPoints[pointsLoaded++] = new Point3f(0, 0, 0);
				}
	      		}
		}
	}

	// The bounds become negated differences; if maxDepth - minDepth is under 1, each is pushed out
	// by 0.1.
	maxDepth = firstDepth - maxDepth;
	minDepth = firstDepth - minDepth;

	if ((maxDepth - minDepth) < 1)
	{
		maxDepth += 0.1;
		minDepth -= 0.1;
	}
}

	
	/**
	 * Lists square origins for this table: from binary file names when the directory exists,
	 * otherwise from the Squares table. For binary data it also sets squareSize, isTerrain, isAPEM
	 * and isGridded. Returns null without a table name or when the directory cannot be listed.
	 */
	public Vector<Point> getSquares()
	{
		if (tablename == null) return null;
		
		if (isBinaryFile())
		{
			if (squares.size() > 0) return squares;
		
			String path = dvCore.getDirectory(asset, dvCore.filetypes.MBEAM, year, tablename, false);
			File fl;
			FileReader fr;
			
			fl = new File(path, "isTerrain.txt");
			isTerrain = fl.exists();
		
			squareSize = 10;
	        fl = new File(path, "cellSize.txt");
		
			if (fl.exists())
			{
				try
				{
					fr = new FileReader(fl);
					BufferedReader reader = new BufferedReader(fr);
					String line = reader.readLine();
					
					if (line != null)
					{
						Integer i = new Integer(line.trim());
						squareSize = i.intValue();
					}
	        	
					reader.close();
					fr.close();
				}
				catch (Exception e)
				{
					squareSize = 10;
				}
			}

			try {
				File fileDir = new File(path);
				String fname;
				Integer i;

				if (fileDir.exists())
				{
					String[] dirlist = fileDir.list();

					if (dirlist == null) return null;

					for (int lp = 0; lp < dirlist.length; lp++)
					{
						fname = dirlist[lp];
						int posnN = fname.indexOf("_N");

						// Names look like E338870_N53150, with optional _apem or _gridded; other
						// files have no _N and are skipped.
						if (posnN > 0)
						{
							if (fname.contains("_apem")) isAPEM = true;
							if (fname.contains("_gridded")) isGridded = true;
							// Reads the easting from after 'E' up to '_N', and the northing from
							// after '_N' up to the next underscore or the end.
							i = new Integer(fname.substring(1, posnN));
							int e = i.intValue();
							int underscore2 = fname.indexOf("_", posnN + 2);

							if (underscore2 != -1)
							{
								i = new Integer(fname.substring(posnN + 2, underscore2));
							}
							else
							{
								i = new Integer(fname.substring(posnN + 2));
							}
							int n = i.intValue();
							squares.add(new Point(e, n));
						}
					}
				}
			}
			catch (Exception ex)
			{
				dvCore.logger.severe("error getting squares list");
			}
		}
		else
		{
			squareSize = 5;
			
			if (squares.size() > 0) return squares;
			
			try 
			{
				Connection sqlConn = dvCore.getSQLconnection(asset);
				Statement stmt = sqlConn.createStatement();
				// Ordered by easting; the 5 m square size matches the flooring used in
				// loadASCIIfiles.
				String sql = "SELECT e,n FROM " + tablename + "Squares ORDER BY e;";
			
				ResultSet rs = stmt.executeQuery(sql);
			
				while (rs.next())
				{
					squares.add(new Point(rs.getInt("e"), rs.getInt("n")));
				}
			
				stmt.close();
				sqlConn.close();
			}
			catch (Exception ex)
			{
				dvCore.logger.severe("SQL error loading point cloud squares");
			}
		}
		
		return squares;
	}
	
	
	public void loadPointCloud()
	// loads the points around the centre from the database and grids them
{
	Point3f pt;
	
	// Counts and opens the rows in the window; the count sizes the arrays, and nextPoint yields
	// the rows one by one.
	pointsLoaded = selectPoints(centreE, centreN, sizeM);
	System.out.println(pointsLoaded);
	cloudPoints = new Point3f[pointsLoaded];
	cloudColours = new Color3f[pointsLoaded];
	minDepth = -1000000;
	maxDepth = 1000000;
	pointsFound = 0;

	do
	{
		pt = nextPoint();
		if (pt != null)
		{
			if (pt.y > minDepth) minDepth = pt.y; // test reverse values
			if (pt.y < maxDepth) maxDepth = pt.y;
                
			cloudPoints[pointsFound++] = pt;
		}
	}
	while (pt != null);
		
	firstDepth = getFirstDepth();
	// Turns the extreme heights into depths: with firstDepth 20 and heights from -5 to 3, maxDepth
	// becomes 25 and minDepth 17.
	maxDepth = firstDepth - maxDepth;
	minDepth = firstDepth - minDepth;

	// Table data has no manual grid file, so the cell size comes from point density.
	gridM = computeGridSize(null);
	gSize = (int)(2 * sizeM / gridM);	
		
	doGridding(gSize, gridM);
	loadExclusions();
}


	/**
	 * Sets the centre, then runs a count query and a select over the square of centre ± size on
	 * one connection, leaving the select open in cloudData. Returns 0 rows after a logged failure.
	 */
	private int selectPoints(double centE, double centN, double size)
	{
		double lowE, highE;
		double lowN, highN;
		int rows = 0;

		centreE = centE;
		centreN = centN;
		
		// Negative, so nextPoint takes the reference depth from the first row.
		firstDepth = -1000000;
			
		lowE = centreE - size;
		highE = centreE + size;
		lowN = centreN - size;
		highN = centreN + size;

		try 
		{
			Connection sqlConn = dvCore.getSQLconnection(asset);
			sqlStmt = sqlConn.createStatement();
		
			String sql = "SELECT COUNT(*) AS rowcount FROM " + tablename + " WHERE (e BETWEEN " + 
					lowE + " and " + highE + ") AND (n BETWEEN " + lowN + " and " + highN + ");";

			cloudData = sqlStmt.executeQuery(sql);
			cloudData.next();
			rows = cloudData.getInt("rowcount");
			sqlStmt.close();
		
			sqlStmt = sqlConn.createStatement();
			sql = "SELECT e,n,depth FROM " + tablename + " WHERE (e BETWEEN " + 
					lowE + " and " + highE + ") AND (n BETWEEN " + lowN + " and " + highN + ");";
		
			cloudData = sqlStmt.executeQuery(sql);
		}
		catch (Exception ex)
		{
			dvCore.logger.severe("Error with SQL select query");
		}
		
		return rows;
	}
	
	
	/**
	 * Returns the next row as a display point. When the rows run out it closes the statement and
	 * its connection and returns null.
	 */
	private Point3f nextPoint()
	{
		if (cloudData == null) {
			return null;
			
		}

		try
		{
			if (cloudData.next()) 
			{
				if (!isTerrain)  // from sounding
				{
					// Soundings ignore the sign of depth: with firstDepth 12, a row depth of -15
					// gives a height of -3.
					if (firstDepth < 0) firstDepth = Math.abs(cloudData.getDouble("depth"));

					return new Point3f((float)(centreE - cloudData.getDouble("e")), 
							(float)(firstDepth - (Math.abs(cloudData.getDouble("depth")))), 
							(float)(cloudData.getDouble("n") - centreN));
				}

				if (firstDepth < 0)
				{
					firstDepth = cloudData.getDouble("depth");
				}
			
				return new Point3f((float)(centreE - cloudData.getDouble("e")), 
					(float)(firstDepth - cloudData.getDouble("depth")), 
					(float)(cloudData.getDouble("n") - centreN));
			}
		
			Connection sqlConn = sqlStmt.getConnection();
			sqlStmt.close();
			sqlConn.close();
		}
		catch (Exception ex)
		{
			dvCore.logger.log(Level.SEVERE, "Error with SQL get row", ex);
		}
		
		return null;
	}
	
	
	public void loadBlueView(String pathname)
	// y = vertical, x = horizontal dist from vessel
	// e coordinate is in the reverse direction
	{
		String line = "";
	        String[] bits;
	        Vector<String> lines = new Vector<String>();
		float x, y, z = 0, signal, cE = 0, cN = 0, signalReject = 9000;
		File blueFile = null, offsetFile = null;
		
		// Starts an empty exclusion list, since BlueView data has no stored one.
		exclusionList = new exclusions();
		isBlueview = true;
			
		File fl = new File(pathname);
		File[] files = fl.listFiles();
		Float f;
		
		if (files == null || files.length == 0) return;
		
		// Takes the last .xyz file and any offsets.txt in the directory.
		for (int lp = 0; lp < files.length; lp++)
		{
		   if (files[lp].getName().endsWith("xyz"))
		   	{
		           blueFile = files[lp];
		   	}
		   	else if (files[lp].getName().contains("offsets.txt"))
		   	{
		           offsetFile = files[lp];
		   	}
		}
		
		if (blueFile == null) return;
		
		// offsets.txt holds east, north, depth offset and an optional signal threshold,
		// comma-separated, after an optional '#' line. Without a threshold column the threshold
		// becomes 0; without the file it stays 9000.
		if (offsetFile != null)
		{
			try
			{
				FileReader fr = new FileReader(offsetFile);
				BufferedReader reader = new BufferedReader(fr);
	        	line = reader.readLine();
	        	if (line.startsWith("#")) line = reader.readLine();
	        	reader.close();
	        	fr.close();
	        
	        	bits = line.split(",");
	        	
                                if (bits.length >= 3)
	        	{
	        	f = new Float(bits[0]);
	        	cE = f.floatValue();
	        	f = new Float(bits[1]);
	        	cN = f.floatValue();
		        f = new Float(bits[2]);
	        	BlueViewDepthOffset = f.floatValue();
					if (bits.length == 4) // signal reject
					{
						f = new Float(bits[3]);
	        			signalReject = f.floatValue();
					}
					else
					{
						signalReject = 0;
					}
				}
			}
			catch (Exception e)
			{
				dvCore.logger.severe("Error reading offsets.txt");
				return;
			}
		}
		
		pointsLoaded = 0;

		try 
		{
			FileReader fr = new FileReader(blueFile);
			BufferedReader reader = new BufferedReader(fr);
						
			do
			{
				line = reader.readLine();
					
				if (line != null && line.length() > 10) 
				{
					lines.add(line);
					pointsLoaded++;
				}
			}
			while (line != null);
			
			reader.close();
			fr.close();
		
			// The arrays are sized by the number of lines over ten characters.
			cloudPoints = new Point3f[pointsLoaded];
			cloudColours = new Color3f[pointsLoaded];
			minDepth = -1000000;
			maxDepth = 1000000;
		}
		catch (Exception e)
		{
			dvCore.logger.severe("Error reading blueview file"); 
			return;
		}

		pointsFound = 0;
		firstDepth = 0;
		
		for (int lp = 0; lp < lines.size(); lp++)
		{
			try
			{
				line = lines.elementAt(lp);
				bits = line.split(" ");     // 0 = N, 1 = E, 2 = depth, 3 = signal
				
                                if (bits.length == 4)
                                {
				// East and north are negated before the offsets are added, following the reversed
				// easting noted above.
				f = new Float(bits[1]);
				x = -f.floatValue();
				f = new Float(bits[2]);
				y = f.floatValue();
				f = new Float(bits[0]);
				z = -f.floatValue();    
				f = new Float(bits[3]);
				signal = f.floatValue();
				
				x += cE;
				z += cN;
				y += BlueViewDepthOffset;
				
				// Weak returns are moved to the origin rather than dropped, so the point array
				// keeps its position for each line.
				if (signal < signalReject)
				{
					y = 0;
					x = 0;
					z = 0;
				}
				
				Point3f pt = new Point3f(x, y, z);
				cloudPoints[pointsFound++] = pt;
				
				if (y > minDepth) minDepth = y;
				else if (y < maxDepth) maxDepth = y;
				}
			}
			catch (Exception ex)
			{
				dvCore.logger.severe("Error parsing blueview file");
			}
		}
		
		lines.clear();
		lines = null;
		maxDepth = firstDepth - maxDepth;
		minDepth = firstDepth - minDepth;

		// BlueView uses a fixed 0.3 m grid, so sizeM 20 gives 133 cells.
		gridM = 0.3;
		gSize = (int)(2 * sizeM / gridM);
	
		doGridding(gSize, gridM);
	}
	

/**
 * Also sets the data flags through getSquares, and returns -1 without reading when more than
 * maxPoints would load. fakeIt fills long row gaps in gridded data.
 */
public int loadBinaryPointCloud(String pathname, boolean fakeIt)
	// binary point cloud
	// loads the square files E<e>_N<n> that overlap the area around the centre
{
	mbeamPath = pathname;
	mbeamSquaresLoaded = new Vector<mSquare>();
	
	System.gc();
	Vector<Point> squares = getSquares();
    double squareSizeD = squareSize;
	int lp, e, n;
	String fname;

	if (squares == null) return 0;
	
	// Window bounds in whole metres; a square is read when any part of it overlaps. For centre
	// 338880 with sizeM 20 the window is 338860 to 338900, and a 5 m square at 338855 is included
	// because it ends at 338860.
	int minE = (int)(centreE - sizeM);
	int maxE = (int)(centreE + sizeM);
	int minN = (int)(centreN - sizeM);
	int maxN = (int)(centreN + sizeM);
	long size;
	
	for (lp = 0; lp < squares.size(); lp++)
	{
		e = squares.elementAt(lp).x;
		n = squares.elementAt(lp).y;
		
		if ((e + squareSize) >= minE && e < maxE)
		{
			if ((n + squareSize) >= minN && n < maxN)
			{
				fname = pathname + "E" + e + "_N" + n;
				if (isAPEM) fname += "_apem";
				if (isGridded) fname += "_gridded";
				
				File fl = new File(fname);
				size = fl.length();
				
				if (!isAPEM)
					pointsLoaded += size / 12L; // east, north, depth only = 12 bytes per 3D point
				else
				{
					pointsLoaded += size / 16L; // east, north, depth, colour = 16 bytes per 3D point & colour
				}
				
				mSquare mS = new mSquare(fname, e, n);
				mbeamSquaresLoaded.add(mS);
			}
		}
	}

	if (pointsLoaded > maxPoints)
	{
		System.out.println("found " + pointsLoaded + " points, too many!");
		return -1;
	}
	
	pointsFound = pointsLoaded;
	System.out.println(pointsLoaded);
	cloudPoints = new Point3f[pointsLoaded];
	cloudColours = new Color3f[pointsLoaded];

	minDepth = -1000000;
	maxDepth = 1000000;
	int longsize = 4;
	float eN, en, zz;
	float[] line = new float[3];
	if (isAPEM) line = new float[4];
	int pointsFound = 0, rowCount, rdlp;
	float baseDepth = 0;
		
	for (lp = 0; lp < squares.size(); lp++)
	{
		e = squares.elementAt(lp).x;
		n = squares.elementAt(lp).y;
		
		if ((e + squareSize) >= minE && e < maxE)
		{
			if ((n + squareSize) >= minN && n < maxN)
			{		
				try 
				{
					fname = pathname + "E" + e + "_N" + n;
					if (isAPEM) fname += "_apem";
					if (isGridded) fname += "_gridded";
					
					File fl = new File(fname);
					long fsize = fl.length();
					FileInputStream in = new FileInputStream(fl);
					FileChannel fileIn = in.getChannel();
					ByteBuffer byteBuffer = ByteBuffer.allocate((int)fsize);

		      		fileIn.read(byteBuffer);
		      		byteBuffer.flip();
		      		
		      		FloatBuffer buffer1 = byteBuffer.asFloatBuffer();
					// Precomputes the shift from stored offsets to display coordinates, using the
					// writers' base, so x = eN - offset gives centreE - easting and z = en +
					// offset gives northing - centreN.
					if (squareSize <= 1000)  // files up to 1km square
					{
		        			eN = (float)(centreE - 1000.0 * (int)(e / 1000.0));
		        			en = (float)(1000.0 * (int)(n / 1000.0) - centreN);
					}
					else
					{
		        			eN = (float)(centreE - squareSizeD * (int)(e / squareSizeD));
		        			en = (float)(squareSizeD * (int)(n / squareSizeD) - centreN);
		     		 }
					
					if (!isAPEM)
						rowCount = (int)fsize / (3 * longsize);
					else
						rowCount = (int)fsize / (3 * longsize + 4);
						
					// rowCount uses integer division, so a trailing partial record is ignored.
					for (rdlp = 0; rdlp < rowCount; rdlp++)
		        	{
						// FloatBuffer uses the byte buffer's big-endian order, which matches the
						// writers.
						buffer1.get(line);

						// Terrain heights are negated so both cases treat zz as a depth. Heights
						// are taken relative to the first point's zz, which also becomes
						// firstDepth.
						if (isTerrain)
						{
							zz = -line[2];
						}
						else
						{
							zz = Math.abs(line[2]);
						}

						if (pointsFound == 0) 
						{
							baseDepth = zz;
							minDepth = maxDepth = baseDepth - zz;
							firstDepth = zz;
						}	    				
	
						if (isAPEM)
						{
							// RGB held in the last three bytes of the fourth float
							byte[] colour = ByteBuffer.allocate(4).putFloat(line[3]).array();
	                    			// The first byte, the intensity in LAS-derived files, is
	                    			// skipped.
	                    			cloudColours[pointsFound] = new Color3f((float)((colour[1] & 0xff) / 255.0), 
			     					(float)((colour[2] & 0xff) / 255.0),(float)((colour[3] & 0xff) / 255.0));	
						}
					
						Point3f pt = new Point3f(eN - line[0], (baseDepth - zz), en + line[1]);
						cloudPoints[pointsFound++] = pt;
					
						if (pt.y > minDepth) minDepth = pt.y;
			   			else if (pt.y < maxDepth) maxDepth = pt.y;
		        	}
				fileIn.close();
				in.close();
				}  
				catch (Exception e2)
				{
					dvCore.logger.severe("Error reading square " + e + ", " + n);
				}
		}
		}
		
		// Runs on each pass of the square loop, replacing both lists each time.
		loadExclusions();
		loadDivots();
	}

	maxDepth = firstDepth - maxDepth;
	minDepth = firstDepth - minDepth;

	// A manualGridSize.txt in the directory overrides the density-based cell size.
	gridM = computeGridSize(pathname);
	gSize = (int)(2 * sizeM / gridM);
	
	if (isGridded)
	{
		assignGriddedData(gSize, gridM, fakeIt);
	}
	else
	{
		doGridding(gSize, gridM);
	}
	
	return pointsLoaded;
}

/**
 * Builds one triangle strip across rows ty and ty + 1 for columns rowStart to rowEnd, with
 * per-vertex colours when a display mode or a mud mound needs them. When rowStart equals rowEnd it
 * builds a single four-vertex cell instead.
 */
private TriangleStripArray makeTraingleStrip(int ty, int rowStart, int rowEnd, displayModes displayMode, double gridM)
{
	TriangleStripArray tria;
	int tx, numPoints = rowEnd - rowStart + 1, n;
	float trE, trN, trN2;
	double depthRange, colourBase;
	double tyN, tyN1, txE, mudE = 0, mudN = 0, de, dn, mudRadius = 0;
	boolean useColour;
	
	// False colour maps depth linearly: (colourBase - height) / depthRange equals depth minus
	// minDepth over the range, so depths from 17 to 25 put 21 at 0.5.
	depthRange = maxDepth - minDepth;
	colourBase = firstDepth - minDepth;
	useColour = (displayMode != multibeam.displayModes.NoColour);
	Color3f color3f, mudColour, trColours[] = null; 
	
	trN = (float)(ty * gridM - sizeM);
	trN2 = (float)(trN + gridM);
	tyN =  ty * gridM - sizeM + centreN;
	tyN1 = tyN + gridM;
	
	if (numPoints != 1)
	   {
		// Mud-mound centre in display coordinates, with the radius squared for the distance test.
		if (mudMound != null)
		{
			mudE = centreE - mudMound.e;
			mudN = mudMound.n - centreN;
			mudRadius = mudMound.radius * mudMound.radius;
		}
		
		// The vertex format must match the setColors call at the end, so colour arrays are
		// included only when colour is used.
		if (!useColour && mudMound == null)
	    	{
	        	tria = new TriangleStripArray(numPoints * 2, 
						TriangleStripArray.COORDINATES |
						TriangleStripArray.NORMALS,
						new int[] {
							numPoints * 2 });
	    	}
	    	else
	    	{
	        	trColours = new Color3f[numPoints * 2];
			
	    		tria = new TriangleStripArray(numPoints * 2, 
						TriangleStripArray.COORDINATES | 
						TriangleStripArray.NORMALS |
						TriangleStripArray.COLOR_3,
						new int[] {
							numPoints * 2 });
		}
		
		for (tx = rowStart, n = 0; tx <= rowEnd; tx++, n++)
		{
	    		trE = (float)(tx * gridM - sizeM);

				// Each column adds two vertices, one in row ty and one in row ty + 1, so numPoints
				// columns need numPoints * 2 vertices. Column rowEnd itself is included.
				tria.setCoordinate(n*2, new Point3f(trE, cloudGrid[tx][ty], trN));
				tria.setCoordinate(n*2+1, new Point3f(trE, cloudGrid[tx][ty + 1], trN2));
	    
		    	switch(displayMode)
	    		{
	    			case NoColour:
					if (mudMound != null)
					{
						// Colours everything sand, then uses mound colours where the row ty vertex
						// lies within the radius; both vertices of the column take the same
						// colour.
						Color3f sandColour = multibeam.sandColour;
			    			trColours[n*2+1] = sandColour;
		    				trColours[n*2] = sandColour;
						
						de = Math.abs(mudE - trE);
						if (de < mudMound.radius)
						{
							dn = Math.abs(mudN - trN);
                        			if (dn < mudMound.radius && (de * de + dn * dn) <= mudRadius)
                        			{
								mudColour = mudMoundColour(cloudGrid[tx][ty]);
								trColours[n * 2 + 1] = mudColour;
								trColours[n * 2] = mudColour;
							}
						}
					}
		    			break;
	    			case FalseColour:
					// Both vertices of a column take the colour of the row ty cell.
					color3f = scaleColour((colourBase - cloudGrid[tx][ty]) / depthRange);
					trColours[n*2+1] = color3f;
					trColours[n*2] = color3f;
		    			break;
	    			case OSmaps:
	    				// Map colours use world position: the easting comes from the display x,
	    				// and each row supplies its own northing.
	    				txE = centreE - trE;
					trColours[n*2] = new Color3f(osMap.getColour(txE, tyN));
					trColours[n*2+1] = new Color3f(osMap.getColour(txE, tyN1));
		    			break;
	    			case GoogleMaps:
	    				txE = centreE - trE;
					trColours[n*2] = new Color3f(GoogleMap.getColour(txE, tyN));
					trColours[n*2+1] = new Color3f(GoogleMap.getColour(txE, tyN1));			
		    			break;
	    			case DataColour:
					trColours[n * 2] = cloudAPEM[tx][ty];
					trColours[n * 2 + 1] = new Color3f(cloudAPEM[tx][ty + 1]);
		    			break;
		    			
	    			}
		}
	    }
	    else
	    {
	    	if (!useColour && mudMound == null)
	    	{
	        	tria = new TriangleStripArray(4, 
						TriangleStripArray.COORDINATES |
						TriangleStripArray.NORMALS,
						new int[] {
							4 });
	    	}
	    	else
	    	{
	        	trColours = new Color3f[4];
			
	    		tria = new TriangleStripArray(4, 
						TriangleStripArray.COORDINATES | 
						TriangleStripArray.NORMALS |
						TriangleStripArray.COLOR_3,
						new int[] {
							4 });
	    	}

	    	trE = (float)(rowStart * gridM - sizeM);

	    	// Single column: the quad spans one cell width and reuses the column's heights at both
	    	// edges, so it is flat across.
	    	tria.setCoordinate(0, new Point3f(trE, cloudGrid[rowStart][ty], trN));
	    	tria.setCoordinate(1, new Point3f(trE, cloudGrid[rowStart][ty + 1], trN2));
	    	trE = (float)((rowStart + 1) * gridM - sizeM);
	    	tria.setCoordinate(2, new Point3f(trE, cloudGrid[rowStart][ty], trN));
	    	tria.setCoordinate(3, new Point3f(trE, cloudGrid[rowStart][ty + 1], trN2));
		    
	    	switch(displayMode)
	    	{
	    		case NoColour:
				if (mudMound != null)
				{
					Color3f sandColour = multibeam.sandColour;
					trColours[3] = sandColour;
		    			trColours[2] = sandColour;
		    			trColours[1] = sandColour;
		    			trColours[0] = sandColour;
				}
		    		break;
	    		case FalseColour:
				color3f = scaleColour((colourBase - cloudGrid[rowStart][ty]) / depthRange);
				trColours[3] = color3f;
				trColours[2] = color3f;
		    		trColours[1] = color3f;
		    		trColours[0] = color3f;
		    		break;
	    		case OSmaps:
	    			txE = centreE - trE;
				color3f = new Color3f(osMap.getColour(txE, tyN));
				trColours[3] = color3f;
		    		trColours[2] = color3f;
		    		trColours[1] = color3f;
		    		trColours[0] = color3f;
	    		 	break;
	    		case GoogleMaps:
	    			txE = centreE - trE;
				color3f = new Color3f(GoogleMap.getColour(txE, tyN));	
				trColours[3] = color3f;
		    		trColours[2] = color3f;
		    		trColours[1] = color3f;
		    		trColours[0] = color3f;		    		
		    		break;
	    		case DataColour:
				color3f = cloudAPEM[rowStart][ty];
				trColours[3] = color3f;
		    		trColours[2] = color3f;
		    		trColours[1] = color3f;
		    		trColours[0] = color3f;
		    		break;
	    		default:
	    			break;
	    	}
	    }
		
	// Colours are set only in the vertex formats that carry them.
	if (useColour || mudMound != null) tria.setColors(0, trColours);
	
	return tria;
}


/**
 * Blends linearly, with ratio 0 giving c1 and 1 giving c2, and clamps each channel to 0..1. Black
 * to (1, 0.5, 0) at 0.5 gives (0.5, 0.25, 0).
 */
public Color3f interpColours(Color3f c1, Color3f c2, double ratio)
{
  // interpolate between two RGB colours
  float r = (float)(c1.x + (c2.x - c1.x) * ratio);

  if (r < 0.0)
     r = 0.0f;
  else if (r > 1.0)
     r = 1.0f;

  float g = (float)(c1.y + (c2.y - c1.y) * ratio);

  if (g < 0.0)
     g = 0.0f;
  else if (g > 1.0)
     g = 1.0f;

  float b = (float)(c1.z + (c2.z - c1.z) * ratio);

  if (b < 0.0)
     b = 0.0f;
  else if (b > 1.0)
     b = 1.0f;

  return new Color3f(r, g, b);
}

	/**
	 * Reduces cloudPoints to cloudGrid, keeping the highest point per cell for terrain and the
	 * mean for soundings, then fills gaps. Only cells 0 to gSize - 1 receive points, so the last
	 * row and column of the arrays stay empty.
	 */
	private void doGridding(int gSize, double gridM)
	{
		if (pointsFound == 0) return;
		
		int c, cellX, cellY;
	    
		cloudGrid = new float[gSize + 1][gSize + 1];
		cloudGridNum = new byte[gSize + 1][gSize + 1];
		if (isAPEM) cloudAPEM = new Color3f[gSize + 1][gSize + 1];

		if (isTerrain)
		{
			for (c = 0; c < cloudPoints.length; c++)
				 {
					// Column from display x: with sizeM 20 and gridM 0.5, x = -3.2 gives (20 -
					// 3.2) / 0.5 = 33.6, so cell 33.
					cellX = (int)((sizeM + cloudPoints[c].x) / gridM);
					
					if (cellX >= 0 && cellX < gSize)
					{
						cellY = (int)((sizeM + cloudPoints[c].z) / gridM);

						if (cellY >= 0 && cellY < gSize)
						{
							// Terrain keeps the topmost return in each cell, together with its
							// colour.
							if (cloudGridNum[cellX][cellY] == 0)
							{
								cloudGrid[cellX][cellY] = cloudPoints[c].y;
								cloudGridNum[cellX][cellY] = 1;
								if (isAPEM) cloudAPEM[cellX][cellY] = cloudColours[c];
							}
							else
							{
								if (cloudGrid[cellX][cellY] < cloudPoints[c].y)
								{
									cloudGrid[cellX][cellY] = cloudPoints[c].y;
									if (isAPEM) cloudAPEM[cellX][cellY] = cloudColours[c];
								}
							}
						}
					}
			}
		}
		else
		{
			int[][] cellCount = new int[gSize + 1][gSize + 1];
			for (c = 0; c < cloudPoints.length; c++)
				 {
				cellX = (int)((sizeM + cloudPoints[c].x) / gridM);
					
				if (cellX >= 0 && cellX < gSize)
				{
					cellY = (int)((sizeM + cloudPoints[c].z) / gridM);

					if (cellY >= 0 && cellY < gSize)
					{
						// Soundings are summed and counted here, then divided below to give each
						// cell's mean. The count is kept in cellCount; cloudGridNum only marks the
						// cell as filled, so later code tests whether it is above zero.
						cloudGrid[cellX][cellY] = cloudGrid[cellX][cellY] + cloudPoints[c].y;
						cellCount[cellX][cellY]++;
						cloudGridNum[cellX][cellY] = 1;
						// Soundings keep the colour of the last point in the cell.
						if (isAPEM) cloudAPEM[cellX][cellY] = cloudColours[c];
					}
				}
			}
		
			for (int cx = 0; cx < gSize; cx++)
			{
				for (int cy = 0; cy < gSize; cy++)
				{
					if (cellCount[cx][cy] > 1)
					{
						// Cells with one point already hold that point's height; heights -2, -3
						// and -4 average to -3.
						cloudGrid[cx][cy] = (float)(cloudGrid[cx][cy] / (double)(cellCount[cx][cy]));
					}
				}
			}
		}

		if (!isAPEM)
		{
			// fill in single empty cells surrounded by data
			for (int cy = 1; cy < gSize - 2; cy++)
			{
				for (int cx = 1; cx < gSize - 2; cx++)
				{
					
					// For data without colour, fills single empty cells between two filled ones,
					// testing left-right first and then above-below. Rows and columns 1 to gSize -
					// 3 are scanned, and a newly filled cell can serve as a neighbour for the
					// next.
					if (cloudGridNum[cx][cy] == 0)
					{
						if (cloudGridNum[cx-1][cy] > 0 && cloudGridNum[cx+1][cy] > 0)
						{
							cloudGrid[cx][cy] = (float)((cloudGrid[cx-1][cy] + cloudGrid[cx+1][cy]) / 2.0);
							cloudGridNum[cx][cy] = 1;
							if (isAPEM) cloudAPEM[cx][cy] = cloudAPEM[cx-1][cy];
						}
						else if (cloudGridNum[cx][cy-1] > 0 && cloudGridNum[cx][cy+1] > 0)
						{
							cloudGrid[cx][cy] = (float)((cloudGrid[cx][cy-1] + cloudGrid[cx][cy+1]) / 2.0);
							cloudGridNum[cx][cy] = 1;
							if (isAPEM) cloudAPEM[cx][cy] = cloudAPEM[cx ][cy - 1];
						}
					}
				}
			}
		}
		else
		{
		// fill gaps with the data at the left edge of the gap
			for (int cy = 1; cy < gSize - 2; cy++)
			{
				// Colour data is filled from the left up to the last filled column of each row.
				// Cells fill in order, so a gap copies its left edge throughout: data at 3 and 7
				// gives cells 4 to 6 the value of cell 3.
				int lineEnd = 0;
			
				for (int le = gSize - 1; le > 0; le--)
				{
					if (cloudGridNum[le][cy] > 0)
					{
						lineEnd = le;
						break;
					}
				}
				
				for (int cx = 1; cx < lineEnd; cx++)
				{
					if (cloudGridNum[cx][cy] == 0)
					{
						if (cloudGridNum[cx-1][cy] > 0)
						{
							cloudGrid[cx][cy] = cloudGrid[cx-1][cy];
							cloudGridNum[cx][cy] = 1;
							cloudAPEM[cx][cy] = cloudAPEM[cx-1][cy];
						}
					}
				}
			}
		}
	}


	/**
	 * Places gridded points one per cell with no averaging. A second point in a cell outside row
	 * and column zero is reported, and the later point wins; fakeIt then interpolates across row
	 * gaps.
	 */
	private void assignGriddedData(int gSize, double gridM, boolean fakeIt)
	{
		if (pointsFound == 0) return;
		
		int c, cellX, cellY;
	    
		cloudGrid = new float[gSize + 1][gSize + 1];
		cloudGridNum = new byte[gSize + 1][gSize + 1];
		if (isAPEM) cloudAPEM = new Color3f[gSize + 1][gSize + 1];

		// only the local chunk is read in!
		
		for (c = 0; c < cloudPoints.length; c++)
		{
			cellX = (int)((sizeM + cloudPoints[c].x) / gridM);
					
			if (cellX >= 0 && cellX < gSize)
			{
			cellY = (int)((sizeM + cloudPoints[c].z) / gridM);

			if (cellY >= 0 && cellY < gSize)
			{
				cloudGrid[cellX][cellY] = cloudPoints[c].y;
				if (cloudGridNum[cellX][cellY] != 0 && cellX != 0 && cellY != 0)
				{
					System.out.println("cell error " + cellX + ", " + cellY + " " + cloudPoints[c].x + ", " + cloudPoints[c].z);
				}
					
				cloudGridNum[cellX][cellY] = 1;
				
				if (isAPEM) cloudAPEM[cellX][cellY] = cloudColours[c];
			}
			}
		}

		if (fakeIt) fillBigGaps();
	}


	/**
	 * Interpolates along each row across every gap between two filled cells. Each end depth
	 * averages the filled cells in that column at rows cy - 1, cy and cy + 1, plus cy - 2 to cy -
	 * 4 once cy is above 3. Filled cells are marked, so later rows can use them in their averages.
	 */
	public void fillBigGaps()
	{
		float startDepth = 0, endDepth = 0;
		int numPts;
		int cx, cy, lp, endPosn, gx;
		double dDep;
		
		for (cy = 1; cy < gSize - 2; cy++)
		{
			for (cx = 1; cx < gSize - 2; cx++)
			{
				
				if (cloudGridNum[cx][cy] == 0)
				{
					if (cloudGridNum[cx-1][cy] > 0) // find start of gap
					{
						startDepth = cloudGrid[cx-1][cy];
						numPts = 1;
						if (cloudGridNum[cx-1][cy-1] > 0)
						{
							startDepth += cloudGrid[cx-1][cy-1];
							numPts++;
						}
						if (cloudGridNum[cx-1][cy+1] > 0)
						{
							startDepth += cloudGrid[cx-1][cy+1];
							numPts++;
						}
						
						if (cy > 3)
						{
							if (cloudGridNum[cx-1][cy-2] > 0)
							{
								startDepth += cloudGrid[cx-1][cy-2];
								numPts++;
							}
							if (cloudGridNum[cx-1][cy-3] > 0)
							{
								startDepth += cloudGrid[cx-1][cy-3];
								numPts++;
							}
							if (cloudGridNum[cx-1][cy-4] > 0)
							{
								startDepth += cloudGrid[cx-1][cy-4];
								numPts++;
							}
						}
						startDepth = startDepth / (float)numPts;
						
						endPosn = -1;
						gx = cx;
						
						// A gap with no filled cell before gSize - 1 is left as it is.
						while (gx < gSize - 1 && endPosn == -1) // find end of gap
						{
							if (cloudGridNum[gx][cy] > 0)
							{
								endPosn = gx;
								endDepth = cloudGrid[gx][cy];
								numPts = 1;
								if (cloudGridNum[gx][cy-1] > 0)
								{
									endDepth += cloudGrid[gx][cy-1];
									numPts++;
								}
								if (cloudGridNum[gx][cy+1] > 0)
								{
									endDepth += cloudGrid[gx][cy+1];
									numPts++;
								}
								if (cy > 3)
								{
									if (cloudGridNum[gx][cy-2] > 0)
									{
										endDepth += cloudGrid[gx][cy-2];
										numPts++;
									}
									if (cloudGridNum[gx][cy-3] > 0)
									{
										endDepth += cloudGrid[gx][cy-3];
										numPts++;
									}
									if (cloudGridNum[gx][cy-4] > 0)
									{
										endDepth += cloudGrid[gx][cy-4];
										numPts++;
									}
								}

								endDepth = endDepth / (float)numPts;
							}
							
							gx++;
						}
						
						if (endPosn != -1) // then fill in points
						{
							// Steps linearly from the start toward the end: start 2.0 at cx 10 and
							// end 4.0 at 14 give a step of 0.5, filling cells 10 to 13 with 2.5,
							// 3.0, 3.5 and 4.0.
							dDep = (endDepth - startDepth) / (endPosn - cx);
							
							for (lp = cx; lp < endPosn; lp++)
							{
								cloudGrid[lp][cy] = (float)(startDepth + dDep * (1 + lp - cx));
								cloudGridNum[lp][cy] = 1;
							}
						}
					}
				}
			}
		}
	}
	
			
	/**
	 * Builds the surface as a scene branch. Each pair of adjacent grid rows is split into runs of
	 * columns filled in both rows, broken at empty cells or at height jumps over depthJump, and
	 * each run becomes a lit triangle strip. Exclusions inside the window are added as boxes or
	 * cylinders, and the branch can be detached and its children changed after compile.
	 */
	public BranchGroup createShadedSurface(displayModes displayMode, boolean textureMode)
	{
	    int lpx, lpx2, ty;
	    int rowStart, rowEnd;
		TriangleStripArray tria;
	
		System.gc();
		
		TransformGroup objRotate = new TransformGroup();  // allow point set to be rotated, translated or scaled  
		objRotate.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);	  

	    BranchGroup surfaceGroup = new BranchGroup();  
		surfaceGroup.setCapability(BranchGroup.ALLOW_DETACH);
		surfaceGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ); 
		surfaceGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE); 
		surfaceGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND); 
		
	    boolean stripDone, dataFound;
		
	    // Texture mode draws in NoColour and looks for a mud mound. DataColour needs loaded
	    // colours and otherwise falls back to false colour.
	    if (textureMode) displayMode = displayModes.NoColour;
	    if (displayMode == displayModes.DataColour && !isAPEM) displayMode = displayModes.FalseColour;
	    
	    NormalGenerator normalGenerator = new NormalGenerator();
	    mudMound = null;
	    
	    if (textureMode && exclusionList != null)
	    {
	    		// Uses the first mud mound lying within sizeM plus its radius of the centre.
	    		for (int lp2 = 0; lp2 < exclusionList.size(); lp2++)
		    	{
	    			exclusion exc = exclusionList.item(lp2);
	    			
	    			if (exc.isMudMound())
	    			{
	    				if (Math.abs(exc.e - centreE) <= (sizeM + exc.radius))
	    				{
	    					if (Math.abs(exc.n - centreN) <= (sizeM + exc.radius))
	    					{
	    						mudMound = exc;
	    						break;
	    					}
	    				}
	    			}
	    			}
	    		}
	    
		for (ty = 0; ty < gSize - 1; ty++) // strips for each grid row
		{
	    		rowStart = 0;
	    		rowEnd = gSize;
	    		stripDone = false;
	    		boolean done = false;
		
				while (!stripDone)
				{
					dataFound = false;
		
		    		for (lpx = rowStart; lpx < gSize; lpx++)
		    		{
		    			// A run starts at the first column filled in both rows.
		    			if (cloudGridNum[lpx][ty] != 0 && cloudGridNum[lpx][ty + 1] != 0)
		    			{
		    				rowStart = lpx;
		    				dataFound = true;
		    				break;
		    			}
		    		}
		
		    		// done stops the search after this pass when no run remains or the run starts
		    		// at the last column.
		    		if (rowStart == gSize - 1 || !dataFound) done = true;
		
	        		if (dataFound)
		    		{
	    		    	rowEnd = gSize - 1;
    		    		for (lpx2 = rowStart + 1; lpx2 < gSize; lpx2++)
					{
	    			    	if (cloudGridNum[lpx2][ty] == 0 || cloudGridNum[lpx2][ty + 1] == 0)
    				    	{
    				    		rowEnd = lpx2 - 1;
    				    		break;
    				    	}
	    				
						if (Math.abs(cloudGrid[lpx2 - 1][ty] - cloudGrid[lpx2][ty]) > depthJump || 
			    		    	Math.abs(cloudGrid[lpx2 - 1][ty + 1] - cloudGrid[lpx2][ty + 1]) > depthJump)
					    	{
						    	rowEnd = lpx2 - 1;
					    		break;
			    			}
					 }
		    		 
		    			// A run needs at least two columns; a single filled column is skipped by
		    			// moving two columns on.
		    			if ((rowEnd - rowStart) > 0)
		    			{
						tria = makeTraingleStrip(ty, rowStart, rowEnd, displayMode, gridM);
				  
						GeometryInfo geometryInfo = new GeometryInfo(tria);
						// Normals are generated from the strip so the material lighting works.
						normalGenerator.generateNormals(geometryInfo);    			  
					  
						Shape3D shape = new Shape3D(tria);
		        				shape.setGeometry(geometryInfo.getGeometryArray());
	
		        				// GoogleMaps and DataColour strips get no appearance here, so only
		        				// their vertex colours are set.
		        				switch(displayMode)
	    						{
	    							case NoColour:
			    				shape.setAppearance(appSand);
		    						break;
	    							case FalseColour:
			    				shape.setAppearance(appSeabed);
		    						break;
	    							case OSmaps:
							shape.setAppearance(appOSmap);		// use texture for image
		    						break;
			    		default:
						break;
	    				}
			    	
	    					objRotate.addChild(shape);
						// The next search starts at this run's last column; if that column yields
						// only a zero-length run, the search moves two columns on.
						rowStart = rowEnd;
						
						tria = null;
		    			}
	    					else
					{
	    						rowStart += 2;
	    					}
	        			}
			
	    				// Stops once rowStart passes gSize - 3.
	    				if (rowStart > gSize - 3) stripDone = true;
	    				if (stripDone || done) break;
		    			}
	    			}
	    		
	    		float thickness = 1;
	    		
	    		if (exclusionList != null)
	    		{
	    			for (int lp2 = 0; lp2 < exclusionList.size(); lp2++)
	    			{
	    				exclusion ex = exclusionList.item(lp2);
	    			
	    				double bigDimension = ex.radius;
	    				if (ex.x > bigDimension) bigDimension = ex.x;
	    				if (ex.y > bigDimension) bigDimension = ex.y;
	    				
		    			// Exclusions are drawn when their centre lies strictly inside the window,
		    			// mud mounds included.
		    			if (Math.abs(centreE - ex.e) < sizeM) 
		    			{
		    				if (Math.abs(centreN - ex.n) < sizeM) 
		    				{
		    					// within sounding area
		    					
		    					double cx = centreE - ex.e;
		    					double cy = ex.n - centreN;
						
		    					Transform3D t3db = new Transform3D();
		    	    			TransformGroup baseTransform = new TransformGroup(t3db);
		    	    			baseTransform.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);

			    	    		if (ex.radius == 0) 
						{
				    	    			// rectangle
						
							double heading = ex.angle * Math.PI / 180;
							// Box sizes are half-extents: an x by y footprint 1 m thick, turned
							// about the vertical axis by the heading and centred 0.5 m below the
							// exclusion depth so its top sits at that depth.
							Box box = new Box((float)ex.x/2, 0.5f, (float)ex.y/2, appSeabed);
					
							Transform3D hdg = new Transform3D();
							hdg.rotY(heading);
							TransformGroup boxTG = new TransformGroup(hdg);
							boxTG.addChild(box);
			
							t3db.setTranslation(new Vector3f((float)cx, (float)(firstDepth - ex.depth) - 0.5f, (float)cy));
							baseTransform.setTransform(t3db);
							baseTransform.addChild(boxTG);
			    			}
				    		else
						{
							// cylinder
    							Cylinder base = new Cylinder((float)ex.radius + 0.5f, 1);
    							base.setAppearance(appSeabed);
			
    							t3db.setTranslation(new Vector3f((float)cx, (float)(firstDepth - ex.depth) - 1.0f, (float)cy));
    							baseTransform.setTransform(t3db);
    							baseTransform.addChild(base);
    						}
			    	    		objRotate.addChild(baseTransform);
						}
			    		}
	    			}
	    		}
	    	
	    	surfaceGroup.addChild(objRotate);
	    	surfaceGroup.compile();
	    	
	    	System.gc();
	    	
	    	return surfaceGroup;
	    }
		

	
/**
 * Builds a point-cloud branch from every entry in cloudPoints, coloured grey, by the depth ramp or
 * by loaded colour. The branch can be detached and changed after compile.
 */
public BranchGroup createSinglePoints(displayModes mode)
{
   TransformGroup objRotate = new TransformGroup();
   objRotate.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);    
   BranchGroup pointsGroup = new BranchGroup();
   pointsGroup.setCapability(BranchGroup.ALLOW_DETACH);
   pointsGroup.setCapability(BranchGroup.ALLOW_CHILDREN_READ); 
   pointsGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE); 
   pointsGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND); 

   // cloudPoints and cloudColours must be fully filled, since every entry is passed to the array.
   PointArray pla = new PointArray(cloudPoints.length, PointArray.COORDINATES | PointArray.COLOR_3);
   pla.setCoordinates(0, cloudPoints); //initial point cloud

   if (mode == multibeam.displayModes.DataColour && !isAPEM)
   {
      mode = multibeam.displayModes.FalseColour;
   }

   switch(mode)
   {
   	case NoColour:
	    Color3f greyColor = new Color3f (0.9f, 0.9f, 0.9f);

	    for (int i = 0; i < cloudPoints.length; i++)
	    {
		cloudColours[i] = greyColor;
	    }
	    break;
	case FalseColour:
	default:
	    double depthRange = maxDepth - minDepth;
	    double colourBase = firstDepth - minDepth;

	    // convert depth to RGB colour
	    for (int i = 0; i < cloudPoints.length; i++)
	    {
		cloudColours[i] = scaleColour((colourBase - cloudPoints[i].y) / depthRange);
	    }
	    break;
	case DataColour:
		// Loaded colours stay, and larger points without smoothing make them easier to read. The
		// setting stays on appSeabed for later shapes.
		PointAttributes bigPt = new PointAttributes();
		bigPt.setPointSize(8);
		bigPt.setPointAntialiasingEnable(false);
		appSeabed.setPointAttributes(bigPt);
		break;
    }
    
    pla.setColors(0, cloudColours);
    
    Shape3D shape = new Shape3D(pla,appSeabed);  //point cloud
    objRotate.addChild(shape);
    pointsGroup.addChild(objRotate);
    pointsGroup.compile();
    
    return pointsGroup;
}	
	
	
/**
 * Returns the cell size from manualGridSize.txt under path when it parses to a positive number.
 * Otherwise returns the spacing that gives about one point per cell: 6400 points over a 40 m
 * square are 4 per m², so 0.5 m. Zero points give an infinite size, and gSize then comes out as 0.
 */
private double computeGridSize(String path)
{
	double manualGrid = -1;
	FileReader fr;
	BufferedReader reader;
	File fix;
	
	if (path != null)
	{
		fix = new File(path + "manualGridSize.txt");
		
		if (fix.exists())
		{
		   try
		   {
			 fr = new FileReader(fix);
	         reader = new BufferedReader(fr);
	         
	         String line = reader.readLine();
	                  
			 if (line != null) 
	         {
	        	Double d = new Double(line.trim());
				manualGrid = d.doubleValue();
	         }
	        	
	       	 reader.close();
	         fr.close();
		   }
		   catch (Exception e)
		   {
			   manualGrid = -1;
		   }
		}
	}
		
	if (manualGrid > 0)
	{
		return manualGrid;
	}

	double density = pointsLoaded / (4.0 * sizeM * sizeM);
	
	density = Math.sqrt(1.0 / density);
	
	System.out.println("grid size " + density);
	
	return density;
}


/**
 * Maps 0 to green (0.2, 1.0, 0.2), 1 to red (1.0, 0.2, 0.2) and 0.5 to (0.6, 0.6, 0.2), clamping
 * values outside 0..1.
 */
private Color3f scaleColour(double val)  // red to green ramp
{
	float redVal = 0.2f + (float)(0.8 * val);
	float greenVal = 0.2f + (float)(0.8 * (1 - val));
			
	if (redVal < 0) redVal = 0;
	if (redVal > 1) redVal = 1;
	if (greenVal < 0) greenVal = 0;
	if (greenVal > 1) greenVal = 1;
	
	return new Color3f(redVal, greenVal, 0.2f);
}


/**
 * Colours by position within the mound's depth span: 0 is red, 0.5 is green and 1 is blue, so 0.25
 * gives (0.5, 0.75, 0). Green appears only between 0.15 and 0.85, and mudMound must be set.
 */
private Color3f mudMoundColour(double depth)
{
	float red = 0, green = 0, blue = 0, val;
	
	val = (float)((firstDepth - depth - mudMound.minDepth) / (mudMound.depth - mudMound.minDepth));
	if (val > 1) val = 1;
	else if (val < 0) val = 0;
	
	if (val < 0.5) red = 1 - (val * 2);
	
	if (val > 0.5) blue = (val - 0.5f) * 2;
	
	if (val > .15 && val < 0.85)
	{
		green = 1 - Math.abs(0.5f - val);
	}
	
	return new Color3f(red, green, blue);
}



/**
 * Returns the depth at world e, n as firstDepth minus the cell height, or -1000000 when there is
 * no grid, the point lies outside it or its cell is empty. Cells of 10 m or more away from the
 * edge are interpolated from the cell, its east and north neighbours and their shared corner.
 */
public double getENdepth(double e, double n)
{
	if (cloudGridNum == null) return -1000000;
	
	// Columns count westward, since cellX = (sizeM + centreE - e) / gridM, so cellX - 1 is the
	// cell to the east.
	int cellX = (int)((sizeM + centreE - e) / gridM);
	int cellY = (int)((sizeM + n - centreN) / gridM);
	
	if (cellX >= 0 && cellX < gSize && cellY >= 0 && cellY < gSize)
	{
			if (cloudGridNum[cellX][cellY] > 0) 
			{
				if (gridM >= 10 && cellX > 0 && cellX < gSize - 1 && cellY > 0 && cellY < gSize - 1)
				{
					// bilinear interpolation
					
					double eRatio = (e - gridM * ((int)(e / gridM))) / gridM;
					double nRatio = (n - gridM * ((int)(n / gridM))) / gridM;
					int neighbourX = cellX - 1;
					int neighbourY = cellY + 1;
					
					if (cloudGridNum[neighbourX][cellY] != 0 && cloudGridNum[neighbourX][neighbourY] != 0 && cloudGridNum[cellX][neighbourY] != 0)
					{
						// interpolate 2 edges
						
						double de1 = Math.abs(eRatio) * (cloudGrid[neighbourX][cellY] - cloudGrid[cellX][cellY]);
						double dep1 = cloudGrid[cellX][cellY] + de1;
						double de2 = Math.abs(eRatio) * (cloudGrid[neighbourX][neighbourY] - cloudGrid[cellX][neighbourY]);
						double dep2 = cloudGrid[cellX][neighbourY] + de2;
						
						return firstDepth - (dep1 + (dep2 - dep1) * nRatio);
					}
				}
				
				return firstDepth - cloudGrid[cellX][cellY];
			}
	}

	return -1000000;
}


/**
 * Binary square files are used when the table's directory exists; otherwise the SQL table is used.
 */
public boolean isBinaryFile()
{
	String path = dvCore.getDirectory(asset, dvCore.filetypes.MBEAM, year, tablename, false);
	
	File fl = new File(path);

	return fl.exists();
}

public double getFirstDepth() { return firstDepth; }
public double getMinDepth() { return minDepth; }
public double getMaxDepth() { return maxDepth; }
public int getMaxPoints() { return maxPoints; }
public int getSquareSize() { return squareSize; }
public int getYear() { return year; }
public String getTablename() { return tablename; }
public String getPath() { return mbeamPath; }
public double getSizeMetres() { return sizeM; }
public double getGridCellSize() { return gridM; }
public double getDepthRange() { return maxDepth - minDepth; }
public float getBlueViewDepthOffset() { return BlueViewDepthOffset; }

/**
 * Overrides the false-colour range used when drawing.
 */
public void setMinDepth(double depth) { minDepth = depth; }
public void setMaxDepth(double depth) { maxDepth = depth; }

/**
 * Applies to later createShadedSurface calls.
 */
public void setDepthJump(double depth) { depthJump = depth; }

public boolean getIsTerrain() { return isTerrain; }
public boolean getIsBlueview() { return isBlueview; }
/**
 * Reports whether the loaded data carries colour.
 */
public boolean getHasColour() { return isAPEM; }
/**
 * Needs exclusionList to be set by a loader or by clearExclusions.
 */
public boolean hasExclusions() 
{ 	
	if (exclusionList.size() > 0) return true;
	else return false;
}
public int getPointsFound() { return pointsFound; }

/**
 * Length of the point array, which may differ from pointsFound.
 */
public int numPoints() 
{
    if (cloudPoints == null) return 0;
    
    return cloudPoints.length;
}

/**
 * Path and origin of one square file read by loadBinaryPointCloud, kept so saveAs can rewrite it.
 */
private class mSquare
{
    String name;
    int e;
    int n;
    
    public mSquare(String nm, int se, int sn)
    {
       name = nm;
       e = se;
       n = sn;
    }
}

}
