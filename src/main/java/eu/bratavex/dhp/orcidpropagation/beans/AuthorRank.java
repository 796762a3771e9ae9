package eu.bratavex.dhp.orcidpropagation.beans;

import java.io.Serializable;

/**
 * An author of a result: normalized full name, rank and ORCID, null when unknown.
 */
public class AuthorRank implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fullname;

	private Integer rank;

	private String orcid;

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

	public String getOrcid() {
		return orcid;
	}

	public void setOrcid(String orcid) {
		this.orcid = orcid;
	}
}
