// Stand-in for JAI's javax.media.jai.JAI (JAI is not served by any registry): only the
// "TIFF" operation, decoded through ImageIO's TIFF reader when the image is pulled.
package javax.media.jai;

import java.awt.RenderingHints;

public final class JAI {

	private JAI() {
	}

	public static RenderedOp create(String opName, ParameterBlockJAI pb, RenderingHints hints) {
		if (!"TIFF".equalsIgnoreCase(opName))
			throw new IllegalArgumentException("Operation not supported: " + opName);
		return new RenderedOp(pb);
	}
}
