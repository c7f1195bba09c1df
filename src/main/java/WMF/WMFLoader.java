/*
 * Reads a Windows Metafile stream record by record into a display list of WMFObjects and paints
 * that list. loadWMF skips the headers, taking the origin and size from the placeable header when
 * there is one, and hands each complete record to record(). record() keeps GDI state as it goes:
 * an object table of pens, brushes and fonts, the selected ones, the text colour, background and
 * alignment, and the current position. Shapes are split into a fill entry and an outline entry. A
 * WMFColor entry is added only when the colour changes and a WMFFont when a font is selected, so
 * painting the list in order reproduces that state; drawList sets the scale and then paints the
 * entries.
 */
package WMF;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Polygon;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Vector;

// Liest ein Windows Metafile in eine Liste von WMFObjects und malt sie
public class WMFLoader
{
  /**
   * Value of the first four bytes of a placeable metafile, whose extra header gives the bounding
   * box; any other value means those bytes already belong to the standard header.
   */
  private static final int PLACEABLE = 0x9AC6CDD7;

  // Record functions
  private static final int META_EOF = 0x0000;
  /**
   * Function numbers as read from each record's function word; record() ignores any function not
   * listed here.
   */
  private static final int META_SETBKMODE = 0x0102;
  private static final int META_SETTEXTALIGN = 0x012E;
  private static final int META_SELECTOBJECT = 0x012D;
  private static final int META_DELETEOBJECT = 0x01F0;
  private static final int META_SETBKCOLOR = 0x0201;
  private static final int META_SETTEXTCOLOR = 0x0209;
  private static final int META_SETWINDOWORG = 0x020B;
  private static final int META_LINETO = 0x0213;
  private static final int META_MOVETO = 0x0214;
  private static final int META_CREATEPENINDIRECT = 0x02FA;
  private static final int META_CREATEFONTINDIRECT = 0x02FB;
  private static final int META_CREATEBRUSHINDIRECT = 0x02FC;
  private static final int META_POLYGON = 0x0324;
  private static final int META_POLYLINE = 0x0325;
  private static final int META_ELLIPSE = 0x0418;
  private static final int META_RECTANGLE = 0x041B;
  private static final int META_TEXTOUT = 0x0521;
  private static final int META_POLYPOLYGON = 0x0538;
  private static final int META_ROUNDRECT = 0x061C;
  private static final int META_ARC = 0x0817;
  private static final int META_PIE = 0x081A;
  private static final int META_CHORD = 0x0830;
  private static final int META_EXTTEXTOUT = 0x0A32;
  // Other objects that take a slot in the object table
  private static final int META_CREATEPALETTE = 0x00F7;
  private static final int META_DIBCREATEPATTERNBRUSH = 0x0142;
  private static final int META_CREATEPATTERNBRUSH = 0x01F9;
  private static final int META_CREATEREGION = 0x06FF;

  // GDIObj.typ
  private static final int OBJ_OTHER = 0;
  /**
   * Kinds stored in GDIObj.typ; META_SELECTOBJECT uses them to decide whether a slot replaces the
   * pen, the brush or the font.
   */
  private static final int OBJ_PEN = 1;
  private static final int OBJ_BRUSH = 2;
  private static final int OBJ_FONT = 3;

  /**
   * Style values in GDIObj.data1 for which outline() and fill() report that there is nothing to
   * draw.
   */
  private static final int PS_NULL = 5;
  private static final int BS_NULL = 1;
  /**
   * With this background mode, text is drawn on a box of bkColor.
   */
  private static final int OPAQUE = 2;

  /**
   * Passed to each WMFObject.init and to rotated text; when it is null, text is never turned.
   */
  private Canvas parent;
  // 0: one file unit is one sheet unit. 1: a file unit is 0.033 sheet units, the factor WMFFont
  // applies to font sizes, so text and shapes keep their proportions.
  private int sizeMode = 0;

  // Display list, painted in order
  Vector<WMFObject> list = new Vector<WMFObject>();
  /**
   * Origin in file units, handed to setScale; it comes from the placeable box or, without one,
   * from META_SETWINDOWORG.
   */
  private int minx = 0, miny = 0;
  /**
   * Drawing size from the placeable box, or null; it is given to each object's init.
   */
  private Dimension size = null;

  // GDI state while loading
  private Vector<GDIObj> objects;
  /**
   * Currently selected pen, brush and font; font stays null until a font is selected.
   */
  private GDIObj pen, brush, font;
  private int textColor, bkColor, bkMode, textAlign;
  private int curx, cury;
  /**
   * Colour of the last WMFColor added; color() compares against it to skip repeats.
   */
  private int lastColor;

  public WMFLoader(Canvas parent)
  {
    this.parent = parent;
  }

  /**
   * Read by drawList, so a change takes effect at the next paint without reloading.
   */
  public void setSizeMode(int mode)
  {
    sizeMode = mode;
  }

  /**
   * Replaces the drawing with the one read from in. The placeable header is optional; reading
   * stops at META_EOF or the end of input, and a record cut short is dropped. base is not needed
   * by any record read here.
   */
  public void loadWMF(InputStream in, URL base) throws IOException
  {
    BinInputStream bin = new BinInputStream(in);
    int i;

    // All state is reset here, so one loader can read several files in turn; list gets a new
    // Vector rather than being cleared.
    list = new Vector<WMFObject>();
    objects = new Vector<GDIObj>();
    minx = miny = 0;
    size = null;
    // GDI defaults: black pen, white brush, black text on opaque white
    pen = new GDIObj();
    brush = new GDIObj();
    brush.red = brush.green = brush.blue = 255;
    font = null;
    textColor = 0;
    bkColor = 0xFFFFFF;
    bkMode = OPAQUE;
    textAlign = 0;
    curx = cury = 0;
    // The new list holds no colour yet, so -1 makes the first color() call add one.
    lastColor = -1;

    try
    {
      // With a placeable header, 22 bytes come before the standard header: 4 for the key, 2 for
      // the handle, 8 for the box and 8 more. The readInt below then takes the first 4 of the 18
      // standard bytes. Without the header, the 4 bytes just read were those same first 4, so
      // either way the seven words end the 18.
      if(bin.readInt()==PLACEABLE)
      {
        bin.readWord(); // handle
        minx = bin.readShortInt();
        miny = bin.readShortInt();
        // Box coordinates are left, top, right, bottom; for example 100, 50, 1100, 850 gives
        // origin (100,50) and a size of 1000 by 800.
        size = new Dimension(bin.readShortInt()-minx, bin.readShortInt()-miny);
        for(i=0;i<4;i++) // inch, reserved, checksum
          bin.readWord();
        bin.readInt(); // type and header size of the standard header
      }
      for(i=0;i<7;i++) // rest of the standard header
        bin.readWord();

      while(!bin.eof)
      {
        // recsize counts 16-bit words including the three taken by the size and the function, so a
        // record of size 5 has two parameter words.
        int recsize = bin.readInt();
        int fn = bin.readWord();
        if(bin.eof || fn==META_EOF)
          break;
        int[] w = new int[recsize-3];
        for(i=0;i<w.length;i++)
          w[i] = bin.readWord();
        if(!bin.eof)
          record(fn, w);
      }
    }
    finally
    {
      bin.close();
    }
  }

  public void drawList(Graphics g, Dimension window, double scale, int xoff, int yoff)
  {
    // In size mode 1 the unit factor is 1/0.033, about 30.3; the origin minx, miny goes along with
    // the window, scale and offsets.
    new WMFObject().setScale(window, scale, sizeMode==1 ? 1/0.033 : 1.0, xoff, yoff, minx, miny);
    for(int i=0;i<list.size();i++)
      list.elementAt(i).paint(g);
  }

  // Parameters are stored last-first, as the words of each record come.
  private void record(int fn, int[] w)
  {
    GDIObj o;
    int i, n;

    // Unknown functions fall through; their words were already read, so the stream stays aligned.
    switch(fn)
    {
      case META_SETBKMODE:
        bkMode = w[0];
        break;
      case META_SETTEXTALIGN:
        textAlign = w[0];
        break;
      case META_SETBKCOLOR:
        // A colour is two words: red in the low byte of the first, green in its high byte, and
        // blue in the low byte of the second, packed as 0xRRGGBB.
        bkColor = rgb(w, 0);
        break;
      case META_SETTEXTCOLOR:
        textColor = rgb(w, 0);
        break;
      case META_SETWINDOWORG:
        // The box from a placeable header wins over the window origin.
        if(size==null)
        {
          // Casting to short sign-extends the 16-bit word, so 0xFFF6 becomes -10.
          minx = (short)w[1];
          miny = (short)w[0];
        }
        break;
      case META_MOVETO:
        curx = (short)w[1];
        cury = (short)w[0];
        break;
      case META_LINETO:
        if(outline())
        {
          WMFLine l = new WMFLine();
          l.x = curx;
          l.y = cury;
          l.x2 = (short)w[1];
          l.y2 = (short)w[0];
          add(l);
        }
        // The current position moves even when a null pen draws nothing.
        curx = (short)w[1];
        cury = (short)w[0];
        break;

      case META_CREATEPENINDIRECT:
        o = newObject(OBJ_PEN);
        o.data1 = w[0]&0x0F; // style without the end cap and join bits
        // data2 is the pen width; w[2] is skipped and the colour starts at w[3].
        o.data2 = w[1];
        setRGB(o, w, 3);
        break;
      case META_CREATEBRUSHINDIRECT:
        o = newObject(OBJ_BRUSH);
        // Style is in w[0], colour in w[1] and w[2], hatch in w[3].
        o.data1 = w[0];
        o.data2 = w[3];
        setRGB(o, w, 1);
        break;
      case META_CREATEFONTINDIRECT:
        o = newObject(OBJ_FONT);
        // Size keeps only the height's magnitude. Weight 700 or more makes the font bold, so 400
        // stays plain, and a non-zero low byte of w[5] makes it italic. data3 holds the escapement
        // that text() uses as the angle.
        o.data1 = Math.abs((short)w[0]);
        o.data2 = ((short)w[4]>=700 ? Font.BOLD : 0)|((w[5]&0xFF)!=0 ? Font.ITALIC : 0);
        o.data3 = (short)w[2];
        // The face name fills the words from w[9] to the end; string() stops at the first zero
        // byte.
        o.fontname = string(w, 9, 2*(w.length-9)).trim();
        break;
      case META_CREATEPALETTE:
      case META_DIBCREATEPATTERNBRUSH:
      case META_CREATEPATTERNBRUSH:
      case META_CREATEREGION:
        // These objects take a slot so that later object indices stay in step with the file.
        newObject(OBJ_OTHER);
        break;
      case META_SELECTOBJECT:
        // Selecting a font also puts a WMFFont into the list, so text after it uses that font;
        // OBJ_OTHER slots change nothing.
        o = objects.elementAt(w[0]);
        if(o.typ==OBJ_PEN)
          pen = o;
        else if(o.typ==OBJ_BRUSH)
          brush = o;
        else if(o.typ==OBJ_FONT)
        {
          font = o;
          WMFFont f = new WMFFont();
          f.size = o.data1;
          f.style = o.data2;
          f.fontname = o.fontname;
          add(f);
        }
        break;
      case META_DELETEOBJECT:
        // The slot becomes free for newObject. A selected object stays selected, because pen,
        // brush and font keep their own reference.
        objects.setElementAt(null, w[0]);
        break;

      case META_RECTANGLE:
      case META_ELLIPSE:
        // Pass 0 adds the filled shape and pass 1 the outline over it, each only if the brush or
        // pen isn't null. Left, top, right, bottom are w[3], w[2], w[1], w[0]; for example 10, 20,
        // 5, 40 gives x 5, y 20, width 5, height 20.
        for(i=0;i<2;i++)
          if(i==0 ? fill() : outline())
          {
            WMFRect r = fn==META_ELLIPSE ? new WMFOval() : new WMFRect();
            r.x = Math.min((short)w[3], (short)w[1]);
            r.y = Math.min((short)w[2], (short)w[0]);
            r.width = Math.abs((short)w[1]-(short)w[3]);
            r.height = Math.abs((short)w[0]-(short)w[2]);
            r.filled = i==0;
            add(r);
          }
        break;
      case META_ROUNDRECT:
        for(i=0;i<2;i++)
          if(i==0 ? fill() : outline())
          {
            WMFRndRct r = new WMFRndRct();
            r.x = Math.min((short)w[5], (short)w[3]);
            r.y = Math.min((short)w[4], (short)w[2]);
            r.width = Math.abs((short)w[3]-(short)w[5]);
            r.height = Math.abs((short)w[2]-(short)w[4]);
            // Corner width and height come in w[1] and w[0], so the box sits two words further up
            // than for a rectangle.
            r.arcwidth = (short)w[1];
            r.archeight = (short)w[0];
            r.filled = i==0;
            add(r);
          }
        break;
      case META_ARC:
      case META_PIE:
      case META_CHORD:
        // Passed as left, top, right, bottom and then the start and end points, undoing the
        // last-first order.
        arc(fn, (short)w[7], (short)w[6], (short)w[5], (short)w[4], (short)w[3], (short)w[2], (short)w[1], (short)w[0]);
        break;

      case META_POLYGON:
      case META_POLYLINE:
        // w[0] is the point count, followed by x, y pairs.
        polygon(fn==META_POLYGON, w, 1, w[0]);
        break;
      case META_POLYPOLYGON:
        // w[0] polygons come first, then their point counts, then all points, so n starts past the
        // counts; with counts 3 and 4, the first polygon's points start at w[3] and the second's
        // at w[9].
        n = 1+w[0];
        for(i=0;i<w[0];i++)
        {
          polygon(true, w, n, w[1+i]);
          n += 2*w[1+i];
        }
        break;

      case META_TEXTOUT:
        // w[0] is the byte count, padded to whole words; 5 bytes take 3 words, w[1] to w[3], so y
        // is at w[4] and x at w[5].
        n = (w[0]+1)/2;
        text((short)w[2+n], (short)w[1+n], string(w, 1, w[0]));
        break;
      case META_EXTTEXTOUT:
        // A clipping or opaquing rectangle comes before the string
        text((short)w[1], (short)w[0], string(w, (w[3]&6)!=0 ? 8 : 4, w[2]));
        break;
    }
  }

  // The new object takes the lowest free slot, as GDI numbers them.
  private GDIObj newObject(int typ)
  {
    GDIObj o = new GDIObj();
    o.typ = typ;
    // indexOf(null) finds the lowest free slot; when there is none, the table grows by one.
    int i = objects.indexOf(null);
    if(i<0)
      objects.addElement(o);
    else
      objects.setElementAt(o, i);
    return o;
  }

  private int rgb(int[] w, int i)
  {
    // For example, words 0x00FF and 0x0000 give 0xFF0000.
    return (w[i]&0xFF)<<16 | (w[i]>>8)<<8 | (w[i+1]&0xFF);
  }

  private void setRGB(GDIObj o, int[] w, int i)
  {
    int c = rgb(w, i);
    o.red = c>>16;
    o.green = (c>>8)&0xFF;
    o.blue = c&0xFF;
  }

  // Bytes are packed two to a word, low byte first.
  private String string(int[] w, int start, int len)
  {
    byte[] b = new byte[len];
    // Even i takes the low byte and odd i the high one, so a word 0x1234 gives 0x34 then 0x12.
    for(int i=0;i<len;i++)
      b[i] = (byte)(w[start+i/2]>>(8*(i%2)));
    int end = 0;
    while(end<len && b[end]!=0)
      end++;
    return new String(b, 0, end, Charset.forName("windows-1252"));
  }

  private void add(WMFObject o)
  {
    // Every entry is initialised with the component and the size before it joins the list.
    o.init(parent, size);
    list.addElement(o);
  }

  private void color(int c)
  {
    // Skipping an unchanged colour keeps the list to one colour entry per change.
    if(c==lastColor)
      return;
    lastColor = c;
    WMFColor col = new WMFColor();
    col.r = c>>16;
    col.gr = (c>>8)&0xFF;
    col.b = c&0xFF;
    add(col);
  }

  // Sets the brush colour; false for a null brush
  private boolean fill()
  {
    if(brush.data1==BS_NULL)
      return false;
    color(brush.red<<16 | brush.green<<8 | brush.blue);
    return true;
  }

  // Sets the pen colour; false for a null pen
  private boolean outline()
  {
    if(pen.data1==PS_NULL)
      return false;
    color(pen.red<<16 | pen.green<<8 | pen.blue);
    return true;
  }

  private void polygon(boolean closed, int[] w, int start, int n)
  {
    // The fill entry and the outline entry share this one Polygon.
    Polygon p = new Polygon();
    for(int i=0;i<n;i++)
      p.addPoint((short)w[start+2*i], (short)w[start+2*i+1]);
    // Polylines are never filled.
    if(closed && fill())
    {
      WMFPolygon f = new WMFPolygon(true);
      f.p = p;
      add(f);
    }
    if(outline())
    {
      WMFPolygon o = new WMFPolygon(false);
      o.p = p;
      o.closed = closed;
      add(o);
    }
  }

  /**
   * The arc runs counterclockwise from the ray through (xs,ys) to the ray through (xe,ye).
   * Angles are taken on the box scaled to a square, as AWT measures them. A chord is filled as a
   * polygon along the arc.
   */
  private void arc(int fn, int l, int t, int r, int b, int xs, int ys, int xe, int ye)
  {
    double cx = (l+r)/2.0, cy = (t+b)/2.0;
    // y is flipped because it grows downward. For example, box 0,0,100,100 with start (100,50) and
    // end (50,0) gives a0 of 0°, a1 of 90° and an extent of 90.
    double a0 = Math.atan2((cy-ys)/(b-t), (xs-cx)/(r-l));
    double a1 = Math.atan2((cy-ye)/(b-t), (xe-cx)/(r-l));
    int start = (int)Math.round(Math.toDegrees(a0));
    int extent = (int)Math.round(Math.toDegrees(a1))-start;
    // Equal angles become a full 360; start 90 and end 0 give 270.
    if(extent<=0)
      extent += 360;
    // Recomputed from the rounded degrees so the end points match the drawn arc.
    a1 = Math.toRadians(start+extent);
    int x0 = (int)Math.round(cx+(r-l)/2.0*Math.cos(a0));
    int y0 = (int)Math.round(cy-(b-t)/2.0*Math.sin(a0));
    int x1 = (int)Math.round(cx+(r-l)/2.0*Math.cos(a1));
    int y1 = (int)Math.round(cy-(b-t)/2.0*Math.sin(a1));

    if(fn==META_PIE && fill())
      add(newArc(l, t, r, b, start, extent, true));
    if(fn==META_CHORD && fill())
    {
      WMFPolygon p = new WMFPolygon(true);
      p.p = new Polygon();
      // Points are taken every 5 degrees and then the exact end is added; an extent of 90 gives 19
      // points and then (x1,y1).
      for(int i=0;i<=extent;i+=5)
      {
        double a = Math.toRadians(start+i);
        p.p.addPoint((int)Math.round(cx+(r-l)/2.0*Math.cos(a)), (int)Math.round(cy-(b-t)/2.0*Math.sin(a)));
      }
      p.p.addPoint(x1, y1);
      add(p);
    }
    if(outline())
    {
      add(newArc(l, t, r, b, start, extent, false));
      if(fn==META_PIE)
      {
        // Two radii from the centre to both end points close the pie.
        add(newLine((int)Math.round(cx), (int)Math.round(cy), x0, y0));
        add(newLine((int)Math.round(cx), (int)Math.round(cy), x1, y1));
      }
      else if(fn==META_CHORD)
        add(newLine(x0, y0, x1, y1));
    }
  }

  private WMFArc newArc(int l, int t, int r, int b, int start, int extent, boolean filled)
  {
    WMFArc a = new WMFArc();
    a.x = Math.min(l, r);
    a.y = Math.min(t, b);
    a.width = Math.abs(r-l);
    a.height = Math.abs(b-t);
    a.startangle = start;
    a.arcangle = extent;
    a.filled = filled;
    return a;
  }

  private WMFLine newLine(int x, int y, int x2, int y2)
  {
    WMFLine l = new WMFLine();
    l.x = x;
    l.y = y;
    l.x2 = x2;
    l.y2 = y2;
    return l;
  }

  // Text with an escaped font is turned only when there is a component to draw it on.
  private void text(int x, int y, String s)
  {
    WMFText t;
    if(font!=null && font.data3!=0 && parent!=null)
    {
      WMFRotateText rt = new WMFRotateText();
      rt.angle = font.data3;
      rt.parent = parent;
      t = rt;
    }
    else
      t = new WMFText();
    t.x = x;
    t.y = y;
    t.text = s;
    // Bits 2 and 4 choose the horizontal mode: both give centre, only 2 gives right, otherwise
    // left. Bits 8 and 16 choose the vertical mode: both give baseline, only 8 gives bottom,
    // otherwise top. For example, 30 centres the text on the baseline.
    t.hmode = (textAlign&6)==6 ? WMFText.H_CENTER : (textAlign&6)==2 ? WMFText.H_RIGHT : WMFText.H_LEFT;
    t.vmode = (textAlign&24)==24 ? WMFText.V_BASE : (textAlign&24)==8 ? WMFText.V_BOTTOM : WMFText.V_TOP;
    // The background colour is taken from bkColor as it stands at the time of the call.
    t.background = bkMode==OPAQUE;
    t.r = bkColor>>16;
    t.gr = (bkColor>>8)&0xFF;
    t.b = bkColor&0xFF;
    // This changes lastColor, so the next shape adds its own colour again.
    color(textColor);
    add(t);
  }
}
