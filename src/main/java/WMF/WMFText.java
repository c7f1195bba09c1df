/*
 * Draws a string at the mapped (x, y), shifting it by font metrics according to the alignment
 * codes, optionally over a filled background box in r, gr, b.
 */
package WMF;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

// Text
class WMFText extends WMFObject
{
  /**
   * hmode takes the H_ constants and vmode the V_ constants; any other value leaves that
   * coordinate unshifted.
   */
  public int hmode, vmode;
  public String text;
  public boolean background;
  public int r, gr, b;

  protected static final int H_LEFT = 0;
  protected static final int H_CENTER = 1;
  protected static final int H_RIGHT = 2;

  protected static final int V_BASE = 0;
  protected static final int V_CENTER = 1;
  protected static final int V_TOP = 2;
  protected static final int V_BOTTOM = 3;

  public WMFText()
  {
    x=0;
    y=0;
    text=null;
    background = false;
    r = 255;
    gr = 255;
    b = 255;
  }

  public void paint(Graphics g)
  {
    int wx;
    int wy;
    FontMetrics fm;

    // A text of exactly "?" paints nothing.
    if(text.equals("?"))
      return;

    wx = getXParam(x);
    wy = getYParam(y);

    fm = g.getFontMetrics();

    switch(hmode)
    {
      case H_CENTER:
        wx = wx-fm.stringWidth(text)/2;
        break;
      case H_RIGHT:
        wx = wx-fm.stringWidth(text);
        break;
    }

    // drawString puts the baseline at wy, so V_TOP moves the text down by the ascent and V_BOTTOM
    // moves it up by the descent; with ascent 12 and descent 3, V_CENTER moves it 4 pixels lower.
    switch(vmode)
    {
      case V_BASE:
        break;
      case V_TOP:
        wy = wy+fm.getAscent();
        break;
      case V_CENTER:
        wy = wy+(fm.getAscent()-fm.getDescent())/2;
        break;
      case V_BOTTOM:
        wy = wy-fm.getDescent();
        break;
    }

    if(background)
    {
      Color aktcolor = g.getColor();

      g.setColor(new Color(r, gr, b));
      // The box covers the string width and the font height and ends one descent below the
      // baseline; the previous colour is restored afterwards so the text keeps it.
      g.fillRect(wx, wy+fm.getDescent()-fm.getHeight(), fm.stringWidth(text), fm.getHeight());
      g.setColor(aktcolor);
    }

    g.drawString(text, wx, wy);
  }
}
