/*
 * Mission data: id, text, targets, hints and the ids of follow-on missions.
 */
package es.meltelin.rpgframework.data;

public class Mission {

	public String id;
	public String[] text;
	public Target[] targets;
	public String[] hint;
	public String[] nextMission;

	/**
	 * True when every target is completed; a null or empty target array counts as complete.
	 */
	public boolean isCompleted() {
		if (targets != null) {
			for (int i = 0; i < targets.length; i++) {
				if (!targets[i].completed)
					return false;
			}
		}
		return true;
	}
}
