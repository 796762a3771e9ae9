/*
 * Factory helpers that build Qualifier, StructuredProperty and DataInfo beans with their fields
 * filled in one call.
 */
package eu.bratavex.dhp.schema.sx;

import eu.bratavex.dhp.schema.oaf.DataInfo;
import eu.bratavex.dhp.schema.oaf.Qualifier;
import eu.bratavex.dhp.schema.oaf.StructuredProperty;

public class OafUtils {

	private OafUtils() {
	}

	public static Qualifier createQualifier(String classid, String classname) {
		Qualifier q = new Qualifier();
		q.setClassid(classid);
		q.setClassname(classname);
		return q;
	}

	/**
	 * Builds a new Qualifier on every call, so no two properties share one; dataInfo is left null
	 * for the caller to set.
	 */
	public static StructuredProperty createSP(String value, String classid, String classname) {
		StructuredProperty sp = new StructuredProperty();
		sp.setValue(value);
		sp.setQualifier(createQualifier(classid, classname));
		return sp;
	}

	/**
	 * The provenance of a value with the given trust, visible and not inferred.
	 */
	public static DataInfo generateDataInfo(String trust, boolean deletedbyinference) {
		DataInfo di = new DataInfo();
		di.setTrust(trust);
		di.setDeletedbyinference(deletedbyinference);
		di.setInvisible(false);
		di.setInferred(false);
		return di;
	}
}
