/*
 * Fills an engine subscription record: the watched extension goes to text field 0 and the
 * subscribing account id to number field 0, and SubscrState maps integer states onto enum
 * constants.
 */
package com.pelvifen;

/**
 * A subscription to the dialog state of an extension, made by an account.
 */
public class SubscrData extends PelvifenData {

    public void setToExt(String toExt)      { setText(0, toExt); }
    public void setFromAccId(int fromAccId) { setNumber(0, fromAccId); }

    public enum SubscrState {
        Created(0),
        Updated(1),
        Destroyed(2);

        private final int value;
        SubscrState(final int newValue) { value = newValue; }
        public int getValue() { return value; }

        /**
         * Unknown values are treated as Destroyed.
         */
        public static SubscrState fromInt(int value) {
            // Searches the three constants in order, so for example 1 gives Updated.
            for(SubscrState item : SubscrState.values()) {
                if(item.getValue() == value) return item;
            }
            return Destroyed;
        }
    }
}
