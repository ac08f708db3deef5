/*
 * Looks up keyed messages in the bundle named at construction, fetching it through
 * ResourceBundle.getBundle on every call, which caches loaded bundles.
 */
package com.obmerex.cte.base.international;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 按名称装载的消息资源(classpath上的<name>[_locale].properties);
 * 资源或键不存在时返回null
 */
public class MessageResources {

	private String name;

	public MessageResources(String name) {
		this.name = name;
	}

	public String getMessage(Locale locale, String key) {
		if (key == null) {
			return null;
		}
		try {
			// A null locale means the JVM's default locale.
			return ResourceBundle.getBundle(name, locale == null ? Locale.getDefault() : locale).getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
