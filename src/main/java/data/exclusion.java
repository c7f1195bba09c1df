/*
 * Describes one exclusion area by e, n and depth, plus either a radius for a circle, an x, y and
 * angle, or for a mud mound a radius and a minimum depth. The string constructor parses one line
 * of the comma-separated form that exclusions writes, so the two must stay in step.
 */
package data;

import utils.dvCore;

/** Class defines an area of excluded seabed, either a circle or a
 *  positioned and angled area, or a mud mound.
 */

public class exclusion
{
	public double e;
	public double n;
	public double radius;
	public double x;
	public double y;
	public double angle;
	public float  depth;
	public float  minDepth;
	public boolean mudMound; 

	public exclusion(double eValue, double nValue, float depthValue, double xValue, double yValue, 
			 		 double angleValue, double radiusValue, boolean mudValue, float minDepthValue)
	{
		e = eValue;
		n = nValue;
		depth = depthValue;
		x = xValue;
		y = yValue;
		angle = angleValue;
		radius = radiusValue;
		mudMound = mudValue;
		minDepth = minDepthValue;
	}
	
	/**
	 * Examples: "100, 200, 5, 30" gives a circle of radius 30, and "100, 200, 5, 30, mud, 2" gives
	 * a mud mound with radius 30 and minimum depth 2. A line with six fields and no "mud" sets x,
	 * y and angle.
	 */
	public exclusion(String str)
	{
		String [] bits;
   
		try
		{
			bits = str.split(",");
			Double value = new Double(bits[0].trim());
			e = value.doubleValue();
			value = new Double(bits[1].trim());
			n = value.doubleValue();
			value = new Double(bits[2].trim());
			depth = value.floatValue();
         			
			// "mud" anywhere in the line, not only in the fifth field, selects the mud-mound
			// layout.
			mudMound = str.contains("mud");
			
			if (bits.length > 4)
			{
				value = new Double(bits[3].trim());
				if(!mudMound)
				{
					x = value.doubleValue();
					value = new Double(bits[4].trim());
					y = value.doubleValue();
					value = new Double(bits[5].trim());
					angle = value.doubleValue();
				} else {
					radius = value.doubleValue();
					value = new Double(bits[5].trim());
					minDepth = value.floatValue();
				}
			}
			else
			{
				value = new Double(bits[3].trim());
				radius = value.doubleValue();
			}
		}
		catch (Exception e)
		{
			// On a parse failure, the fields read so far are kept and the rest stay 0;
			// exclusions.load drops any entry whose e is still 0.
			dvCore.logger.severe("bad exclusion zone "+str);
		}
	}
	
	/**
	 * True for any nonzero radius, so a mud mound counts here as well as a circle.
	 */
	public boolean isCircle()
	{
		if (radius != 0) return true;
		return false;
	}
	
	public boolean isMudMound()
	{
		return mudMound;
	}
}
