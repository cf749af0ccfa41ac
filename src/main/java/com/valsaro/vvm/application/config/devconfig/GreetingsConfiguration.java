/*
 * Parsed greeting settings; null fields make DeviceConfig fall back to defaults.
 */
package com.valsaro.vvm.application.config.devconfig;

public class GreetingsConfiguration {

	public String defaultGreetingsLabel;
	public Integer greetingLength;
	public Integer maxSupportedGreetings;
}
