package com.welnorix.sql.template.impl;

import freemarker.ext.beans.BeansWrapper;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

/**
 * Wraps every Boolean in the project's BooleanModel, all else as BeansWrapper does.
 */
public class CustomBeanWrapper extends BeansWrapper {

	@Override
	public TemplateModel wrap(Object object) throws TemplateModelException {
		// Checked before delegating, so no Boolean ever reaches BeansWrapper's own wrapping.
		if (object instanceof Boolean) {
			return new BooleanModel((Boolean) object, this);
		}
		return super.wrap(object);
	}

}
