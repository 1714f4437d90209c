// A small replacement for the Getui SDK's GTTransmitMessage, written for this project.
package com.igexin.sdk.message;

/** A pass-through message: the payload as the sender gave it. */
public class GTTransmitMessage {
    private final byte[] payload;

    public GTTransmitMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }
}
