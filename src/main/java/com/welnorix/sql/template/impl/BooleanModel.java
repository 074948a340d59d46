/*
 * A FreeMarker boolean wrapper that also acts as a string, so a Boolean prints directly as "true"
 * or "false" and never counts as empty.
 */
package com.welnorix.sql.template.impl;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.TemplateScalarModel;

public class BooleanModel extends freemarker.ext.beans.BooleanModel implements TemplateScalarModel {

	public BooleanModel(Boolean bool, BeansWrapper wrapper) {
		super(bool, wrapper);
	}

	@Override
	public String getAsString() {
		return object.toString();
	}

	@Override
	public boolean isEmpty() {
		// boolean never empty
		return false;
	}
}
