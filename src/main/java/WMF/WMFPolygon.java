/*
 * Maps each point of p through the shared transform into a new Polygon. It then fills it, outlines
 * it, or draws it as an open or closed polyline; p must be set before paint.
 */
package WMF;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;

// Polygon
class WMFPolygon extends WMFObject
{
  public Polygon p;
  public boolean filled;
  public boolean closed;

  public WMFPolygon(boolean fill)
  {
    filled = fill;
    closed = true;
  }

  public void paint(Graphics g)
  {
    Polygon newp = new Polygon();

    for(int i=0;i<p.npoints;i++)
      newp.addPoint(getXParam(p.xpoints[i]), getYParam(p.ypoints[i]));
    if(filled)
    {
      // Schwarz oder Rot: nur Umriss zeichnen, nicht füllen
      if(!g.getColor().equals(Color.black) && !g.getColor().equals(Color.red))
        g.fillPolygon(newp);
      else
        g.drawPolygon(newp);
    }
    else
    {
      // The unfilled case draws one segment between each pair of consecutive points.
      for(int i=0;i<newp.npoints-1;i++)
        g.drawLine(newp.xpoints[i], newp.ypoints[i], newp.xpoints[i+1], newp.ypoints[i+1]);
      // If closed is set, it adds the segment joining the last point back to the first.
      if(closed)
        g.drawLine(newp.xpoints[0], newp.ypoints[0], newp.xpoints[newp.npoints-1], newp.ypoints[newp.npoints-1]);
    }
  }
}
