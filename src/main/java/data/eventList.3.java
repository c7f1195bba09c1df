package data;

import com.elnevia.javawrapper.ElneViaV3;
import com.elnevia.javawrapper.request.Coordinates;
import com.elnevia.javawrapper.response.ConvertTo3WA;

import geodesy.IrishRef;
import geodesy.LatLng;
import geodesy.OSRef;
import geodesy.UTMRef;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Vector;
import java.util.logging.Level;

import utils.dvCore;

public final class eventList
{
	public enum ftype { PRISM, PIDMS, Sitras, IBIS, UKOOA, VisualSoft, Shapefile, GPX, TCX, KML };
	public enum geodesyType { AUTOMATIC, UKOS, EIRE, WGS84 };
	
	private String filename, directory, identifier;
	private String type = "dat";
	private boolean hasAnoms = false;
	private ftype filetype;
	public  double minE = 1e9, maxE = -1e9, minN = 1e9, maxN = -1e9, cesiumAngle = 0, cesiumLat = 0, cesiumLong = 0;
	public  boolean hasYouTube = false;
	public  Vector<event> events = new Vector<event>();
	public  geodesyType geodesy = geodesyType.AUTOMATIC;
	public  int longZone = -1;
	public  char latZone = ' ';
	private ElneViaV3 w3wAPI = null;
		
	// Work out if we appear to be UKOS or EIRE - this will be overridden by user choice -
	// only the first (or middle) position is checked, so data across borders is not handled.
	public void findGeodesyType()
	{
		geodesy = geodesyType.WGS84;
		double lat = item(0).latitude;
		double lng = item(0).longitude;
		
		// A 0,0 position is taken as no fix, and the middle event is tried instead.
		if (lat == 0.0 && lng == 0) // 0,0 is in the atlantic!
		{
			int pos = (int)(events.size()/2.0);
			lat = item(pos).latitude;
			lng = item(pos).longitude;
		}
		if (lng > -8 && lng < 2.0 && lat > 49.8 && lat < 60.0)
			geodesy = geodesyType.UKOS;
		
		// This overrides the UKOS box. EIRE is tested last, so it wins where its box overlaps
		// UKOS.
		if (lng > 1.0 && lng < 2.0 && lat > 49.0 && lat < 51.0)
			geodesy = geodesyType.WGS84; // northern France
		
		if (lng > -11 && lng < -5.9 && lat > 50.7 && lat < 55.0)
			geodesy = geodesyType.EIRE;
	}
	
	public void setGeodesy(int g)
	{
		// 0 and any unknown value both select AUTOMATIC.
		switch (g)
		{
			case 1 : geodesy = geodesyType.UKOS; break;
			case 2 : geodesy = geodesyType.EIRE; break;
			case 3 : geodesy = geodesyType.WGS84; break;
			case 0 : 
			default : geodesy = geodesyType.AUTOMATIC; break;
		}
	}
	
	public boolean hasLatLong()
	{
		double lat = item(0).latitude;
		double lng = item(0).longitude;
		if (lat == 0.0 && lng == 0) // 0,0 is in the atlantic!
		{
			int pos = (int)(events.size()/2.0);
			lat = item(pos).latitude;
			lng = item(pos).longitude;
		   // Both the first and the middle event have to be 0,0 before the list counts as having
		   // no positions.
		   if (lat == 0.0 && lng == 0) return false;
		}
		return true;
	}
	
	public void computeEN(event evt)
	{
		try
		{
			LatLng ll2 = new LatLng(evt.latitude, evt.longitude);
			// AUTOMATIC is resolved on the first call, and every later call uses that result.
			if (geodesy == geodesyType.AUTOMATIC) findGeodesyType();
			
			switch (geodesy)
			{
				case UKOS :
					ll2.toOSGB36();
					OSRef os2 = ll2.toOSRef();
					evt.e = os2.getEasting();
					evt.n = os2.getNorthing();
					break;

				case EIRE :
					IrishRef ir = new IrishRef(ll2);
					evt.e = ir.getEasting();
					evt.n = ir.getNorthing();
					break;
					
				case WGS84 : 
				default :
					// The UTM zone is taken from the first position converted and
					// reused for all later positions
					UTMRef uref;
					// -1 means no zone is fixed yet. The first conversion sets both zones, and
					// computeLatLong reuses them for WGS84. Reset longZone to -1 before converting
					// unrelated data.
					if (longZone == -1)
					{
						uref = ll2.toUTMRef();
						latZone = uref.getLatZone();
						longZone = (byte)uref.getLngZone();
					}
					else uref = ll2.toUTMRef(latZone, longZone);
					evt.e = uref.getEasting();
					evt.n = uref.getNorthing();
					break;
			}
		}
		catch (Exception enav)
		{
			 System.out.println("bad nav "+evt.latitude + ", "+evt.longitude);
			 enav.printStackTrace();
		}
	}
	
	public void computeW3W(event evt)
	{
		if (w3wAPI == null)
			w3wAPI = new ElneViaV3("YOUR_W3W_API_KEY");
		
		ConvertTo3WA words = w3wAPI
				.convertTo3wa(new Coordinates(evt.latitude, evt.longitude))
				.language("en")
				.execute();
		// A space separator is added only when comments already has text.
		if (evt.comments.length() > 0) evt.comments += " ";
		evt.comments += "W3W "+words.getWords();
	}
	
	public void computeLatLong(event evt)
	{
		try
		{
			switch (geodesy)
			{
				case UKOS :
					OSRef os = new OSRef(evt.e, evt.n);
					LatLng ll = os.toLatLng();
				   evt.latitude = ll.getLatitude();  
					evt.longitude = ll.getLongitude();
					break;

				case EIRE :
					IrishRef iref = new IrishRef(evt.e, evt.n);
					ll = iref.toLatLng();
				   evt.latitude = ll.getLatitude();  
					evt.longitude = ll.getLongitude();
					break;
					
				case WGS84 :
				default :
					UTMRef uref = new UTMRef(evt.e, evt.n, latZone, longZone);
					ll = uref.toLatLng();
				   evt.latitude = ll.getLatitude();  
					evt.longitude = ll.getLongitude();
					break;
			}
		}
		catch (Exception enav)
		{
			 System.out.println("bad nav "+evt.e + ", "+evt.n);
		}
	}
	
	public boolean checkFRMSnotInFRIN(int FRMSplace)
	{
		event frmsEvt = item(FRMSplace);
		// item(FRMSplace) is read before this test, so the index must already be valid.
		if (FRMSplace == 0) return true; // no frin preceeding
		int lp = FRMSplace-1;
		
		// Check for last FRIN start - or END may have gone before left event file
		while (lp >= 0)
		{
			event frinEvt = item(lp);
			if (frinEvt.code.getSec().equals("FRIN") && frinEvt.code.isStart())
			{
				// For kp 1.200 and spanLength 50, the end is 1.250. An FRMS exactly at the end
				// counts as inside.
				double frinEndKP = frinEvt.kp + (frinEvt.spanLength/1000.0);
				if (frinEndKP < frmsEvt.kp) return true;
				else return false; // within frin span
			}
			lp--;
		}
		return true;
	}

	// Load an IBIS file; the third character of the file name gives its type
	private synchronized void loadIBISfile(String assetDir, String fname)
	{
		char[] inp_line = new char[512];
		int[] leng = new int[41];
		int num_recs, num_fields, rec_bytes, lp, fld;

		filename = fname;
		directory = assetDir;
		filetype = ftype.IBIS;
		// The file name needs at least 8 characters. This runs outside the try blocks, so a
		// shorter name throws to the caller.
		identifier = filename.substring(3,8);
		type = "dat";
		char c = fname.charAt(2);
		if (c == 's' || c == 'S') type = "sss";
		else if (c == 'd' || c == 'D') type = "div"; 
		
		try
		{
			File fl = new File(assetDir+fname);
			FileReader fr = new FileReader(fl);
			// The buffer is sized to hold the whole file.
			BufferedReader is = new BufferedReader(fr, (int)fl.length());
			
			// Catch reading errors and dont process the file
			// Read TEGDATA line header length -1 byte - 3 integers, length, num-recs and total-blocks
			try
			{
				is.skip(4);
				int by1, by2;
				by1 = is.read();
				by2 = is.read();
				is.read();
				is.read();
			
				// Counts are two-byte little-endian values. For example, bytes 16 and 2 give 16 +
				// 2*256 = 528.
				num_recs = by1 + by2*256;
			
				by1 = is.read();
				by2 = is.read();

				// The header length less a 32-byte leading block, divided by 32 bytes per field
				// descriptor (16 + 1 + 15 read below). For example, a header length of 352 gives
				// (352 - 32) / 32 = 10 fields.
				num_fields = (by1 + by2*256 - 32)/32; // delimiter (spaces), fldnum, fldname, fldlen, fldstart, dups, last
			
				by1 = is.read();
				by2 = is.read();
				rec_bytes = by1 + by2*256;

				is.skip(20); // type dups noncr lastrec, byte order, int rec len, total bytes
				try // in case we run out of records headrs or can't handle TSTART/TSTOP
				{
					for (fld=0; fld < num_fields; fld++)
					{
						is.skip(16); // name of field, not needed
						leng[fld] = is.read();
						is.skip(15); // start, dups, last
					}
				}
				catch (Exception e)
				{
					dvCore.logger.severe("Error reading IBIS header "+fname);
				}
			
				is.skip(1); // skip nul at end of header
				int check_len;
			
				for (lp = 0; lp < num_recs; lp++)
				{
					char del;
					try
					{
						del = (char)is.read();
					}
					catch (Exception e)
					{
						dvCore.logger.severe("IBIS Error at record "+ lp+" "+fname);
						break;
					}
			
					// A '*' delimiter marks a record to drop. Only rec_bytes-1 is skipped because
					// the delimiter is already consumed, which keeps the stream on record
					// boundaries.
					if (del == '*') is.skip(rec_bytes-1); // skip record - we still have the delimiter read
					else
					{
						try
						{
							inp_line = new char[rec_bytes];
							// The delimiter was already read, so only rec_bytes-1 characters
							// remain in this record.
							check_len = is.read(inp_line, 0, rec_bytes-1);

							// Don't want to continue if events will be affected. Could recover by adding 
							// nul but best to stop.
							if (check_len < rec_bytes-1)
							{
								dvCore.logger.severe("IBIS Abort record "+fname+" "+lp+" (length "+check_len+" should be "+rec_bytes+"-1)");
								break;
							}
						}
						catch (Exception e)
						{
							dvCore.logger.severe("IBIS Error record "+lp+" "+fname);
							break;
						}
						
						event evt = new event(leng, new String(inp_line));
						if (!evt.anomaly.equals("")) hasAnoms = true;
						// Records with kp below -9 or equal to 9.999F are not kept and do not
						// widen the limits.
						if (evt.kp >= -9 && evt.kp != 9.999F) 
						{
							events.addElement(evt); 
							updateLimits(evt);
						}
					}		
				} 
			}
			catch (Exception e) 
			{
				dvCore.logger.log(Level.SEVERE, "IBIS early abort "+fname, e);
				is.close(); fr.close();
				is = null; fr = null;
				return;
			}
			// This runs only after a complete parse. An early abort returns without span ends or
			// reindexing.
			createSpanEnds();
			is.close(); fr.close();
			is = null; fr = null;
		}
		catch (Exception ib)
		{
			dvCore.logger.log(Level.SEVERE, "IBIS read error "+fname);
			return;
		}
		reindexKP();
	}
	
	public void createSpanEnds()
	{
		int lp = 0;
		reindexKP();
		
		do
		{
			if (item(lp).code.isSpan() && item(lp).code.isStart())
			{
				event evt = item(lp);
				event ev2 = new event();
				// A dimx of 2500 gives spanLength 25 and an end event 0.025 kp past the start.
				// checkFRMSnotInFRIN uses the same /1000 scaling.
				float length = (float)(item(lp).dimx / 100.0);
				float newkp = item(lp).kp + (float)(length/1000.0);
				item(lp).spanLength = length;
				ev2.copy(evt, newkp, eCodes.getCode( "8", "2", "-1" ));
			   ev2.anomaly = "";
			   // Insert in KP order so that easting and northing can be interpolated
			   int posn = getInsertPosition(newkp);
			   events.insertElementAt(ev2, posn);
			   interpolateEN(posn);
			}
			lp++;
		} while (lp < events.size());
	}
	
	// Add navigation mark code events for imadgine and paint and kml output
	public void addNavMarkers(float interval)
	{
		int lp = 0;
		// Converts the interval to kp units, so 50 becomes 0.05.
		interval = (float)(interval/1000.0); // use KP
		ecode navMarker = eCodes.getCode(0);
		reindexKP();
		
		do
		{
			// The marker goes in at lp+1 and becomes the next lp, so a long gap gets repeated
			// markers. For example, kp 0.00 to 0.12 with interval 0.05 gives markers at 0.05 and
			// 0.10. At least two events are needed.
			if (item(lp+1).kp - item(lp).kp > interval)
			{
				event evt = item(lp);
				event ev2 = new event();
				ev2.copy(evt, item(lp).kp + interval, navMarker);
			   ev2.anomaly = "";
			   events.insertElementAt(ev2, lp+1);
			   interpolateEN(lp+1);
			}
			lp++;
		} while (lp < events.size()-1);
	}
	
	public boolean save()
	{
		switch (filetype)
		{
			case Sitras : 
				return saveSitrasFile();
			case IBIS : 
				return saveIBISfile();
			case Shapefile : 
				return saveShapeFile(directory+filename, -1, false);
			// Other input types are written back as PRISM.
			default : // all other types are re-saved as PRISM
				return savePRISMfile();			
		}
	}
	
	// Save in GPX format
	public boolean saveGPXFile(String fname)
	{
		try
		{
			FileWriter fw = new FileWriter(new File(fname));
			BufferedWriter bw = new BufferedWriter(fw);
			event evt;
			int lp;
			fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			fw.write("<gpx>\n");
			fw.write("<trk>\n");
			fw.write("<name>DataVerse track</name>\n");
			fw.write("<trkseg>\n");
			for (lp = 0; lp < events.size(); lp++)
			{
				evt = item(lp);
				fw.write("<trkpt lat=\""+evt.latitude+"\" lon=\""+evt.longitude+"\">\n");
				// The elevation element is left out when bathy is 0.
				if (evt.bathy != 0) fw.write("<ele>"+evt.bathy+"</ele>\n");
				fw.write("<time>"+dvCore.gpxTime(evt.dateTime)+"</time>\n");
				fw.write("</trkpt>\n");
			}
			fw.write("</trkseg>\n");
			fw.write("</trk>\n");
			fw.write("</gpx>\n");
			bw.close();
			fw.close();
			return true;
		}
		catch (Exception e)
		{
			dvCore.logger.log(Level.SEVERE, "Error saving "+filename, e);
			return false;
		}
	}

	
	// Save KML file with the track as a line string
	public boolean saveKMLFile(String fname)
	{
		try
		{
			FileWriter fw = new FileWriter(new File(fname));
			BufferedWriter bw = new BufferedWriter(fw);
			event evt;	
			int lp;
			
			fw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
			fw.write("<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n");
				fw.write("<Document>\n");
					fw.write("<description>DataVerse track</description>\n");
					fw.write("<Style id=\"DVstyle\">\n");
					fw.write("<LineStyle>\n"); 
					fw.write("<color>7f00ffff</color>\n");
					fw.write("<width>2</width>\n");
					fw.write("</LineStyle>\n");
			 		fw.write("</Style>\n");
				    fw.write("<Placemark>\n");
				    fw.write("<name>DataVerse track</name>\n");
			        fw.write("<description>DataVerse track</description>\n");
			        fw.write("<styleUrl>#DVstyle</styleUrl>\n");
  					fw.write("<LineString>\n<tessellate>1</tessellate>\n<coordinates>");
	
			for (lp = 0; lp < events.size(); lp++)
			{
				evt = item(lp);
				// KML coordinates are in longitude, latitude, altitude order.
				fw.write(evt.longitude+","+evt.latitude+","+evt.bathy+"\n");
			}
			
			fw.write("</coordinates>\n</LineString>\n");
            fw.write("</Placemark>\n");
            fw.write("</Document>\n");
            fw.write("</kml>\n");
            
			bw.close();
			fw.close();
			return true;
		}
		catch (Exception e)
		{
			dvCore.logger.log(Level.SEVERE, "Error saving "+filename, e);
			return false;
		}
	}
	
	public void findCesiumStartPoint()
	{
		// Place the view 500 m behind the start point, facing towards the
		// furthest extent of the track so the whole track is in view
		double startE = item(0).e;
		double startN = item(0).n;
		// Heads toward whichever extent is farther from the start in each axis.
		double dx = maxE - startE;
		double dy = maxN - startN;
		if (startE - minE > dx) dx = minE - startE;
		if (startN - minN > dy) dy = minN - startN;
		// Avoids 0/0 when the start is also at both maxima. With dy 0, atan of infinity still
		// gives 90 degrees.
		if (dx == 0) dx = 1.0;
		cesiumAngle = Math.atan(dx/dy)*180/Math.PI;
		// atan covers only -90..90, so a southward dy is turned round. For example, dx 300 and dy
		// -400 give -36.87 + 180 = 143.13.
		if (dy < 0) cesiumAngle += 180;
		if (cesiumAngle < 0) cesiumAngle += 360;
		event tmpEvt = new event();
		// Steps 500 back along the heading so that the start point lies ahead of the view.
		tmpEvt.e = startE - 500*Math.sin(cesiumAngle * Math.PI / 180);
		tmpEvt.n = startN - 500*Math.cos(cesiumAngle * Math.PI / 180);
		computeLatLong(tmpEvt);
		cesiumLat = tmpEvt.latitude;
		cesiumLong = tmpEvt.longitude;
	}
 	
	// coordinate system is WGS84 (geograhical 2D) (SRID 4326)
	public String saveCesiumASCII(boolean hideSpeed)
	{
		String ascii = "";
		float lastKP = -1000, speed = 0;
		boolean ok = true;
																																									
		for (int lp = 0; lp < events.size(); lp++)
		{
			event evt = item(lp);
			// Events less than 0.005 kp past the last written row are dropped, unless they are not
			// nav markers or carry comments.
			ok = (evt.kp - lastKP) > 0.005;
			if (!ok) ok = !evt.code.isNavMarker() || evt.comments.length() > 1; // need events in to trace line
			
			if (ok)
			{
				String video = "no";
				long offset = 0;
				videoFile vf = videoList.videos.findVideo(evt.dateTime, 1, 0, 0);
				if (vf != null && vf.getYouTube() != null)
				{
					try
					{
						video = vf.getYouTube().substring(vf.getYouTube().lastIndexOf("=")+1);
						// Seconds into the video, started 1.5 s early and clamped at zero.
						offset = (evt.dateTime.getTime() - vf.getStartTime().getTime()- 1500)/1000;
						if (offset < 0) offset = 0;
						hasYouTube = true;
					}
					catch (Exception e2)
					{
					}
				}
				if (hideSpeed) speed = 0;
				else speed = evt.speed;
				ascii += dvCore.niceDate(evt.dateTime) + ", "+dvCore.niceTime(evt.dateTime) + ", " + evt.latitude + ", " + evt.longitude+
						  ", "+speed+", "+evt.bathy+", "+evt.coverLocal+", "+evt.coverMSB+", "+video+", "+offset+"\n";
				lastKP = evt.kp;
			}
		}
		return ascii;
	}
	
	
	// coordinate system is WGS84 (geograhical 2D) (SRID 4326)
	public String saveCesiumKML()
	{
		
		String kml = "";
		kml += "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
		kml += "<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n";
		kml += "<Document>\n";
		kml += "<description>Northwind "+identifier+"</description>\n";
		kml += "<Style id=\"style1\"><LineStyle>\n";
		kml += "<color>7f00ffff</color><width>4</width>\n";
		kml += "</LineStyle></Style>\n";
		
		// Can't end track on a navigation marker
		if (item(0).code.isNavMarker()) item(0).code = eCodes.getCode("12", "1", "-1"); 
		if (item(events.size()-1).code.isNavMarker()) item(events.size()-1).code = eCodes.getCode("12", "2", "-1"); 
		
		for (int lp = 0; lp < events.size(); lp++)
		{
			event evt = item(lp);
			
			boolean hasLabel = evt.comments.startsWith("LABEL:");
			if (!hasLabel)
			{
				 // Unlabelled nav markers with two or fewer comment characters get no placemark.
				 if (evt.code.isNavMarker() && evt.comments.length() <= 2) continue;
			}
			String html = "";
			
			if (!evt.code.isNavMarker()) 
				html += "<P>"+evt.code.longName()+"</P>";
			
			html += "<P>Time "+dvCore.niceDate(evt.dateTime)+" "+dvCore.niceTime(evt.dateTime)+"</P>";

			if (!hasLabel && evt.comments.length() > 2) html += "<P>"+escapeHtml(evt.comments)+"</P>";
			videoFile vf = videoList.videos.findVideo(evt.dateTime, 1, 0, 0);
			if (vf != null && vf.getYouTube() != null)
			{
				try
				{
					long offset = evt.dateTime.getTime() - vf.getStartTime().getTime() - 1500;
					if (offset < 0) offset = 0;
					html += "<a target=video href=https://www.video-host.example/youtube.php?args=";
					html += vf.getYouTube().substring(vf.getYouTube().indexOf("v=")+2)+"&t="+(offset/1000)+">View video</a>";
				}
				catch (Exception e2)
				{
				}
			}
			
			kml += "\n<Placemark>\n";
				
			// Escape the label so it cannot break the XML
			if (hasLabel) kml += "<name>"+evt.comments.substring(6).trim()
					.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")+"</name>\n";
			
			// The CDATA block carries the HTML; comments were already escaped above.
			kml += "<description><![CDATA[\n"+html+"\n]]>\n</description>\n";
			
			kml += "<Point>\n<coordinates>"+evt.longitude+","+evt.latitude+"</coordinates>\n</Point>\n";
			kml += "</Placemark>\n";
		}
		
		kml += "</Document>\n</kml>\n";

		return kml;
	}
	
	private static String escapeHtml(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
}
