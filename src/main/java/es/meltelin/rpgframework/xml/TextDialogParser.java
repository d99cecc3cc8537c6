/*
 * Chooses one dialog from an XML file of dialog elements, based on the given lists of pending and
 * completed missions. parse visits every dialog element in document order. A dialog with
 * default="true" fills the fallback dialog; a dialog with no default attribute is tested with
 * checkConditions and, if it passes, is loaded as the result. A later passing dialog replaces an
 * earlier one, so the last passing dialog wins; if none passes, the fallback is returned, which
 * stays an empty TextDialog when no default dialog exists. checkConditions combines the optional
 * missionCompleted or missionPending attribute with an optional check class created by name, and
 * isInList looks missions up by id.
 */
package es.meltelin.rpgframework.xml;

import es.meltelin.rpgframework.data.Action;
import es.meltelin.rpgframework.data.CheckCondition;
import es.meltelin.rpgframework.data.DataList;
import es.meltelin.rpgframework.data.Mission;
import es.meltelin.rpgframework.data.TextDialog;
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

public class TextDialogParser {
	/**
	 * Element and attribute names read from the dialog XML.
	 */
	public static final String dialogTag="dialog";
	public static final String defaultAttr = "default";
	public static final String typeAttr = "type";
	public static final String dataAttr = "data";
	public static final String startMissionAttr="startMission";
	public static final String missionCompletedAttr = "missionCompleted";
	public static final String textTag = "text";
	public static final String faceAttr = "charFace";
	public static final String actionTag = "action";
	public static final String checkAttr = "check";
	public static final String missionPendingAttr = "missionPending";
	public static final String questionTag = "question";
	public static final String textQuestionTag = "textQuestion";
	public static final String yesTag = "yes";
	public static final String actionQuestionTag = "actionQuestion";
	public static final String noTag = "no";
	
	
	
	public static TextDialog parse(InputStream is,DataList<Mission> misiones,DataList<Mission> misionesCompletadas) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		//Sin entidades ni DTD externos
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			//El parser no admite estas opciones
		}
        DocumentBuilder builder = factory.newDocumentBuilder();
        
		Document doc = builder.parse(is);
		Element root = doc.getDocumentElement();
		// Stays null until a conditional dialog passes; at the end this decides whether the
		// default is returned.
		TextDialog ret=null;
		TextDialog defaultDialog = new TextDialog();
		NodeList listDialogs = root.getElementsByTagName(dialogTag);
		 // Dialog elements are collected from anywhere under the root, in document order.
		 for (int j=0;j<listDialogs.getLength();j++)
		 {
			 Node nd = listDialogs.item(j);
			 //Tenemos nuestro dialog
			 //Si tiene default no lo uso en principio
			if (nd.getAttributes().getNamedItem(defaultAttr) !=null)
			{
				if ("true".equals(nd.getAttributes().getNamedItem(defaultAttr).getTextContent()))
				{
					//Es el dialogo por defecto
					//No tiene ninguna condicion
					if (nd.getAttributes().getNamedItem(startMissionAttr)!=null)
					{
						defaultDialog.startMission=nd.getAttributes().getNamedItem(startMissionAttr).getTextContent();
					}
					// Searches descendants of this dialog. frases[i] holds the lines of the i-th
					// text element and faces[i] holds its charFace; each text element must have
					// charFace, or this throws.
					NodeList list = ((Element)nd).getElementsByTagName(textTag);
					String [][] frases = new String[list.getLength()][]; 
					String [] faces = new String[list.getLength()];
					for (int i = 0; i < list.getLength(); i++) {
						Node n = list.item(i);
						faces[i]=n.getAttributes().getNamedItem(faceAttr).getTextContent();
						String texto = n.getTextContent().trim();
						// Lines are split and trimmed the same way as in MissionParser: runs of
						// CR/LF characters separate lines and empty lines are dropped.
						StringTokenizer st = new StringTokenizer(texto, "\r\n");
						frases[i] = new String[st.countTokens()];
						int k=0; 
						while (st.hasMoreTokens())
						{
							frases[i][k]= st.nextToken().trim();
							k++;
						}
					}
					// Only elements named exactly "action" match, so actionQuestion elements
					// inside yes/no are not included here. Each action needs both type and data
					// attributes.
					list = ((Element)nd).getElementsByTagName(actionTag);
					Action [] actions = new Action[list.getLength()];
					for (int i=0;i<list.getLength();i++)
					{
						Log.d("TextDialogParser", "Cargamos accion");
						Node n = list.item(i);
						actions[i]=new Action();
						actions[i].type=n.getAttributes().getNamedItem(typeAttr).getTextContent();
						actions[i].data=n.getAttributes().getNamedItem(dataAttr).getTextContent();
					}
					defaultDialog.frases=frases;
					defaultDialog.faces=faces;
					defaultDialog.actions=actions;
					//Check for question
					list = ((Element)nd).getElementsByTagName( questionTag);
					// Only the first question element is used, and it must have a type attribute.
					if (list.getLength() > 0)
					{
						Node n = list.item(0); 
						defaultDialog.question_type=n.getAttributes().getNamedItem(typeAttr).getTextContent();
						// The question text is looked up inside the question element, and only its
						// first textQuestion is read.
						NodeList list2 = ((Element)n).getElementsByTagName( textQuestionTag);
						if (list2.getLength() > 0)
						{
							Node n2 = list2.item(0);
							String texto = n2.getTextContent(); 
							texto = texto.trim();
							StringTokenizer st = new StringTokenizer(texto, "\r\n");
							defaultDialog.question = new String[st.countTokens()];
							int k=0;
							while (st.hasMoreTokens())
							{
								defaultDialog.question[k]= st.nextToken().trim();
								k++;
							}
						}
						//Buscamos las acciones del tag YES
						list2 = ((Element)nd).getElementsByTagName(yesTag);
						if (list2.getLength() > 0)
						{
							Log.d("TextDialogParser", "Cargamos accion");
							Node n2 = list2.item(0);
							NodeList list3 = ((Element)n2).getElementsByTagName( actionQuestionTag);
							defaultDialog.yesAction = new Action[list3.getLength()];
							for (int y=0; y<list3.getLength();y++)
							{
								Node n3 = list3.item(y);
								defaultDialog.yesAction[y]=new Action();
								defaultDialog.yesAction[y].type=n3.getAttributes().getNamedItem(typeAttr).getTextContent();
								defaultDialog.yesAction[y].data=n3.getAttributes().getNamedItem(dataAttr).getTextContent();
							}
						}
						list2 = ((Element)nd).getElementsByTagName( noTag);
						if (list2.getLength() > 0)
						{
							Log.d("TextDialogParser", "Cargamos accion");
							Node n2 = list2.item(0);
							NodeList list3 = ((Element)n2).getElementsByTagName( actionQuestionTag);
							defaultDialog.noAction = new Action[list3.getLength()];
							for (int y=0; y<list3.getLength();y++)
							{
								Node n3 = list3.item(y);
								defaultDialog.noAction[y]=new Action();
								defaultDialog.noAction[y].type=n3.getAttributes().getNamedItem(typeAttr).getTextContent();
								defaultDialog.noAction[y].data=n3.getAttributes().getNamedItem(dataAttr).getTextContent();
							}
						}
					}
				}
			}
			else
			{
				//Hay condición. Si la cumplo uso el dialogo
				if (checkConditions(nd,misiones,misionesCompletadas))
				{
					//Si la cumplo usaré este
					ret = new TextDialog();
					if (nd.getAttributes().getNamedItem(startMissionAttr)!=null)
					{
						ret.startMission=nd.getAttributes().getNamedItem(startMissionAttr).getTextContent();
					}
					// Reads frases, faces, actions, question and yes/no actions exactly as the
					// default branch does.
					NodeList list = ((Element)nd).getElementsByTagName(textTag);
					String [][] frases = new String[list.getLength()][]; 
					String [] faces = new String[list.getLength()];
					for (int i = 0; i < list.getLength(); i++) {
						Node n = list.item(i);
						faces[i]=n.getAttributes().getNamedItem(faceAttr).getTextContent();
						String texto = n.getTextContent().trim();
						StringTokenizer st = new StringTokenizer(texto, "\r\n");
						frases[i] = new String[st.countTokens()];
						int k=0; 
						while (st.hasMoreTokens())
						{
							frases[i][k]= st.nextToken().trim();
							k++;
						}
					}
					list = ((Element)nd).getElementsByTagName( actionTag);
					Action [] actions = new Action[list.getLength()];
					for (int i=0;i<list.getLength();i++)
					{
						Log.d("TextDialogParser", "Cargamos accion");
						Node n = list.item(i);
						actions[i]=new Action();
						actions[i].type=n.getAttributes().getNamedItem(typeAttr).getTextContent();
						actions[i].data=n.getAttributes().getNamedItem(dataAttr).getTextContent();
					}
					ret.frases=frases;
					ret.faces=faces;
					ret.actions=actions;
					//Check for question
					list = ((Element)nd).getElementsByTagName( questionTag);
					if (list.getLength() > 0)
					{
						Node n = list.item(0); 
						ret.question_type=n.getAttributes().getNamedItem(typeAttr).getTextContent();
						NodeList list2 = ((Element)n).getElementsByTagName( textQuestionTag);
						if (list2.getLength() > 0)
						{
							String texto = list2.item(0).getTextContent(); 
							texto = texto.trim();
							StringTokenizer st = new StringTokenizer(texto, "\r\n");
							ret.question = new String[st.countTokens()];
							int k=0;
							while (st.hasMoreTokens())
							{
								ret.question[k]= st.nextToken().trim();
								k++;
							}
						}
						//Buscamos las acciones del tag YES
						list2 = ((Element)nd).getElementsByTagName( yesTag);
						if (list2.getLength() > 0)
						{
							Log.d("TextDialogParser", "Cargamos accion");
							Node n2 = list2.item(0);
							NodeList list3 = ((Element)n2).getElementsByTagName( actionQuestionTag);
							ret.yesAction = new Action[list3.getLength()];
							for (int y=0; y<list3.getLength();y++)
							{
								Node n3 = list3.item(y);
								ret.yesAction[y]=new Action();
								ret.yesAction[y].type=n3.getAttributes().getNamedItem(typeAttr).getTextContent();
								ret.yesAction[y].data=n3.getAttributes().getNamedItem(dataAttr).getTextContent();
							}
						}
						list2 = ((Element)nd).getElementsByTagName( noTag);
						if (list2.getLength() > 0)
						{
							Log.d("TextDialogParser", "Cargamos accion");
							Node n2 = list2.item(0);
							NodeList list3 = ((Element)n2).getElementsByTagName( actionQuestionTag);
							ret.noAction = new Action[list3.getLength()];
							for (int y=0; y<list3.getLength();y++)
							{
								Node n3 = list3.item(y);
								ret.noAction[y]=new Action();
								ret.noAction[y].type=n3.getAttributes().getNamedItem(typeAttr).getTextContent();
								ret.noAction[y].data=n3.getAttributes().getNamedItem(dataAttr).getTextContent();
							}
						}
					}
				}
			}
		 }
		// No conditional dialog passed, so the default is used; it may have no data if the file
		// had no default="true" dialog.
		if (ret==null)
			ret = defaultDialog;
		return ret;
	}
	/**
	 * Checkea si se cumplen las condiciones necesarioas para este dialogo
	 */
	private static boolean checkConditions(Node nd,
			DataList<Mission> misiones, DataList<Mission> misionesCompletadas) {
		//Cargamos la clase si la hay.
		CheckCondition check = null;
		// The check class is created by name through its no-argument constructor. If loading,
		// creating or casting fails, the error is logged and check stays null, which then counts
		// as no check.
		if (nd.getAttributes().getNamedItem(checkAttr)!=null)
		{
			String className = nd.getAttributes().getNamedItem(checkAttr).getTextContent();
			try {
				check = (CheckCondition) Class.forName(className).newInstance();
			} catch (Exception e) {
				Log.e("TextDialog", "No se encuentra la clase para condicion "+className);
			}
		}
		// missionCompleted takes precedence, so missionPending is ignored when both are present.
		// Example: missionPending="m1", no check, and a pending mission with id "m1" gives true.
		if (nd.getAttributes().getNamedItem(missionCompletedAttr)!=null)
		{
				//Comprobar si una mision esta completada
				String completed = nd.getAttributes().getNamedItem(missionCompletedAttr).getTextContent();
				if (isInList(misionesCompletadas, completed))
				{
					//Comprobamos la clase para asegurarnos de que se cumple si hay
					return check!=null?check.check():true;
				}
				else 
					return false;
		}
		else
		{
			//La misión puede estar pendiente
			if (nd.getAttributes().getNamedItem(missionPendingAttr)!=null)
			{
				// The dialog passes only if the mission is pending and the check, if any, returns
				// true. With neither mission attribute, the result is the check alone, or false
				// when there is no check, so an unconditioned non-default dialog is never chosen.
				String pending = nd.getAttributes().getNamedItem(missionPendingAttr).getTextContent();
				if (isInList(misiones, pending))
				{
					//Esta en la lista, comprueba clase
					return check!=null?check.check():true;
				}
				return false;
			}
			else
			{
				//No se incluye comprobar si una mision está completa, se pasa directamente al  check
				return check!=null?check.check():false;
			}
		}
	}
	/**
	 * Compara si en la lista de misiones esta pedida una que tenga el mismo texto
	 * @return true solo si está en la lista la misión especificada por el texto
	 */
	private static boolean isInList(DataList<Mission> misiones,
			String missionId) {
		// A null list counts as not containing the mission.
		if (misiones!=null)
		for (int i=0;i<misiones.size();i++)
		{
			// The id must match exactly, with case respected; the loop returns on the first match.
			if (misiones.get(i).id.equals(missionId))
			{
				return true;
			}
		}
		return false;
	}
}
