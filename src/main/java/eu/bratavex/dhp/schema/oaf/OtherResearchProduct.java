/*
 * The Result subtype stored under the otherresearchproduct entity type, adding no fields.
 */
package eu.bratavex.dhp.schema.oaf;

public class OtherResearchProduct extends Result {

	private static final long serialVersionUID = 1L;
}
