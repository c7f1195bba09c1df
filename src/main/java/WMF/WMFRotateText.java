package WMF;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;

// Text
class WMFRotateText extends WMFText
{
  // Rotated String
  public int angle; // gesetzte RTxT Gradzahl in 1/10 Grad.

  /**
   * This field hides WMFObject.parent. init() sets the inherited one, so this one must be assigned
   * directly, or createImage below throws.
   */
  Component parent;	// Parent Object

  protected Image outimg; // Dynamisches Bild! Parent muss gesetzt sein
  protected int x0=0,y0=0; // Ausgabepos. des Bildes

  public WMFRotateText()
  {
    // Angles are in tenths of a degree. 900, 1800 and 2700 take the exact pixel paths, and any
    // other value uses calcRotatedBitmap.
    angle = 2700; // Default: 270 Grad
    outimg=null;
    parent=null;
  }

  /**
   * Renders the text upright into an offscreen image, rotates its pixels and draws the result at
   * x0, y0. text must be non-null.
   */
  public void paint(Graphics g)
  {
    int[] tmppix;
    int[] outpix;
    FontMetrics fm;
    int w, h;		// Höhe und Breite des Textes
    int wx=0, wy=0;
    Image tmpimg;
    Graphics tmpg;

    // Altes Bild aufräumen
    if(outimg!=null)
      outimg.flush();

    fm = g.getFontMetrics();

    w = fm.stringWidth(text); // Mal schauen ob da was schiefgeht
    h = fm.getAscent()+fm.getDescent();

    x0 = getXParam(x);
    y0 = getYParam(y);

    switch(hmode)
    {
      case H_CENTER:
        wx = -fm.stringWidth(text)/2;
        break;
      case H_RIGHT:
        wx = -fm.stringWidth(text);
        break;
    }
    // wx and wy give the anchor's position relative to the top-left of the upright image, negated.
    switch(vmode)
    {
      case V_BASE:
        wy = -fm.getAscent();
        break;
      case V_TOP: // ok
        break;
      case V_CENTER:
        wy = -(fm.getAscent()+fm.getDescent())/2;
        break;
      case V_BOTTOM:
        wy = -fm.getDescent()-fm.getAscent();
        break;
    }

    // Zeichenfläche erzeugen
    tmpimg = parent.createImage(w, h);
    tmpg = tmpimg.getGraphics();

    // Hintergrund?
    if(background)
    {
      tmpg.setColor(new Color(r, gr, b));
      tmpg.fillRect(0, 0, w, h);
    }

    // Zeichenstuff setzen
    tmpg.setFont(g.getFont());
    tmpg.setColor(g.getColor());

    // Malen
    tmpg.drawString(text, 0, fm.getAscent());

    // Zeichenfläche auskarten
    tmppix = new int[w*h];
    PixelGrabber pg=new PixelGrabber(tmpimg, 0, 0, w, h, tmppix, 0, w);
    try
    {
      pg.grabPixels();
    }
    catch(InterruptedException e)
    {
      return;
    }
    // On interruption or abort nothing is drawn, and the old outimg has already been flushed.
    if((pg.status()&ImageObserver.ABORT)!=0) // Fail
      return;
    tmpimg.flush();
    tmpg.finalize();

    // Drehung
    int index;
    switch(angle)
    {
      // Counterclockwise: source column 0 lands in the bottom row. The output is h wide and w
      // tall.
      case 900: // 90 Grad
        outpix = new int[w*h];
        index = 0;
        for(int j=0;j<h;j++) // Y
          for(int i=w;i>0;i--) // X, rückwärts!
          {
            // The top-left pixel counts as background. Unless background is set, such pixels stay
            // 0, which is fully transparent in the default colour model.
            if(background || tmppix[index]!=tmppix[0])
              outpix[j+(i-1)*h] = tmppix[index];
            index++;
          }

        outimg = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(h, w, outpix, 0, h));

        x0 = x0+wy;
        y0 = y0-w-wx;
        break;

      case 1800:
        outpix = new int[w*h];
        index = 0;
        // Reversing the row-major array turns the image by 180 degrees.
        for(int i=0;i<w*h;i++) // X, rückwärts!
        {
          if(background || tmppix[index]!=tmppix[0])
            outpix[(w*h)-index-1] = tmppix[index];
          index++;
        }

        outimg = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(w, h, outpix, 0, w));

        x0 = x0-w-wx;
        y0 = y0-h-wy;
        break;

      case 2700:
        outpix = new int[w*h];
        index = 0;
        // Clockwise: source row 0 lands in the rightmost column and column i becomes row i.
        for(int j=h-1;j>=0;j--) // Y, rückwärts!
          for(int i=0;i<w;i++) // X
          {
            if(background || tmppix[index]!=tmppix[0])
              outpix[j+i*h] = tmppix[index];
            index++;
          }

        outimg = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(h, w, outpix, 0, h));

        x0 = x0-h-wy;
        y0 = y0+wx;
        break;

      // Sets outimg, x0 and y0 itself.
      default:
        calcRotatedBitmap(w, h, tmppix, wx, wy);
        break;
    }
    g.drawImage(outimg, x0, y0, null);
  }

  // Der Stinker!
  // Die Richtung für den Linksdreher
  // Alles wird mit 1024 Multipliziert und in Standalone verrechnet!
  private void calcRotatedBitmap(int w, int h, int[] tmppix, int wx, int wy)
  {
    // Fixed point with 10 fraction bits. Example: angle 450 gives cosa 724 and sina -724.
    double a = -angle*Math.PI/1800.0;
    int xmax, xmin, ymax, ymin;
    int tmp;
    int[] outpix;
    int wr, hr;
    int index;
    int cosa = (int)(Math.cos(a)*1024.0);
    int sina = (int)(Math.sin(a)*1024.0);

    // The bounds start at the corner (0,0). The other three corners widen them.
    xmin = xmax = ymin = ymax = 0;
    // Obere Kante
    tmp = rotX(w,	0,	cosa, sina);
    xmin = Math.min(tmp, xmin);
    xmax = Math.max(tmp, xmax);
    tmp = rotY(w,	0,	cosa, sina);
    ymin = Math.min(tmp, ymin);
    ymax = Math.max(tmp, ymax);
    // Untere Kante
    tmp = rotX(w,	h,	cosa, sina);
    xmin = Math.min(tmp, xmin);
    xmax = Math.max(tmp, xmax);
    tmp = rotY(w,	h,	cosa, sina);
    ymin = Math.min(tmp, ymin);
    ymax = Math.max(tmp, ymax);
    // Linke Kannte
    tmp = rotX(0,	h,	cosa, sina);
    xmin = Math.min(tmp, xmin);
    xmax = Math.max(tmp, xmax);
    tmp = rotY(0,	h,	cosa, sina);
    ymin = Math.min(tmp, ymin);
    ymax = Math.max(tmp, ymax);

    // Korrektur YV
    x0 = x0 - (rotX(-wx,	-wy,	cosa, sina)-xmin);
    y0 = y0 - (rotY(-wx,	-wy,	cosa, sina)-ymin);

    // Ausgabebild erzeugen
    wr = xmax-xmin+1;
    hr = ymax-ymin+1;
    outpix = new int[wr*hr];
    index = 0;
    int pixel;
    int backgroundpixel = tmppix[0]; // Obere linke Ecke als Transparent betrachten

    // Bei wenigen Zeilen eine Pixelzeile direkt stempeln - Schneller!
    if(h<8)
    {
      for(int j=0;j<h;j++) // Y
        for(int i=0;i<w;i++) // X
        {
          if(background || tmppix[index]!=backgroundpixel)
          {
            // Verschieben damit die Pixel reinpassen!
            pixel = tmppix[index];
            outpix[rotX(i, j, cosa,sina)-xmin + wr*(rotY(i, j, cosa,sina)-ymin)] = pixel;
          }
          index++;
        }
    }
    else
    {
      // Ausgabe-Pixelzeile berechnen, wieder horizontal
      a = -a;
      index = 0;
      cosa = (int)(Math.cos(a)*1024.0);
      sina = (int)(Math.sin(a)*1024.0);

      // Vorberechnete Verschiebung pro Zeile
      int sina_y0, cosa_y0;
      int[] sina_x0 = new int[wr]; // Mag eine Zeile sein
      int[] cosa_x0 = new int[wr];
      int x, y;
      for(int i=xmin;i<wr+xmin;i++)
      {
        sina_x0[i-xmin] = i*sina;
        cosa_x0[i-xmin] = i*cosa;
      }
      for(int j=ymin;j<hr+ymin;j++)
      {
        sina_y0 = j*sina;
        cosa_y0 = j*cosa;
        for(int i=0;i<wr;i++)
        {
          // Verschieben zum Quellbild - das wird das gleiche wie beim Erzeugen sein
          // Aber klarer programmiert
          x = ((cosa_x0[i]-sina_y0)>>10);
          // The shift floors negative values, so points left of or above the source fail the
          // bounds test.
          y = ((sina_x0[i]+cosa_y0)>>10);
          // In Grenzen?
          if(x>=0 && x<w &&
             y>=0 && y<h &&
             ((pixel = tmppix[x+w*y])!=backgroundpixel || background))	// Hintergrund nur setzen, wenn verlangt...
            outpix[index] = pixel;
          index++;
        }
      }
    }
    outimg = Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(wr, hr, outpix, 0, wr));
  }
  private int rotX(int x, int y, int cosa, int sina)
  {
    // The shift undoes the 1024 factor. Example: x 100, y 0, cosa 724 gives 70.
    return ((x*cosa-y*sina)>>10);
  }
  private int rotY(int x, int y, int cosa, int sina)
  {
    return ((x*sina+y*cosa)>>10);
  }
}
