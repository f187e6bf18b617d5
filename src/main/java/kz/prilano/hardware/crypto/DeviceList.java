/*
 * Scans PC/SC readers that hold a card and records, in one DeviceParameter per reader, which GOST
 * and RSA token types respond. listOfDevices connects to each card, then fillGostDeviceParameter
 * and fillRsaDeviceParameter probe it in a fixed order. The probes are command APDUs sent over the
 * card's basic channel through isAppletLoaded and isKzToken, and PKCS#11 libraries opened by
 * checkDevice, which matches slots to the reader by name. A hit sets the type flag and device
 * name, and a KzToken hit also initialises a CryptoObject to decide whether the device counts as
 * supported. Each probe turns its errors into a negative result instead of throwing.
 */
package kz.prilano.hardware.crypto;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import kz.prilano.hardware.crypto.params.DeviceParameter;
import kz.prilano.hardware.crypto.pcsc.ErrorId;
import kz.prilano.hardware.jce.CryptoObject;
import kz.prilano.hardware.jce.exception.JCEHardwareException;
import kz.prilano.hardware.jce.param.PKCS11Param;
import kz.prilano.hardware.jce.param.PcscParam;

import sun.security.pkcs11.wrapper.CK_C_INITIALIZE_ARGS;
import sun.security.pkcs11.wrapper.CK_SLOT_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

/**
 * Список криптоустройств
 */
public class DeviceList
{
    //JaCarta
    private static byte[] ALADDIN_JACARTA_APPLET = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0A, (byte) 0xA0, 0x00, 0x00, 0x04, 0x48, 0x01, 0x01, 0x01, 0x06, 0x02, 0x00};
    /**
     * Command byte arrays here are handed unchanged to CommandAPDU; fillGostDeviceParameter tries
     * the applet arrays in a fixed order and stops at the first one the card accepts.
     */
    private static byte[] GAMMA_JACARTA_APPLET = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0C, (byte) 0xA0, 0x00, 0x67, 0x61, 0x6D, 0x6D, 0x61, 0x74, 0x65, 0x63, 0x68, 0x00};

    /**
     * Покдлючение java
     */
    private static byte[] GAMMA_JAVA_TOKEN_APPLET = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0A, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x02, 0x03, 0x00, 0x00};

    /**
     * Sent as a pair by isKzToken, the second only after the first returns NO_ERROR.
     */
    private static byte[] KZ_TOKEN_STATUS = {0x00, (byte) 0xCA, 0x01, (byte) 0x89, 0x26};
    private static byte[] KZ_TOKEN_SERIAL = {0x00, (byte) 0xCA, 0x01, (byte) 0x81, (byte) 0xFF};

    /**
     * Returns true only when the card answers the given command with status word NO_ERROR; a
     * malformed array, a transmit failure or any other status gives false, so callers cannot tell
     * a missing applet from a communication error.
     */
    private static boolean isAppletLoaded(CardChannel ch, byte[] applet)
    {
        boolean ret = false;
        ResponseAPDU respApdu = null;
        CommandAPDU capdu = null;
        try
        {
            capdu = new CommandAPDU(applet);
            //Посылаем APDU команду к карте
            respApdu = ch.transmit(capdu);
            //Проверяем результат отработки команды
            if (respApdu.getSW() == ErrorId.NO_ERROR)
            {
                ret = true;
            }
        }
        catch (Exception e)
        {
            ret = false;
        }
        return ret;
    }

    /**
     * The card counts as a KzToken only when both KZ_TOKEN_STATUS and then KZ_TOKEN_SERIAL return
     * NO_ERROR; the serial command is not sent if the status command fails, and any exception
     * yields false.
     */
    private static boolean isKzToken(CardChannel ch)
    {
        try
        {
            CommandAPDU capdu = new CommandAPDU(KZ_TOKEN_STATUS);
            ResponseAPDU respApdu = ch.transmit(capdu);
            if (respApdu.getSW() == ErrorId.NO_ERROR )
            {
                capdu = new CommandAPDU(KZ_TOKEN_SERIAL);
                respApdu = ch.transmit(capdu);
                if( respApdu.getSW() == ErrorId.NO_ERROR) return true;
                else return false;
            }
            else return false;
        }
        catch (Exception exc)
        {
            return false;
        }
    }

    /**
     * Opens the PKCS#11 library libName and, if the slot belonging to this reader holds a token
     * whose info can be read, sets the GOST or RSA flag and name on deviceParameter. The result
     * arrives only through that mutation: failures to load the library or list slots are swallowed
     * silently and leave the parameter unchanged, while a token-info failure is printed to stderr.
     */
    private static void checkDevice(String libName, DeviceParameter deviceParameter, String deviceName, boolean isGost)
    {
        try
        {
            PKCS11 pkcs11;
            // A three-argument getInstance is looked up when java.version starts with "1.5." and a
            // four-argument one, taking the function-list name, otherwise; reflection lets
            // whichever exists resolve at run time.
            final String javaVersion = System.getProperty("java.version");
            Class pkcs11Class = Class.forName("sun.security.pkcs11.wrapper.PKCS11");
            if (javaVersion.startsWith("1.5."))
            {
                Method getInstanceMethod = pkcs11Class.getDeclaredMethod("getInstance", new Class[]{String.class, CK_C_INITIALIZE_ARGS.class, boolean.class});
                pkcs11 = (PKCS11) getInstanceMethod.invoke(null, new Object[]{libName, null, false});
            }
            else
            {
                Method getInstanceMethod = pkcs11Class.getDeclaredMethod("getInstance", new Class[]{String.class, String.class, CK_C_INITIALIZE_ARGS.class, boolean.class});
                pkcs11 = (PKCS11) getInstanceMethod.invoke(null, new Object[]{libName, "C_GetFunctionList", null, false});
            }
            // false requests every slot, not only those with a token; token presence is tested per
            // slot below.
            long[] slotList = pkcs11.C_GetSlotList(false);
            for (long slot : slotList)
            {
                CK_SLOT_INFO ckSlotInfo = pkcs11.C_GetSlotInfo(slot);
                // PKCS#11 slot descriptions are fixed-length, blank-padded text, so the reader
                // name is matched by containment; a reader name that is a substring of another
                // reader's description will match that slot too.
                if (new String(ckSlotInfo.slotDescription).contains(deviceParameter.getReaderName()) && (ckSlotInfo.flags & PKCS11Constants.CKF_TOKEN_PRESENT) != 0)
                {
                    try
                    {
                        // Reading token info is the actual probe; its return value is unused, and
                        // the flag and name are set only if it does not throw.
                        pkcs11.C_GetTokenInfo(slot);
                        if (isGost)
                        {
                            deviceParameter.setGost(true);
                            deviceParameter.setGostDeviceName(deviceName);
                        }
                        else
                        {
                            deviceParameter.setRsa(true);
                            deviceParameter.setRsaDeviceName(deviceName);
                        }
                    }
                    catch (Throwable t)
                    {
                        System.err.println("Checking device '" + deviceName + "' "
                                + "with reader '" + deviceParameter.getReaderName() + "' "
                                + "and library '" + libName + "'. Error: "
                                + t.getMessage());
                    }
                    // Only the first matching slot with a token is examined, whether or not its
                    // probe succeeded.
                    break;
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns one DeviceParameter per reader whose card could be connected and probed, including
     * cards where nothing was recognised. A null or blank algorithm probes both kinds; otherwise
     * only exact, case-sensitive "gost" or "rsa" is accepted, and anything else throws
     * JCEHardwareException before any reader is touched. Never returns null: if listing terminals
     * fails, the entries collected so far, possibly none, are returned.
     */
    public static List<DeviceParameter> listOfDevices(String algorithm)
    {
        boolean isGostAlgorithm = false;
        boolean isRsaAlgorithm = false;
        if (algorithm == null || algorithm.trim().length() == 0)
        {
            isGostAlgorithm = true;
            isRsaAlgorithm = true;
        }
        else
        {
            if (algorithm.equals("gost") || algorithm.equals("rsa"))
            {
                isGostAlgorithm = algorithm.equals("gost");
                isRsaAlgorithm = algorithm.equals("rsa");
            }
            else
            {
                throw new JCEHardwareException("Unknown algorithm: " + algorithm);
            }
        }
        List<DeviceParameter> deviceParameters = new LinkedList<DeviceParameter>();
        try
        {
            TerminalFactory factory = TerminalFactory.getDefault();
            List<CardTerminal> cardTerminals = factory.terminals().list();
            for (Iterator<CardTerminal> iterator = cardTerminals.iterator(); iterator.hasNext(); )
            {
                CardTerminal terminal = iterator.next();
                // Readers without a card get no entry in the result.
                if (terminal.isCardPresent())
                {
                    // Both fill methods mutate and return this same object, which is then added
                    // for this reader.
                    DeviceParameter deviceParameter = new DeviceParameter();
                    deviceParameter.setReaderName(terminal.getName());
                    Card sc;
                    try
                    {
                        // "*" lets the connection use any protocol the card offers.
                        sc = terminal.connect("*");
                    }
                    catch (CardException e)
                    {
                        // A card that cannot be connected, e.g. held by another process, is left
                        // out; the other readers are still scanned.
                        e.printStackTrace();
                        continue;
                    }
                    CardChannel ch = null;
                    try
                    {
                        ch = sc.getBasicChannel();
                        boolean iterateAllCases = true;
                        // When the jar manifest's implementation title equals this value,
                        // iterateAllCases is false: the Aladdin applet check never counts, GOST
                        // hits from PKCS#11 no longer stop the search, and RSA probing is skipped
                        // entirely.
                        final String implementationTitle = DeviceList.class.getPackage().getImplementationTitle();
                        if (implementationTitle != null && implementationTitle.equals("crypto-hardware.jar for NIT"))
                        {
                            iterateAllCases = false;
                        }
                        if (isGostAlgorithm)
                        {
                            deviceParameter = fillGostDeviceParameter(deviceParameter, ch, iterateAllCases);
                        }
                        if (isRsaAlgorithm)
                        {
                            deviceParameter = fillRsaDeviceParameter(deviceParameter, ch, iterateAllCases);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // A reader whose probing throws is left out of the result; the finally
                        // block still disconnects its card before the loop moves on.
                        continue;
                    }
                    finally
                    {
                        try
                        {
                            // false disconnects without resetting the card.
                            ch.getCard().disconnect(false);
                        }
                        catch (CardException e)
                        {
                            System.err.println("error on disconnect reader '" + deviceParameter.getReaderName() + "': " + e.getMessage());
                        }
                    }
                    // A failed disconnect is only logged, so the entry is still added.
                    deviceParameters.add(deviceParameter);
                }
            }
            return deviceParameters;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return deviceParameters;
        }
    }

    /**
     * Tries GOST detection in order: two applet commands, the Aladdin applet, the JaCarta,
     * JavaToken and RuToken GOST PKCS#11 libraries, and finally the KzToken commands. With
     * iterateAllCases true the first hit returns. Otherwise the two applet hits still return at
     * once, but every PKCS#11 library is tried, each hit overwriting gostDeviceName, and a KzToken
     * reply can overwrite it again. With no hit the parameter comes back unchanged with isGost
     * false.
     */
    private static DeviceParameter fillGostDeviceParameter(DeviceParameter deviceParameter, CardChannel ch, boolean iterateAllCases)
    {
        boolean result = isAppletLoaded(ch, GAMMA_JACARTA_APPLET);
        if (result)
        {
            deviceParameter.setGost(true);
            deviceParameter.setGostDeviceName("GammaJaCarta");
            return deviceParameter;
        }
        result = isAppletLoaded(ch, GAMMA_JAVA_TOKEN_APPLET);
        if (result)
        {
            deviceParameter.setGost(true);
            deviceParameter.setGostDeviceName("JavaToken");
            return deviceParameter;
        }

        // The command is still sent when iterateAllCases is false, because the applet check is
        // evaluated first; only its result is discarded.
        result = isAppletLoaded(ch, ALADDIN_JACARTA_APPLET) && iterateAllCases;
        if (result)
        {
            deviceParameter.setGost(true);
            deviceParameter.setGostDeviceName("AladdinJaCarta");
            return deviceParameter;
        }

        // GOST names set here ("JaCartaToken", "SafeNetToken", "RuToken") differ from the RSA
        // ones, and DeviceParameter.getLibraryName maps each back to its library, so the two must
        // stay in step.
        checkDevice(PKCS11Param.JACARTA_PKCS11_LIB_NAME, deviceParameter, "JaCartaToken", true);
        result = deviceParameter.isGost() && iterateAllCases;
        if (result)
        {
            return deviceParameter;
        }
        checkDevice(PKCS11Param.JAVATOKEN_PKCS11_LIB_NAME, deviceParameter, "SafeNetToken", true);
        result = deviceParameter.isGost() && iterateAllCases;
        if (result)
        {
            return deviceParameter;
        }
        checkDevice(PKCS11Param.RUTOKEN_PKCS11_LIB_GOST_NAME, deviceParameter, "RuToken", true);
        result = deviceParameter.isGost() && iterateAllCases;
        if (result)
        {
            return deviceParameter;
        }

        result = isKzToken( ch );
        if( result )
        {
            deviceParameter.setGost( true );
            deviceParameter.setGostDeviceName("KzToken");
            // Initialising a CryptoObject over PC/SC decides support: the device stays marked GOST
            // with its name, but any failure marks it unsupported.
            try {
                CryptoObject cryptoObject  = CryptoObject.getInstance("KzToken", "gost");
                cryptoObject.init(new PcscParam(deviceParameter.getReaderName()));
            } 
            catch (Exception exc) {
                deviceParameter.setGostDeviceSupported(false);
            }
            return deviceParameter;
        }

        return deviceParameter;
    }

    /**
     * Runs only when iterateAllCases; checks the JaCarta, JavaToken, RuToken RSA and KzToken
     * PKCS#11 libraries in that order and returns at the first whose token answers, leaving the
     * parameter unchanged if none does.
     */
    private static DeviceParameter fillRsaDeviceParameter(DeviceParameter deviceParameter, CardChannel ch, boolean iterateAllCases)
    {
        if (!iterateAllCases)
        {
            return deviceParameter;
        }
        checkDevice(PKCS11Param.JACARTA_PKCS11_LIB_NAME, deviceParameter, "JaCarta", false);
        boolean result = deviceParameter.isRsa();
        if (result)
        {
            return deviceParameter;
        }
        checkDevice(PKCS11Param.JAVATOKEN_PKCS11_LIB_NAME, deviceParameter, "JavaToken", false);
        result = deviceParameter.isRsa();
        if (result)
        {
            return deviceParameter;
        }
        checkDevice(PKCS11Param.RUTOKEN_PKCS11_LIB_RSA_NAME, deviceParameter, "RuToken", false);
        result = deviceParameter.isRsa();
        if (result)
        {
            return deviceParameter;
        }
        checkDevice(PKCS11Param.KZTOKEN_PKCS11_LIB_NAME, deviceParameter, "KzToken", false);
        result = deviceParameter.isRsa();
        if (result)
        {
            // getLibraryName("rsa") maps rsaDeviceName "KzToken" to KZTOKEN_PKCS11_LIB_NAME; an
            // init failure leaves isRsa set but marks the device unsupported.
            try {
                CryptoObject cryptoObject  = CryptoObject.getInstance("KzToken", "rsa");
                cryptoObject.init(new PKCS11Param( deviceParameter.getReaderName(), deviceParameter.getLibraryName("rsa"), "rsa") );
            } 
            catch (Exception exc) {
                deviceParameter.setRsaDeviceSupported(false);
            }
            return deviceParameter;
        }

        return deviceParameter;
    }
}
