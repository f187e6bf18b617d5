/*
 * Drives a KzToken over one PC/SC channel. Container, key and certificate commands use the
 * proprietary class 0x80 and address a key slot by a one-byte id in P2. PIN commands use ISO class
 * 0x00 with the PIN reference in P2. Status and serial are sent as fixed five-byte command arrays.
 * Most methods return the raw ResponceCard; isObjectExists and getKeyAlgID interpret the status
 * against KzTokenErrorId.NO_ERROR themselves.
 */
package kz.prilano.hardware.crypto.pcsc.kztoken;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;

import kz.prilano.hardware.crypto.pcsc.PcscHelper;
import kz.prilano.hardware.crypto.pcsc.ResponceCard;

/**
 * Интерфейс команд APDU устройства KzToken. Ключи и подписи на устройстве little-endian:
 * x||y и r||s по 32 байта, хэш читается как little-endian число.
 */
public class TokenKzToken {

    /** Класс собственных команд устройства */
    private static final int CLA = 0x80;
    /**
     * Instruction bytes of the proprietary commands; each one goes out through send.
     */
    private static final int INS_IS_CONTAINER = 0x10;
    private static final int INS_READ_CONTAINER = 0x12;
    private static final int INS_WRITE_CONTAINER = 0x14;
    private static final int INS_GEN_KEY_PAIR = 0x20;
    private static final int INS_SIGNATURE = 0x22;
    private static final int INS_IS_OBJECT_EXISTS = 0x30;
    private static final int INS_KEY_ALG_ID = 0x32;
    private static final int INS_PUBLIC_KEY = 0x34;
    private static final int INS_GET_CERTIFICATE = 0x36;
    private static final int INS_SET_CERTIFICATE = 0x38;
    private static final int INS_DEL_OBJECT = 0x3A;

    /** Статус устройства, байт 1 - версия (DeviceList KZ_TOKEN_STATUS) */
    private static final byte[] STATUS = {0x00, (byte) 0xCA, 0x01, (byte) 0x89, 0x26};
    /** Серийный номер устройства (DeviceList KZ_TOKEN_SERIAL) */
    private static final byte[] SERIAL = {0x00, (byte) 0xCA, 0x01, (byte) 0x81, (byte) 0xFF};

    /**
     * Opened once in the constructor; every command of this instance uses it.
     */
    private CardChannel channel;

    public TokenKzToken(String readerName) throws CardException {
        channel = PcscHelper.openChannel(readerName);
    }

    /**
     * Ne 65536 asks for the largest extended response; a null data array gives a command with no
     * body.
     */
    private ResponceCard send(int ins, int p1, int p2, byte[] data) throws CardException {
        // Расширенная длина: сертификат передается одной командой
        return new ResponceCard(channel.transmit(new CommandAPDU(CLA, ins, p1, p2, data, 65536)));
    }

    /**
     * Neither container query has a body; the answer is left to the caller to interpret.
     */
    public ResponceCard isContainer() throws CardException {
        return send(INS_IS_CONTAINER, 0, 0, null);
    }

    public ResponceCard readContainer() throws CardException {
        return send(INS_READ_CONTAINER, 0, 0, null);
    }

    public ResponceCard writeContainer(byte[] data) throws CardException {
        return send(INS_WRITE_CONTAINER, 0, 0, data);
    }

    /**
     * ISO VERIFY по ссылке на PIN
     */
    public ResponceCard verifyPin(byte ref, String pin) throws CardException {
        // P1 is 0 and P2 the reference; the PIN goes as platform-charset bytes with no expected
        // reply data.
        return new ResponceCard(channel.transmit(new CommandAPDU(0x00, 0x20, 0x00, ref, pin.getBytes())));
    }

    /**
     * ISO CHANGE REFERENCE DATA: только новый PIN, после проверки старого
     */
    public ResponceCard changePin(byte ref, String newPin) throws CardException {
        // The reference byte is the same one verifyPin takes.
        return new ResponceCard(channel.transmit(new CommandAPDU(0x00, 0x24, 0x01, ref, newPin.getBytes())));
    }

    public ResponceCard genKeyPair(int algType, byte id) throws CardException {
        // The algorithm type goes in P1 and the slot id in P2; there is no body because the pair
        // is generated on the card.
        return send(INS_GEN_KEY_PAIR, algType, id, null);
    }

    public ResponceCard signature(byte id, byte[] hash) throws CardException {
        // The hash is sent exactly as given, with no byte reordering here, so callers must already
        // hold it in the card's order.
        return send(INS_SIGNATURE, 0, id, hash);
    }

    /**
     * Тип 0 - ключ, тип 2 - сертификат
     */
    public boolean isObjectExists(byte id, short type) throws CardException {
        return send(INS_IS_OBJECT_EXISTS, type, id, null).getRetCode() == KzTokenErrorId.NO_ERROR;
    }

    /**
     * Unlike the other getters, this one checks the status. Any status other than NO_ERROR throws
     * a CardException whose message is the status in decimal; for example 0x6A82 gives "27266". A
     * successful reply with no data throws ArrayIndexOutOfBoundsException.
     */
    public byte getKeyAlgID(byte id) throws CardException {
        ResponceCard responceCard = send(INS_KEY_ALG_ID, 0, id, null);
        if (responceCard.getRetCode() != KzTokenErrorId.NO_ERROR) {
            throw new CardException(Integer.toString(responceCard.getRetCode()));
        }
        return responceCard.getData()[0];
    }

    public ResponceCard getPublicKey(byte id) throws CardException {
        return send(INS_PUBLIC_KEY, 0, id, null);
    }

    public ResponceCard getCertificate(byte id) throws CardException {
        return send(INS_GET_CERTIFICATE, 0, id, null);
    }

    public ResponceCard setCertificate(byte id, byte[] cert) throws CardException {
        return send(INS_SET_CERTIFICATE, 0, id, cert);
    }

    public ResponceCard delObject(byte id) throws CardException {
        return send(INS_DEL_OBJECT, 0, id, null);
    }

    public ResponceCard getStatus() throws CardException {
        // Sent as fixed byte arrays, bypassing send, so the class byte and expected length are
        // whatever those arrays hold.
        return new ResponceCard(channel.transmit(new CommandAPDU(STATUS)));
    }

    public ResponceCard getSerial() throws CardException {
        return new ResponceCard(channel.transmit(new CommandAPDU(SERIAL)));
    }
}
