/*
 * A generic single-value wrapper; in JSON it is an object with a value key, read as
 * dateofacceptance.value.
 */
package eu.bratavex.dhp.schema.oaf;

import java.io.Serializable;

public class Field<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private T value;

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}
}
