/*
 * Standalone tool that reads the template list from Templates.xml under a fixed X4DB root with
 * JAXB. It replaces each template's id with a fresh random UUID string and marshals the list back
 * to the same file, pretty-printed.
 */
package de.lanritro.x4.server.designer.access;

import de.lanritro.x4.server.shared.template.create.Templates;

import java.io.File;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

/**
 * Assigns a new random id to every template in Templates.xml and writes the file back.
 */
public
class FixTemplatesXml
{
    public static
    void main(String[] args)
    {
        String x4dbRoot = "C:\\X4\\X4-6.0.0\\Server\\X4DB";

        try
        {
            final JAXBContext jaxb = JAXBContext.newInstance(Templates.class);
            final File file = new File( x4dbRoot + "/0/Templates/Templates.xml");
            Unmarshaller um = jaxb.createUnmarshaller();
            final Templates templates = (Templates) um.unmarshal(file);

            // Ids are not preserved: every run gives every template a new id.
            templates.getTemplates().forEach(e -> e.setId(UUID.randomUUID().toString()));

            Marshaller marshaller = jaxb.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(templates, file);
        }
        catch (JAXBException e)
        {
            // Any read or write failure ends the run with an unchecked exception; if unmarshalling
            // fails, the file is left untouched.
            throw new RuntimeException(e);
        }

    }
}
