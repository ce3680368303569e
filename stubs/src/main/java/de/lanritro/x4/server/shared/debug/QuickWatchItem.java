// Stand-in for the X4 server's QuickWatchItem: one named value at a debug stop.
package de.lanritro.x4.server.shared.debug;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class QuickWatchItem {

	private String name;
	private byte[] content;
	private String mimeType;
	private long sizeInBytes;

	public QuickWatchItem() {
	}

	/** A text value: its size is the content's length, with no MIME type. */
	public QuickWatchItem(String name, byte[] content) {
		this(name, content, null, content.length);
	}

	public QuickWatchItem(String name, byte[] content, String mimeType, long sizeInBytes) {
		this.name = name;
		this.content = content;
		this.mimeType = mimeType;
		this.sizeInBytes = sizeInBytes;
	}

	public String getName() {
		return name;
	}
}
