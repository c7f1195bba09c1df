/*
 * Reuses WMFRect's box and fill flag but draws the ellipse inscribed in that scaled box.
 */
package WMF;

import java.awt.Graphics;

// Oval
class WMFOval extends WMFRect
{
  public WMFOval()
  {
  }

  public void paint(Graphics g)
  {
    if(filled)
      g.fillOval(getXParam(x), getYParam(y), getWParam(width), getHParam(height));
    else
      g.drawOval(getXParam(x), getYParam(y), getWParam(width), getHParam(height));
  }
}
