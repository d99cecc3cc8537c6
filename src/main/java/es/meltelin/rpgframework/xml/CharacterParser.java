/*
 * Builds a game character from an XML definition using the standard DOM parser, or reloads the
 * animations and attack stats of an existing one. parse reads the first name, resource, face, ia,
 * id, drops, images and stats elements it finds, while parseAnimations reads only face, images and
 * part of stats. For each known direction child of images, a new animation is created and given
 * every frame's text and integer center. GameConfiguration.OPEN_GL_ENABLED picks the GL or bitmap
 * variant of both the character and its animations. While frames are added,
 * Texture.APPLY_LINEAR_FILTER is forced to true and restored in a finally block, and
 * TextureContainer.endLoading is called after all frames are in.
 */
package es.meltelin.rpgframework.xml;

import es.meltelin.opengl.framework.gl.Texture;
import es.meltelin.rpgframework.data.AnimationBitmap;
import es.meltelin.rpgframework.data.AnimationGL;
import es.meltelin.rpgframework.data.GameCharacter;
import es.meltelin.rpgframework.data.GameCharacterBitmap;
import es.meltelin.rpgframework.data.GameCharacterGL;
import es.meltelin.rpgframework.data.GameConfiguration;
import es.meltelin.rpgframework.log.Log;
import es.meltelin.rpgframework.view.TextureContainer;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and no fields; the one shared value it touches is the global texture
 * filter flag, which each method saves and restores itself.
 */
public class CharacterParser {
	/**
	 * Returns a new character filled from the XML in is, with fileName stored as given. Missing
	 * elements leave the new object's fields at their initial values, except inside stats. Once a
	 * stats element exists, maxMovement, maxHealth, attack, attackDistance, attackMovement and
	 * vision must all be found under it, since item(0) on an empty list yields null and the
	 * following getTextContent call throws. Any parse or number error leaves the method by
	 * exception, and no character is returned.
	 */
	public static GameCharacter parse(InputStream is,String fileName) throws Exception{		
		// Called both before reading and again after every frame has been added, so all frames
		// added by this method fall between the two calls.
		TextureContainer.endLoading();
		Log.d("Character", "Cargando personaje");
		// The global filter flag is saved here and restored when the method ends, also when it
		// throws. Every frame added in between is loaded with linear filtering forced on.
		boolean linear = Texture.APPLY_LINEAR_FILTER;
		Texture.APPLY_LINEAR_FILTER = true;
		try {
		GameCharacter ret;
		// The same flag is checked again for every animation below, so a GL character only
		// receives AnimationGL instances and a bitmap character only AnimationBitmap ones, as long
		// as the flag does not change mid-parse.
		if (GameConfiguration.OPEN_GL_ENABLED){
			ret = new GameCharacterGL();
		}else{
			ret = new GameCharacterBitmap();
		}
		// Stored before any XML is read; the object is only returned on success, so a failure
		// discards it along with this name.
		ret.fileName=fileName;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();		
		// The whole stream is read into a DOM tree before any field is set; malformed XML throws
		// here, and the finally block still restores the filter flag.
		Document doc = builder.parse(is);
		Element root = doc.getDocumentElement();
		
		// getElementsByTagName matches descendants at any depth in document order, and only the
		// first match is used. With <images><name>a</name></images><name>b</name>, the name would
		// be a, because the nested one comes first. The same holds for resource, face, ia and id
		// below, and an empty element gives an empty string rather than leaving the field unset.
		NodeList items = root.getElementsByTagName("name");
		if (items.getLength()>0){
			Node name = items.item(0);
			ret.name = name.getTextContent();
		}
		
		items = root.getElementsByTagName("resource");
		if (items.getLength()>0){
			Node resource = items.item(0);
			ret.resource = resource.getTextContent();
		}
		items = root.getElementsByTagName("face");
		if (items.getLength()>0){
			Node resource = items.item(0);
			ret.face = resource.getTextContent();
		}
		items = root.getElementsByTagName("ia");
		if (items.getLength()>0){
			Node resource = items.item(0);
			ret.ia = resource.getTextContent();
		}
		items = root.getElementsByTagName("id");
		if (items.getLength()>0){
			Node resource = items.item(0);
			ret.id = resource.getTextContent();
		}
		
		//Objetos que dropea al morir:
		items = root.getElementsByTagName("drops");
		// Both children of drops are optional. maxAmount goes through Integer.parseInt, which does
		// not trim, so <maxAmount>3</maxAmount> gives 3, but text with surrounding spaces or line
		// breaks throws NumberFormatException.
		if (items.getLength()>0){
			Node resource = items.item(0);
			//Nombre del objeto:
			NodeList items2 = ((Element)resource).getElementsByTagName("item");
			if (items2.getLength()>0){
				ret.dropItem = items2.item(0).getTextContent();
			}
			//Cantidad máxima:
			items2 = ((Element)resource).getElementsByTagName("maxAmount");
			if (items2.getLength()>0){
				ret.dropItemMaxAmount = Integer.parseInt(items2.item(0).getTextContent());
			}
		}
		

		//IMAGENES
		items = root.getElementsByTagName("images");
		if (items.getLength()>0){
			Node images= items.item(0);
			// Only direct children of images are visited, unlike the tag searches elsewhere.
			// Whitespace between elements arrives as text nodes named #text, and those, like any
			// unknown name, match none of the branches below and are skipped. Names are compared
			// exactly and case-sensitively.
			NodeList imagenes = images.getChildNodes();
			for (int i=0;i<imagenes.getLength();i++){
				Node item=imagenes.item(i);
				// Each direction branch first installs a fresh animation and then adds frames
				// through the getter, so the setter must run first. If the same direction element
				// appears twice, the later one replaces the earlier animation with all its frames;
				// with no frame children, the direction still gets an empty animation. The
				// branches are separate ifs, but since the names differ, at most one runs per
				// node.
				if ("up".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageUp(new AnimationGL());
					}else{
						ret.setImageUp(new AnimationBitmap());
					}
					// Frames are found at any depth under the direction element, in document
					// order, which is also the order in which they are added to the animation.
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						// Every frame needs a center attribute holding a plain integer:
						// getNamedItem returns null when it is absent, and the call on it then
						// throws. For <frame center="16">hero_up_1</frame>, the frame is added
						// with hero_up_1 and center 16.
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageUp().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				// Hit variants follow the same pattern through their own setter and getter pair;
				// nothing here requires a direction and its hit animation to both be present.
				if ("up_hit".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageUpHit(new AnimationGL());
					}else{
						ret.setImageUpHit(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageUpHit().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("up_left".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageUpLeft(new AnimationGL());
					}else{
						ret.setImageUpLeft(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageUpLeft().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("up_left_hit".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageUpLeftHit(new AnimationGL());
					}else{
						ret.setImageUpLeftHit(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageUpLeftHit().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("left".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageLeft(new AnimationGL());
					}else{
						ret.setImageLeft(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageLeft().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("left_hit".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageLeftHit(new AnimationGL());
					}else{
						ret.setImageLeftHit(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageLeftHit().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("down_left".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageDownLeft(new AnimationGL());
					}else{
						ret.setImageDownLeft(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageDownLeft().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("down_left_hit".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageDownLeftHit(new AnimationGL());
					}else{
						ret.setImageDownLeftHit(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageDownLeftHit().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("down".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageDown(new AnimationGL());
					}else{
						ret.setImageDown(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageDown().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("down_hit".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageDownHit(new AnimationGL());
					}else{
						ret.setImageDownHit(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageDownHit().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("down_right".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageDownRight(new AnimationGL());
					}else{
						ret.setImageDownRight(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageDownRight().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				
				if ("down_right_hit".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageDownRightHit(new AnimationGL());
					}else{
						ret.setImageDownRightHit(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageDownRightHit().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("right".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageRight(new AnimationGL());
					}else{
						ret.setImageRight(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageRight().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				
				if ("right_hit".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageRightHit(new AnimationGL());
					}else{
						ret.setImageRightHit(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageRightHit().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				
				if ("up_right".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageUpRight(new AnimationGL());
					}else{
						ret.setImageUpRight(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageUpRight().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				
				if ("up_right_hit".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageUpRightHit(new AnimationGL());
					}else{
						ret.setImageUpRightHit(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageUpRightHit().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
			}
		}
		
		//STATS
		items = root.getElementsByTagName("stats");
		// maxMovement and maxHealth use Float.parseFloat, which tolerates surrounding whitespace;
		// the four integer values use Integer.parseInt, which does not. Current movement and
		// health are copied from their maxima right after being set, so a new character starts
		// full: maxHealth 120.5 gives health 120.5.
		if (items.getLength()>0){
			NodeList maxMovement = ((Element) items.item(0)).getElementsByTagName("maxMovement");
			ret.setMaxMovement(Float.parseFloat(maxMovement.item(0).getTextContent()));
			ret.movement=ret.getMaxMovement();
			NodeList maxHealth = ((Element) items.item(0)).getElementsByTagName("maxHealth");
			ret.setMaxHealth(Float.parseFloat(maxHealth.item(0).getTextContent())); 
			ret.health=ret.getMaxHealth();
			NodeList attack = ((Element) items.item(0)).getElementsByTagName("attack");
			ret.attack=Integer.parseInt(attack.item(0).getTextContent());
			NodeList attackDistance = ((Element) items.item(0)).getElementsByTagName("attackDistance");
			ret.attackDistance=Integer.parseInt(attackDistance.item(0).getTextContent());
			NodeList attackMovement = ((Element) items.item(0)).getElementsByTagName("attackMovement");
			ret.attackMovement=Integer.parseInt(attackMovement.item(0).getTextContent());
			// vision is read the same way in one chained expression and fills visionDepth; it is
			// required whenever stats exists.
			ret.visionDepth =Integer.parseInt(((Element) items.item(0)).getElementsByTagName("vision").item(0).getTextContent());;
		}

		// This second call comes after every frame of every direction has been added and before
		// the flag is restored in finally.
		TextureContainer.endLoading();
		
		return ret;
		} finally {
			// The filter flag goes back to the caller's value so later texture loads are
			// unaffected, also when parsing throws.
			Texture.APPLY_LINEAR_FILTER = linear;
		}
	}
	
	/**
	 * Updates an existing character in place rather than creating one: only fileName, face, the
	 * direction animations found in the XML and the three attack values change. Directions missing
	 * from the new file keep their current animations, and name, resource, ia, id, drops,
	 * movement, health, their maxima and visionDepth are not read. Because fields are assigned as
	 * parsing proceeds, an exception partway through leaves ret with a mix of old and new values.
	 */
	public static void parseAnimations(InputStream is,GameCharacter ret,String fileName) throws Exception{
		Log.d("Character", "Cambiando personaje");
		boolean linear = Texture.APPLY_LINEAR_FILTER;
		// fileName is assigned before the try block, so it holds the new name even when parsing
		// below throws.
		ret.fileName=fileName;
		Texture.APPLY_LINEAR_FILTER = true;
		try {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();		
		Document doc = builder.parse(is);
		Element root = doc.getDocumentElement();
		
		// Only the first face element anywhere in the document is used; without one, the current
		// face stays.
		NodeList items = root.getElementsByTagName("face");
		if (items.getLength()>0){
			Node resource = items.item(0);
			ret.face = resource.getTextContent();
		}
		
		//IMAGENES
		items = root.getElementsByTagName("images");
		if (items.getLength()>0){
			Node images= items.item(0);
			NodeList imagenes = images.getChildNodes();
			// Same dispatch as in parse: direct children of images only, exact names, and each
			// matching direction replaces the character's existing animation for that direction
			// with a new one, even when it has no frames.
			for (int i=0;i<imagenes.getLength();i++){
				Node item=imagenes.item(i);
				if ("up".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageUp(new AnimationGL());
					}else{
						ret.setImageUp(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						// As in parse, every frame needs an integer center attribute or the call
						// throws, and by then the direction's old animation has already been
						// replaced.
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageUp().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("up_hit".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageUpHit(new AnimationGL());
					}else{
						ret.setImageUpHit(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageUpHit().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("up_left".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageUpLeft(new AnimationGL());
					}else{
						ret.setImageUpLeft(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageUpLeft().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("up_left_hit".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageUpLeftHit(new AnimationGL());
					}else{
						ret.setImageUpLeftHit(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageUpLeftHit().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("left".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageLeft(new AnimationGL());
					}else{
						ret.setImageLeft(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageLeft().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("left_hit".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageLeftHit(new AnimationGL());
					}else{
						ret.setImageLeftHit(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageLeftHit().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("down_left".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageDownLeft(new AnimationGL());
					}else{
						ret.setImageDownLeft(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageDownLeft().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("down_left_hit".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageDownLeftHit(new AnimationGL());
					}else{
						ret.setImageDownLeftHit(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageDownLeftHit().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("down".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageDown(new AnimationGL());
					}else{
						ret.setImageDown(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageDown().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("down_hit".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageDownHit(new AnimationGL());
					}else{
						ret.setImageDownHit(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageDownHit().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("down_right".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageDownRight(new AnimationGL());
					}else{
						ret.setImageDownRight(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageDownRight().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				
				if ("down_right_hit".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageDownRightHit(new AnimationGL());
					}else{
						ret.setImageDownRightHit(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageDownRightHit().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				if ("right".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageRight(new AnimationGL());
					}else{
						ret.setImageRight(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageRight().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				
				if ("right_hit".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageRightHit(new AnimationGL());
					}else{
						ret.setImageRightHit(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageRightHit().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				
				if ("up_right".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageUpRight(new AnimationGL());
					}else{
						ret.setImageUpRight(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageUpRight().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
				
				if ("up_right_hit".equals(item.getNodeName())){
					if (GameConfiguration.OPEN_GL_ENABLED){
						ret.setImageUpRightHit(new AnimationGL());
					}else{
						ret.setImageUpRightHit(new AnimationBitmap());
					}
					NodeList frames=((Element)item).getElementsByTagName("frame");
					for (int j=0;j<frames.getLength();j++){
						String center = frames.item(j).getAttributes().getNamedItem("center").getTextContent();
						ret.getImageUpRightHit().addFrame(frames.item(j).getTextContent(), Integer.parseInt(center));
					}
				}
			}
		}
		
		//STATS
		items = root.getElementsByTagName("stats");
		// Only attack, attackDistance and attackMovement are required and read here; maxMovement,
		// maxHealth and vision in the same file are ignored, so current movement and health are
		// left as they were.
		if (items.getLength()>0){
			NodeList attack = ((Element) items.item(0)).getElementsByTagName("attack");
			ret.attack=Integer.parseInt(attack.item(0).getTextContent());
			NodeList attackDistance = ((Element) items.item(0)).getElementsByTagName("attackDistance");
			ret.attackDistance=Integer.parseInt(attackDistance.item(0).getTextContent());
			NodeList attackMovement = ((Element) items.item(0)).getElementsByTagName("attackMovement");
			ret.attackMovement=Integer.parseInt(attackMovement.item(0).getTextContent());
		}

		// Unlike parse, endLoading is called only here, after the frames, and not before reading.
		TextureContainer.endLoading();
		} finally {
			// Restored in finally, so the caller's filter setting comes back even after a parse or
			// number error.
			Texture.APPLY_LINEAR_FILTER = linear;
		}
	}
}
