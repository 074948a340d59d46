/*
 * The template function is_not_empty returns true only when every argument passes the inherited
 * isEmpty check as not empty. Called with no arguments, it raises a TemplateModelException.
 */
package com.welnorix.sql.template.impl;

import freemarker.template.TemplateModelException;

import java.util.Iterator;
import java.util.List;

public class IsNotEmptyMethod extends IsEmptyMethod {

	@Override
	public Object exec(List args) throws TemplateModelException {
		if ((args == null) || (args.size() < 1))
			throw new TemplateModelException(
					"the isEmpty method  requires an argument .");
		for (Iterator iter = args.iterator(); iter.hasNext();) {
			Object arg = iter.next();
			// The check stops at the first empty argument, so any later arguments are not
			// examined.
			if (isEmpty(arg)) {
				// as long as one of the values is empty, return false.
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}

}
