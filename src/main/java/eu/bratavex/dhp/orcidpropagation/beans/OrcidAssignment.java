/*
 * The ORCID chosen for the author at one rank of a result, with the confidence of the choice.
 */
package eu.bratavex.dhp.orcidpropagation.beans;

import java.io.Serializable;

/**
 * The ORCID given to the author of a rank.
 */
public class OrcidAssignment implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The rank identifies the author within its result, since the assignment carries no name.
	 */
	private Integer rank;

	private String orcid;

	private Double confidence;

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

	public Double getConfidence() {
		return confidence;
	}

	public void setConfidence(Double confidence) {
		this.confidence = confidence;
	}
}
