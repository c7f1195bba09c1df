/*
 * Draws an outlined or filled rounded rectangle. The position is offset and scaled, while the
 * width, height and corner arc sizes are only scaled: the arc width through getWParam and the arc
 * height through getHParam.
 */
package WMF;

import java.awt.Graphics;

// Rounded Rect
class WMFRndRct extends WMFObject
{
  public int width, height, arcwidth, archeight;
  public boolean filled;

  public WMFRndRct()
  {
    x=0;
    y=0;
    width=0;
    height=0;
    arcwidth=0;
    archeight=0;
    filled=false;
  }

  public void paint(Graphics g)
  {
    if(filled)
      g.fillRoundRect(getXParam(x), getYParam(y), getWParam(width), getHParam(height), getWParam(arcwidth), getHParam(archeight));
    else
      g.drawRoundRect(getXParam(x), getYParam(y), getWParam(width), getHParam(height), getWParam(arcwidth), getHParam(archeight));
  }
}
