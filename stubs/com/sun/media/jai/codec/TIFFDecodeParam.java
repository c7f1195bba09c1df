// Stand-in for JAI's com.sun.media.jai.codec.TIFFDecodeParam (JAI is not served by any
// registry): the TIFF decoding here takes no settings, so it holds none.
package com.sun.media.jai.codec;

public class TIFFDecodeParam {

	public TIFFDecodeParam() {
	}
}
