/*
 * An author of a result, with full name, rank and identifiers, as a serializable bean.
 */
package eu.bratavex.dhp.schema.oaf;

import java.io.Serializable;
import java.util.List;

public class Author implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fullname;

	private Integer rank;

	/**
	 * The orcidCaseExpr method of CoAuthorshipUtils reads these pids by qualifier classid,
	 * preferring orcid over orcid_pending.
	 */
	private List<StructuredProperty> pid;

	public String getFullname() {
		return fullname;
	}

	public void setFullname(String fullname) {
		this.fullname = fullname;
	}

	public Integer getRank() {
		return rank;
	}

	public void setRank(Integer rank) {
		this.rank = rank;
	}

	public List<StructuredProperty> getPid() {
		return pid;
	}

	public void setPid(List<StructuredProperty> pid) {
		this.pid = pid;
	}
}
