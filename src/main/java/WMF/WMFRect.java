/*
 * Draws an outlined or filled rectangle whose origin goes through getXParam/getYParam and whose
 * size is only scaled, so offsets never change the width or height.
 */
package WMF;

import java.awt.Graphics;

// Rect
class WMFRect extends WMFObject
{
  public int width, height;
  public boolean filled;

  public WMFRect()
  {
    x=0;
    y=0;
    width=0;
    height=0;
    filled=false;
  }

  public void paint(Graphics g)
  {
    if(filled)
      g.fillRect(getXParam(x), getYParam(y), getWParam(width), getHParam(height));
    else
      g.drawRect(getXParam(x), getYParam(y), getWParam(width), getHParam(height));
  }
}
