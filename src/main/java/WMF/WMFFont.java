/*
 * Sets g's font with size scaled by 0.033 times the shared scale and rounded, so size 300 at scale
 * 1 gives 10, with a minimum of 1.
 */
package WMF;

import java.awt.Font;
import java.awt.Graphics;

// Font
class WMFFont extends WMFObject
{
  public int size = 0;
  public int style = 0;
  public String fontname = null;

  public WMFFont()
  {
  }

  public void paint(Graphics g)
  {
    int fontsize = (int)(0.033*size*WMFObject.scale+0.5);
    if(fontsize<1)
      fontsize = 1;
    g.setFont(new Font(fontname, style, fontsize));
  }
}
