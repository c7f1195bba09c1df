/*
 * Describes a map feature of a given kind, stored as a point array marked as either polygon or
 * line. getColor maps the feature type to one of a fixed set of drawing colours.
 */
package data;

import java.awt.Color;

public class mapFeature {

    /**
     * Shared constants, so every feature of a type returns the same Color instance.
     */
    private static final Color buildingColor = new Color(248, 232, 184);
    private static final Color contourColor = new Color(210, 131, 110);
    private static final Color waterColor = new Color(216, 248, 248);
    private static final Color treeColor = new Color(218, 234, 186);
    private static final Color roadAColor = new Color(8, 165, 104);
    private static final Color roadBColor = new Color(243, 168, 9);
    private static final Color roadCColor = new Color(220, 220, 0);
    private static final Color mudColor = new Color(216, 221, 200);
    private static final Color landColor = new Color(252, 252, 250);

    public static enum featureType {

        /**
         * Countour is the spelling that the switch in getColor matches against.
         */
        Countour, RoadA, RoadB, RoadC, Railway, Water, Mud, Trees, Grass, Building, Electricity, Land
    };

    public static enum pointType {

        Polygon, Line
    };
    public float[][] points;
    public featureType fType;
    public pointType pType;

    /**
     * The constructor keeps the passed array itself, so later changes to that array show through
     * points.
     */
    public mapFeature(featureType ft, pointType pt, float[][] pts) {
        fType = ft;
        pType = pt;
        points = pts;
    }

    /**
     * The colour based on feature type
     * @return
     */
    public Color getColor() {

        // Railway, Grass and Electricity have no case, so they fall through to black.
        switch (fType) {
            case Countour:
                return contourColor;
            case RoadA:
                return roadAColor;
            case RoadB:
                return roadBColor;
            case RoadC:
                return roadCColor;
            case Water:
                return waterColor;
            case Mud:
                return mudColor;
            case Trees:
                return treeColor;
            case Building:
                return buildingColor;
            case Land:
                return landColor;
        }
        return Color.black;
    }
}
