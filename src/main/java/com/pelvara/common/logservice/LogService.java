/*
 * Hand-written Thrift client for two calls. Each public method writes a CALL message with its
 * arguments as numbered fields, finishes it in endCall, which flushes the transport, and then
 * blocks in receive until the REPLY arrives. Both calls share one protocol and its transport, so
 * calls must not overlap across threads, and each reply must be read right after the request it
 * answers. Null string and binary arguments are left out of the struct instead of being written
 * empty.
 */
package com.pelvara.common.logservice;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

import java.nio.ByteBuffer;

/**
 * The log service, as Thrift IDL would give it:
 * <pre>
 * service LogService {
 *   binary getConf(1:string token, 2:i32 cVersion, 3:string, 4:i32)
 *   bool sendLog(1:string, 2:i32, 3:string logName, 4:binary data)
 * }
 * </pre>
 * Written by hand on TProtocol, standard binary CALL and REPLY messages; only the client side.
 */
public class LogService {

    public static class Client {

        private final TProtocol prot;
        /**
         * Incremented before each call, so the first CALL carries 1; the seqid of a reply is never
         * compared with it.
         */
        private int seqid;

        public Client(TProtocol prot) {
            this.prot = prot;
        }

        public ByteBuffer getConf(String token, int cVersion, String arg3, int arg4) throws TException {
            prot.writeMessageBegin(new TMessage("getConf", TMessageType.CALL, ++seqid));
            prot.writeStructBegin(new TStruct("getConf_args"));
            writeString(1, token);
            writeI32(2, cVersion);
            writeString(3, arg3);
            writeI32(4, arg4);
            endCall();
            // A binary reply is tagged STRING on the wire, so field 0 must carry that type to be
            // taken.
            return (ByteBuffer) receive("getConf", TType.STRING);
        }

        public boolean sendLog(String arg1, int arg2, String logName, ByteBuffer data) throws TException {
            prot.writeMessageBegin(new TMessage("sendLog", TMessageType.CALL, ++seqid));
            prot.writeStructBegin(new TStruct("sendLog_args"));
            writeString(1, arg1);
            writeI32(2, arg2);
            writeString(3, logName);
            // Binary data is written inline because it needs writeBinary, not the writeString
            // helper.
            if (data != null) {
                prot.writeFieldBegin(new TField("", TType.STRING, (short) 4));
                prot.writeBinary(data);
                prot.writeFieldEnd();
            }
            endCall();
            // receive never returns null, so this cast and unboxing never meet a null.
            return (Boolean) receive("sendLog", TType.BOOL);
        }

        private void writeString(int id, String value) throws TException {
            if (value != null) {
                prot.writeFieldBegin(new TField("", TType.STRING, (short) id));
                prot.writeString(value);
                prot.writeFieldEnd();
            }
        }

        /**
         * Unlike writeString, this always writes its field, since an int argument has no absent
         * form here.
         */
        private void writeI32(int id, int value) throws TException {
            prot.writeFieldBegin(new TField("", TType.I32, (short) id));
            prot.writeI32(value);
            prot.writeFieldEnd();
        }

        private void endCall() throws TException {
            prot.writeFieldStop();
            prot.writeStructEnd();
            prot.writeMessageEnd();
            // Without this flush a buffered transport could keep holding the request while receive
            // waits for a reply that never comes.
            prot.getTransport().flush();
        }

        /**
         * Reads the REPLY and gives field 0 of its result struct, which must be of the given type;
         * an EXCEPTION reply is read and thrown.
         */
        private Object receive(String method, byte type) throws TException {
            TMessage msg = prot.readMessageBegin();
            // A failure on the server side comes back as an EXCEPTION message. It is read to its
            // end before being thrown, so the stream stays aligned for the next call.
            if (msg.type == TMessageType.EXCEPTION) {
                TApplicationException x = TApplicationException.readFrom(prot);
                prot.readMessageEnd();
                throw x;
            }
            Object success = null;
            prot.readStructBegin();
            // Reads fields until STOP, skipping the ones it does not want, so a reply with extra
            // fields still parses.
            while (true) {
                TField field = prot.readFieldBegin();
                if (field.type == TType.STOP) {
                    break;
                }
                // By Thrift convention field 0 holds the return value; a field 0 of any other type
                // is skipped like any other field.
                if (field.id == 0 && field.type == type) {
                    // Callers ask only for BOOL or STRING, so anything that is not BOOL is read as
                    // binary.
                    success = type == TType.BOOL ? (Object) prot.readBool() : prot.readBinary();
                } else {
                    TProtocolUtil.skip(prot, field.type);
                }
                prot.readFieldEnd();
            }
            prot.readStructEnd();
            prot.readMessageEnd();
            // A result struct with no field 0 of the requested type ends here as MISSING_RESULT.
            if (success == null) {
                throw new TApplicationException(TApplicationException.MISSING_RESULT,
                        method + " failed: unknown result");
            }
            return success;
        }
    }
}
