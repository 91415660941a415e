package com.cydevia.core.util.xml;

import com.cydevia.core.util.eclipse.BundleHelper;

import java.io.File;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Static method to read variable field values from XML templates.
 */
public class TemplateReadHelper
{
    /**
     * Searches the main element of XML structure and reads contained field.
     * 
     * @param bundleId
     *            bundle ID
     * @param templateLocation
     *            path to be searched in the bundle
     * @param mainElementId
     *            name of the main element
     * @param fieldId
     *            ID of field to be searched
     * 
     * @return field value or an empty string if the template file does not exist
     */
    @NotNull
    public static String readTemplateField(@NotNull String bundleId, @NotNull String templateLocation,
            @NotNull String mainElementId, @NotNull String fieldId)
    {
        if (!BundleHelper.exists(bundleId, templateLocation))
        {
            return "";
        }
        final String path = BundleHelper.getPath(bundleId, templateLocation);
        final File file = new File(path);
        // Only a missing file yields the empty string; every other failure is thrown.
        if (file.isFile())
        {
            try
            {
                Document document = DOMHelper.parseDocument(file);
                Element mainElement = DOMHelper.getContainedElement(document, mainElementId);
                List<Element> fields = DOMHelper.getContainedElements(mainElement, "field");
                for (Element field : fields)
                {
                    // The first field element with a matching id attribute wins.
                    if (fieldId.equals(field.getAttribute("id")))
                    {
                        return DOMHelper.getContainedText(field);
                    }
                }
                throw new IllegalStateException(fieldId + " field not found");
            }
            catch (Exception e)
            {
                // Also wraps the IllegalStateException for a missing field, so callers always see
                // a RuntimeException whose cause carries the reason.
                throw new RuntimeException(e);
            }

        }
        else
        {
            return "";
        }
    }

}
