/*
 * Checks that installing and removing skills flips their labels between "Установить" and
 * "Установлено", with one "Удалить" shown per installed skill.
 */
package app.astra.ui.skills;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import app.astra.AstraTestBase;

import org.junit.Test;

public class SkillsFragmentTest extends AstraTestBase {

    @Test
    public void installAndRemoveFlipASkillsState() {
        launch();
        tap("Библиотека навыков");
        assertEquals(3, withText("Установлено").size());
        tap("Установить");
        assertEquals(4, withText("Установлено").size());
        assertEquals(4, withText("Удалить").size());
        ((Button) withText("Удалить").get(0)).performClick();
        // Removing the first installed skill brings the counts back to three of each label.
        assertEquals(3, withText("Установлено").size());
        assertEquals(3, withText("Установить").size());
    }
}
