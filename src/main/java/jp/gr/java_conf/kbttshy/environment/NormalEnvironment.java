/*
 * Resolves the setting through the system property, configuration and defaults chain, then falls
 * back to a literal default, and writes the result into confProperties so later lookups there find
 * it.
 */
package jp.gr.java_conf.kbttshy.environment;

import java.util.Properties;

public class NormalEnvironment extends Environment {

	public NormalEnvironment(String variableName) {
		super(variableName);
	}

	public void setValueProperties(Properties confProperties,
			Properties defaultProperties, String defaultValue) {
		setValue(confProperties, defaultProperties);
		if (variableValue == null) {
			variableValue = defaultValue;
		}

		confProperties.put(variableName, variableValue);
	}
}
