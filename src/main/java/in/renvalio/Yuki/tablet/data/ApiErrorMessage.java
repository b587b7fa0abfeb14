package in.renvalio.Yuki.tablet.data;

import java.io.Serializable;

/**
 * The error body of a failed API call. Only the human-readable description is read.
 */
public class ApiErrorMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String description;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
