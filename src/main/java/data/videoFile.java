/*
 * Describes one recorded video file: where it lives, its camera, channel, description and online
 * link, and a start time guessed from the directory and file name when it is built. The start time
 * drives the cached display text and the end time, which adds the duration in seconds.
 * setStartTime replaces the guess and marks it as manual.
 */
package data;

import java.util.Calendar;
import java.util.Date;

import utils.dvCore;

public class videoFile {

    private String pathname;
    private String filename;
    private String description;
    private String youTube;
    private String displayTime;
    private Date startTime;
    private int camera;
    private int tzOffset;
    private int duration;
    private int channel;
    private boolean isHD;
    private boolean manualStartTime;

    public videoFile(String directory, String name, int tzoffset, int camra, int dur, String desc, String ytube, int chnl) {
        // Only the stored path has "&amp;" turned into "&"; the date guess below still receives
        // the directory as passed in.
        this.pathname = directory.replace("&amp;", "&");
        this.filename = name;
        this.tzOffset = tzoffset;
        this.camera = camra;
        this.duration = dur;
        this.description = desc;
        this.youTube = ytube;
        this.channel = chnl;
        this.manualStartTime = false;
        // The lowercased copy feeds the HD test and the date guess, while the stored filename
        // keeps its case. A name containing "hd" anywhere counts as HD.
        name = name.toLowerCase();

        isHD = false;
        if (name.contains("hd")) {
            isHD = true;
        }

        // Dropping the six characters "video_" leaves a name that starts with the "20" that
        // followed them, before it is passed to guessDateFormat.
        if (name.startsWith("video_20")) {
            name = name.substring(6);
        }

        this.startTime = dvCore.guessDateFormat(directory, name, tzoffset);

        // Create formatted display time
        this.displayTime = utils.dvCore.niceDate(this.startTime) + " " + utils.dvCore.niceTime(this.startTime);

    }

    public int getYear() {
        // Date.getYear counts years from 1900, hence the addition.
        return this.startTime.getYear() + 1900;
    }

    public int getCamera() {
        return this.camera;
    }

    public boolean isHD() {
        return this.isHD;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    /**
     * Rebuilds the display text to match and records that the time was set by hand rather than
     * guessed.
     */
    public void setStartTime(Date start) {
        this.startTime = start;
        this.displayTime = utils.dvCore.niceDate(this.startTime) + " " + utils.dvCore.niceTime(this.startTime);
        this.manualStartTime = true;
    }

    /**
     * Uses the default calendar; for example, a 90 second duration ends a minute and a half after
     * the start.
     */
    public Date getEndTime() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(this.startTime);
        cal.add(Calendar.SECOND, this.duration);
        return cal.getTime();
    }

    public int getTZoffset() {
        return this.tzOffset;
    }

    public int getDuration() {
        return this.duration;
    }

    public void setDuration(int dur) {
        this.duration = dur;
    }

    public int getChannel() {
        return this.channel;
    }

    public String getFilename() {
        return this.filename;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String desc) {
        this.description = desc;
    }

    public void setYouTube(String ytube) {
        this.youTube = ytube;
    }

    public String getYouTube() {
        return this.youTube;
    }

    public String getDir() {
        return this.pathname;
    }

    public void setPath(String dir) {
        this.pathname = dir;
    }

    public boolean getManualStartTime() {
        return this.manualStartTime;
    }

    public String getDisplayTime() {
        return this.displayTime;
    }
}
