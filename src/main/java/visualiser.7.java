import data.OSmap;
import data.dataFile;
import data.dataFileList;
import data.event;
import data.eventList;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.text.NumberFormat;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import utils.dvCore;

public class visualiser extends JPanel implements ActionListener, AdjustmentListener, MouseMotionListener,
                                                                    MouseListener, MouseWheelListener {

  private Vector<eventList> events; //list of all event sets ie dfd files
                                                      // loaded
  private boolean changedMode = true; //just switched to pipesheet mode?
  private boolean showCP = false; //cathodic protn overlay enabled?
  private boolean showBars = false; //cat protn measpoint bars overlay enabled?
  private boolean ready = false; //set true when finished drawing
  private boolean initDone = false; //flag to confirm initialisation done to avoid exceptns
  private boolean OSmapMode = false; //true if map scale is set to OS eastings and northings

  ///Ranges
  private double minE, maxE, minN, maxN, minKP, maxKP;

  //Zoom factors and diplacement offsets
  private double navZoom = 0.05, psZoom = 2, speedZoom = 0.05, speedYZoom = 0.05,
                    speedHeightZoom = 0.05, barZoom = 2, riserZoom = 4;
  private double navXoff = 0, navYoff = 0, speedXoff = 0, psXoff = 0, barXoff = 0,
                    riserYoffset = 0;
  private double riserYmin = -100, riserYmax = 10; //range of depths on riser view
  private int xsize = 900, xsize2; //length of panel in pixels
  private int ysize = 900, ysize2; //height of panel in pixels
  private int speedXsize = 900, speedYsize = 60; //dimensions of speedpanel
  private int snappedSet = -1, snappedEvt = -1; //index of currently snapped eventset &event
  private JPanel canvas; //scribble pad
  private JScrollBar xscroll, yscroll; //scrollbars
  private boolean simple = false; //draw speed panel beneath canvas?
  private JButton zoominBtn;
  private JComboBox heightChoice; //height display mode (e.g. Normal or Events)
  private JPanel speedPanel, speedCanvas;
  private enum spdMode{
    NONE, SPEED, HEIGHT, HEART, CADENCE, ALL
  }
  private spdMode speedMode = spdMode.ALL;
  private dMode displayMode = dMode.NAV;
  private JPanel alphaPanel;
  private JPanel editPanel;

  //Methods to Convert between coordinates and pixel values
  private int getXpix(double e){
    // Maps an easting to a canvas pixel around the centre column. Example: navZoom 0.05, navXoff
    // 0, xsize2 450, e 1000 gives 50 + 450 = 500.
    return (int)( ( e + navXoff) * navZoom) + xsize2;
  }

  private int getYpix(double n){
    // Pixel y grows downward, so the scaled northing is subtracted to put north at the top.
    // Example: n 1000 with the same values gives 450 - 50 = 400.
    return ysize2 - (int)( ( n + navYoff) * navZoom);
  }

  private double getEasting(int x){
    // Inverse of getXpix. x - xsize/2 is integer arithmetic, then it is divided by the double
    // zoom.
    return (x-xsize/2) / navZoom - navXoff;
  }

  private double getNorthing(int y){
    // Mouse y is shifted up by the speed panel's height when that panel is visible, then the rest
    // inverts getYpix.
    if(speedPanel.isVisible()) y-= speedPanel.getHeight();
    return ( ysize/2 - y ) / navZoom - navYoff;
  }

  private int getDepthPix(double depth){
    // Depths above zero move up the panel. Example: ysize 900, riserZoom 4, offset 0, depth -100
    // gives 450 + 400 = 850.
    return (int) (ysize / 2 - (depth + riserYoffset) * riserZoom);
  }

  private double getDepth(int pix){
    return (ysize / 2 - pix) / riserZoom - riserYoffset;
  }

  //Function to return a light blue for +ve depths or a deeper blue for -ve ones
  private Color getDepthColour(double depth){
    // Clamping to 1.2 times the range keeps every float component within 0..1, which Color
    // requires. At the limits green stays at 0.04 or above and blue at 0.996 or below. This needs
    // riserYmin below zero and riserYmax above zero.
    if(depth < riserYmin*1.2) depth = riserYmin*1.2;
    if(depth > riserYmax*1.2) depth = riserYmax*1.2;
    float red,green,blue;
    if(depth > 0){
      red = 0.4f;
      green = 0.75f - (float)(0.15 * (depth/riserYmax) );
      blue = 0.9f + (float)(0.08* (depth/riserYmax) );
    }else{
      red = 0.05f;
      green = 0.4f - (float)(0.3 * (depth/riserYmin) );
      blue = 0.8f - (float)(0.15*(depth/riserYmin));
    }
    return new Color( red, green, blue);
  }

  //Update scrollbars to reflect current zoom and range of data
  private void setScrollbars(){
    int visible, posn;
    switch(displayMode){
      case PIPESHEET:
        // Pipesheet scrolling works in metres (kp * 1000). It uses the snapped set, or the first
        // set when none is snapped. A set with no first event gets the range 0..1.
        int minkp = 0, maxkp = 1000;
        eventList el = null;
        if(snappedSet == -1) el = evtSet(0);
        else el = evtSet(snappedSet);
        if(el != null){
          if(el.item(0) != null){
            minkp = (int)(el.item(0).kp*1000);
            // Takes the first and last events as the kp range, so this relies on the list being in
            // kp order.
            maxkp = (int)(el.item(el.events.size()-1).kp*1000);
          }else{
            minkp = 0; maxkp = 1;
          }
        }

        // Metres visible across the panel. Adding 0.5 rounds instead of truncating.
        visible = (int)(xsize / psZoom + 0.5);
        // A 50 m margin is added at each end of the kp range.
        xscroll.setValues( (int)psXoff, visible, minkp-50, maxkp+50);
        xscroll.setBlockIncrement( (int)(visible*0.8));
        xscroll.setUnitIncrement( (int)(visible*0.1));
        break;
      case NAV:
        visible = (int)(xsize / navZoom + 0.5);
        // The scrollbar value is the left edge: the centre easting (-navXoff) minus half the
        // visible width.
        posn = (int) ( -navXoff - visible/2 + 0.5);
        xscroll.setValues( posn, visible, (int)minE, (int)maxE);
        xscroll.setBlockIncrement( (int)(visible*0.8));
        xscroll.setUnitIncrement( (int)(visible*0.1));
        visible = (int)(ysize / navZoom + 0.5);
        // The scrollbar value grows downward while northing grows upward, so the top visible
        // northing is mirrored within minN..maxN.
        posn = (int) ( minN + (maxN + navYoff) - ysize/2 / navZoom);
        yscroll.setValues( posn, visible, (int)minN, (int)maxN);
        yscroll.setBlockIncrement( (int)(visible*0.8));
        yscroll.setUnitIncrement( (int)(visible*0.1));
        break;
      case BAR:
        //long axis - scroll thru KPs
        visible = (int)(xsize / barZoom + 0.5);
        // Bar view scrolls in metres of kp.
        xscroll.setValues( (int)barXoff, visible, (int)(minKP*1000), (int)(maxKP*1000));
        xscroll.setBlockIncrement( (int)(visible*0.75));
        xscroll.setUnitIncrement( (int)(visible*0.1));
        break;
      case RISER:
        //scroll thru depths on yaxis
        visible = (int)(ysize / riserZoom + 0.5);
        // Same mirroring as the nav y scrollbar, using depths instead of northings.
        posn = (int) ( riserYmin + (riserYmax + riserYoffset) - ysize/2 / riserZoom);
        yscroll.setValues( posn, visible, (int)riserYmin, (int)riserYmax);
        yscroll.setBlockIncrement( (int)(visible*0.8));
        yscroll.setUnitIncrement( (int)(visible*0.1));
        break;
      default:
        break;
    }
  }

  //Draw KP grid on the speed panel, grid spacing chosen to suit the kp range shown
  private int drawSpeedGrid(Graphics g){
    NumberFormat form = NumberFormat.getInstance();
    form.setMinimumFractionDigits(3);
    g.setColor(Color.lightGray);
    // Half the visible width, in metres.
    int width2 = (int)(0.5 * speedXsize / speedZoom + 0.5);
    int grid_square;
    // The returned spacing is used as the loop step, so it must be positive or the loop never
    // advances.
    grid_square = dvCore.autoScale(speedXoff - width2, speedXoff + width2, 10);
    // Start snaps to the multiple of grid_square nearest -speedXoff. The first line is drawn
    // without a label.
    int start = (int)(-speedXoff / grid_square + 0.5) * grid_square; //any kp, not just plus or minus versions
    for(int xlp = start; xlp < (int)(-speedXoff) + width2*2; xlp+= grid_square){
      int pix = getSpeedKPpix(xlp);
      g.drawLine(pix, 0, pix, speedYsize);
      if(xlp != start){
        // Metres are shown as km to three decimals in the default locale, e.g. 12500 becomes
        // 12.500.
        String cc = form.format((double)xlp / 1000.0);
        g.drawString(cc, pix+1, 10);
      }
    }
    return grid_square;
  }


  //Draw nav grid, grid spacing chosen to suit the range shown. take osMap mode into account
  //where locations will be eastings and Northings not kps
  private int drawNavGrid(Graphics g){
    NumberFormat form = NumberFormat.getInstance();
    form.setMinimumFractionDigits(0);
    if(OSmapMode) g.setColor(OSmap.osGridColour);
    else g.setColor(Color.lightGray);
    int width2 = (int)(0.5 * xsize / navZoom + 0.5); //half of the distance across viewer panel
    int grid_square;
    grid_square = dvCore.autoScale(navXoff - width2, navXoff + width2, 10);

    //vertical lines
    int start = (int)((-navXoff-width2) / grid_square + 0.5) * grid_square;
           //any kp, not just plus or minus versions
    for(int xlp = start; xlp < (int)(-navXoff) + width2; xlp+= grid_square){
      int pix = getXpix(xlp);
      g.drawLine(pix, 0, pix, ysize);
      if(xlp != start){
        String cc = form.format((double)xlp);
        g.drawString(cc, pix+1, ysize-2);
      }
    }

    //Horizontal lines
    width2 = (int)(0.5 * ysize / navZoom + 0.5); //half of the distance up the viewer panel
    start = (int)((-navYoff-width2) / grid_square + 0.5) * grid_square;
    for(int ylp = start; ylp < (int)(-navYoff) + width2; ylp+= grid_square){
      int pix = getYpix(ylp);
      g.drawLine(0, pix, xsize, pix);
      g.drawString(form.format((double)ylp), 1, pix-2);
    }

    return grid_square;
  }

  //Redraw canvas
  public void repaint() {
    Graphics g = this.getGraphics();
    // Swing can call repaint before these fields exist, so nothing is drawn until graphics, canvas
    // and initialisation are all ready.
    if(g == null || canvas == null || !initDone) return;

    switch(displayMode){
      case PIPESHEET:
        paintPipesheet();
        break;
      case NAV:
        paintNavView();
        // The speed strip is only drawn in nav mode, when simple is set and a speed mode is
        // chosen.
        if(simple && speedMode != spdMode.NONE) paintSpeedView();
        break;
      case BAR:
        paintBarView();
        break;
      case RISER:
        paintRiserView();
        break;
      default:
        break;
    }
  }

  public void paintComponent(Graphics g) {
    if(g == null || !initDone) return;
    // Clears the panel, then redraws through getGraphics rather than through g.
    super.paintComponent(g);
    repaint();
  }

  //Paint speedview panel
  private void paintSpeedView(){
    // -10000 means there is no previous point, so the first point of each curve starts it without
    // drawing a segment.
    int lastX = -10000, lastY=0;
    int f,x,y;
    int[] xx = new int[4];
    int[] yy = new int[4];
    event ev;
    eventList el;

    Graphics g = this.getGraphics();
    if(g == null || speedPanel == null || zoominBtn == null) return;

    Rectangle r = speedCanvas.getBounds();
    // Speed sizes are read from speedCanvas on every paint so the grid and pixel mapping follow
    // resizes.
    speedXsize = r.width; speedYsize = r.height;
    if(r.width <= 0 || r.height <= 0) return;
    // Drawing goes to an off-screen image that is copied in one call, so a half-drawn frame is
    // never shown.
    Image offscreen = this.createImage(r.width, r.height);

    g = offscreen.getGraphics();
    g.setClip(0, 0, r.width, r.height);
    Graphics2D g2d = (Graphics2D)g; //alpha-channels cast
    Color earth = new Color(215, 148, 5);
    
    g.setColor(Color.white);
    g.fillRect(0, 0, r.width, r.height); //clear to white

    // This sets snappedSet to 0 as a lasting side effect.
    if(snappedSet == -1) snappedSet = 0;
    el = evtSet(snappedSet);
    // If there is no set, the panel is left as it was and the cleared image is never copied.
    if(el == null) return;

    //blue gradient background
    for(int lp=0; lp<r.height; lp++){
      // Rows fade from (128,144,242) at the top to about (29,45,143) at the bottom.
      int c = (int)(100.0*lp/r.height);
      g.setColor(new Color(128-c,144-c,242-c));
      g.drawLine(0, lp, r.width, lp);
    }


    speedYZoom = speedYsize/ el.getMaxSpeed();
    float dRange = el.maxDepth - el.minDepth;
    // Prevents an infinite scale when all depths are equal.
    if(dRange == 0.0f) dRange = 1.0f;
    speedHeightZoom = speedYsize / dRange;

    //draw grid
    drawSpeedGrid(g);

    if(speedMode == spdMode.HEIGHT || speedMode == spdMode.ALL){
      //..and bathymetry curve
      lastX = -10000;
      g2d.setColor(earth);
      g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f)); //semi-transparent
      // Each quad runs from the previous point down to the bottom edge, across, and up to the
      // current point.
      yy[1] = yy[2] = r.height; //points along x-axis
      for(f=0;f<el.events.size();f++){
        ev=el.item(f);
        x = getSpeedKPpix(ev.kp * 1000.0);
        y = getHghtPix(- el.minDepth + ev.bathy );
        // A segment needs the current point on screen and a previous point, which may lie off
        // screen.
        if(x>=0 && x<speedXsize && lastX>-10000){
          xx[1]=lastX; xx[0]=lastX; xx[3]=x; xx[2]=x;
          yy[0]=lastY; yy[3]=y;
          g2d.fillPolygon(xx,yy,4);
        }
        lastX = x; lastY = y;
      }
    }

    // Restores opacity, otherwise every later curve would be drawn at 40 %.
    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1f)); //opaque again

    //..and cover cadence curve
    
    if(speedMode == spdMode.CADENCE || speedMode == spdMode.ALL){
      lastX = -10000;
      g.setColor(Color.green);
      for(f=0;f<el.events.size();f++){
        ev=el.item(f);
        x = getSpeedKPpix(ev.kp * 1000.0);
        y = getCadencePix(ev.coverMSB);
        if(x>=0 && x<speedXsize && lastX>-10000){
          g.drawLine(lastX, lastY, x, y);
        }
        lastX = x; lastY = y;
      }
    }   

    if(speedMode == spdMode.HEART || speedMode == spdMode.ALL){
      //..and cover heartbeat curve
      lastX = -10000;
      g.setColor(Color.red);
      for(f=0;f<el.events.size();f++){
        ev=el.item(f);
        x = getSpeedKPpix(ev.kp * 1000.0);
        y = getHeartPix(ev.coverLocal);
        if(x>=0 && x<speedXsize && lastX>-10000){
          g.drawLine(lastX, lastY, x, y);
        }
        lastX = x; lastY = y;
      }
    }

    if(speedMode == spdMode.SPEED || speedMode == spdMode.ALL){
      //..and speed curve
      lastX = -10000;
      g.setColor(Color.white);
      for(f=0;f<el.events.size();f++){
        ev=el.item(f);
        x = getSpeedKPpix(ev.kp * 1000.0);
        y = getSpeedPix(ev.speed);
        if(x>=0 && x<speedXsize && lastX>-10000){
          g.drawLine(lastX, lastY, x, y);
        }
        lastX = x; lastY = y;
      }
    }

    //Draw snappedEvt line
    if(snappedEvt != -1){
      g.setColor(Color.yellow);
      x=getSpeedKPpix(evtSet(snappedSet).item(snappedEvt).kp*1000.0);
      g.drawLine(x, 0, x, speedPanel.getHeight()-2);
    }


    this.getGraphics().drawImage(offscreen, 0, 0, this);

  }


  //Draw riser view - depth profiles for each set with vertical risers
  private void paintRiserView(){
    Graphics g = this.getGraphics();
    if(g == null || canvas == null || zoominBtn == null) return;

    Rectangle r = canvas.getBounds();
    if(r.width <= 0 || r.height <= 0) return;

    // resize canvas as window grows
    Dimension s = this.getSize();
    // The canvas is the panel minus the scrollbars and the button row. It also loses the alpha
    // panel, plus any extra height of the edit panel beyond it. xsize2 and ysize2 must follow
    // before any pixel mapping.
    xsize = s.width - yscroll.getWidth() - 1;
    ysize = s.height - zoominBtn.getHeight() - xscroll.getHeight() - 1;
    if(alphaPanel.isVisible()){
      ysize -= alphaPanel.getHeight();
      if(editPanel.isVisible() && editPanel.getHeight() > alphaPanel.getHeight()){
        ysize -= (editPanel.getHeight() - alphaPanel.getHeight());
      }      
    }
    xsize2 = xsize / 2; ysize2 = ysize / 2;

    //Now draw stuff
    Image offscreen = this.createImage(xsize, ysize);
    g = offscreen.getGraphics();
    g.setClip(0, 0, xsize, ysize);

    //draw sea background
    for(int y=0; y<ysize; y++){
      Color ycolour = getDepthColour( getDepth(y) );
      g.setColor(ycolour);
      g.drawLine(0,y,xsize,y);
    }

    //Lines of depth
    drawDepthGrid(g);

    //Now draw each sets riser
    eventList el = null;
    int evt;
    for(int riser=0; riser<events.size(); riser++){
      el = evtSet(riser);

      //calculate x position of riser
      int xCentre = getRiserX(riser);

      //title riser with name of file etc
      FontMetrics fm = this.getFontMetrics( g.getFont() );
      int strWidth = fm.stringWidth(el.getFilename());
      g.setColor(Color.white);
      //!!need to set bkgd colour to water's!!
      g.drawString(el.getFilename(), xCentre - strWidth/2, fm.getHeight());

      //Draw riser pipe
      drawVerticalRiser(g, xCentre);

      //NOW EVENT SYMBOLS
      for(evt=0; evt<el.events.size(); evt++){
        event ev = el.item(evt);

        //Don't both with event if it does not pass the eve filter list
        if(isEnabled(ev.code))
          drawEventSymbol(g, el, ev, xCentre, getDepthPix(ev.bathy) , true);
      }

    }

    //Add snapped events (multiple files case)
    showSnapped(g);

    this.getGraphics().drawImage(offscreen, 0, 0, this);

  }

  private int getRiserX(int set){
        // n risers are spaced evenly over n + 1 gaps. Example: xsize 900 with 2 sets gives 300 and
        // 600.
        return (set+1) * xsize/(events.size()+1);
  }

  //Grid of depths on riser view
  private void drawDepthGrid(Graphics g){
    NumberFormat form = NumberFormat.getInstance();
    form.setMinimumFractionDigits(0);
    g.setColor(Color.lightGray);
    int grid_square = dvCore.autoScale(getDepth(ysize), getDepth(0), 6);
    int width2 = (int)(0.5 * ysize / riserZoom + 0.5); //half of ylength of viewer panel in m
    // Truncates toward zero here, with no rounding.
    int start = (int)((-riserYoffset-width2) / grid_square) * grid_square; //min depth
    for(int ylp = start; ylp<(int)(-riserYoffset)+width2; ylp += grid_square){
      if(ylp != 0){ //skip the zero-depth line
        int pix = getDepthPix(ylp);
        g.drawLine(0, pix, xsize, pix);
        String cc = form.format((double)ylp);
        g.drawString(cc, 1, pix-2);
      }
    }
  }

  //Draw a grey shaded vertical cylinder as a riser, above and below surface
  private void drawVerticalRiser(Graphics g, int xCentre){
    int zeroDepth = getDepthPix(0);
    FontMetrics fm = this.getFontMetrics( g.getFont());
    int topMargin = fm.getHeight() + 4;

    // The above-surface sleeve is drawn only when the surface line is below the panel top. Its
    // shade runs from 230 down to 35.
    if(zeroDepth > 0)
      for(int lp=-20; lp<20; lp++){ //draw grey mesh sleeve
        int c = 130 - (int)( 100.0 * lp / 20);
        g.setColor(new Color(c, c, c));
        g.drawLine(lp+xCentre, topMargin, lp+xCentre, zeroDepth);
      }

    for(int lp = -20; lp<20; lp++){ //draw grey mesh sleeve
      int c = 100 - (int) (100.0 * lp / 20);
      g.setColor(new Color(c, c, c));
      // Keeps the underwater part from starting above the title text.
      if(zeroDepth < topMargin) zeroDepth = topMargin;
      g.drawLine(lp+xCentre, zeroDepth, lp+xCentre, ysize);
    }
  }



  //Paint pipesheet panel
  private void paintPipesheet(){
    int x,yCentre;
    double pipeDiam, pipeDiamM;
    dataFile df;

    Graphics g = this.getGraphics();
    if(g == null || canvas == null || zoominBtn == null) return;

    eventList el = null;
    int f;
    event ev;

    String heightMode = (String)(heightChoice.getSelectedItem());

    NumberFormat form = NumberFormat.getInstance();
    form.setMinimumFractionDigits(3);

    Rectangle r = canvas.getBounds();
    if(r.width <= 0 || r.height <= 0) return;

    //resize canvas as window grows
    Dimension s = this.getSize();
    xsize = s.width - yscroll.getWidth() - 1;
    ysize = s.height - zoominBtn.getHeight() - xscroll.getHeight() - 1;
    if(this.alphaPanel.isVisible()) ysize -= alphaPanel.getHeight();
    xsize2 = xsize / 2; ysize2 = ysize / 2;

    //Now draw stuff
    g.setClip(0, 0, xsize, ysize);
    yCentre = ysize/2;
    Image offscreen = this.createImage(xsize, ysize);
    g = offscreen.getGraphics();

    //draw sea and seabed
    drawSea(g, xsize, yCentre);
    // The seabed starts 20 pixels below the centre line and fills to the bottom.
    drawSeabed(g, ysize/2 + 20, xsize, ysize/2 - 20);

    //Eventlst of snapped file
    if(snappedSet == -1) snappedSet = 0;
    el = evtSet(snappedSet);

    if(snappedEvt == -1) snappedEvt=0;
    // On the first paint after a mode switch, the view is recentred only if the snapped event
    // falls outside pixels 10..xsize. When that event is null, the default 50 counts as visible.
    if(changedMode){
      changedMode = false;
      if(el != null && snappedEvt != -1){
        //Check if already visible
        int snapPix = 50;
        if(el.item(snappedEvt) != null)
          snapPix = getPix(el.item(snappedEvt).kp*1000.0);
        if(snapPix < 10 || snapPix > xsize)
          centreOnKP( el.item(snappedEvt).kp, false); //adjust xoffset
      }
    }

    // changedMode has already been cleared even when there is no set to draw.
    if(el == null) return;

    drawPipeline(g, yCentre, evtSet(snappedSet).getFilename());

    //Work out pipe diameter - may be large or small bore
    pipeDiam = -1;
    pipeDiamM = -1;

    df = dataFileList.files.findFile(evtSet(snappedSet).getFilename(), -1, false);
    if( df != null) pipeDiam = df.diameter;

    if(pipeDiam != -1){
      // Inches to metres, e.g. 8 inches becomes 0.2032 m.
      pipeDiamM = pipeDiam * 0.0254;
    }else pipeDiamM = 0.2032; //just default to 8" pipeline
    //Draw spans and exposures
    boolean topBit = heightMode.equals("Normal");
    drawSpansExposures(el, g, yCentre, topBit, pipeDiamM);

    //Depth of burial drawn?
    if(heightMode.equals("Events")) drawDoB(el, g, yCentre, pipeDiamM);

    if(showBars) drawBars(g); //Cat Protn Measurement point bar overlay?

    drawKPGrid(g);

    //drawsymbols
    for(f=0;f<el.events.size();f++){
      ev=el.item(f);
      x = getPix(ev.kp * 1000.0);

      //Don't both with event if it does not pass the eve filter list

      if(x>0 && x<xsize && isEnabled(ev.code))
        drawEventSymbol(g, el, ev, x, yCentre, false);
    }

    //Now draw the overlays if enabled
    if(showCP) drawCPoverlay(el, g); //Cathodic protn overlay enabled?


    showSnapped(g); //draw snapped arrow if stuff being selected elsewhere

    this.getGraphics().drawImage(offscreen, 0, 0, this);
    // Set only after a full pipesheet paint has completed.
    ready = true;

  } //end of paintPipesheet

}
