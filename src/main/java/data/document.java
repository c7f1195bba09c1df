/*
 * Describes one file by path, trimmed name, description, type, year, date and whether it sits in
 * the images directory. Only the path can change after construction, and getTypeName gives a
 * display label for the type.
 */
package data;

public class document {

    private String pathname;

    private String filename;

    private String description;

    private long date;

    private docType type;

    private boolean inImagesDir;

    private int year;

    public enum docType {
        image, document, spreadsheet, text, drawing, zip, data, html, other
    }

    public document(String path, String name, String descript, docType documentType, int yyear, long ddate, boolean inImg) {

        pathname = path;

        // The name must be non-null since it is trimmed, so getName never returns surrounding
        // spaces.
        filename = name.trim();

        description = descript;

        type = documentType;

        year = yyear;

        inImagesDir = inImg;

        date = ddate;

    }

    public String getPath() {
        return pathname;
    }

    public void setPath(String path) {
        pathname = path;
    }

    public String getName() {
        return filename;
    }

    public String getDesc() {
        return description;
    }

    public docType getType() {
        return type;
    }

    public boolean inImages() {
        return inImagesDir;
    }

    public int getYear() {
        return year;
    }

    public long getDate() {
        return date;
    }

    /**
     * Maps each type to a capitalised display label, e.g. html to HTML and zip to Zip.
     */
    public String getTypeName() {
        switch (type) {
            case image:
                return "Image";
            case document:
                return "Document";
            case spreadsheet:
                return "Spreadsheet";
            case text:
                return "Text";
            case drawing:
                return "Drawing";
            case zip:
                return "Zip";
            case data:
                return "Data";
            case html:
                return "HTML";
            case other:
                return "Other";
            default:
                return "";
        }
    }

}
