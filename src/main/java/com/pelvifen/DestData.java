/*
 * Fills an engine-side call destination record. The account id goes to number field 0, and the
 * video flag is written both to number field 1 (as 1 or 0) and to the Java field that withVideo
 * reads back.
 */
package com.pelvifen;

/**
 * The destination of an outgoing call: the extension to call, the account that calls and
 * whether video is offered.
 */
public class DestData extends PelvifenData {
    private boolean videoCall_;

    public boolean withVideo() { return videoCall_; }

    public void setToExt(String toExt)       { setText(0, toExt); }
    public void setFromAccId(int fromAccId)  { setNumber(0, fromAccId); }
    public void setVideoCall(boolean videoCall) { videoCall_ = videoCall; setNumber(1, videoCall ? 1 : 0); }
}
