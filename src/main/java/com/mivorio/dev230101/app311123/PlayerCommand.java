package com.mivorio.dev230101.app311123;

/**
 * Commands a player may or may not accept in its current state; ask the player's
 * supportsCommand(Type) before sending one.
 */
public final class PlayerCommand {

    public enum Type {
        /** Move the play position of the loaded track. */
        SEEK_TO
    }

    private PlayerCommand() {
    }
}
