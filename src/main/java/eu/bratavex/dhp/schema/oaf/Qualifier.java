/*
 * A coded value as a classid with a readable classname.
 */
package eu.bratavex.dhp.schema.oaf;

import java.io.Serializable;

public class Qualifier implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The orcidCaseExpr method lowercases the classid before matching it, so ORCID and orcid are
	 * treated alike.
	 */
	private String classid;

	private String classname;

	public String getClassid() {
		return classid;
	}

	public void setClassid(String classid) {
		this.classid = classid;
	}

	public String getClassname() {
		return classname;
	}

	public void setClassname(String classname) {
		this.classname = classname;
	}
}
