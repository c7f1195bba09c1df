/*
 * Loads a comma-separated log of times and currents from the asset's DTS directory into an
 * in-memory list, tracking the smallest and largest current seen. load must run before the
 * accessors. item and getSize then read the stored points, and getMinCurrent and getMaxCurrent
 * report the range found during loading.
 */
package data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.Vector;

import utils.dvCore;

public class currentLog
{
	public class currentPt
	{
		// structure to store a current (in amps) at a time
		
		public Date time;
		public double current;
		
		public currentPt(Date dateTime,double currentAmps)
		{
			time = dateTime;
			current = currentAmps;
		}
	}
	
	private Vector<currentPt> data = new Vector<currentPt>();
	private double minCurrent,maxCurrent;
	
	public int load(String asset,String filename)
	{
		// Sentinels so that the first parsed value replaces both; with no valid lines they stay at
		// 10000000 and -1, and the min and max getters return them unchanged.
		minCurrent = 10000000;
		maxCurrent = -1;
		FileReader fr = null;
		
		try
		{
			String directory = dvCore.getDirectory(asset, dvCore.filetypes.DTS, -1, "",false);
			File f;

			f = new File(directory + filename);
			int size =(int)f.length();

			fr = new FileReader(f);
			
			// buffer sized to the whole file
			BufferedReader reader = new BufferedReader(fr,size);
			String line;
			
			do
			{
				// read a line from the log
				line = reader.readLine();

				if (line!=null)
				{
					try
					{
						if (!line.startsWith("#"))
						{
							// skip lines with comments in
							String[] bits = line.split(",");
							
							// Each line holds a time and a current. The first field goes through
							// dvCore.guessDateFormat, and any line whose fields fail to parse is
							// dropped by the inner catch.
							Date dt = dvCore.guessDateFormat("",bits[0].trim(),0);
							Double d = new Double(bits[1].trim());
							double temp = d.doubleValue();
							
							if (maxCurrent < temp) maxCurrent = temp;  //set if this is the highest recorded current
							if (minCurrent > temp) minCurrent = temp;
							
							currentPt current = new currentPt(dt,temp);
							data.add(current);
						}
					}
					catch (Exception e)
					{
						// unparseable lines are skipped
					}
				}
			}
			while (line != null);
			
			reader.close();
			fr.close();
		}
		catch (Exception e)
		{
			dvCore.logger.severe("Error loading current log " + filename);
			return -1;
		}
		finally
		{
			if (fr != null)
			{
				try
				{
					fr.close();
				}
				catch (Exception e)
				{
				}
			}
		}

		// The list is not cleared at the start of load, so a second call appends and the count
		// includes earlier points. -1 is returned if the file cannot be opened or read.
		return data.size();
	}
	
	
	public currentPt item(int index)
	{
		return data.elementAt(index);
	}
	
	
	public int getSize()
	{
		return data.size();
	}
	
	
	public double getMinCurrent()
	{
		return this.minCurrent;
	}
	
	
	public double getMaxCurrent()
	{
		return this.maxCurrent;
	}
}
