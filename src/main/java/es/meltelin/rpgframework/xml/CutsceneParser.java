/*
 * Turns a cutscene XML document into a Cutscene whose events list holds one event object per
 * recognised child element of each event element, in document order. Every child of an event
 * element is matched by name against a fixed set of tags; unknown names and whitespace text nodes
 * add nothing. Attribute values are copied as strings or parsed as integers, and question elements
 * also gather their text in the configured language and the actions for each answer. Any required
 * attribute that is missing or not an integer makes the whole parse throw, so no partial cutscene
 * is returned.
 */
package es.meltelin.rpgframework.xml;

import es.meltelin.rpgframework.data.Action;
import es.meltelin.rpgframework.data.CenterInCharacterEvent;
import es.meltelin.rpgframework.data.CenterInTileEvent;
import es.meltelin.rpgframework.data.ChangeCharacterEvent;
import es.meltelin.rpgframework.data.CloseDoorEvent;
import es.meltelin.rpgframework.data.ConversationEvent;
import es.meltelin.rpgframework.data.CreateCharacterEvent;
import es.meltelin.rpgframework.data.CreateDoorEvent;
import es.meltelin.rpgframework.data.CreateEnemyEvent;
import es.meltelin.rpgframework.data.CreateItemEvent;
import es.meltelin.rpgframework.data.CreateMissionEvent;
import es.meltelin.rpgframework.data.Cutscene;
import es.meltelin.rpgframework.data.EndGameEvent;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.data.LookCharacterEvent;
import es.meltelin.rpgframework.data.MoveCharacterEvent;
import es.meltelin.rpgframework.data.OpenDoorEvent;
import es.meltelin.rpgframework.data.QuestionEvent;
import es.meltelin.rpgframework.data.RemoveCharacterEvent;
import es.meltelin.rpgframework.data.TeleportCharacterEvent;
import es.meltelin.rpgframework.data.TravelEvent;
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

public class CutsceneParser {

	
	public static Cutscene parse(InputStream is) throws Exception
	{
		Cutscene ret = new Cutscene();
		
		// External entity expansion is turned off where the parser allows it; unsupported features
		// are ignored and the defaults are kept.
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
		// Event elements are found at any depth; only their direct children are then checked, so
		// several children in one event element become several events in order.
		NodeList items = root.getElementsByTagName("event");
		for (int i=0;i<items.getLength();i++)
		{
			NodeList l = items.item(i).getChildNodes();
			for (int li=0;li<l.getLength();li++)
			{
				Node item = l.item(li);

				// The tag names are all distinct, so at most one of these blocks runs for a given
				// node and the chain acts as a switch.
				if ("conversation".equals(item.getNodeName()))
				{
					ConversationEvent ev = new ConversationEvent();
					ev.conversationId = item.getTextContent();
					ret.events.add(ev);
				}
				
				if ("createMission".equals(item.getNodeName()))
				{
					CreateMissionEvent ev = new CreateMissionEvent();
					ev.missionId = item.getTextContent();
					ret.events.add(ev);
				}
				
				if ("question".equals(item.getNodeName()))
				{
					QuestionEvent ev  = new QuestionEvent();
					// The type attribute is required: without it getNamedItem returns null and the
					// parse fails.
					ev.questionType = item.getAttributes().getNamedItem("type").getTextContent();
					NodeList nl = item.getChildNodes();
					for (int nli=0;nli<nl.getLength();nli++)
					{
						Node item2 = nl.item(nli);
						// The name test comes first so the language attribute is only read on
						// textQuestion elements; text nodes have no attributes. If no textQuestion
						// matches the language, ev.text is left unset, and a later match replaces
						// an earlier one.
						if ("textQuestion".equals(item2.getNodeName()) && GameConfiguration.language.equals(item2.getAttributes().getNamedItem("language").getTextContent()))
						{
							String texto = item2.getTextContent();
							texto = texto.trim();
							// The text is split on CR and LF characters and each line trimmed;
							// StringTokenizer skips empty runs, so "Open it?\n\n  Sure " yields
							// two lines, "Open it?" and "Sure".
							StringTokenizer st = new StringTokenizer(texto,"\r\n");
							ev.text = new String[st.countTokens()];								
							int k=0;
							while (st.hasMoreTokens())
							{
								ev.text[k]=st.nextToken().trim();
								k++;
							}
						}
						
						if ("yes".equals(item2.getNodeName()))
						{
							Log.d("CutsceneParser", "Cargamos accion");
							// Action elements are collected at any depth inside the yes element;
							// each needs both the type and data attributes.
							NodeList list3 = ((Element)item2).getElementsByTagName(actionQuestionTag);
							ev.yesAnswer = new Action[list3.getLength()];
							for (int y=0;y<list3.getLength();y++)
							{
								Node n3 = list3.item(y);
								ev.yesAnswer[y] = new Action();
								ev.yesAnswer[y].type = n3.getAttributes().getNamedItem(typeAttr).getTextContent();
								ev.yesAnswer[y].data = n3.getAttributes().getNamedItem(dataAttr).getTextContent();
							}
						}
						if ("no".equals(item2.getNodeName()))
						{
							Log.d("CutsceneParser", "Cargamos accion");
							// Same layout as the yes branch, filling noAnswer; an answer element
							// with no actions gives an empty array.
							NodeList list3 = ((Element) item2).getElementsByTagName(actionQuestionTag);
							ev.noAnswer = new Action[list3.getLength()];
							for (int y = 0; y < list3.getLength(); y++) {
								Node n3 = list3.item(y);
								ev.noAnswer[y] = new Action();
								ev.noAnswer[y].type = n3.getAttributes()
										.getNamedItem(typeAttr)
										.getTextContent();
								ev.noAnswer[y].data = n3.getAttributes()
										.getNamedItem(dataAttr)
										.getTextContent();
							}
						}
						
					}
					// The question is added after all its children are read, so it keeps its place
					// among the other events.
					ret.events.add(ev);
				}
				
				if ("centerInTile".equals(item.getNodeName()))
				{
					CenterInTileEvent ev = new CenterInTileEvent();
					// x, y, px, py and pz must all be present integer attributes; any other text
					// makes parseInt throw.
					ev.x = Integer.parseInt(item.getAttributes().getNamedItem("x").getTextContent());
					ev.y = Integer.parseInt(item.getAttributes().getNamedItem("y").getTextContent());
					ev.px = Integer.parseInt(item.getAttributes().getNamedItem("px").getTextContent());
					ev.py = Integer.parseInt(item.getAttributes().getNamedItem("py").getTextContent());
					ev.pz = Integer.parseInt(item.getAttributes().getNamedItem("pz").getTextContent());
					ret.events.add(ev);
				}
				
				if ("createDoor".equals(item.getNodeName()))
				{
					CreateDoorEvent ev = new CreateDoorEvent();
					// Door events read tile coordinates x, y and z only; the create, open and
					// close variants share the same attribute layout.
					ev.x = Integer.parseInt(item.getAttributes().getNamedItem("x").getTextContent());
					ev.y = Integer.parseInt(item.getAttributes().getNamedItem("y").getTextContent());
					ev.z = Integer.parseInt(item.getAttributes().getNamedItem("z").getTextContent());
					ret.events.add(ev);
				}
				
				if ("openDoor".equals(item.getNodeName()))
				{
					OpenDoorEvent ev = new OpenDoorEvent();
					ev.x = Integer.parseInt(item.getAttributes().getNamedItem("x").getTextContent());
					ev.y = Integer.parseInt(item.getAttributes().getNamedItem("y").getTextContent());
					ev.z = Integer.parseInt(item.getAttributes().getNamedItem("z").getTextContent());
					ret.events.add(ev);
				}
				
				if ("closeDoor".equals(item.getNodeName()))
				{
					CloseDoorEvent ev = new CloseDoorEvent();
					ev.x = Integer.parseInt(item.getAttributes().getNamedItem("x").getTextContent());
					ev.y = Integer.parseInt(item.getAttributes().getNamedItem("y").getTextContent());
					ev.z = Integer.parseInt(item.getAttributes().getNamedItem("z").getTextContent());
					ret.events.add(ev);
				}
				
				if ("centerInCharacter".equals(item.getNodeName()))
				{
					CenterInCharacterEvent ev = new CenterInCharacterEvent();
					ev.id = item.getAttributes().getNamedItem("id").getTextContent();
					ret.events.add(ev);
				}
				
				if ("lookCharacter".equals(item.getNodeName()))
				{
					LookCharacterEvent ev = new LookCharacterEvent();
					ev.id = item.getAttributes().getNamedItem("id").getTextContent();
					// look is parsed as an integer, so a non-numeric value aborts the parse.
					ev.look = Integer.parseInt(item.getAttributes().getNamedItem("look").getTextContent());
					ret.events.add(ev);
				}
				
				if ("endGame".equals(item.getNodeName()))
				{
					// endGame carries no data; its presence alone adds the event.
					EndGameEvent ev = new EndGameEvent();
					ret.events.add(ev);
				}
				
				if ("travel".equals(item.getNodeName()))
				{
					TravelEvent ev = new TravelEvent();
					// Travel reads the destination map name plus the tox, toy, toz, topx, topy and
					// topz attributes into x, y, z, px, py and pz.
					ev.map = item.getAttributes().getNamedItem("map").getTextContent();
					ev.x = Integer.parseInt(item.getAttributes().getNamedItem("tox").getTextContent());
					ev.y = Integer.parseInt(item.getAttributes().getNamedItem("toy").getTextContent());
					ev.z = Integer.parseInt(item.getAttributes().getNamedItem("toz").getTextContent());
					ev.px = Integer.parseInt(item.getAttributes().getNamedItem("topx").getTextContent());
					ev.py = Integer.parseInt(item.getAttributes().getNamedItem("topy").getTextContent());
					ev.pz = Integer.parseInt(item.getAttributes().getNamedItem("topz").getTextContent());
					ret.events.add(ev);
				}
				
				if ("changeCharacter".equals(item.getNodeName()))
				{
					ChangeCharacterEvent ev = new ChangeCharacterEvent();
					ev.id = item.getAttributes().getNamedItem("id").getTextContent();
					ev.resource = item.getAttributes().getNamedItem("resource").getTextContent();
					ret.events.add(ev);
				}
				
				if ("moveCharacter".equals(item.getNodeName()))
				{
					MoveCharacterEvent ev = new MoveCharacterEvent();
					ev.id = item.getAttributes().getNamedItem("id").getTextContent();
					// follow is true only when the attribute text is exactly "true"; any other
					// value gives false, and a missing attribute throws.
					ev.follow = "true".equals(item.getAttributes().getNamedItem("follow").getTextContent());
					// Movement targets come from the tox, toy, topx, topy and topz attributes; no
					// toz attribute is read here.
					ev.x = Integer.parseInt(item.getAttributes().getNamedItem("tox").getTextContent());
					ev.y = Integer.parseInt(item.getAttributes().getNamedItem("toy").getTextContent());
					ev.px = Integer.parseInt(item.getAttributes().getNamedItem("topx").getTextContent());
					ev.py = Integer.parseInt(item.getAttributes().getNamedItem("topy").getTextContent());
					ev.pz = Integer.parseInt(item.getAttributes().getNamedItem("topz").getTextContent());
					ret.events.add(ev);
				}
				
				if ("teleportCharacter".equals(item.getNodeName()))
				{
					TeleportCharacterEvent ev = new TeleportCharacterEvent();
					ev.id = item.getAttributes().getNamedItem("id").getTextContent();
					ev.x = Integer.parseInt(item.getAttributes().getNamedItem("tox").getTextContent());
					ev.y = Integer.parseInt(item.getAttributes().getNamedItem("toy").getTextContent());
					ev.px = Integer.parseInt(item.getAttributes().getNamedItem("topx").getTextContent());
					ev.py = Integer.parseInt(item.getAttributes().getNamedItem("topy").getTextContent());
					ev.pz = Integer.parseInt(item.getAttributes().getNamedItem("topz").getTextContent());
					ret.events.add(ev);
				}
				
				// l.item(li) is the same node as item, so these checks behave like the ones above.
				if ("removeCharacter".equals(l.item(li).getNodeName()))
				{
					RemoveCharacterEvent ev = new RemoveCharacterEvent();
					ev.id = item.getAttributes().getNamedItem("id").getTextContent();
					ret.events.add(ev);
				}
				
				if ("createCharacter".equals(l.item(li).getNodeName()))
				{
					CreateCharacterEvent ev = new CreateCharacterEvent();
					// Character creation needs id, file and integer x, y and z attributes.
					ev.id = item.getAttributes().getNamedItem("id").getTextContent();
					ev.file = item.getAttributes().getNamedItem("file").getTextContent();
					ev.x = Integer.parseInt(item.getAttributes().getNamedItem("x").getTextContent());
					ev.y = Integer.parseInt(item.getAttributes().getNamedItem("y").getTextContent());
					ev.z = Integer.parseInt(item.getAttributes().getNamedItem("z").getTextContent());
					ret.events.add(ev);
				}
				
				if ("createEnemy".equals(l.item(li).getNodeName()))
				{
					CreateEnemyEvent ev = new CreateEnemyEvent();
					ev.id = item.getAttributes().getNamedItem("id").getTextContent();
					ev.file = item.getAttributes().getNamedItem("file").getTextContent();
					// Enemies additionally need an integer look attribute along with id, file and
					// position.
					ev.look = Integer.parseInt(item.getAttributes().getNamedItem("look").getTextContent());
					ev.x = Integer.parseInt(item.getAttributes().getNamedItem("x").getTextContent());
					ev.y = Integer.parseInt(item.getAttributes().getNamedItem("y").getTextContent());
					ev.z = Integer.parseInt(item.getAttributes().getNamedItem("z").getTextContent());
					ret.events.add(ev);
				}
				
				if ("createItem".equals(l.item(li).getNodeName()))
				{
					CreateItemEvent ev = new CreateItemEvent();
					// Items are created from a file at an x, y, z position and carry no id.
					ev.file = item.getAttributes().getNamedItem("file").getTextContent();
					ev.x = Integer.parseInt(item.getAttributes().getNamedItem("x").getTextContent());
					ev.y = Integer.parseInt(item.getAttributes().getNamedItem("y").getTextContent());
					ev.z = Integer.parseInt(item.getAttributes().getNamedItem("z").getTextContent());
					ret.events.add(ev);
				}
			}
		}
		
		return ret;
	}

	
	 /**
	  * Tag and attribute names for the actions inside a question's answers; the type and data
	  * attributes become the fields of each Action.
	  */
	 public static final String actionQuestionTag = "actionQuestion";
	 public static final String typeAttr = "type";
	 public static final String yesTag = "yes";
	 public static final String noTag = "no";
	 public static final String dataAttr = "data";
	 
}
