/*
 * Builds a single Item from an item description XML document, choosing a Weapon subclass when the
 * weapon element says "true". Each field is taken from the first element with the matching tag
 * anywhere in the document, and elements that are absent leave the object's defaults in place.
 * Weapon-only fields are applied only when the object is a Weapon, so weapon tags on a plain item
 * are ignored.
 */
package es.meltelin.rpgframework.xml;

import es.meltelin.rpgframework.data.Item;
import es.meltelin.rpgframework.data.Weapon;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ItemParser {

	public static Item parse(InputStream is) throws Exception
	{
		Item ret = null;
		// External entity expansion is turned off where the parser allows it; if the features are
		// unsupported, the defaults are kept.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (ParserConfigurationException e)
		{
			// the parser does not support these features
		}
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.parse(is);
		Element root = doc.getDocumentElement();
		NodeList items = root.getElementsByTagName("weapon");
		if (items.getLength()>0)
		{
			Node n = items.item(0);
			String texto = n.getTextContent();
			// The text must equal "true" exactly, with no surrounding whitespace; anything else,
			// or no weapon element, yields a plain Item.
			if ("true".equals(texto))
				ret = new Weapon();
		}
		if (ret==null)
		{
			ret = new Item();
		}
		// getElementsByTagName searches the whole document, so the first name element in document
		// order wins, even if nested.
		items = root.getElementsByTagName("name");
		if (items.getLength()>0)
		{
			Node n = items.item(0);
			String texto = n.getTextContent();
			ret.name = texto;
		}
		items = root.getElementsByTagName("resource");
		if (items.getLength()>0)
		{
			Node n = items.item(0);
			String texto = n.getTextContent();
			ret.resource = texto;
		}
		items = root.getElementsByTagName("texture");
		if (items.getLength()>0)
		{
			Node n = items.item(0);
			String texto = n.getTextContent();
			ret.textureFilename = texto;
		}
		items = root.getElementsByTagName("sizeX");
		if (items.getLength()>0)
		{
			Node n = items.item(0);
			String texto = n.getTextContent();
			// Integer.parseInt does not trim, so the size text must be a bare integer; whitespace
			// or other text throws and aborts the parse.
			ret.sizeX = Integer.parseInt(texto);
		}
		items = root.getElementsByTagName("sizeY");
		if (items.getLength()>0)
		{
			Node n = items.item(0);
			String texto = n.getTextContent();
			ret.sizeY = Integer.parseInt(texto);
		}
		items = root.getElementsByTagName("maxAmount");
		if (items.getLength()>0)
		{
			Node n = items.item(0);
			String texto = n.getTextContent();
			ret.maxAmount = Integer.parseInt(texto);
		}
		items = root.getElementsByTagName("use");
		if (items.getLength()>0)
		{
			Node n = items.item(0);
			String texto = n.getTextContent();
			ret.use = texto;
		}
		items = root.getElementsByTagName("useOnly");
		if (items.getLength()>0)
		{
			Node n = items.item(0);
			String texto = n.getTextContent();
			ret.useOnly = texto;
		}
		items = root.getElementsByTagName("grenade");
		if (items.getLength()>0)
		{
			Node n = items.item(0);
			String texto = n.getTextContent();
			// Only "true" sets the flag, and only on a Weapon; other values leave the default
			// untouched.
			if ("true".equals(texto) && ret instanceof Weapon)
				((Weapon)ret).grenade = true;
		}
		items = root.getElementsByTagName("needAmmo");
		if (items.getLength()>0)
		{
			Node n = items.item(0);
			String texto = n.getTextContent();
			if ("true".equals(texto) && ret instanceof Weapon)
				((Weapon)ret).needAmmo = true;
		}
		
		items = root.getElementsByTagName("damage");
		if (items.getLength()>0)
		{
			Node n = items.item(0);
			String texto = n.getTextContent();
			// The damage text is only parsed for a Weapon, so a non-numeric damage value on a
			// plain item does not throw.
			if (ret instanceof Weapon)
				((Weapon)ret).damage = Integer.parseInt(texto);
		}
		// Accuracy and the attack sounds are read only for weapons; accuracy must be a bare
		// integer.
		if (ret instanceof Weapon)
		{
			items = root.getElementsByTagName("accuracy");
			if (items.getLength()>0)
			{
				Node n = items.item(0);
				String texto = n.getTextContent();
				if (ret instanceof Weapon)
					((Weapon)ret).accuracy = Integer.parseInt(texto);
			}
		}
		
		if (ret instanceof Weapon)
		{
			items = root.getElementsByTagName("soundAttack");
			if (items.getLength()>0)
			{
				Node n = items.item(0);
				String texto = n.getTextContent();
				if (ret instanceof Weapon)
					((Weapon)ret).soundAttack = texto;
			}
		}
		
		if (ret instanceof Weapon)
		{
			items = root.getElementsByTagName("soundFinishAttack");
			if (items.getLength()>0)
			{
				Node n = items.item(0);
				String texto = n.getTextContent();
				if (ret instanceof Weapon)
					((Weapon)ret).soundFinishAttack = texto;
			}
		}
		
		return ret;
	}
	
}
