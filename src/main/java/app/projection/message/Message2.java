/*
 * Carries a command number and an optional raw payload to the encoder and display handler; the
 * one-argument constructor leaves payload null.
 */
package app.projection.message;

public class Message2 {
    public int command;
    public byte[] payload;

    public Message2(int cmd) {
        this.command = cmd;
    }

    public Message2(int cmd, byte[] payload) {
        this.command = cmd;
        this.payload = payload;
    }
}
