// Stand-in for the outside library's com.mob.tools.utils.MobRSA: textbook RSA.
package com.mob.tools.utils;

import java.math.BigInteger;

public class MobRSA {

    public MobRSA(int keySize) {
    }

    /** The data as a positive integer, raised to the exponent, mod the modulus. */
    public byte[] encode(byte[] data, BigInteger modulus, BigInteger exponent) {
        return new BigInteger(1, data).modPow(exponent, modulus).toByteArray();
    }
}
