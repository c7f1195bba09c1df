package geodesy;

import geodesy.datum.Datum;

/**
 * A latitude and longitude in decimal degrees (north and east positive) on a datum; a new
 * LatLng is a GPS position on WGS84.
 */
public class LatLng {
	// Latitude band letters of UTM, 8 degrees each from 80S; X also covers 80N to 84N.
	private static final String BANDS = "CDEFGHJKLMNPQRSTUVWXX";

	private double latitude;
	private double longitude;
	private Datum datum;

	public LatLng(double latitude, double longitude) {
		this(latitude, longitude, Datum.WGS84);
	}

	LatLng(double latitude, double longitude, Datum datum) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.datum = datum;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Moves this position onto OSGB36 (Airy 1830). */
	public void toOSGB36() {
		toDatum(Datum.OSGB36);
	}

	/** Moves this position onto WGS84; nothing changes when it is on WGS84 already. */
	public void toWGS84() {
		toDatum(Datum.WGS84);
	}

	private void toDatum(Datum to) {
		double[] ll = on(to);
		latitude = ll[0];
		longitude = ll[1];
		datum = to;
	}

	/** {latitude, longitude} of this position on the given datum. */
	double[] on(Datum to) {
		if (datum == to)
			return new double[] {latitude, longitude};
		double[] wgs = datum.toWGS84(latitude, longitude);
		return to.fromWGS84(wgs[0], wgs[1]);
	}

	public OSRef toOSRef() {
		double[] ll = on(Datum.OSGB36);
		double[] en = OSRef.GRID.toGrid(ll[0], ll[1]);
		return new OSRef(en[0], en[1]);
	}

	/** UTM reference in the zone this position lies in. */
	public UTMRef toUTMRef() {
		double[] ll = on(Datum.WGS84);
		double lat = ll[0], lng = ll[1];
		if (lat < -80 || lat > 84)
			throw new IllegalArgumentException("Latitude outside UTM: " + lat);
		int zone = Math.min((int) Math.floor((lng + 180) / 6) + 1, 60);
		// Southern Norway and Svalbard
		if (lat >= 56 && lat < 64 && lng >= 3 && lng < 12)
			zone = 32;
		if (lat >= 72 && lng >= 0 && lng < 42)
			zone = lng < 9 ? 31 : lng < 21 ? 33 : lng < 33 ? 35 : 37;
		return toUTMRef(BANDS.charAt((int) Math.floor((lat + 80) / 8)), zone);
	}

	/** UTM reference forced into the given zone, wherever this position lies. */
	public UTMRef toUTMRef(char latZone, int lngZone) {
		double[] ll = on(Datum.WGS84);
		double[] en = UTMRef.grid(latZone, lngZone).toGrid(ll[0], ll[1]);
		return new UTMRef(en[0], en[1], latZone, lngZone);
	}
}
