import data.KPfile;
import data.anomList;
import data.anomaly;
import data.dataSheet;
import data.dsList;
import data.event;
import data.eventList;
import data.googleMap;
import data.kpSegment;
import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.text.NumberFormat;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Map panel that draws event files, KP route lines, anomaly codes and structure outlines, and
 * opens the structure, multibeam and profile viewers for the snapped event.
 */
public class visualiser extends JPanel implements ActionListener, AdjustmentListener,
								  MouseMotionListener, MouseListener, MouseWheelListener
{
	private String                      asset;
	private Vector<eventList>           events;
	private Vector<KPfile>              kpfiles;
	private boolean              	    showClosedAnoms = true;
	private boolean             	    darkColours = false;
	private boolean                     editable = false;
	private boolean                     ready = false;
	private boolean             	    brothersDetected = false;
	private String                      mbeamTable1, mbeamTable2;
	private Vector<anomList>            anomDBs;
	private double                      navZoom = 0.05;
	private int                         xsize = 900, ysize = 900;
	/**
	 * Both are -1 until an event is snapped; the viewer launchers then fall back to event 0 of
	 * file 0.
	 */
	private int                         snappedSet = -1, snappedEvt = -1;
	/**
	 * Stays -1 until detectBrotherApplets has run once.
	 */
	private int                         numBrothers = -1;
	private visualiser                  brothers[] = new visualiser[40];
	private int                         gridSize = 100;
	private Frame                       parentFrame;
	private dsList                      dshList;
	private googleMap		    GoogleMap = null;
	private boolean			    simple=false;


	private void plotEventfiles(Graphics g, double labelInterval)
	{
		String last_anom="";
		Color normalColor=null;
		int xlim = xsize + 200;
		int ylim = ysize + 200;
		double kpgap = 0.1;
		FontMetrics fm = getFontMetrics(g.getFont());
		NumberFormat form = NumberFormat.getInstance();

		form.setMinimumFractionDigits(3);
		form.setMaximumFractionDigits(3);


		// Colours cycle every seven files, so the eighth file reuses the first file's colour.
		for (int lp=0; lp<events.size(); lp++)
		{
			double lastLabel = 100000000;
			eventList el = evtSet(lp);
			if (simple)
			{
				switch (lp%7)
				{
					case 0: normalColor=java.awt.Color.cyan; break;
					case 1: normalColor=java.awt.Color.yellow; break;
					case 2: normalColor=java.awt.Color.orange; break;
					case 3: normalColor=java.awt.Color.lightGray; break;
					case 4: normalColor=java.awt.Color.green; break;
					case 5: normalColor=java.awt.Color.pink; break;
					case 6: normalColor=java.awt.Color.magenta; break;
				}
			}
			else if (darkColours==false)
			{
			switch (lp%7)
			{
				case 0: normalColor=java.awt.Color.green; break;
				case 1: normalColor=java.awt.Color.cyan; break;
				case 2: normalColor=java.awt.Color.orange; break;
				case 3: normalColor=java.awt.Color.lightGray; break;
				case 4: normalColor=java.awt.Color.yellow; break;
				case 5: normalColor=java.awt.Color.pink; break;
				case 6: normalColor=java.awt.Color.magenta; break;
			}
			}
			else
			{
				switch (lp%7)
				{
					case 0: normalColor=java.awt.Color.black; break;
					case 1: normalColor=java.awt.Color.blue; break;
					case 2: normalColor=new Color(0,160,0); break;
					case 3: normalColor=java.awt.Color.darkGray; break;
					case 4: normalColor=java.awt.Color.red; break;
					case 5: normalColor=java.awt.Color.pink; break;
					case 6: normalColor=java.awt.Color.magenta; break;
				}
			}
			if (el.getFileType() == eventList.ftype.Shapefile)
			{
				g.setColor(normalColor);
				// The filename legend appears only for 2 to 10 files, stacked upward 12 pixels per
				// file from ysize-16.
				if ((events.size()>1)&&(events.size()<11)) g.drawString(el.getFilename(),5,ysize-16-(lp*12));
				int last_x = getXpix(el.item(0).e);
				int last_y = getYpix(el.item(0).n);
				boolean breakpt=false;
				for (int f=0; f<el.events.size(); f++)
				{
					event ev = el.item(f);
					int x = getXpix(ev.e);
					int y = getYpix(ev.n);
					// Off-screen points are not drawn, but last_x and last_y still advance so the
					// next visible segment starts from the true previous point.
					if ((x>-200) && (y>-200) && (x<xlim) && (y<ylim))
					{
						switch (ev.join)
						{
							case normal: if (breakpt==false) g.drawLine(last_x,last_y,x,y);
								     breakpt=false;
								     break;
							case cross:  g.drawLine(x-6,y-6,x+6,y+6);
								     g.drawLine(x-6,y+6,x+6,y-6);
							case disjoin: // fall through to..
							// A breaking or disjoin point stops the next normal point from joining
							// it, which leaves a gap in the line.
							case breaking: breakpt = true;
								     break;
							case joining: break;
						}
					}
					last_x = x; last_y = y;
				}

			}
			else
			{
				boolean structFile =  (el.getType().endsWith("str"));
				// A KP span under 0.1 is plotted like a structure file: point markers, joined only
				// over very short distances.
				if ((el.maxKP - el.minKP)<0.1) structFile=true;
				boolean landFall = el.getType().endsWith("lfs");
				g.setColor(normalColor);
				if ((events.size()>1)&&(events.size()<11)) g.drawString(el.getFilename(),5,ysize-16-(lp*12));
				for (int f=0; f<el.events.size(); f++)
				{
					event ev = el.item(f);
					int x = getXpix(ev.e);
					int y = getYpix(ev.n);
					if ((x>-600) && (y>-600) && (x<xlim) && (y<ylim))
					{
					if ((navZoom>1) || structFile) g.drawRect(x-1,y-1,2,2);

					// On the last event item(f+1) returns null, so the event pairs with itself and
					// draws a zero-length line.
					event next_event = el.item(f+1);
					if (next_event==null) next_event=el.item(f);

					if (landFall)
					{
						double distsq = Math.pow((ev.e-next_event.e),2)+Math.pow((ev.n-next_event.n),2);
						// Landfall points are joined only when under about 547.7 units apart
						// (300000 squared).
						if (distsq<300000) g.drawLine(x,y,getXpix(next_event.e),getYpix(next_event.n));
					}
					else if (structFile==false)
					{
						// Route points are joined only when their KPs differ by less than kpgap,
						// so a KP jump leaves a gap.
						if (Math.abs(ev.kp-next_event.kp) < kpgap)
							g.drawLine(x,y,getXpix(next_event.e),getYpix(next_event.n));
					}
					else
					{
						double distsq = Math.pow((ev.e-next_event.e),2)+Math.pow((ev.n-next_event.n),2);
						// Structure points are joined only when under 5 units apart (25 squared).
						if (distsq < 25) g.drawLine(x,y,getXpix(next_event.e),getYpix(next_event.n));
					}

					if (ev.code.isVideo())
					{
						Color tmpc = g.getColor();
						if (ev.code.shortName().equals("Clip start"))
						{
							g.setColor(Color.green);
							g.drawOval(x-5,y-5,11,11);
							g.drawOval(x-6,y-6,13,13);
						}
						else if (ev.code.shortName().equals("Clip end"))
						{
							g.setColor(Color.red);
							g.drawOval(x-5,y-5,11,11);
							g.drawOval(x-6,y-6,13,13);
						}
						g.setColor(tmpc);
					}
					boolean hasLabel=false;
					if (ev.comments.length()>1)
					{
						if (ev.comments.startsWith("LABEL:"))
						{
							hasLabel=true;
							int yy = y+5;
							if (ev.isAnomaly())
							{
								boolean show=true;
								if (showClosedAnoms==false) show = isOpenAnomaly(el,ev);
								// Moves the label down 8 pixels so it clears the red anomaly code
								// drawn at y.
								if (show) yy += 8;
							}
							try
							{
							if (ev.comments.contains("^"))
							{
								String lines[] = ev.comments.substring(6).trim().split("\\^");
								int fontHeight = fm.getHeight();
								// Centres the block of lines on y. For example, with 3 lines and a
								// 12-pixel font, hOffset is 12 and the baselines fall at y-7, y+5
								// and y+17.
								int hOffset = (fontHeight*(lines.length-1))/2;
								for (int lp2=0; lp2<lines.length; lp2++)
								{
									String labelStr = lines[lp2].replace("^","");
									g.drawString(labelStr,x-(fm.stringWidth(labelStr)/2),y+5+(fontHeight*lp2)-hOffset);
								}
							}
							else
								g.drawString(ev.comments.substring(6).trim(),x+2,yy);
							}
							catch (Exception ex) {}
						}
						else if (ev.comments.startsWith("DATASHEET:"))
						{
							hasLabel=true;
							String name=null;
							Double heading=0.0, dimX=0.0, dimY=0.0, radius=-1.0;
							// Fields are split on "; " and lower-cased. Each substring call skips
							// the key name and its one-character separator.
							String parts[] = ev.comments.substring(11).trim().toLowerCase().split("; ");
							for (int part=0; part<parts.length; part++)
							{
								if (parts[part].contains("dsh")) continue;
								else if (parts[part].contains("hdg")) heading = new Double(parts[part].substring(4));
								else if (parts[part].contains("dimx")) dimX = new Double(parts[part].substring(5));
								else if (parts[part].contains("dimy")) dimY=new Double(parts[part].substring(5));
								else if (parts[part].contains("radius")) radius=new Double(parts[part].substring(7));
								else if (parts[part].contains("name")) name=parts[part].substring(5);
							}
							plotStructureOutline(g,x,y,name,dimX,dimY,radius,heading);
							g.setColor(normalColor);
						}
						else if ((ev.comments.startsWith("PROT_STRUCT:")) ||
							 (ev.comments.startsWith("3D_STRUCTURE:")))
						{
							hasLabel=true;
							String name=null;
							Double heading=0.0, dimX=0.0, dimY=0.0, radius=0.0;
							// Keys here are case-sensitive, and fields are split on ';' and
							// trimmed.
							String parts[] = ev.comments.substring(13).trim().split(";");
							for (int part=0; part<parts.length; part++)
							{
								parts[part]=parts[part].trim();
								if (parts[part].contains("HDG")) heading = new Double(parts[part].substring(4));
								else if (parts[part].contains("dimX")) dimX = new Double(parts[part].substring(5));
								else if (parts[part].contains("dimY")) dimY=new Double(parts[part].substring(5));
								else if (parts[part].contains("radius")) radius=new Double(parts[part].substring(7));
								else if (parts[part].contains("NAME")) name=parts[part].substring(5);
							}
							// Dimensions are doubled before plotting, unlike DATASHEET entries.
							plotStructureOutline(g,x,y,name,dimX*2,dimY*2,radius,heading);
							g.setColor(normalColor);
						}
					}

					// lastLabel starts far from any KP, so the first event always passes. After
					// that a KP label needs labelInterval of KP travel, and a point with its own
					// label still resets the count.
					if (Math.abs(ev.kp-lastLabel)>=labelInterval)
					{
						lastLabel = ev.kp;
						Color tmpcolor = g.getColor();
						if ((hasLabel==false) && (ev.kp>0))
						{
							g.setColor(normalColor);
							g.drawString(form.format(ev.kp),x,y);
							g.setColor(tmpcolor);
						}
					}

                                      // does it have an anomaly code?
					if (ev.isAnomaly())
					{
						// Repeats of the same anomaly code on consecutive events are printed once,
						// unless zoomed past navZoom 1.
						if ((ev.anomaly.equals(last_anom)==false)||(navZoom>1))
						{
							boolean show=true;
							if (showClosedAnoms==false)
								show = isOpenAnomaly(el,ev);
							if (show)
							{
								Color tmpcolor = g.getColor();
								g.setColor(Color.RED);
								g.drawString(ev.anomaly,x,y);
								g.setColor(tmpcolor);
							}
						}
						// Updated even when the anomaly is hidden, so a hidden run still
						// suppresses repeats.
						last_anom = ev.anomaly;
					}
					}
				}
			}
		}
	}

	
	private void plotStructureOutline(Graphics g, int x, int y,
		String name, double dimX, double dimY, double radius, double heading)
	{
		g.setColor(Color.orange);
		// A positive radius draws a circle. Otherwise a heading-rotated rectangle is drawn from
		// the two dimensions.
		if (radius>0) // just a circle
		{
			radius*=navZoom;
			g.drawOval(x-(int)radius,y-(int)radius,
			(int)(radius*2.0),(int)(radius*2.0));
		}
		else
		{
				// The half-extent is dim*navZoom*0.25. For example, dimX 40 at navZoom 0.05 gives
				// 0.5 pixels.
				dimX *= navZoom * 0.25;
				dimY *= navZoom * 0.25;
				heading *= 0.017453292519943295; // degrees to radians
				// (x1,y1) and (x2,y2) are the corners (dimX,dimY) and (-dimX,dimY) rotated by
				// heading. Their negatives give the other two corners, and the four lines close
				// the outline.
				int x1 = (int)((dimX*Math.cos(heading))-(dimY*Math.sin(heading)));
				int y1 = (int)((dimY*Math.cos(heading))+(dimX*Math.sin(heading)));
				int x2 = (int)(((-dimX)*Math.cos(heading))-(dimY*Math.sin(heading)));
				int y2 = (int)((dimY*Math.cos(heading))+((-dimX)*Math.sin(heading)));
				g.drawLine(x-x1,y-y1,x-x2,y-y2);
				g.drawLine(x-x1,y-y1,x+x2,y+y2);
				g.drawLine(x-x2,y-y2,x+x1,y+y1);
				g.drawLine(x+x1,y+y1,x+x2,y+y2);
		}
		if (name!=null)
		{
			FontMetrics fm = getFontMetrics(g.getFont());
			if (name.contains("^"))
			{
				String lines[] = name.split("\\^");
				int fontHeight = fm.getHeight();
				int hOffset = (fontHeight*(lines.length-1))/2;
				for (int lp=0; lp<lines.length; lp++)
				{
					String labelStr = lines[lp].replace("^","");
					g.drawString(labelStr,x-(fm.stringWidth(labelStr)/2),y+5+(fontHeight*lp)-hOffset);
				}				
			}
			else
			{
				int strWidth = fm.stringWidth(name);
				g.drawString(name,x-(int)(strWidth/2.0),y+5);
			}
		}
	}


	private void plotKPfiles(Graphics g, Color kpzColour, double labelInterval)
	{
		// Shared across all KP files, so label spacing carries over from one file to the next.
		double lastLabel = 100000000;
		int last_x, last_y;
		int xlim = xsize + 600, ylim = ysize + 600;
                NumberFormat form = NumberFormat.getInstance();
 		form.setMinimumFractionDigits(3);
		form.setMaximumFractionDigits(3);

		for (int k=0; k<kpfiles.size(); k++)
		{
			KPfile kpl = kpSet(k);
			if ((kpl!=null)&&(kpl.size()>0))
			{
				last_x = getXpix(kpl.item(0).e);
				last_y = getYpix(kpl.item(0).n);
				g.setColor(kpzColour);
				// Starts at 1 because item 0 only seeds the first segment's start point.
				for (int lp=1; lp<kpl.size(); lp++)
				{
					kpSegment kpSeg = kpl.item(lp);
					int x = getXpix(kpSeg.e);
		                        int y = getYpix(kpSeg.n);
					if ((x>-600) && (y>-600) && (x<xlim) && (y<ylim))
					{
					g.drawLine(last_x,last_y,x,y);
					if (Math.abs(kpSeg.kp-lastLabel)>=labelInterval)
					{
						g.drawString(form.format(kpSeg.kp),x+2,y+2);
						lastLabel = kpSeg.kp;
					}
					}
					last_x = x; last_y = y;
				}
			}
		}
	}


	private boolean isOpenAnomaly(eventList el, event evt)
	{

		// With no matching database, no matching anomaly, or an empty status, the anomaly counts
		// as open and is shown.
		anomList anoms = findAnoms(el.getType(),el.getYear());
		if (anoms==null) return true;
		anomaly anom = anoms.findAnom(el.getIdentifier(),evt.anomaly);
		if (anom==null) return true;
		if (anom.status==null) return true;
		if (anom.status.equals("")) return true;
		// Fragment matching catches both capitalised and lower-case forms of the status words.
		if ((anom.status.contains("lose")) || (anom.status.contains("ccept"))) return false;
		return true;
	}


	private anomList findAnoms(String type, int year)
	{
		for (int lp=0; lp<anomDBs.size(); lp++)
		{
			anomList anl = anomDBs.get(lp);
			// Returns the first database whose type and year both match.
			if (type.equals(anl.getType()))
				if (year == anl.getYear()) return anl;
		}
		return null;

	}


	private void callStructureViewer()
	{
		if (evtSet(0)==null) return; // no files loaded
		if (snappedEvt==-1)
		{
			snappedEvt=0; snappedSet=0; //default to the very first event in the first file...
		}
		event evt = evtSet(snappedSet).item(snappedEvt);
		if (evt.comments.startsWith("DATASHEET:")==false)
		{
			JOptionPane.showMessageDialog(this,
						      "This event does not have a reference to a structure.","DataVerse", JOptionPane.ERROR_MESSAGE);
			parentFrame.setVisible(false); parentFrame.setVisible(true);
		}
		else
		{
			String dshName="";
			// Used when no dsh field is present.
			Integer year = 2018;
			String parts[] = evt.comments.substring(11).trim().split("; ");
			for (int part=0; part<parts.length; part++)
			{
				if (parts[part].contains("dsh"))
				{
					dshName=parts[part];
					int posn = dshName.indexOf(".dsh");
					// The two digits before ".dsh" give the year. For example, "xyz19.dsh" gives
					// 2019.
					year = new Integer(dshName.substring(posn-2,posn)).intValue()+2000;
				}
			}
			dshList.addYear(year);
			dataSheet dsh = dshList.getDatasheet(dshName);
			if (dsh==null)
			{
				JOptionPane.showMessageDialog(this,
						      "Datasheet "+dshName+" not found.","DataVerse", JOptionPane.ERROR_MESSAGE);
			}
			else
			{
				if (dsh.is3DScreen())
				{
					structs3d str3D = new structs3d(asset,dsh);
					str3D.setVisible(true);
				}
				else
				{
					structureContainer dsw = new structureContainer(
						asset,dsh.getYear(),dshName,dsh.longname);
					dsw.setVisible(true);
				}
			}
		}
	}


	private void callMbeamviewer()
	{
		if (mbeamTable1 == null)
		{
			JOptionPane.showMessageDialog(this,"Multibeam table not set, select one from main screen.","DataVerse", JOptionPane.ERROR_MESSAGE);
			parentFrame.setVisible(false); parentFrame.setVisible(true);
			return;
		}
		// A .tif table is refused with the same message as an unset table.
		if (mbeamTable1.toLowerCase().contains(".tif"))
		{
			JOptionPane.showMessageDialog(this,"Multibeam table not set, select one from main screen.","DataVerse", JOptionPane.ERROR_MESSAGE);
			parentFrame.setVisible(false); parentFrame.setVisible(true);
			return;
		}

		if (evtSet(0)==null)
		{
			JOptionPane.showMessageDialog(this,"Please click an event to give centre position.","DataVerse", JOptionPane.ERROR_MESSAGE);
			parentFrame.setVisible(false); parentFrame.setVisible(true);
			return;
		}

		if (snappedEvt==-1)
		{
			snappedEvt=0; snappedSet=0; //default to the very first event in the first file...
		}

		String gridStr = JOptionPane.showInputDialog(this,"Size of viewing square (i.e. 40x40m)",gridSize);
		// Cancel leaves gridSize unchanged. A non-numeric entry is rejected below and also leaves
		// it unchanged.
		if (gridStr==null) return;
		try
		{
			Integer i = new Integer(gridStr);
			gridSize = i.intValue();
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(this,"Invalid number entered.","DataVerse", JOptionPane.ERROR_MESSAGE);
			parentFrame.setVisible(false); parentFrame.setVisible(true);
			return;
		}

		// The entered size persists in gridSize even when it is refused here.
		if (gridSize>60000)
		{
			JOptionPane.showMessageDialog(this,"Largest view is 60000 x 60000m.","DataVerse", JOptionPane.ERROR_MESSAGE);
			return;
		}

		double e = evtSet(snappedSet).item(snappedEvt).e;
		double n = evtSet(snappedSet).item(snappedEvt).n;
		multiBeamViewer mbv = new multiBeamViewer
			(asset,mbeamTable1,mbeamTable2,e,n,gridSize,events,editable,GoogleMap);
		mbv.setVisible(true);
	}


	private void callXPviewer()
	{
		if (evtSet(0)==null) return; // no files loaded
		if (snappedEvt==-1)
		{
			snappedEvt=0; snappedSet=0; //default to the very first event in the first file...
		}
		// Profile data exists only for file types containing "dat".
		if (evtSet(snappedSet).getType().contains("dat")==false)
		{
			JOptionPane.showMessageDialog(this,"Not an ROV survey, no profile data.","DataVerse", JOptionPane.ERROR_MESSAGE);
			parentFrame.setVisible(false); parentFrame.setVisible(true);
		}
		else
		{
			String identifier = evtSet(snappedSet).getIdentifier();
			// Sitras files are looked up by filename instead of identifier.
			if (evtSet(snappedSet).getFileType() == eventList.ftype.Sitras)
				identifier = evtSet(snappedSet).getFilename();
			xpViewer xpv = new xpViewer(asset,evtSet(snappedSet).getYear(),
					identifier, evtSet(snappedSet).item(snappedEvt).kp,
					evtSet(snappedSet).item(snappedEvt).dateTime);
			xpv.setLocationRelativeTo(null);
			xpv.setVisible(true);
			xpv.loadXPs(false);
		}
	}


	public void detectBrotherApplets()
	{
		// Runs once, and only after ready is set. Later sibling changes are not picked up.
		if ((brothersDetected==false) && ready)
		{
			// collect the other visualiser panels sharing this parent
			Component[] mySiblings = getParent().getComponents();
			numBrothers=0;
			for (int i=0; i<mySiblings.length; i++)
			{
				Component tmp = mySiblings[i];
				if ((tmp instanceof visualiser) && (tmp!=this))
					brothers[numBrothers++] = (visualiser)tmp;
			}
			brothersDetected=true;
		}
	}


	/**
	 * Returns the index of the first file whose filename matches exactly, or -1.
	 */
	public int findPipeline(String name)
	{
		if (name==null) return -1;
		if (events.size()==0) return -1;
		for (int lp=0; lp<events.size(); lp++)
			if (evtSet(lp).getFilename().equals(name))
				return lp;
		return -1;
	}
}
