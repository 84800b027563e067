/*
 * Shows a summary table for FLV bodies. canView accepts a transaction by one of three MIME types
 * or, failing that, by a signature check on the first three decoded bytes. createViewer parses the
 * decoded stream into a header and an ordered tag list. It fills a read-only two-column model with
 * version, content flags, declared and recorded length, AMF0 metadata, the first video codec, and
 * tag and duration figures. When fewer bytes were recorded than Content-Length declares, it scales
 * those counts up, and each call replaces the table field with a new SummaryTable.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.table.ValueDialogMouseListener;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FLVBodyViewer extends com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionTabViewer {
    private static final Logger LOGGER = LoggerFactory.getLogger(FLVBodyViewer.class);
    
    private JTable table;
    
    private final com.xk72.charles.lib.DisplayFormatter formatter = new com.xk72.charles.lib.DefaultDisplayFormatter();
 
    @Override
    public final String getTitle() {
        return "FLV";
    }

    @Override
    public final boolean canView(Transaction transaction, int contentBufferType) {
        // Both a MIME type and a decoded stream are required; with no decoded body there is
        // nothing to summarise.
        String contentType = com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer.getContentMimeType(transaction, contentBufferType);
        InputStream stream = getDecodedStream(transaction, contentBufferType);
        if (contentType == null || stream == null) return false;
        
        if (contentType.equals("video/x-flv")) return true;
        if (contentType.equals("video/flv")) return true;
        if (contentType.equals("flv-application/octet-stream")) return true;
        
        // Unknown MIME types fall back to sniffing: three bytes are read and passed to the FLV
        // signature check, and a read failure counts as not viewable.
        try {
            byte[] b = new byte[3];
            com.xk72.io.StreamUtils.readFully(stream, b);
            return com.xk72.lib.FLVHeader.hasSignature(b);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public final ViewContent createViewer(Transaction transaction, int contentBufferType) {
        Fields fields = com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer.getHeaderFields(transaction, contentBufferType);
        InputStream stream = getDecodedStream(transaction, contentBufferType);
        if (stream != null) {
            // recordedSize is what was actually captured, while expectedSize comes from
            // Content-Length and is treated below as -1 when unknown.
            byte[] bytes = getDecodedBody(transaction, contentBufferType);
            int recordedSize = bytes != null ? bytes.length : 0;
            long expectedSize = fields.getLongField("Content-Length");
            
            // The reader consumes the whole decoded stream; getReader then yields the parsed
            // header and getEntries the tags in stream order, so the last entry supplies the
            // duration.
            com.xk72.charles.unsafe.ImageUtils flvReader = new com.xk72.charles.unsafe.ImageUtils();
            try {
                flvReader.read(new com.xk72.io.BigEndianReader(stream));
                com.xk72.lib.FLVHeader flvHeader = flvReader.getReader();
                List<HttpUtils> flvTags = flvReader.getEntries();
                // Null when no tags were parsed, which suppresses the duration rows further down.
                HttpUtils finalFlvTag = !flvTags.isEmpty() ? flvTags.get(flvTags.size() - 1) : null;
                
                DefaultTableModel model = new ReadOnlyTableModel(this);
                model.addColumn("Name");
                model.addColumn("Value");
                
                model.addRow(new String[] { "Version:", flvHeader.getVersion() + "" });
                
                // The two header flags collapse into one label, for example audio without video
                // gives "Audio" and neither gives "None".
                String contentType;
                if (flvHeader.hasAudio()) {
                    if (flvHeader.hasVideo()) contentType = "Audio/Video";
                    else contentType = "Audio";
                } else {
                    if (flvHeader.hasVideo()) contentType = "Video";
                    else contentType = "None";
                }
                model.addRow(new String[] { "Content Type:", contentType });
                
                if (expectedSize != -1) {
                    model.addRow(new String[] { "Length:", formatter.formatByteSize(expectedSize) });
                } else {
                    model.addRow(new String[] { "Length:", "Unknown" });
                }
                
                model.addRow(new String[] { "Recorded Length:", formatter.formatByteSize(recordedSize) });
                
                // -1 means no type-9 tag seen yet, so only the first type-9 tag's codec id is kept
                // even if later ones differ.
                int videoCodecID = -1;
                for (HttpUtils flvTag : flvTags) {
                    if (flvTag.getTagType() == 9 && videoCodecID == -1) {
                        videoCodecID = flvTag.getVideoCodecId();
                    } else if (flvTag.getTagType() == 18) {
                        com.xk72.amf.decoder.AMF0Reader amfReader = new com.xk72.amf.decoder.AMF0Reader();
                        String obj;
                        try {
                            obj = amfReader.readValues(flvTag.getData()).toString();
                        } catch (IOException e) {
                            obj = e.toString();
                        }
                        if (flvTag.getTimestamp() == 0) {
                            model.addRow(new String[] { "Metadata:", obj });
                        } else {
                            model.addRow(new String[] { "Metadata @ " + flvTag.getTimestamp() + ":", obj });
                        }
                    }
                }
                if (videoCodecID != -1) {
                    String videoCodecIDName;
                    // Ids 4 and 5 share one label, and any unlisted id is shown with its number,
                    // e.g. 7 becomes "Unknown (7)".
                    switch (videoCodecID) {
                    case 2:
                        videoCodecIDName = "Sorenson H263";
                        break;
                    case 3:
                        videoCodecIDName = "ScreenVideo";
                        break;
                    case 4:
                    case 5:
                        videoCodecIDName = "ON2 VP6";
                        break;
                    case 6:
                        videoCodecIDName = "ScreenVideo V2";
                        break;
                    default:
                        videoCodecIDName = "Unknown (" + videoCodecID + ")";
                        break;
                    }
                    model.addRow(new String[] { "Video Codec:", videoCodecIDName });
                }
                
                // incomplete is set when the length is unknown or short; estimates are only made
                // when short and something was recorded, which also keeps recordedSize non-zero
                // for the divisions below. With 250 of 1000 bytes the warning shows
                // formatPercentage(0.25).
                boolean incomplete = false;
                boolean calculateEstimates = false;
                if (expectedSize == -1) {
                    model.addRow(new String[] { "Estimates Warning:", "Cannot make estimates. Actual length unknown." });
                    incomplete = true;
                } else if (recordedSize < expectedSize) {
                    model.addRow(new String[] { "Estimates Warning:", "Estimates below are based on " + formatter.formatPercentage((double) recordedSize / (double) expectedSize) + " of data" });
                    incomplete = true;
                    calculateEstimates = recordedSize > 0;
                }
                
                model.addRow(new String[] { incomplete ? "Recorded Tags:" : "Tags:", flvTags.size() + "" });
                if (calculateEstimates) {
                    // Linear scaling with integer division: 40 recorded tags from 250 of 1000
                    // bytes gives 40 * 1000 / 250 = 160.
                    long estimatedTags = flvTags.size() * expectedSize / recordedSize;
                    model.addRow(new String[] { "Estimated Tags:", estimatedTags + "" });
                }
                if (finalFlvTag != null) {
                    model.addRow(new String[] { incomplete ? "Recorded Duration:" : "Duration:", finalFlvTag.getTimestamp() + " ms" });
                    if (calculateEstimates) {
                        // The same scaling applied to the last tag's timestamp, so 12000 ms over a
                        // quarter of the data estimates 48000 ms.
                        long estimatedDuration = finalFlvTag.getTimestamp() * expectedSize / recordedSize;
                        model.addRow(new String[] { "Estimated Duration:", estimatedDuration + " ms" });
                    }
                }
                
                // The state key becomes the table's component name inside SummaryTable.
                table = new SummaryTable(this, model, "FLVBodyViewer.TABLE_COLUMN_STATES");
                table.addMouseListener(new ValueDialogMouseListener(1, 0));
                TableUtils.styleTable(table);
                
                return new ViewContent(table);
            } catch (IOException e) {
                LOGGER.warn(e.toString(), e);
                return labelContent(e.toString());
            }
        }
        // Null when there is no decoded stream to parse.
        return null;
    }

    /**
     * The rows of the FLV summary, which are not editable.
     */
    static class ReadOnlyTableModel extends DefaultTableModel {

        final FLVBodyViewer owner;

        ReadOnlyTableModel(FLVBodyViewer owner) {
            this.owner = owner;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Every cell is read-only, so the summary rows cannot be edited in place.
            return false;
        }
    }

    /**
     * The FLV summary table, named by the key its column states go under.
     */
    static class SummaryTable extends JTable {

        final FLVBodyViewer owner;

        /**
         * Besides keeping the owner, the constructor sets the component name to stateKey.
         */
        SummaryTable(FLVBodyViewer owner, TableModel model, String stateKey) {
            super(model);
            this.owner = owner;
            setName(stateKey);
        }
    }
}
