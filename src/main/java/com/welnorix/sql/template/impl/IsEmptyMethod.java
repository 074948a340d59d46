package com.welnorix.sql.template.impl;

import freemarker.template.TemplateHashModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;
import freemarker.template.TemplateSequenceModel;

import java.util.Iterator;
import java.util.List;

/**
 * True as soon as one argument is empty; at least one argument is required.
 */
public class IsEmptyMethod implements TemplateMethodModelEx {

	@Override
	public Object exec(List args) throws TemplateModelException {
		// No arguments is an error rather than an answer of false.
		if ((args == null) || (args.size() < 1))
			throw new TemplateModelException(
					"the isEmpty method  requires an argument .");
		// Stops at the first empty argument; the arguments after it are not examined.
		for (Iterator iter = args.iterator(); iter.hasNext();) {
			if (isEmpty(iter.next())) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Missing, "", or a collection, sequence or map without elements; the bean models (strings,
	 * numbers, collections, arrays, maps, booleans) answer for themselves.
	 */
	protected boolean isEmpty(Object arg) throws TemplateModelException {
		if (arg == null) {
			return true;
		}
		if (arg instanceof TemplateHashModel) {
			return ((TemplateHashModel) arg).isEmpty();
		}
		if (arg instanceof TemplateScalarModel) {
			// Only length zero counts, so a string of spaces is not empty.
			return ((TemplateScalarModel) arg).getAsString().length() == 0;
		}
		if (arg instanceof TemplateSequenceModel) {
			return ((TemplateSequenceModel) arg).size() == 0;
		}
		// Anything that is neither hash, scalar nor sequence counts as present.
		return false;
	}

}
