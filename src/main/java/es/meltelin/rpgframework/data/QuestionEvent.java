/*
 * Cutscene question with text and actions for a yes or a no answer.
 */
package es.meltelin.rpgframework.data;

public class QuestionEvent extends CutsceneEvent{

	public String[] text;
	public Action[] yesAnswer;
	public Action[] noAnswer;
	public String questionType;
}
