/*
 * Stand-in for the host program's script framework, which can't be had: reads a templates file,
 * <templates><template name="...">script</template>...</templates>, for the script editor.
 */
package com.tallarix.common.oglml.ogscript;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SimpleTemplateReader {

	/**
	 * Each template's script text by its name, in the file's order.
	 */
	public Map<String, String> readChoices(URL url) {
		try (InputStream in = url.openStream()) {
			NodeList templates = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("template");
			Map<String, String> choices = new LinkedHashMap<String, String>();
			for (int i = 0; i < templates.getLength(); i++) {
				Element template = (Element) templates.item(i);
				choices.put(template.getAttribute("name"), template.getTextContent().strip());
			}
			return choices;
		} catch (Exception e) {
			throw new IllegalArgumentException("Can't read templates from " + url, e);
		}
	}
}
