/*
 * Block cipher contract: init chooses direction and parameters, after which processBlock handles
 * one getBlockSize block per call, with reset available between uses.
 */
package kz.prilano.hardware.crypto;

public interface BlockCipher
{

    public void init(boolean forEncryption, CipherParameters params) throws IllegalArgumentException;

    public String getAlgorithmName();

    public int getBlockSize();

    public int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws DataLengthException, IllegalStateException;

    public void reset();
}
