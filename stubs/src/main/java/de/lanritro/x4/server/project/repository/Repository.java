// Stand-in for the X4 server's Repository: the projects and files of one designer repository folder.
package de.lanritro.x4.server.project.repository;

import com.google.common.io.MoreFiles;
import com.google.common.io.RecursiveDeleteOption;

import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.x4.server.exceptions.ProjectException;
import de.lanritro.x4.server.project.ProjectExplorer;
import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.project.repository.exception.ProjectNotFoundException;
import de.lanritro.x4.server.project.repository.exception.ProjectPathNotFoundException;
import de.lanritro.x4.server.project.repository.exception.UnsupportedProjectOperationException;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;
import de.lanritro.x4.server.shared.project.beans.PathSegments;
import de.lanritro.x4.server.shared.project.beans.Project;
import de.lanritro.x4.server.shared.project.beans.ProjectDescription;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.server.shared.project.beans.Version;
import de.lanritro.x4.server.shared.project.rest.beans.SearchOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXB;

public class Repository {

	private final String name;
	private final Path folder;

	Repository(String name) {
		this.name = name;
		this.folder = root().resolve(name);
	}

	public ProjectExplorer getProjectExplorer(String project) {
		requireProject(project);
		return new ProjectExplorer(this, projectRoot(project));
	}

	/** The projects of the server's version, as a list that accepts additions. */
	public List<Project> getProjects() {
		return projects(version -> version.equals(Version.getCurrentVersion()));
	}

	public List<Project> getOutdatedProjects() {
		return projects(version -> Version.getCurrentVersion().isGreaterThan(version));
	}

	public Project getProject(String project) {
		requireProject(project);
		return toProject(project);
	}

	public Project createProject(String project, String type) {
		writeDescription(project, new ProjectDescription(project, Version.getCurrentVersion().toVersionString(), type));
		return getProject(project);
	}

	public void copyProject(String source, String target) {
		transfer(projectRoot(source), projectRoot(target), false);
		moveDescription(source, target);
	}

	public void renameProject(String source, String target, boolean updateReferences) {
		transfer(projectRoot(source), projectRoot(target), true);
		moveDescription(source, target);
		if (updateReferences) {
			rewrite(files(), text -> text.replace(source + "/", target + "/"));
		}
	}

	public void deleteProject(String project) {
		requireProject(project);
		deleteTree(folder.resolve(project));
	}

	/** The stand-in keeps no web services, so this deletes the project alone. */
	public void deleteProjectWithWebService(String project, boolean deleteWebServiceReferences) {
		deleteProject(project);
	}

	public boolean isLibrary(String project) {
		requireProject(project);
		return "library".equals(readDescription(project).getType());
	}

	public Project updateProjectProperties(String project, String key, String value) {
		return changeDescription(project, description -> description.getProperties().put(key, value));
	}

	public Project migrateProject(String project) {
		return changeDescription(project, description -> description.setVersion(Version.getCurrentVersion().toVersionString()));
	}

	public void reloadProjects() {
		rescan();
	}

	public Project reloadProject(String project) {
		rescan();
		return getProject(project);
	}

	public InputStream read(RepositoryPath path) {
		Path file = existing(path);
		return io(() -> Files.newInputStream(file));
	}

	/** Whether something of the path's kind, folder or file, is there. */
	public boolean exists(RepositoryPath path) {
		Path file = file(path);
		return path.isDirectory() ? Files.isDirectory(file) : Files.isRegularFile(file);
	}

	public void write(RepositoryPath path, InputStream content) {
		requireProject(path.getProject());
		writeAll(Map.of(path, readAll(content)), List.of());
	}

	/** Makes the folder, or an empty file. */
	public void create(RepositoryPath path) {
		requireProject(path.getProject());
		writeAll(path.isDirectory() ? Map.of() : Map.of(path, new byte[0]), path.isDirectory() ? List.of(path) : List.of());
	}

	public void copy(RepositoryPath source, RepositoryPath target) {
		requireProject(target.getProject());
		transfer(source, target, false);
	}

	public void move(RepositoryPath source, RepositoryPath target, boolean updateReferences) {
		requireProject(target.getProject());
		boolean directory = Files.isDirectory(existing(source));
		transfer(source, target, true);
		if (updateReferences) {
			rewrite(files(), text -> text.replace(reference(source, directory), reference(target, directory)));
		}
	}

	public void delete(Collection<RepositoryPath> paths) {
		for (RepositoryPath path : paths) {
			deleteTree(existing(path));
		}
	}

	/** Adds the path to, or removes it from, the excluded paths of its project's description. */
	public void setExcluded(RepositoryPath path, boolean excluded) {
		String text = path.toProjectPathString();
		changeDescription(path.getProject(), description -> {
			description.getExcludedPaths().remove(text);
			if (excluded) {
				description.getExcludedPaths().add(text);
			}
		});
	}

	/** The projects with the files whose text holds the path's repository path. */
	public List<Project> findReferences(RepositoryPath path) {
		String reference = path.toRepositoryPathString();
		return group(files().stream().filter(file -> text(file).contains(reference)).collect(Collectors.toList()));
	}

	/** The root's project with the files under root that no other file references. */
	public Project findUnusedProjectReferences(RepositoryPath root) {
		requireProject(root.getProject());
		Map<RepositoryPath, String> texts = new LinkedHashMap<>();
		files().forEach(file -> texts.put(file, text(file)));
		List<RepositoryPath> unused = texts.keySet().stream().filter(file -> isBelow(file, root))
				.filter(file -> texts.entrySet().stream()
						.noneMatch(e -> !e.getKey().equals(file) && e.getValue().contains(file.toRepositoryPathString())))
				.collect(Collectors.toList());
		return withPaths(root.getProject(), unused);
	}

	public List<Project> search(SearchOptions options) {
		return group(matches(options));
	}

	/** Replaces what the options find by newText in every matching file. */
	public void replace(SearchOptions options, String newText) {
		checkWritable();
		Pattern pattern = pattern(options);
		String replacement = options.isRegularExpression() ? newText : Matcher.quoteReplacement(newText);
		rewrite(matches(options), text -> pattern.matcher(text).replaceAll(replacement));
	}

	/** A zip of the project folder. */
	public InputStream exportProject(String project) {
		requireProject(project);
		return zip(folder, tree(folder.resolve(project)));
	}

	/** A zip of the file and its ".private" folder, named relative to the file's folder. */
	public InputStream exportPrivateFiles(RepositoryPath path) {
		Path file = existing(path);
		Path privateFolder = file.resolveSibling(file.getFileName() + ".private");
		List<Path> paths = new ArrayList<>(List.of(file));
		if (Files.isDirectory(privateFolder)) {
			paths.addAll(tree(privateFolder));
		}
		return zip(file.getParent(), paths);
	}

	/** Unpacks a project zip as the project, its project folder and description renamed to it. */
	public Project importProject(String project, InputStream zip) {
		unpack(zip, project, segments -> {
			if (segments.size() < 2) {
				return null;
			}
			boolean description = segments.size() == 2 && segments.get(1).equals(segments.get(0) + ".project");
			return description ? List.of(project + ".project") : segments.subList(1, segments.size());
		});
		return changeDescription(project, description -> description.setName(project));
	}

	/** Unpacks a zip of exportPrivateFiles as the file at path and its ".private" folder. */
	public Project importFileWithPrivateFiles(String repository, String project, String path, InputStream zip) {
		requireProject(project);
		List<String> target = PathSegments.toPathSegments(path);
		unpack(zip, project, segments -> {
			List<String> result = new ArrayList<>(target.subList(0, target.size() - 1));
			result.add(target.get(target.size() - 1) + (segments.get(0).endsWith(".private") ? ".private" : ""));
			result.addAll(segments.subList(1, segments.size()));
			return result;
		});
		return getProject(project);
	}

	/** Unpacks configuration file Templates/Project/<templateId>.x4projecttemplate as the new project. */
	public Project createProjectFromTemplate(String project, String templateId) {
		RepositoryRelativeFilePath template = new RepositoryRelativeFilePath("Templates/Project/" + templateId + ".x4projecttemplate");
		return io(() -> {
			try (InputStream zip = ServerConfiguration.INSTANCE.read(template)) {
				return importProject(project, zip);
			}
		});
	}

	private List<Project> projects(Predicate<Version> filter) {
		return image().stream().filter(path -> path.getProjectSegments().isEmpty()).map(path -> toProject(path.getProject()))
				.filter(project -> filter.test(new Version(project.getVersion()))).collect(Collectors.toCollection(ArrayList::new));
	}

	private Project toProject(String project) {
		ProjectDescription description = readDescription(project);
		Project result = new Project(name, project, description.getType(), description.getVersion(), description.getProperties());
		for (RepositoryPath path : image()) {
			if (path.getProject().equals(project) && isContent(path)) {
				result.getPaths().add(path);
				String text = path.toProjectPathString();
				if (description.getExcludedPaths().stream().anyMatch(e -> text.equals(e) || text.startsWith(e + "/"))) {
					result.getExcludedPaths().add(path);
				}
			}
		}
		return result;
	}

	private Project withPaths(String project, List<RepositoryPath> paths) {
		Project result = toProject(project);
		Set<RepositoryPath> kept = new HashSet<>(paths);
		result.getPaths().retainAll(kept);
		result.getExcludedPaths().retainAll(kept);
		return result;
	}

	/** The projects of the files, each with those files alone. */
	private List<Project> group(List<RepositoryPath> files) {
		return files.stream().map(RepositoryPath::getProject).distinct().map(project -> withPaths(project, files))
				.collect(Collectors.toCollection(ArrayList::new));
	}

	/** The files of all projects, descriptions left out. */
	private List<RepositoryPath> files() {
		return image().stream().filter(path -> !path.isDirectory() && isContent(path)).collect(Collectors.toList());
	}

	private List<RepositoryPath> image() {
		return FileSystemPathImage.INSTANCE.getPaths(name);
	}

	private void rescan() {
		FileSystemPathImage.INSTANCE.scanFileSystem(name);
	}

	private List<RepositoryPath> matches(SearchOptions options) {
		Pattern pattern = pattern(options);
		return files().stream().filter(file -> options.getFileTypes().isEmpty() || options.getFileTypes().contains(file.getFileType()))
				.filter(file -> pattern.matcher(text(file)).find()).collect(Collectors.toList());
	}

	private static Pattern pattern(SearchOptions options) {
		String regex = options.isRegularExpression() ? options.getText() : Pattern.quote(options.getText());
		if (options.isWholeWord()) {
			regex = "\\b(?:" + regex + ")\\b";
		}
		return Pattern.compile(regex, options.isCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	}

	/** A file or folder in a project, but not the project's description. */
	private static boolean isContent(RepositoryPath path) {
		return !path.getProjectSegments().isEmpty() && !path.getProjectSegments().equals(List.of(path.getProject() + ".project"));
	}

	private static boolean isBelow(RepositoryPath path, RepositoryPath root) {
		return path.getProject().equals(root.getProject())
				&& new ProjectPath(false, path.getProjectSegments()).startsWith(new ProjectPath(false, root.getProjectSegments()));
	}

	/** The text that references the path; a folder's ends in "/", so that it only matches what lies in it. */
	private static String reference(RepositoryPath path, boolean directory) {
		String text = path.toRepositoryPathString();
		return directory && !text.endsWith("/") ? text + "/" : text;
	}

	/** Writes each file whose text the change alters. */
	private void rewrite(List<RepositoryPath> files, UnaryOperator<String> change) {
		Map<RepositoryPath, byte[]> changed = new LinkedHashMap<>();
		for (RepositoryPath file : files) {
			String text = text(file);
			if (!change.apply(text).equals(text)) {
				changed.put(file, change.apply(text).getBytes(StandardCharsets.UTF_8));
			}
		}
		writeAll(changed, List.of());
	}

	/** Passes each content through the listeners' beforeWrite, then writes them all, or nothing when a listener fails. */
	private void writeAll(Map<RepositoryPath, byte[]> contents, List<RepositoryPath> folders) {
		checkWritable();
		Map<Path, byte[]> files = new LinkedHashMap<>();
		for (Map.Entry<RepositoryPath, byte[]> entry : contents.entrySet()) {
			Path file = file(entry.getKey());
			InputStream content = new ByteArrayInputStream(entry.getValue());
			for (RepositoryListener listener : RepositoryRegistry.getInstance().getListeners()) {
				content = listener.beforeWrite(entry.getKey(), Files.isRegularFile(file), content);
			}
			files.put(file, readAll(content));
		}
		store(files, folders.stream().map(this::file).collect(Collectors.toList()));
	}

	/** Copies or moves a file or folder tree, each file through the listeners' beforeCopy or beforeMove. */
	private void transfer(RepositoryPath source, RepositoryPath target, boolean move) {
		checkWritable();
		Path from = existing(source);
		Path to = file(target);
		Map<Path, byte[]> files = new LinkedHashMap<>();
		List<Path> folders = new ArrayList<>();
		for (Path path : tree(from)) {
			Path destination = to.resolve(from.relativize(path).toString());
			if (Files.isDirectory(path)) {
				folders.add(destination);
				continue;
			}
			RepositoryPath sourcePath = toRepositoryPath(name, folder.relativize(path), false);
			RepositoryPath targetPath = toRepositoryPath(name, folder.relativize(destination), false);
			InputStream content = new ByteArrayInputStream(io(() -> Files.readAllBytes(path)));
			for (RepositoryListener listener : RepositoryRegistry.getInstance().getListeners()) {
				InputStreamProcessing processing = move ? listener.beforeMove(sourcePath, targetPath, content)
						: listener.beforeCopy(sourcePath, targetPath, content);
				content = processing.apply(content);
			}
			files.put(destination, readAll(content));
		}
		store(files, folders);
		if (move) {
			deleteTree(from);
		}
	}

	private void store(Map<Path, byte[]> files, List<Path> folders) {
		io(() -> {
			for (Path path : folders) {
				Files.createDirectories(path);
			}
			for (Map.Entry<Path, byte[]> file : files.entrySet()) {
				Files.createDirectories(file.getKey().getParent());
				Files.write(file.getKey(), file.getValue());
			}
			return null;
		});
		rescan();
	}

	private void deleteTree(Path path) {
		checkWritable();
		io(() -> {
			MoreFiles.deleteRecursively(path, RecursiveDeleteOption.ALLOW_INSECURE);
			return null;
		});
		rescan();
	}

	/** Unpacks the zip into the project, each entry's segments mapped to project segments (null: skipped). */
	private void unpack(InputStream in, String project, Function<List<String>, List<String>> map) {
		Map<RepositoryPath, byte[]> files = new LinkedHashMap<>();
		List<RepositoryPath> folders = new ArrayList<>(List.of(projectRoot(project)));
		io(() -> {
			try (ZipInputStream zip = new ZipInputStream(in)) {
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					List<String> segments = map.apply(PathSegments.toPathSegments(entry.getName()));
					if (segments != null) {
						RepositoryPath path = new RepositoryPath(name, project, entry.isDirectory(), segments);
						if (entry.isDirectory()) {
							folders.add(path);
						} else {
							files.put(path, zip.readAllBytes());
						}
					}
				}
			}
			return null;
		});
		writeAll(files, folders);
	}

	private static InputStream zip(Path base, List<Path> paths) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		io(() -> {
			try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
				for (Path path : paths) {
					boolean directory = Files.isDirectory(path);
					zip.putNextEntry(new ZipEntry(String.join("/", segments(base.relativize(path))) + (directory ? "/" : "")));
					if (!directory) {
						Files.copy(path, zip);
					}
					zip.closeEntry();
				}
			}
			return null;
		});
		return new ByteArrayInputStream(bytes.toByteArray());
	}

	private ProjectDescription readDescription(String project) {
		Path file = descriptionFile(project);
		return Files.exists(file) ? JAXB.unmarshal(file.toFile(), ProjectDescription.class) : new ProjectDescription(project, null, null);
	}

	private void writeDescription(String project, ProjectDescription description) {
		checkWritable();
		io(() -> Files.createDirectories(folder.resolve(project)));
		JAXB.marshal(description, descriptionFile(project).toFile());
		rescan();
	}

	/** After a project folder was copied or moved: its description takes the new project's name. */
	private void moveDescription(String source, String target) {
		Path old = folder.resolve(target).resolve(source + ".project");
		if (Files.exists(old)) {
			io(() -> Files.move(old, descriptionFile(target), StandardCopyOption.REPLACE_EXISTING));
		}
		changeDescription(target, description -> description.setName(target));
	}

	private Project changeDescription(String project, Consumer<ProjectDescription> change) {
		requireProject(project);
		ProjectDescription description = readDescription(project);
		change.accept(description);
		writeDescription(project, description);
		return getProject(project);
	}

	private Path descriptionFile(String project) {
		return folder.resolve(project).resolve(project + ".project");
	}

	private void checkWritable() {
		if (RepositoryRegistry.isReadOnly(name)) {
			throw new UnsupportedProjectOperationException("Repository is read-only: " + name);
		}
	}

	private void requireProject(String project) {
		if (project == null || !Files.isDirectory(folder.resolve(project))) {
			throw new ProjectNotFoundException(project);
		}
	}

	private Path existing(RepositoryPath path) {
		requireProject(path.getProject());
		Path file = file(path);
		if (!Files.exists(file)) {
			throw new ProjectPathNotFoundException("Path not found: " + path.toRepositoryPathString());
		}
		return file;
	}

	private RepositoryPath projectRoot(String project) {
		return new RepositoryPath(name, project, true, List.of());
	}

	private Path file(RepositoryPath path) {
		Path file = folder.resolve(path.getProject());
		for (String segment : path.getProjectSegments()) {
			file = file.resolve(segment);
		}
		return file;
	}

	private String text(RepositoryPath file) {
		return new String(io(() -> Files.readAllBytes(file(file))), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream content) {
		return io(content::readAllBytes);
	}

	private static List<Path> tree(Path start) {
		List<Path> paths = new ArrayList<>(List.of(start));
		if (Files.isDirectory(start)) {
			paths.addAll(io(() -> walk(start, Integer.MAX_VALUE)));
		}
		return paths;
	}

	/** The X4DB root. */
	static Path root() {
		return Paths.get(X4ConfigFactory.get().getValue("x4.xstore.repositoryPath"));
	}

	/** What lies below start down to depth, sorted, start left out. */
	static List<Path> walk(Path start, int depth) throws IOException {
		try (Stream<Path> paths = Files.walk(start, depth)) {
			return paths.filter(path -> !path.equals(start)).sorted().collect(Collectors.toList());
		}
	}

	static List<String> segments(Path relative) {
		List<String> segments = new ArrayList<>();
		relative.forEach(segment -> segments.add(segment.toString()));
		return segments;
	}

	/** The path of a file or folder, given relative to its repository's folder. */
	static RepositoryPath toRepositoryPath(String repository, Path relative, boolean directory) {
		List<String> segments = segments(relative);
		return new RepositoryPath(repository, segments.get(0), directory, segments.subList(1, segments.size()));
	}

	interface IoAction<T> {
		T run() throws IOException;
	}

	/** Runs the action; a missing file becomes ProjectPathNotFoundException, other IO failures ProjectException. */
	static <T> T io(IoAction<T> action) {
		try {
			return action.run();
		} catch (NoSuchFileException e) {
			throw new ProjectPathNotFoundException("Path not found: " + e.getFile());
		} catch (IOException e) {
			throw new ProjectException(e.getMessage(), e);
		}
	}
}
