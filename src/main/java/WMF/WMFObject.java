/*
 * Base class of the drawable records. Each subclass overrides paint and converts its stored
 * coordinates to pixels with getXParam, getYParam, getWParam and getHParam. That transform lives
 * in static fields that setScale writes, so one call affects every object and must come before
 * painting. clone returns a shallow copy.
 */
package WMF;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

// alle Typen der GDI
public class WMFObject implements Cloneable
{
  protected Component parent;
  protected Dimension base;

  protected static int xoff, yoff, swidth, sheight; // Verschiebung und Scaling
  protected static double scale, scalemod;
  /**
   * Subtracted from every coordinate before scaling, so the drawing's minimum lands at zero.
   */
  public static int minx = 0, miny = 0; // Minimum aus Plugin

  public int x=0,y=0;

  public WMFObject()
  {
    parent = null;
    base = null;
  }

  public WMFObject(Component parent, Dimension base)
  {
    this();
    init(parent, base);
  }

  // Jedes Objekt muss sein aktuelles Elternobjekt kennen!
  public void init(Component parent, Dimension base)
  {
    this.parent = parent;
    this.base = base;
  }

  public Object clone()
  {
    try
    {
      return super.clone();
    }
    catch(CloneNotSupportedException e)
    {
      return null;
    }
  }

  /**
   * swidth and sheight hold half the window size, and xoff and yoff shift the view so that (xf,
   * yf) becomes its centre.
   */
  public void setScale(Dimension window, double scl, double sclmod, int xf, int yf, int mx, int my)
  {
    minx = mx;
    miny = my;
    scale = scl;
    scalemod = sclmod;
    swidth = window.width/2;
    sheight = window.height/2;
    xoff = xf-swidth;
    yoff = yf-sheight;
  }

  public void paint(Graphics g)
  {
  }

  /**
   * With minx 0, scalemod 1, scale 1, a window 200 wide (swidth 100) and xf 100 (xoff 0), x=250
   * gives (250-200)+100+0.5, so 150.
   */
  public int getXParam(int x)
  {
    // Verschieben damit ran => 0 passt
    return (int)(((x-minx)/scalemod-xoff-swidth*2)*scale+swidth+0.5);
  }

  public int getYParam(int y)
  {
    // Verschieben damit ran => 0 passt
    return (int)(((y-miny)/scalemod-yoff-sheight*2)*scale+sheight+0.5);
  }

  /**
   * Sizes are only scaled, never offset; the added 0.5 rounds non-negative results.
   */
  public int getWParam(int w)
  {
    return (int)(w/scalemod*scale+0.5);
  }

  public int getHParam(int h)
  {
    return (int)(h/scalemod*scale+0.5);
  }
}
