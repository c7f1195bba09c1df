import data.anomList;
import data.anomaly;
import data.event;
import data.eventList;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.Date;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import utils.dvCore;
import utils.prefs;

/**
 * Panel that draws event sets in pipe, nav, bar or riser mode and keeps one snapped event whose
 * fields are shown and edited in the text boxes.
 */
public class visualiser extends JPanel implements
        ActionListener, AdjustmentListener,
        MouseMotionListener, MouseListener,
        MouseWheelListener
{
    private boolean showBars = false;
    private boolean darkColours = false;
    private boolean OSmapMode = false;
    private double speedZoom = 0.05;
    private double navXoff = 0.0;
    private double navYoff = 0.0;
    private double speedXoff = 0.0;
    private int xsize = 900;
    private int ysize = 900;
    private int speedXsize = 900;
    /**
     * -1 means no set or event is snapped.
     */
    private int snappedSet = -1;
    private int snappedEvt = -1;

    private int lastVideoChannel = 0;

    private String asset;
    private boolean simple = false;

    private JButton pictureBtn;
    private JPanel speedPanel;
    private JPanel speedCanvas;

private enum dMode {PIPE, NAV, BAR, RISER};
    private dMode displayMode = dMode.NAV;
    private JTextField kpText, eText, nText;
    private JTextField depthText, dccText, dobText;
    private JTextField dateText, timeText, clocalText, cmsbText;
    private JTextField cp1Text, cp2Text;
    private JTextField anomText, xText, yText, zText;
    private JTextField distText, spanhText, spanlText;
    private JTextField commentText;
    private JTextField latText, longText;
    private JComboBox location, vchannelSel;
    private JButton codeBtn;

    private void mergeBathyByKP()
    {
        /** Set up a File dialog to get the bathy file name */
        JFileChooser jfc = new JFileChooser(prefs.lastLoadPath);
        jfc.setDialogTitle("Select bathy file");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setMultiSelectionEnabled(false);
        int retVal = jfc.showOpenDialog(null);
        // Cancel or close of the chooser leaves the set unchanged.
        if(retVal != JFileChooser.APPROVE_OPTION) return;

        File fl = jfc.getSelectedFile();
        if(fl == null) return;

        String resultStr = evtSet(snappedSet).mergeBathyByKP(fl.getAbsolutePath());
        JOptionPane.showMessageDialog(this, resultStr, "DataVerse", JOptionPane.INFORMATION_MESSAGE);
    }


    private void mergeBathyByTime()
    {
        /** Set up a File dialog to get the bathy file name */
        JFileChooser jfc = new JFileChooser(prefs.lastLoadPath);
        jfc.setDialogTitle("Select bathy file");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setMultiSelectionEnabled(false);
        int retVal = jfc.showOpenDialog(null);
        if(retVal != JFileChooser.APPROVE_OPTION) return;

        File fl = jfc.getSelectedFile();
        if(fl == null) return;

        String resultStr = evtSet(snappedSet).mergeBathByTime(fl.getAbsolutePath());
        JOptionPane.showMessageDialog(this, resultStr, "DataVerse", JOptionPane.INFORMATION_MESSAGE);
    }

    private void mergeNavByKP()
    {
        /** Set up a File dialog to get the nav file name */
        JFileChooser jfc = new JFileChooser(prefs.lastLoadPath);
        jfc.setDialogTitle("Select nav file");
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jfc.setMultiSelectionEnabled(false);
        int retVal = jfc.showOpenDialog(null);
        if(retVal != JFileChooser.APPROVE_OPTION) return;

        File fl = jfc.getSelectedFile();
        if(fl == null) return;

        String resultStr = evtSet(snappedSet).mergeNavByKP(fl.getAbsolutePath());
        JOptionPane.showMessageDialog(this, resultStr, "DataVerse", JOptionPane.INFORMATION_MESSAGE);
    }

    private void mergeCP()
    {
        String fname = prefs.cpMergeFile;
        // With no file remembered, the chooser starts from the code base.
        if(fname == null) fname = dvCore.codebase;
        cpDialog cpd = new cpDialog(prefs.cpMergeType, fname);
        // The dialog is modal, so the following lines run only after it has closed.
        cpd.show();   /** This is modal so wiull have returned here after dialog closes */

        // Preferences are saved only on OK, and before the merge, so the chosen file and type are
        // kept whatever the merge returns.
        if(!cpd.okPressed()) return;
        prefs.cpMergeFile = cpd.getCPfilename();
        prefs.cpMergeType = cpd.getMergeType();
        prefs.savePreferences();

        String resultStr = evtSet(snappedSet).mergeCP(cpd.getMergeType(), cpd.getCPfilename());
        JOptionPane.showMessageDialog(this, resultStr, "DataVerse", JOptionPane.INFORMATION_MESSAGE);
    }

    private void fillNavGaps()
    {
        String nStr = JOptionPane.showInputDialog(this, "Fill KP gaps larger than (m)", 12.0d);
        // Null means the dialog was cancelled.
        if(nStr == null) return;
        float spacing=0;
        try
        {
            Float d = new Float(nStr);
            spacing = d.floatValue();
        }
        catch(Exception e)
        {
            // Any input that does not parse as a number is rejected and the set is left unchanged.
            JOptionPane.showMessageDialog(this, "Bad value entered.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // With no set snapped, the first set is used.
        if(snappedSet == -1) snappedSet = 0;
        eventList elist = evtSet(snappedSet);
        elist.addNavMarkers(spacing);
        // The event list has changed, so the snap goes back to the first event.
        snappedEvt=0;
        repaint();
    }

    private void filterNth()
    {
        String nStr = JOptionPane.showInputDialog(this, "Filter by KP, Spacing (m)\n" +
                                                        "Will only remove nav marker events", 12.0d);
        if(nStr == null) return;
        double spacing = 0;
        try
        {
            Double d = new Double(nStr);
            spacing = d.doubleValue();
        }
        catch(Exception e)
        {
            JOptionPane.showMessageDialog(this, "Bad value entered.", "DataVerse", JOptionPane.ERROR_MESSAGE);
            return;
        }

        if(snappedSet == -1) snappedSet = 0;
        eventList elist = evtSet(snappedSet);
        // Only nav marker events are removed; other events stay whatever their spacing.
        elist.filterNthKP(spacing);
        snappedEvt=0;
        repaint();
    }

    /**
     * Set the highlight point to set <set>, index <index>
     * @param set event set index
     * @param index event index within the set
     * @param repaint whether to repaint afterwards
     */
    private void setSnappedPt(int set, int index, boolean repaint)
    {
        // Both indices are stored before checking, so a negative value leaves the panel with no
        // snapped point.
        snappedSet = set;
        snappedEvt = index;
        if(!(snappedSet>=0 && snappedEvt>=0)) return;
        event evt;
        try
        {
           evt = evtSet(snappedSet).item(snappedEvt);
        }
        catch(Exception e)
        {
            snappedEvt = -1;
            snappedSet = -1;
            return;
        }

        // A null event returns without repainting, even if repaint was asked for.
        if(evt == null) return;
        int x,y,nx,ny, bx;

        switch(displayMode)
        {
        case PIPE:
            x = getPix(evt.kp*1000);
            // Recentres only when the point falls within 20 pixels of either edge.
            if(x<20 || x>xsize-20) centreOnKP(evt.kp,false);
            break;

        case NAV:
            // Recentre the nav view if the point is off screen
            nx = getXpix(evt.e);
            ny = getYpix(evt.n);
            // Off-screen here also covers the 5-pixel margin at the top and left.
            if(nx < 5 || ny < 5 || nx > xsize || ny > ysize)
            {
                navXoff = -evt.e;
                navYoff = -evt.n;
                setScrollbars();
            }
            if(speedPanel.isVisible())
            {
                nx = getSpeedKPpix( evt.kp * 1000 );
                if(nx<5 || nx>speedXsize)
                {
                    // The strip has moved, so a repaint is forced whatever the caller asked.
                    repaint = true;
                    // Puts the event at the middle of the speed strip. Example: KP 2.5 gives 2500,
                    // speedXsize 900 and speedZoom 0.05 give 0.5*900/0.05 = 9000, so the offset is
                    // 6500. The cast drops any fraction.
                    speedXoff = (int) (-evtSet(snappedSet).item(snappedEvt).kp * 1000 + 0.5 * speedXsize / speedZoom);
                }
            }
            break;

        case BAR:
            bx = getPix(evt.kp*1000);
            if(bx<20 || bx>xsize-20) centreOnKP(evt.kp,false);
            break;

        case RISER:
            y = getDepthPix(evt.bathy);
            if(y<20 || y>ysize-20) centreOnDepth(evt.bathy,false);
            break;
        }
        if(repaint) repaint();
    }

    /**
     * Set Snapped point by Pipeline name, anomaly Number
     * @param pipename pipeline name
     * @param anomaly anomaly number
     * @param repaint whether to repaint afterwards
     */
    public void setSnappedPt(String pipename, String anomaly, boolean repaint)
    {
        // Either lookup returning -1 means not found; the snap is then left unchanged.
        int set = findPipeline(pipename);
        if(set == -1) return;
        int evtIndex = evtSet(set).findAnom(anomaly);
        if(evtIndex == -1) return;
        setSnappedPt(set, evtIndex, repaint);
    }

    public void showSnapped(Graphics g)
    {
        // With nothing snapped, every field is cleared and location goes back to its first entry.
        if(snappedEvt == -1)
        {
            codeBtn.setText("");
            kpText.setText("");
            dateText.setText("");
            timeText.setText("");
            eText.setText("");
            nText.setText("");
            anomText.setText("");
            dccText.setText("");
            depthText.setText("");
            dobText.setText("");
            clocalText.setText("");
            cmsbText.setText("");
            cp1Text.setText("");
            cp2Text.setText("");
            distText.setText("");
            spanhText.setText("");
            spanlText.setText("");
            location.setSelectedIndex(0);
            commentText.setText("");
            xText.setText("");
            yText.setText("");
            zText.setText("");
            latText.setText("");
            longText.setText("");
            return;
        }
        eventList el = evtSet(snappedSet);
        event evt = null;
        if(el != null) evt = el.item(snappedEvt);
        if(evt == null) return;
        g.setColor(Color.WHITE);

        NumberFormat form = NumberFormat.getInstance();
        // Grouping is off so the text boxes hold plain numbers that readAlphaFields can parse back
        // with Float and Double.
        form.setGroupingUsed(false);
        // Precision changes as the boxes are filled: 4 places for KP, 2 for distances and
        // coordinates, 1 for CP readings, 3 for the KP in the title line.
        form.setMinimumFractionDigits(4);
        form.setMaximumFractionDigits(4);
        commentText.setText(evt.comments);
        kpText.setText(form.format(evt.kp));
        dateText.setText(dvCore.niceDate(evt.dateTime));
        timeText.setText(dvCore.niceTime(evt.dateTime));
        form.setMinimumFractionDigits(2);
        form.setMaximumFractionDigits(2);
        dccText.setText(form.format(evt.dcc));
        depthText.setText(form.format(evt.bathy));
        dobText.setText(form.format(evt.dob));
        clocalText.setText(form.format(evt.coverLocal));
        cmsbText.setText(form.format(evt.coverMSB));
        distText.setText(form.format(evt.distance));
        spanlText.setText(form.format(evt.spanLength));
        spanhText.setText(form.format(evt.spanHeight));
        eText.setText(form.format(evt.e));
        nText.setText(form.format(evt.n));
        // In simple mode the x, y and z boxes show speed and the two cover values instead of the
        // dimensions.
        if(simple)
        {
            xText.setText(form.format(evt.speed));
            yText.setText(""+(int)evt.coverLocal);
            zText.setText(""+(int)evt.coverMSB);
        }
        else
        {
            xText.setText(form.format(evt.dimx));
            yText.setText(form.format(evt.dimy));
            zText.setText(form.format(evt.dimz));
        }
        latText.setText(""+evt.latitude);
        longText.setText(""+evt.longitude);
        form.setMinimumFractionDigits(1);
        form.setMaximumFractionDigits(1);
        cp1Text.setText(form.format(evt.cpContact));
        cp2Text.setText(form.format(evt.cpContinuous));
        form.setMinimumFractionDigits(0);
        form.setMaximumFractionDigits(0);
        if(evt.isAnomaly()) anomText.setBackground(Color.RED);
        else anomText.setBackground(Color.WHITE);
        anomText.setText(evt.anomaly);
        try
        {
            // A location that is not a valid number falls back to the first entry.
            Integer i = new Integer(evt.location);
            location.setSelectedIndex(i.intValue());
        }
        catch(Exception e)
        {
            location.setSelectedIndex(0);
        }
        vchannelSel.setSelectedIndex(evt.videoChannel);

        String str = el.getFilename()+" ";
        form.setMinimumFractionDigits(3);
        form.setMaximumFractionDigits(3);
        if(evt.code != null)
        {
            str = str+evt.code.longName()+" KP "+form.format(evt.kp);
            codeBtn.setText(evt.code.longName());
        }
        else
        {
            str = str+"EVENT CODE ERROR KP"+form.format(evt.kp);
            codeBtn.setText("EVENT CODE ERROR");
        }
        // Depth of burial is shown in the title only when it is non-zero.
        if(evt.dob != 0)
        {
            form.setMinimumFractionDigits(2);
            form.setMaximumFractionDigits(2);
            str = str+" DoB="+form.format(evt.dob);
        }
        // The count adds the event's own pictures to those on its anomaly database record, if one
        // exists.
        int numPics = evt.numPictures;
        if(evt.isAnomaly())
        {
            str = str+" Anomaly "+evt.anomaly;
            anomList anoms = anomList.getAnomDB(asset, el.getType(), el.getYear());
            anomaly anom = anoms.findAnom(el.getIdentifier(), evt.anomaly);
            if(anom != null)
            {
                numPics += anom.getNumPics();
            }
        }
        pictureBtn.setText("Pictures "+numPics);

        int x,y;
        switch(displayMode)
        {
        case PIPE:
            // With bars shown, the title moves from the top to the bottom of the panel.
            if(!showBars) g.drawString(str,10, 15);
            else g.drawString(str,10, ysize-16);
            g.setColor(Color.yellow);
            x = getPix(evt.kp*1000);
            g.drawRect(x-20, ysize/2-20-10, 40, 60);
            break;
        case NAV:
            g.drawString(str,10, 25);
            if(darkColours || OSmapMode) g.setColor(Color.black);
            else g.setColor(Color.yellow);
            g.drawOval(getXpix(evt.e)-7, getYpix(evt.n)-7, 15, 15);
            if(speedPanel.isVisible())
            {
                // The cursor line is drawn straight onto the speed canvas, not through the
                // Graphics passed in.
                g = speedCanvas.getGraphics();
                g.setColor(Color.yellow);
                x=getSpeedKPpix(evt.kp*1000);
                g.drawLine(x, 0, x, speedPanel.getHeight()-2);
            }
            break;
        case BAR:
            g.drawString(str,10,ysize-16);
            g.setColor(Color.white);
            x = getPix(evt.kp*1000);
            // Each set occupies a 56-pixel row in bar mode.
            y = snappedSet*56;
            g.drawRect(x-8, y+11, 16, 28);
            break;
        case RISER:
            // The riser view rebuilds the title with depth in metres instead of KP.
            str = el.getFilename()+" ";
            form.setMinimumFractionDigits(1);
            form.setMaximumFractionDigits(1);
            if(evt.code != null)
            {
                str = str+evt.code.longName()+" "+form.format(evt.bathy)+"m ";
                codeBtn.setText(evt.code.longName());
            }
            else
            {
                str = str+"EVENT CODE ERROR KP"+form.format(evt.bathy)+"m ";
                codeBtn.setText("EVENT CODE ERROR");
            }
            if(evt.isAnomaly()) str = str+" Anomaly "+evt.anomaly;
            g.drawString(str, 25, ysize-14);
            g.setColor(Color.yellow);
            x = getRiserX(snappedSet);
            y = getDepthPix(evt.bathy);
            g.drawRect(x-20-8, y-26, 56, 52);
            break;
        }
    }

    private void readAlphaFields()
    {
        int hour, min, secs, day, mnth, year;
        if(snappedSet == -1 || snappedEvt == -1) return;
        event evt;

        evt = evtSet(snappedSet).item(snappedEvt);
        evtSet(snappedSet).setModified(true);
        if(evt.code == null)
        {
            JOptionPane.showMessageDialog(this,"No event code selected", "Edit Event", JOptionPane.ERROR_MESSAGE);
        }
        try
        {
            Float f;
            Double d;
            Integer i;

            evt.comments = commentText.getText();
            String time = timeText.getText().trim();
            // Time and date are cut at fixed positions, so they must keep the HH?MM?SS and
            // DD?MM?YYYY layout that showSnapped writes; any other layout throws and lands in the
            // catch.
            i = new Integer(time.substring(0,2).trim()); hour = i.intValue();
            i = new Integer(time.substring(3,5).trim()); min = i.intValue();
            i = new Integer(time.substring(6,8).trim()); secs = i.intValue();
            String date = dateText.getText().trim();
            i = new Integer(date.substring(0,2).trim()); day = i.intValue();
            i = new Integer(date.substring(3,5).trim()); mnth = i.intValue();
            i = new Integer(date.substring(6,10).trim()); year = i.intValue();
            // Date takes the year minus 1900 and a zero-based month, hence the two offsets; the
            // day and time fields go in as typed.
            evt.dateTime = new Date(year-1900, mnth-1, day, hour, min, secs);

            f = new Float(dccText.getText());
            evt.dcc = f.floatValue();

            f = new Float(depthText.getText());
            evt.bathy = f.floatValue();

            f = new Float(dobText.getText());
            evt.dob = f.floatValue();

            f = new Float(clocalText.getText());
            evt.coverLocal = f.floatValue();

            f = new Float(cmsbText.getText());
            evt.coverMSB = f.floatValue();

            f = new Float(xText.getText());
            evt.dimx = f;

            f = new Float(yText.getText());
            evt.dimy = f;

            f = new Float(zText.getText());
            evt.dimz = f;

            f = new Float(distText.getText());
            evt.distance = f.floatValue();

            f = new Float(spanlText.getText());
            evt.spanLength = f.floatValue();

            f = new Float(spanhText.getText());
            evt.spanHeight = f.floatValue();

            f = new Float(kpText.getText());
            evt.kp = f.floatValue();

            d = new Double(eText.getText());
            evt.e = d.doubleValue();

            d = new Double(nText.getText());
            evt.n = d.doubleValue();

            d = new Double(latText.getText());
            evt.latitude = d.doubleValue();

            d = new Double(longText.getText());
            evt.longitude = d.doubleValue();

            f = new Float(cp1Text.getText());
            evt.cpContact = f.floatValue();

            f = new Float(cp2Text.getText());
            evt.cpContinuous = f.floatValue();

            // Location is stored as the combo index in text form; showSnapped parses it back.
            evt.location = ""+location.getSelectedIndex();

            // Remembers the channel so later code can reuse the last one chosen.
            lastVideoChannel = evt.videoChannel = vchannelSel.getSelectedIndex();

            //  If anomaly number has changed, check for anomaly in db
            String anomNew = anomText.getText();
            if(!anomNew.equals(evt.anomaly))
            {
                anomList anoms = anomList.getAnomDB(asset, evtSet(snappedSet).getType(), evtSet(snappedSet).getYear());
                // The lookup uses the old number because the record being renamed is still stored
                // under it.
                anomaly anom = anoms.findAnom(evtSet(snappedSet).getIdentifier(), evt.anomaly);
                if(anom != null)
                {
                    //Prompt User
                    int retval = JOptionPane.showConfirmDialog(this,
                        "A record exists in the anomaly database for the old anomaly number, should it be updated to the new anomaly number?",
                        "DataVerse", JOptionPane.OK_CANCEL_OPTION);
                    if(retval == JOptionPane.OK_OPTION)
                    {
                        // Any record already holding the new number is deleted first, so after the
                        // rename only one record carries that number.
                        anomaly an=anoms.findAnom(evtSet(snappedSet).getIdentifier(), anomNew);
                        if(an != null) anoms.deleteRecord(an);
                        anom.anomaly = anomNew;
                        anoms.save();
                        evtSet(snappedSet).save();
                    }
                }
                // The event takes the new number whether or not the database record was renamed.
                evt.anomaly = anomNew;
            }
            // The edit may have changed KP or depth, so the set is re-sorted on the key the
            // current view orders by: depth for the riser view, KP otherwise.
            if(displayMode == dMode.RISER)
                 evtSet(snappedSet).reindexDepth();
            else evtSet(snappedSet).reindexKP();
        }
        catch(Exception e)
        {
            dvCore.logger.severe("Error parsing fields");
            JOptionPane.showMessageDialog(this,"Error parsing fields, changes not applied.",
                                              "DataVerse", JOptionPane.ERROR_MESSAGE);
        }
        repaint();
    }

    private void deleteEvent()
    {
        if(snappedEvt == -1) return;
        // Moves to the event before the deleted one; deleting the first event leaves index 0
        // selected.
        int newEvent = snappedEvt-1;
        if(newEvent<0) newEvent=0;
        evtSet(snappedSet).delete(snappedEvt);
        evtSet(snappedSet).setModified(true);
        setSnappedPt(snappedSet, newEvent, true);   //  Move down to the event before the one just deleted
        repaint();
    }

}
