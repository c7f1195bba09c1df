/*
 * Builds Windows metafile byte streams in memory and checks that WMFLoader turns their records
 * into a list of drawing objects and draws them. The word and rec helpers append little-endian
 * 16-bit words to one stream, standardHeader adds a fixed nine-word header, and load parses
 * whatever has been written, so each test writes its bytes in file order before calling load. The
 * first test also checks pixels drawn from the list, and the second reads the window origin that
 * drawing leaves in WMFObject's static fields.
 */
package WMF;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class WMFLoaderTest
{
  /**
   * One stream per test, since JUnit creates a new instance for each test method.
   */
  private ByteArrayOutputStream out = new ByteArrayOutputStream();

  /**
   * Low byte first, then high; ByteArrayOutputStream.write keeps only the low 8 bits of its
   * argument.
   */
  private void word(int w)
  {
    out.write(w);
    out.write(w>>8);
  }

  /**
   * A record is its size in words as a 32-bit value (low word, then a zero high word), the
   * function number, then the parameters; the size counts those three header words, so a record
   * with four parameters has size 7.
   */
  private void rec(int fn, int... w)
  {
    word(3+w.length);
    word(0);
    word(fn);
    for(int i : w)
      word(i);
  }

  private void standardHeader()
  {
    int[] h = {1, 9, 0x300, 0, 0, 3, 0, 0, 0};
    for(int w : h)
      word(w);
  }

  private WMFLoader load() throws Exception
  {
    WMFLoader loader = new WMFLoader(null);
    loader.setSizeMode(1);
    loader.loadWMF(new ByteArrayInputStream(out.toByteArray()), null);
    return loader;
  }

  @Test
  void readsShapesWithObjectTableAndDrawsThem() throws Exception
  {
    // These two words and the nine in ph form a placeable header, which the second test leaves
    // out.
    word(0xCDD7);
    word(0x9AC6);
    int[] ph = {0, 100, 200, 1100, 1200, 1440, 0, 0, 0};
    for(int w : ph)
      word(w);
    standardHeader();
    rec(0x02FA, 0, 1, 0, 0x00FF, 0);            // pen red -> slot 0
    rec(0x02FC, 0, 0, 0x00FF, 0);               // brush blue -> slot 1
    rec(0x012D, 0);
    rec(0x012D, 1);
    // Rectangle parameters come bottom, right, top, left: width 900 - 300 = 600 and height 700 -
    // 400 = 300.
    rec(0x041B, 700, 900, 400, 300);            // rectangle 300,400 .. 900,700
    rec(0x01F0, 0);                             // delete the red pen
    rec(0x02FA, 0, 1, 0, 0xFF00, 0);            // green pen takes slot 0 again
    rec(0x012D, 0);
    rec(0x0214, 150, 120);                      // move to 120,150
    rec(0x0213, 160, 220);                      // line to 220,160
    rec(0x0325, 3, 10, 20, 30, 40, 50, 60);     // polyline
    rec(0x0817, 100, 300, 300, 500, 500, 500, 100, 100); // quarter arc, 0 to 90 degrees
    // 0xFED4 read as a signed word is -300 and gives size 300; weight 700 and the italic byte 1
    // give BOLD|ITALIC; the face name's two characters are packed low byte first in one word,
    // ended by a zero word.
    rec(0x02FB, 0xFED4, 0, 0, 0, 700, 1, 0, 0, 0, 'A'|'b'<<8, 0);  // font -> slot 2
    rec(0x012D, 2);
    rec(0x012E, 6|24);                          // centre, baseline
    rec(0x0102, 1);                             // transparent
    // Count 2, both characters in one word, then y before x.
    rec(0x0521, 2, 'H'|'i'<<8, 500, 600);       // "Hi" at 600,500
    rec(0x0000);
    // The list below has no entry for this record, so reading stops at the zero-function record.
    rec(0x041B, 0, 0, 0, 0);                    // after EOF: ignored
    WMFLoader loader = load();

    // The rectangle appears twice, each after a colour: index 1 is the filled one and index 2
    // holds the red pen's colour.
    Class<?>[] kinds = {WMFColor.class, WMFRect.class, WMFColor.class, WMFRect.class, WMFColor.class,
      WMFLine.class, WMFPolygon.class, WMFArc.class, WMFFont.class, WMFColor.class, WMFText.class};
    assertEquals(kinds.length, loader.list.size());
    for(int i=0;i<kinds.length;i++)
      assertEquals(kinds[i], loader.list.get(i).getClass(), "object "+i);
    WMFRect fill = (WMFRect)loader.list.get(1);
    assertTrue(fill.filled);
    assertArrayEquals(new int[] {300, 400, 600, 300}, new int[] {fill.x, fill.y, fill.width, fill.height});
    assertEquals(255, ((WMFColor)loader.list.get(2)).r);
    assertEquals(255, ((WMFColor)loader.list.get(4)).gr);
    WMFLine l = (WMFLine)loader.list.get(5);
    assertArrayEquals(new int[] {120, 150, 220, 160}, new int[] {l.x, l.y, l.x2, l.y2});
    WMFPolygon p = (WMFPolygon)loader.list.get(6);
    assertFalse(p.closed);
    assertEquals(50, p.p.xpoints[2]);
    WMFArc a = (WMFArc)loader.list.get(7);
    assertEquals(0, a.startangle);
    assertEquals(90, a.arcangle);
    WMFFont f = (WMFFont)loader.list.get(8);
    assertEquals(300, f.size);
    assertEquals(java.awt.Font.BOLD|java.awt.Font.ITALIC, f.style);
    assertEquals("Ab", f.fontname);
    WMFText t = (WMFText)loader.list.get(10);
    assertEquals("Hi", t.text);
    assertEquals(600, t.x);
    assertEquals(WMFText.H_CENTER, t.hmode);
    assertEquals(WMFText.V_BASE, t.vmode);
    assertFalse(t.background);

    // The drawing's corner (100,200) sits at sheet origin; 1/0.033 file units per sheet unit.
    BufferedImage img = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    // The rectangle's left 300 maps to (300 - 100) × 0.033 = 6.6 and its top 400 to (400 - 200) ×
    // 0.033 = 6.6, its right and bottom to 26.4 and 16.5, so (15, 11) is inside and (18, 7) lies
    // on the top edge.
    loader.drawList(g, new Dimension(60, 60), 1.0, 0, 0);
    assertEquals(Color.blue.getRGB(), img.getRGB(15, 11));   // inside the rectangle
    assertEquals(Color.red.getRGB(), img.getRGB(18, 7));     // on its top edge
  }

  @Test
  void readsWithoutPlaceableHeaderUntilInputEnds() throws Exception
  {
    standardHeader();
    // Parameters y then x: origin x 40, y 50.
    rec(0x020B, 50, 40);                        // window origin 40,50
    // Bottom 30, right 20, top 10, left 5 give x 5, y 10, width 15, height 20.
    rec(0x0418, 30, 20, 10, 5);                 // ellipse
    // The size says 8 words, but only one point word follows before the stream ends; the
    // four-entry list shows this polygon is dropped without failing the load.
    word(8);                                    // polygon of 2 points, cut short
    word(0);
    word(0x0324);
    word(2);
    word(0);
    WMFLoader loader = load();

    assertEquals(4, loader.list.size());
    WMFOval o = (WMFOval)loader.list.get(1);
    assertArrayEquals(new int[] {5, 10, 15, 20}, new int[] {o.x, o.y, o.width, o.height});
    assertFalse(((WMFOval)loader.list.get(3)).filled);
    BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
    loader.drawList(img.getGraphics(), new Dimension(10, 10), 1.0, 0, 0);
    // minx and miny are static on WMFObject, so they hold the window origin left by this draw.
    assertEquals(40, WMFObject.minx);
    assertEquals(50, WMFObject.miny);
  }
}
