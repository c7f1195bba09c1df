package data;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.Date;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import utils.dvCore;

public class dtsFile
{
    private Vector<dtsPt> points;
    private Date startTime;
    private float minTemp;
    private float maxTemp;
    private dtsPt hottestPt = null;
    private String name;
    private String identifier;	// DTS channel identifier
	private String asset;
	private int year = 0;
	private boolean isTemp = true;

    public dtsFile()
    {
        name = "";
        identifier = "";
        startTime = new Date();
        points = new Vector<dtsPt>();
    }
    
	/**
	 * Opens fl with a read buffer of size bytes. A zero size makes BufferedReader throw
	 * IllegalArgumentException, which is passed on with the file closed.
	 */
	private static BufferedReader openReader( File fl, int size ) throws java.io.IOException
	{
		FileReader fr = new FileReader( fl );
		try
		{
			return new BufferedReader( fr, size);
		}
		catch( IllegalArgumentException e )
		{
			fr.close();
			throw e;
		}
	}

    // ****************************************
	private int loadSentinel(String asst, String filename )
	{
		int loaded = 0;
		String dateStr = "";
		String timeStr = "";
		Float f;
		boolean parsedHeader = false;
		
		
		int posn;
		asset = asst;
		points = new Vector<dtsPt>();
		// Starting values that any real reading replaces. With no points loaded, these are what
		// getMinTemp and getMaxTemp return.
		minTemp = 10000;
		maxTemp = -1000;
		hottestPt = null;
		
        name = filename;
        // If "20" is absent, posn stays -1 and the substring below throws, which selects the 2021
        // fallback. The identifier then keeps its previous value.
        posn = name.indexOf("20");
        if( posn != -1 )
        	identifier = name.substring( 0, posn ).trim();
        try
        {
        	Integer i = new Integer( filename.substring( posn, posn+4 ) );
        	year = i.intValue();
        }
        catch( Exception e )
        {
        	year = 2021;
        }		
		
		try
		{
			String directory = "";
			// A full path is used as it is. Otherwise it is resolved under the asset's
			// DTS folder for the parsed year.
			if( !new File( filename ).isAbsolute() )
				directory = dvCore.getDirectory(asset, dvCore.filetypes.DTS, year, "", false);
			
			// open the file
			File fl = new File( directory + filename );
			// Zero-length files give BufferedReader a size of 0, which it rejects. That lands in
			// the catch and returns 0.
			int size = (int)fl.length();		// # of bytes in file
			BufferedReader b = openReader( fl, size );

			int numPts = size/14; // assume about 14 bytes per line
			points.ensureCapacity(numPts);
			float temp, kp;
			
			// start looping
			String[] bits;
			String str;
			do
			{
				str = b.readLine();
				if( str != null )
				{
					// The first line whose text before a tab parses as a number ends the header.
					// It is also parsed as data below in the same pass, so moving this block after
					// the data block would drop the first point.
					if( !parsedHeader )
					{
						// try to parse date and time
						if( str.startsWith( "date" ) )
							dateStr = str.substring(4).trim();
						else if( str.startsWith( "time" ) )
							timeStr = str.substring(4).trim();
						else
						{
							// see if this line starts with a numeric value followed by a tab
							posn = str.indexOf( "\t" );
							if( posn != -1 )
							{
								try
								{
									f = new Float( str.substring( 0, posn ) );
									f.floatValue();
									parsedHeader = true;	// first column is numeric - must be data
								}
								catch( Exception e )
								{
								}
							}
						}
					}
					
					if( parsedHeader )
					{
	                    try
	                    {
		                    bits = str.split("\t");
		                    f = new Float( bits[0] );
		                    // First column is distance in meters, stored as km: 2500 becomes 2.5.
		                    kp = (float)(f.floatValue()/1000.0);
	
		                    f = new Float( bits[1] );
		                    temp = f.floatValue();

		                    // Readings of -1000 or below are skipped without a point, so they are
		                    // counted in neither loaded nor min/max.
		                    if( temp > -1000.0f )
		                    {
		                        dtsPt dts = new dtsPt( kp, temp );
	                            points.add(dts);
	                            if( temp > maxTemp )
	                            {
	                                maxTemp = temp;
	                                hottestPt = dts;
	                            }
	                            if( temp < minTemp )
	                                minTemp = temp;
	                            loaded = loaded + 1;
	                        }
	                    }
	                    catch( Exception e )
	                    {
	                    }
					}
                }
			} while( str != null );
           
			// The date and time lines are joined with one space before parsing. If either line is
			// missing, an empty part is used.
			startTime = dvCore.parseDate2( dateStr + " " + timeStr );
            // Only the reported max is clamped. hottestPt still refers to the real hottest point.
            if (maxTemp > 200)
                maxTemp = 200;
			b.close();
		}
		catch( Exception e )
		{
			loaded = 0;
			dvCore.logger.severe("Error loading DTS " + filename );
		}
		return loaded;
	}
	
    // ****************************************
	  private int loadStaR( String asst, String filename )
	  {
	  		int loaded = 0;
	  		String dateStr = "";
	          Float f;
	          boolean parsedHeader = false;
	          
	  		
	  		int posn;
	  		asset = asst;
	  		points = new Vector<dtsPt>();
	          minTemp = 10000;
	          maxTemp = -1000;
	          hottestPt = null;
	          
	          name = filename;
	          identifier = "DTS";
	          posn = filename.indexOf("_20");
	          if( posn != -1 )
	          	identifier = filename.substring( 0, posn );
	          try
	          {
	        	  posn = filename.indexOf("20");
	              Integer i = new Integer( filename.substring( posn, posn+4 ) );
	              year = i.intValue();
	          }
	          catch( Exception e )
	          {
	              year = 2021;
	          }
	          
	  		try
	  		{
	  			String directory = "";
	  			if( !new File( filename ).isAbsolute() )
	  				directory = dvCore.getDirectory(asset, dvCore.filetypes.DTS, year, "", false);
	  			
	  			// open the file
	  			File fl = new File( directory + filename );
	  			int size = (int)fl.length();		// # of bytes in file
	  			BufferedReader b = openReader( fl, size );
	  			
	            int numPts = size/39;   // assume 39 characters per line
	            points.ensureCapacity( numPts );
	            float temp, kp;
	  			String[] bits;
	  			String str;
	            do
	  			{
	  				str = b.readLine();
	  				if( str != null )
	  				{
	  					if( !parsedHeader )
	  					{
	  						// try to parse date and time
	  						if( str.startsWith( "Date" ) )
	  							dateStr = str.substring(4).trim();
	  						else if( str.startsWith( "Distance" ) )
	  							parsedHeader = true;        // this is the column header, marking end of file header
	  					}
	  					
	  					if( parsedHeader )
	  					{
	                          try
	                          {
	        	                bits = str.split("\t");
	        	                f = new Float( bits[0] );
	        	                kp = (float)(f.floatValue()/1000.0);   // convert distance from meters to km
	        	                
	        	                // Temperature is the third column here, not the second as in
	        	                // Sentinel files.
	        	                f = new Float( bits[2] );   // grab the temperature value from the third column
	        	                temp = f.floatValue();
	  
	        	                if( temp > -1000.0f )
	        	                {
	        	                    dtsPt dts = new dtsPt( kp, temp );
	                                points.add(dts);
	                                
	        	                    if( temp > maxTemp )
	        	                    {
	        	                        maxTemp = temp;
	        	                        hottestPt = dts;
	        	                    }
	        	                    if( temp < minTemp )
	        	                        minTemp = temp;
	        	                    loaded = loaded + 1;
	        	                }
	                        }
	                        catch( Exception e )
	                        {
	                        }
	  					}
	                  }
	  			} while( str != null );
	             
	  			startTime = dvCore.parseDate2( dateStr );
	              if (maxTemp > 200)
	                  maxTemp = 200;
	  			b.close();
	  		}
	  		catch( Exception e )
	  		{
	  			loaded = 0;
	  			dvCore.logger.severe("Error loading DTS " + filename );
	  		}
	  		return loaded;
	  	}
  
    // ****************************************
	/**
	 * Subtracts the values of a reference DTS file from this file's values, point by point,
	 * over the length the two files have in common.
	 * 
	 * @param ref Reference DTS file to subtract 
	 */
	public void applyReference( dtsFile ref )
	{
		int size = points.size();
		if( ref.size() < size )
			size = ref.size();		// only take reference to common size
		
		// now we can just do minus for the values
		for( int lp=0; lp<size; lp++ )
		{
			// Points are matched by index, not by KP. Points past the reference length are left
			// unchanged. minTemp, maxTemp and hottestPt are not recomputed.
			points.elementAt(lp).value = points.elementAt(lp).value - ref.points.elementAt(lp).value; 
		}
	}
	
	
	  // ****************************************
	  public int load( String asset, String filename )
	  {
	  	  // Dispatch is by name ending only. -1 means the format is unknown; the text loaders
	  	  // return 0 on a read error.
	  	  if( filename.endsWith( "dts" ) )
	  		  return loadBinary( asset, filename );
	  	  else if( filename.endsWith( "ddf" ) )
	  		  return loadSentinel( asset, filename );
	  	  else if( filename.endsWith( "txt") )
	  		  return loadStaR( asset, filename );
	  	  else if( filename.endsWith( ".bsl") )
	  		  return loadBSL( asset, filename );
	  	  else
	  	  {
	  		  dvCore.logger.severe( "Don't know how to load DTS " + filename );
	  		  return -1;
	  	  }
	  }
	
	  
	  
		// ****************************************
		private int loadBSL( String asst, String filename )
		{
			int loaded = 0;
			Float f;
			boolean parsedHeader = false;
			float kp = 0.0f;
			
			asset = asst;
			points = new Vector<dtsPt>();
			minTemp = 10000;
			maxTemp = -1000;
			hottestPt = null;
			
	        this.name = filename;
	        identifier = "DTS";
	        String name = filename;
	        if( filename.contains( ":") )
	        	name = filename.substring( filename.lastIndexOf("\\")+1 );  // strip path
	        
	        int posn = name.indexOf("_20");
	        if( posn != -1 )
	        	identifier = name.substring( 0, posn );
	        try
	        {
	        	posn = name.indexOf("20");
	        	Integer i = new Integer( name.substring( posn, posn+4 ) );
	        	year = i.intValue();
	        }
	        catch( Exception e )
	        {
	        	year = 2021;
	        }		
			
			try
			{
				String directory = "";
				if( !new File( filename ).isAbsolute() )
					directory = dvCore.getDirectory(asset, dvCore.filetypes.DTS, year, "", false);
				
				// open the file
				File fl = new File( directory + filename );
				int size = (int)fl.length();		// # of bytes in file
				BufferedReader b = openReader( fl, size );

				int numPts = size/11; // assume about 11 characters per line
				points.ensureCapacity(numPts);
				float temp;
				
				// start looping
				String str;
				do
				{
					str = b.readLine();
					if( str != null )
					{
						if( !parsedHeader )
						{
							// try to parse header and grab start KP
							if( !str.startsWith( "Param" ) )
								parsedHeader = true;	// line is not header, so must be data
							else if( str.startsWith( "Param;fiberFrom;" ) )
							{
	                            // The start KP is the last ';'-separated field of the fiberFrom
	                            // line, used as-is with no meter conversion.
	                            Float f1 = new Float( str.substring( str.lastIndexOf(";")+1 ) );
	                            kp = f1.floatValue();
							}
						}
						
						if( parsedHeader )
						{
		                    try
		                    {
			                    f = new Float( str );
			                    temp = f.floatValue();

			                    if( temp > -1000.0f )
			                    {
			                        dtsPt dts = new dtsPt( kp, temp );
		                            points.add(dts);
		                            if( temp > maxTemp )
		                            {
		                                maxTemp = temp;
		                                hottestPt = dts;
		                            }
		                            if( temp < minTemp )
		                                minTemp = temp;
		                            loaded = loaded + 1;
		                        }
		                        // Advanced even for skipped readings of -1000 or below, so spacing
		                        // is kept. A line that fails to parse throws before this and does
		                        // not advance KP.
		                        kp = kp + 0.001f;   // fixed increment between points
		                    }
		                    catch( Exception e )
		                    {
		                    }
						}
	                }
				} while( str != null );
	           
				// For this format the start time comes from the file name, not from the file
				// contents.
				startTime = dvCore.parseDate4( name );
	            if( maxTemp > 200 )
	                maxTemp = 200;
				b.close();
			}
			catch( Exception e )
			{
				loaded = 0;
				dvCore.logger.severe("Error loading DTS " + filename );
			}
			return loaded;
		}
  
	  // ****************************************
	public boolean save()		// file name is YYYYMMDDhhmmss.dts built from the start time
	{
		String directory = dvCore.getDirectory( asset, dvCore.filetypes.DTS, year, "", true);
		String filename = dvCore.getYYYYMMDD(startTime) + dvCore.getHHMMSS( startTime ) + ".dts";
		File fl = new File( directory + filename );		// this MUST use the name constructed above!
		
		// Checked before the FileOutputStream is opened, so an empty file leaves nothing on disk.
		if( points.size() < 1 )
		{
			dvCore.logger.severe("Zero length DTS file " + filename );
			return false;
		}
		
		WritableByteChannel channel = null;
		try
		{
			// All floats go to an in-memory buffer and are compressed in one write. Only values
			// and the first KP are stored, so a reload rebuilds KPs at 0.001 spacing from
			// points[0].kp, whatever the real spacing was.
			ByteArrayOutputStream bos = new ByteArrayOutputStream( 4 );
			DataOutputStream dos = new DataOutputStream( bos );
			
			channel = Channels.newChannel( new FileOutputStream( fl ) );
			GZIPOutputStream out = new GZIPOutputStream( Channels.newOutputStream( channel ) );

			// write the unit flag, then the start KP, then all values
			if( isTemp )
				dos.writeFloat( (float)1.0 );	// 1 for temperature, 0 for some other unit
			else
				dos.writeFloat( (float)0.0 );
			// The raw KP is stored, not surveyKP.
			dos.writeFloat( points.get( 0 ).kp );
			for( int lp=0; lp < points.size(); lp++ )
				dos.writeFloat( points.get( lp ).value );
			
			byte[] bytes = bos.toByteArray();
			out.write( bytes );
			out.close();
			channel.close();

			return true;
		}
		catch( Exception e )
		{
			dvCore.logger.severe("Error saving DTS " + filename );
			if( channel != null )
			{
				try
				{
					channel.close();
				}
				catch( Exception e2 )
				{
				}
				fl.delete();
			}
			return false;
		}
	}
	
	// ****************************************
	/**
	 * Load a binary/compressed DTS file, whose name MUST be YYYYMMDDhhmmss.dts
	 * 
	 * The date and time from the name will be used as a timestamp.
	 */
	private int loadBinary( String asst, String filename )
	{
		try
		{
	int loaded = 0;
		
		asset = asst;
		points = new Vector<dtsPt>();
		minTemp = 10000;
		maxTemp = -1000;
		hottestPt = null;
		
        identifier = "DTS";

        name = filename;
        try
        {
            // Name characters 0-13 are YYYYMMDDhhmmss, e.g. 20210315083000.dts gives 15 Mar 2021
            // 08:30:00. The same layout is written by save().
            Integer i = new Integer( filename.substring( 0, 4 ) );
            year = i.intValue();
            
            i = new Integer( filename.substring( 4, 6 ) );
            int mn = i.intValue();

            i = new Integer( filename.substring( 6, 8 ) );
            int dd = i.intValue();

            i = new Integer( filename.substring( 8, 10 ) );
            int hh = i.intValue();

            i = new Integer( filename.substring( 10, 12 ) );
            int mm = i.intValue();

            i = new Integer( filename.substring( 12, 14 ) );
            int ss = i.intValue();
            
            // Date takes year minus 1900, month 0 (Jan) to 11 (Dec), day 1 to 31,
            // hour 0 (12 AM/midnight) to 23 (11 PM)
            startTime = new Date( year - 1900, mn-1, dd, hh, mm, ss );        }
        catch( Exception e )
        {
        	year = 2021;
        	dvCore.logger.severe( "can't parse date >" + filename + "<" );
        }
		
		String directory = "";
		if( !new File( filename ).isAbsolute() )
			directory = dvCore.getDirectory(asset, dvCore.filetypes.DTS, year, "", false);
		File fl = new File( directory + filename );
		
		FileInputStream fis = new FileInputStream( fl );
		byte[] buffer = new byte[65536];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int len;
		try
		{
			GZIPInputStream gzis = new GZIPInputStream( fis );
			
			// The point count is only known after inflating, so the whole stream is read into memory
			// first.
			while( (len = gzis.read( buffer )) > 0 )
				out.write(buffer, 0, len );
			
			gzis.close();
		}
		finally
		{
			fis.close();
		}

		byte[] bytes = out.toByteArray();
	
		ByteBuffer  byteBuffer = ByteBuffer.wrap(bytes);
		FloatBuffer fbuf = byteBuffer.asFloatBuffer();
		float[] fvals = new float[fbuf.limit()];
		fbuf.get(fvals);
		
		// first value is just for temperature checking
		isTemp = false;
		if( fvals[0] > 0 )
			isTemp = true;
		float kp = fvals[1];
		float kp_increment = 0.001f;	// fixed increment between points
		
		// Unlike the text loaders, no -1000 filter and no 200 clamp apply here. Every value
		// becomes a point, but values of 140 or more can never become the max or hottest point.
		for( int lp=2; lp<fvals.length; lp++ )
		{
			dtsPt dts = new dtsPt( kp, fvals[lp] );     // add point to file
            
            if( dts.value > maxTemp && dts.value < 140 )     // limit on max temp to ignore spikes/bad points
            {
                maxTemp = dts.value;
                hottestPt = dts;
            }
            if( dts.value < minTemp )
                minTemp = dts.value;
			points.add( dts );
			loaded = loaded + 1;
			kp = kp + kp_increment;
        }
		
		return loaded;
		}
		catch( Exception e )
		{
			dvCore.logger.severe( "Error loading binary DTS " + filename );
			return -1;
		}
	}
  
	/**
	* The item method returns an item object reference to the item at the index position in the vector,
	* or null if there is none.
	*/
	public dtsPt item(int index)
	{
		// An out-of-range index gives null instead of throwing.
		try
		{
			return points.get(index);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	// returns index of a DTS point whose raw KP is within 0.025 of the given KP,
	// stopping at the first close point at or beyond it; -1 if none
	public int getByKP( double kp )
	{
		int bestIndex = -1;
		// The window is 0.025 in raw KP, not surveyKP. A point replaces the best only if strictly
		// closer. The search stops at the first such point at or past kp. Example with points at
		// 1.000 and 1.001 and kp 1.0003: 1.000 wins, and 1.001 is farther so it never returns
		// early.
		double closest_dist = 0.025;
		double dist;
		for( int lp=0; lp<points.size(); lp++ )
		{
			double dtskp = points.get(lp).kp;
			dist = Math.abs( kp - dtskp );
			if( dist < closest_dist )
			{
				closest_dist = dist;
				bestIndex = lp;
				
				if( dtskp >= kp )
					return bestIndex;
			}
		}
		
		return bestIndex;
	}

	
	/**
	 * Computes the survey corrected KP values for points in the DTS file.
	 * Without a tally, or where the tally gives no value, the raw KP is used.
	 */
	 public void computeSurveyKPs( kpTally tally )
	 {
		 if( tally == null )
		 {
			 for( int lp=0; lp<points.size(); lp++ )
			 {
				 dtsPt dts = points.get( lp );
				 dts.surveyKP = dts.kp;
			 }
			 return;
		 }
		 for( int lp=0; lp<points.size(); lp++ )
		 {
			 dtsPt dts = points.get( lp );
			 dts.surveyKP = (float)tally.getSurveyKP( dts.kp );
			 // A tally result below -100 means no survey value, and the raw KP is used instead.
			 if( dts.surveyKP < -100 )
				 dts.surveyKP = dts.kp;
		 }
	 }
	  
    // ****************************************
    public String getName()
    {
        return name;
    }

    // ****************************************
    public String getIdentifier()
    {
        return identifier;
    }

    // ****************************************
	public float getMinKP()
	{
		// Needs at least one point, because item() returns null on an empty file. The same applies
		// to the other KP getters.
		return item(0).kp;
	}
	
    // ****************************************
	public float getMaxKP()
	{
		return item(points.size()-1).kp;
	}
	
    // ****************************************
	public float getMinSurveyKP()
	{
		return item(0).surveyKP;
	}
	
    // ****************************************
	public float getMaxSurveyKP()
	{
		return item(points.size()-1).surveyKP;
	}
	
    // ****************************************
	public float getMinTemp()
	{
		return minTemp;
	}
	
    // ****************************************
	public float getMaxTemp()
	{
		return maxTemp;
	}
	
    // ****************************************
	public dtsPt getHottestPt()
	{
		return hottestPt;
	}

    // ****************************************
	public Date getTime()
	{
		return startTime;
	}

    // ****************************************
	public int size()
	{
		return points.size();
	}
	
	public boolean isTemperature()
	{
		return isTemp;
	}

}
