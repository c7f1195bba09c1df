/*
 * Base for coordinate systems that carry a replaceable datum, with each subclass supplying its own
 * conversion to LatLng.
 */
package geodesy;

import geodesy.datum.Datum;

public abstract class CoordinateSystem {
	private Datum datum;
	
	public CoordinateSystem(Datum datum) {
		setDatum(datum);
	}

	public abstract LatLng toLatLng();
	
	public void setDatum(Datum datum) {
		this.datum = datum;
	}
	
	public Datum getDatum() {
		return datum;
	}
}
