package utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Paints each item of a risk level combo box (a list of Colors) as a plain swatch of that colour.
 * The selected or focused item gets a dark border instead of the usual highlight colour, so the
 * swatch itself always shows.
 */
public class riskRenderer extends JLabel implements ListCellRenderer<Object>
{
	public riskRenderer()
	{
		setOpaque(true);
		// The label has no text, so its size is set here to give the cell its height.
		setPreferredSize(new Dimension(60, 18));
	}

	public Component getListCellRendererComponent(JList<?> list, Object value, int index,
			boolean isSelected, boolean cellHasFocus)
	{
		// Index is -1 when painting the combo box's own display area; the same swatch is drawn.
		setBackground((Color) value);

		if (isSelected || cellHasFocus)
			setBorder(BorderFactory.createLineBorder(Color.black, 2));
		else
			setBorder(BorderFactory.createLineBorder(list.getBackground(), 2));
		return this;
	}
}
