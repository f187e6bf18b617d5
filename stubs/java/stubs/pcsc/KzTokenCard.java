/*
 * Answers APDUs for a virtual KzToken card kept in memory. GET DATA gives a status block carrying
 * version 0x20, or the serial, and VERIFY with P2 2 sets the session's authentication. CLA 80
 * reads of the container and of key or certificate objects keyed by P2 need no PIN, while PIN
 * change, container and certificate writes, key generation, signing and deletion need it.
 * swapOrder byte-reverses each 32-byte half of Gost's output.
 */
package stubs.pcsc;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Stand-in for a KzToken card: the key container file, GOST R 34.10-2001 key pairs and
 * certificates by id, the PIN (reference 2), a serial number, and a status whose version (2.0) the
 * applet's licence check refuses. Little-endian: keys and signatures x||y and r||s with 32-byte
 * parts, the hash read as a little-endian number. Answers TokenKzToken's commands; 6A82 to the
 * Gamma applets' SELECTs and to anything else.
 */
class KzTokenCard extends VirtualCard {
    static final int WRONG_PIN = 0x6300;
    static final int SECURITY_NOT_SATISFIED = 0x6982;
    static final byte VERSION = 0x20;

    static class Item {
        byte kind;
        BigInteger privateKey;
        byte[] publicKey;
        byte[] certificate;
    }

    String pin;
    byte[] container;
    final byte[] serial = new byte[8];
    final Map<Byte, Item> items = new HashMap<Byte, Item>();

    KzTokenCard(String pin) {
        this.pin = pin;
        Gost.RANDOM.nextBytes(serial);
    }

    /** 32-byte big-endian parts to little-endian ones, and back */
    static byte[] swapOrder(byte[] data) {
        return Gost.join(Gost.reverse(Gost.copy(data, 0, 32)), Gost.reverse(Gost.copy(data, 32, 32)));
    }

    @Override
    ResponseAPDU process(StubTerminals.Session session, CommandAPDU command) {
        int cla = command.getCLA();
        int ins = command.getINS();
        byte[] data = command.getData();
        Item item = items.get((byte) command.getP2());
        if (cla == 0x00 && ins == 0xCA && command.getP1() == 0x01) {
            if (command.getP2() == 0x89) {
                byte[] status = new byte[0x26];
                status[1] = VERSION;
                return ok(status);
            }
            return command.getP2() == 0x81 ? ok(serial) : status(NOT_FOUND);
        }
        if (cla == 0x00 && ins == 0x20 && command.getP2() == 2) {
            session.authenticated = pin.equals(new String(data));
            return status(session.authenticated ? OK : WRONG_PIN);
        }
        if (cla != 0x80 && !(cla == 0x00 && ins == 0x24)) {
            return status(NOT_FOUND);
        }
        switch (ins) {
            case 0x10:
                return status(container != null ? OK : NOT_FOUND);
            case 0x12:
                return container != null ? ok(container) : status(NOT_FOUND);
            case 0x30:
                return status(item != null && (command.getP1() == 0 ? item.privateKey != null : item.certificate != null) ? OK : NOT_FOUND);
            case 0x32:
                return item != null && item.privateKey != null ? ok(new byte[] {item.kind}) : status(NOT_FOUND);
            case 0x34:
                return item != null && item.privateKey != null ? ok(swapOrder(item.publicKey)) : status(NOT_FOUND);
            case 0x36:
                return item != null && item.certificate != null ? ok(item.certificate) : status(NOT_FOUND);
            default:
                break;
        }
        if (!session.authenticated) {
            return status(SECURITY_NOT_SATISFIED);
        }
        switch (ins) {
            case 0x24:
                pin = new String(data);
                return status(OK);
            case 0x14:
                container = data;
                return status(OK);
            case 0x20:
                item = new Item();
                item.kind = (byte) command.getP1();
                item.privateKey = Gost.random();
                item.publicKey = Gost.publicKey(item.privateKey);
                items.put((byte) command.getP2(), item);
                return ok(swapOrder(item.publicKey));
            case 0x22:
                if (item == null || item.privateKey == null) {
                    return status(NOT_FOUND);
                }
                return ok(swapOrder(Gost.sign(item.privateKey, new BigInteger(1, Gost.reverse(data)))));
            case 0x38:
                if (item == null) {
                    return status(NOT_FOUND);
                }
                item.certificate = data;
                return status(OK);
            case 0x3A:
                return status(items.remove((byte) command.getP2()) != null ? OK : NOT_FOUND);
            default:
                return status(NOT_FOUND);
        }
    }
}
