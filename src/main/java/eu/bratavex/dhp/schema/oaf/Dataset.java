/*
 * The Result subtype stored under the dataset entity type; its simple name matches Spark's
 * Dataset, so code that uses both must qualify one.
 */
package eu.bratavex.dhp.schema.oaf;

public class Dataset extends Result {

	private static final long serialVersionUID = 1L;
}
