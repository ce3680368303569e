/*
 * Looks up a user in an XML access table by login name and password. The password is hashed as
 * upper-case hex MD5 of its UTF-8 bytes and matched, together with the login, in a single XPath
 * query over the table's user elements. The matching user element is returned; the result is empty
 * when none matches or the table URL cannot be built.
 */
package de.lanritro.x4.server.designer.access.auth;

import de.lanritro.x4.server.shared.xml.XmlTools;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Optional;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TableAccess
{
    private static final Logger LOG = LoggerFactory.getLogger(TableAccess.class);
    private XmlTools xmlTools = new XmlTools();

    private String location;

    public TableAccess()
    {
        // Default location uses the x4db URL scheme; a scheme with no registered handler throws
        // MalformedURLException, and the lookup returns empty.
        this("x4db:/0/tblAccess.xml");
    }

    public TableAccess(String location)
    {
        this.location = location;
    }

    public Optional<Element> getUser(String loginName, char[] password)
    {
        try
        {
            final URL tblAccessUrl = new URL(location);
            Document tblAccess = xmlTools.readFrom(tblAccessUrl);

            String passwordMd5 = null;
            if (password != null)
            {
                ByteBuffer byteBuffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));

                // The encoder's backing array can be longer than the encoded text, so only the
                // bytes from position to limit are hashed.
                byte[] bytes = Arrays.copyOfRange(byteBuffer.array(), byteBuffer.position(), byteBuffer.limit());

                passwordMd5 = Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(bytes)).toUpperCase();
            }
            // The login is quoted by xpathLiteral, while the hash is hex digits only and sits in
            // plain single quotes; a null login becomes the text null.
            return xmlTools.selectOneElement("//user[login=" + xpathLiteral(String.valueOf(loginName)) + " and password='" + passwordMd5 + "']", tblAccess);
        }
        catch (NoSuchAlgorithmException | MalformedURLException e)
        {
            LOG.error(e.getMessage(), e);
        }

        return Optional.empty();
    }

    // Quotes a value as an XPath 1.0 string literal, using concat() when it contains both quote characters.
    private static String xpathLiteral(String value)
    {
        if (value.indexOf('\'') < 0)
        {
            return "'" + value + "'";
        }
        if (value.indexOf('"') < 0)
        {
            return "\"" + value + "\"";
        }
        // Example: a'b"c becomes concat('a',"'",'b"c'), splitting at each single quote.
        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }
}
