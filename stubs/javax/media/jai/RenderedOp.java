// Stand-in for JAI's javax.media.jai.RenderedOp (JAI is not served by any registry): decodes
// the TIFF of its parameter block ("stream", "page") with ImageIO when the image is asked for.
package javax.media.jai;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

public class RenderedOp {

	private final ParameterBlockJAI pb;

	RenderedOp(ParameterBlockJAI pb) {
		this.pb = pb;
	}

	public BufferedImage getAsBufferedImage() {
		Object page = pb.params.get("page");
		int imageIndex = page == null ? 0 : ((Integer)page).intValue();
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("tiff");
		if (!readers.hasNext())
			throw new IllegalStateException("No TIFF ImageReader");
		ImageReader reader = readers.next();
		try (ImageInputStream iis = new MemoryCacheImageInputStream((InputStream)pb.params.get("stream"))) {
			reader.setInput(iis);
			return reader.read(imageIndex);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			reader.dispose();
		}
	}
}
