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

	private final CompiledRule[] requestRules;
	private final CompiledRule[] responseRules;
	private final CompiledRule[] generalRules;

	private final CompiledRule[] requestOnlyRules;
	private final CompiledRule[] responseOnlyRules;

	CompiledRuleSet(RewriteFilter source, RewriteSet set) {
		this.set = set;

		List<CompiledRule> requestRules = new ArrayList<CompiledRule>();
		List<CompiledRule> responseRules = new ArrayList<CompiledRule>();
		List<CompiledRule> generalRules = new ArrayList<CompiledRule>();
		List<CompiledRule> requestOnlyRules = new ArrayList<CompiledRule>();
		List<CompiledRule> responseOnlyRules = new ArrayList<CompiledRule>();

		// Inactive rules are skipped, so changing a rule's active flag needs a new
		// CompiledRuleSet.
		for (RewriteRule rule : set.getRules()) {
			if (rule.isActive()) {
				try {
					CompiledRule compiledRule = new CompiledRule(source, rule);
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
		this.requestRules = new CompiledRule[requestRules.size()];
		requestRules.toArray(this.requestRules);

		this.responseRules = new CompiledRule[responseRules.size()];
		responseRules.toArray(this.responseRules);

		this.generalRules = new CompiledRule[generalRules.size()];
		generalRules.toArray(this.generalRules);

		this.requestOnlyRules = new CompiledRule[requestOnlyRules.size()];
		requestOnlyRules.toArray(this.requestOnlyRules);

		this.responseOnlyRules = new CompiledRule[responseOnlyRules.size()];
		responseOnlyRules.toArray(this.responseOnlyRules);
	}

	public final boolean matchesLocation(ProxyEvent event) {
		return set.matchLocation(event);
	}

	public final boolean matchesHost(ProxyEvent event) {
		return set.matchHost(event);
	}

	public final CompiledRule[] requestRules() {
		return requestRules;
	}

	public final CompiledRule[] responseRules() {
		return responseRules;
	}

	public final CompiledRule[] responseOnlyRules() {
		return responseOnlyRules;
	}

	public final CompiledRule[] generalRules() {
		return generalRules;
	}

	public final CompiledRule[] requestOnlyRules() {
		return requestOnlyRules;
	}
}
