/*
 * Attachment record tying a file name and description to a project; the File handle is not set by
 * the constructor and stays null until setFile is called.
 */
package se.belbezo.newdb.domain;

import java.io.File;

public class DatabaseAttachment extends AbstractDatabaseObject {
	String fileName;
	String description;
	DatabaseProject project;
	File file;

	public DatabaseAttachment(int id, DatabaseProject project, String fileName, String description) {
		super(id);
		this.project = project;
		this.fileName = fileName;
		this.description = description;
	}

	public DatabaseProject getProject() {
		return project;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDescription() {
		return description;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}
}
