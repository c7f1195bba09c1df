/*
 * Builds a small GeoPackage through SQLite JDBC, with the path as the only argument. main creates
 * the core metadata tables and spatial reference rows, then calls layer once per table. layer
 * turns each shape array into feature rows, R*Tree boxes and the matching metadata rows. Each
 * shape is a list of easting, northing points, and polygons are closed before encoding.
 */
package data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * Makes the small GeoPackage shipped as dist/system/OS_Open_Zoomstack.gpkg: the layers OSmap reads,
 * in British National Grid metres, over a 10 km square around E 300000, N 600000 (coast running
 * north-south at E 300000, land to the west). Each layer is a table of id and geom (GeoPackage
 * geometry: header with an envelope, then a WKB polygon of one ring or a line string) with its
 * R*Tree index rtree_table_geom.
 * Run: java -cp target/test-classes:target/classes:sqlite-jdbc.jar data.MakeZoomstack file.gpkg
 */
public class MakeZoomstack {

	/**
	 * Each array holds shapes, each shape a list of easting and northing pairs; polygon rings here
	 * leave out the closing point.
	 */
	static final double[][][] LAND = { { { 295000, 595000 }, { 300000, 595000 }, { 300200, 598000 }, { 299900, 600000 },
		{ 300100, 602000 }, { 300000, 605000 }, { 295000, 605000 } } };
	/**
	 * Ring that runs out along the coast and back along the land's edge, so the two share a
	 * boundary.
	 */
	static final double[][][] FORESHORE = { { { 300000, 595000 }, { 300300, 595000 }, { 300500, 598000 }, { 300200, 600000 },
		{ 300400, 602000 }, { 300300, 605000 }, { 300000, 605000 }, { 300100, 602000 }, { 299900, 600000 }, { 300200, 598000 } } };
	static final double[][][] SURFACEWATER = { { { 297000, 601000 }, { 297800, 601100 }, { 297900, 601700 }, { 297100, 601600 } } };
	static final double[][][] WOODLAND = { { { 296000, 597000 }, { 298000, 597000 }, { 298000, 598500 }, { 296000, 598500 } } };
	static final double[][][] BUILDINGS = { { { 299200, 599600 }, { 299300, 599600 }, { 299300, 599680 }, { 299200, 599680 } },
		{ { 299400, 599400 }, { 299480, 599400 }, { 299480, 599460 }, { 299400, 599460 } } };
	static final double[][][] WATERLINES = { { { 297900, 601400 }, { 298800, 600900 }, { 299500, 600300 }, { 299950, 600100 } } };
	static final double[][][] CONTOURS = { { { 298500, 595000 }, { 298700, 600000 }, { 298400, 605000 } },
		{ { 297000, 595000 }, { 296800, 600000 }, { 297200, 605000 } } };
	static final double[][][] RAIL = { { { 295000, 599000 }, { 299000, 599200 }, { 299300, 603000 } } };
	static final double[][][] ROADS_LOCAL = { { { 299250, 599640 }, { 299440, 599430 }, { 299800, 599800 } } };
	static final double[][][] ROADS_REGIONAL = { { { 299800, 599800 }, { 299000, 602000 }, { 299100, 605000 } } };
	static final double[][][] ROADS_NATIONAL = { { { 295000, 600500 }, { 299000, 600000 }, { 299800, 599800 } } };
	static final double[][][] ETL = { { { 295000, 596000 }, { 299000, 598000 }, { 299600, 599000 } } };

	public static void main(String[] args) throws Exception {
		Connection c = DriverManager.getConnection("jdbc:sqlite:" + args[0]);
		Statement st = c.createStatement();
		// Page size must be set before any table exists to take effect on a new database.
		st.execute("PRAGMA page_size = 512");
		st.execute("PRAGMA application_id = 1196444487");
		st.execute("PRAGMA user_version = 10200");
		// Core GeoPackage tables, created before the inserts in layer that fill them.
		st.execute("CREATE TABLE gpkg_spatial_ref_sys (srs_name TEXT NOT NULL, srs_id INTEGER PRIMARY KEY, organization TEXT NOT NULL,"
				+ " organization_coordsys_id INTEGER NOT NULL, definition TEXT NOT NULL, description TEXT)");
		st.execute("CREATE TABLE gpkg_contents (table_name TEXT PRIMARY KEY, data_type TEXT NOT NULL, identifier TEXT UNIQUE, description TEXT DEFAULT '',"
				+ " last_change DATETIME NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ','now')), min_x DOUBLE, min_y DOUBLE, max_x DOUBLE, max_y DOUBLE,"
				+ " srs_id INTEGER REFERENCES gpkg_spatial_ref_sys(srs_id))");
		st.execute("CREATE TABLE gpkg_geometry_columns (table_name TEXT NOT NULL, column_name TEXT NOT NULL, geometry_type_name TEXT NOT NULL,"
				+ " srs_id INTEGER NOT NULL, z TINYINT NOT NULL, m TINYINT NOT NULL, PRIMARY KEY (table_name, column_name))");
		st.execute("CREATE TABLE gpkg_extensions (table_name TEXT, column_name TEXT, extension_name TEXT NOT NULL, definition TEXT NOT NULL,"
				+ " scope TEXT NOT NULL)");
		// Both undefined rows plus the two real systems; features here use only 27700.
		PreparedStatement srs = c.prepareStatement("INSERT INTO gpkg_spatial_ref_sys VALUES (?, ?, ?, ?, ?, ?)");
		Object[][] rows = { { "Undefined cartesian SRS", -1, "NONE", -1, "undefined", null }, { "Undefined geographic SRS", 0, "NONE", 0, "undefined", null },
			{ "WGS 84 geodetic", 4326, "EPSG", 4326, "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]],PRIMEM[\"Greenwich\",0],"
				+ "UNIT[\"degree\",0.0174532925199433]]", null },
			{ "OSGB 1936 / British National Grid", 27700, "EPSG", 27700, "PROJCS[\"OSGB 1936 / British National Grid\",GEOGCS[\"OSGB 1936\","
				+ "DATUM[\"OSGB_1936\",SPHEROID[\"Airy 1830\",6377563.396,299.3249646]],PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]],"
				+ "PROJECTION[\"Transverse_Mercator\"],PARAMETER[\"latitude_of_origin\",49],PARAMETER[\"central_meridian\",-2],"
				+ "PARAMETER[\"scale_factor\",0.9996012717],PARAMETER[\"false_easting\",400000],PARAMETER[\"false_northing\",-100000],UNIT[\"metre\",1]]", null } };
		for (Object[] r : rows) {
			for (int i = 0; i < r.length; i++) srs.setObject(i + 1, r[i]);
			srs.executeUpdate();
		}
		// Order only decides the order of rows in the metadata tables.
		layer(c, "land", true, LAND);
		layer(c, "surfacewater", true, SURFACEWATER);
		layer(c, "woodland", true, WOODLAND);
		layer(c, "waterlines", false, WATERLINES);
		layer(c, "contours", false, CONTOURS);
		layer(c, "foreshore", true, FORESHORE);
		layer(c, "local_buildings", true, BUILDINGS);
		layer(c, "rail", false, RAIL);
		layer(c, "roads_local", false, ROADS_LOCAL);
		layer(c, "roads_regional", false, ROADS_REGIONAL);
		layer(c, "roads_national", false, ROADS_NATIONAL);
		layer(c, "etl", false, ETL);
		c.close();
	}

	/**
	 * One table per layer: writes each shape as a GeoPackage geometry blob, its box to the R*Tree
	 * and the layer's extent to gpkg_contents. The polygon flag picks both the column type and the
	 * encoding.
	 */
	static void layer(Connection c, String table, boolean polygon, double[][][] shapes) throws Exception {
		String type = polygon ? "POLYGON" : "LINESTRING";
		Statement st = c.createStatement();
		st.execute("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, geom " + type + ")");
		// Box columns go minx, maxx, miny, maxy, the same order as env below, so env is copied
		// into it in order.
		st.execute("CREATE VIRTUAL TABLE rtree_" + table + "_geom USING rtree(id, minx, maxx, miny, maxy)");
		PreparedStatement feat = c.prepareStatement("INSERT INTO " + table + " (id, geom) VALUES (?, ?)");
		PreparedStatement box = c.prepareStatement("INSERT INTO rtree_" + table + "_geom VALUES (?, ?, ?, ?, ?)");
		// Layer extent, grown from each shape's box; starting at the extremes lets the first box
		// set it.
		double[] all = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (int id = 1; id <= shapes.length; id++) {
			double[][] pts = shapes[id - 1];
			// WKB polygon rings need the first point repeated at the end; line strings are stored
			// as given.
			if (polygon) pts = closed(pts);
			double[] env = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
			for (double[] p : pts) {
				env[0] = Math.min(env[0], p[0]); env[1] = Math.max(env[1], p[0]);
				env[2] = Math.min(env[2], p[1]); env[3] = Math.max(env[3], p[1]);
			}
			// 8-byte header plus a 32-byte envelope, 9 bytes for byte order, type and point count,
			// 4 more for a polygon's ring count, and 16 per point.
			ByteBuffer b = ByteBuffer.allocate(40 + 9 + (polygon ? 4 : 0) + 16 * pts.length).order(ByteOrder.LITTLE_ENDIAN);
			// Magic 'GP', version 0, flags 3 (little-endian, XY envelope), then the SRS id.
			b.put((byte) 'G').put((byte) 'P').put((byte) 0).put((byte) 3).putInt(27700);
			for (double v : env) b.putDouble(v);
			// WKB part: byte order 1 for little-endian, type 3 for polygon or 2 for line string.
			b.put((byte) 1).putInt(polygon ? 3 : 2);
			if (polygon) b.putInt(1);
			b.putInt(pts.length);
			for (double[] p : pts) b.putDouble(p[0]).putDouble(p[1]);
			feat.setInt(1, id);
			feat.setBytes(2, b.array());
			feat.executeUpdate();
			box.setInt(1, id);
			// Binds id in slot 1 and the four box values in slots 2 to 5.
			for (int i = 0; i < 4; i++) box.setDouble(i + 2, env[i]);
			box.executeUpdate();
			all[0] = Math.min(all[0], env[0]); all[1] = Math.max(all[1], env[1]);
			all[2] = Math.min(all[2], env[2]); all[3] = Math.max(all[3], env[3]);
		}
		PreparedStatement contents = c.prepareStatement("INSERT INTO gpkg_contents (table_name, data_type, identifier, min_x, min_y, max_x, max_y, srs_id)"
				+ " VALUES (?, 'features', ?, ?, ?, ?, ?, 27700)");
		contents.setString(1, table);
		contents.setString(2, table);
		// gpkg_contents wants min_x, min_y, max_x, max_y, so the array is read as 0, 2, 1, 3.
		contents.setDouble(3, all[0]); contents.setDouble(4, all[2]); contents.setDouble(5, all[1]); contents.setDouble(6, all[3]);
		contents.executeUpdate();
		PreparedStatement cols = c.prepareStatement("INSERT INTO gpkg_geometry_columns VALUES (?, 'geom', ?, 27700, 0, 0)");
		cols.setString(1, table);
		cols.setString(2, type);
		cols.executeUpdate();
		// Registers the R*Tree index extension for this table's geom column.
		PreparedStatement ext = c.prepareStatement("INSERT INTO gpkg_extensions VALUES (?, 'geom', 'gpkg_rtree_index',"
				+ " 'http://www.geopackage.org/spec120/#extension_rtree', 'write-only')");
		ext.setString(1, table);
		ext.executeUpdate();
	}

	/**
	 * Copy one longer with the first point appended; the point arrays are shared, not copied.
	 */
	static double[][] closed(double[][] ring) {
		double[][] out = java.util.Arrays.copyOf(ring, ring.length + 1);
		out[ring.length] = ring[0];
		return out;
	}
}
