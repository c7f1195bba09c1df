import data.event;
import data.eventList;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import utils.HtmlSelection;
import utils.dvCore;

/**
 * What to display; text or simple data display and printed output
 */
public class reportBuilder extends JFrame implements ActionListener, WindowListener {
  private JTable table;
  private DefaultTableModel tableModel;
  private String asset;

  /** Bathymetry data table */
  private Vector bathyList;

  /**
   * Crude class that provides data storage for bathymetry.
   */
  class bathyRecord {
    double kp;
    double depth;
    double dob;
  }

  /**
   * Checks whether the event at the given index is a span code of the requested type.
   *
   * @param evt             List of events.
   * @param index           Index of the event to check.
   * @param statoilCodeType 0 for FRCO/FRIN (and FRMS not inside FRIN), 1 for FRCO/FRCL, 2 for FRMS.
   * @return true if the event is selected.
   */
  private boolean checkStatoilSpanCode(eventList evt, int index, int statoilCodeType) {
    boolean selected = false;

    event e = evt.item(index);

    switch (statoilCodeType) {
      case 0:  // FRCO, FRIN
        selected = (e.code.getSec().equals("FRCO") || e.code.getSec().equals("FRIN")) && e.code.isStart();
        // FRMS is decided only by checkFRMSnotInFRIN, with no start check.
        if (e.code.getSec().equals("FRMS")) selected = evt.checkFRMSnotInFRIN(index);
        break;
      case 1: // FRCO, FRCL
        selected = (e.code.getSec().equals("FRCO") || e.code.getSec().equals("FRCL")) && e.code.isStart();
        break;
      case 2: // FRMS
        // FRMS is selected whether it starts or ends. Other type values select nothing.
        selected = e.code.getSec().equals("FRMS");
    }

    return selected;
  }

  /**
   * Make bathy graphs. Designed to be over 1000 wide.
   */
  private String makeBathyGraph(boolean doSlope, String bathyFile, boolean useRepGenData,
      boolean customKPs, double minKP, double maxKP,
      String title, String xTitle, String yTitle) {
    int sizeX, sizeY, lastX, lastY;
    double startKP, endKP, lowKP, highKP, lastDepth, minDepth, maxDepth;
    double slope, lastSlope, lastKP, maxSlope, range, interval;
    Double d;

    int margin = 20;
    int width = 1041;
    int height = 641;
    int leftMargin = 65;
    int rightMargin = 65;
    int bottomMargin = 45;

    // With these sizes the plot area is 871 by 556 pixels.
    sizeX = width - leftMargin - rightMargin - margin - margin;
    sizeY = height - bottomMargin - margin - margin;

    startKP = 10000;
    endKP = -10000;
    maxDepth = -100000;
    minDepth = 10000;

    double maxDoB;

    maxDoB = -100000;
    maxSlope = 1;
    lastDepth = 0;
    lastKP = 0;
    slope = 0;
    lastSlope = 0;

    // create bathy data list
    if (useRepGenData) {
      // Get it from the results table

      bathyList = new Vector();

      int kp = findColumn("KP");
      if (kp == -1) {
        JOptionPane.showMessageDialog(null, "Can't find KP column", "DataVerse", JOptionPane.ERROR_MESSAGE);
        setVisible(false);
        setVisible(true);
        return null;
      }

      int dep = findColumn("Depth");
      if (dep == -1) {
        JOptionPane.showMessageDialog(null, "Can't find Depth column", "DataVerse", JOptionPane.ERROR_MESSAGE);
        setVisible(false);
        setVisible(true);
        return null;
      }

      // With doSlope set, this may be -1. Reading column -1 then throws, and the inner catch
      // leaves dob at 0.
      int dob = findColumn("Depth of Bury");
      if (!doSlope) {
        if (dob == -1) {
          JOptionPane.showMessageDialog(null, "Can't find DoB column", "DataVerse", JOptionPane.ERROR_MESSAGE);
          setVisible(false);
          setVisible(true);
          return null;
        }
      }

      for (int lp = 0; lp < tableModel.getRowCount(); lp++) {
        bathyRecord bathyRec = new bathyRecord();

        try {
          // Rows whose KP or depth does not parse as a number are dropped.
          d = new Double(table.getValueAt(lp, kp).toString());
          bathyRec.kp = d.doubleValue();
          d = new Double(table.getValueAt(lp, dep).toString());
          bathyRec.depth = d.doubleValue();

          try {
            d = new Double(table.getValueAt(lp, dob).toString());
            bathyRec.dob = d.doubleValue();
          } catch (Exception err) {
          }

          bathyList.add(bathyRec);
        } catch (Exception err) {
          // just ignore
        }
      }
    } else {
      // create from a file
      boolean ok = readBathyFile(bathyFile);
      if (!ok) {
        dvCore.logger.severe("Failed to read " + bathyFile);
        JOptionPane.showMessageDialog(null, "Failed to successfully read " + bathyFile, "DataVerse", JOptionPane.ERROR_MESSAGE);
        setVisible(false);
        setVisible(true);
        return null;
      }
    }

    // run through it and find all values for graphing
    for (int lp = 0; lp < bathyList.size(); lp++) {
      bathyRecord bathyRec = (bathyRecord) bathyList.elementAt(lp);
      if (bathyRec.kp < startKP) startKP = bathyRec.kp;
      if (bathyRec.kp > endKP) endKP = bathyRec.kp;
      if (bathyRec.depth > maxDepth) maxDepth = bathyRec.depth;
      if (bathyRec.depth < minDepth) minDepth = bathyRec.depth;
      // Only DoB values below 9 can set the DoB scale. Records without a DoB keep 0.
      if (bathyRec.dob > maxDoB) {
        if (bathyRec.dob < 9) maxDoB = bathyRec.dob;
      }

      if (lp > 1) {
        // An unchanged KP would divide by zero, so such records leave the slope as it was.
        if ((bathyRec.kp - lastKP) != 0) {
          // Slope is the absolute angle in degrees between this record and the previous one, with
          // the KP step multiplied by 1000 to match depth units. For example, depth 50 to 60 over
          // KP 1.000 to 1.010 gives atan(-10/10), which is 45 degrees, then capped at 25.
          slope = Math.abs(Math.atan((lastDepth - bathyRec.depth) / (1000 * (bathyRec.kp - lastKP))) * 180 / Math.PI);
          if (slope > 25) slope = 25;  // cut-off 
          if (slope > maxSlope) maxSlope = slope;
        }
      }
      lastKP = bathyRec.kp;
      lastDepth = bathyRec.depth;
    }

    // Make an arbitrary div of 10
    maxSlope = maxSlope / 10;

    // If custom KPs were specified, use them instead
    if (customKPs) {
      startKP = minKP;
      endKP = maxKP;
    }

    // define how many decimal places to show
    NumberFormat form = NumberFormat.getInstance();
    form.setMaximumFractionDigits(3);
    form.setMinimumFractionDigits(3);
    // Decimal places follow the KP span: a span of 5 shows 2, a span of 50 shows 1, and a span of
    // 500 shows 0.
    if ((endKP - startKP) > 1) {
      form.setMaximumFractionDigits(2);
      form.setMinimumFractionDigits(2);
    }
    if ((endKP - startKP) > 10) {
      form.setMaximumFractionDigits(1);
      form.setMinimumFractionDigits(1);
    }
    if ((endKP - startKP) > 100) {
      form.setMaximumFractionDigits(0);
      form.setMinimumFractionDigits(0);
    }

    Image img = createImage(width, height);
    Graphics g = img.getGraphics();

    g.setColor(Color.white);
    g.fillRect(0, 0, width, height);
    g.setColor(Color.black);

    // make font a bit larger
    Font font = g.getFont();
    // The font is made 2 points larger than the image default.
    font = font.deriveFont((float) (font.getSize() + 2.0));
    g.setFont(font);

    // draw and label KP axis
    interval = dvCore.autoScale(startKP, endKP, 10);
    // Int casts truncate toward zero, so the axis snaps to whole intervals. For example, startKP
    // 12.3 and endKP 27.1 with interval 2 give lowKP 12 and highKP 28; with custom KPs, highKP is
    // 26.
    lowKP = (int) (startKP / interval) * interval;
    // Any negative start is replaced by a single interval below zero.
    if (startKP < 0) lowKP = -interval;
    highKP = (int) (endKP / interval) * interval;
    if (!customKPs) highKP = (int) (1 + endKP / interval) * interval;

    g.drawLine(leftMargin + margin, margin, leftMargin + margin, height - bottomMargin - margin);
    g.drawLine(width - rightMargin - margin, margin, width - rightMargin - margin, height - bottomMargin -
        margin);
    for (double lp = lowKP; lp <= highKP; lp += interval) {
      int x = (int) ((lp - lowKP) / (highKP - lowKP) * sizeX + leftMargin) + margin;
      g.drawLine(x, height - bottomMargin + 5 - margin, x, height - bottomMargin - margin);
      g.drawString(form.format(lp), x - margin, height - 12 - margin);
    }

    // label depth/DoB axis
    minDepth = (int) (minDepth / 10);
    minDepth = minDepth * 10;
    maxDepth = (int) (maxDepth / 10) + 1;
    maxDepth = maxDepth * 10;
    range = maxDepth - minDepth;

    g.drawLine(leftMargin + margin, margin + sizeY, width - rightMargin - 1 - margin,
        margin + sizeY);

    g.setColor(new Color(0, 176, 240));

    interval = dvCore.autoScale(0, range, 5);
    for (int lp = (int) minDepth; lp <= maxDepth; lp = (int) (lp + interval)) {
      // Larger depth values are drawn lower, because image y grows downward.
      int y = (int) (sizeY * (lp - minDepth) / range + 0.5) + margin;
      g.drawLine(leftMargin + margin, y, leftMargin - 5 + margin, y);
      g.drawString(lp + "m", 30, y + 10);
    }
    g.setColor(new Color(255, 96, 96));
    if (doSlope) {
      maxSlope = (int) (maxSlope + 0.5);
      for (int lp = 0; lp <= maxSlope; lp++) {
        // The right axis is flipped so that 0 sits at the bottom of the plot.
        int y = -((int) (sizeY * ((double) lp) / maxSlope + 0.5) - sizeY) + margin;
        g.drawLine(leftMargin + margin + sizeX, y, leftMargin + margin + sizeX + 5, y);
        g.drawString(lp + "\ufffd", leftMargin + sizeX + margin + 8, y + 10);
      }
    } else {
      maxDoB = (int) (maxDoB + 0.5);
      for (int lp = 0; lp <= maxDoB; lp++) {
        int y = -((int) ((sizeY) * ((double) lp) / maxDoB + 0.5) - sizeY) + margin;
        g.drawLine(leftMargin + margin + sizeX, y, leftMargin + margin + sizeX + 5, y);
        g.drawString(lp + "", leftMargin + sizeX + margin + 8, y + 10);
      }
    }

    // draw graph
    g.setColor(new Color(0, 180, 240));
    // From here on bathyList must hold at least one record, since elementAt(0) throws on an empty
    // Vector.
    bathyRecord bathyRec = (bathyRecord) bathyList.elementAt(0);
    lastX = (int) ((bathyRec.kp - lowKP) / (highKP - lowKP) * sizeX + leftMargin) + margin;
    lastY = (int) (sizeY * (bathyRec.depth - minDepth) / range + 0.5) + margin;
    Graphics2D g2D = (Graphics2D) g;
    g2D.setStroke(new BasicStroke(2));

    g2D.setColor(new Color(0, 180, 240));
    for (int lp = 1; lp < bathyList.size(); lp++) {
      bathyRec = (bathyRecord) bathyList.elementAt(lp);
      int x = (int) ((bathyRec.kp - lowKP) / (highKP - lowKP) * sizeX + leftMargin) + margin;
      int y = (int) (sizeY * (bathyRec.depth - minDepth) / range + 0.5) + margin;
      g2D.drawLine(lastX, lastY, x, y);
      lastX = x;
      lastY = y;
    }

    g.setColor(new Color(255, 96, 96));
    g2D.setColor(new Color(255, 96, 96));
    bathyRec = (bathyRecord) bathyList.elementAt(0);
    lastX = (int) ((bathyRec.kp - lowKP) / (highKP - lowKP) * sizeX + leftMargin) + margin;
    for (int lp = 1; lp < bathyList.size(); lp++) {
      bathyRec = (bathyRecord) bathyList.elementAt(lp);
      int x = (int) ((bathyRec.kp - lowKP) / (highKP - lowKP) * sizeX + leftMargin) + margin;
      int y;
      if (doSlope) {
        if ((bathyRec.kp - lastKP) != 0) {
          slope = Math.abs(Math.atan((lastDepth - bathyRec.depth) / (1000 * (bathyRec.kp - lastKP))) * 180 / Math.PI);
          if (slope > 25) slope = 25;  // cut-off 
        } else {
          // A repeated KP reuses the previous slope rather than dividing by zero.
          slope = lastSlope;
        }
        y = -((int) ((sizeY) * slope / maxSlope + 0.5) - sizeY) + margin;
      } else {
        y = -((int) ((sizeY) * Math.abs(bathyRec.dob) / maxDoB + 0.5) - sizeY) + margin;
      }
      // The first segment starts at its own height, because lastY still holds the depth line's
      // last point.
      if (lp == 1) lastY = y;
      g2D.drawLine(lastX, lastY, x, y);
      lastX = x;
      lastY = y;
      lastKP = bathyRec.kp;
      lastDepth = bathyRec.depth;
      lastSlope = slope;
    }

    // Now label X axis
    g.setFont(g.getFont().deriveFont((float) (g.getFont().getSize() * 1.3)));
    g.setFont(g.getFont().deriveFont(Font.BOLD));

    FontMetrics fm = g.getFontMetrics();
    int xTitleWidth = fm.stringWidth(xTitle);
    int yTitleWidth = fm.stringWidth(yTitle);

    g.setColor(Color.black);
    // The X title is centred horizontally near the bottom edge.
    g.drawString(xTitle, (int) ((width - xTitleWidth) / 2.0), height - 16);

    // Now for y titles
    AffineTransform transform = new AffineTransform();
    transform.rotate(-Math.PI / 2);
    Font rotatedFont = g.getFont().deriveFont(transform);
    g.setFont(rotatedFont);
    // The rotated font draws the Y title bottom to top, centred vertically by its width.
    g.drawString(yTitle, 15, height - (int) ((height - yTitleWidth) / 2.0));

    return (imageToRTFstring(width, height, img, title));
  }

  /**
   * Image to RTF string.
   *
   * @param img Image to turn into text string for RTF
   * @return RTF text version of the image
   */
  private String imageToRTFstring(int width, int height, Image img, String title) {
    String picStr;

    // RTF picture header: picw and pich are the pixel size, and picscale 50 shows the image at
    // half size.
    picStr = "{\n\\shppict{\\pict\\picscalex50\\picscaley50\\picw" + width + "\\pich" + height + "\\jpegblip\n";

    // The cast only works if createImage returned a BufferedImage. It sits outside the try, so a
    // failure here is not turned into null.
    BufferedImage buffImg = (BufferedImage) img;

    try {
      File fl = File.createTempFile("DVgraph_", ".jpg");
      // The temporary JPEG stays on disk until the JVM exits.
      fl.deleteOnExit();

      ImageIO.write(buffImg, "JPG", fl);
      int size = (int) fl.length();

      // string it
      BufferedInputStream imageIp = new BufferedInputStream(new FileInputStream(fl.getAbsoluteFile()));
      // Each byte becomes two hex digits, so the array is twice the file length. For example, byte
      // 10 becomes "0a", and bytes below 16 get a leading zero.
      char[] jpgStr = new char[size * 2];
      for (int lp = 0; lp < size; lp++) {
        int i = imageIp.read();
        String hexStr = Integer.toHexString(i);
        if (i < 16) {
          jpgStr[2 * lp] = '0';
          jpgStr[2 * lp + 1] = hexStr.charAt(0);
        } else {
          jpgStr[2 * lp] = hexStr.charAt(0);
          jpgStr[2 * lp + 1] = hexStr.charAt(1);
        }
      }
      imageIp.close();

      picStr += new String(jpgStr) + "}}\n";
    } catch (Exception e) {
      // Any I/O failure returns null, which makeBathyGraph passes on to its caller.
      return null;
    }

    // Write title
    picStr += "{\\rtlch\\fcs1\\af0\\ltrch\\fcs0\\insrsid11497477\\par}\n";
    // The title is inserted into the RTF as given, so braces or backslashes in it change the RTF.
    picStr += "{\\rtlch\\fcs1\\af0\\ltrch\\fcs0\\b\\insrsid924271\\charrsid924271 " + title + "\\par}\n";

    return picStr;
  }

  /**
   * Reads comma-separated lines of KP, depth and an optional DoB. Lines that do not parse,
   * including blank ones, are skipped. Returns false only if opening or reading fails.
   */
  private boolean readBathyFile(String filename) {
    // clear vector just to be safe
    bathyList = new Vector();

    try {
      FileReader fr = new FileReader(filename);
      BufferedReader is = new BufferedReader(fr);

      while (true) {
        String line;

        line = is.readLine();
        if (line != null) {
          try {
            String bits[] = line.split(",");

            bathyRecord bathyRec = new bathyRecord();
            Double d = new Double(bits[0]);
            bathyRec.kp = d.doubleValue();
            d = new Double(bits[1]);
            bathyRec.depth = d.doubleValue();

            try {
              d = new Double(bits[2]);
              // DoB is stored as a magnitude. If it is missing or not numeric, it stays 0.
              bathyRec.dob = Math.abs(d.doubleValue());
            } catch (Exception err) {
            }

            bathyList.add(bathyRec);
          } catch (Exception err) {
            // just ignore
          }
        }
        // Stop only after the null that marks end of file.
        if (line == null) break;
      }

      is.close();
    } catch (Exception err) {
      return false;
    }

    return true;
  }

  /**
   * Copies table to clipboard, so can paste it into other applications.
   */
  private void copyTableToClipBoard() {
    Clipboard clipBoard = Toolkit.getDefaultToolkit().getSystemClipboard();

    StringBuffer sbf = new StringBuffer();
    String value = "";

    int numcols = table.getColumnCount();
    int numrows = table.getRowCount();

    sbf.append("<HTML><BODY>\n");
    sbf.append("<TABLE BORDER=1 CELLSPACING=0 CELLPADDING=2><TR BGCOLOR=\"#AAAAFF\">");
    for (int j = 0; j < numcols; j++) {
      sbf.append("<TD><p style=\"font-size:10px\"><B>" + table.getColumnName(j) + "</B></p></TD>");
    }
    sbf.append("</TR>\n");

    // With no selection every row is copied; otherwise only the selected rows are copied, in
    // getSelectedRows order.
    if (table.getSelectedRowCount() == 0) {
      for (int i = 0; i < numrows; i++) {
        sbf.append("<TR>");
        for (int j = 0; j < numcols; j++) {
          String colName = table.getColumnName(j);
          // Cells in columns named Date or Time must hold Date values, or the cast throws.
          if (colName.equals("Date")) {
            value = dvCore.niceDate((Date) table.getValueAt(i, j));
          } else if (colName.equals("Time")) {
            value = dvCore.niceTime((Date) table.getValueAt(i, j));
          } else {
            value = table.getValueAt(i, j) + "";
          }
          sbf.append("<TD><p style=\"font-size:10px\">" + value + "</p></TD>");
        }
        sbf.append("</TR>\n");
      }
    } else {
      // Get selected items
      int[] sels = table.getSelectedRows();
      for (int i = 0; i < sels.length; i++) {
        sbf.append("<TR>");
        for (int j = 0; j < numcols; j++) {
          String colName = table.getColumnName(j);
          if (colName.equals("Date")) {
            value = dvCore.niceDate((Date) table.getValueAt(sels[i], j));
          } else if (colName.equals("Time")) {
            value = dvCore.niceTime((Date) table.getValueAt(sels[i], j));
          } else {
            value = table.getValueAt(sels[i], j) + "";
          }
          sbf.append("<TD><p style=\"font-size:10px\">" + value + "</p></TD>");
        }
        sbf.append("</TR>\n");
      }
    }

    sbf.append("</TABLE></BODY></HTML>");

    HtmlSelection stsel = new HtmlSelection(sbf.toString());

    clipBoard.setContents(stsel, null);
  }

  /**
   * Shows video related to the event we're on.
   */
  private void showVideo() {
    // Exactly one selected row is required, because one row supplies the date.
    if (table.getSelectedRowCount() != 1) {
      JOptionPane.showMessageDialog(this, "Please select ONE row.", "DataVerse", JOptionPane.WARNING_MESSAGE);
      setVisible(false);
      setVisible(true);
      return;
    }

    int row = table.getSelectedRow();

    int filenameCol = findColumn("Filename");
    if (filenameCol == -1) {
      JOptionPane.showMessageDialog(this, "Filename column must be in table for this to work.",
          "DataVerse", JOptionPane.WARNING_MESSAGE);
      return;
    }

    // A Date column is preferred, and Time is used only when Date is absent.
    int dateCol = findColumn("Date");
    if (dateCol == -1) {
      dateCol = findColumn("Time");
    }

    if (dateCol == -1) {
      JOptionPane.showMessageDialog(this, "Date or time column must be in table for this to work.",
          "DataVerse", JOptionPane.WARNING_MESSAGE);
      return;
    }

    if (vsDialog.isDefault) {
      vsDialog vsd = new vsDialog(null);
      vsd.setVisible(true);
    } else { // Play it locally
      dvCore.playVideoLocally(asset, (Date) table.getValueAt(row, dateCol), 0, 0);
    }

  }

}
