/*
 * Reads, imports and deletes project templates, which are zip archives stored in the server
 * configuration under Templates/Project with the .x4projecttemplate extension. Each archive
 * carries an index.xml naming the template id, and for import also a project description giving
 * its version; both are unmarshalled with one JAXB context and a schema generated from it. Import
 * buffers the upload, checks the id and the version, and writes the archive to a file named after
 * the id. Deletion reads the id from the uploaded archive and removes that file.
 */
package de.lanritro.x4.server.designer.access.template;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import de.lanritro.x4.server.exceptions.InvalidProjectTemplateException;
import de.lanritro.x4.server.exceptions.ProjectTemplateException;
import de.lanritro.x4.server.exceptions.UnsupportedProjectVersionException;
import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;
import de.lanritro.x4.server.shared.project.beans.FilePath;
import de.lanritro.x4.server.shared.project.beans.ProjectDescription;
import de.lanritro.x4.server.shared.project.beans.Version;
import de.lanritro.x4.server.shared.template.model.ProjectTemplateIndex;
import de.lanritro.x4.server.shared.xml.schema.SchemaFromJaxb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.Schema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public class ProjectTemplateController {
    private static final Logger LOGGER = LoggerFactory
            .getLogger(ProjectTemplateController.class);
    public static final ProjectTemplateController INSTANCE = new ProjectTemplateController();
    private static final String TEMPLATE_EXTENSION = ".x4projecttemplate";
    private static final RepositoryRelativeFilePath PROJECT_TEMPLATES = new RepositoryRelativeFilePath("Templates/Project");
    /**
     * Built once in the constructor and shared by all unmarshalling; the constructor fails with a
     * RuntimeException if either cannot be created.
     */
    private JAXBContext jaxb;
    private Schema schema;

    public ProjectTemplateController() {
        try {
            jaxb = JAXBContext.newInstance(ProjectTemplateIndex.class,
                    ProjectDescription.class);

            schema = new SchemaFromJaxb().generateSchema(jaxb);
        } catch (JAXBException | SAXException e) {
            throw new RuntimeException(e);
        }
    }

    public List<ProjectTemplateIndex> loadAllProjectTemplates() {
        List<ProjectTemplateIndex> result = new ArrayList<>();
        // When the template folder does not exist, it is created and an empty list is returned.
        if(ServerConfiguration.INSTANCE.exists(PROJECT_TEMPLATES)) {
            List<RepositoryRelativeFilePath> files = ServerConfiguration
                    .INSTANCE.list(PROJECT_TEMPLATES);
            // Only names ending in the template extension are read; an archive without an index,
            // or one that fails to read, adds nothing.
            files.stream().filter(this::isProjectTemplate)
                    .forEach(e -> result.addAll(readIndexTemplateFromFile(e)));
        } else {
            ServerConfiguration.INSTANCE.create(PROJECT_TEMPLATES);
        }
        return result;
    }

    private boolean isProjectTemplate(FilePath name) {
        return name.getPath().endsWith(TEMPLATE_EXTENSION);
    }

    private List<ProjectTemplateIndex> readIndexTemplateFromFile(
            RepositoryRelativeFilePath path) {
        List<ProjectTemplateIndex> result = new ArrayList<>();
        try (ZipInputStream zipInputStream = new ZipInputStream(
                ServerConfiguration.INSTANCE.read(path))) {
            for (ZipEntry zipEntry = zipInputStream
                    .getNextEntry(); zipEntry != null;) {
                // Here an entry matches if its name merely contains index.xml, e.g. sub/index.xml,
                // while isIndex elsewhere needs the exact root name; only the first matching entry
                // is read.
                if (zipEntry.getName().contains("index.xml")) {
                    addTemplateIndex(result, zipInputStream);
                    zipInputStream.closeEntry();
                    break;
                } else {
                    zipInputStream.closeEntry();
                    zipEntry = zipInputStream.getNextEntry();
                }
            }
        } catch (JAXBException | IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return result;
    }

    public ProjectTemplateIndex extractProjectTemplateIndex(InputStream input) {
        try (ZipInputStream zip = new ZipInputStream(input)) {
            for (ZipEntry zipEntry = zip.getNextEntry(); zipEntry != null;) {
                // Returns null when the archive has no root index.xml; read or parse errors become
                // a RuntimeException.
                if (isIndex(zipEntry)) {
                    return getIndexContent(zip);
                } else {
                    zip.closeEntry();
                    zipEntry = zip.getNextEntry();
                }
            }
            return null;
        } catch (IOException | JAXBException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean existImportProjectTemplate(
            ProjectTemplateIndex templateIndex) {

        if (templateIndex != null) {
            List<ProjectTemplateIndex> templates = loadAllProjectTemplates();
            for (ProjectTemplateIndex template : templates) {
                // Compares by id only and reloads every stored template on each call; a null
                // argument yields false.
                if (template.getId().equals(templateIndex.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void deleteProjectTemplate(InputStream input) {
        String projectName = null;
        try (ZipInputStream zip = new ZipInputStream(input)) {
            // Stops after the first index with a non-null id; that id alone decides which stored
            // file is removed, so the archive's other contents are not checked.
            for (ZipEntry zipEntry = zip.getNextEntry(); zipEntry != null
                    && projectName == null;) {
                if (isIndex(zipEntry)) {
                    ProjectTemplateIndex templateIndex = getIndexContent(zip);
                    projectName = templateIndex.getId();
                }
                zip.closeEntry();
                zipEntry = zip.getNextEntry();
            }
            if (Strings.isNullOrEmpty(projectName)) {
                throw new InvalidProjectTemplateException("The file is not a valid project template.");
            }
            ServerConfiguration.INSTANCE.delete(templateFilePath(projectName));
        } catch (IOException | JAXBException e) {
            throw new ProjectTemplateException(e.getMessage(), e);
        }
    }

    public void writeProjectTemplate(InputStream input) {
        try (InputStream closeInput = input) {
            String projectName = null;
            String projectVersion = null;
            // Buffer the input, since the archive is read twice: once to
            // validate it and once to store it
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole upload is held in memory, and the outer try-with-resources closes the
            // caller's stream even when validation fails.
            ByteStreams.copy(closeInput, baos);
            try (ZipInputStream zip = new ZipInputStream(
                    new ByteArrayInputStream(baos.toByteArray()))) {

                // The loop ends once both values are found or the entries run out, so a later
                // second index or description is not read.
                for (ZipEntry zipEntry = zip.getNextEntry(); zipEntry != null
                        && (projectName == null
                                || projectVersion == null);) {
                    if (isIndex(zipEntry)) {
                        ProjectTemplateIndex templateIndex = getIndexContent(
                                zip);
                        projectName = templateIndex.getId();
                    } else if (isProjectDescription(zipEntry)) {
                        ProjectDescription projectDescription = unmarshalFromZipEntry(
                                zip, ProjectDescription.class);
                        projectVersion = projectDescription.getVersion();
                    }
                    zip.closeEntry();
                    zipEntry = zip.getNextEntry();
                }

                if (projectName == null || projectVersion == null) {
                    throw new InvalidProjectTemplateException("The file is not a valid project template.");
                }

                // A template from a newer version than the running server is rejected; equal or
                // older versions are accepted.
                if (new Version(projectVersion)
                        .isGreaterThan(Version.getCurrentVersion())) {
                    throw new UnsupportedProjectVersionException(
                            "The project template (ID: \"" + projectName
                                    + "\"; Project-Version: \"" + projectVersion
                                    + "\") can't be imported: It is not supported in version "
                                    + Version.getCurrentVersion()
                                            .toVersionString()
                                    + ".");
                }

                // A fresh stream over the same buffer is stored, so the bytes written are exactly
                // the ones validated above.
                ServerConfiguration.INSTANCE.write(templateFilePath(projectName), //
                        new ByteArrayInputStream(baos.toByteArray()));
            }
        } catch (IOException | JAXBException e) {
            throw new ProjectTemplateException(e.getMessage(), e);
        }
    }

    private RepositoryRelativeFilePath templateFilePath(String projectName) {
        try {
            // The id has its backslashes turned into slashes, is resolved against
            // Templates/Project and normalised, and is accepted only if the result lies directly
            // in that folder; e.g. a passes, while ../a or x/a is rejected, as is an id that
            // cannot form a path.
            Path base = Paths.get("Templates", "Project");
            Path target = base.resolve(projectName.replace('\\', '/') + TEMPLATE_EXTENSION).normalize();
            if (!base.equals(target.getParent())) {
                throw new InvalidProjectTemplateException("The file is not a valid project template.");
            }
        } catch (InvalidPathException e) {
            throw new InvalidProjectTemplateException("The file is not a valid project template.");
        }
        return new RepositoryRelativeFilePath("Templates/Project/" + projectName + TEMPLATE_EXTENSION);
    }

    private boolean isProjectDescription(ZipEntry zipEntry) {
        if (zipEntry.getName().endsWith(".project")) {
            // A description entry must be <folder>/<folder>.project with the same name ignoring
            // case, e.g. demo/Demo.project; the split allows / or \ and keeps the rest whole, so
            // demo/sub/demo.project does not match.
            String[] parts = zipEntry.getName().split("[/\\\\]", 2);
            return parts.length == 2 && parts[1].equalsIgnoreCase(parts[0] + ".project");
        }
        return false;
    }

    private boolean isIndex(ZipEntry zipEntry) {
        // Only an entry named exactly index.xml at the archive root counts.
        return !zipEntry.isDirectory() && "index.xml".equals(zipEntry.getName());
    }

    private ProjectTemplateIndex getIndexContent(ZipInputStream zip)
            throws JAXBException, IOException {
        return unmarshalFromZipEntry(zip, ProjectTemplateIndex.class);
    }

    private void addTemplateIndex(List<ProjectTemplateIndex> result,
            ZipInputStream zipInputStream)
            throws JAXBException, FactoryConfigurationError, IOException {
        result.add(getIndexContent(zipInputStream));
    }

    private <T> T unmarshalFromZipEntry(ZipInputStream zip, Class<T> classToUnmarshall) throws IOException, JAXBException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Copies only the current entry, since ZipInputStream reports end of stream at the entry's
        // end; the caller then moves on with closeEntry and getNextEntry.
        ByteStreams.copy(zip, baos);
        Unmarshaller unmarshaller = jaxb.createUnmarshaller();
        // The schema makes the unmarshaller reject XML that does not match the JAXB classes, which
        // surfaces as a JAXBException.
        unmarshaller.setSchema(schema);
        // Parse without DTDs and external entities
        XMLInputFactory inputFactory = XMLInputFactory.newFactory();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            XMLStreamReader reader = inputFactory.createXMLStreamReader(new ByteArrayInputStream(baos.toByteArray()));
            return classToUnmarshall.cast(unmarshaller.unmarshal(reader));
        } catch (XMLStreamException e) {
            // Stream errors are rethrown as IOException, so callers handle them together with
            // their other read failures.
            throw new IOException(e);
        }
    }
}
