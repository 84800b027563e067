/*
 * Sorts visited transactions into html, feed and css lists by the MIME type of the response
 * header. Each list is a UniqueTransactionResponseList, so repeated responses are dropped.
 * Validator transactions are unwrapped to their source transaction first. The lists build up
 * across calls and are never cleared.
 */
package com.xk72.charles.validator;

import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.ModelNodeListener;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

final class ValidatableResponseCollector extends ModelNodeListener
{
    private final UniqueTransactionResponseList htmlResponses = new UniqueTransactionResponseList();
    private final UniqueTransactionResponseList feedResponses = new UniqueTransactionResponseList();
    private final UniqueTransactionResponseList cssResponses = new UniqueTransactionResponseList();

    public final void collectNodes(ModelNode[] nodes)
    {
        visitAll(nodes);
    }

    /**
     * A validator node is sorted by the transaction it wraps, not by itself.
     */
    public final void visit(ValidatorTransaction transaction)
    {
        visit(transaction.getSource());
    }

    /**
     * Skips responses without a header or body, those that did not complete, those with an
     * exception, and redirects with no decoded body; for example, a 302 with decoded size 0 gives
     * 302 / 100 == 3 and is skipped.
     */
    public final void visit(Transaction transaction)
    {
        // stop early if nothing useful
        if (transaction.getResponseHeader() == null || !transaction.hasResponseBody() || transaction.getStatus() != ProxyEventStatus.COMPLETE
                || transaction.getException() != null
                || ((transaction.getResponseStatus() / 100 == 3) && (transaction.getDecodedResponseSize() <= 0))) {
            return;
        }

        // does it have relevant content type?
        String contentType = com.xk72.proxy.lib.ContentTypes.getMimeType(transaction.getResponseHeader());

        if ("text/html".equals(contentType) || "application/xhtml+xml".equals(contentType)) {
            htmlResponses.add(transaction);
        }

        // The three type checks are independent, so a type that passes more than one adds the
        // transaction to each of those lists.
        if ("application/rss+xml".equals(contentType) || "application/atom+xml".equals(contentType) || com.xk72.proxy.lib.ContentTypes.isXmlType(contentType)) {
            feedResponses.add(transaction);
        }

        if ("text/css".equals(contentType)) {
            cssResponses.add(transaction);
        }
    }


    public final UniqueTransactionResponseList getHtmlResponses()
    {
        return htmlResponses;
    }

    public final UniqueTransactionResponseList getFeedResponses()
    {
        return feedResponses;
    }

    public final UniqueTransactionResponseList getCssResponses()
    {
        return cssResponses;
    }
}
