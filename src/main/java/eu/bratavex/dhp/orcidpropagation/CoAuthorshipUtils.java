package eu.bratavex.dhp.orcidpropagation;

public class CoAuthorshipUtils {

	private CoAuthorshipUtils() {
	}

	/**
	 * The Spark SQL expression giving the ORCID of the author bound to alias, from its pid list: the
	 * value of its first pid of classid orcid, else of its first one of classid orcid_pending, classids
	 * compared case-insensitively; null when it has neither.
	 */
	public static String orcidCaseExpr(String alias) {
		return "case"
			+ " when size(" + orcidPids(alias, "orcid") + ") > 0 then " + orcidPids(alias, "orcid") + "[0].value"
			+ " when size(" + orcidPids(alias, "orcid_pending") + ") > 0 then " + orcidPids(alias, "orcid_pending")
			+ "[0].value"
			+ " else null end";
	}

	private static String orcidPids(String alias, String classid) {
		return "filter(" + alias + ".pid, p -> lower(p.qualifier.classid) = '" + classid + "')";
	}
}
