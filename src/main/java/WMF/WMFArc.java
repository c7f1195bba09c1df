/*
 * Draws an outlined or filled arc with its box mapped through the shared WMFObject transform; the
 * angles pass to Graphics unscaled, in degrees.
 */
package WMF;

import java.awt.Graphics;

// Arc
class WMFArc extends WMFObject
{
  public int width, height, startangle, arcangle;
  public boolean filled;

  public WMFArc()
  {
    x=0;
    y=0;
    width=0;
    height=0;
    startangle=0;
    arcangle=0;
    filled=false;
  }

  public void paint(Graphics g)
  {
    if(filled)
      g.fillArc(getXParam(x), getYParam(y), getWParam(width), getHParam(height), startangle, arcangle);
    else
      g.drawArc(getXParam(x), getYParam(y), getWParam(width), getHParam(height), startangle, arcangle);
  }
}
