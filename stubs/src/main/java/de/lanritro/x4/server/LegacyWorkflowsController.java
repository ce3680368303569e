// Stand-in for the X4 server's LegacyWorkflowsController: the legacy designer tools, done plainly instead of as workflows.
package de.lanritro.x4.server;

import static com.google.common.xml.XmlEscapers.xmlAttributeEscaper;
import static com.google.common.xml.XmlEscapers.xmlContentEscaper;

import de.lanritro.integration.util.config.X4ConfigFactory;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.server.exception.ProcessExecutionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LegacyWorkflowsController {

	private static final Pattern DATA_ITEM = Pattern.compile("^(\\d{1,2})\\s+([A-Za-z0-9][A-Za-z0-9-]*)(.*?)\\.?\\s*$");
	private static final Pattern PICTURE = Pattern.compile("\\bPIC(?:TURE)?\\s+(?:IS\\s+)?(\\S+?)\\.?(?:\\s|$)", Pattern.CASE_INSENSITIVE);

	/** One item element per data item line of the copybook: level, name and PIC clause. */
	public X4Document cobolCopybookToXml(InputStream inputStream) {
		StringBuilder xml = new StringBuilder("<copybook>");
		for (String line : readText(inputStream).split("\\R")) {
			// Fixed format: columns 1 to 6 are a sequence number, column 7 marks a comment with '*'.
			String text = (line.matches("\\d{6}.*") ? line.substring(6) : line).trim();
			Matcher item = DATA_ITEM.matcher(text);
			if (text.startsWith("*") || !item.matches()) {
				continue;
			}
			xml.append("<item level=\"").append(item.group(1)).append("\" name=\"").append(xmlAttributeEscaper().escape(item.group(2))).append('"');
			Matcher picture = PICTURE.matcher(item.group(3));
			if (picture.find()) {
				xml.append(" pic=\"").append(xmlAttributeEscaper().escape(picture.group(1))).append('"');
			}
			xml.append("/>");
		}
		return xmlDocument(xml.append("</copybook>").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** The configuration file Placeholders.xml; no file: no placeholders. */
	public X4Document getCustomPlaceholders() {
		try {
			Path file = placeholdersFile();
			return xmlDocument(Files.exists(file) ? Files.readAllBytes(file) : "<placeholders/>".getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Stores the upload as Placeholders.xml and answers the stored document. */
	public X4Document importCustomPlaceholders(InputStream inputStream) {
		try {
			Path file = placeholdersFile();
			Files.createDirectories(file.getParent());
			Files.write(file, inputStream.readAllBytes());
			return getCustomPlaceholders();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A process with one module per BPMN task (task, userTask, serviceTask, ...), in document order. */
	public X4Document importBpmn(InputStream inputStream) {
		NodeList elements;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			elements = factory.newDocumentBuilder().parse(inputStream).getElementsByTagName("*");
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new ProcessExecutionException("BPMN import failed: " + e.getMessage(), e);
		}
		StringBuilder xml = new StringBuilder("<process>");
		int id = 0;
		for (int i = 0; i < elements.getLength(); i++) {
			String name = ((Element) elements.item(i)).getLocalName();
			if (name.equals("task") || name.endsWith("Task")) {
				xml.append("<module id=\"").append(++id).append("\"/>");
			}
		}
		return xmlDocument(xml.append("</process>").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the SQL text on x4.legacy.jdbcUrl: the rows, or the update count. */
	public X4Document executeSql(InputStream inputStream) {
		String sql = readText(inputStream);
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			StringBuilder xml = new StringBuilder("<result");
			if (!statement.execute(sql)) {
				return xmlDocument(xml.append(" updateCount=\"").append(statement.getUpdateCount()).append("\"/>").toString().getBytes(StandardCharsets.UTF_8));
			}
			xml.append('>');
			try (ResultSet rows = statement.getResultSet()) {
				ResultSetMetaData columns = rows.getMetaData();
				while (rows.next()) {
					xml.append("<row>");
					for (int i = 1; i <= columns.getColumnCount(); i++) {
						String value = rows.getString(i);
						xml.append("<column name=\"").append(xmlAttributeEscaper().escape(columns.getColumnLabel(i))).append('"');
						xml.append(value == null ? "/>" : ">" + xmlContentEscaper().escape(value) + "</column>");
					}
					xml.append("</row>");
				}
			}
			return xmlDocument(xml.append("</result>").toString().getBytes(StandardCharsets.UTF_8));
		} catch (SQLException e) {
			throw new ProcessExecutionException("SQL failed: " + e.getMessage(), e);
		}
	}

	/** The tables and their columns from the JDBC metadata, of the schema in the body or of all schemas. */
	public X4Document loadDatabaseStructure(InputStream inputStream) {
		String schema = readText(inputStream).trim();
		Map<String, StringBuilder> tables = new LinkedHashMap<>();
		try (Connection connection = connect()) {
			DatabaseMetaData metaData = connection.getMetaData();
			try (ResultSet rows = metaData.getTables(null, schema.isEmpty() ? null : schema, "%", null)) {
				while (rows.next()) {
					tables.put(rows.getString("TABLE_SCHEM") + "." + rows.getString("TABLE_NAME"), new StringBuilder("<table schema=\"")
							.append(xmlAttributeEscaper().escape(String.valueOf(rows.getString("TABLE_SCHEM")))).append("\" name=\"")
							.append(xmlAttributeEscaper().escape(rows.getString("TABLE_NAME"))).append("\" type=\"")
							.append(xmlAttributeEscaper().escape(String.valueOf(rows.getString("TABLE_TYPE")))).append("\">"));
				}
			}
			try (ResultSet rows = metaData.getColumns(null, schema.isEmpty() ? null : schema, "%", "%")) {
				while (rows.next()) {
					StringBuilder table = tables.get(rows.getString("TABLE_SCHEM") + "." + rows.getString("TABLE_NAME"));
					if (table != null) {
						table.append("<column name=\"").append(xmlAttributeEscaper().escape(rows.getString("COLUMN_NAME"))).append("\" type=\"")
								.append(xmlAttributeEscaper().escape(rows.getString("TYPE_NAME"))).append("\" size=\"").append(rows.getInt("COLUMN_SIZE"))
								.append("\" nullable=\"").append(rows.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls).append("\"/>");
					}
				}
			}
		} catch (SQLException e) {
			throw new ProcessExecutionException("Loading the database structure failed: " + e.getMessage(), e);
		}
		StringBuilder xml = new StringBuilder("<database>");
		tables.values().forEach(table -> xml.append(table).append("</table>"));
		return xmlDocument(xml.append("</database>").toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection(X4ConfigFactory.get().getValue("x4.legacy.jdbcUrl"));
	}

	private static Path placeholdersFile() {
		return Paths.get(X4ConfigFactory.get().getValue("x4.xstore.repositoryPath"), "0", "Placeholders.xml");
	}

	private static String readText(InputStream inputStream) {
		try {
			return new String(inputStream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static X4Document xmlDocument(byte[] content) {
		return X4DocumentFactory.createX4Document(content, "UTF-8", "application/xml");
	}
}
