// Stand-in for the X4 server's PathSegments: splits a path into its non-empty segments.
package de.lanritro.x4.server.shared.project.beans;

import java.util.ArrayList;
import java.util.List;

public final class PathSegments {

	private PathSegments() {
	}

	public static List<String> toPathSegments(String path) {
		List<String> segments = new ArrayList<>();
		for (String segment : (path == null ? "" : path).split("/")) {
			if (!segment.isEmpty()) {
				segments.add(segment);
			}
		}
		return segments;
	}
}
