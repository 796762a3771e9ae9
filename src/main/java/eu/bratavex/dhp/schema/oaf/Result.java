/*
 * The common bean for every research result of the graph: id, type, acceptance date, provenance
 * and authors. Its subclasses add nothing, and GraphDelta reads any of them with the schema of
 * this bean class.
 */
package eu.bratavex.dhp.schema.oaf;

import java.io.Serializable;
import java.util.List;

/**
 * A research result of the graph; its type's subclass tells where it is stored.
 */
public class Result implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The key that GraphDelta joins on, both to lay a delta over the graph and to keep only the
	 * changed results.
	 */
	private String id;

	private Qualifier resulttype;

	/**
	 * Wrapped in a Field, so SQL reads it as dateofacceptance.value; it is null when the date is
	 * absent.
	 */
	private Field<String> dateofacceptance;

	private DataInfo dataInfo;

	private List<Author> author;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Qualifier getResulttype() {
		return resulttype;
	}

	public void setResulttype(Qualifier resulttype) {
		this.resulttype = resulttype;
	}

	public Field<String> getDateofacceptance() {
		return dateofacceptance;
	}

	public void setDateofacceptance(Field<String> dateofacceptance) {
		this.dateofacceptance = dateofacceptance;
	}

	public DataInfo getDataInfo() {
		return dataInfo;
	}

	public void setDataInfo(DataInfo dataInfo) {
		this.dataInfo = dataInfo;
	}

	public List<Author> getAuthor() {
		return author;
	}

	public void setAuthor(List<Author> author) {
		this.author = author;
	}
}
