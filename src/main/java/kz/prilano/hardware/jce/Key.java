package kz.prilano.hardware.jce;

/**
 * Common base of the token keys: the name of the object on the token.
 */
public abstract class Key {
    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
