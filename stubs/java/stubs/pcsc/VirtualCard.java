/*
 * Maps each readers-file kind to a card and builds responses; busy gives the shared BUSY card that
 * connect refuses, and none gives null.
 */
package stubs.pcsc;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.util.encoders.Hex;

/**
 * Stand-in for a smart card in a reader: answers the APDUs of a session.
 */
public abstract class VirtualCard {
    static final int OK = 0x9000;
    static final int NOT_FOUND = 0x6A82;
    /** A card that another process holds: connecting to it fails. */
    static final VirtualCard BUSY = create("blank", "-", "-");

    static VirtualCard create(String kind, String aid, String pin) {
        if (kind.equals("gamma")) {
            return new GammaCard(Hex.decode(aid), pin);
        } else if (kind.equals("kztoken")) {
            return new KzTokenCard(pin);
        } else if (kind.equals("blank")) {
            return new VirtualCard() {
                @Override
                ResponseAPDU process(StubTerminals.Session session, CommandAPDU command) {
                    return status(NOT_FOUND);
                }
            };
        } else if (kind.equals("busy")) {
            return BUSY;
        } else if (kind.equals("none")) {
            return null;
        }
        throw new IllegalArgumentException("Unknown card kind: " + kind);
    }

    abstract ResponseAPDU process(StubTerminals.Session session, CommandAPDU command);

    static ResponseAPDU status(int sw) {
        return new ResponseAPDU(new byte[] {(byte) (sw >> 8), (byte) sw});
    }

    static ResponseAPDU ok(byte[] data) {
        byte[] bytes = new byte[data.length + 2];
        System.arraycopy(data, 0, bytes, 0, data.length);
        bytes[data.length] = (byte) 0x90;
        return new ResponseAPDU(bytes);
    }
}
