/*
 * Comment text written by a user on a project, with its own date kept apart from the base class's
 * insert date.
 */
package se.belbezo.newdb.domain;

import java.util.Date;

public class DatabaseComment extends AbstractDatabaseObject {
	String comment;
	DatabaseProject project;
	DatabaseUser user;
	Date date;

	public DatabaseComment(int id, DatabaseProject project, String comment, DatabaseUser user) {
		this(id, project, comment, user, null);
	}

	public DatabaseComment(int id, DatabaseProject project, String comment, DatabaseUser user, Date date) {
		super(id);
		this.comment = comment;
		this.project = project;
		this.user = user;
		// A null date is replaced by the current time; setDate later changes only this date, not
		// the inherited insert date.
		if (date == null)
			this.date = new Date(System.currentTimeMillis());
		else
			this.date = date;
	}

	public String getComment() {
		return comment;
	}

	public DatabaseProject getProject() {
		return project;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public DatabaseUser getUser() {
		return user;
	}

	public void setUser(DatabaseUser user) {
		this.user = user;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setProject(DatabaseProject project) {
		this.project = project;
	}

}
