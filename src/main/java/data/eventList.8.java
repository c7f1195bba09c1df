package data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Vector;

import utils.dvCore;

/**
 * Holds a track of events with running depth, speed and easting/northing limits; maxE and maxN
 * start at -1e9 so any loaded point replaces them.
 */
public final class eventList
{
private String			filename;
private String			directory;
private String			type			= "dat";
public float				minDepth		= 1000f;
public float				maxDepth		= -1000f;
public float				maxSpeed		= 0;
public double				maxE			= -1000000000.0;
public double				maxN			= -1000000000.0;
public Vector<event>	events		= new Vector<event>();
public geodesyType	geodesy		= geodesyType.AUTOMATIC;
public enum geodesyType
{
	AUTOMATIC, UKOS, EIRE, WGS84
}

// load events from a shape file and its dbf attributes, if any
private void loadShapefile(String directory, String myFile)
{
	int posn = 0;
	int part = 0;
	int contentLength = 0;
	double z = 0.0;
	double m = 0.0;
	event evt = null;

	geodesy = geodesyType.AUTOMATIC;
	if (eCodes.getClient().equals("ESB")) geodesy = geodesyType.EIRE;

	try
	{
		type = "shp";
		File fl = new File(directory + myFile);
		FileInputStream in = new FileInputStream(fl);
		FileChannel fileIn = in.getChannel();
		int bufflen = (int) fl.length();
		ByteBuffer byteBuffer = ByteBuffer.allocate(bufflen);
		fileIn.read(byteBuffer);
		byteBuffer.flip();
		byte[] arr = new byte[byteBuffer.remaining()];
		byteBuffer.get(arr);
		int shapeType = 0;

		// The shape type is at byte 32 of the file header; the skips below pass the XY box (32), Z
		// range (16) and M range (16), so records start at byte 100.
		posn = 32;
		shapeType = dvCore.readLEInt(arr, posn);
		posn += 4;
		posn += 32;
		posn += 16;
		posn += 16;

		do
		{
			// Skip the big-endian record number.
			posn += 4;
			// Content length is stored big-endian in 16-bit words; doubling gives bytes, which the
			// M-block test below compares against.
			contentLength = dvCore.readBEInt(arr, posn) * 2;
			posn += 4;
			shapeType = dvCore.readLEInt(arr, posn);
			posn += 4;
			switch (shapeType)
			{
				case 0:
					posn += 4;
					break;
				case 1:
					double e = dvCore.readLEDouble(arr, posn);
					posn += 8;
					double n = dvCore.readLEDouble(arr, posn);
					posn += 8;
					evt = new event(e, n, 0f, 0f, event.ptType.SINGLE_PT);
					events.addElement(evt);
					break;
				case 3:
				case 5: // polyline or polygon 
					posn += 32;
					int parts = dvCore.readLEInt(arr, posn);
					posn += 4;
					int reclen = dvCore.readLEInt(arr, posn);
					posn += 4;
					// Entries are the starting point index of each part; the extra trailing zero
					// keeps partSizes[part] in range once every part start has been matched, and
					// it equals no later p.
					int[] partSizes = new int[parts + 1];
					for (int p = 0; p < parts; p++)
					{
						partSizes[p] = dvCore.readLEInt(arr, posn);
						posn += 4;
					}
					part = 0;
					for (int p = 0; p < reclen; p++)
					{
						e = dvCore.readLEDouble(arr, posn);
						posn += 8;
						n = dvCore.readLEDouble(arr, posn);
						posn += 8;
						event.ptType ptType1;
						if (partSizes[part] != p) ptType1 = event.ptType.NORMAL;
						else
						{
							part++;
							if (shapeType == 3) ptType1 = event.ptType.END_PT;
							else ptType1 = event.ptType.POLYGON_END;
						}
						evt = new event(e, n, 0f, 0f, ptType1);
						events.addElement(evt);
					}
					break;
				case 8:
					posn += 32;
					reclen = dvCore.readLEInt(arr, posn);
					posn += 4;
					for (int lp = 0; lp < reclen; lp++)
					{
						e = dvCore.readLEDouble(arr, posn);
						posn += 8;
						n = dvCore.readLEDouble(arr, posn);
						posn += 8;
						evt = new event(e, n, 0f, 0f, event.ptType.SINGLE_PT);
						events.addElement(evt);
					}
					break;
				case 11:
					e = dvCore.readLEDouble(arr, posn);
					posn += 8;
					n = dvCore.readLEDouble(arr, posn);
					posn += 8;
					z = dvCore.readLEDouble(arr, posn);
					posn += 8;
					m = dvCore.readLEDouble(arr, posn);
					posn += 8;
					evt = new event(e, n, (float) z, (float) m, event.ptType.SINGLE_PT);
					events.addElement(evt);
					break;
				case 13:
				case 15: // PolyLineZ or PolygonZ
					posn += 32;
					parts = dvCore.readLEInt(arr, posn);
					posn += 4;
					reclen = dvCore.readLEInt(arr, posn);
					posn += 4;
					// Part start indices are skipped; only the record's final point gets an end
					// marker.
					posn += 4 * parts;
					double[] eVals = new double[reclen];
					double[] nVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						eVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
						nVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					posn += 16;
					double[] zVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						zVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					// Content size of a Z record without its M block: 4 type + 32 box + 4 + 4
					// counts + 4 per part + 16 per point + 16 Z range + 8 per Z. For example, 1
					// part and 2 points gives 60 + 4 + 48 = 112 bytes, so a longer record carries
					// M values.
					int size = 60 + (4 * parts) + (reclen * 24);

					// M values are optional, present only if the record is long enough
					double[] mVals = new double[reclen];
					if (contentLength > size)
					{
						posn += 16;
						for (int lp = 0; lp < reclen; lp++)
						{
							mVals[lp] = dvCore.readLEDouble(arr, posn);
							posn += 8;

						}
					}
					for (int lp = 0; lp < reclen; lp++)
					{
						event.ptType ptType1;
						if (lp < reclen - 1) ptType1 = event.ptType.NORMAL;
						else
						{
							if (shapeType == 13) ptType1 = event.ptType.END_PT;
							else ptType1 = event.ptType.POLYGON_END;
						}
						evt = new event(eVals[lp], nVals[lp], (float) mVals[lp], (float) zVals[lp], ptType1);
						events.addElement(evt);
					}
					break;
				case 18:
					posn += 32;
					reclen = dvCore.readLEInt(arr, posn);
					posn += 4;
					eVals = new double[reclen];
					nVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						eVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
						nVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					posn += 8;
					zVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						zVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					posn += 8;
					mVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						mVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					for (int lp = 0; lp < reclen; lp++)
					{
						evt = new event(eVals[lp], nVals[lp], (float) mVals[lp], (float) zVals[lp], event.ptType.SINGLE_PT);
						events.addElement(evt);
					}
					break;
				case 21:
					e = dvCore.readLEDouble(arr, posn);
					posn += 8;
					n = dvCore.readLEDouble(arr, posn);
					posn += 8;
					m = dvCore.readLEDouble(arr, posn);
					posn += 8;
					evt = new event(e, n, 0f, (float) m, event.ptType.SINGLE_PT);
					events.addElement(evt);
					break;
				case 23:
				case 25:
					posn += 32;
					parts = dvCore.readLEInt(arr, posn);
					posn += 4;
					reclen = dvCore.readLEInt(arr, posn);
					posn += 4;
					posn += 4 * parts;
					eVals = new double[reclen];
					nVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						eVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
						nVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					posn += 8;
					mVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						mVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					for (int lp = 0; lp < reclen; lp++)
					{
						event.ptType ptType1;
						if (lp < reclen - 1) ptType1 = event.ptType.NORMAL;
						else
						{
							if (shapeType == 23) ptType1 = event.ptType.END_PT;
							else ptType1 = event.ptType.POLYGON_END;
						}
						evt = new event(eVals[lp], nVals[lp], (float) mVals[lp], 0f, ptType1);
						events.addElement(evt);
					}
					break;
				case 28:
					posn += 32;
					reclen = dvCore.readLEInt(arr, posn);
					posn += 4;
					eVals = new double[reclen];
					nVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						eVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
						nVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					posn += 8;
					mVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						mVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					for (int lp = 0; lp < reclen; lp++)
					{
						evt = new event(eVals[lp], nVals[lp], (float) mVals[lp], 0f, event.ptType.SINGLE_PT);
						events.addElement(evt);
					}
					break;
				case 31: // MultiPatch
					posn += 32;
					parts = dvCore.readLEInt(arr, posn);
					posn += 4;
					reclen = dvCore.readLEInt(arr, posn);
					posn += 4;
					posn += 4 * parts;
					// MultiPatch stores a part-start array and a part-type array, both skipped.
					posn += 4 * parts;
					eVals = new double[reclen];
					nVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						eVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
						nVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					posn += 8;
					zVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						zVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					posn += 8;
					mVals = new double[reclen];
					for (int lp = 0; lp < reclen; lp++)
					{
						mVals[lp] = dvCore.readLEDouble(arr, posn);
						posn += 8;
					}
					for (int lp = 0; lp < reclen; lp++)
					{
						evt = new event(eVals[lp], nVals[lp], (float) mVals[lp], (float) zVals[lp], event.ptType.SINGLE_PT);
						events.addElement(evt);
					}
					break;
				default:
					dvCore.logger.severe("Error loading " + myFile + " bad shape type " + shapeType);
					return;
			}
			// Only the last event built in this pass updates the limits, so each record adds one
			// point to them; a null record passes the previous record's event again.
			if (evt != null) updateLimits(evt);
		} while (posn < bufflen);

		byteBuffer.clear();
		fileIn.close();
		in.close();

		// coordinates look like lat and long, so compute eastings and northings
		if (Math.abs(maxE) < 180.0 && Math.abs(maxN) < 180.0)
		{
			for (int lp = 0; lp < events.size(); lp++)
			{
				item(lp).latitude = item(lp).n;
				item(lp).longitude = item(lp).e;
			}
			findGeodesyType();
			for (int lp = 0; lp < events.size(); lp++)
			{
				computeEN(item(lp));
			}
		}

		// now load the DBF file if it exists
		String dbf = filename.substring(0, filename.length() - 3) + "dbf";
		File dbfFile = new File(directory + dbf);
		if (dbfFile.exists() == false) return;
		Vector dbVec = dvCore.loaddBaseFile(directory + dbf);
		if (dbVec == null) return;
		// Element 0 is the field count; values follow row after row and are handed out `fields`
		// per event in event order, so the nth event receives the nth group whether or not a
		// record produced several events.
		int fields = (Integer) dbVec.elementAt(0);
		int vposn = 1;
		int dbSize = dbVec.size();
		for (int lp = 0; lp < events.size(); lp++)
		{
			evt = item(lp);
			for (int fld = 0; fld < fields; fld++)
			{
				if (vposn < dbSize)
				{
					String str = (String) dbVec.elementAt(vposn++);
					// Exponent text is rewritten by Double, for example "1.5e+03" becomes
					// "1500.0".
					if (str.contains("e+"))
					{
						Double d = new Double(str);
						str = "" + d;
					}
					evt.comments += str;
					if (fld < fields - 1) evt.comments += ", ";
				}
			}
		}
	}
	catch (Exception ee)
	{
		ee.printStackTrace();
		dvCore.logger.severe("Error loading " + myFile);
		return;
	}
}
/**
 * Anomaly values that do not parse are skipped; with none parsed, or none above zero, this returns
 * 1.
 */
public int getNextUnusedNumber()
{
	int highAnom = 0;
	for (int lp = 0; lp < events.size(); lp++)
		try
		{
			Integer i = new Integer(item(lp).anomaly);
			if (highAnom < i) highAnom = i;
		}
		catch (Exception e)
		{
		}
	return highAnom + 1;
}
public long getFileTime()
{
	File fl = new File(directory + filename);
	try
	{
		// lastModified gives 0 for a missing file; -1 is returned only if the call throws.
		return fl.lastModified();
	}
	catch (Exception e)
	{
		return -1L;
	}
}
public boolean hasBathy()
{
	// The 1000 and -1000 defaults are non-zero, so this returns true unless both limits have been
	// set to zero.
	if (minDepth != 0f) return true;
	if (maxDepth != 0f) return true;
	return false;
}
public boolean hasDoB()
{
	for (int lp = 0; lp < events.size(); lp++)
		if (item(lp).dob != 0f) return true;
	return false;
}
public event findEndOfPair(int startIndex)
{
	try
	{
		event startEvt = item(startIndex);
		String pri = startEvt.code.getPri();
		String sec = startEvt.code.getSec();
		// A start code whose short name contains "start" pairs on the primary code alone; any
		// other code also needs the secondary code to match. Any exception yields null.
		boolean matchSecondary = !startEvt.code.shortName().toLowerCase().contains("start");

		for (int lp = startIndex + 1; lp < events.size(); lp++)
		{
			event evt = item(lp);
			if (evt.code.isEnd() && evt.code.getPri().equals(pri))
			{
				if (!matchSecondary) return evt;
				if (evt.code.getSec().equals(sec)) return evt;
			}
		}
		return null;
	}
	catch (Exception e)
	{
		return null;
	}
}
public int importDXF(File inputFile, int year)
{
	int polylines = 1;
	boolean doneHeader = false;
	boolean eDone = false;
	double e = 0;
	double n = 0;
	double lastE = 0;
	double lastN = 0;
	double kp = 0;

	try
	{
		FileReader fr = new FileReader(inputFile);
		BufferedReader is = new BufferedReader(fr);

		String str = is.readLine();
		while (str != null)
		{
			if (doneHeader)
			{
				try
				{
					Double d = new Double(str.trim());
					double val = (double) d;
					// Values of 1000 or less are dropped, so pairing relies on each larger number
					// alternating easting, then northing.
					if (val > 1000) // ignore small numbers
					{
						if (eDone == false)
						{
							e = val;
							eDone = true;
						}
						else
						{
							n = val;
							eDone = false;
							event evt = new event();
							evt.e = e;
							evt.n = n;
							evt.kp = (float) kp;
							if (events.size() > 0) // add distance from last one
							{
								// Adds straight-line distance in km, for example 3000 m east and
								// 4000 m north gives 5 km.
								evt.kp += (float) Math.sqrt((lastE - e) * (lastE - e) + (lastN - n) * (lastN - n)) / 1000f;
							}
							kp = evt.kp;
							lastE = evt.e;
							lastN = evt.n;
							events.add(evt);
						}
					}
				}
				catch (Exception e1)
				{

				}

			}
			if (str.contains("POLYLINE")) // new polyline
			{
				// The first POLYLINE only ends the header; each later one saves the current line
				// and starts a new file.
				if (!doneHeader) doneHeader = true; // ignore first reference to polyline
				else
				// if not header then create new file
				if (events.size() > 0)
				{
					save();
					reset();
					lastE = 0;
					lastN = 0;
					kp = 0;
					// we now need to make up a new .dat file name
					filename = filename.substring(0, filename.length() - 8);
					filename = filename.substring(0, filename.lastIndexOf("_"));
					filename += "_" + (++polylines) + "_" + year + ".dat"; // name of new file
				}
			}

			str = is.readLine();
		}
		// save the current polyline
		save();
		is.close();
		fr.close();
		// Also returned, with the count reached so far, after a read error.
		return polylines;
	}
	catch (Exception ex)
	{
		dvCore.logger.severe("Error reading DXF file " + inputFile.getName());
		ex.printStackTrace();
	}
	return polylines;
}

public void mergeTimeOrder(eventList elist)
{
	for (int lp = 0; lp < elist.events.size(); lp++)
	{
		int pos = getInsertPosition(elist.item(lp).dateTime);
		events.insertElementAt(elist.item(lp), pos);
	}
	// Inserted events carry their old KP, so KP is rebuilt from zero over the merged order.
	recomputeKP(0f);
}
public void recomputeKP(float startKP)
{
	double dx, dy;
	double lastE = item(0).e;
	double lastN = item(0).n;
	float lastKP = startKP;
	item(0).kp = startKP;
	for (int lp = 1; lp < events.size(); lp++)
	{
		event evt = item(lp);
		dx = lastE - evt.e;
		dy = lastN - evt.n;
		// KP is in km: 600 m between points adds 0.6.
		lastKP = evt.kp = (float) (lastKP + Math.sqrt(dx * dx + dy * dy) / 1000.0);
		lastE = evt.e;
		lastN = evt.n;
	}

}
public void computeSpeedsHeading()
{
	double dx, dy;

	for (int lp = 0; lp < events.size() - 1; lp++)
	{
		event e1 = item(lp);
		event e2 = item(lp + 1);
		double dt = (e2.dateTime.getTime() - e1.dateTime.getTime()) / 1000.0; // in seconds
		// Equal timestamps would divide by zero; two seconds is used instead.
		if (dt == 0) dt = 2;

		// KP difference in km times 1000 over seconds gives metres per second: 0.01 km in 5 s is 2
		// m/s. The last event's speed is never set here.
		float speed = (float) Math.abs(1000.0 * (e2.kp - e1.kp) / dt);
		e1.speed = speed;
		if (speed > maxSpeed) maxSpeed = speed;

		dx = e2.e - e1.e;
		dy = e2.n - e1.n;
		if (dy == 0)
		{
			e1.dummy2 = 90f;
			if (dx < 0) e1.dummy2 = 270f;
		}
		else
		{
			// Heading in degrees clockwise from north: dx 1, dy -1 gives atan(-1) = -45, plus 180
			// = 135.
			e1.dummy2 = (float) (Math.atan(dx / dy) * 180 / Math.PI);
			if (dy < 0) e1.dummy2 += 180f;
		}
		if (e1.dummy2 < 0) e1.dummy2 += 360f;
	}
	// smooth out single-point speed spikes
	for (int lp = 0; lp < events.size() - 2; lp++)
	{
		// A middle speed differing by more than 4 from both neighbours becomes their average;
		// earlier replacements feed later tests, and maxSpeed was already taken before smoothing.
		if ( (Math.abs(item(lp).speed - item(lp + 1).speed)) > 4.0f && (Math.abs(item(lp + 1).speed - item(lp + 2).speed)) > 4.0f)
			item(lp + 1).speed = (item(lp).speed + item(lp + 2).speed) / 2f;
	}
}
}
