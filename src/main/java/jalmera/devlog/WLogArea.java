/*
 * Shows log lines as fixed-height rows inside a scroll pane, coloured by channel. appendLines adds
 * lines, keeps at most 100000 and stays pinned to the bottom if the view was there. dump and load
 * write and read a text form of "channel| text" per line. Font metrics are cached lazily and reset
 * by setFont. paint draws only the rows inside the clip, and the Scrollable methods scroll by
 * rows, columns or pages.
 */
package jalmera.devlog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class WLogArea extends JComponent implements Scrollable {
	
	// Line buffer
	private ArrayList<LogLine> logLines = new ArrayList<LogLine>();
	private Font boldFont;
	
	// Line dimensions
	private int columnWidth, rowHeight, baselineOffset;
	/**
	 * Zero means not yet measured; setFont resets all three caches. Column width is taken from the
	 * width of 'm'.
	 */
	protected int getColumnWidth() {
		if (columnWidth == 0) {
			FontMetrics fm = getFontMetrics(getFont());
			columnWidth  = fm.charWidth('m');
		}
		return columnWidth;
	}
	protected int getRowHeight() {
		if (rowHeight == 0) {
			FontMetrics fm = getFontMetrics(getFont());
			rowHeight = fm.getHeight();
		}
		return rowHeight;
	}
	protected int getBaselineOffset() {
		if (baselineOffset == 0) {
			FontMetrics fm = getFontMetrics(getFont());
			// The baseline sits half the leading plus the ascent below the row top, e.g. leading 2
			// and ascent 12 give 13 pixels.
			baselineOffset = (fm.getLeading() / 2) + fm.getAscent();
		}
		return baselineOffset;
	}
	
	// Preferred / min dimensions
	private int preferredColumnCount = 80;
	private int preferredRowCount = 25;

	
	/**
	 * Looks for the nearest JViewport ancestor and the JScrollPane above it. Before adding, it
	 * checks whether the scrollbar is at its end, e.g. value 900 plus visible 100 equals maximum
	 * 1000.
	 */
	public void appendLines(ArrayList<LogLine> newLines) {
		JViewport vp = null;
		
		for (	Component parent_vp = this.getParent();
				parent_vp != null;
				parent_vp = parent_vp.getParent()) {
			if (parent_vp instanceof JViewport) {
				vp = (JViewport) parent_vp;
				break;
			}
		}
		
		JScrollBar vsb = null;
		
		for (	Component parent_sc = vp;
				parent_sc != null;
				parent_sc = parent_sc.getParent()) {
			if (parent_sc instanceof JScrollPane) {
	             vsb = ((JScrollPane) parent_sc).getVerticalScrollBar();
	             break;
			}
		}
		
		boolean autoScrolling =
				(	vsb != null &&
					vsb.getValue() + vsb.getVisibleAmount() == vsb.getMaximum());
		
		logLines.addAll(newLines);
		
		// Reduce line count to 100k
		int excess = logLines.size() - 100000;
		if (excess > 0) {
			logLines.subList(0, excess).clear();
		}
		
		// Validating now lets the grown preferred height raise the scrollbar maximum before
		// setValue jumps to it.
		if (vp != null) {
			vp.invalidate();
			vp.validate();
		}

		// Scroll to bottom if we were at bottom
		if (autoScrolling) {
			vsb.setValue(vsb.getMaximum());
		}
		
		this.repaint();
	}
	
	
	/**
	 * Channels 0-9 are written as digits, 10-35 as 'A'-'Z' (12 gives 'C'), and any other as '?'.
	 * Each char is written as its low byte, and null text gives an empty line.
	 */
	public void dump(OutputStream stream) throws IOException {
		for (LogLine r : logLines) {
			char chan;
			if (r.channel < 0) {
				chan = '?';
			} else if (r.channel < 10) {
				chan = (char)('0' + r.channel);
			} else if (r.channel < 36) {
				chan = (char)('A' + (r.channel - 10));
			} else {
				chan = '?';
			}
			stream.write(chan);
			stream.write('|');
			stream.write(' ');
			String line = r.text;
			int lineLen = (line == null) ? 0 : line.length();
			for (int i=0; i<lineLen; i++){
				stream.write(line.charAt(i));
			}
			stream.write('\n');
		}
	}
	
	/**
	 * Reverses dump and also accepts '>' as the separator. available() decides where the stream
	 * ends, and a last line without '\n' is an error. Lines are collected first, so a format error
	 * appends nothing.
	 */
	public void load(InputStream stream) throws IOException {
		ArrayList<LogLine> al = new ArrayList<LogLine>();
		
		while (stream.available() > 0) {
			int chan = -1;
			int x = stream.read();
			
			if (x >= '0' && x <= '9') {
				chan = x - '0';
			} else if (x >= 'A' && x <= 'Z') {
				chan = x - 'A' + 10;
			} else if (x == '?') {
				chan = -1;
			} else {
				throw new IOException("Invalid file format");
			}

			// Read separator
			if (stream.available() <= 0) {
				throw new IOException("Premature end of file");
			}
			x = stream.read();
			if (x != '|' && x != '>') {
				throw new IOException("Invalid file format");
			}

			// Expect one space
			if (stream.available() <= 0) {
				throw new IOException("Premature end of file");
			}
			x = stream.read();
			if (x != ' ') {
				throw new IOException("Invalid file format");
			}
			
			// Read until EOL
			StringBuilder sb = new StringBuilder();
			
			for (;;) {
				if (stream.available() <= 0) {
					throw new IOException("Premature end of file");
				}
				x = stream.read();
				char c = (char) x;
				if (c == '\n') {
					break;
				}
				sb.append(c);
			}
			
			String line = sb.toString();
			al.add(new LogLine(chan, line));
		}
		
		appendLines(al);
	}
	

	
	/**
	 * Builds the bold variant used for channel 2 and clears the cached metrics so they are
	 * measured with the new font.
	 */
	public void setFont(Font font) {
		super.setFont(font);

		if (font == null) {
			boldFont = null;
		} else {
			String fontName = font.getName();
			int fontSize = font.getSize();
			boldFont = new Font(fontName, Font.BOLD, fontSize);
		}
		rowHeight = 0;
		columnWidth = 0;
		baselineOffset = 0;
	}
	
	
	public Dimension getMinimumSize() {
		Dimension d = super.getMinimumSize();

		if (d == null) {
			d = new Dimension();
		}

		Insets insets = getInsets();
		d.width = insets.left + insets.right;
		d.height = insets.top + insets.bottom;

		return d;
	}
		
	/**
	 * Height covers every line plus one row, at least 25 rows, e.g. 1000 lines at 15 px and zero
	 * insets give 15015. Width covers 80 columns.
	 */
	public Dimension getPreferredSize() {
		Dimension d = super.getPreferredSize();

		if (d == null) {
			d = new Dimension(100, 100);
		}

		int cc = preferredColumnCount;
		int rc = Math.max(logLines.size() + 1, preferredRowCount);

		Insets insets = getInsets();
		d.width = Math.max(d.width, insets.left + cc*getColumnWidth() + insets.right);
		d.height = Math.max(d.height, insets.top + rc*getRowHeight() + insets.bottom);

		return d;
	}
	
	public Dimension getMaximumSize() {
		Dimension maxSize = super.getMaximumSize();

		if (maxSize == null) {
			maxSize = new Dimension();
		}

		maxSize.width = Integer.MAX_VALUE;
		maxSize.height = Integer.MAX_VALUE;

		return maxSize;
	}
	
	public void paint(Graphics g) {
		Dimension size = getSize();
		Rectangle clip = g.getClipBounds();
		
		if (clip == null) {
			clip = new Rectangle(size);
		}
		
		g.setColor(getBackground());
		g.fillRect(clip.x, clip.y, clip.width, clip.height);

		Insets insets = getInsets();
		int x = insets.left;
		int y = insets.top + getBaselineOffset();
		
		int firstLine = (clip.y - insets.top) / getRowHeight();
		int lastLine = (clip.y + clip.height - insets.top) / getRowHeight();
		
		((Graphics2D)g).setRenderingHint (
				RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		Font normalFont = getFont();
		Color c;
		
		Color colorNormal = getForeground();
		Color colorGray = new Color(160,160,160);
		Color colorGreen = new Color(56, 149, 6);
		Color colorRed = new Color(239, 41, 41);
		
		int logLineCount = logLines.size();
		
		for (int i = firstLine;
				i <= lastLine && i < logLineCount;
				i++) {
			LogLine row = logLines.get(i);
			
			if (row.channel == 0) {
				g.setFont(normalFont);
				c = colorGray;
			} else if (row.channel == 1) {
				g.setFont(normalFont);
				c = colorGreen;
			} else if (row.channel == 2) {
				g.setFont((boldFont != null) ? boldFont : getFont());
				c = colorRed;
			} else {
				g.setFont(normalFont);
				c = colorNormal;
			}
			g.setColor(c);
			
			// rowHeight has been cached by the getRowHeight calls above.
			g.drawString(row.text, x, y + i*rowHeight);
		}
	}
	
	
	/**
	 * Asks for a fixed 80x25 view, whatever the line count, unless a count is zero.
	 */
	public Dimension getPreferredScrollableViewportSize() {
		Dimension d = getPreferredSize();

		if (d == null) {
			d = new Dimension(100, 100);
		}

		Insets insets = getInsets();
		d.width = ((preferredColumnCount == 0) ? d.width
				: insets.left + preferredColumnCount*getColumnWidth() + insets.right);
		d.height = ((preferredRowCount == 0) ? d.height
				: insets.top + preferredRowCount*getRowHeight() + insets.bottom);

		return d;
	}
	
	
	/**
	 * One scroll unit is one row vertically or one column horizontally.
	 */
	public int getScrollableUnitIncrement(	Rectangle visibleRect,
			int					orientation,
			int					direction) {
		switch (orientation) {
		case SwingConstants.VERTICAL:
			return getRowHeight();
			
		case SwingConstants.HORIZONTAL:
			return getColumnWidth();
			
		default:
			throw new IllegalArgumentException("Invalid orientation: " + orientation);
		}
	}
	
	
	/**
	 * One block is one full visible page.
	 */
	public int getScrollableBlockIncrement(	Rectangle visibleRect,
			int					orientation,
			int					direction) {
		switch (orientation) {
		case SwingConstants.VERTICAL:
			return visibleRect.height;
			
		case SwingConstants.HORIZONTAL:
			return visibleRect.width;
			
		default:
			throw new IllegalArgumentException("Invalid orientation: " + orientation);
		}
	}
	
	
	/**
	 * Stretches to the viewport width only when the viewport is wider than the preferred width;
	 * otherwise it scrolls horizontally.
	 */
	public boolean getScrollableTracksViewportWidth() {
		Container parent = SwingUtilities.getUnwrappedParent(this);
		
		if (parent instanceof JViewport) {
			return parent.getWidth() > getPreferredSize().width;
		}
		
		return false;
	}
	
	
	/**
	 * Same rule for height, so a short log fills the viewport instead of leaving a gap below.
	 */
	public boolean getScrollableTracksViewportHeight() {
		Container parent = SwingUtilities.getUnwrappedParent(this);
		
		if (parent instanceof JViewport) {
			return parent.getHeight() > getPreferredSize().height;
		}
		
		return false;
	}
}
