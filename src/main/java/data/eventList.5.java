package data;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Vector;

import utils.dvCore;

public final class eventList
{
    private boolean unsavedChanges = false;
	public float minCP, maxCP;
	public Vector<event> events = new Vector<event>();
	
	// do a linear interpolation of eastings and northings from the neighbours
	// if there AREN'T any, just give it the value from the one we DO have...
	private void interpolateEN(int posn)
	{
		if (events.size() < 2) { return; }
		if (posn < 0 || posn >= events.size()) { return; }
		
		// End points have only one neighbour, so they take its position.
		if (posn == 0) // no neighbour before
		{
			item(posn).e = item(1).e;
			item(posn).n = item(1).n;
			return;
		}
		if (posn == events.size()-1) // no neighbour after
		{
			item(posn).e = item(posn-1).e;
			item(posn).n = item(posn-1).n;
			return;
		}
		double de = item(posn+1).e - item(posn-1).e;
		double dn = item(posn+1).n - item(posn-1).n;
		// This is the fraction of the KP distance between the neighbours, e.g. 5.0, 5.2, 6.0 gives
		// 0.2.
		double ratio = (item(posn).kp - item(posn-1).kp)/(item(posn+1).kp - item(posn-1).kp );
		item(posn).e = item(posn-1).e + (de * ratio);
		item(posn).n = item(posn-1).n + (dn * ratio);
	}
	
	/**
	 * Each problem found is appended as "kp;date time;code name;message;", and an empty string
	 * means nothing was flagged.
	 */
	public String doQC(double kpGapLimit, double maxNavVel, double maxBathyJump, boolean mandFieldChk)
	{
		// The very low start KP means the first event can never fail the ascending check.
		float lastBathy=0,previousKP=-1000000;
		double lastE=0, lastN=0;
		double tdiff, vel, kpGap;
		int timeSame = 0;
		int bathySame = 0;
		Date lastDate = null;
		String s = "";
		int lastSeen=0;
		float lengthMetres;
		
		NumberFormat form = NumberFormat.getInstance();
		form.setMinimumFractionDigits(3);
		form.setMaximumFractionDigits(3);
		
		for (int lp=0;lp<events.size();lp++)
		{
			event evt = item(lp);

			s = s + item(lp).doQC(mandFieldChk);

			if (evt.kp < previousKP)
			{
				s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";KPs not in ascending order;";
			}
			if (lp> 0)
			{
				tdiff = Math.abs(lastDate.getTime() - evt.dateTime.getTime())/1000.0;
				if (tdiff == 0)
				{
					++timeSame;
				}
				else
				{
					// A run of identical timestamps is reported, at the first record with a new
					// time, only when it is longer than 2. Velocity is computed only for a
					// non-zero gap.
					if (timeSame > 2)
					{
						s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";No time difference for " + timeSame + " records;";
					}
					timeSame = 0;
					
					// This is plan distance from the previous event's easting and northing,
					// divided by seconds.
					vel = Math.sqrt((((lastE - evt.e)*(lastE - evt.e)) + ((lastN - evt.n)*(lastN - evt.n))))/tdiff;
					if (vel > maxNavVel)
					{
						s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";Velocity " + form.format(vel) + "m/s;";
					}
				}
				// A depth of zero never counts towards a run of repeated bathy values.
				if ((evt.bathy == lastBathy)&&(evt.bathy != 0))
				{
					++bathySame;
				}
				else
				{
					if (bathySame > 10)
					{
						s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";No bathy difference for " + bathySame + " records;";
					}
					bathySame = 0;
				}
				// KP is in kilometres, so 12.345 to 12.350 gives a 5 m gap.
				kpGap = Math.abs(evt.kp - previousKP)*1000.0;
				if (kpGap > kpGapLimit)
				{
					s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";KP gap " + form.format(kpGap) + "m;";
				}
				// Depth jumps are only judged between events less than 100 m of KP apart.
				if ( ((Math.abs(evt.bathy - lastBathy)) > maxBathyJump) && (kpGap < 100) )
				{
					s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";Bathy difference " + form.format(Math.abs(evt.bathy - lastBathy)) + "m;";
				}
			}
			lastDate = evt.dateTime;
			lastBathy = evt.bathy;
			previousKP = evt.kp;
			lastE = evt.e;
			lastN = evt.n;
			
			// A start or end event is paired with the nearest earlier start or end with the same
			// primary code, and with the same secondary code or both tertiary codes "-1".
			if (evt.code.isStart() || evt.code.isEnd())
			{
				lastSeen = -1;
				if (lp > 0)
				{
					for (int last=lp-1;((last >= 0) && (lastSeen == -1));--last)
					{
						// from back, find first start or end event with the same primary code and the same secondary code (or both tertiary codes "-1")
						if ( (item(last).code.getPri().equals(evt.code.getPri())) && (item(last).code.isStart() || item(last).code.isEnd()) && ((item(last).code.getSec().equals(evt.code.getSec())) || ((item(last).code.getTer().equals("-1")) && (evt.code.getTer().equals("-1")))))
						{
							lastSeen = last;
						}
					}
				}
				if (lastSeen != -1)
				{
					if (evt.code.isStart())
					{
						// look for two start events in a row
						if (item(lastSeen).code.isStart() && evt.code == item(lastSeen).code)
						{
							s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";Two start events in a row;";
						}
					}
					if (evt.code.isEnd())
					{
						// look for two end events in a row
						if (item(lastSeen).code.isEnd() && evt.code == item(lastSeen).code)
						{
							s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";Two end events in a row;";
						}
						// we are looking at an end event
						if (item(lastSeen).code.isStart())
						{
							// For example, a start at 10.000 and an end at 10.025 give 25 m.
							lengthMetres = (float) (1000.0 *  (evt.kp - item(lastSeen).kp));
							if (evt.code.isSpan())
							{
								// span differences
								if ((Math.abs(lengthMetres - item(lastSeen).spanLength) > 1) && (item(lastSeen).spanLength != 0))
								{
									s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";KP difference and span length disagree;";
								}
								// Paired values are compared only when both are non-zero, with a
								// 0.1 tolerance.
								if ((evt.spanLength != 0) && (item(lastSeen).spanLength != 0))
								{
									if (Math.abs(item(lastSeen).spanLength - evt.spanLength) > 0.1)
									{
										s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";Span lengths disagree in event pair;";
									}
								}
								if ((evt.spanHeight != 0) && (item(lastSeen).spanHeight != 0))
								{
									if (Math.abs(item(lastSeen).spanHeight - evt.spanHeight) > 0.1)
									{
										s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";Span heights disagree in event pair;";
									}
								}
							}
							else
							{
								if (Math.abs(lengthMetres - item(lastSeen).dimx) > 1)
								{
									s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";KP difference and dimX disagree in event pair;";
								}
							}
							if ((item(lastSeen).dimy != 0) && (evt.dimy != 0))
							{
								if (Math.abs(item(lastSeen).dimy - evt.dimy) > 0.1)
								{
									s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";dimY values disagree in event pair;";
								}
							}
							if ((item(lastSeen).dimz != 0) && (evt.dimz != 0))
							{
								if (Math.abs(item(lastSeen).dimz - evt.dimz) > 0.1)
								{
									s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + ";dimZ values disagree in event pair;";
								}
							}
						}
					}
				}
			}
		}
		return s;
	}
	
	public String doVideoQC(int camera, int vidType)
	{
		String s = "";
		videoFile vid = null;
		String cameraStr = "error";
		
		// Camera 0, 1 and 2 are port, centre and starboard, and 9 means any camera. Other values
		// only change the text in the message.
		if (camera == 0)
		{
			cameraStr = "port";
		}
		else if (camera == 1)
		{
			cameraStr = "centre";
		}
		else if (camera == 2)
		{
			cameraStr = "starboard";
		}
		else if (camera == 9)
		{
			cameraStr = "any";
		}

		for (int lp=0;lp<events.size();lp++)
		{
			event evt = item(lp);
			// vidType 1 and 2 pass 2 and 1 respectively as the third argument to findVideo.
			switch (vidType)
			{
				case 0: vid = videoList.videos.findVideo(evt.dateTime, camera, 0, evt.videoChannel);
						break;
				case 1: vid = videoList.videos.findVideo(evt.dateTime, camera, 2, evt.videoChannel);
						break;
				case 2: vid = videoList.videos.findVideo(evt.dateTime, camera, 1, evt.videoChannel);
						break;
			}
			if (vid == null)
			{
				s = s + evt.kp + ";" + dvCore.niceDate(evt.dateTime) +  " "  + dvCore.niceTime(evt.dateTime) + ";" + evt.code.longName() + "; no video from " + cameraStr + " camera;";
			}
		}
		return s;
	}

	public String mergeBathByTime(String filename)
	{
		String line;
		String bits[];
		String bits2[];
		int dd, mm, yy, hh, mn, ss;
		int merged = 0;
		
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(filename));
			line = br.readLine();
			while (line != null)
			{
				try
				{
					// Expected line: "date time depth", separated by single spaces, with the date
					// year first using "/" or "-".
					bits = line.split(" ");
					bits2 = bits[0].split("/");
					if (bits2.length != 3)
					{
						bits2 = bits[0].split("-");
					}
					Integer i = new Integer(bits2[2]);
					dd = i;
					i = new Integer(bits2[1]);
					mm = i;
					i = new Integer(bits2[0]);
					yy = i;
					bits2 = bits[1].split(":");
					i = new Integer(bits2[0]);
					hh = i;
					i = new Integer(bits2[1]);
					mn = i;
					// Only the first two characters of the seconds are kept, so fractional seconds
					// are dropped.
					bits2[2] = bits2[2].substring(0,2);
					i = new Integer(bits2[2]);
					ss = i;
					// The date is built in whole seconds, so it only matches events whose time has
					// no milliseconds.
					Date date = new Date(yy-1900,mm-1,dd,hh,mn,ss);
					long dateLong = date.getTime();
					Float f = new Float(bits[2]);
					float depth = f;
		
					for (int lp=0;lp<events.size();++lp)
					{
						// One bathy line can update several events that share the same time.
						if (item(lp).dateTime.getTime() == dateLong)
						{
							item(lp).bathy = depth;
							++merged;
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				line = br.readLine();
			}
			br.close();
			br = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return "Error merging bathy by time";
		}
		// The change flag is only set when at least one event was updated.
		if (merged > 0)
		{
			unsavedChanges = true;
		}
		return "Merged for " + merged + " out of " + events.size() + " events.";
	}

	public String mergeBathyByKP(String filename)
	{
		Vector BathyData = new Vector();
		
		String line;
		String bits[];
		float kp, dob, depth;
		int merged = 0;
		int linesRead = 0;
		
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(filename));
			line = br.readLine();
			while (line != null)
			{
				try
				{
					// Columns 2, 3 and 5 hold KP, DOB and depth, stored as flat triples.
					bits = line.split(",");
					Float f = new Float(bits[2]);
					kp = f;
					f = new Float(bits[3]);
					dob = f;
					f = new Float(bits[5]);
					depth = f;
		
					BathyData.addElement(kp);
					BathyData.addElement(dob);
					BathyData.addElement(depth);
					++linesRead;
				}
				catch (Exception e)
				{
				}
				line = br.readLine();
			}
			br.close();
			br = null;
		}
		catch (Exception e)
		{
			BathyData.clear();
			BathyData = null;
			return "Error reading file after " + linesRead + " lines";
		}
		if (linesRead == 0)
		{
			return "No good values found in file.";
		}
		
		for (int lp=0;lp<events.size();++lp)
		{
			int posn = 0;
			int bestMatch = -1;
			float KPdiff;
			float bestDiff = 999999;
			do
			{
				KPdiff = Math.abs(((Float)BathyData.elementAt(posn)) - item(lp).kp);
				if (KPdiff < 0.005)
				{
					if (KPdiff < bestDiff)
					{
						bestDiff = KPdiff;
						bestMatch = posn;
					}
				}
				posn = posn + 3;
			} while ((bestMatch == -1 || !(KPdiff>0.005))&&(posn < BathyData.size()));
			
			if (bestMatch != -1)
			{
				item(lp).dob = (Float)BathyData.elementAt(bestMatch+1);
				item(lp).bathy = (Float)BathyData.elementAt(bestMatch+2);
				++merged;
			}
		}
		BathyData.clear();
		BathyData = null;
		
		if (merged > 0)
		{
			unsavedChanges = true;
		}
		return "Merged for " + merged + " out of " + events.size() + " events.";
	}
	
	public String mergeNavByKP(String filename)
	{
		Vector BathyData = new Vector();
		
		String line;
		String bits[];
		double kp, e, n, dcc;
		double lastKP=-9000;
		int merged = 0;
		int linesRead = 0;
		
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(filename));
			line = br.readLine();
			while (line != null)
			{
				try
				{
					bits = line.split(",");
					Double d = new Double(bits[0]);
					kp = d;
					d = new Double(bits[1]);
					e = d;
					d = new Double(bits[2]);
					n = d;
					d = new Double(bits[3]);
					dcc = d;
		
					BathyData.addElement(kp);
					BathyData.addElement(e);
					BathyData.addElement(n);
					BathyData.addElement(dcc);
					// The search below relies on ascending KPs to stop after the match window, so
					// any out-of-order row abandons the whole merge.
					if (lastKP > kp)
					{
						return "data not in ascending KP order, abort.";
					}
					lastKP = kp;
					++linesRead;
				}
				catch (Exception e1)
				{
				}
				line = br.readLine();
			}
			br.close();
			br = null;
		}
		catch (Exception e2)
		{
			BathyData.clear();
			BathyData = null;
			return "Error reading file after " + linesRead + " lines";
		}
		if (linesRead == 0)
		{
			return "No good values found in file.";
		}
		
		for (int lp=0;lp<events.size();++lp)
		{
			int posn = 0;
			int bestMatch = -1;
			float KPdiff;
			float bestDiff = 999999;
			do
			{
				KPdiff = Math.abs(((Double)BathyData.elementAt(posn)).floatValue() - item(lp).kp);
				if (KPdiff < 0.005) // KPs match digitally
				{
					if (KPdiff < bestDiff)
					{
						bestDiff = KPdiff;
						bestMatch = posn;
					}
				}
				posn = posn + 4;
			} while ((bestMatch == -1 || !(KPdiff>0.01))&&(posn < BathyData.size()));
			
			if (bestMatch != -1)
			{
				double kp1 = ((Double)BathyData.elementAt(bestMatch));
				// Each row holds four values, so the row after the match starts four elements on.
				int bestMatch2 = bestMatch+4;
				boolean doChop = true;
				if (bestMatch2 < 0)
				{
					doChop = false;
				}
				else if (bestMatch2+3 > BathyData.size())
				{
					doChop = false;
				}
				else if (kp1 - item(lp).kp < 0.0005)
				{
					doChop = false;
				}
				if (doChop)
				{
					double e1 = ((Double)BathyData.elementAt(bestMatch+1));
					double n1 = ((Double)BathyData.elementAt(bestMatch+2));
					double dcc1 = ((Double)BathyData.elementAt(bestMatch+3)).floatValue();
					double kp2 = ((Double)BathyData.elementAt(bestMatch2));
					double e2 = ((Double)BathyData.elementAt(bestMatch2+1));
					double n2 = ((Double)BathyData.elementAt(bestMatch2+2));
					double dcc2 = ((Double)BathyData.elementAt(bestMatch2+3)).floatValue();
					// The fraction of the way from kp1 to kp2, e.g. kp1 1.000, kp2 1.010, event
					// 1.004 gives 0.4, so e = e1 + 0.4*(e2-e1).
					double ratio = (item(lp).kp - kp1)/(kp2 - kp1);
					double de = e2 - e1;
					double dn = n2 - n1;
					double ddcc = dcc2 - dcc1;
					item(lp).e = e1 + (de * ratio);
					item(lp).n = n1 + (dn * ratio);
					item(lp).dcc = (float)(dcc1 + (ddcc * ratio));
				}
				else // if not, just snap to nearest point
				{
					item(lp).e = ((Double)BathyData.elementAt(bestMatch+1));
					item(lp).n = ((Double)BathyData.elementAt(bestMatch+2));
					item(lp).dcc = ((Double)BathyData.elementAt(bestMatch+3)).floatValue();
				}
				++merged;
			}
		}
		BathyData.clear();
		BathyData = null;
		
		if (merged > 0)
		{
			unsavedChanges = true;
		}
		return "Merged for " + merged + " out of " + events.size() + " events.";
	}
	
	public String mergeCP(int mergeType, String filename)
	{
		Vector CPdata = new Vector();
		
		String line;
		String bits[];
		float kp, cp;
		int merged = 0;
		int cpLinesRead = 0;
		
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(filename));
			line = br.readLine();
			while (line != null)
			{
				try
				{
					// Columns 0 and 1 hold KP and CP, stored as flat pairs.
					bits = line.split(",");
					Float f = new Float(bits[0]);
					kp = f;
					f = new Float(bits[1]);
					cp = f;
					CPdata.addElement(kp);
					CPdata.addElement(cp);
					++cpLinesRead;
				}
				catch (Exception e)
				{
				}
				line = br.readLine();
			}
			br.close();
			br = null;
		}
		catch (Exception e)
		{
			CPdata.clear();
			CPdata = null;
			return "Error reading CP file after " + cpLinesRead + " lines";
		}
		if (cpLinesRead == 0)
		{
			return "No good values found in CP file.";
		}
		
		for (int lp=0;lp<events.size();++lp)
		{
			int posn = 0;
			int bestMatch = -1;
			float KPdiff;
			float bestDiff = 999999;
			do
			{
				KPdiff = Math.abs(((Float)CPdata.elementAt(posn)) - item(lp).kp);
				if (KPdiff < 0.005)
				{
					if (KPdiff < bestDiff)
					{
						bestDiff = KPdiff;
						bestMatch = posn;
					}
				}
				posn = posn + 2;
			} while ((bestMatch == -1 || !(KPdiff>0.005))&&(posn < CPdata.size()));
			
			if (bestMatch != -1)
			{
				// CP is stored as a magnitude, and the min and max are only ever widened.
				float cpVal = Math.abs(((Float)CPdata.elementAt(bestMatch+1)).floatValue());
				if (cpVal < minCP)
				{
					minCP = cpVal;
				}
				if (cpVal > maxCP)
				{
					maxCP = cpVal;
				}
				// mergeType 0 fills the continuous CP, and any other value fills the contact CP.
				if (mergeType == 0)
				{
					item(lp).cpContinuous = cpVal;
				}
				else
				{
					item(lp).cpContact = cpVal;
				}
				++merged;
			}
		}
		CPdata.clear();
		CPdata = null;
		
		if (merged > 0)
		{
			unsavedChanges = true;
		}
		return "CP merged for " + merged + " out of " + events.size() + " events.";
	}
	
}
