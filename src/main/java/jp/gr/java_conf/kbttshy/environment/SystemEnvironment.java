/*
 * Resolves the setting like NormalEnvironment but publishes the result as a JVM system property,
 * so a later setValue() with the same name finds it first.
 */
package jp.gr.java_conf.kbttshy.environment;

import java.util.Properties;

/* 取得した値をシステムプロパティに設定するクラス */
public class SystemEnvironment extends Environment {
	public SystemEnvironment(String variableName) {
		super(variableName);
	}

	public void setValueSystemProperties(Properties confProperties,
			Properties defaultProperties, String defaultValue) {
		setValue(confProperties, defaultProperties);
		if (variableValue == null) {
			variableValue = defaultValue;
		}
		System.getProperties().put(variableName, variableValue);
	}
}
