import data.OSmap;
import data.event;
import data.eventList;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.text.NumberFormat;
import java.util.Vector;
import javax.swing.JPanel;

	/**
	*	CLASS visualiser
	*	------------------
	*	Description: Panel that displays event data in pipe, nav,
	*		bar and riser views.
	*
	**/

	public class visualiser
									extends JPanel 
									implements ActionListener, AdjustmentListener, MouseMotionListener,
										MouseListener, MouseWheelListener
	{
	
		//
		//		Constants
		//		----------
		private static final Color	seabed = new Color( 105, 68, 10 );
		private static final Color	blueSea = new Color( 128, 144, 242 );
		private static final Color	googleMapBackg = new Color(73,112,94);
		
		//
		//		Variables
		//		----------
		private Vector<eventList>	events;		// Event Info from file

		/**
		 * These pick the colours of the E/N readout box. With both false the sea texture is used.
		 */
		private boolean				OSmapMode = false,
									GoogleMapMode = false;

		/**
		 * A value of -1 means no drag is in progress. The anchor is taken on the first drag event
		 * and applied to the offsets only on release, so the view does not move while dragging.
		 */
		private double				dragE=-1, dragN=-1, dragKP=-1, dragDepth=-1, dragSpeed=-1,
		
									psZoom=2,               		// Zoom (pix per metre)
									speedZoom=0.05,               	// Zoom (pix per metre)
									speedYZoom=0.05,               	// Zoom (pix per metre per second)
									speedHeightZoom=0.05,           // Zoom (pix per metre)
									barZoom=2,						// Zoom (pix per metre)
									
									navXoff=0, navYoff=0, speedXoff=0,			// Start E,N & Kp coordinates
									psXoff=0, barXoff=0,
									riserYoffset=0,			// Start height for riser display

									MaxHeartRate = 200,		// Maximum for plotting on scale
									MaxCadence = 120;		// Maximum for plotting on scale

		private int					xsize=900, 
									ysize=900, 
									speedXsize=900, 
									speedYsize=60, 
									snappedSet=-1,
									snappedEvt=-1,
									mouseButton=0;

		private	JPanel				canvas;
		/**
		 * Shared by all instances. When it is null, plain blueSea is drawn instead.
		 */
		private static BufferedImage		texture;

		private boolean				simple = false;

		private JPanel				speedPanel;				// Where speeds are plotted against KP

		private JPanel				speedCanvas;			// Panel for drawing speed info in
		
		private spdMode				speedMode = spdMode.ALL;

		private dMode				displayMode = dMode.NAV;

		private enum dMode
		{
			PIPE,
			NAV,
			BAR,
			RISER
		}
	
		private enum spdMode
		{
			NONE,
			SPEED,
			HEIGHT,
			HEART,
			CADENCE,
			ALL
		}

		public void mouseDragged(MouseEvent evt)
		{
			if (mouseButton!=1)	return;

			int						x = evt.getX();
			int						y = evt.getY();

			switch(displayMode)
			{
				case PIPE :
				{
					if (dragKP==-1)
						dragKP = getKP(x);
				}	break;

				case NAV :
				{
					if (speedPanel.isVisible() && y <= speedPanel.getHeight())	// Don't over-ride drag when moving
					{															// time cursor
						if (speedPanel.isVisible() && y < speedPanel.getHeight())
						{
							if (dragSpeed==-1)
								dragSpeed = getSpeedKP(x);
						}
					}
					else
					{
						if (dragE==-1)
						{
							dragE = getEasting(x);
							dragN = getNorthing(y);
						}
					}
				}	break;		

				case BAR :
				{
					if (dragKP==-1)
						dragKP = getKP(x);
				}	break;		

				case RISER :
				{
					if (dragDepth==-1)
						dragDepth = getDepth(y);
				}	break;		
			}
		}
		
		
				
		/**
		 * Only a left button release acts. A finished drag returns before any selection, so a drag
		 * never also picks a point. mouseButton is cleared on every path.
		 */
		public void mouseReleased(MouseEvent evt)			
		{
			// Starts huge so the first candidate always wins. Units differ per view: squared map
			// units for NAV, pixels elsewhere.
			double					best_dist = 1e40, dist;
			int						x = evt.getX(),
									y = evt.getY();
			
			if (mouseButton==1)
			{
				mouseButton = 0;
				event					ev;
				
				switch (displayMode)
				{
					case PIPE :					// Left mouse button 'down' and 'up'
					{	
						if (dragKP != -1)
						{
							// Both KPs are measured with the old offset, so the difference is the
							// dragged distance in metres. Dragging right 200 pixels at psZoom 2
							// lowers psXoff by 100, so the content follows the mouse.
							psXoff += (dragKP - getKP(x));
							dragKP = -1;

							tellBrothersKP_Zoom();
							setScrollbars();

							repaint();
							return;
						}
	
						// With nothing selected yet, the first set is searched.
						if (snappedSet==-1)	
							snappedSet = 0;
							
						// A click below the drawing area, or with no set, leaves nothing selected.
						snappedEvt = -1;

						eventList				el = evtSet(snappedSet);			
					
						// Find which event point the user clicked on....
						if (el != null && y < ysize)
							for (int evlp=0; evlp<el.events.size(); evlp++)
							{
								// Event KPs are in kilometres but the pixel mapping works in
								// metres.
								dist = Math.abs(x - getPix(el.item(evlp).kp*1000));
								if (dist < best_dist && isEnabled(el.item(evlp).code))
								{
									best_dist = dist;
									snappedEvt = evlp;
								}
							}
					}	break;
				
				
				
				
					case NAV :					// Left mouse button 'down' and 'up'
					{
						if (!speedPanel.isVisible() || y > speedPanel.getHeight())	// Don't over-ride drag when moving
						{															// time cursor
							// Finish the dragging of the map display (if being done)
							if (dragE != -1)
							{
								navXoff -= (dragE - getEasting(x));
								navYoff -= (dragN - getNorthing(y));
								dragN = -1;
								dragE = -1;
								
								stopGoogleMapThread();
								
								repaint();
								return;
							}		
							
							// Find which event point the user clicked on....
												
							if (y < ysize || speedPanel.isVisible() && y < ysize+speedPanel.getHeight())
							{		// Don't include clicks on 'speed' panel
								
								double				dx, dy, mE, mN;
								
								mE = getEasting(x);
								mN = getNorthing(y);
								
								for (int lp=0; lp<events.size(); lp++)
									{
									eventList				el = evtSet(lp);			
									for (int evlp=0; evlp<el.events.size(); evlp++)
									{
										ev = el.item(evlp);
										// Squared distance is enough for finding the minimum, so
										// no square root is taken.
										dist = (mE - ev.e)*(mE - ev.e) + (mN - ev.n)*(mN - ev.n);
										if (dist < best_dist)
										{
											best_dist = dist;
											snappedSet = lp;
											snappedEvt = evlp;
										}
									}
									}
									
									if (snappedEvt != -1)
									{
										dx = Math.abs(getXpix(mE) - getXpix(evtSet(snappedSet).item(snappedEvt).e));
										dy = Math.abs(getXpix(mE) - getXpix(evtSet(snappedSet).item(snappedEvt).e));
									// The nearest point is dropped if it is more than 40 pixels
									// away on screen.
									if (dx>40 || dy>40)
										snappedEvt = -1;
									else
										if (speedPanel.isVisible())
										{
											int					nx = getSpeedKPpix(1000*evtSet(snappedSet).item(snappedEvt).kp);
											if (nx < 5 || nx > speedXsize)
												speedXoff = -(int)(1000*evtSet(snappedSet).item(snappedEvt).kp - 0.5*speedXsize/speedZoom);
										}
									}
									
							}
						}	// End of mouse click within nav display
						
						
						
						
						// Now see whether any points in the speed display have been
						// selected, and if so broadcast such to all other windows....
						
						if (speedPanel.isVisible() && y < speedPanel.getHeight())
						{
							// Finish the dragging of the speed display (if being done)
							if (dragSpeed != -1)
							{
								// getSpeedKP returns kilometres while speedXoff is in metres,
								// hence the 1000. The minus sign matches getSpeedKP subtracting
								// speedXoff, so the trace follows the mouse.
								speedXoff -= 1000*(dragSpeed - getSpeedKP(x));
								dragSpeed = -1;
								repaint();
								return;
							}					
						
							float				kp = (float)getSpeedKP(x);
							
							if (snappedSet==-1)	
									snappedSet = 0;
							
							eventList				el = evtSet(snappedSet);			
						
							// Find which event point the user clicked on....
							for (int evlp=0; evlp<el.events.size(); evlp++)
							{
								// The nearest enabled point in the current set is chosen however
								// far away it is. Its index is then handed to setSnappedPt.
								dist = Math.abs(kp - el.item(evlp).kp);
								if (dist < best_dist && isEnabled(el.item(evlp).code))
								{
									best_dist = dist;
									snappedEvt = evlp;
								}
							}
							
							if (snappedEvt != -1)
							{
								setSnappedPt(snappedSet, snappedEvt, true);
								return;
							}
						}	
					}	break;




				
					case BAR :				// Left mouse button 'down' and 'up'
					{	
						if (dragKP != -1)
						{
							barXoff += (dragKP - getKP(x));
							dragKP = -1;
							setScrollbars();
							repaint();
							return;
						}
	
						// Each event file gets a 56 pixel row. Clicks below the last row return
						// without a repaint.
						int					row = y/56;	// One row of 56 pixels per event file
						
						if (row > events.size()-1)
							return;
							
						eventList				el = evtSet(row);
						
						// Find which event point the user clicked on....
						if (el != null)
							for (int evlp=0; evlp<el.events.size(); evlp++)
							{
								dist = Math.abs(x - getPix(el.item(evlp).kp*1000));
								// A point is taken only within 12 pixels. Otherwise the previous
								// selection stays, because snappedEvt is not cleared here.
								if (dist < best_dist && 
										isEnabled(el.item(evlp).code) && dist < 12)
								{
									best_dist = dist;
									snappedEvt = evlp;
									snappedSet = row;
								}
							}					
					}	break;
				
				
					case RISER :				// Left mouse button 'down' and 'up'
					{	
						if (dragDepth != -1)
						{
							riserYoffset -= (dragDepth - getDepth(y));
							dragDepth = -1;
							setScrollbars();
							repaint();
							return;
						}
	
						int					row = -1;	// Riser nearest to the click
						for (int set=0; set<events.size(); set++)
						{
							// The first riser within 40 pixels wins, not the nearest one.
							if (Math.abs(x - getRiserX(set)) < 40)
							{
								row = set;
								break;
							}
						}
						
						if (row >= 0)
						{
							eventList				el = evtSet(row);
							
							// Find which event point the user clicked on....
							for (int evlp=0; evlp<el.events.size(); evlp++)
							{
								dist = Math.abs(y - getDepthPix(el.item(evlp).bathy));
								// Points more than 20 pixels from the click depth are ignored.
								if (dist < best_dist && 
										isEnabled(el.item(evlp).code) && dist < 20)
								{
									best_dist = dist;
									snappedEvt = evlp;
									snappedSet = row;
								}
							}
						}	
					}	break;
				
				}
			
				repaint();
				return;
			}
			
			mouseButton = 0;
		}
		
		
		
	
		public void mouseWheelMoved(MouseWheelEvent e)           		// Middle mouse button 'scroll'
		{
			int						notches = e.getWheelRotation();
									
			boolean					ctrlPressed = false;
					
			// Holding Ctrl swaps the wheel from its default role to the other one.
			if ((e.getModifiers() & e.CTRL_MASK) == e.CTRL_MASK) 
				ctrlPressed = true;
				

			// In simple mode the plain wheel zooms and the modified wheel steps through events,
			// the reverse of normal mode.
			if (!simple)
			{
				if (mouseButton==0 && !ctrlPressed)
				{
					if (notches < 0)
						selectPrevEvent();
					else
						selectNextEvent();
				}
				else
					if (mouseButton==2 || ctrlPressed)
					{
						if (notches > 0)
							zoomOut(e.getY());
						else
							zoomIn(e.getY());
					}
			}
			else
			{
				if (mouseButton==0 && !ctrlPressed)
				{
					if (notches < 0)
						zoomIn(e.getY());
					else
						zoomOut(e.getY());
				}
				else
					if (mouseButton==2 || ctrlPressed)
					{
						if (notches > 0)
							selectPrevEvent();
						else
							selectNextEvent();
					}
			}
		}
		
		
		
		public void mousePressed(MouseEvent e)           		// Mouse button pressed
		{
			// Remembered so that drag, release and wheel handlers know which button is down; 1 is
			// the left button and 2 the middle one.
			mouseButton = e.getButton();
		}
		
		
		
		public void mouseClicked(MouseEvent e)						// Mouse button pressed & released
		{
		}
		
		
		
		public void mouseEntered(MouseEvent e)				// Mouse enters the window
		{
		}
		
		
		
		public void mouseExited(MouseEvent e)				// Mouse leaves the window
		{
		}
		
		
		
		
		
		
		
		public void mouseMoved(MouseEvent e)				// Mouse just moves
		{
			// The readout is drawn straight onto the canvas for speed rather than through repaint,
			// so the next repaint overwrites it. There is nothing to draw while the canvas has no
			// graphics.
			Graphics				g = canvas.getGraphics();
			int						red, green, blue, mod;
			String					str;
			
			if (g==null)	return;
			
			// Fraction digit settings carry over between calls on this formatter, so each readout
			// sets the digits it needs.
			NumberFormat			form = NumberFormat.getInstance();
			form.setMinimumFractionDigits(3);
			
			switch(displayMode)
			{
				case PIPE :
				{
					str = new StringBuilder().append("KP ").append(
													form.format(getKP(e.getX()) / 1000)).toString();
												
					try
					{
						red = seabed.getRed();
						blue = seabed.getBlue();
						green = seabed.getGreen();
						// With ysize 900 this is 50*(450-51)/(450-20) = 46 in integer arithmetic,
						// so the box is seabed lightened by 46 per channel. The catch falls back
						// to plain seabed if a channel goes past 255 or if ysize is 40 or 41,
						// which makes the divisor zero.
						mod = (int)(50 * (ysize/2-51) / (ysize/2-20));
						g.setColor(new Color(red+mod, green+mod, blue+mod));
					}
					catch ( Exception ex )
					{ 
						 g.setColor(seabed);
					}

					// The box is painted first to erase the previous readout.
					g.fillRect(30, ysize-41, 50, 12);
					g.setColor(Color.WHITE);
					g.drawString(str, 10, ysize-30);
				}	break;
			
				case NAV :
				{
					if (!speedPanel.isVisible() || e.getY() > speedPanel.getHeight())	// Don't over-ride drag when moving
					{															// time cursor
						if (OSmapMode)
						{
							g.setColor(OSmap.OSwhite);
							g.fillRect(xsize-89, ysize-39, 79, 26);
							g.setColor(Color.blue);
						}
						else
						if (GoogleMapMode)
						{
							g.setColor(googleMapBackg);
							g.fillRect(xsize-89, ysize-39, 79, 26);
							g.setColor(Color.yellow);
						}
						else
						{
							if (texture!=null)
								g.drawImage(texture, xsize-89, ysize-39, 79, 26, this);
							else
								{ g.setColor(blueSea); g.fillRect(xsize-89, ysize-39, 79, 26); }
							g.setColor(Color.yellow);
						}
			
						form.setMinimumFractionDigits(2);
					
						str = new StringBuilder().append("E ").append(
														form.format(getEasting(e.getX()))).toString();
						g.drawString(str, xsize-100, ysize-28);
			
						str = new StringBuilder().append("N ").append(
														form.format(getNorthing(e.getY()))).toString();
						g.drawString(str, xsize-100, ysize-14);
					}
		
					if (speedPanel.isVisible() && e.getY() < speedPanel.getHeight())
					{					
						g = speedCanvas.getGraphics();
						
						int				hgt = 83;
						if (speedMode==spdMode.HEIGHT) hgt-=28;	// Slightly smaller if only height
						if (speedMode==spdMode.ALL) hgt+=14;	// included (not heart rate etc)
						
						for (int lp=speedYsize-hgt; lp<speedYsize-1; lp++)
						{
							// Shades the background from blueSea, darker towards the bottom of the
							// panel.
							int c=(int)(100.0*lp/speedYsize);
							g.setColor(new Color(128-c,144-c,242-c));
							g.drawLine(speedXsize-60,lp,speedXsize,lp);
						}
			
		
						if (speedMode==spdMode.SPEED)
			
						{							
							g.setColor(Color.yellow);
							form.setMinimumFractionDigits(3);
							
							str = new StringBuilder().append("KP ").append(
															form.format(getSpeedKP(e.getX()))).toString();

							g.drawString(str, speedXsize-60, speedYsize-44);
							
							form.setMinimumFractionDigits(1);
							form.setMaximumFractionDigits(1);
							
							str = new StringBuilder().append(form.format(getSpeed(e.getY()))).append("m/s").toString();
							g.drawString(str, speedXsize-60, speedYsize-30);
							
							// 3.6 converts m/s to km/h and 2.23694 converts to mph, so 10 m/s
							// shows as 36.0 km/h and 22.4 mph.
							str = new StringBuilder().append(form.format(getSpeed(e.getY()) * 3.6)).append("km/h").toString();
							g.drawString(str, speedXsize-60, speedYsize-16);
							
							str = new StringBuilder().append(form.format(getSpeed(e.getY()) * 2.23694)).append("mph").toString();
							g.drawString(str, speedXsize-60, speedYsize-2);
						}
						else if (speedMode==spdMode.HEIGHT)
						{
							g.setColor(Color.yellow);
							form.setMinimumFractionDigits(3);
							
							str = new StringBuilder().append("KP ").append(
															form.format(getSpeedKP(e.getX()))).toString();

							g.drawString(str, speedXsize-60, speedYsize-16);
							
							form.setMaximumFractionDigits(0);
							
							str = new StringBuilder().append("Hgt ").append(form.format(getHght(e.getY())))
													.append("m").toString();
							g.drawString(str, speedXsize-60, speedYsize-2);
						}
						else if (speedMode==spdMode.HEART)
						{
							g.setColor(Color.red);
							form.setMinimumFractionDigits(3);
							
							str = new StringBuilder().append("KP ").append(
															form.format(getSpeedKP(e.getX()))).toString();

							g.drawString(str, speedXsize-60, speedYsize-16);
							
							form.setMaximumFractionDigits(0);
							
							str = new StringBuilder().append("Heart ").append(form.format(getHeartRate(e.getY())))
													.toString();
							g.drawString(str, speedXsize-60, speedYsize-2);
						}
						else if (speedMode==spdMode.CADENCE)
						{
							g.setColor(Color.green);
							form.setMinimumFractionDigits(3);
							
							str = new StringBuilder().append("KP ").append(
															form.format(getSpeedKP(e.getX()))).toString();

							g.drawString(str, speedXsize-60, speedYsize-16);
							
							form.setMaximumFractionDigits(0);
							
							str = new StringBuilder().append("Cad. ").append(form.format(getCadence(e.getY())))
													.toString();
							g.drawString(str, speedXsize-60, speedYsize-2);
						}
						else if (speedMode==spdMode.ALL)
						{
							// Lines are 14 pixels apart. Starting at 86 with all seven lines puts
							// the last at speedYsize-2, and each missing optional line lowers the
							// start by 14 so the block still ends at the bottom.
							int			y = 86;
							
							if (!(evtSet(snappedSet).hasCadence()))		y -= 14;
							if (!(evtSet(snappedSet).hasHeartRate()))	y -= 14;
							
							g.setColor(Color.white);
							form.setMinimumFractionDigits(3);
							
							str = new StringBuilder().append("KP ").append(
															form.format(getSpeedKP(e.getX()))).toString();

							g.drawString(str, speedXsize-60, speedYsize-y); y-=14;
							
							form.setMinimumFractionDigits(1);
							form.setMaximumFractionDigits(1);
							
							str = new StringBuilder().append(form.format(getSpeed(e.getY()))).append("m/s").toString();
							g.drawString(str, speedXsize-60, speedYsize-y); y-=14;
							
							str = new StringBuilder().append(form.format(getSpeed(e.getY()) * 3.6)).append("km/h").toString();
							g.drawString(str, speedXsize-60, speedYsize-y); y-=14;
							
							str = new StringBuilder().append(form.format(getSpeed(e.getY()) * 2.23694)).append("mph").toString();
							g.drawString(str, speedXsize-60, speedYsize-y); y-=14;


							g.setColor(Color.yellow);
							form.setMaximumFractionDigits(0);
							
							str = new StringBuilder().append("Hgt ").append(form.format(getHght(
													e.getY()))).append("m").toString();
							g.drawString(str, speedXsize-60, speedYsize-y);	y-=14;
							

							if (evtSet(snappedSet).hasHeartRate())
							{
								g.setColor(Color.red);
								form.setMaximumFractionDigits(0);
								
								str = new StringBuilder().append("Heart ").append(form.format(
																	getHeartRate(e.getY()))).toString();
								g.drawString(str, speedXsize-60, speedYsize-y);
								y-=14;
							}
							
							if (evtSet(snappedSet).hasCadence())
							{
								g.setColor(Color.green);
								form.setMaximumFractionDigits(0);
								
								str = new StringBuilder().append("Cad. ").append(form.format(getCadence(e.getY()))).toString();
								g.drawString(str, speedXsize-60, speedYsize-y);
							}
	
						}
					}
				}	break;
				
				case BAR :
				{
					if (texture!=null)
						g.drawImage(texture, 28, ysize-39, 52, 10, this);
					else
						{ g.setColor(blueSea); g.fillRect(28, ysize-39, 52, 10); }
					g.setColor(Color.yellow);

					str = new StringBuilder().append("KP ").append(
													form.format(getKP(e.getX()) / 1000)).toString();
					g.drawString(str, 10, ysize-30);
				}	break;
				
				
				
				case RISER :
				{
					// The box takes the depth colour at the readout's own row so it blends with
					// the backdrop.
					g.setColor(getDepthColour(getDepth(ysize-34)));
					g.fillRect(57, ysize-39, 52, 10);
					g.setColor(Color.white);
					form.setMinimumFractionDigits(1);
					form.setMaximumFractionDigits(1);
					
					str = new StringBuilder().append("Depth ").append(form.format(getDepth(e.getY()))).append("m").toString();

					g.drawString(str, 25, ysize-30);
				}	break;
				
			}
		}		
		
		
	

	
	
		//
		// 	PRIVATE FUNCTIONS
		private int getPix(double kp)				{ if (displayMode==dMode.PIPE)
														return (int) ((kp - psXoff) * psZoom + 0.5);
													  else
														return (int) ((kp - barXoff) * barZoom + 0.5);
													}
		/**
		 * Inverse of getPix without its +0.5 rounding. At psZoom 2 and psXoff 1000, pixel 300 is
		 * 1150 m. Every mode but PIPE uses the bar scale.
		 */
		private double getKP(int pix)				{ if (displayMode==dMode.PIPE)
														return pix / psZoom + psXoff;
													  else
														return pix / barZoom + barXoff;
													}
		private int getSpeedKPpix(double kp)				{ return (int)((kp + speedXoff) * speedZoom); }
		private int getSpeedPix(double speed)				{ return 1 + speedYsize - (int)(speed * speedYZoom);  }
		private int getHghtPix(double height)				{ return 1 + speedYsize - (int)(height * speedHeightZoom);  }
		/**
		 * speedYsize is divided by a double, so the scale is fractional. At 60/200 that is 0.3
		 * pixels per beat, and 150 beats plots at row 16.
		 */
		private int getHeartPix(double height)				{ return 1 + speedYsize - (int)(height * (speedYsize / MaxHeartRate));}
		private int getCadencePix(double height)			{ return 1 + speedYsize - (int)(height * (speedYsize / MaxCadence)); }
		/**
		 * speedXoff is in metres; the result is in kilometres.
		 */
		private double getSpeedKP(int x)			{ return (x / speedZoom - speedXoff) / 1000; }
		private double getSpeed(int y)				{ return (speedYsize - y) / speedYZoom; }
		private double getHeartRate(int y)			{ return (speedYsize - y) / (speedYsize / MaxHeartRate); }
		private double getCadence(int y)			{ return (speedYsize - y) / (speedYsize / MaxCadence); }
		/**
		 * Heights are plotted relative to the selected set's minDepth. If looking up the set
		 * throws, 0 is used instead.
		 */
		private double getHght(int y)				{ float minDepth = 0; try { minDepth = evtSet(snappedSet).minDepth; } catch(Exception ex) {}
														return (speedYsize - y) / speedHeightZoom + minDepth; }
	}
