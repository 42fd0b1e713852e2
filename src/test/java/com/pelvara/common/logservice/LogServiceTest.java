/*
 * Feeds LogService.Client canned replies through a TMemoryBuffer to check how it handles error
 * replies. Each protocol serves as both the client's input and its output. The reply is written
 * first, the client's request is appended after it, and the client then reads from the start, so
 * it meets the canned reply.
 */
package com.pelvara.common.logservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.transport.TMemoryBuffer;
import org.junit.Test;

/**
 * The error replies of the log service as the client reads them; the answers themselves go
 * through KKClientTest.
 */
public class LogServiceTest {

    @Test
    public void exceptionRepliesAreThrownAndRepliesWithoutResultRefused() throws Exception {
        TBinaryProtocol exception = new TBinaryProtocol(new TMemoryBuffer(256));
        // An EXCEPTION message carrying INTERNAL_ERROR; the client must throw it as a
        // TApplicationException of the same type.
        exception.writeMessageBegin(new TMessage("getConf", TMessageType.EXCEPTION, 1));
        new TApplicationException(TApplicationException.INTERNAL_ERROR, "boom").write(exception);
        exception.writeMessageEnd();
        try {
            new LogService.Client(exception).getConf("demo-token", 0, "", 0);
            fail("no exception");
        } catch (TApplicationException e) {
            assertEquals(TApplicationException.INTERNAL_ERROR, e.getType());
        }

        TBinaryProtocol noResult = new TBinaryProtocol(new TMemoryBuffer(256));
        // A REPLY whose result struct ends at once, with no field 0, so the client gets no answer
        // and throws MISSING_RESULT.
        noResult.writeMessageBegin(new TMessage("sendLog", TMessageType.REPLY, 1));
        noResult.writeStructBegin(new TStruct("sendLog_result"));
        noResult.writeFieldStop();
        noResult.writeStructEnd();
        noResult.writeMessageEnd();
        try {
            new LogService.Client(noResult).sendLog(" ", 0, "play", null);
            fail("no exception");
        } catch (TApplicationException e) {
            assertEquals(TApplicationException.MISSING_RESULT, e.getType());
        }
    }
}
