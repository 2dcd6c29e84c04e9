/*
 * Pairs each game outcome with the title text and colour used by the end-of-game broadcast;
 * PlayerFeedback.soundFor switches over every constant, so a new one needs a case there.
 */
package com.example.clocktowerlevels.feedback;

import net.minecraft.class_124;

public enum GameResult {
    GOOD_WINS("GOOD WINS", class_124.field_1078),
    EVIL_WINS("EVIL WINS", class_124.field_1061),
    DRAW("GAME ENDED", class_124.field_1080);

    private final String displayText;
    private final class_124 colour;

    GameResult(String displayText, class_124 colour) {
        this.displayText = displayText;
        this.colour = colour;
    }

    public String displayText() { return displayText; }
    public class_124 colour() { return colour; }
}
