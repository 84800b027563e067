/*
 * Builds a Name/Value tree of rows and hands it to showRows, which replaces whatever the tab
 * showed before. setNodes chooses the content: a single transaction gets its details plus Timing
 * and Size groups, and a single validation result gets its outcome and messages. Any other
 * selection is first counted as validation results and, only when that count is zero, summarised
 * from the transactions collected below the nodes. The static helpers format dates, durations and
 * byte counts, and return null where data is missing so that row shows a dash.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionCollector;
import com.xk72.charles.validator.ValidationStatistics;
import com.xk72.charles.validator.ValidatorMessage;
import com.xk72.charles.validator.ValidatorTransaction;
import com.xk72.proxy.http.HttpFields;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The overview of one transaction (URL, status, method, protocol, timings and sizes), or of
 * several nodes (how many requests, when, and how much data); for validation results, the result
 * of one with its messages, or the statistics of several.
 */
public class OverviewView extends TransactionView {

    @Override
    public String getTitle() {
        return "Overview";
    }

    @Override
    public void setNodes(ModelNode[] nodes) {
        DefaultTreeTableNode root = new DefaultTreeTableNode("Root");
        // Only a single node of one of these two types gets a detailed view; a single node of any
        // other type falls through to the statistics or summary branch.
        if (nodes.length == 1 && nodes[0] instanceof Transaction) {
            addTransaction(root, (Transaction) nodes[0]);
        } else if (nodes.length == 1 && nodes[0] instanceof ValidatorTransaction) {
            addValidation(root, (ValidatorTransaction) nodes[0]);
        } else {
            ValidationStatistics statistics = new ValidationStatistics();
            statistics.collectNodes(nodes);
            // A total of zero means the selection holds no validation results, so the transaction
            // summary is shown instead.
            if (statistics.getTotal() > 0) {
                addStatistics(root, statistics);
            } else {
                TransactionCollector collector = new TransactionCollector();
                collector.collect(nodes);
                addSummary(root, collector.getTransactions());
            }
        }
        showRows(root);
    }

    private static void addValidation(DefaultTreeTableNode root, ValidatorTransaction v) {
        row(root, "URL", v.toUrlString());
        row(root, "Type", v.getType());
        // Checked in order: an unfinished result shows In Progress whatever its other flags say,
        // then Failed, then Valid, else Invalid.
        row(root, "Result", !v.isComplete() ? "In Progress" : v.isFailed() ? "Failed" : v.isValid() ? "Valid" : "Invalid");
        if (v.getException() != null) {
            row(root, "Error", v.getException().getMessage());
        }
        addMessages(root, "Errors", v.getErrors());
        addMessages(root, "Warnings", v.getWarnings());
    }

    private static void addMessages(DefaultTreeTableNode root, String name, List<ValidatorMessage> messages) {
        // A null list adds no group, while an empty list adds a group with no rows; the group's
        // value is the message count.
        if (messages != null) {
            DefaultTreeTableNode group = new DefaultTreeTableNode(name, messages.size());
            for (ValidatorMessage m : messages) {
                row(group, m.getLine() != null ? "Line " + m.getLine() + (m.getCol() != null ? ", Column " + m.getCol() : "") : "-", m.getMessage());
            }
            root.add(group);
        }
    }

    private static void addStatistics(DefaultTreeTableNode root, ValidationStatistics s) {
        row(root, "Results", s.getTotal());
        row(root, "Complete", s.getComplete());
        row(root, "Valid", s.getValid());
        row(root, "Invalid", s.getInvalid());
        row(root, "Failed", s.getFailed());
        row(root, "Errors", s.getErrors());
        row(root, "Warnings", s.getWarnings());
    }

    private static void addTransaction(DefaultTreeTableNode root, Transaction t) {
        row(root, "URL", t.toUrlString());
        row(root, "Status", t.getStatus());
        // The status text is taken only from an HttpFields header; any other header, or none,
        // shows a dash.
        row(root, "Response Code", t.getResponseHeader() instanceof HttpFields ? statusText((HttpFields) t.getResponseHeader()) : null);
        row(root, "Protocol", t.getProtocolVersion());
        if (t.getSslProtocol() != null) {
            row(root, "TLS", t.getSslProtocol() + (t.getCipherSuite() != null ? " (" + t.getCipherSuite() + ")" : ""));
        }
        row(root, "Method", t.getMethod());
        // The flag has three states: null shows a dash, and true or false show Yes or No.
        row(root, "Kept Alive", t.getKeptAlive() == null ? null : t.getKeptAlive() ? "Yes" : "No");
        row(root, "Content-Type", t.getResponseHeader() != null ? t.getResponseHeader().getField("Content-Type") : null);
        row(root, "Client Address", t.getClientAddress() != null ? t.getClientAddress().getHostAddress() + ":" + t.getClientPort() : null);
        row(root, "Remote Address", t.getRemoteAddress() != null ? t.getRemoteAddress() + ":" + t.getActualPort() : null);
        if (t.getException() != null) {
            row(root, "Error", t.getException().getMessage());
        }

        DefaultTreeTableNode timing = new DefaultTreeTableNode("Timing");
        row(timing, "Request Start Time", date(t.getStartTime()));
        row(timing, "Request End Time", date(t.getRequestCompleteTime()));
        row(timing, "Response Start Time", date(t.getResponseBeginTime()));
        row(timing, "Response End Time", date(t.getEndTime()));
        // Duration is shown only once the end time is set, so an unfinished transaction shows a
        // dash rather than a partial figure.
        row(timing, "Duration", t.getEndTime() != null ? millis(t.getDuration()) : null);
        row(timing, "DNS", millis(t.getDnsDuration()));
        row(timing, "Connect", millis(t.getConnectDuration()));
        row(timing, "TLS Handshake", millis(t.getSslDuration()));
        // Each phase is the gap between two timestamps, and either one missing gives a dash;
        // Latency runs from request complete to response begin.
        row(timing, "Request", between(t.getRequestBeginTime(), t.getRequestCompleteTime()));
        row(timing, "Response", between(t.getResponseBeginTime(), t.getEndTime()));
        row(timing, "Latency", between(t.getRequestCompleteTime(), t.getResponseBeginTime()));
        root.add(timing);

        DefaultTreeTableNode size = new DefaultTreeTableNode("Size");
        row(size, "Request Header", bytes(t.getRequestHeaderSize()));
        // A null body counts as 0 bytes, not as a dash.
        row(size, "Request Body", bytes(t.getRequestBody() != null ? t.getRequestBody().length : 0));
        row(size, "Request Total", bytes(t.getTotalRequestSize()));
        row(size, "Response Header", bytes(t.getResponseHeaderSize()));
        row(size, "Response Body", bytes(t.getResponseBody() != null ? t.getResponseBody().length : 0));
        row(size, "Response Total", bytes(t.getTotalResponseSize()));
        root.add(size);
    }

    private static void addSummary(DefaultTreeTableNode root, List<Transaction> transactions) {
        Date start = null;
        Date end = null;
        long requests = 0;
        long responses = 0;
        int completed = 0;
        for (Transaction t : transactions) {
            // Start becomes the earliest start time and End the latest end time; a transaction
            // missing one of them is skipped for that bound but still counted in the sizes.
            if (t.getStartTime() != null && (start == null || t.getStartTime().before(start))) {
                start = t.getStartTime();
            }
            if (t.getEndTime() != null && (end == null || t.getEndTime().after(end))) {
                end = t.getEndTime();
            }
            if (t.getEndTime() != null) {
                completed++;
            }
            requests += t.getTotalRequestSize();
            responses += t.getTotalResponseSize();
        }
        row(root, "Requests", transactions.size());
        row(root, "Completed", completed);
        row(root, "Start", date(start));
        row(root, "End", date(end));
        // For example, a start of 10:00:00.000 and an end of 10:00:02.500 give "2500 ms"; an empty
        // list leaves both dates null, so the row shows a dash and Requests shows 0.
        row(root, "Duration", start != null && end != null ? millis(end.getTime() - start.getTime()) : null);
        row(root, "Request Size", bytes(requests));
        row(root, "Response Size", bytes(responses));
        row(root, "Total Size", bytes(requests + responses));
    }

    private static String statusText(HttpFields fields) {
        // Returns the first line after its first space, so "HTTP/1.1 200 OK" gives "200 OK"; a
        // line without a space is returned whole, and a null line gives null.
        String line = fields.getFirstLine();
        int space = line != null ? line.indexOf(' ') : -1;
        return space >= 0 ? line.substring(space + 1) : line;
    }

    private static String date(Date date) {
        // A new formatter is made on each call because SimpleDateFormat instances keep mutable
        // state, so none is shared.
        return date != null ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date) : null;
    }

    private static String millis(long ms) {
        // A negative value gives null, which row shows as a dash; 0 gives "0 ms".
        return ms >= 0 ? ms + " ms" : null;
    }

    private static String between(Date from, Date to) {
        return from != null && to != null ? millis(to.getTime() - from.getTime()) : null;
    }

    private static String bytes(long n) {
        // Digits are grouped by the default locale, so 1234567 gives "1,234,567 bytes" in an
        // English locale.
        return String.format("%,d bytes", n);
    }
}
