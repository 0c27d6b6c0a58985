/*
 * Fills an engine-side account record: the server goes to text field 0 and the extension to text
 * field 1, and RegState maps the engine's integer registration codes onto enum constants.
 */
package com.pelvifen;

/**
 * A SIP account: the server it registers on and its extension.
 */
public class AccData extends PelvifenData {

    public void setSipServer(String sipServer)       { setText(0, sipServer); }
    public void setSipExtension(String sipExtension) { setText(1, sipExtension); }

    public enum RegState {
        Success(0),
        Failed(1),
        Removed(2),
        InProgress(3);

        private final int value;
        RegState(final int newValue) { value = newValue; }
        public int getValue() { return value; }

        /**
         * Unknown values are treated as Failed.
         */
        public static RegState fromInt(int value) {
            // Searches the four constants in order, so for example 3 gives InProgress.
            for(RegState item : RegState.values()) {
                if(item.getValue() == value) return item;
            }
            return Failed;
        }
    }
}
