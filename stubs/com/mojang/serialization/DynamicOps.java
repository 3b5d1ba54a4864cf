// Stand-in for DataFixerUpper's DynamicOps: builds and reads the nodes of one tree format
// (numbers, strings, byte buffers, lists and string-keyed maps) for the codecs.
package com.mojang.serialization;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T createInt(int value);

    T createFloat(float value);

    T createDouble(double value);

    T createString(String value);

    T createByteList(ByteBuffer bytes);

    T createList(List<T> entries);

    T createMap(Map<String, T> entries);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<ByteBuffer> getByteBuffer(T input);

    DataResult<List<T>> getList(T input);

    DataResult<Map<String, T>> getMap(T input);
}
