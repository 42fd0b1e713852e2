package com.pelvara.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayOutputStream;

/**
 * Kryo serialisation with the class written beside the object, so readers only cast. Classes are
 * not registered beforehand. Each thread has its own Kryo, since one Kryo is not thread safe.
 * Uses no android class, so the stand-in log server shares it.
 */
public class KryoUtil {

    private static final ThreadLocal<Kryo> kryos = new ThreadLocal<Kryo>() {
        @Override
        protected Kryo initialValue() {
            Kryo kryo = new Kryo();
            kryo.setRegistrationRequired(false);
            return kryo;
        }
    };

    public static byte[] writeObject(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Output output = new Output(bytes);
        kryos.get().writeClassAndObject(output, obj);
        output.close();
        return bytes.toByteArray();
    }

    public static Object readObject(byte[] data) {
        Input input = new Input(data);
        try {
            return kryos.get().readClassAndObject(input);
        } finally {
            input.close();
        }
    }
}
