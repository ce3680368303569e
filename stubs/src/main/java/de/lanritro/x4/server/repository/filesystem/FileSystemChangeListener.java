// Stand-in for the X4 server's FileSystemChangeListener.
package de.lanritro.x4.server.repository.filesystem;

public interface FileSystemChangeListener {

	void onChange(FileSystemChangeEvent event);
}
