/*
 * Reads the readers file (property stubs.readers) once per JVM into terminals, pairing each
 * four-word line's name with the card VirtualCard.create makes, and serves them through
 * javax.smartcardio. Each connect opens a Session with its own selected and authenticated flags,
 * and transmits to one card are serialized on that card.
 */
package stubs.pcsc;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Stand-in for the PC/SC readers: the readers of the readers file, one line each,
 * "kind aid pin reader name" (kind gamma, kztoken, blank, busy or none; "-" for no value), each with its
 * virtual card, whose state lasts for the JVM. Each connection is a new card session.
 */
public class StubTerminals extends CardTerminals {
    private static List<CardTerminal> terminals;

    public static class Factory extends TerminalFactorySpi {
        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new StubTerminals();
        }
    }

    static synchronized List<CardTerminal> terminals() {
        if (terminals == null) {
            terminals = new ArrayList<CardTerminal>();
            try {
                for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.readers", "stubs/readers")), StandardCharsets.UTF_8)) {
                    String[] words = line.trim().split("\\s+", 4);
                    if (words.length == 4 && !words[0].startsWith("#")) {
                        terminals.add(new Terminal(words[3], VirtualCard.create(words[0], words[1], words[2])));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the readers file", e);
            }
        }
        return terminals;
    }

    @Override
    public List<CardTerminal> list(State state) {
        List<CardTerminal> ret = new ArrayList<CardTerminal>();
        for (CardTerminal terminal : terminals()) {
            boolean present = ((Terminal) terminal).card != null;
            if (state == State.ALL || (state == State.CARD_PRESENT) == present) {
                ret.add(terminal);
            }
        }
        return Collections.unmodifiableList(ret);
    }

    /**
     * Returns false at once, whereas in javax.smartcardio this call blocks until a card is
     * inserted or removed or the timeout passes.
     */
    @Override
    public boolean waitForChange(long timeout) {
        return false;
    }

    static class Terminal extends CardTerminal {
        final String name;
        final VirtualCard card;

        Terminal(String name, VirtualCard card) {
            this.name = name;
            this.card = card;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Card connect(String protocol) throws CardException {
            if (card == null) {
                throw new CardException("No card in reader " + name);
            }
            if (card == VirtualCard.BUSY) {
                throw new CardException("SCARD_E_SHARING_VIOLATION: the card in " + name + " is held by another process");
            }
            return new Session(card);
        }

        @Override
        public boolean isCardPresent() {
            return card != null;
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            return isCardPresent();
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            return !isCardPresent();
        }
    }

    /** A connection to a virtual card: its basic channel and the session's state. */
    static class Session extends Card {
        final VirtualCard card;
        boolean selected;
        boolean authenticated;
        boolean connected = true;
        private final CardChannel channel = new CardChannel() {
            @Override
            public Card getCard() {
                return Session.this;
            }

            @Override
            public int getChannelNumber() {
                return 0;
            }

            @Override
            public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                if (!connected) {
                    throw new IllegalStateException("Card disconnected");
                }
                synchronized (card) {
                    return card.process(Session.this, command);
                }
            }

            @Override
            public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
                byte[] bytes = new byte[command.remaining()];
                command.get(bytes);
                byte[] answer = transmit(new CommandAPDU(bytes)).getBytes();
                response.put(answer);
                return answer.length;
            }

            @Override
            public void close() {
            }
        };

        Session(VirtualCard card) {
            this.card = card;
        }

        @Override
        public ATR getATR() {
            return new ATR(new byte[] {0x3B, 0x00});
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            return channel;
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("No logical channels");
        }

        /**
         * Takes no exclusive access, unlike javax.smartcardio, where beginExclusive keeps other
         * applications off the card until endExclusive.
         */
        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("No control commands");
        }

        @Override
        public void disconnect(boolean reset) {
            connected = false;
        }
    }
}
