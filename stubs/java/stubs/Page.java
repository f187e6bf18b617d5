package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kz.prilano.hardware.applet.CryptoApplet;

/**
 * Stand-in for the web page that hosts CryptoApplet, whose JavaScript calls the applet's public
 * methods. Creates the applet, calls init(), then reads lines "method arg ..." from standard input
 * (double quotes around an argument with spaces; a line starting with # is skipped), calls the
 * public method of that name and argument count, and prints its result and getLastError().
 * Calls destroy() at the end of input.
 */
public class Page {

    public static void main(String[] args) throws Exception {
        CryptoApplet applet = new CryptoApplet();
        applet.init();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            List<String> words = split(line);
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            System.out.println("= " + call(applet, words.get(0), words.subList(1, words.size())));
            System.out.println("! " + applet.getLastError());
            System.out.flush();
        }
        applet.destroy();
        System.exit(0);
    }

    static Object call(CryptoApplet applet, String name, List<String> words) throws Exception {
        for (Method method : CryptoApplet.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != words.size()) {
                continue;
            }
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = words.get(i);
                if (types[i] == int.class) {
                    values[i] = Integer.valueOf(word);
                } else if (types[i] == byte.class) {
                    values[i] = Byte.valueOf(word);
                } else if (types[i] == boolean.class) {
                    values[i] = Boolean.valueOf(word);
                } else {
                    values[i] = word;
                }
            }
            return method.invoke(applet, values);
        }
        return "no method " + name + " with " + words.size() + " arguments";
    }

    static List<String> split(String line) {
        List<String> words = new ArrayList<String>();
        StringBuilder word = null;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                word = word == null ? new StringBuilder() : word;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (word != null) {
                    words.add(word.toString());
                }
                word = null;
            } else {
                word = word == null ? new StringBuilder() : word;
                word.append(c);
            }
        }
        if (word != null) {
            words.add(word.toString());
        }
        return words;
    }
}
