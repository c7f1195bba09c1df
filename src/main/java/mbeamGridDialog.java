/*
 * Turns a set of multibeam point files into regular grids of a chosen cell size, doing the work on
 * a background thread. The selector lists year / set entries found under each year's MBEAM
 * directory; the Grid button reads the set's square size and terrain flag and calls doGridding,
 * which clears the set's _gridded output directory and starts the worker. For each file whose name
 * contains _N the worker calls readSquare, gridData and saveSquare, passing data through the
 * shared fields cloudPoints, cloudColours, cloudGrid, cloudGridNum, cloudAPEM, fe and fn. The
 * working flag keeps OK and Cancel from closing the dialog meanwhile.
 */
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;

import utils.dvCore;

public class mbeamGridDialog extends JDialog implements ActionListener {

  private String asset=null;
  private JButton okBtn;
  private JButton cancelBtn;
  private JButton gridBtn;
  private JComboBox tableSel;
  private JTextField gridTxt;
  private JTextField progressTxt;
  private JPanel topPanel;
  private JPanel btnsPanel;
  /**
   * Set on the event thread in doGridding and cleared by the worker thread; volatile makes the
   * cleared value visible to actionPerformed.
   */
  private volatile boolean working=false;

  /**
   * One point per record of the current file, with x from the first float, y the depth or height
   * and z the second float; replaced for every file read.
   */
  private Point3f cloudPoints[];
  /**
   * Indexed [x][y]; holds the highest y per cell for terrain or the mean y otherwise. cloudGridNum
   * counts points per cell, and after gridData any value above 0 marks a cell as filled.
   */
  private float cloudGrid[][];
  private int cloudGridNum[][];
  private Color3f cloudColours[];
  private Color3f cloudAPEM[][];
  /**
   * Offsets of the square's origin within its block, set by readSquare; gridData subtracts fe and
   * adds fn to map points to cells, and saveSquare reverses this for cell centres.
   */
  private double fe=0.0;
  private double fn=0.0;
  private int cellStartE=0;
  private int cellStartN=0;

  public mbeamGridDialog(String asst)
  {
    asset = asst;
    GridBagConstraints c = new GridBagConstraints();
    GridBagLayout gridBag = new GridBagLayout();

    setLayout(gridBag);
    setResizable(true);
    setModal(true);
    setTitle("Grid Multibeam Data");
    setModal(true);
    setSize(400, 240);
    setLocation(400,400);

    Insets margin = new Insets(0, 0, 0, 0);

    // set the constraints

    c.weightx = 1.0;
    c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    c.gridwidth = 1;
    c.gridheight = 1;

    topPanel = new JPanel();
    topPanel.setLayout(gridBag);

    btnsPanel = new JPanel();
    btnsPanel.setLayout(gridBag);

    JLabel t7 = new JLabel(" Multibeam set ");
    c.gridwidth = 1; gridBag.setConstraints(t7, c);
    topPanel.add(t7);

    tableSel = new JComboBox();
    gridBag.setConstraints(tableSel, c);
    topPanel.add(tableSel);

    JLabel t8 = new JLabel("");
    c.gridwidth = GridBagConstraints.REMAINDER; gridBag.setConstraints(t8, c);
    topPanel.add(t8);


    JLabel t6 = new JLabel(" Grid size ");
    c.gridwidth = 1; gridBag.setConstraints(t6, c);
    topPanel.add(t6);

    gridTxt = new JTextField("0.10");
    gridBag.setConstraints(gridTxt, c);
    topPanel.add(gridTxt);

    JLabel t5 = new JLabel("m");
    c.gridwidth = GridBagConstraints.REMAINDER; gridBag.setConstraints(t5, c);
    topPanel.add(t5);     


    JLabel t9 = new JLabel(" ");
    c.gridwidth = 1; gridBag.setConstraints(t9, c);
    topPanel.add(t9);


    gridBtn = new JButton(" Grid ");
    gridBtn.addActionListener(this);
    gridBag.setConstraints(gridBtn, c);
    topPanel.add(gridBtn);

    JLabel t10 = new JLabel("");
    c.gridwidth = GridBagConstraints.REMAINDER; gridBag.setConstraints(t10, c);
    topPanel.add(t10);


    JLabel t6b = new JLabel(" Progress ");
    c.gridwidth = 1; gridBag.setConstraints(t6b, c);
    topPanel.add(t6b);

    progressTxt = new JTextField("  0 / 0");
    progressTxt.setEditable(false);
    gridBag.setConstraints(progressTxt, c);
    topPanel.add(progressTxt);

    JLabel t5b = new JLabel("");
    c.gridwidth = GridBagConstraints.REMAINDER; gridBag.setConstraints(t5b, c);
    topPanel.add(t5b);


    JLabel vLabel = new JLabel(" ");
    c.weighty = 100.0; c.gridwidth = 1; gridBag.setConstraints(vLabel, c);
    topPanel.add(vLabel);

    c.weighty = 1000.0;
    c.gridheight = 1;
    c.gridwidth = GridBagConstraints.REMAINDER;
    c.insets = new Insets(10, 10, 10, 10);
    gridBag.setConstraints(topPanel, c);
    this.add(topPanel);

    okBtn = new JButton("  OK  ");
    c.weighty = 1.0;
    c.gridwidth = 1;
    c.insets = new Insets(2, 2, 2, 2);
    c.gridheight = GridBagConstraints.REMAINDER;
    gridBag.setConstraints(okBtn, c);
    okBtn.setMargin(margin);
    okBtn.addActionListener(this);
    btnsPanel.add(okBtn);

    cancelBtn = new JButton("Cancel");
    c.gridwidth = GridBagConstraints.REMAINDER; gridBag.setConstraints(cancelBtn, c);
    cancelBtn.setMargin(margin);
    cancelBtn.addActionListener(this);
    btnsPanel.add(cancelBtn);

    c.gridwidth = GridBagConstraints.REMAINDER;
    c.gridheight = GridBagConstraints.REMAINDER;
    gridBag.setConstraints(btnsPanel, c);
    this.add(btnsPanel);

    populateTableList();
  }





  private void populateTableList()
  {
    // Cleared first because the worker calls this again after gridding, so the new _gridded set is
    // added without duplicating entries.
    tableSel.removeAllItems();

    for(int year=2010; year<2050; year++)
    {
      String mbeamDir = dvCore.getDirectory(asset, dvCore.filetypes.MBEAM, year, null, false);
      File fl = new File(mbeamDir);
      if(!fl.exists() || !fl.isDirectory()) continue;

      String[] dirlist = fl.list();
      if(dirlist==null) continue;

      for(int dlp=0; dlp<dirlist.length; dlp++)
      {
        File dfile = new File(mbeamDir + dirlist[dlp]);
        if(!dfile.isDirectory()) continue;
        // The entry format is fixed: actionPerformed takes the first four characters as the year
        // and everything from index 7 as the set name, the separator filling indexes 4 to 6. For
        // 2015 / surveyA that gives 2015 and surveyA.
        tableSel.addItem(year + " / " + dirlist[dlp]);
      }

    }
  }




  public void actionPerformed(ActionEvent evt)
  {
    if(evt.getSource()==cancelBtn) 
    { 
      // Closing is refused while working is set; the same check guards OK below.
      if(working)
      {
        JOptionPane.showMessageDialog(null, "Please wait until gridding completes.", "DataVerse", 
           JOptionPane.ERROR_MESSAGE);
        return;
      }
      this.setVisible(false);
      this.dispose();
    }


    if(evt.getSource()==okBtn)
    {
      if(working)
      {
        JOptionPane.showMessageDialog(null, "Please wait until gridding completes.", "DataVerse", 
           JOptionPane.ERROR_MESSAGE);
        return;
      }
      this.setVisible(false);
      this.dispose();
    }


    if(evt.getSource()==gridBtn)
    {
      String selection = (String)tableSel.getSelectedItem();
      if(selection==null) return;
      Integer year = new Integer(selection.substring(0,4));
      String mbeamDir = dvCore.getDirectory(asset, dvCore.filetypes.MBEAM, year, null, false) 
          + selection.substring(7);

      int squareSize = 0;
      Double d;
      try { d = new Double(gridTxt.getText().trim()); }
      catch(Exception e)
      {
        JOptionPane.showMessageDialog(null, "Invalid grid size.", "DataVerse", 
           JOptionPane.ERROR_MESSAGE);
        return;
      }

      // Only the file's presence matters; its contents are not read.
      File fl = new File(mbeamDir + "/isTerrain.txt");
      boolean isTerrain = fl.exists();

      // The first line of cellSize.txt gives the square size in whole metres. A missing,
      // unreadable or non-integer file falls back to 10; an empty file leaves it at 0.
      fl = new File(mbeamDir + "/cellSize.txt");
      FileReader fr = null;
      try
      {
        fr = new FileReader(fl);
        BufferedReader is = new BufferedReader(fr);
        String str = is.readLine();
        if(str!=null) 
        { 
          Integer i = new Integer(str.trim());
          squareSize = i.intValue();
        }
        is.close();
        fr.close();
      }
      catch(Exception e)
      {
        squareSize = 10;
        try { if(fr!=null) fr.close(); } catch(Exception e2) {}
      }

      doGridding(year, (String)tableSel.getSelectedItem(), squareSize, d.doubleValue(), isTerrain);
    }


  }




// grid the multibeam squares of the selected set

  private void doGridding(final int year, String selection, final int squareSize, 
                final double cellSize, final boolean isTerrain)
  {
    final String mbeamDir = dvCore.getDirectory(asset, dvCore.filetypes.MBEAM, year, null, false) 
            + "/" + selection.substring(7);

    final File fl = new File(mbeamDir);
    final String[] files = fl.list();

    // Output goes to a sibling directory named after the set with _gridded appended.
    final String outputDir = mbeamDir + "_gridded/";
    File fl2 = new File(outputDir);
    fl2.mkdirs();

    // Plain files left from an earlier run are deleted because saveSquare opens its output in
    // append mode; without this a second run would add its cells after the old ones.
    // Subdirectories are kept.
    File[] outfiles = fl2.listFiles();
    for(int lp=0; lp<outfiles.length; lp++)
    {
      if(!outfiles[lp].isDirectory()) outfiles[lp].delete();
    }


    // Set before the thread starts, so OK and Cancel refuse to close from this point.
    working = true;
    Thread it = new Thread()
    {
      public void run()
      {
        progressTxt.setText("  0 / " + files.length);

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The maximum counts every entry, including those skipped below, so progress reaches its
        // end after the last entry.
        ProgressMonitor pm = new ProgressMonitor(null, "Gridding", null, 0, files.length);
        pm.setMillisToPopup(10);

        for(int lp=0; lp<files.length; lp++)
        {
          // Only names containing _N are treated as point squares; other entries, such as the
          // metadata text files, are skipped but still advance the progress.
          if(files[lp].contains("_N"))
          {
            // Names containing _apem carry a colour per point and use 16-byte records instead of
            // 12.
            boolean isAPEM = files[lp].contains("_apem");
            // The three calls must stay in this order: gridData reads the fields readSquare fills,
            // and saveSquare reads the grids gridData builds.
            readSquare(mbeamDir, files[lp], isAPEM, isTerrain, squareSize);
            gridData(isAPEM, isTerrain, squareSize, cellSize);
            saveSquare(outputDir + files[lp] + "_gridded", isAPEM, cellSize);
          }

          progressTxt.setText("  " + (lp+1) + " / " + files.length);

          pm.setProgress(lp+1);
        }
        pm.close();

        // Reloading the selector makes the new _gridded set selectable.
        populateTableList();

        setCursor(Cursor.getDefaultCursor());
        working=false;

        try
        {
          // The square size is written under the same file name the Grid button reads, and
          // isTerrain.txt is written only for terrain, where its presence alone sets the flag, so
          // the gridded set can be read again by this dialog.
          FileWriter fw = new FileWriter(new File(outputDir + "cellSize.txt"));
          fw.write(squareSize + "\n");
          fw.close();

          fw = new FileWriter(new File(outputDir + "manualGridSize.txt"));
          fw.write(cellSize + "\n");
          fw.close();

          if(isTerrain)
          {
            fw = new FileWriter(new File(outputDir + "isTerrain.txt"));
            fw.write(squareSize + "\n");
            fw.close();
          }
        }
        catch(Exception e)
        {
          System.out.println("Error writing to " + outputDir);
          JOptionPane.showMessageDialog(null, "Error writing gridding metadata to " + outputDir, "DataVerse", 
             JOptionPane.ERROR_MESSAGE);
          return;
        }

        JOptionPane.showMessageDialog(null, "Gridding complete.", "DataVerse", 
           JOptionPane.INFORMATION_MESSAGE);
      }
    };
    it.start();
  }









// read the points from the requested square of multibeam data

  private void readSquare(String path, String filename, boolean isAPEM, boolean isTerrain,
                              int squareSize)
  {
    float line[] = new float[3];
    if(isAPEM) line = new float[4];
    int pointsFound=0;
    FileInputStream in = null;

    try
    {
      // For a name such as E512000_N6105000_apem, posn1 is 7, so the easting is the text from
      // index 1 to 7, 512000; posn2 is the next underscore at 16, giving the northing 6105000.
      // Without a suffix the northing runs to the end of the name. The first character is skipped
      // whatever it is.
      int posn1 = filename.indexOf("_N");
      Integer i = new Integer(filename.substring(1, posn1));
      cellStartE = i.intValue();
      int posn2 = filename.indexOf("_", posn1+3);
      if(posn2==-1) i = new Integer(filename.substring(posn1+2));
      else i = new Integer(filename.substring(posn1+2, posn2));
      cellStartN = i.intValue();

// find out how many floats are in the file and set up a byte buffer
      File fl = new File(path + "/" + filename);
      long fsize = fl.length();
      in = new FileInputStream(fl);
      FileChannel fileIn = in.getChannel();
      // The whole file is read into one buffer sized from its length, then flipped so reading
      // starts at byte 0.
      ByteBuffer byteBuffer = ByteBuffer.allocate((int)fsize);
      fileIn.read(byteBuffer);
      byteBuffer.flip();

      // The float view uses the buffer's default big-endian order, so each record is three or four
      // big-endian floats.
      FloatBuffer buffer1 = byteBuffer.asFloatBuffer();

      // fe is the easting's remainder within its 1000 m block and fn is the negated northing
      // remainder: easting 512300 and northing 6105200 give fe 300 and fn -200. Squares larger
      // than 1000 use their own size as the block; with 2000, easting 512300 still gives fe 300.
      if(squareSize <= 1000)
      {
        fe = (float)(cellStartE - (1000.0 * (int)(cellStartE / 1000.0)));
        fn = (float)((1000.0 * (int)(cellStartN / 1000.0)) - cellStartN);
      }
      else
      {
        fe = (float)(cellStartE - ((double)squareSize * (int)(cellStartE / (double)squareSize)));
        fn = (float)(((double)squareSize * (int)(cellStartN / (double)squareSize)) - cellStartN);
      }

      int rowCount;
      // Integer division drops any trailing partial record.
      if(!isAPEM) rowCount = (int)fsize / 12;
      else
      {
        rowCount = (int)fsize / 16;
        cloudColours = new Color3f[rowCount];
      }
      cloudPoints = new Point3f[rowCount];

      for(int rdlp=0; rdlp<rowCount; rdlp++)
      {
        buffer1.get(line);

        float depth;
        if(isTerrain) depth = line[2];
        else depth = Math.abs(line[2]);

        if(isAPEM)
        {
         // The fourth float's raw bits are split into four big-endian bytes; byte 0 is ignored and
         // bytes 1 to 3 become red, green and blue scaled to 0..1, matching the layout saveSquare
         // writes.
         byte[] colour = ByteBuffer.allocate(4).putFloat(line[3]).array();
         cloudColours[pointsFound] = new Color3f(
           (float)((colour[1]&0xff) / 255.0),
           (float)((colour[2]&0xff) / 255.0),
           (float)((colour[3]&0xff) / 255.0)
         );
        }

        Point3f pt = new Point3f(line[0], depth, line[1]);
        cloudPoints[pointsFound++] = pt;
      }

      fileIn.close();
      in.close();

    }
    catch(Exception e)
    {
      System.out.println("Error reading " + filename);
      // A failed read leaves no points, so gridData produces no filled cells and saveSquare writes
      // no records.
      cloudPoints = new Point3f[0];
    }
    finally
    {
      try { if(in!=null) in.close(); } catch(Exception e) {}
    }
  }






// calculate a grid averaged along the y axis, or high points only for terrain
// can also be used for choosing the nearest mid point for the colours 

  private void gridData(boolean isAPEM, boolean isTerrain, int sizeMetres, double cellSize)
  {
    // The grid side is the square size divided by the cell size, truncated; a 10 m square with 0.5
    // m cells gives 20 by 20 cells.
    int gridSize = (int)(sizeMetres / cellSize);
    cloudGrid = new float[gridSize][gridSize];
    cloudGridNum = new int[gridSize][gridSize];
    if(isAPEM) cloudAPEM = new Color3f[gridSize][gridSize];

    if(isTerrain)
    {
      for(int c=0; c<cloudPoints.length; c++)
      {
        // Points are shifted into the square's own frame and binned by truncation; for x 300.73
        // with fe 300 and cells of 0.5, e is 0.73 and cellX is 1. Indexes past the far edge are
        // clamped into the last row or column.
        double e = (double)cloudPoints[c].x - fe;
        double n = (double)cloudPoints[c].z + fn;
        int cellX = (int)(e/cellSize);
        int cellY = (int)(n/cellSize);
        if(cellX >= gridSize) cellX = gridSize-1;
        if(cellY >= gridSize) cellY = gridSize-1;

        // The first point seeds the cell rather than comparing with the array's initial 0, since
        // terrain heights can be negative; later points replace it only if higher, and the colour
        // follows the highest point.
        if( cloudGridNum[cellX][cellY] == 0)
        {
           cloudGrid[cellX][cellY] = cloudPoints[c].y;
           cloudGridNum[cellX][cellY] = 1;
           if(isAPEM) cloudAPEM[cellX][cellY] = cloudColours[c];
        }
        else
        {
          if(cloudGrid[cellX][cellY] < cloudPoints[c].y)
          {
            cloudGrid[cellX][cellY] = cloudPoints[c].y;
            if(isAPEM) cloudAPEM[cellX][cellY] = cloudColours[c];
          }
        }
      }
    }    
    else
    {
      for(int c=0; c<cloudPoints.length; c++)
      {
        double e = (double)cloudPoints[c].x - fe;
        double n = (double)cloudPoints[c].z + fn;
        int cellX = (int)(e/cellSize);
        int cellY = (int)(n/cellSize);
        if(cellX >= gridSize) cellX = gridSize-1;
        if(cellY >= gridSize) cellY = gridSize-1;

        // Values are summed and counted, then divided below: heights 10, 11 and 12 in one cell
        // give 33 over 3, or 11. The colour kept is that of the last point binned.
        cloudGrid[cellX][cellY] += cloudPoints[c].y;
        cloudGridNum[cellX][cellY]++;
        if(isAPEM) cloudAPEM[cellX][cellY] = cloudColours[c];
      }

      for(int cx=0; cx<gridSize; cx++)
        for(int cy=0; cy<gridSize; cy++)
        {
          if(cloudGridNum[cx][cy] > 1) 
          {
            cloudGrid[cx][cy] = (float)((double)cloudGrid[cx][cy] / (double)cloudGridNum[cx][cy]);
            // The count is reset to 1 so later steps read it only as a filled flag.
            cloudGridNum[cx][cy] = 1;
          }
        }
    }

    if(!isAPEM)
    {
      // Non-colour grids fill single-cell gaps from the neighbours left and right, or else above
      // and below: neighbours 4.0 and 5.0 give 4.5. Border cells are never filled, and a cell
      // filled here counts as a neighbour for cells visited later in the sweep.
      for(int cy=1; cy<gridSize-1; cy++)
        for(int cx=1; cx<gridSize-1; cx++)
          if(cloudGridNum[cx][cy] == 0)
          {
            if(cloudGridNum[cx-1][cy] > 0 && cloudGridNum[cx+1][cy] > 0)
            {
              cloudGrid[cx][cy] = (float)((cloudGrid[cx-1][cy] + cloudGrid[cx+1][cy])/2.0);
              cloudGridNum[cx][cy] = 1;
            }
            else
            if(cloudGridNum[cx][cy-1] > 0 && cloudGridNum[cx][cy+1] > 0)
            {
              cloudGrid[cx][cy] = (float)((cloudGrid[cx][cy-1] + cloudGrid[cx][cy+1])/2.0);
              cloudGridNum[cx][cy] = 1;
            }
           
          }
    }

    else
    {
      // Colour grids instead copy the previous cell forward along each interior row up to its last
      // filled column, so a run of empty cells takes the value and colour of the filled cell
      // before it. Column 0 and cells after lineEnd stay empty.
      for(int cy=1; cy<gridSize-1; cy++)
      {
        int lineEnd=0;
        for(int le=gridSize-1; le>0; le--)
          if(cloudGridNum[le][cy] > 0) { lineEnd=le; break; }

        for(int cx=1; cx<lineEnd; cx++)
          if(cloudGridNum[cx][cy] == 0)
            if(cloudGridNum[cx-1][cy] > 0)
            {
              cloudGrid[cx][cy] = cloudGrid[cx-1][cy];
              cloudGridNum[cx][cy] = 1;
              cloudAPEM[cx][cy] = cloudAPEM[cx-1][cy];
            }
      }
    }
  }





// save the squares in Eastings & Northings 

  private boolean saveSquare(String filename, boolean isAPEM, double cellSize)
  {
    try
    {
      int floatBytes=4;
      // Opened in append mode, which is why doGridding deletes old output first.
      FileOutputStream outfl = new FileOutputStream(filename, true);
      FileChannel file = outfl.getChannel();
      ByteBuffer buf;

      int size = cloudGrid[0].length;
      // Sized for every cell at 16 bytes, the larger record, so the buffer can hold any number of
      // filled cells of either kind.
      buf = ByteBuffer.allocate(size * size * (3*floatBytes+4));

      // Cells are written row by row, y outer and x inner, and only filled cells produce a record.
      for(int y=0; y<size; y++)
        for(int x=0; x<size; x++)
        if(cloudGridNum[x][y] > 0)
        {
          // The cell centre is mapped back by reversing gridData's shift: cellX 1 with 0.5 m cells
          // and fe 300 gives 300.75.
          buf.putFloat((float)((x+0.5)*cellSize + fe));
          buf.putFloat((float)((y+0.5)*cellSize - fn));

          buf.putFloat(cloudGrid[x][y]);

          if(isAPEM)
          {
             byte r,g,b;
             try
             { 
               // A null colour entry throws here and falls back to 0xA0 in all three channels.
               Color c = cloudAPEM[x][y].get();
               r = (byte)c.getRed();  
               g = (byte)c.getGreen();  
               b = (byte)c.getBlue();  
             }
             catch(Exception e)
             {
               r = g = b = (byte)0xA0;
             }

             // The leading 0xFF and then red, green and blue form the four bytes of the record's
             // fourth field, the order readSquare unpacks.
             buf.put( (byte)0xFF );
             buf.put( r );
             buf.put( g );
             buf.put( b );
          }

        }


      // Flipping limits the write to the bytes actually put, since the buffer is usually larger
      // than the data.
      buf.flip();
      file.write(buf);
      file.close();
      outfl.close();
    }
    catch(Exception e) 
    {
      System.out.println("Error writing " + filename);
      e.printStackTrace();
      return false; 
    }
    return true;
  }




}
