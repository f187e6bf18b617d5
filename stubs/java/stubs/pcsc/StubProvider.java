package stubs.pcsc;

import java.security.Provider;

/**
 * Stand-in for the PC/SC readers: a javax.smartcardio provider whose readers and cards are those
 * of the readers file (system property stubs.readers, by default stubs/readers). Registered by
 * stubs/java.security and chosen with -Djavax.smartcardio.TerminalFactory.DefaultType=StubPcsc.
 */
@SuppressWarnings("serial")
public class StubProvider extends Provider {

    public StubProvider() {
        super("StubPcsc", "1.0", "Stand-in readers and cards");
        put("TerminalFactory.StubPcsc", StubTerminals.Factory.class.getName());
    }
}
