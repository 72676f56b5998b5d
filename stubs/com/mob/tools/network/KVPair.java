// Stand-in for the outside library's com.mob.tools.network.KVPair: a name and a value.
package com.mob.tools.network;

public class KVPair<T> {
    public final String name;
    public final T value;

    public KVPair(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
