package eu.bratavex.dhp.schema.common;

/**
 * The entity types of the graph; each name is the folder that holds the entities of the type.
 */
public enum EntityType {
	publication, dataset, software, otherresearchproduct
}
