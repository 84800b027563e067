/*
 * Builds a tab that shows the parsed authentication headers of a request or response as a
 * two-column Name/Value tree table. canView accepts a transaction when any of four headers is
 * present: Authorization, WWW-Authenticate, Proxy-Authorization or Proxy-Authenticate.
 * createViewer parses each header that is present into a subtree under a hidden root, labelled
 * Server or Proxy. It also records each parsed object in a map keyed by header name. A header that
 * fails to parse becomes an error node rather than stopping the view, and clearView drops the
 * transaction and both maps.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.charles.gui.lib.table.ValueDialogMouseListener;
import com.xk72.charles.gui.lib.tree.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.lib.PropertyTreeTableNode;
import com.xk72.charles.gui.transaction.viewers.lib.ViewContent;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionTabViewer;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.utils.TableUtils;
import com.xk72.charles.gui.utils.TreeExpansion;
import com.xk72.charles.lib.AuthorizationUtils.Authorization;
import com.xk72.charles.lib.AuthorizationUtils.BasicAuthorization;
import com.xk72.charles.lib.AuthorizationUtils.Challenge;
import com.xk72.charles.lib.AuthorizationUtils.GenericAuthorization;
import com.xk72.charles.lib.AuthorizationUtils.GenericChallenge;
import com.xk72.charles.lib.AuthorizationUtils.NameValue;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

// Displays the authentication headers of a transaction
public class AuthenticationViewer extends AbstractTransactionTabViewer {

  /**
   * Replaced by a new table on every createViewer call.
   */
  protected JTreeTable treeTable;
  protected Transaction transaction;
  protected int flags;
  /**
   * Holds parsed credentials keyed by header name, such as "Proxy-Authorization". Only headers
   * that parsed are stored, and the map is rebuilt per view and nulled by clearView.
   */
  protected Map<String, Authorization> authorizations;
  /**
   * Holds parsed challenges keyed by header name, filled the same way as authorizations.
   */
  protected Map<String, Challenge> challenges;

  @Override
  public final boolean canView(Transaction transaction, int flags) {
    // The flags choose which header set getHeaderFields returns. With no header set the answer is
    // false.
    Fields fields = AbstractTransactionViewer.getHeaderFields(transaction, flags);
    return fields != null && (fields.getField("Authorization") != null
        || fields.getField("WWW-Authenticate") != null
        || fields.getField("Proxy-Authorization") != null
        || fields.getField("Proxy-Authenticate") != null);
  }

  @Override
  public final String getTitle() {
    return "Authentication";
  }

  @Override
  public final int getPriority() {
    return 70;
  }

  @Override
  public final ViewContent createViewer(Transaction transaction, int flags) {
    // Kept so that clearView can release the transaction and the parsed headers when the view is
    // cleared.
    this.transaction = transaction;
    this.flags = flags;
    // addAuthorization and addChallenge call getField on these fields, so this relies on the
    // header set being present, as canView checks.
    Fields fields = AbstractTransactionViewer.getHeaderFields(transaction, flags);
    DefaultTreeTableNode root = new DefaultTreeTableNode("Root");
    DefaultTreeTableModel model = createTreeTable(root);
    model.addColumn("Name");
    model.addColumn("Value");

    // The maps are created fresh on each call so that entries from an earlier transaction do not
    // remain.
    authorizations = new HashMap<String, Authorization>();
    challenges = new HashMap<String, Challenge>();
    
    // Add each of the possible authentication headers
    addAuthorization(root, "Server", fields, "Authorization");
    // These four calls fix the order of the top-level rows: Server and Proxy credentials, then
    // Server and Proxy challenges. An absent header adds nothing, so a response carrying only
    // WWW-Authenticate shows a single Server row.
    addAuthorization(root, "Proxy", fields, "Proxy-Authorization");
    addChallenge(root, "Server", fields, "WWW-Authenticate");
    addChallenge(root, "Proxy", fields, "Proxy-Authenticate");

    treeTable = new AuthenticationTreeTable(this, model);
    // The hidden root and the root handles make the Server and Proxy nodes appear as expandable
    // top-level rows.
    treeTable.getTree().setRootVisible(false);
    treeTable.getTree().setShowsRootHandles(true);
    treeTable.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
    // With no header row, the two columns are told apart only by their content.
    treeTable.setTableHeader(null);
    TableUtils.styleTable(treeTable);
    // Expanding after the model and renderer are in place shows every parsed parameter without
    // extra clicks.
    TreeExpansion.expandAll(treeTable.getTree());
    // ValueDialogMouseListener is built with 1 and 0 and attached to the tree table as a mouse listener.
    treeTable.addMouseListener(new ValueDialogMouseListener(1, 0));
    return new ViewContent(treeTable);
  }

  @Override
  public final void clearView() {
    // Dropping these references lets the transaction and its parsed headers be released while the
    // viewer object lives on.
    super.clearView();
    transaction = null;
    challenges = null;
    authorizations = null;
  }

  /**
   * The header name is also the map key. A null result, from an absent header or a ParseException,
   * leaves the map unchanged.
   */
  private void addChallenge(DefaultTreeTableNode node, String type, Fields fields, String auth) {
    Challenge challenge = buildChallenge(node, type, fields.getField(auth));
    if (challenge != null) {
      challenges.put(auth, challenge);
    }
  }

  /**
   * Works like addChallenge, but parses a credentials header.
   */
  private void addAuthorization(DefaultTreeTableNode node, String type, Fields fields, String auth) {
    Authorization authorization = buildAuthorization(node, type, fields.getField(auth));
    if (authorization != null) {
      authorizations.put(auth, authorization);
    }
  }

  /**
   * Protected so that a subclass can return a different model built on the same root.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  protected DefaultTreeTableModel createTreeTable(DefaultTreeTableNode root) {
    return new DefaultTreeTableModel(root);
  }

  /**
   * When the header is absent, returns null and adds nothing. On success it adds a type node, then
   * a "<Scheme> Authentication Challenge" node, then rows. Only a GenericChallenge gets child
   * rows; other Challenge types show just the heading.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" }) // work with PropertyTreeTableNode
  private static Challenge buildChallenge(DefaultTreeTableNode root, String type, String fld) {

    if (fld == null) {
      return null;
    }

    DefaultTreeTableNode node = new DefaultTreeTableNode(type);
    // The value is trimmed before parsing, whereas buildAuthorization passes its header value as
    // it is.
    fld = fld.trim();
    try {
      if (false) {
        // lets the compiler accept the catch below
        throw (ParseException) null;
      }
      Challenge challenge = com.xk72.charles.lib.AuthorizationUtils.parseChallenge(fld);
      // A scheme of "digest" gives the heading "Digest Authentication Challenge".
      DefaultTreeTableNode node2 = new DefaultTreeTableNode(capitalize(challenge.getScheme()) + " Authentication Challenge");
      if (challenge instanceof GenericChallenge) {
        GenericChallenge challenge2 = (GenericChallenge) challenge;
        if (challenge2.getParameters() != null) {
          for (NameValue parameter : challenge2.getParameters()) {
            // Each parameter becomes a row named after it, with the value taken from the
            // parameter's "value" property.
            PropertyTreeTableNode node3 = new PropertyTreeTableNode(parameter.getName(), parameter, "value");
            node2.add(node3);
          }
        } else {
          // Without parsed parameters, the whole challenge value appears as one Data row.
          PropertyTreeTableNode node3 = new PropertyTreeTableNode("Data", challenge2, "value");
          node2.add(node3);
        }
        // A challenge that parsed only in part is still returned. The error message and the raw
        // value are appended after the rows above.
        if (challenge2.getParseException() != null) {
          node2.add(new DefaultTreeTableNode("Parse Failed", challenge2.getParseException().getMessage()));
          node2.add(new DefaultTreeTableNode("Data", challenge2.getValue()));
        }
      }
      // The type node is attached only once its child is complete, so on success the root never
      // holds an empty Server or Proxy node.
      node.add(node2);
      root.add(node);
      return challenge;
    } catch (ParseException e) {
      // On a thrown ParseException, the type node still appears and holds a single row with the
      // message, so the header is visibly reported as unparsable.
      node.add(new DefaultTreeTableNode("ParseException: " + e.getMessage()));
      root.add(node);
    }
    return null;
  }

  /**
   * Works like buildChallenge, with one difference: a BasicAuthorization shows User ID and
   * Password rows instead of parameters.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" }) // work with PropertyTreeTableNode
  private static Authorization buildAuthorization(DefaultTreeTableNode root, String type, String fld) {
    if (fld == null) {
      return null;
    }
    DefaultTreeTableNode node = new DefaultTreeTableNode(type);
    try {
      Authorization auth = com.xk72.charles.lib.AuthorizationUtils.parseAuthorization(fld);
      DefaultTreeTableNode node2 = new DefaultTreeTableNode(capitalize(auth.getScheme()) + " Authentication");
      if (auth instanceof BasicAuthorization) {
        BasicAuthorization auth2 = (BasicAuthorization) auth;
        PropertyTreeTableNode node3 = new PropertyTreeTableNode("User ID", auth2, "userId");
        node2.add(node3);
        // The Password row is left out when the parsed password is null.
        if (auth2.getPassword() != null) {
          node3 = new PropertyTreeTableNode("Password", auth2, "password");
          node2.add(node3);
        }
      } else if (auth instanceof GenericAuthorization) {
        GenericAuthorization auth2 = (GenericAuthorization) auth;
        if (auth2.getParameters() != null) {
          for (NameValue parameter : auth2.getParameters()) {
            PropertyTreeTableNode node3 = new PropertyTreeTableNode(parameter.getName(), parameter, "value");
            node2.add(node3);
          }
        } else {
          PropertyTreeTableNode node3 = new PropertyTreeTableNode("Data", auth2, "value");
          node2.add(node3);
        }
        if (auth2.getParseException() != null) {
          node2.add(new DefaultTreeTableNode("Parse Failed", auth2.getParseException().getMessage()));
          // The Data row is added here only when parameters exist, because without them it was
          // already added above. This way the raw value appears once.
          if (auth2.getParameters() != null) {
            PropertyTreeTableNode node3 = new PropertyTreeTableNode("Data", auth2, "value");
            node2.add(node3);
          }
        }
      }
      node.add(node2);
      root.add(node);
      return auth;
    } catch (ParseException e) {
      node.add(new DefaultTreeTableNode("ParseException: " + e.getMessage()));
      root.add(node);
    }
    return null;
  }

  /**
   * Upper-cases only the first character, so "basic" becomes "Basic"; an empty string is returned
   * as it is.
   */
  private static String capitalize(String authScheme) {
    if (authScheme.length() > 0) {
      return authScheme.substring(0, 1).toUpperCase() + authScheme.substring(1);
    } else {
      return authScheme;
    }
  }

  /**
   * The authentication tree table, which fits its columns before each layout.
   */
  static class AuthenticationTreeTable extends JTreeTable {

    final AuthenticationViewer owner;

    AuthenticationTreeTable(AuthenticationViewer owner, DefaultTreeTableModel model) {
      super(model);
      this.owner = owner;
    }

    @Override
    public void doLayout() {
      // Column widths are fitted before every layout, so the Name and Value columns follow their
      // content as the table is resized.
      TableUtils.fitColumnWidths(this);
      super.doLayout();
    }
  }
}
