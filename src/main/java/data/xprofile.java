package data;

import java.util.Date;

public class xprofile {
	public xyPt	 msbl;
	public xyPt	 msbr;
	public xyPt	 botl;
	public xyPt	 botr;
	public xyPt	 toc;
	public xyPt	 tl;
	public xyPt	 tr;

	public int   numScanPoints = 0;

	public short points[][];		// X and Y of points
    
	public double	kp;
	public double	e;			// easting and northing at this KP
	public double	n;
	public double	top_depth;	// depth of top of cover
	public double   dob;
	public double	msb;
	public double	bott;
	public short	gyro;
	
	public Date dateTime;
	
	public xprofile() {
		
		xyPt pt = new xyPt(0,0);
		// All five fields share one point, so changing x or y through one changes them all; botl
		// and botr stay null.
		tr = tl = toc = msbr = msbl = pt;		
	
	}
	
	/**
	 * Assumes |x| falls then rises along points and stops at the first rise. Points with |x| of
	 * 10000 or more are never chosen; an empty array gives 0.
	 */
	public int getCentreIndex() {
		
    	int bestVal = 10000;
    	int bestIndex = 0;
    	
    	for (int f=0; f<points.length; f++) {
    		
    			// Find the point with the smallest absolute x value
    		int val = Math.abs(points[f][0]);
    		if (val<bestVal) {
    			bestVal = val;
    			bestIndex = f;
    		} else {
    			if (val>bestVal && bestVal<10000) {
    				return bestIndex;
    			}
    		}
    	}
    	return bestIndex;
		
	}
	
}
