/*
 * Reads a properties file found either through the value already held or through confDir and
 * fileName, and stores the path it used back as the value.
 */
package jp.gr.java_conf.kbttshy.environment;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class ConfigurationFileEnvironment extends Environment {
	public ConfigurationFileEnvironment(String variableName) {
		super(variableName);
	}

	public Properties getProperties(String confDir, String fileName) {
		String fullPath;
		// A value set earlier, for example from a system property, takes precedence over confDir
		// joined with fileName.
		if (variableValue != null) {
			fullPath = variableValue;
		} else {
			fullPath = new StringBuffer(String.valueOf(confDir))
					.append(File.separator)
					.append(fileName).toString();
		}

		// プロパティ集合にロード
		try {
			Properties prop = new Properties();
			FileInputStream is = new FileInputStream(fullPath);
			prop.load(is);
			is.close();
			
			// This is set only after a successful load, so a failed open or parse leaves the
			// previous value in place.
			variableValue = fullPath;
			
			// 設定ファイルディレクトリ
			File configrationFile = new File(fullPath).getAbsoluteFile();
			prop.put("configurationDir", configrationFile.getParent());
			return prop;
		} catch (Exception e) {
			System.err.println(e);
			return null;
		}
	}
}
