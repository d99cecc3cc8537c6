/*
 * Builds a Mission from an XML stream. The stream is parsed into a DOM tree with external entities
 * and external DTD loading turned off where the parser supports this. The hint, text, next_mission
 * and target elements are then read from anywhere under the root. Hint and text bodies are split
 * into trimmed, non-empty lines. Each target becomes a talk, kill or go-to-place target according
 * to its type attribute, with its data read from the target's direct child elements.
 */
package es.meltelin.rpgframework.xml;

import es.meltelin.rpgframework.data.Mission;
import es.meltelin.rpgframework.data.Target;
import es.meltelin.rpgframework.data.TargetGo2Place;
import es.meltelin.rpgframework.data.TargetKillCharacter;
import es.meltelin.rpgframework.data.TargetTalk2Character;
import es.meltelin.rpgframework.log.Log;

import java.io.InputStream;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MissionParser {
	/**
	 * Tag and attribute names expected in the mission XML; only the text tag name is public.
	 */
	public static final String textTag = "text";
	private static final String TALK2CHAR = "talk2character";
	private static final String GO2PLACE = "go2place";
	private static final String KILL = "kill";
	private static final String CHARACTER = "character";
	private static final String CONVERSATION = "conversation";
	private static final String MAP = "map";
	private static final String WORLD = "world";
	private static final String TARGET_TYPE = "type";
	private static final String MAX_MAPZ = "max_mapz";
	private static final String MAX_MAPY = "max_mapy";
	private static final String MAX_MAPX = "max_mapx";
	private static final String MIN_MAPY = "min_mapy";
	private static final String MIN_MAPX = "min_mapx";
	private static final String MIN_MAPZ = "min_mapz";
	private static final String CUTSCENE = "cutscene";
	private static final String ID = "id";

	/**
	 * Crea una mision a partir de un xml
	 * @param is Stream de entrada
	 * @param id Identificador de la mision
	 * @return La mision creada
	 * @throws Exception En caso de no poder crearla
	 */
	public static Mission parse(InputStream is, String id) throws Exception
	{
		// The mission id comes from the caller, not from the XML.
		Mission ret = new Mission();
		ret.id=id;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			//Sin entidades ni DTD externos
			try {
				// If the factory rejects any of these features, the exception is swallowed and
				// parsing goes ahead with the factory's defaults for the remaining ones.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException e) {
				//El parser no admite estas opciones
			}
	        DocumentBuilder builder = factory.newDocumentBuilder();
	        
		//Primero lo cargamos como arbol DOM para que sea mas facil
		Document doc = builder.parse(is);
		Element root = doc.getDocumentElement();
		// getElementsByTagName searches all descendants in document order, not only direct
		// children of the root.
		NodeList items = root.getElementsByTagName("hint");
		//Solo puede haber uno. El resto se ignoran
		if (items.getLength()>0)
		{
			Node hint = items.item(0);
			String texto = hint.getTextContent();
			texto = texto.trim();
			// Splits on any run of CR/LF characters, and StringTokenizer drops empty tokens, so
			// "Go north\n\n  Find key" gives ["Go north", "Find key"]. The array is sized by
			// countTokens before any token is taken.
			StringTokenizer st = new StringTokenizer(texto, "\r\n");
			ret.hint = new String[st.countTokens()];
			int j=0;
			while (st.hasMoreTokens())
			{
				ret.hint[j]= st.nextToken().trim();
				j++;
			}
		}
		
		//Procesamos todos los texto
		items = root.getElementsByTagName(textTag);
		// ret.text is reassigned for each text element, so when there are several, only the lines
		// of the last one are kept.
		for (int i = 0; i < items.getLength(); i++)
		{
			//En la lista de nodos, cada una de las frases
			Node n = items.item(i);
			//Cargamos esta frase
			String texto = n.getTextContent();
			texto = texto.trim();
			StringTokenizer st = new StringTokenizer(texto, "\r\n");
			ret.text = new String[st.countTokens()];
			int j=0;
			while (st.hasMoreTokens())
			{
				ret.text[j]= st.nextToken().trim();
				j++;
			}
							
			
		}
		items = root.getElementsByTagName("next_mission");
		// One entry per next_mission element, with its text content stored untrimmed.
		ret.nextMission = new String[items.getLength()];
		for (int i=0; i<items.getLength();i++)
		{
			ret.nextMission[i]=items.item(i).getTextContent();
		}
		//Vamos a por los targets
		items = root.getElementsByTagName("target");
		// One slot per target element. A type value matching none of the three branches leaves its
		// slot null.
		ret.targets = new Target[items.getLength()];
		for (int i = 0; i < items.getLength(); i++)
		{
			Node t = items.item(i);
			//Checkeamos de que tipo es
			String target_type = t.getAttributes().getNamedItem(TARGET_TYPE).getTextContent();
			if (TALK2CHAR.equals(target_type))
			{
				TargetTalk2Character aux = new TargetTalk2Character();
				// getChildNodes includes text and whitespace nodes; the name test keeps only
				// matching elements, and if several match, the last one's values win.
				NodeList l = t.getChildNodes();
				for (int j = 0; j < l.getLength(); j++) 
				{
					if (CHARACTER.equals(l.item(j).getNodeName()))
					{
						aux.characterId = l.item(j).getAttributes().getNamedItem(ID).getTextContent();
						aux.mapName = l.item(j).getAttributes().getNamedItem(WORLD).getTextContent();
					}
				}
				ret.targets[i]=aux;
			}
			if (KILL.equals(target_type))
			{
				TargetKillCharacter aux = new TargetKillCharacter();
				NodeList l = t.getChildNodes();
				for (int j = 0; j < l.getLength(); j++) {
					// A kill target reads its character id and world from a child element named
					// map, not character.
					if (MAP.equals(l.item(j).getNodeName()))
					{
						aux.characterId = l.item(j).getAttributes().getNamedItem(ID).getTextContent();
						aux.mapName = l.item(j).getAttributes().getNamedItem(WORLD).getTextContent();
					}
					if (CUTSCENE.equals(l.item(j).getNodeName()))
					{
						aux.cutscene = l.item(j).getTextContent();
						Log.i("MissionParser","Cargamos mision de matar con cutscene "+aux.cutscene);
					}
				}
				ret.targets[i]=aux;
			}
			if (GO2PLACE.equals(target_type))
			{
				TargetGo2Place aux = new TargetGo2Place();
				NodeList l = t.getChildNodes();
				for (int j = 0; j < l.getLength(); j++) {
					if (MAP.equals(l.item(j).getNodeName()))
					{
						// All six bounds and the world attribute are required: a missing attribute
						// throws a NullPointerException and a non-integer value throws a
						// NumberFormatException.
						aux.min_mapx = Integer.parseInt(l.item(j).getAttributes().getNamedItem(MIN_MAPX).getTextContent());
						aux.min_mapy = Integer.parseInt(l.item(j).getAttributes().getNamedItem(MIN_MAPY).getTextContent());
						aux.min_mapz = Integer.parseInt(l.item(j).getAttributes().getNamedItem(MIN_MAPZ).getTextContent());
						aux.max_mapx = Integer.parseInt(l.item(j).getAttributes().getNamedItem(MAX_MAPX).getTextContent());
						aux.max_mapy = Integer.parseInt(l.item(j).getAttributes().getNamedItem(MAX_MAPY).getTextContent());
						aux.max_mapz = Integer.parseInt(l.item(j).getAttributes().getNamedItem(MAX_MAPZ).getTextContent());
						aux.world = l.item(j).getAttributes().getNamedItem(WORLD).getTextContent();
					}
					if (CONVERSATION.equals(l.item(j).getNodeName()))
					{
						// Conversation and cutscene take the element's raw text content, without
						// trimming.
						aux.conversation = l.item(j).getTextContent();
					}
					if (CUTSCENE.equals(l.item(j).getNodeName()))
					{
						aux.cutscene = l.item(j).getTextContent();
					}
				}
				ret.targets[i]=aux;
			}
		}
		return ret;
	}
}
