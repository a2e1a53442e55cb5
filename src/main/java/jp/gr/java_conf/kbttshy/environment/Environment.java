/*
 * Holds one named setting and resolves its value through a fallback chain: a JVM system property
 * first, then a configuration Properties, then a defaults Properties. Each overload calls the
 * narrower one and stops at the first non-null result. Subclasses read and write variableValue
 * directly.
 */
package jp.gr.java_conf.kbttshy.environment;

import java.util.Properties;

public class Environment {
	String variableName;
	String variableValue;

	public Environment(String variableName) {
		this.variableName = variableName;
	}

	public void setValue() {
		// システムプロパティ変数から取得する
		variableValue = System.getProperty(variableName);
	}

	// システムプロパティ変数から取得する
	// 取得できない場合は設定ファイルから取得する
	public void setValue(Properties confProperties) {
		setValue();
		if (variableValue != null) {
			return;
		} else {

			// 設定ファイルから取得する
			variableValue = confProperties.getProperty(variableName);
			return;
		}
	}

	public void setValue(Properties confProperties, Properties defaultProperties) {
		setValue(confProperties);
		if (variableValue != null) {
			return;
		}

		variableValue = defaultProperties.getProperty(variableName);
	}
	
	public void forcedSetValue(String value) {
		variableValue = value;
	}

	public String getName() {
		return variableName;
	}

	public String getValue() {
		return variableValue;
	}
}
