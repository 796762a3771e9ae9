/*
 * Maps each EntityType to its model class and answers type questions through that map.
 */
package eu.bratavex.dhp.schema.common;

import java.util.EnumMap;
import java.util.Map;

import eu.bratavex.dhp.schema.oaf.Dataset;
import eu.bratavex.dhp.schema.oaf.OtherResearchProduct;
import eu.bratavex.dhp.schema.oaf.Publication;
import eu.bratavex.dhp.schema.oaf.Result;
import eu.bratavex.dhp.schema.oaf.Software;

public class ModelSupport {

	private ModelSupport() {
	}

	/** The model class of each entity type. */
	public static final Map<EntityType, Class<?>> entityTypes = new EnumMap<>(EntityType.class);

	static {
		entityTypes.put(EntityType.publication, Publication.class);
		entityTypes.put(EntityType.dataset, Dataset.class);
		entityTypes.put(EntityType.software, Software.class);
		entityTypes.put(EntityType.otherresearchproduct, OtherResearchProduct.class);
	}

	/**
	 * Looks the type up and checks that Result is a supertype of its class. All four constants are
	 * mapped, and each of their classes extends Result, so every type answers true. A null type
	 * gets no class and fails with a NullPointerException.
	 */
	public static boolean isResult(EntityType type) {
		return Result.class.isAssignableFrom(entityTypes.get(type));
	}
}
