import data.anomList;
import data.anomaly;
import data.dataFile;
import data.dataFileList;
import data.event;
import data.eventList;
import data.videoFile;
import data.videoList;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.awt.event.WindowListener;
import java.io.File;
import java.text.NumberFormat;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import utils.StreamGobbler;
import utils.dvCore;

public class reportBuilder extends JFrame implements ActionListener,WindowListener {

    private String asset;
    private String[] columns;
    private Vector<eventList> events;


    //Total parameters for the whole inspection
    private int numSpansTot=0;
    private int numASpansTot=0;
    private int numAnomsTot=0;
    private int numOpenAnoms=0;
    private int numSectionsTot=0;
    private int numDebTot=0;
    private int numADebTot=0;
    private int numFeatureTot=0;
    private int numDamTot=0;
    private int numADamTot=0;
    private int numAnodeTot=0;
    private int numIntervTot=0;
    private double spanLengthTot=0;
    private double exposeLengthTot=0.0;
    private double surveyLengthTot=0.0;
    private double numFJtot=0d;

    /**
     * Totals build up across calls until a call passes zeroTotals. The TOT placeholders therefore
     * show the sum of every list parsed so far, not only this one. With a null elist, only the
     * totals are put in.
     */
    private String parseReportLexicon(String inStr,eventList elist,boolean zeroTotals){
        //Parse any report commands in this string. Returns the string
        //with commands replaced with data. If zeroTotals is true then the global
        //total parameters are set to zero. This should be set for the first time a
        //file is parsed.


        int numAnoms=0;
        int numSections=0;
        int numSpans=0;
        int numASpans=0;
        int numFeature=0;
        int numDeb=0;
        int numADeb=0;
        int numDam=0;
        int numADam=0;
        int numFJ=0;
        int numAnode=0;
        int numInterv=0;

        double spanLength=0d;
        double surveyLength=0d;
        double exposeLength=0d;

        boolean isStructure=false;


        if(inStr==null) return null;

        //Clear the global count variables
        if(zeroTotals){
            numAnomsTot=0;
            numOpenAnoms=0;
            numSectionsTot=0;
            numSpansTot=0;
            numASpansTot=0;
            numDebTot=0;
            numADebTot=0;
            numFeatureTot=0;
            numDamTot=0;
            numADamTot=0;
            numIntervTot=0;
            spanLengthTot=0d;
            exposeLengthTot=0.0;
            surveyLengthTot=0.0;
            numFJtot=0;
            numAnodeTot=0;
        }

        String surveyType="ROV GVI";
        // The type comes from the filename ending. Later checks win over earlier ones, and
        // anything unmatched stays ROV GVI. Only "str" marks a structure, which swaps KP for date
        // and time in video grab titles.
        if(elist!=null && elist.getFilename().endsWith("sss")) surveyType="Sidescan";
        if(elist!=null && elist.getFilename().endsWith("pig")) surveyType="PIG";
        if(elist!=null && elist.getFilename().endsWith("lfs")) surveyType="Landfall";
        if(elist!=null && elist.getFilename().endsWith("str")){
            surveyType="Structure";
            isStructure=true;
        }

        if(elist!=null){

            numAnoms=elist.getNumAnoms();
            numSections=elist.getSurveySections();
            numSpans=elist.getNumSpans();
            numASpans=elist.getNumAnomSpans();
            numDeb=elist.getNumDebris();
            numADeb=elist.getNumAnomDebris();
            numDam=elist.getNumDamage();
            numADam=elist.getNumAnomDamage();
            spanLength=elist.getSpanLength();
            surveyLength=elist.getSurveyLength();
            exposeLength=elist.getExposureLength();
            numFJ=elist.getNumFJ();
            numFeature=elist.getNumFeature();
            numAnode=elist.getNumAnode();
            numInterv=elist.getNumInterv();


            //Increment the globals
            numAnomsTot+=numAnoms;
            numSectionsTot+=numSections;
            numSpansTot+=numSpans;
            numASpansTot+=numASpans;
            numDebTot+=numDeb;
            numADebTot+=numADeb;
            numDamTot+=numDam;
            numADamTot+=numADam;
            spanLengthTot+=spanLength;
            exposeLengthTot+=exposeLength;
            surveyLengthTot+=surveyLength;
            numFJtot+=numFJ;
            numAnodeTot+=numAnode;
            numIntervTot+=numInterv;
        }

        NumberFormat form = NumberFormat.getInstance();
        form.setMinimumFractionDigits(3);
        form.setMaximumFractionDigits(3);


        //Do substitutions
        if(elist!=null){
            inStr=inStr.replace("PIPENAME",elist.getFilename());
            inStr=inStr.replace("YEAR",""+elist.getYear());
            inStr=inStr.replace("SURVEYTYPE",surveyType);

            dataFile pipe = dataFileList.files.findFile(elist.getFilename(),-1,false);
            if(pipe!=null) inStr=inStr.replace("PIPEDESC",pipe.description);

            // This reads the first event for the date, so the list must hold at least one event.
            inStr=inStr.replace("SURVDATE",dvCore.niceDate(elist.item(0).dateTime));
            inStr=inStr.replace("STARTKP",form.format(elist.minKP));
            inStr=inStr.replace("ENDKP",form.format(elist.maxKP));
            inStr=inStr.replace("SURVLENGTH",form.format(surveyLength));
            inStr=inStr.replace("SECTIONS",""+numSections);
            inStr=inStr.replace("NUMANOMS",""+numAnoms);
            inStr=inStr.replace("NUMADEB",""+numADeb);
            inStr=inStr.replace("NUMADAM",""+numADam);
            inStr=inStr.replace("ANOMSPANS",""+numASpans);
            inStr=inStr.replace("NUMDEB",""+numDeb);
            inStr=inStr.replace("NUMDAM",""+numDam);
            inStr=inStr.replace("NUMFEATURE",""+numFeature);
            inStr=inStr.replace("NUMFJ",""+numFJ);
            inStr=inStr.replace("NUMINTERV",""+numInterv);
            inStr=inStr.replace("NUMANODE",""+numAnode);
            inStr=inStr.replace("NUMSPANS",""+numSpans);
            // Adding 0.5 before the int cast rounds half up for non-negative lengths: 12.5 becomes
            // 13 and 12.4 becomes 12.
            inStr=inStr.replace("SPANLENG",""+(int)((spanLength)+0.5));
            inStr=inStr.replace("EXPOSEDLENGTH",""+form.format(exposeLength));

            // The maximum stays at 3, so percentages show 2 or 3 decimals: 5.1 prints as 5.10 and
            // 5.125 as 5.125.
            form.setMinimumFractionDigits(2);

            // Span length is divided by survey length times 1000, while exposure length is divided
            // by survey length as it is. For example, 150 of span over a survey length of 3 gives
            // 100*150/3000 = 5.00. An exposure length of 0.6 over 3 gives 20.00. A survey length
            // of zero gives a non-numeric double here rather than an exception.
            inStr=inStr.replace("SPANPCT",""+form.format(100.0*spanLength/(surveyLength*1000)));
            inStr=inStr.replace("EXPOSEPCT",""+form.format(100.0*exposeLength/surveyLength));


            //Replace tables
            boolean tableFound=true;
            // Each pass replaces the first GENERALTABLE command still in the text, and the loop
            // ends when none is left. The command runs to the first ">" after it, so a command
            // with no ">" makes substring throw and the whole parse return null.
            do{
                //Construct the table with the code found in the command string
                boolean doVideoGrabs=false;
                boolean doXP=false;
                boolean doCommentsOnly=false;
                boolean doAnomsOnly=false;
                boolean doVideoGrabsAnomalyOnly=false;
                String cmd="";



                int place = inStr.indexOf("GENERALTABLE");
                if(place==-1) tableFound=false;
                else{
                    try{
                        int place2 = inStr.indexOf(">",place);
                        cmd = inStr.substring(place,place2+1);
                        System.out.println(cmd);
                        // CODE= must come before COLS=, and COLS= runs to just before the closing
                        // ">". If either order is broken, substring throws and the catch below
                        // gives up on the whole string.
                        String code=cmd.substring(cmd.indexOf("CODE=")+5,cmd.indexOf("COLS=")).trim();
                        String columns=cmd.substring(cmd.indexOf("COLS=")+5,cmd.length()-1).trim();

                        // Flags are found anywhere in the command text. "DOVIDEOANOMS" also
                        // contains "DOVIDEO", so it turns on grabs and limits them to anomalies.
                        if(cmd.indexOf("COMMENTSONLY")!=-1) doCommentsOnly=true;
                        if(cmd.indexOf("ANOMSONLY")!=-1) doAnomsOnly=true;
                        if(cmd.indexOf("DOVIDEO")!=-1){
                            doVideoGrabs=true;
                            if(cmd.indexOf("DOVIDEOANOMS")!=-1) doVideoGrabsAnomalyOnly=true;
                        }
                        if(cmd.indexOf("DOXP")!=-1) doXP=true;

                        //Replace in file. replace() doesn't use regular expressions. Case sensitive.
                        inStr=inStr.replace(cmd,makeRTFtable(code,true,columns,doAnomsOnly,doCommentsOnly,doVideoGrabs,doXP));

                        // Every VIDEOGRABTAG left in the text is filled with this table's grabs,
                        // so a later DOVIDEO table finds none left to fill. XPROFILETAG works the
                        // same way.
                        if(doVideoGrabs){
                            boolean anoms=doVideoGrabsAnomalyOnly | doAnomsOnly;
                            inStr=inStr.replace("VIDEOGRABTAG",makeRTFvideoGrabs(code,anoms,doCommentsOnly,!isStructure));

                        }
                        if(doXP){
                            inStr=inStr.replace("XPROFILETAG",makeRTFxprofiles(code,doAnomsOnly,doCommentsOnly));

                        }
                    }catch(Exception e){
                        dvCore.logger.severe("Error in table command "+cmd);
                        JOptionPane.showMessageDialog(null,"Error in table command "+cmd,"Report Generator",JOptionPane.INFORMATION_MESSAGE);
                        return null;
                    }
                }
            }while(tableFound);

            // With no anomalies counted, the database is not read at all.
            if(numAnoms==0){
                inStr=inStr.replace("NUMOPEN","0");
                inStr=inStr.replace("ANOMLIST","No anomalies.");
            }else if(inStr.contains("NUMOPEN") || inStr.contains("ANOMLIST")){


                //Load anomalies from database and do replace on NUMOPEN and ANOMLIST
                anomList anoms = new anomList(asset,elist.getType(),elist.getYear());
                if(anoms.getSize()!=0){
                    String anomStr="";
                    int openAnoms=0;
                    for(int f=0;f<anoms.getSize();f++){
                        anomaly anom=anoms.getItem(f);
                        if(elist.getIdentifier().toLowerCase().contains(anom.pipename.toLowerCase())){
                            if(!anom.status.toLowerCase().contains("closed")){
                                openAnoms++;

                                String status = anom.status;
                                if(status.length()<2) status="(not set)";

                                String rstatus=anom.recommendedStatus;
                                if(rstatus.length()<2) rstatus="(not set)";

                                // Each entry closes the group around ANOMLIST in the template and
                                // opens a new one, so the braces stay balanced. Newlines are
                                // removed from the description because RTF breaks come from \line.
                                anomStr+=	"{\\fs20 Anomaly {\\b "+anom.anomaly+"}  Status: "+status+"  Recommended Status: "+rstatus+"\\line }{";
                                anomStr+=anom.description.replace("\n", "")+"\\line }}{";
                            }
                        }
                    }

                    inStr=inStr.replace("NUMOPEN",""+openAnoms);
                    // Open anomalies are added to the total only when this text asked for NUMOPEN
                    // or ANOMLIST.
                    numOpenAnoms+=openAnoms;
                    inStr=inStr.replace("ANOMLIST",""+anomStr);
                }else{
                    inStr=inStr.replace("NUMOPEN","0");
                    inStr=inStr.replace("ANOMLIST","");
                }

            }
        }


        /*****Replace the totals****/
        form.setMinimumFractionDigits(3);


        // NUMPIPES counts every event list, whether or not it has been parsed yet.
        inStr=inStr.replace("NUMPIPES",""+events.size());
        inStr=inStr.replace("NUMSECTIONS",""+numSectionsTot);
        inStr=inStr.replace("TOTLENGTH",form.format(surveyLengthTot));
        inStr=inStr.replace("TOTNUMANOMS",""+numAnomsTot);
        inStr=inStr.replace("TOTNUMOPEN",""+numOpenAnoms);
        inStr=inStr.replace("TOTNUMADEB",""+numADebTot);
        inStr=inStr.replace("TOTNUMADAM",""+numADamTot);
        inStr=inStr.replace("TOTANOMSPANS",""+numASpansTot);
        inStr=inStr.replace("TOTNUMDEB",""+numDebTot);
        inStr=inStr.replace("TOTNUMDAM",""+numDamTot);
        inStr=inStr.replace("TOTNUMFEATURE",""+numFeatureTot);
        inStr=inStr.replace("TOTNUMANODE",""+numAnodeTot);
        inStr=inStr.replace("TOTNUMFJ",""+numFJtot);
        inStr=inStr.replace("TOTNUMINTERV",""+numIntervTot);
        inStr=inStr.replace("TOTNUMSPANS",""+numSpansTot);
        inStr=inStr.replace("TOTSPANLENG",""+(int)((spanLengthTot)+0.5));
        inStr=inStr.replace("TOTEXPOSEDLENGTH",""+form.format(exposeLengthTot));
        form.setMinimumFractionDigits(2);
        inStr=inStr.replace("TOTSPANPCT",""+form.format((100.0*spanLengthTot/(surveyLengthTot*1000))));
        inStr=inStr.replace("TOTEXPOSEPCT",""+form.format(100.0*exposeLengthTot/surveyLengthTot));

        return inStr;
    }

    /**
     * Only starting events are used, so an event that continues or ends is grabbed once. Codes
     * match the start of the code's long name, ignoring case, or "all" matches every event.
     * Comments of one character or less count as no comment.
     */
    private String makeRTFvideoGrabs(String codes,boolean anomalous,boolean doCommentsOnly,boolean showKP){
        //Make RTF video grabs for events whose code long name starts with codes. If codes is "all"
        //then grabs for all events are made. If anomalous is true then only anomalies are grabbed.
        //If doCommentsOnly is true, then only events with comments are done

        codes=codes.toLowerCase();
        String retval="";
        boolean firstImage=true;
        int timeOffset=0;


        //Loop over all files in the set
        for(int set=0;set<events.size();set++){
            eventList elist=getEventSet(set);

            //Go through the event list looking for anoms of the required type
            for(int rows=0;rows<elist.events.size();rows++){

                event evt = elist.item(rows);

                if(!evt.code.isContinuing() && !evt.code.isEnd()){
                    if(!anomalous || evt.isAnomaly()){

                        if(!doCommentsOnly || evt.comments.trim().length()>1){

                            if(evt.code.longName().toLowerCase().startsWith(codes) || codes.equals("all")){

                                //Add a page break if not the first image
                                if(!firstImage){
                                    retval+= "}{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid11497477 \\par }";
                                    retval+= "{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid924271\\charrsid924271 \\par";
                                }
                                //Find video with the correct time
                                videoFile vidCentre =videoList.videos.findVideo(evt.dateTime,1,0,evt.videoChannel);

                                Image videoImg=null;



                                if(vidCentre!=null){
                                    // Seconds from the start of the video file, truncated: an
                                    // event 90.5 s after the start grabs at 90. This is kept
                                    // outside the loop so the error text shows the last offset
                                    // worked out.
                                    timeOffset=(int)((evt.dateTime.getTime()-vidCentre.getStartTime().getTime())/1000);
                                    videoImg = getVideoGrab(vidCentre.getDir(),vidCentre.getFilename(),timeOffset);
                                }

                                if(videoImg!=null){
                                    int width=videoImg.getWidth(this);
                                    int height=videoImg.getHeight(this);

                                    //Setup a meaningful title
                                    String title = evt.code.longName();
                                    // Rounds the KP to 3 decimals: 12.34567 shows as 12.346.
                                    if(showKP) title+=" at KP "+(double)Math.round(evt.kp*1000)/1000;
                                    else{
                                        title+=dvCore.niceDate(evt.dateTime)+" "+dvCore.niceTime(evt.dateTime);
                                    }
                                    if(evt.comments.length()>1) title+=" "+evt.comments;

                                    retval+=imageToRTFstring(width, height, videoImg, title);
                                    firstImage=false;
                                } else if(vidCentre!=null){
                                    //There was a video file, but no frame could be got. Return error report
                                    retval+= "}{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid11497477 \\par }";
                                    retval+= "{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid924271\\charrsid924271 No video for "+evt.dateTime.toString()+" from "+vidCentre.getDir()+" "+vidCentre.getFilename()+" "+timeOffset+"\\par";
                                }else{
                                    //No video file. Return error report.
                                    retval+= "}{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid11497477 \\par }";
                                    retval+= "{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid924271\\charrsid924271 No video for "+evt.dateTime.toString()+"\\par";
                                }

                            }
                        }
                    }
                }
            }
        }

        return retval;
    }


    /**
     * Returns null if no temporary name can be made, the process cannot be run, or the frame
     * cannot be read back. The exit code is not checked, so a failed grab shows up only when the
     * read fails.
     */
    private Image getVideoGrab(String videoDir,String videoFile,int seconds){
        //Make an Image object from a single video grab at the time-offset entered

        //Start a video process
        Runtime rt = Runtime.getRuntime();

        String tempFile="";
        try{
            // The temporary file is made only to get a unique name. It is deleted so the frame is
            // written to a fresh file under that name.
            File tmpFl = File.createTempFile("dvVideo_",".jpg");
            tempFile=tmpFl.getAbsolutePath();
            tmpFl.delete();
        }catch(Exception e){
            dvCore.logger.severe("Error getting temporary file name");
            return null;
        }

        //Arguments are passed separately so file names are not interpreted by a shell
        String[] cmd = {dvCore.codebase+"system/ffmpeg.exe","-loglevel","quiet","-y","-ss",""+seconds,"-i",videoDir+"/"+videoFile,"-vframes","1","-vcodec","mjpeg","-f","image2",tempFile};

        try{
            Process p1 = rt.exec(cmd);
            // Both output streams are drained on their own threads so the process cannot block on
            // a full pipe before waitFor returns.
            StreamGobbler errorGobbler = new StreamGobbler(p1.getErrorStream(),"");
            StreamGobbler outputGobbler = new StreamGobbler(p1.getInputStream(),"");
            errorGobbler.start();
            outputGobbler.start();
            p1.waitFor();
        }catch(Exception e){
            dvCore.logger.severe("Error grabbing frame");
            return null;
        }

        try{
            File tempFl = new File(tempFile);
            Image videoImg = ImageIO.read(tempFl);
            tempFl.delete();
            return videoImg;
        }catch(Exception e){
            dvCore.logger.severe("Error loading temp file");}

        return null;
    }

    /**
     * Images are always 800 by 350. Events are chosen by the same rules as video grabs, except
     * that comments are not trimmed before the length test.
     */
    private String makeRTFxprofiles(String codes,boolean anomalous,boolean doCommentsOnly){

        codes=codes.toLowerCase();

        //The xpViewer is made when first needed
        xpViewer xpv = null;

        String retval="";
        int width=800;
        int height=350;
        boolean firstProfile=true;
        boolean newViewer=true;
        //Loop over all files in the set
        for(int set=0;set<events.size();set++){
            eventList elist=getEventSet(set);

            //Go through the event list looking for anoms of the required type
            for(int rows=0;rows<elist.events.size();rows++){
                event evt = elist.item(rows);

                if(!evt.code.isContinuing() && !evt.code.isEnd()){
                    if(!anomalous || evt.isAnomaly()){

                        if(!doCommentsOnly || evt.comments.length()>1){

                            if(evt.code.longName().toLowerCase().startsWith(codes) || codes.equals("all")){

                                //Add a page break if not the first image
                                if(!firstProfile){
                                    retval+= "}{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid11497477 \\par }";
                                    retval+= "{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid924271\\charrsid924271 \\par";
                                }


                                //Sitras files are identified by their filename
                                String identifier=elist.getIdentifier();
                                if(elist.getFileType()==eventList.ftype.Sitras) identifier=elist.getFilename();
                                Image xpImage = null;

                                //A new viewer is needed if there is none yet or the KP is outside its range
                                if(xpv==null){
                                    newViewer=true;
                                }else{
                                    newViewer=false;
                                    if(evt.kp<xpv.getMinKP()) newViewer=true;
                                    if(evt.kp>xpv.getMaxKP()) newViewer=true;
                                }

                                if(newViewer){
                                    xpv = new xpViewer(asset,elist.getYear(),identifier,evt.kp,evt.dateTime);
                                    // The viewer is shown while it loads and renders, then hidden
                                    // after each image.
                                    xpv.setVisible(true);
                                    xpv.loadXPs(true);
                                }

                                xpImage = xpv.makeShadedRelief(evt.kp,width,height);

                                xpv.setVisible(false);

                                if(xpImage!=null){
                                    //Setup a meaningful title
                                    String title = evt.code.longName()+" at KP "+(double)Math.round(evt.kp*1000)/1000;
                                    if(evt.comments.length()>1) title+=" "+evt.comments;

                                    retval+=imageToRTFstring(width, height, xpImage, title);
                                    firstProfile=false;
                                }else{
                                    //No profile image could be made. Return error report
                                    retval+= "}{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid11497477 \\par }";
                                    retval+= "{\\rtlch\\fcs1 \\af0 \\ltrch\\fcs0 \\insrsid924271\\charrsid924271 No proflie for "+evt.dateTime.toString()+"\\par";
                                }

                            }
                        }
                    }
                }
            }
        }

        return retval;
    }

}
