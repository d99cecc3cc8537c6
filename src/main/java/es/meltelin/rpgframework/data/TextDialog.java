/*
 * Dialog data: faces, groups of lines, actions, an optional yes/no question with its actions, and
 * a mission to start.
 */
package es.meltelin.rpgframework.data;

public class TextDialog {

	public String[] faces;
	public String[][] frases;
	public Action[] actions;
	public String[] question;
	public Action[] yesAction;
	public Action[] noAction;
	public String startMission;
	public String question_type;
}
