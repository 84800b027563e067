/*
 * Summarises an SWF body in a two-column tree table. canView accepts the SWF MIME type or a stream
 * that passes SwfHeader's signature check. createViewer reads the body twice from separately
 * fetched decoded streams: first the header for version, compression, length, size and frame
 * figures, then the full tag list for font definitions. A header failure replaces the view with an
 * error label, while a tag failure only drops the font section, so the header rows still show.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.table.ValueDialogMouseListener;
import com.xk72.charles.gui.lib.tree.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.gui.utils.TreeExpansion;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.SwfHeader;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.swf.reader.DefineFont2;
import org.swf.reader.SWFTag;
import org.swf.reader.SWFReader;
import org.swf.reader.DefineFont;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SWFBodyViewer extends com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionTabViewer {
	private static final Logger LOGGER = LoggerFactory.getLogger(SWFBodyViewer.class);
	
	private JTreeTable treeTable;
	
	private final com.xk72.charles.lib.DisplayFormatter formatter = new com.xk72.charles.lib.DefaultDisplayFormatter();
	
	@Override
	public final ViewerContentType getViewerContentType() {
		return ViewerContentType.SWF;
	}
	
	@Override
	public final String getTitle() {
		return "SWF";
	}
	
	@Override
	public final boolean canView(Transaction transaction, int contentBufferType) {
		String contentType = com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer.getContentMimeType(transaction, contentBufferType);
		InputStream stream = getDecodedStream(transaction, contentBufferType);
		if (contentType == null || stream == null) return false;
		
		if (contentType.equals("application/x-shockwave-flash")) {
			return true;
		}
		
		try {
			return SwfHeader.hasSignature(stream);
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public final ViewContent createViewer(Transaction transaction, int contentBufferType) {
		// The root is hidden later, so its children appear as the top-level rows.
		DefaultTreeTableNode root = new DefaultTreeTableNode("Root");
		
		try (InputStream stream = getDecodedStream(transaction, contentBufferType)) {
			if (stream == null) return null;
			
			SwfHeader swf = new SwfHeader();
			swf.read(stream);
			
			root.add(new DefaultTreeTableNode("Version", "" + swf.getVersion()));
			root.add(new DefaultTreeTableNode("Compressed", "" + swf.isCompressed()));
			root.add(new DefaultTreeTableNode("Length", formatter.formatByteSize(swf.getLength())));
			// Width and height are divided by 20 before display.
			root.add(new DefaultTreeTableNode("Width", "" + (swf.getSize().getWidth() / 20)));
			root.add(new DefaultTreeTableNode("Height", "" + (swf.getSize().getHeight() / 20)));
			root.add(new DefaultTreeTableNode("Frame Rate", "" + swf.getFrameRate()));
			root.add(new DefaultTreeTableNode("Frames", "" + swf.getFrameCount()));
		} catch (IOException e) {
			LOGGER.warn(e.toString(), e);
			return labelContent(e.toString());
		}

		// A fresh stream is needed because the first one was read from and then closed by the
		// previous try block.
		try (InputStream stream = getDecodedStream(transaction, contentBufferType)) {
			SWFReader swfReader = new SWFReader();
			swfReader.read(stream);

			DefaultTreeTableNode fontsNode = new DefaultTreeTableNode("Fonts");
			// Running sum of font tag record sizes, later shown as the value of the Fonts node.
			int totalFontSize = 0;
			for (SWFTag tag : swfReader.getMovie().getTags()) {
				// DefineFont2 tags get a titled node with name, style, flags, glyph count,
				// characters and a kerning count when kerning exists; DefineFont tags only get a
				// glyph count under an anonymous label.
				if (tag instanceof DefineFont2) {
					DefineFont2 fontTag = (DefineFont2) tag;
					DefaultTreeTableNode fontNode = new DefaultTreeTableNode(fontTag.getTagTitle(), formatter.formatByteSize(tag.getRecordSize()));
					fontNode.add(new DefaultTreeTableNode("Name", fontTag.getFontName()));
					fontNode.add(new DefaultTreeTableNode("Style", fontTag.getStyleName()));
					fontNode.add(new DefaultTreeTableNode("Flags", fontTag.getFlagNames()));
					fontNode.add(new DefaultTreeTableNode("Char Count", fontTag.getGlyphCount() + ""));
					fontNode.add(new DefaultTreeTableNode("Chars", new String(fontTag.getChars())));
					if (fontTag.getKerning() != null) {
						fontNode.add(new DefaultTreeTableNode("Kerning", fontTag.getKerning().length + " records"));
					}
					fontsNode.add(fontNode);
					totalFontSize += tag.getRecordSize();
				} else if (tag instanceof DefineFont) {
					DefineFont fontTag = (DefineFont) tag;
					DefaultTreeTableNode fontNode = new DefaultTreeTableNode("<Anonymous>", formatter.formatByteSize(tag.getRecordSize()));
					fontNode.add(new DefaultTreeTableNode("Char Count", fontTag.getGlyphCount() + ""));
					fontsNode.add(fontNode);
					totalFontSize += tag.getRecordSize();
				} else {
					if (LOGGER.isTraceEnabled()) {
						LOGGER.trace("Unsupported tag: " + tag);
					}
				}
			}
			// The Fonts node is added only when at least one font was found and only after the
			// loop finishes, so a parse error partway drops the whole section.
			if (!fontsNode.isEmpty()) {
				fontsNode.setValue(formatter.formatByteSize(totalFontSize));
				root.add(fontsNode);
			}
		} catch (EOFException eofe) {
			// not a problem
		} catch (IOException e) {
			LOGGER.warn("SWFBodyViewer failed to parse SWF: " + transaction + ": " + e, e);
		}
		
		com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel model = new com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel(root);
		model.addColumn("Name");
		model.addColumn("Value");
		
		// Each call builds a new tree table and replaces the treeTable field.
		treeTable = new SWFTreeTable(this, model);
		treeTable.getTree().setRootVisible(false);
		treeTable.getTree().setShowsRootHandles(true);
		treeTable.addMouseListener(new ValueDialogMouseListener(1, 0));
		treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
		TableUtils.styleTable(treeTable);
		
		// Expanding the first level makes the header rows and the Fonts entries visible without
		// clicking.
		TreeExpansion.expandFirstLevel(treeTable.getTree());
		
		return new ViewContent(treeTable);
	}
	
}
