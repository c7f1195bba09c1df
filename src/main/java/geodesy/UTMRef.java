package geodesy;

import geodesy.datum.Datum;

/** A Universal Transverse Mercator reference on WGS84: easting, northing, band letter and zone. */
public class UTMRef extends CoordinateSystem {
	private final double easting;
	private final double northing;
	private final char latZone;
	private final int lngZone;
	private final TransverseMercator grid;

	public UTMRef(double easting, double northing, char latZone, int lngZone) {
		super(Datum.WGS84);
		this.easting = easting;
		this.northing = northing;
		this.latZone = latZone;
		this.lngZone = lngZone;
		this.grid = grid(latZone, lngZone);
	}

	/** Projection of a zone; bands before N are south of the equator (false northing 10000 km). */
	static TransverseMercator grid(char latZone, int lngZone) {
		if (lngZone < 1 || lngZone > 60)
			throw new IllegalArgumentException("Bad UTM zone number: " + lngZone);
		if ("CDEFGHJKLMNPQRSTUVWX".indexOf(latZone) < 0)
			throw new IllegalArgumentException("Bad UTM zone letter: '" + latZone + "'");
		return new TransverseMercator(Datum.WGS84, 0.9996, 0, lngZone * 6 - 183, 500000,
				latZone < 'N' ? 10000000 : 0);
	}

	public double getEasting() {
		return easting;
	}

	public double getNorthing() {
		return northing;
	}

	public char getLatZone() {
		return latZone;
	}

	public int getLngZone() {
		return lngZone;
	}

	@Override
	public LatLng toLatLng() {
		double[] ll = grid.toLatLng(easting, northing);
		return new LatLng(ll[0], ll[1], Datum.WGS84);
	}
}
