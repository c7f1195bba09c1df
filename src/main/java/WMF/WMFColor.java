/*
 * Sets g's colour from r, gr and b; each component must lie within 0–255.
 */
package WMF;

import java.awt.Color;
import java.awt.Graphics;

// Color
class WMFColor extends WMFObject
{
  public int r = 0;
  public int gr = 0;
  public int b = 0;

  public WMFColor()
  {
  }

  public void paint(Graphics g)
  {
    g.setColor(new Color(r, gr, b));
  }
}
