/*
 * Describes a clickable hotspot that links to a destination and is drawn as a box, line, circle,
 * icon, button or label. It is built from values or from a comma separated line, and saveLine
 * writes that same layout back: destination, type code, x1, y1, x2, y2, then optional COL=, ICON=
 * and description fields. proximity tests a point against the shape and returns 0 for a hit, -1
 * for a miss, or a distance for lines, using interPoint in the line case. getColour turns the
 * numeric colour code into a drawing colour.
 */
package data;

import java.awt.Color;
import java.awt.Point;
import java.text.NumberFormat;
import java.util.Locale;

import utils.dvCore;

public class linkSpot {

    public enum hstype {

        LINE,
        BOX,
        CIRCLE,
        ICON,
        BUTTON,
        LABEL
    };
    public String destination;
    public String desc;
    public hstype type;
    /**
     * Numeric code read by getColour: 1 red, 2 blue, 3 black, 4 white, and any other value,
     * including the default 0, dark green.
     */
    public int colour;
    public double x1;
    public double y1;
    public double x2;
    public double y2;
    /**
     * heading is only set by the value constructor; the parsing constructor and saveLine leave it
     * out.
     */
    public double heading;
    public String iconName;

    public linkSpot(String dest, String dsc, hstype typ, double nx1, double ny1, double nx2, double ny2, double hdg, int col, String icon) {
        destination = new String(dest);
        desc = new String(dsc);
        type = typ;
        colour = col;
        x1 = nx1;
        y1 = ny1;
        x2 = nx2;
        y2 = ny2;
        heading = hdg;
        this.iconName = new String(icon);
    }

    /**
     * Field order matches saveLine. Type codes 1 to 5 map to LINE, CIRCLE, ICON, BUTTON and LABEL,
     * while 0, any unknown number or a missing field give BOX. Unparseable coordinates are logged
     * and default to 0 for x1 and y1 and to 100 for x2 and y2.
     */
    public linkSpot(String str) {
        String bits[] = str.split(",");
        destination = new String(bits[0].trim());
        iconName = "";
        try {
            Integer i = new Integer(bits[1].trim());
            switch (i.intValue()) {
                case 1:
                    type = hstype.LINE;
                    break;
                case 2:
                    type = hstype.CIRCLE;
                    break;
                case 3:
                    type = hstype.ICON;
                    break;
                case 4:
                    type = hstype.BUTTON;
                    break;
                case 5:
                    type = hstype.LABEL;
                    break;
                default:
                    type = hstype.BOX;
            }
        } catch (Exception e) {
            dvCore.logger.severe("bad type " + str);
            type = hstype.BOX;
        }
        try {
            Double d = new Double(bits[2].trim().trim());
            x1 = d.doubleValue();
        } catch (Exception e) {
            dvCore.logger.severe("bad x1 " + str);
            x1 = 0;
        }
        try {
            Double d = new Double(bits[3].trim());
            y1 = d.doubleValue();
        } catch (Exception e) {
            dvCore.logger.severe("bad y1 " + str);
            y1 = 0;
        }
        try {
            Double d = new Double(bits[4].trim());
            x2 = d.doubleValue();
        } catch (Exception e) {
            dvCore.logger.severe("bad x2 " + str);
            x2 = 100;
        }
        try {
            Double d = new Double(bits[5].trim());
            y2 = d.doubleValue();
        } catch (Exception e) {
            dvCore.logger.severe("bad y2 " + str);
            y2 = 100;
        }
        if (bits.length > 6) {
            // The split keeps the space that saveLine writes before "COL=", so substring(5) skips
            // " COL=" and parses the number; " COL=2" gives 2.
            if (bits[6].indexOf("COL=") != -1) {
                try {
                    Integer i = new Integer(bits[6].substring(5).trim());
                    colour = i.intValue();
                } catch (Exception e) {
                    dvCore.logger.severe("bad colour " + bits[6].substring(5));
                }
            } else {
                desc = new String(bits[6].trim());
            }
        }
        if (bits.length > 7) {
            // Likewise substring(6) skips " ICON=". A seventh or eighth field without the expected
            // tag is taken as the description, and a ninth field overrides both.
            if (bits[7].indexOf("ICON=") != -1) {
                iconName = bits[7].substring(6).trim();
            } else {
                desc = new String(bits[7].trim());
            }
        }
        if (bits.length > 8) {
            desc = new String(bits[8].trim());
        }
    }

    public String saveLine() {
        // US locale and no grouping keep commas out of the numbers, since a comma would split into
        // extra fields when the line is read back. Values are rounded to two decimals.
        NumberFormat form = NumberFormat.getInstance(Locale.US);
        form.setMaximumFractionDigits(2);
        form.setGroupingUsed(false);

        String outp = destination + ", ";

        switch (type) {
            case LINE:
                outp += "1, ";
                break;
            case BOX:
                outp += "0, ";
                break;
            case CIRCLE:
                outp += "2, ";
                break;
            case ICON:
                outp += "3, ";
                break;
            case BUTTON:
                outp += "4, ";
                break;
            case LABEL:
                outp += "5, ";
                break;
            default:
        }
        outp += form.format(x1) + ", " + form.format(y1) + ", " + form.format(x2) + ", " + form.format(y2) + ", COL=" + colour;
        // Icon names and descriptions of one character or less are not written, so they do not
        // survive a save and reload.
        if (iconName.length() > 1) {
            outp += ", ICON=" + iconName;
        }
        if (desc != null) {
            if (desc.length() > 1) {
                outp += ", " + desc;
            }
        }

        return outp;
    }

    /**
     * Returns 0 for a hit on boxes, buttons, labels, circles and icons, and -1 for a miss. For
     * lines it returns the distance to the foot of the perpendicular, truncated to a whole number.
     * dist is only used for icons and isNavigation only for circles.
     */
    public double proximity(double x, double y, double dist, boolean isNavigation) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double tol = 12;
        boolean x_valid = false;
        boolean y_valid = false;

        if ((type == hstype.BOX) || (type == hstype.BUTTON) || (type == hstype.LABEL)) {
            // The x test needs x1 ≤ x2, while y is accepted in either order.
            if ((x >= x1) && (x <= x2) && ((y >= y1) && (y <= y2) || ((y >= y2) && (y <= y1)))) {
                return 0;
            } else {
                return -1;
            }
        } else if (type == hstype.LINE) {
            // Segments within 2 units of vertical or horizontal use the plain axis distance
            // instead of an intersection. They test the range as running from y1 up to y2, or from
            // x1 up to x2.
            if (Math.abs(dx) < 2) {
                // Vertical line
                if (y > y2 || y < y1) {
                    return -1;
                }
                return Math.abs(x1 - x);
            }
            if (Math.abs(dy) < 2) {
                // Horizontal line
                if (x > x2 || x < x1) {
                    return -1;
                }
                return Math.abs(y1 - y);
            }

            // The direction (10, -10·dx/dy) is perpendicular to (dx, dy), since their dot product
            // is 10dx - 10dx = 0. That makes p the foot of the perpendicular from (x, y) onto the
            // line.
            double dccgrad = -10 * dx / dy;
            Point p = interPoint(x1, y1, dx, dy, x, y, 10, dccgrad);

            if ((p.x == -1) && (p.y == -1)) {
                // No intersection
                return -1;
            }
            // The foot is accepted only if it lies within the segment's range on both axes,
            // widened by tol = 12 on each side.
            if ((x1 < x2) && (p.x >= x1 - tol) && (p.x <= x2 + tol)) {
                x_valid = true;
            } else if ((x1 > x2) && (p.x >= x2 - tol) && (p.x <= x1 + tol)) {
                x_valid = true;
            }
            if ((y1 < y2) && (p.y >= y1 - tol) && (p.y <= y2 + tol)) {
                y_valid = true;
            } else if ((y1 > y2) && (p.y >= y2 - tol) && (p.y <= y1 + tol)) {
                y_valid = true;
            }
            if ((x_valid) && (y_valid)) {
                return (int) Math.sqrt(((x - p.x) * (x - p.x)) + ((y - p.y) * (y - p.y)));
            } else {
                return -1;
            }
        } else if (type == hstype.CIRCLE) {
            // For circles x2 holds the diameter. The centre lies half of it right of x1 and half
            // of it from y1: at smaller y in navigation mode and at larger y otherwise. Example:
            // x1 10, y1 20, x2 8 outside navigation gives centre (14, 24), so point (14, 27) is 3
            // away, within radius 4, and scores 0.
            double cx = x1 + (x2 / 2);
            double cy = y1;
            if (isNavigation) {
                cy -= x2 / 2;
            } else {
                cy += x2 / 2;
            }
            double pyth = Math.sqrt(((x - cx) * (x - cx)) + ((y - cy) * (y - cy)));
            if (pyth <= (x2 / 2)) {
                return 0;
            } else {
                return -1;
            }
        } else if ((Math.abs(x - x1) <= dist) && (Math.abs(y - y1) <= dist)) {
            return 0;
        }

        return -1;

    }

    /**
     * Intersects two lines, each given by a point and a direction and written as dx·y - dy·x = c,
     * by eliminating y between the two equations. Results are rounded to integer coordinates by
     * adding 0.5 before truncation, which rounds to nearest for non-negative values. Parallel
     * lines (det 0) return (xb, yb), a vertical first line is solved from its constant x, and (-1,
     * -1) signals no answer.
     */
    private Point interPoint(double xa, double ya, double dxa, double dya, double xb, double yb, double dxb, double dyb) {
        double ca;
        double cb;
        int xi;
        int yi;
        double det;

        ca = (dxa * ya) - (dya * xa);
        cb = (dxb * yb) - (dyb * xb);

        det = (dxb * dya) - (dxa * dyb);

        if (det == 0) {
            xi = (int) xb;
            yi = (int) yb;
            return new Point(xi, yi);
        }

        if (dxa == 0) {
            if ((dya == 0) || (dxb == 0)) {
                // No intersection.
                return new Point(-1, -1);
            } else {
                xi = (int) ((-ca / dya) + 0.5);
                yi = (int) (((cb + (dyb * xi)) / dxb) + 0.5);
                return new Point(xi, yi);
            }
        }

        if ((dxa == 0) || (det == 0)) {
            // No intersection.
            return new Point(-1, -1);
        } else {
            xi = (int) ((((dxa * cb) - (dxb * ca)) / det) + 0.5);
            yi = (int) (((ca + (dya * xi)) / dxa) + 0.5);
            return new Point(xi, yi);
        }
    }

    /**
     * return the colour that this line should be
     * @return
     */
    public Color getColour() {

        if (colour == 1) {
            return Color.red;
        } else if (colour == 2) {
            return Color.blue;
        } else if (colour == 3) {
            return Color.black;
        } else if (colour == 4) {
            return Color.white;
        }

        return new Color(0, 150, 0);
    }
}
