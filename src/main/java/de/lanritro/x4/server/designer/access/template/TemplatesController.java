/*
 * Keeps reusable file and folder templates in the server configuration store, under
 * "Templates/<type>/<fileName>", with an index of their metadata in Templates/Templates.xml that
 * is read and written through JAXB. Adding a template copies project content into the store and
 * replaces each occurrence of the source prefix (project name plus project path) with a
 * placeholder. Creating from a template reverses this, using the target's prefix. Export packs the
 * chosen templates and a reduced index into an in-memory zip, and import checks entry paths,
 * writes the entries under Templates/ and merges the zip's index into the stored one by id. Each
 * public operation reloads the index, changes it in memory and writes the whole index back.
 */
package de.lanritro.x4.server.designer.access.template;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import de.lanritro.x4.server.designer.access.exception.InvalidTemplateZipException;
import de.lanritro.x4.server.designer.access.exception.TemplateAlreadyExistsException;
import de.lanritro.x4.server.designer.access.exception.TemplateNotFoundException;
import de.lanritro.x4.server.exceptions.ProjectException;
import de.lanritro.x4.server.project.ProjectExplorer;
import de.lanritro.x4.server.project.ProjectPath;
import de.lanritro.x4.server.project.repository.Repository;
import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;
import de.lanritro.x4.server.shared.template.create.AddTemplateRequest;
import de.lanritro.x4.server.shared.template.create.CreateFromTemplateRequest;
import de.lanritro.x4.server.shared.template.create.Template;
import de.lanritro.x4.server.shared.template.create.Templates;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplatesController
{
    /**
     * Shared single instance; the constructor is private, so the class cannot be instantiated
     * anywhere else.
     */
    public static final TemplatesController INSTANCE = new TemplatesController();

    /**
     * Placeholder that replaces the project prefix when a template is stored; escaped for use as a replacement string
     */
    private static final String PLACEHOLDER_STRING = "\\$\\$rootPath\\$#";

    /**
     * Matches the placeholder text literally; it is used when a template is turned back into
     * project content, while PLACEHOLDER_STRING is the same text written as a replaceAll
     * replacement, with each '$' escaped because an unescaped '$' would be read as a group
     * reference.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile(Pattern.quote("$$rootPath$#"));

    private static final Logger LOGGER = LoggerFactory.getLogger(TemplatesController.class);

    /**
     * Location of the index file; template content lives next to it in
     * "Templates/<type>/<fileName>".
     */
    private final RepositoryRelativeFilePath templatesXmlPath = new RepositoryRelativeFilePath("Templates/Templates.xml");

    /**
     * Built once; a fresh marshaller or unmarshaller is created from it for every call.
     */
    private JAXBContext jaxb;

    private TemplatesController()
    {
        try
        {
            jaxb = JAXBContext.newInstance(Templates.class);
        }
        catch(JAXBException e)
        {
            // Because INSTANCE is created in a static initializer, this failure surfaces as an
            // ExceptionInInitializerError on first use of the class.
            throw new RuntimeException(e);
        }
    }

    public Templates loadTemplates()
    {
        try
        {
            // No caching: every caller parses the current stored index.
            return (Templates)jaxb.createUnmarshaller().unmarshal(ServerConfiguration.INSTANCE.read(templatesXmlPath));
        }
        catch(JAXBException e)
        {
            throw new RuntimeException("Template xml could not be parsed", e);
        }
    }

    public Template addTemplate(AddTemplateRequest request, ProjectExplorer projectExplorer)
    {
        Templates templates = loadTemplates();
        // Rejects a request whose id matches a stored entry; the id is then overwritten with a
        // random UUID, so the stored id never comes from the request.
        Optional<Template> existing = templates.getTemplates().stream().filter(item -> item.getId().equals(request.getTemplate().getId())).findFirst();
        if(existing.isPresent())
            throw new TemplateAlreadyExistsException();
        request.getTemplate().setId(UUID.randomUUID().toString());
        // The entry is added only in memory here; if copying the content fails, the exception
        // leaves before writeTemplatesXml, so the stored index is unchanged.
        templates.getTemplates().add(request.getTemplate());
        try
        {
            String prefix = calculatePrefix(new ProjectPath(request.getFile().isDirectory(), request.getFile().getProjectSegments()), request.getProjectName());
            // Any type other than exactly "Folder" is stored as a single file.
            if(!"Folder".equals(request.getTemplate().getType()))
                addFileTemplate(request, projectExplorer, prefix);
            else
                addFolderTemplate(request, projectExplorer, prefix);
        }
        catch(ProjectException | IOException e)
        {
            throw new RuntimeException(e);
        }
        writeTemplatesXml(templates);
        return request.getTemplate();
    }

    /**
     * Only the description and file name are updated; the id and type of the stored entry are
     * kept, and an unknown id raises TemplateNotFoundException.
     */
    public void saveTemplate(Template template)
    {
        Templates templates = loadTemplates();
        Optional<Template> existing = templates.getTemplates().stream().filter(item -> item.getId().equals(template.getId())).findFirst();
        if(existing.isPresent())
        {
            Template existingTemplate = existing.get();
            // A renamed template has its stored content moved within the same type folder before
            // the index is rewritten.
            if(!existingTemplate.getFileName().equals(template.getFileName()))
                ServerConfiguration.INSTANCE.move(new RepositoryRelativeFilePath("Templates/" + existingTemplate.getType() + "/" + existingTemplate.getFileName()),
                                                  new RepositoryRelativeFilePath("Templates/" + existingTemplate.getType() + "/" + template.getFileName()));
            existingTemplate.setDescription(template.getDescription());
            existingTemplate.setFileName(template.getFileName());
            writeTemplatesXml(templates);
        }
        else
        {
            throw new TemplateNotFoundException();
        }
    }

    /**
     * Every requested id must exist, or TemplateNotFoundException is thrown and no zip is
     * returned. Entry names are store paths with the leading "Templates/" removed, so
     * "Templates/Folder/x/a.txt" becomes "Folder/x/a.txt", the layout that importTemplate writes
     * back under Templates/.
     */
    public InputStream export(Templates toExport)
    {
        Templates templates = loadTemplates();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            ZipOutputStream zip = new ZipOutputStream(out);
            Templates exportedTemplates = new Templates();
            for(Template template : toExport.getTemplates())
            {
                Optional<Template> existing = templates.getTemplates().stream().filter(item -> item.getId().equals(template.getId())).findFirst();
                if(existing.isPresent())
                {
                    List<RepositoryRelativeFilePath> templatesContent = ServerConfiguration.INSTANCE.list(
                        new RepositoryRelativeFilePath("Templates/" + existing.get().getType() + "/" + existing.get().getFileName()));
                    for(RepositoryRelativeFilePath content : templatesContent)
                    {
                        if(ServerConfiguration.INSTANCE.isDirectory(content))
                            addFolderToZip(content, zip, content.getPath().substring("Templates/".length()));
                        else
                            addFileToZip(zip, null, content.getPath().substring("Templates/".length()), ServerConfiguration.INSTANCE.read(content));
                    }
                    // The exported index holds only the requested templates, with their stored
                    // metadata.
                    exportedTemplates.getTemplates().add(existing.get());
                }
                else
                {
                    throw new TemplateNotFoundException();
                }
            }
            // The index entry is written after all content entries.
            ZipEntry templatesEntry = new ZipEntry("Templates.xml");
            zip.putNextEntry(templatesEntry);
            ByteStreams.copy(templatesToXml(exportedTemplates), zip);
            // Closing writes the zip's central directory; the byte array is only a complete zip
            // after this.
            zip.close();
            return new ByteArrayInputStream(out.toByteArray());
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * An unknown id deletes nothing, but the index is still rewritten.
     */
    public void delete(String id)
    {
        Templates templates = loadTemplates();
        Optional<Template> existing = templates.getTemplates().stream().filter(item -> item.getId().equals(id)).findFirst();
        if(existing.isPresent())
        {
            templates.getTemplates().remove(existing.get());
            ServerConfiguration.INSTANCE.delete(new RepositoryRelativeFilePath("Templates/" + existing.get().getType() + "/" + existing.get().getFileName()));
        }
        writeTemplatesXml(templates);
    }

    /**
     * The whole stream is buffered because the zip is read twice. The first pass parses its
     * Templates.xml, so a zip without one fails before anything is written. The second pass writes
     * the content. For the merge, ids already in the stored index keep their stored metadata and
     * only new ids are appended, while content files from the zip are written either way.
     */
    public void importTemplate(InputStream input)
    {
        try
        {
            byte[] zipBuffer = ByteStreams.toByteArray(input);
            // The caller's stream is closed here once it has been fully read.
            input.close();
            Templates zipTemplates = getTemplatesFromZip(zipBuffer);
            writeTemplates(zipBuffer);
            Templates templates = loadTemplates();
            for(Template toImport : zipTemplates.getTemplates())
            {
                if(templates.getTemplates().stream().noneMatch(item -> item.getId().equals(toImport.getId())))
                {
                    templates.getTemplates().add(toImport);
                }
            }
            writeTemplatesXml(templates);
        }
        catch(IOException | JAXBException | XMLStreamException e)
        {
            throw new RuntimeException(e);
        }

    }

    /**
     * The prefix comes from the target path, so placeholders become the location the new content
     * is written to; an unknown id raises TemplateNotFoundException.
     */
    public void createFromTemplate(String id, CreateFromTemplateRequest request, Repository repositoryController)
    {
        Templates templates = loadTemplates();
        Template existing = templates.getTemplates().stream().filter(item -> item.getId().equals(id)).findFirst().orElseThrow(TemplateNotFoundException::new);
        String prefix = calculatePrefix(new ProjectPath(false, request.getPath().getProjectSegments()), request.getProjectName());
        String filePath = "Templates/" + existing.getType() + "/" + existing.getFileName();
        // "Folder" templates are rebuilt as a directory tree; any other type is written as one
        // file at the target path.
        if(existing.getType().equals("Folder"))
        {
            RepositoryRelativeFilePath templatePath = new RepositoryRelativeFilePath(filePath, true);
            createFolders(repositoryController, templatePath, request.getPath(), prefix);
        }
        else
        {
            RepositoryRelativeFilePath templatePath = new RepositoryRelativeFilePath(filePath, false);
            createFileFromTemplate(repositoryController, templatePath, request.getPath(), prefix);
        }
    }

    /**
     * Reads the source file as UTF-8 text, replaces the prefix with the placeholder and stores the
     * result as Templates/<type>/<fileName>.
     */
    private void addFileTemplate(AddTemplateRequest request, ProjectExplorer projectExplorer, String prefix) throws IOException
    {
        String projectNameReplaced = getContentWithProjectNameReplaced(
            new ProjectPath(request.getFile().isDirectory(), request.getFile().toProjectPathString()), projectExplorer, prefix);
        ServerConfiguration.INSTANCE.write(
            new RepositoryRelativeFilePath("Templates/" + request.getTemplate().getType() + "/" + request.getTemplate().getFileName()),
            new ByteArrayInputStream(projectNameReplaced.getBytes(StandardCharsets.UTF_8)));
    }

    private void addFolderTemplate(AddTemplateRequest request, ProjectExplorer projectExplorer, String prefix) throws IOException
    {
        ProjectPath requestedPath = new ProjectPath(true, request.getFile().toProjectPathString());
        // Keeps every project item below the requested folder, but not the folder itself.
        List<ProjectPath> subitems =
            projectExplorer.getProjectContent().stream().filter(item -> item.startsWith(requestedPath)).filter(item -> !item.equals(requestedPath)).collect(Collectors.toList());
        for(ProjectPath subitem : subitems)
        {
            List<String> segments = createFolderTemplatePathSegments(request, subitem);
            ProjectPath templatePath = new ProjectPath(subitem.isDirectory(), segments);
            // Directories are created empty; files are stored with their prefix replaced by the
            // placeholder.
            if(subitem.isDirectory())
                ServerConfiguration.INSTANCE.create(templatePath);
            else
            {
                String projectNameReplaced = getContentWithProjectNameReplaced(subitem, projectExplorer, prefix);
                ServerConfiguration.INSTANCE.write(templatePath, new ByteArrayInputStream(projectNameReplaced.getBytes(StandardCharsets.UTF_8)));
            }
        }
    }

    /**
     * The returned prefix is the project name, a slash, then the source path as ProjectPath
     * renders it.
     */
    private String calculatePrefix(ProjectPath source, String projectName)
    {
        return projectName + "/" + source.toProjectPath();
    }

    /**
     * Template content is decoded as UTF-8, placeholders are replaced, and the result is written
     * back as UTF-8 to the target.
     */
    private void createFileFromTemplate(Repository repositoryController, RepositoryRelativeFilePath templatePath, RepositoryPath targetPath, String prefix)
    {
        try(InputStream dataInput = ServerConfiguration.INSTANCE.read(templatePath))
        {
            String templateContent = new String(ByteStreams.toByteArray(dataInput), StandardCharsets.UTF_8);
            String content = replacePlaceholder(templateContent, prefix);
            repositoryController.write(targetPath, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        }
        catch(IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks the template folder one level at a time and mirrors it under the target path. A
     * template folder with no children yields only an empty target directory.
     */
    private void createFolders(Repository repositoryController, RepositoryRelativeFilePath templateRoot, RepositoryPath repositoryPath, String prefix)
    {
        List<RepositoryRelativeFilePath> subItems = ServerConfiguration.INSTANCE.list(templateRoot, 1);
        if(subItems.isEmpty())
        {
            repositoryController.create(repositoryPath);
        }
        else
        {
            for(RepositoryRelativeFilePath subItem : subItems)
            {
                // Each child keeps its name and folder flag under the target path.
                RepositoryPath itemPath = repositoryPath.resolve(subItem.getFileName(), subItem.isFolder());
                // recurse subfolders
                if(subItem.isFolder())
                    createFolders(repositoryController, templateRoot.resolve(subItem.getFileName(), true), itemPath, prefix);
                else
                {
                    try
                    {
                        createFileFromTemplate(repositoryController, subItem, itemPath, prefix);
                    }
                    catch(ProjectException e)
                    {
                        // A ProjectException for one file is logged and the remaining items are
                        // still created.
                        LOGGER.error("Error creating file from template", e);
                    }
                }
            }
        }
    }

    private String replacePlaceholder(String toReplace, String prefix)
    {
        // Example: "open $$rootPath$#/x" with prefix "demo/src" becomes "open demo/src/x";
        // quoteReplacement makes any '$' or '\' in the prefix appear literally.
        return PLACEHOLDER.matcher(toReplace).replaceAll(Matcher.quoteReplacement(prefix));
    }

    private String replacePrefixByPlaceholder(String toReplace, String prefix)
    {
        // The prefix is quoted, so characters such as '.' in it match only themselves; every
        // occurrence is replaced, e.g. "demo/src/x" with prefix "demo/src" becomes
        // "$$rootPath$#/x".
        Pattern namePattern = Pattern.compile(Pattern.quote(prefix));
        return namePattern.matcher(toReplace).replaceAll(PLACEHOLDER_STRING);
    }

    private void writeTemplates(byte[] zipBuffer) throws IOException
    {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBuffer));
        ZipEntry entry = zip.getNextEntry();
        // Names of folder templates already cleared during this import, so each is deleted at most
        // once.
        Set<String> createdFolders = new HashSet<>();
        while(entry != null)
        {
            // Each call handles one entry and returns the next one, or null at the end of the zip.
            entry = importTemplateElement(zip, entry, createdFolders);
        }
    }

    private ZipEntry importTemplateElement(ZipInputStream zip, ZipEntry entry, Set<String> createdFolders) throws IOException
    {
        Path entryPath = Paths.get(entry.getName());
        checkEntryPath(entryPath);
        String rootElementName = entryPath.getName(0).toFile().getName();

        if(entry.getName().equals("Templates.xml"))
        {
            // The index entry's bytes are consumed and discarded; importTemplate merges the index
            // separately.
            ByteStreams.toByteArray(zip);
        }
        else
        {
            // a bare "Folder/" directory entry names no template
            if(rootElementName.equals("Folder") && entryPath.getNameCount() > 1)
            {
                String templateName = entryPath.getName(1).toFile().getName();
                RepositoryRelativeFilePath templatePath = new RepositoryRelativeFilePath("Templates/" + rootElementName + "/" + templateName);
                // The first entry seen for a folder template deletes any stored folder of the same
                // name, so the imported folder replaces the old one instead of mixing with its
                // files; later entries of the same template skip the deletion.
                if(!createdFolders.contains(templateName) && ServerConfiguration.INSTANCE.exists(templatePath))
                {
                    ServerConfiguration.INSTANCE.delete(templatePath);
                }
                createdFolders.add(templateName);
                // Entries are written at their zip name below Templates/, reading the current
                // entry's data from the zip stream.
                ServerConfiguration.INSTANCE.write(new RepositoryRelativeFilePath("Templates").resolve(entry.getName(), entry.isDirectory()), zip);
            }
            else
            {
                // Other entries, such as file templates, are written over any stored item with the
                // same name.
                ServerConfiguration.INSTANCE.write(new RepositoryRelativeFilePath("Templates").resolve(entry.getName(), entry.isDirectory()), zip);
            }
        }
        return zip.getNextEntry();
    }

    private static void checkEntryPath(Path entryPath)
    {
        // Rejects absolute entry names, names with a root, and any "." or ".." element.
        if(entryPath.isAbsolute() || entryPath.getRoot() != null)
            throw new InvalidTemplateZipException();
        for(Path element : entryPath)
        {
            String name = element.toString();
            if(name.equals("..") || name.equals("."))
                throw new InvalidTemplateZipException();
        }
    }

    /**
     * Only the index is read here; if several entries have Templates.xml as their first path
     * element, the last one parsed wins, and none at all raises InvalidTemplateZipException.
     */
    private Templates getTemplatesFromZip(byte[] zipBuffer) throws IOException, JAXBException, XMLStreamException
    {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBuffer));

        // imported XML must not resolve DTDs or external entities
        XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

        ZipEntry entry = zip.getNextEntry();
        Templates zipTemplates = null;
        while(entry != null)
        {
            Path entryPath = Paths.get(entry.getName());
            if(entryPath.getName(0).toFile().getName().equals("Templates.xml"))
            {
                zipTemplates = (Templates)jaxb.createUnmarshaller().unmarshal(xmlInputFactory.createXMLStreamReader(new ByteArrayInputStream(ByteStreams.toByteArray(zip))));
            }
            entry = zip.getNextEntry();
        }
        if(zipTemplates == null)
            throw new InvalidTemplateZipException();
        return zipTemplates;
    }

    private void writeTemplatesXml(Templates templates)
    {
        // Replaces the stored index with the full given list.
        ServerConfiguration.INSTANCE.write(templatesXmlPath, templatesToXml(templates));
    }

    private InputStream templatesToXml(Templates templates)
    {
        try
        {
            Marshaller marshaller = jaxb.createMarshaller();
            // Formatted output; the XML is built fully in memory and returned as a new stream.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            marshaller.marshal(templates, out);
            return new ByteArrayInputStream(out.toByteArray());
        }
        catch(JAXBException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Recurses one level at a time and joins names with "/": a child "a.txt" of prefix
     * "Folder/x/sub" becomes entry "Folder/x/sub/a.txt". Folders get no entries of their own, so
     * empty folders do not appear in the zip.
     */
    private void addFolderToZip(RepositoryRelativeFilePath folder, ZipOutputStream zip, String pathPrefix) throws IOException
    {
        for(RepositoryRelativeFilePath file : ServerConfiguration.INSTANCE.list(folder, 1))
        {
            if(!file.isFolder())
                addFileToZip(zip, pathPrefix, file.getFileName(), ServerConfiguration.INSTANCE.read(file));
            else
                addFolderToZip(file, zip, pathPrefix + "/" + file.getFileName());
        }
    }

    private void addFileToZip(ZipOutputStream zip, String pathPrefix, String fileName, InputStream data) throws IOException
    {
        String entryPath = fileName;
        // A null or empty prefix leaves the bare file name, which export uses for the
        // already-complete path.
        if(!Strings.isNullOrEmpty(pathPrefix))
            entryPath = pathPrefix + "/" + fileName;
        ZipEntry entry = new ZipEntry(entryPath);
        zip.putNextEntry(entry);
        // The given stream is closed after its bytes are copied into the current entry.
        try(InputStream dataInput = data)
        {
            ByteStreams.copy(dataInput, zip);
        }
    }

    private String getContentWithProjectNameReplaced(ProjectPath source, ProjectExplorer projectExplorer, String prefix) throws IOException
    {
        try(InputStream dataInput = projectExplorer.read(source))
        {
            String originalContent = new String(ByteStreams.toByteArray(dataInput), StandardCharsets.UTF_8);
            return replacePrefixByPlaceholder(originalContent, prefix);
        }
    }

    /**
     * Builds the stored path of one folder item. Example: requested folder segments [src], item
     * segments [src, a, b.txt] and template file name "T" give [Templates, Folder, T, a, b.txt].
     */
    private List<String> createFolderTemplatePathSegments(AddTemplateRequest request, ProjectPath subitem)
    {
        List<String> segments = new ArrayList<>();
        segments.add("Templates");
        segments.add("Folder");
        segments.add(request.getTemplate().getFileName());
        List<String> subpath = subitem.getProjectSegments().subList(request.getFile().getProjectSegments().size(), subitem.getProjectSegments().size());
        // When the item has no segments beyond the requested folder, its file name is used
        // instead.
        if(subpath.isEmpty())
            segments.add(subitem.getFileName());
        else
            segments.addAll(subpath);
        return segments;
    }
}
