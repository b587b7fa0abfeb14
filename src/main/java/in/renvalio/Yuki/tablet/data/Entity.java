package in.renvalio.Yuki.tablet.data;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.io.Serializable;

/**
 * Base of the entities that can be stored as a table row. It is not abstract, so a reply that
 * carries nothing the app reads can be read as a plain Entity. The id is read from "id" or "_id".
 */
public class Entity implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	public String getId() {
		return id;
	}

	@JsonAlias("_id")
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * The full row for an insert. Null when the entity is not stored.
	 */
	public ContentValues toContentValues() {
		return null;
	}

	/**
	 * The columns an update rewrites. Null when the entity is not stored.
	 */
	public ContentValues toUpdateContentValues() {
		return null;
	}
}
