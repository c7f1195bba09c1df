/*
 * Wraps one HTML string for the clipboard: the HTML and plain string flavours both return the same
 * text, and any other flavour is refused with UnsupportedFlavorException.
 */
package utils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Clipboard contents holding an HTML text, offered as HTML and as plain text.
 */
public class HtmlSelection implements Transferable {

	private static final DataFlavor[] flavors = {DataFlavor.allHtmlFlavor, DataFlavor.stringFlavor};
	private String html;

	public HtmlSelection(String html) {
		this.html = html;
	}

	public DataFlavor[] getTransferDataFlavors() {
		// A copy is handed out so callers can't alter the shared static flavour array.
		return flavors.clone();
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		for (DataFlavor f : flavors)
			if (f.equals(flavor)) return true;
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (!isDataFlavorSupported(flavor)) throw new UnsupportedFlavorException(flavor);
		return html;
	}
}
