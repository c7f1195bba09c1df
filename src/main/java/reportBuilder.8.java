import data.event;
import data.eventList;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.util.Vector;
import javax.swing.JFrame;
import utils.dvCore;

public class reportBuilder extends JFrame implements
ActionListener,
WindowListener {
    private Vector<eventList> events;   // list of event lists

    /**
     * Builds one RTF group: a bold header row from comma-separated colList, then one row per
     * matching event. When general is false, priCodes is a colon-separated list of primary codes
     * matched exactly; when true, it is a case-insensitive prefix of the long name. "ALL" matches
     * every event in either mode.
     */
    private String makeRTFtable(String priCodes, boolean general, String colList,
                                boolean anomalous,
                                boolean doCommentsOnly, boolean doVideoGrabs,
                                boolean doXP) {
        String rowHeader="\\trowd\\trautofit1\\intbl";
        String rowFooter="\\row\n";
        String cellPrefix="\\clbrdrt\\brdrs\\clbrdrl\\brdrs\\clbrdrb\\brdrs\\clbrdrr\\brdrs";
        String cellSuffix="\\cell";
       
        String rtfStr="{";
        String cols[]=colList.split(",");
        String codeList[]=priCodes.split(":");
        rtfStr+=rowHeader;
        for(int c=0;c<cols.length;c++) {
          // Column c's right edge is at (c+1)*1000 twips, so the third column gives "\cellx3000".
          // The trailing spaces end the control word before the cell text.
          rtfStr+=cellPrefix+"\\b\\cellx"+(c+1)+"000  "; 
          rtfStr+=cols[c].trim();
          // Bold is switched off per header cell so data rows are not bold.
          rtfStr+="\\b0"+cellSuffix;
        }
        rtfStr+=rowFooter;

        for(int i=0;i<events.size();i++) {
            eventList elist=getEventSet(i);
            for(int j=0;j<elist.events.size();j++) {
                event evt=(event) elist.item(j);
                // Continuing and end parts are skipped so each event gives only one row.
                if(!evt.code.isContinuing() && !evt.code.isEnd()) {
                    String evtCode=evt.code.getPri();
                    boolean found=false;
                    if(!general) {
                        for(int k=0;k<codeList.length;k++) {
                            if(evtCode.equals(codeList[k])) found=true;
                        }
                    }
                    else {
                        // do the first characters of the long name match?
                        found=evt.code.longName().toLowerCase().startsWith(priCodes.toLowerCase());
                    }
                
                    // A comment must be longer than one character to pass the comments-only
                    // filter.
                    if((priCodes.equals("ALL")||found) &&
                            (anomalous==false || evt.isAnomaly()) && 
                            (doCommentsOnly==false|| evt.comments.length()>1)) {
                        rtfStr+=rowHeader;
                        for(int c=0;c<cols.length;c++) {
                            rtfStr+=cellPrefix+"\\cellx"+(c+1)+"000 " ;
                            String colName=cols[c].trim();
                            // Names must match exactly after trimming. An unknown name is logged
                            // and leaves an empty cell.
                            if(colName.equals("Obs Type"))                       rtfStr+=evtCode; 
                            else if(colName.equals("Event Code"))                rtfStr+=evt.code.longName();
                            else if(colName.equals("Event Name"))                rtfStr+=evt.code.getSec();
                            else if(colName.equals("Date"))                      rtfStr+=dvCore.niceDate(evt.dateTime);
                            else if(colName.equals("Time"))                      rtfStr+=dvCore.niceTime(evt.dateTime);
                            else if(colName.equals("Start KP") ||
                                    colName.equals("KP"))                        rtfStr+=((double)Math.round(evt.kp*1000)/1000);
                            else if(colName.equals("Start DCC") ||
                                    colName.equals("DCC"))                       rtfStr+=((double)Math.round(evt.dcc*100)/100);
                            else if(colName.equals("Start Easting") ||
                                    colName.equals("Easting"))                   rtfStr+=((double)Math.round(evt.kp*100)/100);
                            else if(colName.equals("Start Northing") ||
                                    colName.equals("Northing"))                  rtfStr+=((double)Math.round(evt.kp*100)/100);
                            else if(colName.equals("End KP"))                    rtfStr+=((double)Math.round(evt.endkp*1000)/1000);
                            else if(colName.equals("End Easting"))               rtfStr+=((double)Math.round(evt.sitrasE*100)/100); 
                            else if(colName.equals("End Northing"))              rtfStr+=((double)Math.round(evt.sitrasN*100)/100); 
                            else if(colName.equals("Depth"))                     rtfStr+=((double)Math.round(evt.bathy*100)/100);
                            else if(colName.equals("CP"))                        rtfStr+=(int)evt.cpContact;
                            else if(colName.equals("Offset"))                    rtfStr+=((double)Math.round(evt.distance*10)/10);
                            else if(colName.equals("Anomaly"))                   rtfStr+=evt.anomaly;
                            else if(colName.equals("Comment"))                   rtfStr+=evt.comments;
                            else if(colName.equals("Description"))               rtfStr+=evt.code.shortName();
                            else if(colName.equals("Location"))                  rtfStr+=evt.location;
                            else if(colName.equals("Clock Start"))               rtfStr+=evt.clockPosition/100;
                            else if(colName.equals("Clock End"))                 rtfStr+=evt.clockPosition%100;
                            else if(colName.equals("Length"))                    rtfStr+=((double)Math.round(evt.dimx*10)/10);
                            else if(colName.equals("Width"))                     rtfStr+=((double)Math.round(evt.dimy*10)/10);
                            else if(colName.equals("Height"))                    rtfStr+=((double)Math.round(evt.dimz*10)/10);
                            else if(colName.equals("Span Length"))               rtfStr+=((double)Math.round(evt.spanLength*10)/10); 
                            else if(colName.equals("Span Height"))               rtfStr+=((double)Math.round(evt.spanHeight*10)/10); 
                            else dvCore.logger.severe("column unknown "+colName);
                            // Every cell is closed, even for an unknown column, so each row keeps
                            // the header's cell count.
                            rtfStr+=cellSuffix;
                        }
                        rtfStr+=rowFooter;
                    }
                }
            }
        }
        
        // Each tag block closes the open group, adds an empty paragraph, and opens a new group
        // holding the literal tag text.
        if(doVideoGrabs) {
            rtfStr+="}{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid11497477 \\par }";
            rtfStr+="{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid924271\\charrsid924271 VIDEOGRABTAG\\par";
        }
        if(doXP) {
            rtfStr+="}{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid11497477 \\par }";
            rtfStr+="{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid924271\\charrsid924271 XPROFILETAG\\par";
        }
     
        // This closes whichever group is still open, so the braces balance in every flag
        // combination.
        rtfStr+="}\n";
        return rtfStr;
    }
}
