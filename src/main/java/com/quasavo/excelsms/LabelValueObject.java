package com.quasavo.excelsms;

import java.io.Serializable;

/**
 * One Define row of a sheet: the label in column B and its value in column C.
 */
public class LabelValueObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public String label;
	public String value;
}
