/*
 * The Result subtype stored under the software entity type, adding no fields.
 */
package eu.bratavex.dhp.schema.oaf;

public class Software extends Result {

	private static final long serialVersionUID = 1L;
}
