package com.xk72.amf.rpc;

import com.xk72.charles.gui.CharlesFrame;
import com.xk72.amf.AMFDecodeContext;
import com.xk72.amf.AMFMessage;
import com.xk72.amf.decoder.AMF0Reader;
import com.xk72.charles.model.Transaction;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import javax.swing.JDialog;
import javax.swing.UIManager;
import com.xk72.amf.AMFBodyPart;
import java.util.ArrayList;

/**
 * Shared helpers: date format, and the durations and speeds of a transaction. A duration is in
 * milliseconds and a speed in bytes per second; either is null while it can't be known. A
 * transaction still in progress is measured up to {@code now}, when given.
 */
public final class AMFRPC {

    /**
     * XXX writes the offset as e.g. +02:00, or Z at zero; dates are shown in the system zone.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private AMFRPC() {
    }

    /**
     * Orders by start time, nodes without one first.
     */
    public static int compareTimedLocatables(com.xk72.charles.model.TimedLocatable a, com.xk72.charles.model.TimedLocatable b) {
        Date t1 = a.getStartTime();
        Date t2 = b.getStartTime();
        if (t1 == null || t2 == null) {
            // t1 == t2 holds here only when both are null.
            return t1 == t2 ? 0 : t1 == null ? -1 : 1;
        }
        return t1.compareTo(t2);
    }

    public static String formatDate(Date date) {
        return DATE_FORMAT.format(date.toInstant().atZone(ZoneId.systemDefault()));
    }

    public static Long getDuration(Transaction t, Long now) {
        return between(t.getStartTime(), t.getEndTime(), now);
    }

    public static Long getRequestDuration(Transaction t, Long now) {
        return between(t.getRequestBeginTime(), t.getRequestCompleteTime(), now);
    }

    public static Long getResponseDuration(Transaction t, Long now) {
        return between(t.getResponseBeginTime(), t.getEndTime(), now);
    }

    /**
     * The time from the end of the request to the start of the response.
     */
    public static Long getLatency(Transaction t, Long now) {
        return between(t.getRequestCompleteTime(), t.getResponseBeginTime(), now);
    }

    public static Double getOverallSpeed(Transaction t, Long now) {
        return speed(t.getTotalSize(), getDuration(t, now));
    }

    public static Double getRequestSpeed(Transaction t, Long now) {
        return speed(t.getTotalRequestSize(), getRequestDuration(t, now));
    }

    public static Double getResponseSpeed(Transaction t, Long now) {
        return speed(t.getTotalResponseSize(), getResponseDuration(t, now));
    }

    /**
     * E.g. from at 1000 ms, no end and now 1500 give 500. A null start gives null whatever now is.
     */
    private static Long between(Date from, Date to, Long now) {
        if (from == null) {
            return null;
        }
        if (to == null) {
            // now is used only while the end is unknown.
            return now != null ? now - from.getTime() : null;
        }
        return to.getTime() - from.getTime();
    }

    private static Double speed(long bytes, Long millis) {
        // E.g. 2000 bytes in 500 ms give 4000.0. A zero or negative time gives null instead of
        // dividing.
        return millis != null && millis > 0 ? bytes * 1000.0 / millis : null;
    }

    /**
     * Whether every screen draws at scale 1, so images need no high-resolution variants. True
     * without a screen.
     */
    public static boolean isDefaultScale() {
        if (GraphicsEnvironment.isHeadless()) {
            return true;
        }
        for (GraphicsDevice device : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
            // A single scaled screen, e.g. at 2, makes the result false.
            if (device.getDefaultConfiguration().getDefaultTransform().getScaleX() != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the program runs on Windows.
     */
    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }

    /**
     * The viewers of a transaction editor: first the request side's, with its body editors (its
     * viewers when read only), then the response side's, whose Set-Cookie tab is an editor unless
     * read only.
     */
    public static java.util.List<com.xk72.charles.gui.transaction.viewers.TransactionViewer> getCompatibleViewers(boolean readOnly) {
        // Read only uses the body viewers; otherwise this fixed list of editors is used, in this
        // tab order.
        java.util.List<com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionTabViewer> request = readOnly ? com.xk72.charles.gui.transaction.viewers.TransactionViewer.createBodyViewers()
                : java.util.List.of(new com.xk72.charles.gui.transaction.editors.TextEditor(), new com.xk72.charles.gui.transaction.editors.XmlTextEditor(),
                        new com.xk72.charles.gui.transaction.editors.urlencoded.URLEncodedBodyEditor(), new com.xk72.charles.gui.transaction.editors.protobuf.ProtobufBodyEditor(),
                        new com.xk72.charles.gui.transaction.editors.protobuf.ProtobufTreeBodyEditor());
        java.util.List<com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionTabViewer> response = com.xk72.charles.gui.transaction.viewers.TransactionViewer.createHeaderViewers();
        // set needs a mutable list of at least two header viewers, or it throws.
        if (!readOnly) {
            response.set(1, new com.xk72.charles.gui.transaction.editors.SetCookieEditor());
        }
        // The body viewers follow the header viewers, on the response side only.
        response.addAll(com.xk72.charles.gui.transaction.viewers.TransactionViewer.createBodyViewers());
        return java.util.List.of(new com.xk72.charles.gui.transaction.viewers.TransactionViewer(1, request),
                new com.xk72.charles.gui.transaction.viewers.TransactionViewer(2, response));
    }

    /**
     * The kinds of viewer a person can choose for a body.
     */
    public static java.util.List<com.xk72.charles.gui.transaction.viewers.ViewerOption> getViewerOptions() {
        java.util.List<com.xk72.charles.gui.transaction.viewers.ViewerOption> options = new java.util.ArrayList<>();
        // One option per content type, in the enum's declared order.
        for (com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType type : com.xk72.charles.gui.transaction.viewers.TransactionViewer.ViewerContentType.values()) {
            options.add(new com.xk72.charles.gui.transaction.viewers.ViewerOption(type));
        }
        return options;
    }

    /**
     * The part of the main screen that windows may use: without task bars and menu bars.
     */
    public static Rectangle getScreenBounds() {
        return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
    }

    /**
     * Whether MigLayout's visual padding is set for the VAqua look and feel: only while it is in
     * use.
     */
    public static boolean isAquaPaddingEnabled() {
        // Compared by class name, so no VAqua class is referenced.
        return "org.violetlib.aqua.AquaLookAndFeel".equals(UIManager.getLookAndFeel().getClass().getName());
    }

    /**
     * A dialog whose owner is not on screen, such as one made for no parent, is centred over the
     * main window when that is showing, instead of on the screen.
     */
    public static void prepareDialog(JDialog dialog) {
        Window owner = dialog.getOwner();
        CharlesFrame frame = CharlesFrame.getInstance();
        // The dialog is left alone when its owner is showing, or when no main window is on screen.
        if ((owner == null || !owner.isShowing()) && frame != null && frame.isShowing()) {
            dialog.setLocationRelativeTo(frame);
        }
    }

    /**
     * Decodes a remoting request (application/x-amf).
     */
    public static AMFMessage decodeRequest(byte[] body, AMFDecodeContext context) throws java.io.IOException {
        // The context's tables are cleared before each header and body is read.
        return new AMF0Reader(context).readMessage(body);
    }

    /**
     * Decodes the remoting response to a request; a truncated body gives EOFException. The bodies
     * are matched to the request's calls later, by createMethodList.
     */
    public static AMFMessage decodeResponse(byte[] body, AMFMessage request, AMFDecodeContext context) throws java.io.IOException {
        return new AMF0Reader(context).readMessage(body);
    }

    /**
     * The calls of the request, each with its answer from the response (null while there is no
     * response).
     */
    public static AMFMethodList createMethodList(Transaction transaction, AMFMessage request, AMFMessage response) {
        return new AMFMethodList(request, response);
    }

    /**
     * The method calls of a remoting exchange: each request body with the response body that answers
     * it, matched by the request's response URI ("/1" is answered by "/1/onResult" or "/1/onStatus").
     */
    public static class AMFMethodList extends ArrayList<AMFMethodList.AMFMethod> {

        public AMFMethodList(AMFMessage request, AMFMessage response) {
            for (AMFBodyPart call : request.getBody()) {
                AMFBodyPart answer = null;
                // With no response, every call gets a null answer.
                if (response != null) {
                    for (AMFBodyPart part : response.getBody()) {
                        // The trailing "/" keeps "/1" from matching "/10/onResult". The first
                        // matching response body wins.
                        if (part.getTarget() != null && part.getTarget().startsWith(call.getResponse() + "/")) {
                            answer = part;
                            break;
                        }
                    }
                }
                // One entry per request body, in request order, even when unanswered.
                add(new AMFMethod(call, answer));
            }
        }

        public static class AMFMethod {

            private final AMFBodyPart request;
            private final AMFBodyPart response;

            AMFMethod(AMFBodyPart request, AMFBodyPart response) {
                this.request = request;
                this.response = response;
            }

            /**
             * The method called, e.g. "Service.method".
             */
            public String getTarget() {
                return request.getTarget();
            }

            public AMFBodyPart getRequest() {
                return request;
            }

            /**
             * The answer; null while there is none.
             */
            public AMFBodyPart getResponse() {
                return response;
            }

            /**
             * "onResult" or "onStatus" (a fault), from the end of the response target; null without
             * a response.
             */
            public String getStatus() {
                // The text after the last "/", e.g. "/1/onStatus" gives "onStatus". A matched
                // target always holds a "/".
                return response == null ? null : response.getTarget().substring(response.getTarget().lastIndexOf('/') + 1);
            }

            @Override
            public String toString() {
                return getTarget();
            }
        }
    }
}
