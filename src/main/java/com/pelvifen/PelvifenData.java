/*
 * Each subclass instance creates its own native record when it is constructed, and setText and
 * setNumber write into that record by index. Text and number fields are numbered separately, so
 * text field 0 and number field 0 coexist.
 */
package com.pelvifen;

/**
 * Base of the data classes: each one owns a record of the native engine, created in its
 * constructor and handed to the engine by getHandle(). The setters write the fields that the
 * engine reads into that record.
 */
abstract class PelvifenData {

    // A data object may be created before the first PelvifenCore, so it loads the engine itself.
    static { System.loadLibrary("pelvifenMedia"); System.loadLibrary("pelvifen");}

    /**
     * As a field initializer it runs for every subclass instance, after the static block has
     * loaded both libraries.
     */
    private final long handle_ = nativeCreate();

    public long getHandle() { return handle_; }

    void setText(int field, String value) { nativeSetText(handle_, field, value); }
    void setNumber(int field, int value)  { nativeSetNumber(handle_, field, value); }

    private static native long nativeCreate();
    private static native void nativeSetText(long handle, int field, String value);
    private static native void nativeSetNumber(long handle, int field, int value);
}
