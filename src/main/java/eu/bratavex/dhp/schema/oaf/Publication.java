/*
 * The Result subtype stored under the publication entity type, adding no fields.
 */
package eu.bratavex.dhp.schema.oaf;

public class Publication extends Result {

	private static final long serialVersionUID = 1L;
}
