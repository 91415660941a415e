/*
 * Runs XSLT transformations through the JAXP API, either from file paths or from streams. The path
 * overload opens the three files, hands the streams to the stream overload and then closes them.
 * The stream overload compiles the template into a transformer when one is given. Otherwise it
 * uses the factory's identity transformer, which copies the source to the result as indented
 * UTF-8.
 */
package com.cydevia.core.util.xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XSLTransformationUtils {

    /**
     * The private constructor keeps this static-only helper from being instantiated.
     */
    private XSLTransformationUtils() {
    }
    
    /**
     * Transform file using a template file
     * 
     * @param templateFileName the path of xsl transformation file
     * @param sourceFileName the path of xml source file
     * @param resultFileName the path of xml result file
     * @throws TransformerException
     * @throws TransformerFactoryConfigurationError
     * @throws FileNotFoundException - if the file is invalid/unreadable
     */
    public static void transform(String sourceFileName, String resultFileName, String templateFileName) throws TransformerException, TransformerFactoryConfigurationError, FileNotFoundException {
        // The streams start as null so the finally block can tell which ones were opened before a
        // failure.
        InputStream sourceStream = null;
        OutputStream resultStream = null;
        InputStream templateStream = null;
        try {
            sourceStream = new FileInputStream(sourceFileName);
            // Opening the result creates or truncates the file before the transform runs, so a
            // failed transform can leave it empty or partial.
            resultStream = new FileOutputStream(resultFileName);
            // A null template path selects the identity copy in the stream overload.
            if (templateFileName != null) {
                templateStream = new FileInputStream(templateFileName);
            }
            transform(sourceStream, resultStream, templateStream);
        } finally {
            // Result and template are closed only inside this check, because they are opened only
            // after the source stream opened.
            if (sourceStream != null) {
                // Close failures are swallowed so that one failing close neither skips the others
                // nor replaces an exception already thrown from the try block.
                try {
                    sourceStream.close();
                } catch (IOException e) {
                }
                try {
                    if (resultStream != null) {
                        resultStream.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (templateStream != null) {
                        templateStream.close();
                    }
                } catch (IOException e) {
                }
            }
        }
    }
    
    public static void transform(InputStream sourceStream, OutputStream resultStream, InputStream templateStream) throws TransformerFactoryConfigurationError, TransformerException {
        StreamSource source = new StreamSource(sourceStream);
        StreamResult result = new StreamResult(resultStream);

        TransformerFactory factory = TransformerFactory.newInstance();
        Transformer transformer;
        if (templateStream != null) {
            transformer = factory.newTransformer(new StreamSource(templateStream));
        } else {
            // With no stylesheet, the identity transformer copies the source tree unchanged, and
            // these properties set its serialization to UTF-8 with indentation.
            transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        }
        // This call does not close the streams; the path overload closes its own, and stream
        // callers keep ownership of theirs.
        transformer.transform(source, result);
    }
    
}
