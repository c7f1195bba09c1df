/*
 * Draws one line from (x, y) to (x2, y2), mapping both ends through the shared transform.
 */
package WMF;

import java.awt.Graphics;

// Line
class WMFLine extends WMFObject
{
  public int x = 0;
  public int y = 0;
  public int x2=0;
  public int y2=0;

  public WMFLine()
  {
  }

  public void paint(Graphics g)
  {
    g.drawLine(getXParam(x), getYParam(y), getXParam(x2), getYParam(y2));
  }
}
