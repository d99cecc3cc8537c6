/*
 * Integer codes 0, 1 and 2 naming the start, play and menu screen states.
 */
package es.meltelin.rpgframework.logic;

public class GameStatusEnum {
	public static int START_SCREEN_STATUS=0;
	public static int PLAY_SCREEN_STATUS=1;
	public static int MENU_SCREEN_STATUS=2;
}
