/*
 * Maps key characters to Buttons so a screen can enable or disable them all at once and show one
 * key as pressed. Adding a character that is already present replaces its button.
 */
package com.bravoto.sdk.lynxed.dtmf.wpam_recognizer;

import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

public class NumericKeyboard {

    private Map<Character, Button> buttons;

    public NumericKeyboard() {
        buttons = new HashMap<Character, Button>();
    }

    public void add(char value, Button button) {
        buttons.put(value, button);
    }

    public void setEnabled(boolean enabled) {
        for (Map.Entry<Character, Button> entry : buttons.entrySet()) {
            entry.getValue().setEnabled(enabled);
        }
    }

    /**
     * Presses only the matching button and releases every other one. A null value matches nothing,
     * so all buttons are released.
     */
    public void setActive(Character value) {
        for (Map.Entry<Character, Button> entry : buttons.entrySet()) {
            if (entry.getKey().equals(value)) {
                entry.getValue().setPressed(true);
            } else {
                entry.getValue().setPressed(false);
            }
        }
    }
}
