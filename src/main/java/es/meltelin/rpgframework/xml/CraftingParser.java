/*
 * Reads a crafting recipe XML document into an array of CraftingData, one entry per item element,
 * in document order. Each entry gets the first name and generate texts, a generate amount, and two
 * parallel arrays built from the resource elements under the first resources element. Malformed
 * XML or a document without a root element makes the call throw to the caller.
 */
package es.meltelin.rpgframework.xml;

import es.meltelin.rpgframework.data.CraftingData;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CraftingParser {

	public static CraftingData[] parse(InputStream is) throws Exception
	{
		CraftingData[] ret = null;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			// External entity expansion is turned off where the parser allows it; if it does not
			// support these features, parsing goes on with its defaults.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
			// the parser does not support these features
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(is);
		// getElementsByTagName matches item elements at any depth below the root, so the array
		// length is that count; with no items the result is an empty array, not null.
		NodeList items = doc.getDocumentElement().getElementsByTagName("item");
		ret = new CraftingData[items.getLength()];
		for (int i=0;i<items.getLength();i++)
		{
			ret[i] = new CraftingData();
			Node n = items.item(i);
			NodeList nl = ((Element)n).getElementsByTagName("name");
			if (nl.getLength()>0)
			{
				ret[i].name = nl.item(0).getTextContent();
			}
			
			nl = ((Element) n).getElementsByTagName("generate");
			if (nl.getLength() > 0) {
				ret[i].generate = nl.item(0).getTextContent();
				// A missing amount attribute (null from getNamedItem) or a non-numeric one
				// (NumberFormatException) falls back to an amount of 1.
				try {
					ret[i].amount = Integer.parseInt(nl.item(0)
							.getAttributes().getNamedItem("amount")
							.getTextContent());
				} catch (Exception e) {
					ret[i].amount = 1;
				}
			}

			nl = ((Element)n).getElementsByTagName("resources");
			if (nl.getLength()>0)
			{
				n = nl.item(0);
				NodeList nl2 = ((Element)n).getElementsByTagName("resource");
				ret[i].resourceAmount = new int[nl2.getLength()];
				ret[i].resources = new String[nl2.getLength()];
				// Index j pairs both arrays: resources[j] holds the text of the j-th resource and
				// resourceAmount[j] its amount, e.g. resource amount="3" gives 3, no attribute
				// gives 1.
				for (int j=0;j<nl2.getLength();j++)
				{
					ret[i].resources[j] = nl2.item(j).getTextContent();
					try
					{
					ret[i].resourceAmount[j] = Integer.parseInt(nl2.item(j).getAttributes().getNamedItem("amount").getTextContent());
					}
					catch (Exception e)
					{
						ret[i].resourceAmount[j] = 1;
					}
				}
			}
		}
		
		return ret;
	};
	
}
