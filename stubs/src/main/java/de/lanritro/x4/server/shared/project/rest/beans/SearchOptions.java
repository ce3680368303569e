// Stand-in for the X4 server's SearchOptions: what to find in the files of a repository.
package de.lanritro.x4.server.shared.project.rest.beans;

import de.lanritro.x4.server.shared.project.beans.FileType;

import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class SearchOptions {

	private String text;
	private boolean caseSensitive;
	private boolean wholeWord;
	private boolean regularExpression;
	/** The file types searched; none means all. */
	private Set<FileType> fileTypes = new HashSet<>();

	public SearchOptions() {
	}

	public SearchOptions(String text, boolean caseSensitive, boolean wholeWord, boolean regularExpression, Set<FileType> fileTypes) {
		this.text = text;
		this.caseSensitive = caseSensitive;
		this.wholeWord = wholeWord;
		this.regularExpression = regularExpression;
		this.fileTypes = new HashSet<>(fileTypes);
	}

	public String getText() {
		return text;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public boolean isWholeWord() {
		return wholeWord;
	}

	public boolean isRegularExpression() {
		return regularExpression;
	}

	public Set<FileType> getFileTypes() {
		return fileTypes;
	}
}
