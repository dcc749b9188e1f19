package com.ai.toptea.sysm.util;

import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Configures log4j from a file (XML or properties) and watches it for changes every delayMillis.
 */
public class Log4jInitializer {

	private long delayMillis = 60000;

	private String configFile;

	public void setDelayMillis(long delayMillis) {
		this.delayMillis = delayMillis;
	}

	public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	public void init() {
		if (configFile.endsWith(".xml")) {
			DOMConfigurator.configureAndWatch(configFile, delayMillis);
		} else {
			PropertyConfigurator.configureAndWatch(configFile, delayMillis);
		}
	}
}
