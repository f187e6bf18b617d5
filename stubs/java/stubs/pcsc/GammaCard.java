/*
 * Answers APDUs for a virtual Gamma token kept in memory. A SELECT with the matching AID marks the
 * session selected; after that, CLA 80 commands can list and read named objects, store
 * certificates, change the PIN and report memory and serial without the PIN. Key generation
 * through Gost, signing, key agreement and deletion need the PIN verified in the same session.
 * Objects, PIN and serial outlive sessions, while the selected and authenticated flags live in
 * each Session.
 */
package stubs.pcsc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Stand-in for a token with the Gamma applet under one AID: a PIN, named objects (a GOST key pair
 * of kind 1 or 4 and/or a certificate; certificates under the empty name each stand alone), a
 * serial number and free memory. Answers the commands TokenGammaJaCarta sends once its AID is
 * selected, and 6A82 to anything else.
 */
class GammaCard extends VirtualCard {
    static final int NOT_AUTHENTICATED = 0x6414;
    static final int KEY_TYPE_NOT_FOUND = 0x6416;
    static final int OBJECT_NOT_FOUND = 0x6419;
    static final int SIZE_NAME_NOT_VALID = 0x7002;
    static final int OBJECT_IS_EXISTS = 0x7003;
    static final int NAME_SIZE = 64;
    static final int MEMORY = 64 * 1024;

    static class Item {
        String name;
        byte kind;
        BigInteger privateKey;
        byte[] publicKey;
        byte[] certificate;
    }

    final byte[] aid;
    String pin;
    final byte[] serial = new byte[8];
    final List<Item> items = new ArrayList<Item>();

    GammaCard(byte[] aid, String pin) {
        this.aid = aid;
        this.pin = pin;
        Gost.RANDOM.nextBytes(serial);
    }

    Item find(String name) {
        for (Item item : items) {
            if (item.name.equals(name) && !name.isEmpty()) {
                return item;
            }
        }
        return null;
    }

    @Override
    ResponseAPDU process(StubTerminals.Session session, CommandAPDU command) {
        if (command.getCLA() == 0x00 && command.getINS() == 0xA4) {
            session.selected = Arrays.equals(command.getData(), aid);
            return status(session.selected ? OK : NOT_FOUND);
        }
        if (!session.selected || command.getCLA() != 0x80) {
            return status(NOT_FOUND);
        }
        byte[] data = command.getData();
        String name = new String(data);
        // a name followed by other data: length, name, data
        String prefix = data.length > 0 ? new String(data, 1, Math.min(data[0] & 0xFF, data.length - 1)) : "";
        byte[] rest = data.length > 0 ? Arrays.copyOfRange(data, Math.min(1 + (data[0] & 0xFF), data.length), data.length) : data;
        Item item = find(name);
        switch (command.getINS()) {
            case 0x10:
                session.authenticated = false;
                return status(OK);
            case 0x20:
                session.authenticated = pin.equals(name);
                return status(session.authenticated ? OK : NOT_AUTHENTICATED);
            case 0x24:
                if (!pin.equals(prefix)) {
                    return status(NOT_AUTHENTICATED);
                }
                pin = new String(rest);
                return status(OK);
            case 0x40:
                return ok(new byte[] {(byte) items.size()});
            case 0x42: {
                int index = command.getP1() << 8 | command.getP2();
                return index < items.size() ? ok(Arrays.copyOf(items.get(index).name.getBytes(), NAME_SIZE)) : status(OBJECT_NOT_FOUND);
            }
            case 0x44:
                return status(item != null && (command.getP1() == 0 ? item.privateKey != null : item.certificate != null) ? OK : OBJECT_NOT_FOUND);
            case 0x46:
                return item != null && item.privateKey != null ? ok(new byte[] {item.kind}) : status(OBJECT_NOT_FOUND);
            case 0x48:
                return item != null && item.privateKey != null ? ok(item.publicKey) : status(OBJECT_NOT_FOUND);
            case 0x4A:
                return item != null && item.certificate != null ? ok(item.certificate) : status(OBJECT_NOT_FOUND);
            case 0x4C: {
                Item target = find(prefix);
                if (target == null) {
                    target = new Item();
                    target.name = prefix;
                    items.add(target);
                }
                target.certificate = rest;
                return status(OK);
            }
            case 0x50: {
                int used = 0;
                for (Item each : items) {
                    used += (each.privateKey != null ? 96 : 0) + (each.certificate != null ? each.certificate.length : 0);
                }
                byte[] state = new byte[17];
                state[0] = 1;
                state[3] = (byte) ((MEMORY - used) / 1024);
                System.arraycopy(serial, 0, state, 9, 8);
                return ok(state);
            }
            default:
                break;
        }
        if (!session.authenticated) {
            return status(NOT_AUTHENTICATED);
        }
        switch (command.getINS()) {
            case 0x30: {
                if (command.getP1() != 1 && command.getP1() != 4) {
                    return status(KEY_TYPE_NOT_FOUND);
                }
                if (name.isEmpty() || data.length >= NAME_SIZE) {
                    return status(SIZE_NAME_NOT_VALID);
                }
                if (item != null) {
                    return status(OBJECT_IS_EXISTS);
                }
                item = new Item();
                item.name = name;
                item.kind = (byte) command.getP1();
                item.privateKey = Gost.random();
                item.publicKey = Gost.publicKey(item.privateKey);
                items.add(item);
                return ok(item.publicKey);
            }
            case 0x32:
            case 0x34: {
                Item key = find(prefix);
                if (key == null || key.privateKey == null) {
                    return status(OBJECT_NOT_FOUND);
                }
                if (command.getINS() == 0x32) {
                    return ok(Gost.sign(key.privateKey, new BigInteger(1, rest)));
                }
                return ok(Gost.agree(key.privateKey, Arrays.copyOf(rest, 64), Arrays.copyOfRange(rest, 64, rest.length)));
            }
            case 0x4E:
                if (item == null) {
                    return status(OBJECT_NOT_FOUND);
                }
                items.remove(item);
                return status(OK);
            default:
                return status(NOT_FOUND);
        }
    }
}
