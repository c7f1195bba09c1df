/*
 * Holds a table of paired KP values read from a file and converts a KP between the two scales by
 * linear interpolation. load must run first: it resets the list, reads each line as survey KP then
 * chainage KP, and records the file name without its extension as the identifier. getSurveyKP and
 * getChainageKP walk adjacent pairs in file order and interpolate within the first pair whose
 * range holds the input. They return -99999 when there are fewer than two pairs or no range
 * matches.
 */
package data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import utils.dvCore;

public class kpTally {

    /**
     * The first column of a line goes to surveyKP and the second to chainageKP.
     */
    private class kpPair {

        public double surveyKP;
        public double chainageKP;

        public kpPair(double kpS, double kpC) {
            this.surveyKP = kpS;
            this.chainageKP = kpC;
        }
    }
    /**
     * Entries keep file order, and each interpolation segment is formed by neighbouring entries,
     * so the order of lines in the file matters.
     */
    private Vector<kpPair> kpList = new Vector<kpPair>();

    private String identifier;

    public int load(String asset, String filename) {

        int loaded = 0;
        // For example "route.txt" becomes "route". Only the last dot counts, and the identifier is
        // set even when the file turns out to be missing.
        int posn = filename.lastIndexOf(".");
        if (posn != -1) {
            identifier = filename.substring(0, posn).trim();
        } else {
            identifier = filename;
        }

        // Replacing the list means a reload never mixes in pairs from an earlier file.
        this.kpList = new Vector<kpPair>();

        FileReader fr = null;
        try {
            String directory = dvCore.getDirectory(asset, dvCore.filetypes.DTS, -1, "", false);
            File fl = new File(directory + filename);
            // A missing file returns 0 with the list left empty.
            if (!fl.exists()) {
                return 0;
            }

            int size = (int) fl.length();
            fr = new FileReader(fl);
            // The reader buffer is sized to the whole file length.
            BufferedReader b = new BufferedReader(fr, size);
            String str;
            do {
                str = b.readLine();
                if (str != null) {
                    try {
                        // Text after a '#' is dropped, so comment-only lines become empty and fail
                        // to parse.
                        posn = str.indexOf("#");
                        if (posn > -1) {
                            str = str.substring(0, posn);
                        }
                        // Lines with fewer than two fields or with non-numeric fields throw and
                        // are skipped silently without being counted.
                        String vals[] = str.split(",");
                        Double d = new Double(vals[0].trim());
                        double kp1 = d.doubleValue();
                        d = new Double(vals[1].trim());
                        double kp2 = d.doubleValue();
                        kpPair kps = new kpPair(kp1, kp2);
                        this.kpList.addElement(kps);
                        loaded++;
                    } catch (Exception e) {
                    }
                }
            } while (str != null);

            b.close();
        } catch (Exception e) {
            // Any other failure reports zero loaded and logs the file name.
            loaded = 0;
            dvCore.logger.severe("Error loading KP tally file " + filename);
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (Exception e) {
                }
            }
        }

        return loaded;
    }

    /**
     * Maps a chainage KP to a survey KP. Example: pairs (survey 0.0, chainage 0.0) and (survey
     * 1.2, chainage 1.0) with input 0.5 give factor 0.5 and return 0.6.
     */
    public double getSurveyKP(double kp) {

        double retval = -99999;

        if (kpList.size() < 2) {
            return retval;
        }

        // The loop stops at size - 1 because each step reads an entry and its successor. The first
        // bracketing segment wins, so a value equal to a shared endpoint resolves in the earlier
        // segment.
        for (int lp = 0; lp < kpList.size() - 1; lp++) {
            kpPair kpp1 = kpList.elementAt(lp);
            kpPair kpp2 = kpList.elementAt(lp + 1);

            if (isBetween(kp, kpp1.chainageKP, kpp2.chainageKP)) {
                //
                // OK, we've got 2 kps that we're between.
                //
                double factor = 0;

                factor = (kp - kpp1.chainageKP) / (kpp2.chainageKP - kpp1.chainageKP);
                return kpp1.surveyKP + (factor * (kpp2.surveyKP - kpp1.surveyKP));
            }
        }

        return retval;
    }

    /**
     * Inverse of getSurveyKP: it brackets the input on the survey column and interpolates the
     * chainage column. With the pairs above, input 0.6 returns 0.5.
     */
    public double getChainageKP(double kp) {

        double retval = -99999;

        if (kpList.size() < 2) {
            return retval;
        }

        for (int lp = 0; lp < kpList.size() - 1; lp++) {
            kpPair kpp1 = kpList.elementAt(lp);
            kpPair kpp2 = kpList.elementAt(lp + 1);

            if (isBetween(kp, kpp1.surveyKP, kpp2.surveyKP)) {
                //
                // OK, we've got 2 kps that we're between.
                //
                double factor = 0;

                factor = (kp - kpp1.surveyKP) / (kpp2.surveyKP - kpp1.surveyKP);
                return kpp1.chainageKP + (factor * (kpp2.chainageKP - kpp1.chainageKP));
            }
        }
        return retval;
    }

    /**
     * Inclusive at both ends and independent of order, so tables whose KP values run downwards
     * match as well as rising ones.
     */
    private boolean isBetween(double kp, double kp1, double kp2) {
        if (kp >= kp1 && kp <= kp2) {
            return true;
        }
        if (kp >= kp2 && kp <= kp1) {
            return true;
        } else {
            return false;
        }
    }

    public String getIdentifier() {
        return identifier;
    }
}
