/*
 * Runs the rewrite tool on real traffic through ToolTestSupport, with an origin that echoes the
 * method, URI, chosen headers and body in one line split by "|". The first test builds one set
 * with a rule of each kind and checks that a single request shows every change. It then turns off
 * a rule and then the whole set, and saves and reloads both the sets file and the configuration.
 * The second test builds a set through the Swing settings panel, finding buttons by label and
 * tables by type, and checks that the saved panel changes the next request.
 */
package com.xk72.charles.tools.rewrite;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.settings.SettingsDialog.SubSettingsDialog;
import com.xk72.charles.tools.ToolTestSupport;
import com.xk72.charles.tools.rewrite.RewriteTool.MySettingsPanel;
import com.xk72.common.net.DefaultLocationMatch;
import com.xk72.common.net.Location;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class RewriteToolTest {

    /** Answers with what it received; "bogus" in the query answers in a charset Java doesn't know. */
    private static void echo(HttpExchange exchange) throws IOException {
        // A missing header prints as "null" because getFirst returns null, which the assertions
        // use to check removal.
        var h = exchange.getRequestHeaders();
        String text = exchange.getRequestMethod() + " " + exchange.getRequestURI() + "|host=" + h.getFirst("Host") + "|added=" + h.getFirst("X-Added") + "|mod="
                + h.getFirst("X-Mod") + "|gone=" + h.getFirst("X-Gone") + "|panel=" + h.getFirst("X-Panel") + "|" + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        // valueOf turns a missing query into "null", so a request without a query is never treated
        // as bogus.
        boolean bogus = String.valueOf(exchange.getRequestURI().getQuery()).contains("bogus");
        exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=" + (bogus ? "bogus" : "utf-8"));
        exchange.getResponseHeaders().add("X-Resp", "one");
        // The bogus reply is fixed text encoded as UTF-8 but labelled with an unknown charset.
        byte[] out = (bogus ? "café, hello world" : text).getBytes(UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /**
     * The flag makes the rule act on requests only or responses only; which of the match and new
     * header/value fields matter depends on the rule type.
     */
    public static RewriteRule rule(int type, boolean response, String matchHeader, String matchValue, String newHeader, String newValue) {
        RewriteRule rule = new RewriteRule();
        rule.setActive(true);
        rule.setRuleType(type);
        rule.setMatchRequest(!response);
        rule.setMatchResponse(response);
        rule.setMatchHeader(matchHeader);
        rule.setMatchValue(matchValue);
        rule.setNewHeader(newHeader);
        rule.setNewValue(newValue);
        return rule;
    }

    @Test
    void everyKindOfRuleChangesTrafficAndTheSetsAreSavedExportedAndImported(@TempDir Path home) throws Exception {
        try (ToolTestSupport support = new ToolTestSupport(home, RewriteToolTest::echo)) {
            RewriteTool tool = support.ctx.getTool(RewriteTool.class);
            RewriteSet set = new RewriteSet();
            set.setActive(true);
            set.setName("all");
            set.getHosts().getLocationPatterns().add(new DefaultLocationMatch(new Location("*:" + support.port)));
            // With regex on, $1 is the word before " world": the request body rule turns "hello
            // world" into "howdy world", the origin echoes it, and this rule makes it "howdy
            // there".
            RewriteRule responseBody = rule(RewriteRule.BODY, true, "", "(\\w+) world", "", "$1 there");
            responseBody.setMatchValueRegex(true);
            // List order sets the indexes used later: 6 is the ADD_HEADER rule and 11 the regex
            // response body rule, 13 rules in all.
            set.getRules().addAll(List.of(rule(RewriteRule.HOST, false, "", "localhost", "", "127.0.0.1"), rule(RewriteRule.PATH, false, "", "/old", "", "/new"),
                    rule(RewriteRule.URL, false, "", "keep=k", "", "kept=k"), rule(RewriteRule.ADD_QUERY_PARAM, false, "", "", "added", "1"),
                    rule(RewriteRule.MODIFY_QUERY_PARAM, false, "m", "1", "", "2"), rule(RewriteRule.REMOVE_QUERY_PARAM, false, "gone", "", "", ""),
                    rule(RewriteRule.ADD_HEADER, false, "", "", "X-Added", "yes"), rule(RewriteRule.MODIFY_HEADER, false, "X-Mod", "old", "", "new"),
                    rule(RewriteRule.REMOVE_HEADER, false, "X-Gone", "", "", ""), rule(RewriteRule.MODIFY_HEADER, true, "X-Resp", "one", "", "two"),
                    rule(RewriteRule.BODY, false, "", "hello", "", "howdy"),
                    responseBody, rule(RewriteRule.RESPONSE_STATUS, true, "", "200", "", "201")));
            ((RewriteConfiguration) tool.getConfiguration()).getSets().add(set);
            // update is called after each change to the set, here and below, before the next
            // request.
            tool.activate(true);
            tool.update();

            // Each part targets one rule: /old the path rule, m=1 the modify rule, gone=x the
            // removal, keep=k the URL rule, and X-Mod and X-Gone the header rules.
            String url = "http://localhost:" + support.port + "/old?m=1&gone=x&keep=k", headers = "X-Mod: old\r\nX-Gone: 1\r\n";
            String answer = support.send("POST", url, headers, "hello world");
            // The status rewritten to 201 keeps the reason phrase "OK", and the response header
            // shows the modified value "two".
            assertTrue(answer.startsWith("HTTP/1.1 201 OK\r\n") && answer.contains("\r\nX-resp: two\r\n"), answer);
            assertTrue(answer.endsWith("\r\n\r\nPOST /new?m=2&kept=k&added=1|host=127.0.0.1:" + support.port + "|added=yes|mod=new|gone=null|panel=null|howdy there"), answer);
            // Waits for the first completed request and expects it tagged "Rewrite".
            assertEquals(List.of("Rewrite"), support.completed(1).get(0).getTags());
            // a body in a charset Java doesn't know keeps its other bytes through the rewrite
            assertTrue(support.send("GET", "http://localhost:" + support.port + "/?bogus", "", "").endsWith("café, hello there"));

            set.getRules().get(6).setActive(false); // a disabled rule, then a disabled set, change nothing
            tool.update();
            // With rule 6 off only the added header disappears; every other rule still applies.
            assertTrue(support.send("POST", url, headers, "hello world").contains("|added=null|mod=new|gone=null|"));
            set.setActive(false);
            tool.update();
            answer = support.send("POST", url, headers, "hello world");
            assertTrue(answer.startsWith("HTTP/1.1 200 OK\r\n") && answer.contains("\r\nX-resp: one\r\n"), answer);
            // With the set off the request arrives exactly as sent, with status 200 and the
            // original X-resp value.
            assertTrue(answer.endsWith("POST /old?m=1&gone=x&keep=k|host=localhost:" + support.port + "|added=null|mod=old|gone=1|panel=null|hello world"), answer);

            // Exports the set to its own file and imports it back; rule 11 keeps its regex
            // replacement "$1 there".
            assertTrue(RewriteTool.saveSets(new RewriteSet[] { set }, home.resolve("sets.xml").toFile()));
            RewriteSet imported = RewriteTool.loadSets(home.resolve("sets.xml").toFile())[0];
            assertEquals(List.of("all", "*:" + support.port, "$1 there"), List.of(imported.getName(),
                    imported.getHosts().getLocationPatterns().get(0).getLocation().toString(), imported.getRules().get(11).getNewValue()));
            // saveConfig writes config.xml, and a fresh context read from it still has the tool
            // enabled, the regex flag on rule 11, and all 13 rules.
            support.ctx.saveConfig();
            RewriteConfiguration saved = new CharlesContext(home.resolve("config.xml").toFile()).getConfiguration().getToolConfiguration(RewriteConfiguration.class);
            assertTrue(saved.isToolEnabled() && saved.getSets().get(0).getRules().get(11).isMatchValueRegex());
            assertEquals(13, saved.getSets().get(0).getRules().size());
        }
    }

    /**
     * Depth-first search in component order, so get(0) and get(1) depend on layout order; a
     * non-null text casts each match to AbstractButton, so text should only be given with button
     * types.
     */
    private static <T> List<T> find(Container container, Class<T> type, String text) {
        List<T> found = new ArrayList<>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                found.add(type.cast(child));
            }
            // Descends into every container, matches included, so nested matches are found too.
            found.addAll(child instanceof Container ? find((Container) child, type, text) : List.of());
        }
        return found;
    }

    @Test
    void aSetLocationAndRuleAddedInTheSettingsPanelActOnTheNextRequest(@TempDir Path home) throws Exception {
        try (ToolTestSupport support = new ToolTestSupport(home, RewriteToolTest::echo)) {
            RewriteTool tool = support.ctx.getTool(RewriteTool.class);
            SwingUtilities.invokeAndWait(() -> {
                MySettingsPanel panel = (MySettingsPanel) tool.getSettingsPanel();
                panel.modePanel.setRewriteEnabled(true);
                // The first "Add" in the whole panel adds a set; inside the set panel the first
                // "Add" adds a location and the second a rule.
                find(panel, AbstractButton.class, "Add").get(0).doClick();
                RewriteSetPanel setPanel = find(panel, RewriteSetPanel.class, null).get(0);
                find(setPanel, AbstractButton.class, "Add").get(0).doClick();
                // Writes the location through the table model into column 1 of the new row 0.
                find(setPanel, JTable.class, null).get(0).getModel().setValueAt("127.0.0.1:" + support.port, 0, 1);
                find(setPanel, AbstractButton.class, "Add").get(1).doClick();
                // The rule editor is found among all windows as the SubSettingsDialog that is
                // showing.
                Window dialog = Arrays.stream(Window.getWindows()).filter(w -> w instanceof SubSettingsDialog && w.isShowing()).findFirst().get();
                // Only the new header and value are filled in; the other rule fields keep their
                // defaults, which the test expects to add X-Panel: yes.
                find(dialog, RewriteRulePanel.class, null).get(0).newHeader.setText("X-Panel");
                find(dialog, RewriteRulePanel.class, null).get(0).newValue.setText("yes");
                find(dialog, AbstractButton.class, "OK").get(0).doClick();
                assertEquals(1, setPanel.rulesTableModel.getRowCount());
                // The tool only counts as active, and the next request only shows the header,
                // after the panel is saved.
                assertTrue(panel.save());
            });
            assertTrue(tool.isActive());
            assertTrue(support.send("GET", "http://127.0.0.1:" + support.port + "/", "", "").contains("|panel=yes|"));
        }
    }
}
