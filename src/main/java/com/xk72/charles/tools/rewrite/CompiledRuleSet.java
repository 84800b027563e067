package com.xk72.charles.tools.rewrite;

import com.xk72.proxy.ProxyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * Active rules of one set, sorted once by type and direction so each lookup is a plain array read.
 */
final class CompiledRuleSet {
	private final RewriteSet set;

	private final cTQd[] requestRules;
	private final cTQd[] responseRules;
	private final cTQd[] generalRules;

	private final cTQd[] requestOnlyRules;
	private final cTQd[] responseOnlyRules;

	CompiledRuleSet(RewriteFilter source, RewriteSet set) {
		this.set = set;

		List<cTQd> requestRules = new ArrayList<cTQd>();
		List<cTQd> responseRules = new ArrayList<cTQd>();
		List<cTQd> generalRules = new ArrayList<cTQd>();
		List<cTQd> requestOnlyRules = new ArrayList<cTQd>();
		List<cTQd> responseOnlyRules = new ArrayList<cTQd>();

		// Inactive rules are skipped, so changing a rule's active flag needs a new
		// CompiledRuleSet.
		for (RewriteRule rule : set.getRules()) {
			if (rule.isActive()) {
				try {
					cTQd compiledRule = new cTQd(source, rule);
					switch (rule.getRuleType()) {
						// These types go into one general list whatever their request or response
						// flags.
						case 4:
						case 5:
						case 6:
						case 8:
						case 9:
						case 10:
							generalRules.add(compiledRule);
							break;
						case 7:
							// A rule with both flags goes into both lists; with neither flag it
							// goes into no list.
							if (rule.isMatchRequest()) requestOnlyRules.add(compiledRule);
							if (rule.isMatchResponse()) responseOnlyRules.add(compiledRule);
							break;
						case 11:
							// Type 11 always goes to the response list, ignoring the request and
							// response flags.
							responseRules.add(compiledRule);
							break;
						default:
							// Other types follow their flags, so one rule can be in both lists or
							// in none.
							if (rule.isMatchRequest()) requestRules.add(compiledRule);
							if (rule.isMatchResponse()) responseRules.add(compiledRule);
					}
				} catch (PatternSyntaxException pse) {
					// Invalid patterns are just omitted
				}
			}
		}

		// Arrays are fixed when built; the getters return them as they are, without copying.
		this.requestRules = new cTQd[requestRules.size()];
		requestRules.toArray(this.requestRules);

		this.responseRules = new cTQd[responseRules.size()];
		responseRules.toArray(this.responseRules);

		this.generalRules = new cTQd[generalRules.size()];
		generalRules.toArray(this.generalRules);

		this.requestOnlyRules = new cTQd[requestOnlyRules.size()];
		requestOnlyRules.toArray(this.requestOnlyRules);

		this.responseOnlyRules = new cTQd[responseOnlyRules.size()];
		responseOnlyRules.toArray(this.responseOnlyRules);
	}

	public final boolean matchesLocation(ProxyEvent event) {
		return set.matchLocation(event);
	}

	public final boolean matchesHost(ProxyEvent event) {
		return set.matchHost(event);
	}

	public final cTQd[] requestRules() {
		return requestRules;
	}

	public final cTQd[] responseRules() {
		return responseRules;
	}

	public final cTQd[] responseOnlyRules() {
		return responseOnlyRules;
	}

	public final cTQd[] generalRules() {
		return generalRules;
	}

	public final cTQd[] requestOnlyRules() {
		return requestOnlyRules;
	}
}
