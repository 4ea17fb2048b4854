package com.ai.ipu.basic.util.serial;

import java.io.Serializable;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Stand-in for the maker's basic library serializer, which no registry serves: Java serialization
 * through commons-lang3. Decoding null, as for a missing key, gives null.
 */
public class DefaultSerializable implements ISerializable {

    @Override
    public byte[] encode(Object value) {
        return SerializationUtils.serialize((Serializable) value);
    }

    @Override
    public Object decode(byte[] data) {
        return data == null ? null : SerializationUtils.deserialize(data);
    }
}
