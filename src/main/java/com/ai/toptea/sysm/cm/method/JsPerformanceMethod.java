/*
 * Evaluates one JavaScript expression per line of values. The constructor collects the PM. and CM.
 * names the expression uses as its reference. calculate puts each line value under its name in one
 * of two maps, PM and CM, binds those maps, and runs the expression on a single shared Nashorn
 * engine. It returns the result as a string.
 */
package com.ai.toptea.sysm.cm.method;

import com.ai.toptea.sysm.cm.PerformanceMethod;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * A JavaScript expression over PM.x (performances) and CM.y (MO attributes), such as
 * "PM.used * 100 / CM.total". Numeric values reach the script as numbers.
 */
public class JsPerformanceMethod extends PerformanceMethod {

	/**
	 * The \b keeps names such as XPM.a from matching; a whole match, such as "PM.used", becomes
	 * one reference.
	 */
	private static final Pattern NAME = Pattern.compile("\\b(PM|CM)\\.(\\w+)");

	private static final ScriptEngine ENGINE = new NashornScriptEngineFactory().getScriptEngine();

	private final String expression;

	private final String[] reference;

	public JsPerformanceMethod(String expression) {
		this.expression = expression;
		// The LinkedHashSet keeps first-appearance order and drops repeats, so "PM.a / PM.a +
		// CM.b" gives {PM.a, CM.b}.
		Set<String> names = new LinkedHashSet<String>();
		Matcher m = NAME.matcher(expression);
		while (m.find()) {
			names.add(m.group());
		}
		reference = names.toArray(new String[names.size()]);
	}

	public String[] getReference() {
		return reference;
	}

	public Object calculate(Object[] line) {
		Map<String, Map<String, Object>> scopes = new HashMap<String, Map<String, Object>>();
		scopes.put("PM", new HashMap<String, Object>());
		scopes.put("CM", new HashMap<String, Object>());
		// reference[i] pairs with line[i + 2]; its first two letters pick the map, and the text
		// after the dot is the key.
		for (int i = 0; i < reference.length; i++) {
			Double number = toNumber(line[i + 2]);
			scopes.get(reference[i].substring(0, 2)).put(reference[i].substring(3),
					number == null ? line[i + 2] : number);
		}
		try {
			// One engine serves every instance, so evaluation is serialized; fresh bindings keep
			// one line's values out of the next.
			synchronized (ENGINE) {
				Bindings bindings = ENGINE.createBindings();
				bindings.putAll(scopes);
				Object result = ENGINE.eval(expression, bindings);
				return result == null ? null : String.valueOf(result);
			}
		} catch (ScriptException e) {
			throw new IllegalArgumentException(expression + ": " + e.getMessage(), e);
		}
	}
}
