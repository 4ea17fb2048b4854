package com.ai.ipu.basic.util.serial;

/**
 * Stand-in for the maker's basic library serializer type, which no registry serves: only the
 * members the cache library calls.
 */
public interface ISerializable {

    byte[] encode(Object value);

    Object decode(byte[] data);
}
