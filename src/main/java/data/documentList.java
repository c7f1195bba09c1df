package data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.JTextField;

import data.document.docType;
import utils.dvCore;

/**
 * holds list of documents attached to asset, hierarchy is held in the path
 * variable of each document
 */
public class documentList {

    private String asset;
    private Vector<document> docs = null;
    private int initialDocs = 0;
    private String topDir = "";
    public static documentList documents = null;

    public documentList(String asst) {
        asset = asst;
        docs = new Vector<document>();
    }

    public void clear() {
        if (docs != null) {
            docs.clear();
        }
    }

    public void readImagesDirectory(String path) {
        BasicFileAttributes attributes = null;
        if (path == null) {
            path = dvCore.getDirectory(asset, dvCore.filetypes.IMAGE, 0, "", false);
        }
        path = path.replace("\\", "/");
        File fileDir = new File(path);
        String[] dirList = fileDir.list();
        if (dirList == null) {
            return;
        }

        int year = getYearFromPath(path);

        String desc = getDescriptionFromPath(path, true);

        for (int lp = 0; lp < dirList.length; ++lp) {
            File fl = new File(path + "/" + dirList[lp]);
            if (!dirList[lp].contains(".")) {
                if (fl.isDirectory()) {
                    readImagesDirectory(fl.getAbsolutePath());
                }
            } else {
                docType ftype = findType(dirList[lp]);
                if (ftype != docType.other) {

                    long cdate = 0;
                    try {
                        attributes = Files.readAttributes(fl.toPath(), BasicFileAttributes.class);
                        cdate = attributes.creationTime().to(TimeUnit.MILLISECONDS);
                    } catch (Exception exception) {
                        cdate = 0;
                    }

                    if (year == -1) {
                        year = new Date(cdate).getYear() + 1900;
                    }

                    document doc = new document(path, dirList[lp], desc, ftype, year, cdate, true);
                    addItem(doc);
                }
            }
        }
    }

    public int size() {
        if (docs == null) {
            return 0;
        }
        return docs.size();
    }

    private int getYearFromPath(String path) {
            path = path.replace("/", " ");
            path = path.replace("\\", " ");
            String[] bits = path.split(" ");
            for (int lp = 0; lp < bits.length; ++lp) {
                try {
                    Integer i = new Integer(bits[lp]);
                    int year = (int) i;
                    if (year > 1990 && year < 2050) {
                        return year;
                    }
                } catch (Exception e) {
                }
            }
            return -1;
    }

    private String getDescriptionFromPath(String path, boolean dvImages) {
        // replace slashes with spaces and return descriptive text
        path = path.replace("/", " ");
        path = path.replace("\\", " ");
        path = path.replace("_vti", "");
        path = path.replace("_cnf", "");

        if (dvImages) {
            String[] bits = path.split(" ");
            for (int lp = 0; lp < bits.length; ++lp) {
                try {
                    if (bits[lp].equals("images")) {
                        if (lp == bits.length - 1) {
                            return "Images";
                        }
                        if (lp == bits.length - 3) {
                            return "Images " + bits[lp + 2];
                        }
                        if (lp <= bits.length - 4) {
                            return "Images " + bits[lp + 2] + " " + bits[lp + 3].toUpperCase();
                        }
                    }
                } catch (Exception e) {
                    return "Images";
                }
            }
            return "Images";
        }

        // remove anything from the date part onwards
        if (path.indexOf("DATA_20") != -1) {
            path = path.substring(0, path.indexOf("DATA_20"));
        }

        // remove extraneous or redundant terms
        path = path.replace("inspection", "");
        path = path.replace("Inspection", "");
        path = path.replace("Inspection", "");
        path = path.replace("Images", "");
        path = path.replace("images", "");
        path = path.replace("survey", "");
        path = path.replace("Survey", "");
        path = path.replace("VisualWorks", "");
        path = path.replace("Visualworks", "");
        path = path.replace("VisualSoft", "");
        path = path.replace("DVR", "");
        path = path.replace(" - ", " ");
        path = path.replace("Projects", "");
        path = path.replace("_INSPECTION", "");
        path = path.replace("_and_", "_");
        path = path.replace("Subsea", "");
        path = path.replace("subsea", "");
        path = path.replace("Campaign", "");

        // replace double underscores or double spaces with single
        path = path.replace("__", "_");
        path = path.replace("  ", " ");
        // trim resulting string
        return path.trim();
    }

    public document item(int i) {
        if (docs == null) {
            return null;
        }
        if (i>=0 && i < docs.size()) {
            return docs.get(i);
        }
        return null;
    }

    public document findDocument(String filename, int year) {
        boolean includesDir = filename.contains(" @ ");
        for (int lp = 0; lp < docs.size(); ++lp) {
            document doc = item(lp);
            if (doc.getYear() == year) {
                if (includesDir) {
                    if (filename.equals(doc.getName() + " @ " + doc.getDesc())) {
                        return doc;
                    }
                } else {
                    if (filename.equals(doc.getName())) {
                        return doc;
                    }
                }
            }
        }
        return null;
    }

    private docType findType(String filename) {
        String ext = "";
        try {
            if (!filename.contains(".")) {
                return docType.other;
            }
            if (filename.endsWith(".")) {
                return docType.other;
            }
            ext = filename.toLowerCase().substring(filename.lastIndexOf(".") + 1);
        } catch (Exception e) {
            return docType.other;
        }
        if (ext.startsWith("jpg")) {
            return docType.image;
        }
        if (ext.startsWith("gif")) {
            return docType.image;
        }
        if (ext.startsWith("jpeg")) {
            return docType.image;
        }
        if (ext.startsWith("bmp")) {
            return docType.image;
        }
        if (ext.startsWith("png")) {
            return docType.image;
        }
        if (ext.startsWith("tif")) {
            return docType.image;
        }
        if (ext.startsWith("doc")) {
            return docType.document;
        }
        if (ext.startsWith("pdf")) {
            return docType.document;
        }
        if (ext.startsWith("odt")) {
            return docType.document;
        }
        if (ext.startsWith("doc")) {
            return docType.document;
        }
        if (ext.startsWith("rtf")) {
            return docType.document;
        }
        if (ext.startsWith("ppt")) {
            return docType.document;
        }
        if (ext.startsWith("htm")) {
            return docType.html;
        }
        if (ext.startsWith("xl")) {
            return docType.spreadsheet;
        }
        if (ext.startsWith("ods")) {
            return docType.spreadsheet;
        }
        if (ext.startsWith("txt")) {
            return docType.text;
        }
        if (ext.startsWith("dat")) {
            return docType.data;
        }
        if (ext.startsWith("xyz")) {
            return docType.data;
        }
        if (ext.startsWith("mdb")) {
            return docType.data;
        }
        if (ext.startsWith("sql")) {
            return docType.data;
        }

        if (dvCore.isEventFile(ext)) {
            return docType.data;
        }

        if (ext.startsWith("kpz")) {
            return docType.data;
        }
        if (ext.startsWith("rlx")) {
            return docType.data;
        }
        if (ext.startsWith("pts")) {
            return docType.data;
        }
        if (ext.startsWith("sbd")) {
            return docType.data;
        }
        if (ext.startsWith("npd")) {
            return docType.data;
        }
        if (ext.startsWith("dgn")) {
            return docType.data;
        }
        if (ext.startsWith("xtf")) {
            return docType.data;
        }
        if (ext.startsWith("apm")) {
            return docType.data;
        }
        if (ext.startsWith("las")) {
            return docType.data;
        }
        if (ext.startsWith("dis")) {
            return docType.data;
        }
        if (ext.startsWith("eff")) {
            return docType.data;
        }
        if (dvCore.isXPfile(ext)) {
            return docType.data;
        }
        if (ext.startsWith("dxf")) {
            return docType.drawing;
        }
        if (ext.startsWith("dwg")) {
            return docType.drawing;
        }
        if (ext.startsWith("stl")) {
            return docType.drawing;
        }
        if (ext.startsWith("wmf")) {
            return docType.drawing;
        }
        if (ext.startsWith("pc")) {
            return docType.drawing;
        }
        if (ext.startsWith("pgw")) {
            return docType.drawing;
        }
        if (ext.startsWith("ovr")) {
            return docType.drawing;
        }

        if (ext.startsWith("zip")) {
            return docType.zip;
        }
        if (ext.startsWith("rar")) {
            return docType.zip;
        }
        if (ext.startsWith("7z")) {
            return docType.zip;
        }
        if (ext.startsWith("tgz")) {
            return docType.zip;
        }

        if (dvCore.isVideoFile(ext)) {
            return docType.other;
        }

        if (ext.startsWith("dll")) {
            return docType.other;
        }
        if (ext.startsWith("db")) {
            return docType.other;
        }
        if (ext.startsWith("ini")) {
            return docType.other;
        }
        if (ext.startsWith("csv")) {
            return docType.other;
        }
        if (ext.startsWith("tmp")) {
            return docType.other;
        }

        if (ext.startsWith("pal")) {
            return docType.other;
        }
        if (ext.startsWith("ssn")) {
            return docType.other;
        }
        if (ext.startsWith("dlog")) {
            return docType.other;
        }
        if (ext.startsWith("evt")) {
            return docType.other;
        }
        if (ext.startsWith("csv")) {
            return docType.other;
        }
        if (ext.startsWith("vwl")) {
            return docType.other;
        }

        if (ext.startsWith("exe")) {
            return docType.other;
        }
        if (ext.startsWith("inf")) {
            return docType.other;
        }
        if (ext.startsWith("lnk")) {
            return docType.other;
        }
        if (ext.startsWith("conf")) {
            return docType.other;
        }
        if (ext.startsWith("xml")) {
            return docType.other;
        }
        if (ext.startsWith("css")) {
            return docType.other;
        }
        if (ext.startsWith("ico")) {
            return docType.other;
        }
        if (ext.startsWith("lck")) {
            return docType.other;
        }
        if (ext.startsWith("din")) {
            return docType.other;
        }
        System.out.println("unknown ext " + ext + ", " + filename);
        return docType.other;
    }

    private void addItem(document newDoc) {
        for (int lp = 0; lp < docs.size(); ++lp) {
            document doc = docs.elementAt(lp);
            if (doc.getName().equals(newDoc.getName())) {
                if (doc.getPath().equals(newDoc.getPath())) {
                    return;
                }
            }
        }
        docs.add(newDoc);
    }

    public String importHierarchy(String asset, int defaultYear, String dirName, JTextField docsFoundTxt, boolean topLevel) {
        BasicFileAttributes attributes = null;
        File fileDir = new File(dirName);
        String[] dirList = fileDir.list();

        if (dirName.contains(",")) {
            dvCore.logger.severe("directory name contains comma : " + dirName);
            return "directory name contains comma";
        }
        if (topLevel) {
            initialDocs = documents.size();
            topDir = dirName;
        }

        if (dirList == null) {
            return "Error: null directory list";
        }
        for (int lp = 0; lp < dirList.length; ++lp) {
            try {
                if (!dirList[lp].contains(",")) {
                    File fl = new File(dirName + "/" + dirList[lp]);
                    if (fl.isDirectory()) {
                        importHierarchy(asset, defaultYear, fl.getAbsolutePath(), docsFoundTxt, false);
                    } else {
                        docType type = findType(dirList[lp]);
                        if (type != docType.other) {

                            String desc = getDescriptionFromPath(dirName.substring(topDir.length()), false);

                            int year = getYearFromPath(dirName);
                            if (year == -1) {
                                year = defaultYear;
                            }

                            long cdate = 0;
                            try {
                                attributes = Files.readAttributes(fl.toPath(), BasicFileAttributes.class);
                                cdate = attributes.creationTime().to(TimeUnit.MILLISECONDS);
                            } catch (Exception exception) {
                                cdate = 0;
                            }

                            document doc = new document(dirName, dirList[lp], desc, type, year, cdate, false);
                            addItem(doc);
                        }
                    }
                } else {
                    dvCore.logger.severe("directory name contains comma : " + dirName + "\\" + dirList[lp]);
                }
            } catch (Exception e) {
            }
        }
        if (docsFoundTxt != null) {
            docsFoundTxt.setText("" + documents.size());
        }
        int newDocs = documents.size() - initialDocs;
        return "Added " + newDocs + " documents.";
    }

    public boolean loadList() {
        String directory = dvCore.getDirectory(asset, dvCore.filetypes.HEADER, 0, null, false);
        try {

            FileReader fr = null;
            BufferedReader is = null;
            String str;
            File fl = new File(directory + "dvDocumentIndex.txt");
            fr = new FileReader(fl);
            is = new BufferedReader(fr, (int) fl.length());
            do {
                int offset = 0;
                str = is.readLine();
                if (str != null) {
                    String[] parts = str.split(",");

                    // a filename containing a comma spans two fields
                    String filename;
                    if (parts[2].contains(".")) {
                        offset = 1;
                        filename = parts[1] + "," + parts[2];
                    } else {
                        filename = parts[1];
                    }

                    docType type;
                    try {
                        Integer i = new Integer(parts[2 + offset].trim());
                        type = docType.values()[(int) i];
                    } catch (Exception e) {
                        type = docType.document;
                    }

                    int year;
                    try {
                        Integer i = new Integer(parts[3 + offset].trim());
                        year = (int) i;
                    } catch (Exception e) {
                        year = -1;
                    }

                    long cdate;
                    try {
                        Long l = new Long(parts[5 + offset].trim());
                        cdate = (long) l;
                    } catch (Exception e) {
                        cdate = -1L;
                    }

                    document doc = new document(parts[0], filename, parts[4 + offset], type, year, cdate, false);

                    docs.add(doc);
                }
            } while (str != null);
            is.close();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public boolean saveList() {
        if (docs == null) {
            return false;
        }
        try {
            String directory = dvCore.getDirectory(asset, dvCore.filetypes.HEADER, 0, null, false);
            File fl = new File(directory + "dvDocumentIndex.txt");
            FileWriter fw = new FileWriter(fl);
            for (int lp = 0; lp < docs.size(); ++lp) {
                document doc = docs.elementAt(lp);
                if (!doc.inImages()) {
                    fw.write(doc.getPath() + ", " + doc.getName() + ", " + doc.getType().ordinal() + ", " + doc.getYear() + ", " + doc.getDesc() + ", " + doc.getDate() + "\n");
                }
            }
            fw.close();
        } catch (Exception e) {
            dvCore.logger.severe("error saving document index for " + asset);
            return false;
        }
        return true;
    }

    public void remapDriveLetter(String newDrive) {
        for (int lp = 0; lp < docs.size(); lp++) {
            document doc = docs.elementAt(lp);
            if (!doc.inImages()) {
                doc.setPath(newDrive + doc.getPath().substring(1));
            }
        }
        saveList();
    }

}
