/*
 * Declares the operations a battle screen must offer: saving, ending or exiting the game,
 * centering or panning the view, showing text or questions, and opening container or crafting
 * screens.
 */
package es.meltelin.rpgframework.view;

import es.meltelin.rpgframework.data.GameCharacter;

public interface BattlePicture {
    void saveGame();

    void centerInCharacter(GameCharacter character);

    void centerInTile(float x, float y, float z);

    boolean travelling(float x, float y, float z);

    void showText(String[] strings);

    void showQuestion(String[] question);

    void hideQuestion();

    void endGame();

    void exitGame(boolean save);

    void showManageContainer();

    void showCrafting();
}
