/*
 * Sorts the active rules of one rewrite set into five arrays by where they apply: general request
 * rules, general response rules, URL-level request rules, request body rules and response body
 * rules. The constructor builds a CompiledRule for each active rule, routes it by type and by its
 * request and response flags, and turns the lists into arrays in the set's rule order. The
 * accessors then hand those arrays out, while location and host matching are left to the set
 * itself. A rule whose pattern fails to build is left out of every array.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.proxy.ProxyEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.PatternSyntaxException;

final class CompiledRuleSet {
	private final RewriteSet set;

	private final CompiledRule[] requestRules;
	private final CompiledRule[] responseRules;
	private final CompiledRule[] requestUrlRules;

	private final CompiledRule[] requestBodyRules;
	private final CompiledRule[] responseBodyRules;

	CompiledRuleSet(RewriteFilter source, RewriteSet set) {
		this.set = set;

		List<CompiledRule> requestRules = new ArrayList<CompiledRule>();
		List<CompiledRule> responseRules = new ArrayList<CompiledRule>();
		List<CompiledRule> requestUrlRules = new ArrayList<CompiledRule>();
		List<CompiledRule> requestBodyRules = new ArrayList<CompiledRule>();
		List<CompiledRule> responseBodyRules = new ArrayList<CompiledRule>();

		for (RewriteRule rule : set.getRules()) {
			if (rule.isActive()) {
				try {
					// Building the CompiledRule is the step that can throw PatternSyntaxException,
					// so a bad pattern skips the rule before it reaches any list.
					CompiledRule compiledRule = new CompiledRule(source, rule);
					switch (rule.getRuleType()) {
						// These types go into one URL list whatever their request or response
						// flags.
						case RewriteRule.HOST:
						case RewriteRule.PATH:
						case RewriteRule.URL:
						case RewriteRule.ADD_QUERY_PARAM:
						case RewriteRule.MODIFY_QUERY_PARAM:
						case RewriteRule.REMOVE_QUERY_PARAM:
							requestUrlRules.add(compiledRule);
							break;
						case RewriteRule.BODY:
							// A Body rule lands in each list whose flag is set: with both flags it
							// is in both body arrays, and with neither flag it is in none.
							if (rule.isMatchRequest()) requestBodyRules.add(compiledRule);
							if (rule.isMatchResponse()) responseBodyRules.add(compiledRule);
							break;
						case RewriteRule.RESPONSE_STATUS:
							// A status rule always goes to the response list, ignoring the request and
							// response flags.
							responseRules.add(compiledRule);
							break;
						default:
							// Every remaining type follows the same flags, so a rule with neither
							// flag set is dropped here.
							if (rule.isMatchRequest()) requestRules.add(compiledRule);
							if (rule.isMatchResponse()) responseRules.add(compiledRule);
					}
				} catch (PatternSyntaxException pse) {
					// Invalid patterns are just omitted
				}
			}
		}

		// Each array is sized exactly to its list, so an empty list gives a zero-length array,
		// never null.
		this.requestRules = new CompiledRule[requestRules.size()];
		requestRules.toArray(this.requestRules);

		this.responseRules = new CompiledRule[responseRules.size()];
		responseRules.toArray(this.responseRules);

		this.requestUrlRules = new CompiledRule[requestUrlRules.size()];
		requestUrlRules.toArray(this.requestUrlRules);

		this.requestBodyRules = new CompiledRule[requestBodyRules.size()];
		requestBodyRules.toArray(this.requestBodyRules);

		this.responseBodyRules = new CompiledRule[responseBodyRules.size()];
		responseBodyRules.toArray(this.responseBodyRules);
	}

	/**
	 * Matching is delegated to the set on each call, and nothing about it is captured at
	 * construction.
	 */
	public final boolean matchesLocation(ProxyEvent event) {
		return set.matchLocation(event);
	}

	public final boolean matchesHost(ProxyEvent event) {
		return set.matchHost(event);
	}

	/**
	 * Each accessor returns the stored array itself, not a copy, so every caller shares the same
	 * instance.
	 */
	public final CompiledRule[] requestRules() {
		return requestRules;
	}

	public final CompiledRule[] responseRules() {
		return responseRules;
	}

	public final CompiledRule[] responseBodyRules() {
		return responseBodyRules;
	}

	public final CompiledRule[] requestUrlRules() {
		return requestUrlRules;
	}

	public final CompiledRule[] requestBodyRules() {
		return requestBodyRules;
	}
}
