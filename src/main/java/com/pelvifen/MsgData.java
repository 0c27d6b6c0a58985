/*
 * Fills an engine message record: the extension and body go to text fields 0 and 1, and the
 * sending account id goes to number field 0.
 */
package com.pelvifen;

/**
 * A SIP MESSAGE: its body, the extension it goes to and the account that sends it.
 */
public class MsgData extends PelvifenData {

    public void setToExt(String toExt)      { setText(0, toExt); }
    public void setBody(String body)        { setText(1, body); }
    public void setFromAccId(int fromAccId) { setNumber(0, fromAccId); }
}
